/*
 * Finds open, not charged-off loans linked to qualifying consumer or VISA CC cards whose
 * description does not yet end in the card's last four digits. It then builds a batch that
 * rewrites each loan's DESCRIPTION with those digits appended. run opens the connection and two
 * reports and runs the query once. For every row it writes the row as CSV to a text report and one
 * sequence/transaction/step/record/field update to the XML report. The batch query is opened
 * before the loop and closed after it, so all updates sit in one batch for the posting date.
 */
package inst.id123;

import com.prirezo.script.Report;
import com.prirezo.script.Script;
import com.prirezo.script.Serial;
import com.prirezo.script.XMLSerialize;
import com.prirezo.script.utils.CSV.CSVWriter;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class VISACardLoanDescriptionUpdate
{
	/**
	 * Supplies the database connection, posting date and reports; set once by the constructor.
	 */
	Script script = null;

	/**
	 * Builds an instance around the given script and runs it; any exception reaches the caller.
	 */
	public static void runScript(Script script) throws Exception
	{
		VISACardLoanDescriptionUpdate batch = new VISACardLoanDescriptionUpdate(script);
		batch.run();
    }
	
	private VISACardLoanDescriptionUpdate(Script value)
	{
		script = value;
    }
	
	private void run() throws Exception
	{
		Connection connection = script.openDatabaseConnection();
		String postingDate = script.retrievePostingDateString(connection);
		
		Report report          = script.openReport("VISA Card Loan Description Update", Report.Format.xml);
		report.setPostingOption(true);

		PrintStream os = new PrintStream(report.getBufferedOutputStream());

		// Name ends with the posting date string, so each posting date gets its own line-item
		// file.
		Report innerExportReport = script.openReport("VISA_SQL_LINE_ITEMS_" + postingDate, Report.Format.txt);
		PrintStream  osInner = new PrintStream(innerExportReport.getBufferedOutputStream());
		
		// NEW_DESCRIPTION appends a space and the card's last four digits, e.g. "VISA" with a card
		// ending 1234 becomes "VISA 1234". The RIGHT(...)<> test drops loans already ending in
		// those digits, so a rerun does not append twice. A loan with several such cards takes only
		// its newest (highest serial), so it gets one update. A null description makes that test
		// unknown, so such loans are never returned.
		String query = 
		" SELECT DISTINCT " +
		" \tACCOUNT.ACCOUNT_NUMBER || ' L ' || LOAN.ID AS ACCOUNT_NUMBER, " +
		" \tACCOUNT.SERIAL AS ACCOUNT_SERIAL, " +
		" \tLOAN.SERIAL AS LOAN_SERIAL, " +
		" \tLOAN.DESCRIPTION AS ORIGINAL_DESCRIPTION, " +
		" \tCASE WHEN LOAN.DESCRIPTION IS NULL THEN LOAN.DESCRIPTION ELSE COALESCE(LOAN.DESCRIPTION,'VISA CREDIT CARD') || ' ' || RIGHT(CARD.CARD_NUMBER, 4) END AS NEW_DESCRIPTION, " +
		" \tCARD.CARD_NUMBER AS CARD_NUMBER, " +
		" \tCARD_TYPE.DESCRIPTION AS CARD_TYPE_DESCRIPTION " +
		" FROM " +
		" \tCORE.ENV AS ENV INNER JOIN " +
		" \tCORE.LOAN AS LOAN ON LOAN.CLOSE_DATE IS NULL" + 
		" INNER JOIN  " + 
		" \tCORE.LN_TYPE AS LN_TYPE ON LOAN.TYPE_SERIAL=LN_TYPE.SERIAL INNER JOIN " +
		" \tCORE.ACCOUNT AS ACCOUNT ON LOAN.PARENT_SERIAL=ACCOUNT.SERIAL AND ACCOUNT.CLOSE_DATE IS NULL INNER JOIN " +
		" \tCORE.CARD_ACCESS AS CARD_ACCESS ON LOAN.SERIAL=CARD_ACCESS.LOAN_SERIAL INNER JOIN " +
		" \tCORE.CARD AS CARD ON CARD_ACCESS.PARENT_SERIAL=CARD.SERIAL INNER JOIN " +
		" \tCORE.CARD_TYPE AS CARD_TYPE ON CARD.TYPE_SERIAL=CARD_TYPE.SERIAL " +
		" WHERE " +
		" \tLOAN.CHARGE_OFF_DATE IS NULL AND  " +
		" \tLOAN.CLOSE_DATE IS NULL AND " +
		" \tACCOUNT.CLOSE_DATE IS NULL " +
		" \tAND CARD.STATUS IN ('I') " +
		" \tAND (UCASE(CARD_TYPE.DESCRIPTION) LIKE '%CONSUMER%' OR UCASE(CARD_TYPE.DESCRIPTION) LIKE '%VISA CC%')  " +
		" \tAND CARD_TYPE.CATEGORY IN ('V','D')  " + 
		" \tAND RIGHT(LOAN.DESCRIPTION,4)<>RIGHT(CARD.CARD_NUMBER, 4)  " + 
		" \tAND NOT EXISTS (SELECT 1 FROM CORE.CARD_ACCESS AS OTHER_ACCESS INNER JOIN CORE.CARD AS OTHER_CARD ON OTHER_ACCESS.PARENT_SERIAL=OTHER_CARD.SERIAL " +
		" \t\tINNER JOIN CORE.CARD_TYPE AS OTHER_TYPE ON OTHER_CARD.TYPE_SERIAL=OTHER_TYPE.SERIAL " +
		" \t\tWHERE OTHER_ACCESS.LOAN_SERIAL=LOAN.SERIAL AND OTHER_CARD.SERIAL>CARD.SERIAL AND OTHER_CARD.STATUS IN ('I') AND OTHER_TYPE.CATEGORY IN ('V','D') " +
		" \t\tAND (UCASE(OTHER_TYPE.DESCRIPTION) LIKE '%CONSUMER%' OR UCASE(OTHER_TYPE.DESCRIPTION) LIKE '%VISA CC%')) " +
		" \tAND (ENV.POSTING_DATE <= '2022-01-01' OR ENV.INSTITUTION_ID IN (96,123)) " +
		" ORDER BY " +
		" \tACCOUNT.ACCOUNT_NUMBER || ' L ' || LOAN.ID " +
		" ";
		
		// The ENV test in the WHERE clause does not involve the loan, so it admits or blocks every
		// row at once; DISTINCT removes duplicate rows the joins could repeat.
		PreparedStatement stmt = connection.prepareStatement(query);
		ResultSet         rset = stmt.executeQuery();
		XMLSerialize      xml  = new XMLSerialize();
	
		xml.setXMLWriter(os);
		xml.putStartDocument();
		xml.putBatchQuery(postingDate);
		
		while(rset.next())
		{
			// Field 1, 'accountNumber'
			int pos=0;
			// Columns are read by position, so pos must follow the SELECT list order; the account
			// serial, card number and card type positions are read and discarded.
			pos++; String accountNumber = rset.getString(pos);
			pos++; Serial.get(rset, pos);
			pos++; Serial loanSerial = Serial.get(rset, pos);
			pos++; String originalDescription = rset.getString(pos);
			pos++; String newDescription = rset.getString(pos);
			pos++; rset.getString(pos);
			pos++; rset.getString(pos);
			
			// Written before the XML for the same row, so the text report lists every row that
			// produced an update, in account order.
			osInner.println(CSVWriter.formatToCSVData(rset));
			
			xml.put("sequence");
			xml.put("transaction");
			// For example, account 12345, loan 01, description "VISA" gives "12345 L 01 with a
			// loan description of: VISA".
			xml.put("exceptionDescriptionPrefix",accountNumber + " with a loan description of: " + originalDescription);
			xml.put("step");
			xml.put("record");
			xml.putOption("operation","U");
			xml.put("tableName","LOAN");
			// The loan serial picks which LOAN row the record changes.
			xml.put("targetSerial", loanSerial);
			xml.put("field");
			xml.put("columnName","DESCRIPTION");
			xml.putOption("operation","S");
			xml.put("newContents",newDescription);
			// These five closes match the field, record, step, transaction and sequence openings
			// above in reverse order, so each row forms its own sequence.
			xml.put();
			xml.put();
			xml.put();					
			xml.put();					
			xml.put();					
		}
		
		// Closes the batch query opened before the loop, then ends the document; with no matching
		// rows the batch is written empty.
		xml.put();
		xml.putEndDocument();
		// Under JDBC, closing the statement also closes its ResultSet.
		stmt.close();
	}
}
