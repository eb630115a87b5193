/*
 * Runs named script classes against a database seeded for each test and checks the report files
 * they leave. Each test builds a CoreDatabase from the shared ENV row plus SQL made by the
 * account, share, loan and person helpers. It then calls run with a class name and any arguments,
 * and reads reports by file name from the returned map, comparing them whole or by substring.
 * HELOC and PAPER are fixture arrays reused across tests. Each test still builds its own database,
 * so a change such as the exec in the missing-policy test reaches no other test.
 */
package misc.script.helping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirezo.script.ScriptException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import support.CoreDatabase;

/** Each script run through the stand-in host on rows of its own. */
class ScriptsTest {

	/**
	 * The one ENV row; its posting date is the postingDate attribute in every expected XML, part
	 * of the VISA line-item file name and a column of the FR2900 export.
	 */
	static final String ENV = "INSERT INTO CORE.ENV (SERIAL, POSTING_DATE, INSTITUTION_ID, INSTITUTION_NAME, KS_LAUNCHER_WEBAPP_NAME) VALUES (1, DATE '2024-03-15', 96, 'Test CU', 'Test')";

	/**
	 * closeDate is spliced in as raw SQL, so callers pass "NULL" or a full DATE literal.
	 * E_STMT_NOTIFICATION is always 'Y', and eStatement is 'E' or 'P' in these tests.
	 */
	static String account(int serial, String number, int type, int person, String closeDate, String eStatement) {
		return "INSERT INTO CORE.ACCOUNT (SERIAL, ACCOUNT_NUMBER, TYPE_SERIAL, PRIMARY_PERSON_SERIAL, CLOSE_DATE, E_STMT_NOTIFICATION, E_STATEMENT_OPTION) VALUES ("
				+ serial + ", '" + number + "', " + type + ", " + person + ", " + closeDate + ", 'Y', '" + eStatement + "')";
	}

	/**
	 * The description is "Share " plus the id, so id "01" gives the "Share 01" seen in the FR2900
	 * export. STORED_ACCESS_KEY equals the serial, which is how the MONETARY row's
	 * TARGET_ACCESS_KEY 1 reaches share 1. balance and closeDate are raw SQL text.
	 */
	static String share(int serial, int account, String id, int type, String balance, String closeDate) {
		return "INSERT INTO CORE.SHARE (SERIAL, PARENT_SERIAL, ID, DESCRIPTION, TYPE_SERIAL, BALANCE, OPEN_DATE, CLOSE_DATE, STORED_ACCESS_KEY, LAST_ACTIVITY_DATE, REG_D_PAY) VALUES ("
				+ serial + ", " + account + ", '" + id + "', 'Share " + id + "', " + type + ", " + balance + ", DATE '2023-01-01', " + closeDate + ", " + serial
				+ ", DATE '2024-03-01', 'N')";
	}

	/**
	 * The description is always 'VISA'. openDate is bare date text that this helper wraps in DATE
	 * '...', unlike the close dates the other helpers take.
	 */
	static String loan(int serial, int account, String id, int type, String openDate, String balance, String limit) {
		return "INSERT INTO CORE.LOAN (SERIAL, PARENT_SERIAL, ID, DESCRIPTION, TYPE_SERIAL, OPEN_DATE, BALANCE, CREDIT_LIMIT) VALUES ("
				+ serial + ", " + account + ", '" + id + "', 'VISA', " + type + ", DATE '" + openDate + "', " + balance + ", " + limit + ")";
	}

	/**
	 * The first name is always Pat, which gives "Doe,Pat". TIN is '11122' plus the serial, so
	 * person 1 has 111221 and person 2 has 111222, the social columns expected in the Velocity
	 * exports.
	 */
	static String person(int serial, String category, String last, String birthDate) {
		return "INSERT INTO CORE.PERSON (SERIAL, CATEGORY, LAST_NAME, FIRST_NAME, BIRTH_DATE, TIN) VALUES (" + serial + ", '" + category + "', '"
				+ last + "', 'Pat', " + birthDate + ", '11122" + serial + "')";
	}

	@Test
	void visaCardLoanDescriptionUpdateAppendsTheCardsLastFourDigits() throws Throwable {
		// Loan 100 still reads 'VISA' while its newest card ends in 4444. Loan 101 already reads
		// 'VISA 5555', matching its newest card 1001, so only loan 100 is expected to change.
		CoreDatabase db = new CoreDatabase(ENV, "UPDATE CORE.ENV SET INSTITUTION_ID = 123",
				"INSERT INTO CORE.LN_TYPE (SERIAL, DESCRIPTION) VALUES (1, 'Visa')",
				"INSERT INTO CORE.CARD_TYPE (SERIAL, DESCRIPTION, CATEGORY) VALUES (1, 'Consumer Visa', 'V')",
				account(10, "1001", 1, 1, "NULL", "E"),
				loan(100, 10, "0080", 1, "2020-01-01", "10", "100"), loan(101, 10, "0081", 1, "2020-01-01", "10", "100"),
				"UPDATE CORE.LOAN SET DESCRIPTION = 'VISA 5555' WHERE SERIAL = 101",
				"INSERT INTO CORE.CARD (SERIAL, TYPE_SERIAL, CARD_NUMBER, STATUS) VALUES (1000, 1, '4111222233334444', 'I'), (1001, 1, '4111222233335555', 'I')",
				"INSERT INTO CORE.CARD_ACCESS (SERIAL, PARENT_SERIAL, LOAN_SERIAL) VALUES (1, 1000, 100), (2, 1001, 101)",
				// An older card on each loan: only the newest counts, so one update and none on a rerun.
				"INSERT INTO CORE.CARD (SERIAL, TYPE_SERIAL, CARD_NUMBER, STATUS) VALUES (998, 1, '4111222233333333', 'I'), (999, 1, '4111222233337777', 'I')",
				"INSERT INTO CORE.CARD_ACCESS (SERIAL, PARENT_SERIAL, LOAN_SERIAL) VALUES (3, 998, 100), (4, 999, 101)");

		// run returns every report keyed by its file name.
		Map<String, String> reports = db.run("inst.id123.VISACardLoanDescriptionUpdate");

		String xml = reports.get("VISA Card Loan Description Update.xml");
		// The prefix is the account number, L and the loan id, followed by the old description.
		// The record sets LOAN 100's DESCRIPTION to VISA plus the last four digits of card 1000.
		assertTrue(xml.contains("<sequence><transaction><exceptionDescriptionPrefix>1001 L 0080 with a loan description of: VISA</exceptionDescriptionPrefix>"
				+ "<step><record><operation option=\"Y\">U</operation><tableName>LOAN</tableName><targetSerial>100</targetSerial>"
				+ "<field><columnName>DESCRIPTION</columnName><operation option=\"Y\">S</operation><newContents>VISA 4444</newContents></field>"
				+ "</record></step></transaction></sequence>"), xml);
		// Loan 101's description already matches its newest card, so no record may target it.
		assertFalse(xml.contains("<targetSerial>101</targetSerial>"), xml);
		// The line item carries the prefix, the account and loan serials 10 and 100, the old and
		// new descriptions, the full card number and the card type's description.
		assertEquals("1001 L 0080,10,100,VISA,VISA 4444,4111222233334444,Consumer Visa\n", reports.get("VISA_SQL_LINE_ITEMS_2024-03-15.txt"));
	}

	@Test
	void fr2900DetailBalancesExportsSharesOfOpenType202Accounts() throws Throwable {
		// Accounts 2001 and 2002 are open and of type 202. 2003 has a close date and 2004 is type
		// 200, and neither is expected in the export. Share 3 on 2001 is the Club type, and the
		// expected export leaves it out as well.
		CoreDatabase db = new CoreDatabase(ENV,
				"INSERT INTO CORE.SH_TYPE (SERIAL, DESCRIPTION, CATEGORY) VALUES (1, 'Regular Share', 'S'), (3, 'Club', 'S')",
				account(11, "2002", 202, 1, "NULL", "E"), account(10, "2001", 202, 1, "NULL", "E"),
				account(12, "2003", 202, 1, "DATE '2024-01-01'", "E"), account(13, "2004", 200, 1, "NULL", "E"),
				share(1, 11, "01", 1, "20.00", "NULL"), share(2, 10, "01", 1, "100.00", "NULL"), share(3, 10, "02", 3, "5.00", "NULL"),
				share(4, 12, "01", 1, "7.00", "NULL"), share(5, 13, "01", 1, "8.00", "NULL"));

		// Inserted as 2002 before 2001.
		String export = db.run("misc.script.helping.FR2900DetailBalances").get("FR2900 Detail Balances Export Report SendToImaging.txt");

		// The expected export is ascending by account number, although the rows were inserted the
		// other way round.
		assertEquals("ACCOUNT_NUMBER, SHARE_ID, SHARE_DESCRIPTION, SH_TYPE_DESCRIPTION, SHARE_BALANCE, POSTING_DATE\n"
				+ "2001,01,Share 01,Regular Share,100.00,2024-03-15\n"
				+ "2002,01,Share 01,Regular Share,20.00,2024-03-15\n", export);
	}

	/**
	 * Only loan 200 is expected to draw the fee. It opens exactly six months before the posting
	 * date and has both a balance and a limit. Loan 201 opens a day later, 202 has a zero limit,
	 * 203 a zero balance and 204 is the Auto type.
	 */
	static final String[] HELOC = { ENV, "INSERT INTO CORE.LN_TYPE (SERIAL, DESCRIPTION) VALUES (2, 'Home Equity LOC'), (3, 'Auto')",
			"INSERT INTO CORE.FEE (SERIAL, DESCRIPTION, POSTING_POLICY_SERIAL) VALUES (5, 'HELOC Annual Fee', 9)",
			account(30, "3001", 1, 1, "NULL", "E"),
			loan(200, 30, "0050", 2, "2023-09-15", "1000", "5000"), loan(201, 30, "0051", 2, "2023-09-16", "1000", "5000"),
			loan(202, 30, "0052", 2, "2020-01-01", "1000", "0"), loan(203, 30, "0053", 2, "2020-01-01", "0", "5000"),
			loan(204, 30, "0054", 3, "2020-01-01", "1000", "5000") };

	@Test
	void helocAnnualFeeAssessesLinesOpenSixMonthsWithBalanceAndLimit() throws Throwable {
		// The whole XML is compared, so any extra transaction fails the test.
		String xml = new CoreDatabase(HELOC).run("misc.script.helping.HELOCAnnualFee").get("Heloc Annual Fee.xml");

		// The fee's posting policy 9 is written with force="Y", unlike the paper statement fee's.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><batchQuery postingDate=\"2024-03-15\"><sequence><transaction>"
				+ "<exceptionDescriptionPrefix>3001 L 0050</exceptionDescriptionPrefix><step><feeAssess><feeSerial>5</feeSerial>"
				+ "<targetCategory option=\"Y\">L</targetCategory><targetSerial>200</targetSerial><postingPolicySerial force=\"Y\">9</postingPolicySerial>"
				+ "</feeAssess></step></transaction></sequence></batchQuery>", xml);
	}

	@Test
	void helocAnnualFeeLeavesOutAMissingPostingPolicy() throws Throwable {
		// This database is private to the test, so the update below leaves the shared HELOC array
		// and the other test untouched.
		CoreDatabase db = new CoreDatabase(HELOC);
		db.exec("UPDATE CORE.FEE SET POSTING_POLICY_SERIAL = NULL");

		String xml = db.run("misc.script.helping.HELOCAnnualFee").get("Heloc Annual Fee.xml");

		// feeAssess closes right after targetSerial, so a null posting policy must produce no
		// postingPolicySerial element at all.
		assertTrue(xml.contains("<targetSerial>200</targetSerial></feeAssess>"), xml);
	}

	static final String ADDRESS_AND_CONTACTS = "INSERT INTO CORE.ADDRESS (SERIAL, STREET, ADDITIONAL_ADDRESS_LINE, CITY, STATE, POSTAL_CODE, ADDRESS_FORMAT) VALUES (1, '1 Main St', NULL, 'Town', 'ST', '12345', 'D');"
			+ "INSERT INTO CORE.PERSON_ADDRESS_LINK (SERIAL, PARENT_SERIAL, ADDRESS_SERIAL, ORDINAL, BAD_ADDRESS, CATEGORY) VALUES (1, 1, 1, 0, 'N', 'H');"
			+ "INSERT INTO CORE.PERSON_CONTACT (SERIAL, PARENT_SERIAL, VALUE, CATEGORY, BAD_CONTACT, ORDINAL) VALUES (1, 1, 'old@x.org', 'PE', 'N', 1), (2, 1, 'pat@x.org', 'PE', 'N', 2), (3, 1, '555-1234', 'HP', 'N', 1);"
			// A 40.00 deposit ten days into February: (100.00 * 29 - 40.00 * 10) / 29 = 86.21 average.
			+ "INSERT INTO CORE.MONETARY (SERIAL, TARGET_ACCESS_KEY, POSTING_DATE, EFFECTIVE_DATE, STATUS, CATEGORY, PRINCIPAL) VALUES (1, 1, DATE '2024-02-11', DATE '2024-02-11', 'P', 'D', 40.00)";

	@Test
	void mikeRVelocityExportShareBalancesExportsOpenSharesOfTheListedTypes() throws Throwable {
		// Share 1 is type 39 and open, so it is exported. Share 2 is type 1 and share 3 is type 39
		// but closed, and neither is expected.
		CoreDatabase db = new CoreDatabase(ENV, "INSERT INTO CORE.SH_TYPE (SERIAL, DESCRIPTION, CATEGORY) VALUES (39, 'Money Market', 'S'), (1, 'Regular Share', 'S')",
				person(1, "I", "Doe", "DATE '1980-05-20'"), account(40, "4001", 1, 1, "NULL", "E"),
				share(1, 40, "01", 39, "100.00", "NULL"), share(2, 40, "02", 1, "50.00", "NULL"), share(3, 40, "03", 39, "0", "DATE '2024-03-01'"),
				ADDRESS_AND_CONTACTS);

		// The file name ends in SendToVendor.
		String export = db.run("misc.script.helping.MikeRVelocityExportShareBalances").get("Velocity Export Share Balances SendToVendor.txt");

		// The primary name is quoted because it contains a comma. Joint fields stay empty with no
		// SH_PERSON_LINK row. STATMONTH is the month before the posting date's month, the month
		// whose 86.21 average the MONETARY row sets up.
		assertEquals("ACCOUNT_NUMBER,ID,SHARE_TYPE,PRIMARY_NAME,JOINT_NAME,SHARE_JOINT_CATEGORY,STREET,CITY,STATE,POSTAL_CODE,PHONE,EMAIL,PRIMARY_BIRTH_DATE,"
				+ "JOINT_BIRTH_DATE,PRIMARY_SOCIAL,JOINT_SOCIAL,CURRENT_BALANCE,AVERAGE_BALANCE,STATMONTH\n"
				+ "4001,01,Money Market,\"Doe,Pat\",,,1 Main St,Town,ST,12345,555-1234,pat@x.org,1980-05-20,,111221,,100.00,86.21,2024-02\n", export);
	}

	@Test
	void velocityExportWritesOneLinePerDepositOrSavingsShare() throws Throwable {
		// Shares 1, 3 and 4 are type 20, 'D', and are expected. Share 2 is type 30, an 'I' IRA,
		// and the four-line count shows it is left out. The link makes person 2 the joint owner of
		// share 1 only.
		CoreDatabase db = new CoreDatabase(ENV, "INSERT INTO CORE.SH_TYPE (SERIAL, DESCRIPTION, CATEGORY) VALUES (20, 'Checking', 'D'), (30, 'IRA', 'I')",
				person(1, "I", "Doe", "DATE '1980-05-20'"), person(2, "I", "Roe", "DATE '1985-01-02'"), account(40, "4001", 1, 1, "NULL", "E"),
				share(1, 40, "01", 20, "100.00", "NULL"), share(2, 40, "02", 30, "50.00", "NULL"), share(3, 40, "03", 20, "250.00", "NULL"),
				"INSERT INTO CORE.SH_PERSON_LINK (SERIAL, PARENT_SERIAL, PERSON_SERIAL, CATEGORY) VALUES (1, 1, 2, 'JT')",
				ADDRESS_AND_CONTACTS,
				// The account's relationship has two tiers: the share's balance reaches both, and only the higher counts.
				"UPDATE CORE.ACCOUNT SET RELATIONSHIP_SERIAL = 7", share(4, 40, "04", 20, "2000.00", "NULL"),
				"UPDATE CORE.SHARE SET DIVIDEND_CALCULATION_SERIAL = 9 WHERE SERIAL = 4", "INSERT INTO CORE.DIV_CALC (SERIAL, RATE_OPTION) VALUES (9, 'STR')",
				"INSERT INTO CORE.DIV_CALC_RANGE (SERIAL, PARENT_SERIAL, RELATIONSHIP_SERIAL, BALANCE, RATE) VALUES (1, 9, 7, 0, 0.20), (2, 9, 7, 1000, 0.40)");

		String export = db.run("misc.script.helping.VelocityExport").get("Velocity Export.txt");

		// A trailing newline adds no element, because split drops trailing empty strings.
		List<String> lines = List.of(export.split("\n"));
		assertEquals(4, lines.size(), export);
		// Share 4 has no MONETARY row, so its average equals its 2000.00 balance. That balance
		// reaches both tiers, and the rate shown is the 1000 tier's 0.40 with five decimals.
		assertTrue(lines.get(3).contains("4001 S 04") && lines.get(3).contains(",2000.00,2000.00,0.40000,"), lines.get(3));
		// Share 1 has the joint owner Roe with the second social and birth date, and the 86.21
		// average from the February deposit.
		assertEquals("03/15/2024,4001 S 01,\"Doe,Pat\",\"Roe,Pat\",Joint owner,1 Main St,Town,ST,12345,Yes,20,ACTIVE,,,,,555-1234,pat@x.org,2023-01-01,,"
				+ "100.00,86.21,0,0.00,,,111221,111222,1980-05-20,1985-01-02,No", lines.get(1));
		// A steady balance averages to itself: the query's + 0.005 rounds only because DECIMAL truncates.
		assertEquals("03/15/2024,4001 S 03,\"Doe,Pat\",,,1 Main St,Town,ST,12345,Yes,20,ACTIVE,,,,,555-1234,pat@x.org,2023-01-01,,"
				+ "250.00,250.00,0,0.00,,,111221,,1980-05-20,,No", lines.get(2));
	}

	/**
	 * For the adult, share 102 is closed and share 103 is Savings, so the highest open Basic
	 * Checking share is 101 at 150.00. Of person 4's accounts only 5006, whose exempt note expired
	 * the day before the posting date, and 5007, whose note is the Other type, are expected to be
	 * charged.
	 */
	static final String[] PAPER = { ENV, "INSERT INTO CORE.FEE (SERIAL, DESCRIPTION, POSTING_POLICY_SERIAL) VALUES (6, 'Paper Statement Fee', 8)",
			"INSERT INTO CORE.SH_TYPE (SERIAL, DESCRIPTION, CATEGORY) VALUES (20, 'Basic Checking', 'D'), (21, 'Savings', 'S')",
			"INSERT INTO CORE.NOTE_TYPE (SERIAL, DESCRIPTION) VALUES (30, 'Paper Stmt Fee Exempt'), (31, 'Other')",
			// An adult: the fee goes on the open Basic Checking share with the highest balance.
			person(1, "I", "Adult", "DATE '2006-03-15'"), account(10, "5001", 1, 1, "NULL", "P"),
			share(100, 10, "01", 20, "50.00", "NULL"), share(101, 10, "02", 20, "150.00", "NULL"),
			share(102, 10, "03", 20, "500.00", "DATE '2024-01-01'"), share(103, 10, "04", 21, "900.00", "NULL"),
			// A minor, a day short of 18: no fee.
			person(2, "I", "Minor", "DATE '2006-03-16'"), account(20, "5002", 1, 2, "NULL", "P"), share(200, 20, "01", 20, "10.00", "NULL"),
			// Not an individual, so no age: a fee.
			person(3, "O", "Club", "NULL"), account(30, "5003", 1, 3, "NULL", "P"), share(300, 30, "01", 20, "10.00", "NULL"),
			// E-statements, an active exempt note, an expired one, a note of another type, no checking share.
			person(4, "I", "Many", "DATE '1970-01-01'"), account(40, "5004", 1, 4, "NULL", "E"), share(400, 40, "01", 20, "10.00", "NULL"),
			account(41, "5005", 1, 4, "NULL", "P"), share(410, 41, "01", 20, "10.00", "NULL"),
			account(42, "5006", 1, 4, "NULL", "P"), share(420, 42, "01", 20, "10.00", "NULL"),
			account(43, "5007", 1, 4, "NULL", "P"), share(430, 43, "01", 20, "10.00", "NULL"),
			account(44, "5008", 1, 4, "NULL", "P"), share(440, 44, "01", 21, "10.00", "NULL"),
			"INSERT INTO CORE.AC_NOTE (SERIAL, PARENT_SERIAL, TYPE_SERIAL, EXPIRATION_DATE) VALUES (1, 41, 30, NULL), (2, 42, 30, DATE '2024-03-14'), (3, 43, 31, NULL)" };

	/**
	 * Builds one expected fee transaction against a share (category S). Its postingPolicySerial
	 * carries no force mark, unlike the HELOC fee.
	 */
	static String paperFee(String prefix, int share) {
		return "<transaction><exceptionDescriptionPrefix>" + prefix + "</exceptionDescriptionPrefix><step><feeAssess><feeSerial>6</feeSerial>"
				+ "<targetCategory option=\"Y\">S</targetCategory><targetSerial>" + share + "</targetSerial><postingPolicySerial>8</postingPolicySerial>"
				+ "</feeAssess></step></transaction>";
	}

	@Test
	void paperStatementFeeChargesPaperAccountsOfAdultsAndNonIndividuals() throws Throwable {
		// The whole report is compared exactly.
		String xml = new CoreDatabase(PAPER).run("misc.script.helping.PaperStatementFee").get("Paper Statement Fee Posting Report.xml");

		// Sequences follow the primary person. The adult and the club each get their own, and
		// person 4's two fees share one sequence in account order.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><batchQuery postingDate=\"2024-03-15\">"
				+ "<sequence>" + paperFee("5001 S 02", 101) + "</sequence>"
				+ "<sequence>" + paperFee("5003 S 01", 300) + "</sequence>"
				+ "<sequence>" + paperFee("5006 S 01", 420) + paperFee("5007 S 01", 430) + "</sequence></batchQuery>", xml);
	}

	@Test
	void populateCloseDateExternalAccountsUpdatesFoundLoansAndReportsTheRest() throws Throwable {
		// Loan 100's external number is EXT1, the only one the import can match.
		CoreDatabase db = new CoreDatabase(ENV, "INSERT INTO CORE.LN_TYPE (SERIAL, DESCRIPTION) VALUES (1, 'Auto')", account(10, "6001", 1, 1, "NULL", "E"),
				loan(100, 10, "0001", 1, "2020-01-01", "0", "0"), "UPDATE CORE.LOAN SET EXTERNAL_ACCOUNT_NUMBER = 'EXT1'");
		db.writeImport("close.csv", "EXTERNAL_ACCOUNT_NUMBER,CLOSE_DATE\nEXT1,2024-03-01\nMISSING,2024-03-02\nEXT1,\n");

		// The single argument is the import file's name, not a path.
		Map<String, String> reports = db.run("misc.script.helping.PopulateCloseDateExternalAccounts", "close.csv");

		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><batchQuery postingDate=\"2024-03-15\"><sequence><transaction>"
				+ "<exceptionDescriptionPrefix>Loan Description: EXT1 new close date: 2024-03-01</exceptionDescriptionPrefix><step><record>"
				+ "<operation option=\"Y\">U</operation><tableName>LOAN</tableName><targetSerial>100</targetSerial><field><columnName>CLOSE_DATE</columnName>"
				+ "<operation option=\"Y\">S</operation><newContents>2024-03-01</newContents></field></record></step></transaction></sequence></batchQuery>",
				reports.get("Populate Close Date based on External Account Number.xml"));
		// The double space after MISSING is part of the expected text.
		assertEquals("Line 3 and item MISSING  was not processed because the loan record could not be found.\n"
				+ "Line 4 and item EXT1 had invalid format and was not processed.\n",
				reports.get("Populate Close Date based on External Account Number.txt"));
		// One Details report for the run, not one per row.
		assertEquals(3, reports.size(), reports.keySet().toString());
	}

	@Test
	void populateCloseDateExternalAccountsNeedsAFileName() throws Throwable {
		CoreDatabase db = new CoreDatabase(ENV);
		// Both no arguments and one blank argument must fail with the same message.
		for (String[] arguments : new String[][] { {}, { " " } }) {
			ScriptException e = assertThrows(ScriptException.class, () -> db.run("misc.script.helping.PopulateCloseDateExternalAccounts", arguments));
			assertEquals("No filename was passed as an argument", e.getMessage());
		}
	}

	@Test
	void xmlReportDeleteDeletesOldReportsWithoutFileTransfers() throws Throwable {
		// old.xml is one day older than new.xml, which is kept, so the expected cutoff lies
		// between them. sent.xml is older still but has a FILE_TRANSFER row. Of the two TABLENAMES
		// reports, only the one two days before the posting date is expected to go.
		CoreDatabase db = new CoreDatabase(ENV,
				"INSERT INTO CORE.REPORT (SERIAL, SYSTEM_FILE_NAME, FORMAT, LAST_FM_DATE) VALUES (1, 'old.xml', 'xml', DATE '2024-01-31'),"
						+ " (2, 'new.xml', 'xml', DATE '2024-02-01'), (3, 'sent.xml', 'xml', DATE '2024-01-05'),"
						+ " (4, 'A_000.TABLENAMES_1', 'txt', DATE '2024-03-14'), (5, 'A_000.TABLENAMES_2', 'txt', DATE '2024-03-13')",
				"INSERT INTO CORE.FILE_TRANSFER (SERIAL, REPORT_SERIAL) VALUES (1, 3)");

		String xml = db.run("misc.script.helping.XMLReportDelete").get("XML Report Deletions.xml");

		// One sequence per deletion, in serial order.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><batchQuery postingDate=\"2024-03-15\">" + delete(1, "old.xml") + delete(5, "A_000.TABLENAMES_2")
				+ "</batchQuery>", xml);
	}

	/**
	 * Builds one expected deletion; the prefix is the report's file name.
	 */
	static String delete(int serial, String name) {
		return "<sequence><transaction><exceptionDescriptionPrefix>" + name + "</exceptionDescriptionPrefix><step><record><operation option=\"Y\">D</operation>"
				+ "<tableName>REPORT</tableName><targetSerial>" + serial + "</targetSerial></record></step></transaction></sequence>";
	}
}
