package com.prirezo.utils;

import com.prirezo.script.ScriptException;
import com.prirezo.script.Serial;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;

public class ScriptUtils {

	/**
	 * Returns value, or fallback when value is null.
	 */
	public static <T> T coalesce(T value, T fallback) {
		return value != null ? value : fallback;
	}

	/**
	 * Returns n comma-separated placeholders for an IN list, for example "?,?,?" for 3.
	 */
	public static String createInStatementVariables(int n) {
		return String.join(",", Collections.nCopies(n, "?"));
	}

	/**
	 * Returns the SERIAL of the CORE.<table> row with this DESCRIPTION (LN_TYPE, FEE, SH_TYPE,
	 * NOTE_TYPE). A description that matches no row throws.
	 */
	public static Serial getSerialFromDescription(Connection connection, String table, String description) throws SQLException, ScriptException {
		Serial serial = getFirstSerial(connection, "SELECT SERIAL FROM CORE." + table + " WHERE DESCRIPTION = ?", description);
		if (serial == null) {
			throw new ScriptException("No " + table + " found with description: " + description);
		}
		return serial;
	}

	/**
	 * Returns the posting policy serial of the CORE.FEE row with this description, or null when
	 * the fee has none.
	 */
	public static Serial getPostingPolicySerialFromFee(Connection connection, String feeDescription) throws SQLException {
		Serial serial = getFirstSerial(connection, "SELECT POSTING_POLICY_SERIAL FROM CORE.FEE WHERE DESCRIPTION = ?", feeDescription);
		return serial == null || serial.isNull() ? null : serial;
	}

	private static Serial getFirstSerial(Connection connection, String sql, String value) throws SQLException {
		try (PreparedStatement stmt = connection.prepareStatement(sql)) {
			stmt.setString(1, value);
			ResultSet rset = stmt.executeQuery();
			return rset.next() ? Serial.get(rset, 1) : null;
		}
	}
}
