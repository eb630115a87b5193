// Stand-in for the host's script API: a row's serial (BIGINT), possibly null.
package com.prirezo.script;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;

public class Serial {

	private Long value;

	public static Serial get(ResultSet rset, int index) throws SQLException {
		Serial serial = new Serial();
		long read = rset.getLong(index);
		serial.value = rset.wasNull() ? null : read;
		return serial;
	}

	public void set(PreparedStatement stmt, int index) throws SQLException {
		if (value == null) {
			stmt.setNull(index, Types.BIGINT);
		} else {
			stmt.setLong(index, value);
		}
	}

	public boolean isNull() {
		return value == null;
	}

	/** A null or blank text gives a null serial. */
	public void fromString(String text) {
		value = (text == null || text.trim().isEmpty()) ? null : Long.valueOf(text.trim());
	}

	/** The number, or an empty string for a null serial. */
	@Override
	public String toString() {
		return value == null ? "" : value.toString();
	}

	public String toKeyBridgeString() {
		return toString();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Serial && Objects.equals(value, ((Serial) other).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}
}
