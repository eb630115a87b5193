package misc.script.helping;

import com.prirezo.script.Report;
import com.prirezo.script.Script;
import com.prirezo.script.Serial;
import com.prirezo.script.XMLSerialize;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class XMLReportDelete
{

	Script script = null;

	public static void runScript(Script script) throws Exception {
		XMLReportDelete batch = new XMLReportDelete(script);
		batch.run();
	}

	private XMLReportDelete(Script value) {
		script = value;
	}

	private void run() throws Exception {
		Connection connection = script.openDatabaseConnection();

		String postingDate = script.retrievePostingDateString(connection);

		Report report = script.openReport("XML Report Deletions", Report.Format.xml);
		report.setPostingOption(true);
		PrintStream os = new PrintStream(report.getBufferedOutputStream());

		// Selects xml or txt reports last changed on or before the last day of the month two
		// months back. For a posting date on the 15th, subtracting 15 days gives the last day of
		// the prior month; the day after it, one month back, less one day is the cutoff. For
		// 2024-03-15 that is 2024-01-31, whatever the months' lengths. The other branches pick
		// EXTRACT and FMT files dated up to the posting date and TABLENAMES files at least two
		// days old. The LEFT JOIN with IS NULL leaves out any report that has a FILE_TRANSFER row.
		String sql = " SELECT " + " REPORT.SERIAL, " + "  REPORT.SYSTEM_FILE_NAME " + "FROM " + "  CORE.ENV AS ENV CROSS JOIN " + "  CORE.REPORT AS REPORT LEFT OUTER JOIN "
				+ "  CORE.FILE_TRANSFER AS FILE_TRANSFER ON FILE_TRANSFER.REPORT_SERIAL=REPORT.SERIAL " + "WHERE "
				+ "  (((REPORT.FORMAT='xml' OR REPORT.FORMAT='txt') AND REPORT.LAST_FM_DATE<=((ENV.POSTING_DATE - DAY(ENV.POSTING_DATE) DAYS + 1 DAYS - 1 MONTH - 1 DAYS))) "
				+ "  OR (REPORT.FORMAT='txt' AND REPORT.SYSTEM_FILE_NAME LIKE '%_000.EXTRACT_%' AND REPORT.LAST_FM_DATE<=(ENV.POSTING_DATE)) "
				+ "  OR (REPORT.FORMAT='txt' AND REPORT.SYSTEM_FILE_NAME LIKE '%_000.TABLENAMES_%' AND REPORT.LAST_FM_DATE<=(ENV.POSTING_DATE - 2 DAYS)) "
				+ "  OR (REPORT.FORMAT='txt' AND REPORT.SYSTEM_FILE_NAME LIKE '%_000.FMT_%' AND REPORT.LAST_FM_DATE<=(ENV.POSTING_DATE))) "
				+ "  AND FILE_TRANSFER.REPORT_SERIAL IS NULL ";

		PreparedStatement stmt = connection.prepareStatement(sql);
		ResultSet rset = stmt.executeQuery();
		XMLSerialize xml = new XMLSerialize();
		xml.setXMLWriter(os);
		xml.putStartDocument();
		xml.putBatchQuery(postingDate);
		while (rset.next()) {

			int pos = 0;
			pos++;
			Serial reportSerial = Serial.get(rset, pos);

			pos++;
			String reportFileName = rset.getString(pos);

			// Each report is deleted in its own sequence and transaction.
			xml.put("sequence");
			xml.put("transaction");
			xml.put("exceptionDescriptionPrefix", reportFileName);
			xml.put("step");
			xml.put("record");
			xml.putOption("operation", "D");
			xml.put("tableName", "REPORT");
			xml.put("targetSerial", reportSerial);
			// These four closes end the record, step, transaction and sequence, in that order.
			xml.put();
			xml.put();
			xml.put();
			xml.put();
		}
		// --------------------------------------------------------------
		// End document
		// --------------------------------------------------------------

		xml.put();
		xml.putEndDocument();
		stmt.close();
	}
}
