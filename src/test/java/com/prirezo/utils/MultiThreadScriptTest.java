/*
 * Runs a small MultiThreadScript subclass through the test database harness. The first test shows
 * that tasks read their row's columns in order and output in query order rather than finishing
 * order. It also checks that only tasks that enabled output write, and that a report's header and
 * closing are added around the written elements. The second test points the query at a missing
 * table and checks that run prints the error with its stack trace.
 */
package com.prirezo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirezo.script.Script;
import com.prirezo.script.ScriptException;
import com.prirezo.script.Serial;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

import support.CoreDatabase;

class MultiThreadScriptTest {

	/** Outputs "ID=SERIAL" for each loan whose ID is not "skip", into one report. */
	public static class LoanList extends MultiThreadScript {

		/**
		 * Static and not final so the failure test can replace it and restore it afterwards. The
		 * descending order makes serial 4 the first row.
		 */
		static String sql = "SELECT SERIAL, ID FROM CORE.LOAN ORDER BY SERIAL DESC";
		/**
		 * Set in beforeTasks and only read in output, which runs after beforeTasks.
		 */
		String prefix;

		public static void runScript(Script script) {
			new LoanList(script).run();
		}

		public LoanList(Script script) {
			super(script);
		}

		@Override
		public void beforeTasks() {
			prefix = "loan ";
		}

		@Override
		protected String getNextTaskSQL() {
			return sql;
		}

		@Override
		protected MultiThreadTask getTask() throws ScriptException {
			return new MultiThreadTask(this) {
				Serial serial;
				String id;

				@Override
				public void perform() throws Exception {
					// Columns are consumed in SELECT order. Reading ID first would parse the ID
					// text as a serial.
					serial = getSerial();
					id = getString();
					// Later rows finish first, so output order cannot follow finishing order.
					Thread.sleep(50 - 10 * Long.parseLong(serial.toString()));
					// Serial 4 sleeps 10 ms and serial 1 sleeps 40 ms. The "skip" row, serial 2,
					// never enables output and writes nothing.
					if (!id.equals("skip")) {
						enableOutput();
					}
				}

				@Override
				public void output() throws Exception {
					// The first call opens the "Loans" report and writes its header, which reads
					// the posting date, and both calls return that same report.
					getXMLReport("Loans").put("loan", prefix + id + "=" + serial);
					getXMLReport("Loans").put("again", id);
				}
			};
		}
	}

	@Test
	void tasksReadColumnsInOrderAndOutputInRowOrderOnlyWhereEnabled() throws Throwable {
		// The ENV row is needed because opening the report reads the posting date.
		CoreDatabase db = new CoreDatabase("INSERT INTO CORE.ENV (SERIAL, POSTING_DATE) VALUES (1, DATE '2024-03-15')",
				"INSERT INTO CORE.LOAN (SERIAL, ID) VALUES (1, 'a'), (2, 'skip'), (3, 'c'), (4, 'd')");

		Map<String, String> reports = db.run(LoanList.class.getName());

		// Rows appear as d, c, a, the order of the query. The closing batchQuery tag comes from
		// run ending each open report after the last task.
		assertEquals(Map.of("Loans.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><batchQuery postingDate=\"2024-03-15\">"
				+ "<loan>loan d=4</loan><again>d</again><loan>loan c=3</loan><again>c</again><loan>loan a=1</loan><again>a</again></batchQuery>"), reports);
	}

	@Test
	void aFailureIsReportedOnStandardError() throws Throwable {
		CoreDatabase db = new CoreDatabase();
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// The query fails inside run, which catches the exception and prints it instead of
		// throwing.
		LoanList.sql = "SELECT SERIAL FROM CORE.NO_SUCH_TABLE";
		try {
			System.setErr(new PrintStream(captured, true));
			db.run(LoanList.class.getName());
		} finally {
			System.setErr(err);
			LoanList.sql = "SELECT SERIAL, ID FROM CORE.LOAN ORDER BY SERIAL DESC";
		}
		assertTrue(captured.toString().contains("NO_SUCH_TABLE"), captured.toString());
		// "\tat " appears only in stack-trace lines, so this shows that the trace was printed and
		// not just the message.
		assertTrue(captured.toString().contains("\tat "), captured.toString());
	}
}
