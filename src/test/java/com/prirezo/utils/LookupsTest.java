/*
 * Runs the loan, note, age, share and description lookups against small in-memory CORE tables.
 * Each test inserts only the rows it needs. Where a result depends on the posting date, the test
 * inserts the ENV row. Each test also checks the exact ScriptException message thrown for each bad
 * argument.
 */
package com.prirezo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirezo.script.ScriptException;
import com.prirezo.script.Serial;

import java.sql.Connection;
import java.sql.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import support.CoreDatabase;

/** The lookups on the stand-in core database, whose posting date is 2024-03-15. */
class LookupsTest {

	/**
	 * The age and share lookups count days and years to this row's posting date, and POSTING below
	 * holds the same day.
	 */
	static final String ENV = "INSERT INTO CORE.ENV (SERIAL, POSTING_DATE) VALUES (1, DATE '2024-03-15')";
	static final Date POSTING = Date.valueOf("2024-03-15");

	/**
	 * Builds a Serial through fromString, the same way the code under test parses serials.
	 */
	static Serial serial(long value) {
		Serial serial = new Serial();
		serial.fromString(Long.toString(value));
		return serial;
	}

	/**
	 * Compares the whole message, so a change in wording breaks the test.
	 */
	static void assertFails(String message, Executable call) {
		assertEquals(message, assertThrows(ScriptException.class, call).getMessage());
	}

	@Test
	void loanAccountNumber() throws Exception {
		// Loan 100's PARENT_SERIAL points to account 10, whose ACCOUNT_NUMBER is returned.
		Connection conn = new CoreDatabase("INSERT INTO CORE.ACCOUNT (SERIAL, ACCOUNT_NUMBER) VALUES (10, '1001')",
				"INSERT INTO CORE.LOAN (SERIAL, PARENT_SERIAL) VALUES (100, 10)").connection;

		assertEquals("1001", ScriptLoanUtils.getAccountNumber(conn, serial(100)));
		assertFails("No loan found with given serial: 101", () -> ScriptLoanUtils.getAccountNumber(conn, serial(101)));
		// The null checks throw their own messages instead of failing inside JDBC.
		assertFails("Null connection passed to getAccountNumber.", () -> ScriptLoanUtils.getAccountNumber(null, serial(100)));
		assertFails("Null loan serial passed to getAccountNumber.", () -> ScriptLoanUtils.getAccountNumber(conn, null));
	}

	@Test
	void activeNotesOfPersonsAndAccounts() throws Exception {
		// Person 1's note never expires, person 2's expires on the posting date, person 3's
		// expired the day before, and person 4's has type 31, which is not in the list. Account 10
		// has one note that never expires.
		Connection conn = new CoreDatabase("INSERT INTO CORE.PE_NOTE (SERIAL, PARENT_SERIAL, TYPE_SERIAL, EXPIRATION_DATE) VALUES"
				+ " (1, 1, 30, NULL), (2, 2, 30, DATE '2024-03-15'), (3, 3, 30, DATE '2024-03-14'), (4, 4, 31, NULL)",
				"INSERT INTO CORE.AC_NOTE (SERIAL, PARENT_SERIAL, TYPE_SERIAL, EXPIRATION_DATE) VALUES (1, 10, 30, NULL)").connection;
		List<Serial> types = List.of(serial(29), serial(30));

		assertTrue(ScriptPersonUtils.hasActiveNotes(conn, serial(1), POSTING, types));
		// A note that expires on the posting date itself still counts as active.
		assertTrue(ScriptPersonUtils.hasActiveNotes(conn, serial(2), POSTING, types));
		assertFalse(ScriptPersonUtils.hasActiveNotes(conn, serial(3), POSTING, types));
		assertFalse(ScriptPersonUtils.hasActiveNotes(conn, serial(4), POSTING, types));
		assertTrue(ScriptAccountUtils.hasActiveNote(conn, serial(10), POSTING, types));
		// Account 1 has no AC_NOTE row. Person 1's PE_NOTE row does not count for the account.
		assertFalse(ScriptAccountUtils.hasActiveNote(conn, serial(1), POSTING, types));

		assertFails("Cannot pass a null connection is null", () -> ScriptPersonUtils.hasActiveNotes(null, serial(1), POSTING, types));
		// A Serial that was never given a value is rejected as empty, the same as null.
		assertFails("Cannot pass a null or empty person serial", () -> ScriptPersonUtils.hasActiveNotes(conn, new Serial(), POSTING, types));
		assertFails("Cannot pass a null or empty account serial", () -> ScriptAccountUtils.hasActiveNote(conn, null, POSTING, types));
		assertFails("Cannot pass a null posting date", () -> ScriptPersonUtils.hasActiveNotes(conn, serial(1), null, types));
		// An empty type list is rejected rather than treated as matching nothing.
		assertFails("Cannot pass a null or empty note type list", () -> ScriptAccountUtils.hasActiveNote(conn, serial(10), POSTING, List.of()));
	}

	@Test
	void ageCountsWholeYearsToThePostingDate() throws Exception {
		// Person 1 was born exactly 18 years before the posting date. Person 2 was born one day
		// later. Person 3's birthday falls later in the year than the posting date.
		Connection conn = new CoreDatabase(ENV, "INSERT INTO CORE.PERSON (SERIAL, BIRTH_DATE) VALUES"
				+ " (1, DATE '2006-03-15'), (2, DATE '2006-03-16'), (3, DATE '2000-05-20')").connection;

		assertEquals(18, ScriptPersonUtils.getAgeInYears(conn, serial(1)));
		// Person 2's 18th birthday is one day after the posting date, so only 17 whole years have
		// passed.
		assertEquals(17, ScriptPersonUtils.getAgeInYears(conn, serial(2)));
		assertEquals(23, ScriptPersonUtils.getAgeInYears(conn, serial(3)));
		// An unknown person gives 0 instead of throwing.
		assertEquals(0, ScriptPersonUtils.getAgeInYears(conn, serial(4)));
	}

	@Test
	void shareDormancyAndNegativeDays() throws Exception {
		Connection conn = new CoreDatabase(ENV,
				"INSERT INTO CORE.SHARE (SERIAL, BALANCE, LAST_ACTIVITY_DATE, STORED_ACCESS_KEY) VALUES"
						+ " (1, -5.00, DATE '2024-02-14', 501), (2, 5.00, DATE '2024-02-13', 502), (3, -1.00, DATE '2024-03-01', 503)",
				// Share 1 went negative on 2024-02-20 and again on 2024-02-29 (15 days back); the rest do not count.
				"INSERT INTO CORE.MONETARY (SERIAL, TARGET_ACCESS_KEY, POSTING_DATE, STATUS, NEW_BALANCE, PRINCIPAL) VALUES"
						+ " (1, 501, DATE '2024-02-20', 'P', -2.00, -10.00), (2, 501, DATE '2024-02-29', 'P', -5.00, -10.00),"
						+ " (3, 501, DATE '2024-03-10', 'R', -5.00, -10.00), (4, 501, DATE '2024-03-12', 'P', -5.00, -1.00)").connection;

		// Share 1's last activity is 30 days before the posting date and share 2's is 31, so a
		// share is dormant only after more than the given number of days.
		assertFalse(ScriptShareUtils.isDormant(conn, serial(1), 30));
		assertTrue(ScriptShareUtils.isDormant(conn, serial(2), 30));
		// An unknown share is not dormant, even with 0 days.
		assertFalse(ScriptShareUtils.isDormant(conn, serial(9), 0));
		assertTrue(ScriptShareUtils.isNegative(conn, serial(1)));
		assertFalse(ScriptShareUtils.isNegative(conn, serial(2)));
		assertEquals(15, ScriptShareUtils.daysSinceLastNegativeMonetary(conn, serial(1)));
		// Share 3 has no monetary rows and share 9 does not exist, and both give 0.
		assertEquals(0, ScriptShareUtils.daysSinceLastNegativeMonetary(conn, serial(3)));
		assertEquals(0, ScriptShareUtils.daysSinceLastNegativeMonetary(conn, serial(9)));
		// The check holds when the share has been negative for at least the given days: 15 passes
		// and 16 fails.
		assertTrue(ScriptShareUtils.isNegativeXDays(conn, serial(1), 15));
		assertFalse(ScriptShareUtils.isNegativeXDays(conn, serial(1), 16));
		// With 0 days the result follows only the balance: share 3 is negative and share 2 is not.
		assertTrue(ScriptShareUtils.isNegativeXDays(conn, serial(3), 0));
		assertFalse(ScriptShareUtils.isNegativeXDays(conn, serial(2), 0));

		assertFails("Null connection passed to isDormant.", () -> ScriptShareUtils.isDormant(null, serial(1), 30));
		assertFails("Null shareSerial passed to isNegative.", () -> ScriptShareUtils.isNegative(conn, null));
		assertFails("Null shareSerial passed to daysSinceLastNegativeMonetary.", () -> ScriptShareUtils.daysSinceLastNegativeMonetary(conn, null));
		assertFails("Invalid number of days passed to isNegativeXDays.", () -> ScriptShareUtils.isNegativeXDays(conn, serial(1), -1));
	}

	@Test
	void serialsFromDescriptions() throws Exception {
		// Fee 5 has posting policy 9, and fee 6 has none.
		Connection conn = new CoreDatabase("INSERT INTO CORE.FEE (SERIAL, DESCRIPTION, POSTING_POLICY_SERIAL) VALUES (5, 'With', 9), (6, 'Without', NULL)").connection;

		assertEquals(serial(5), ScriptUtils.getSerialFromDescription(conn, "FEE", "With"));
		assertFails("No FEE found with description: Missing", () -> ScriptUtils.getSerialFromDescription(conn, "FEE", "Missing"));
		assertEquals(serial(9), ScriptUtils.getPostingPolicySerialFromFee(conn, "With"));
		// A NULL POSTING_POLICY_SERIAL gives null, not an empty Serial.
		assertNull(ScriptUtils.getPostingPolicySerialFromFee(conn, "Without"));
	}
}
