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
 * A CORE.PERSON row with the accounts whose primary person it is.
 */
public class Person {

	private final Serial serial;
	private final Option category = new Option();
	private final List<Account> accountList = new ArrayList<Account>();

	private Person(Serial serial) {
		this.serial = serial;
	}

	/**
	 * Loads the person with its accounts and their shares, or returns null when no row has this
	 * serial.
	 */
	public static Person load(Connection connection, Serial personSerial) throws SQLException {
		try (PreparedStatement stmt = connection.prepareStatement("SELECT CATEGORY FROM CORE.PERSON WHERE SERIAL = ?")) {
			personSerial.set(stmt, 1);
			ResultSet rset = stmt.executeQuery();
			if (!rset.next()) {
				return null;
			}
			Person person = new Person(personSerial);
			person.category.fromString(rset.getString(1));
			person.accountList.addAll(Account.loadForPerson(connection, personSerial));
			return person;
		}
	}

	public Serial getSerial() {
		return serial;
	}

	public Option getCategory() {
		return category;
	}

	public List<Account> getAccountList() {
		return accountList;
	}
}
