/*
 * Reads a person's CORE.ACCOUNT rows in serial order, together with the shares of each account,
 * for Person.load.
 */
package com.prirezo.script.utils.Data;

import com.prirezo.script.Option;
import com.prirezo.script.Serial;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A CORE.ACCOUNT row with its shares.
 */
public class Account {

	private Serial serial;
	private String accountNumber;
	private final Option eStatementOption = new Option();
	private final List<Share> shareList = new ArrayList<Share>();

	/**
	 * Returns an empty list when the person is primary on no account. That case issues no share
	 * queries.
	 */
	static List<Account> loadForPerson(Connection connection, Serial personSerial) throws SQLException {
		List<Account> accounts = new ArrayList<Account>();
		String sql = "SELECT SERIAL, ACCOUNT_NUMBER, E_STATEMENT_OPTION FROM CORE.ACCOUNT WHERE PRIMARY_PERSON_SERIAL = ? ORDER BY SERIAL";
		try (PreparedStatement stmt = connection.prepareStatement(sql)) {
			personSerial.set(stmt, 1);
			ResultSet rset = stmt.executeQuery();
			while (rset.next()) {
				Account account = new Account();
				account.serial = Serial.get(rset, 1);
				account.accountNumber = rset.getString(2);
				account.eStatementOption.fromString(rset.getString(3));
				accounts.add(account);
			}
		}
		// Runs after the account statement is closed, so only one statement is open on the
		// connection at a time. This costs one share query per account.
		for (Account account : accounts) {
			account.shareList.addAll(Share.loadForAccount(connection, account.serial));
		}
		return accounts;
	}

	public Serial getSerial() {
		return serial;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public Option getEStatementOption() {
		return eStatementOption;
	}

	/**
	 * Returns the account's own list rather than a copy, so a change made by a caller is seen by
	 * every later reader of this account.
	 */
	public List<Share> getShare() {
		return shareList;
	}
}
