/*
 * Holds one CORE.SHARE row. Account.loadForPerson builds these through loadForAccount, one query
 * per account, in share serial order.
 */
package com.prirezo.script.utils.Data;

import com.prirezo.script.Money;
import com.prirezo.script.Serial;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A CORE.SHARE row.
 */
public class Share {

	private Serial serial;
	private String shareID;
	private Serial type;
	private Date closeDate;
	private final Money balance = new Money();

	static List<Share> loadForAccount(Connection connection, Serial accountSerial) throws SQLException {
		List<Share> shares = new ArrayList<Share>();
		// The COALESCE turns a NULL balance into 0, so getBigDecimal(5) below is never null.
		String sql = "SELECT SERIAL, ID, TYPE_SERIAL, CLOSE_DATE, COALESCE(BALANCE, 0) FROM CORE.SHARE WHERE PARENT_SERIAL = ? ORDER BY SERIAL";
		try (PreparedStatement stmt = connection.prepareStatement(sql)) {
			accountSerial.set(stmt, 1);
			ResultSet rset = stmt.executeQuery();
			while (rset.next()) {
				Share share = new Share();
				share.serial = Serial.get(rset, 1);
				share.shareID = rset.getString(2);
				share.type = Serial.get(rset, 3);
				// The close date is null for a share whose CLOSE_DATE is NULL.
				share.closeDate = rset.getDate(4);
				// toPlainString never uses exponent notation. For example, a BigDecimal written
				// 1E+3 becomes "1000", not "1E+3".
				share.balance.fromString(rset.getBigDecimal(5).toPlainString());
				shares.add(share);
			}
		}
		return shares;
	}

	public Serial getSerial() {
		return serial;
	}

	public String getShareID() {
		return shareID;
	}

	public Serial getType() {
		return type;
	}

	public Date getCloseDate() {
		return closeDate;
	}

	public Money getBalance() {
		return balance;
	}
}
