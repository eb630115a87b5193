/*
 * Reads a CSV file from the database's import folder and turns each row into a close date update
 * for a loan. Column 0 of a row is an external account number and column 1 is a close date. run
 * looks up the loan serial for each row. When the loan is found and the date parses, run writes an
 * XML transaction that sets LOAN.CLOSE_DATE. Otherwise it writes an explanatory line to a text
 * exception report. Transactions are grouped into XML sequences of at most 1000.
 */
package misc.script.helping;

import com.prirezo.script.Report;
import com.prirezo.script.Script;
import com.prirezo.script.ScriptException;
import com.prirezo.script.Serial;
import com.prirezo.script.XMLSerialize;
import com.prirezo.script.utils.CSV.CSVResultReader;
import com.prirezo.script.utils.CSV.CSVResultSet;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Locale;

public class PopulateCloseDateExternalAccounts {

	Script script = null;
	/**
	 * Set in run to the exception report's stream; every skipped row is written here.
	 */
	PrintStream os = null;
	/**
	 * Opened by getLoanSerial on its first call and kept for later rows.
	 */
	Report innerExportReport = null;

	// ==================================================================
	// runScript
	//
	// Run the script.
	//
	// @param script holds the objects that we need to run the
	//        script.
	//
	// @throws Exception
	// ==================================================================
	public static void runScript(Script script) throws Exception {
		PopulateCloseDateExternalAccounts batch = new PopulateCloseDateExternalAccounts(script);
		batch.run();
	}

	// ==================================================================
	// Constructor
	// ==================================================================
	private PopulateCloseDateExternalAccounts(Script value) {
		script = value;
	}

	// ==================================================================
	// run
	//
	// @throws Exception
	// ==================================================================
	private void run() throws Exception {
		//get the name of the file
		String filePath=script.getDatabaseHomePathName()+"/import/";
		String fileName="";
		Iterator<String> iterator = script.getArgumentIterator();
		if(iterator.hasNext())
		{
			fileName=iterator.next();
			// A blank or whitespace-only name fails like a missing argument; only the first
			// argument is used.
			if(fileName.trim().isEmpty())
			{
				throw new ScriptException("No filename was passed as an argument");
			}
			// The name is appended to the import folder, so an argument of closes.csv reads
			// <home>/import/closes.csv.
			filePath+=fileName;
		}
		else
		{
			throw new ScriptException("No filename was passed as an argument");
		}
		Connection connection = script.openDatabaseConnection();
		String postingDate = script.retrievePostingDateString(connection);

		Report report = script.openReport("Populate Close Date based on External Account Number", Report.Format.xml);
		// Both reports share a title: the xml one carries the updates, the txt one lists the rows
		// that were not processed.
		report.setPostingOption(true);

		// Open exception report
		Report exceptionReport = script.openReport("Populate Close Date based on External Account Number", Report.Format.txt);
		exceptionReport.setPostingOption(true);
		os = new PrintStream(exceptionReport.getBufferedOutputStream());


		XMLSerialize xml = new XMLSerialize();
		xml.setXMLWriter(report.getBufferedOutputStream());
		xml.putStartDocument();
		xml.putBatchQuery(postingDate);
		// open CSV file
		CSVResultSet csvRset =CSVResultReader.readCsvData(filePath);

		// set xml sequence
		xml.putSequence();
		// count is the number of transactions in the open sequence; lineCount is the number of
		// rows read so far, starting at 1 for the first row.
		int count=0;
		int lineCount=0;
		while (csvRset.next()) {
			lineCount++;
			boolean accountExists=true;
			// Starting at -1 makes the first increment read column 0, so columns are zero-based.
			int pos=-1;
			String importExternalAccountNumber=null;
			String loanID=null;
			String noteExplanation=null;

			Date importCloseDate=null;

			// Stays 0 unless the close date fails to parse; a non-zero value marks the row as
			// invalid.
			int lineNumber=0;
			//get values from file

			pos++;
			importExternalAccountNumber =csvRset.getString(pos);
			pos++;
			try
			{
				importCloseDate =csvRset.getDate(pos);
			}
			catch(IllegalArgumentException | IndexOutOfBoundsException e)
			{
				// An empty, missing or malformed close date sends the row to the invalid format line.
				lineNumber=lineCount;
			}
			System.out.println(importExternalAccountNumber);
			//get the loan serial
			Serial loanSerial	=	getLoanSerial(importExternalAccountNumber,connection);

			// The loan lookup still runs for invalid rows, but only a found loan with a parsed
			// date produces an update.
			if(loanSerial!=null && !loanSerial.isNull() && lineNumber==0)
			{
				getLoanCode(importExternalAccountNumber,connection);
				// Once 1000 transactions are written, the sequence is closed and a new one opened,
				// so the 1001st valid row starts the second sequence.
				if(count==1000)
				{
					xml.put();
					xml.putSequence();
					count=0;
				}
				xml.putTransaction();
				//insert exception prefix
				xml.put("exceptionDescriptionPrefix", "Loan Description: "+importExternalAccountNumber+" new close date: "+importCloseDate);
				xml.putStep();
				xml.putRecord();
				xml.putOption("operation","U");
				xml.put("tableName","LOAN");
				//insert loan serial
				xml.put("targetSerial",loanSerial);
				//update close date in LOAN
				xml.put("field");
				xml.put("columnName","CLOSE_DATE");
				xml.putOption("operation","S");
				// java.sql.Date.toString gives yyyy-mm-dd, for example 2023-05-01.
				xml.put("newContents", importCloseDate.toString());
				xml.put();  //end field
				xml.put();  //end record
				xml.put();  //end step
				xml.put();  //end transaction
				count++;
			}else {
				if(lineNumber>0)
				{
					os.println("Line "+(lineCount+1)+" and item "+importExternalAccountNumber+" had invalid format and was not processed.");
				}
				else
				{
					os.println("Line "+(lineCount+1)+" and item "+importExternalAccountNumber+"  was not processed because the loan record could not be found.");
				}
			}
		}

		// --------------------------------------------------------------
		// End document
		// --------------------------------------------------------------
		xml.put();          //end sequence
		// Closes the remaining open element before the document end.
		xml.put();
		xml.putEndDocument();
	}


	/**
	 * Returns the serial of the loan whose external account number equals the input, or null when
	 * nothing matches. If several loans match, the last row read wins. The ENV conditions apply to
	 * every row, so when they fail no loan is found and each input row goes to the exception
	 * report as not found.
	 */
	private Serial getLoanSerial(String importExternalAccountNumber,Connection connection) throws SQLException, ScriptException, Exception
	{
		// The Details report is opened once, on the first row, and the host closes it.
		if(innerExportReport==null)
		{
			innerExportReport = script.openReport("Populate Close Date based on External Account Number Details", Report.Format.txt);
			new PrintStream(innerExportReport.getBufferedOutputStream());
		}
		Serial loanSerial=null;
		String sql="  SELECT  "
				   + "\tLOAN.SERIAL AS LOAN_SERIAL,  "
				   + "\tLOAN.PARENT_SERIAL AS ACCOUNT_SERIAL,  "
				   + "\tLOAN.EXTERNAL_ACCOUNT_NUMBER AS EXTERNAL_ACCOUNT_NUMBER,  "
				   + "\tLOAN.CLOSE_DATE AS CURRENT_CLOSE_DATE  "

				   + "FROM  "
				   + "\tCORE.ENV AS ENV CROSS JOIN  "
				   + "\tCORE.LOAN AS LOAN INNER JOIN  "
				   + "\tCORE.LN_TYPE AS LN_TYPE ON LN_TYPE.SERIAL=LOAN.TYPE_SERIAL LEFT OUTER JOIN  "
				   + "\tCORE.ACCOUNT AS ACCOUNT ON ACCOUNT.SERIAL=LOAN.PARENT_SERIAL  "

				   + "WHERE  "

				   + "\tLOAN.EXTERNAL_ACCOUNT_NUMBER = ?  "

				   + "\tAND (ENV.POSTING_DATE <= '2022-11-30' OR ENV.INSTITUTION_ID IN (96))  "
				   + "\tAND ENV.KS_LAUNCHER_WEBAPP_NAME <> 'Live'  ";
		// try-with-resources closes the statement, and with it its result set, on each call.
		try (PreparedStatement pstmt = connection.prepareStatement(sql))
		{
			pstmt.setString(1, importExternalAccountNumber);
			ResultSet loanRset = pstmt.executeQuery();
			while(loanRset.next())
			{
				loanSerial=Serial.get(loanRset, 1);
			}
		}
		return loanSerial;
	}
	/**
	 * Returns the code of the first loan type whose upper-cased description contains the input
	 * text, or null if none does.
	 */
	private String getLoanCode(String importExternalAccountNumber,Connection connection) throws SQLException, ScriptException
	{
		String loanTypeCode=null;
		String sql="  SELECT "
				   + "\tLN_TYPE.CODE  "
				   + "FROM "
				   + "\tCORE.LN_TYPE AS LN_TYPE  "
				   + "WHERE "
				   + "\tUCASE(LN_TYPE.DESCRIPTION) LIKE ? ";
		try (PreparedStatement pstmt = connection.prepareStatement(sql))
		{
			// pattern is upper-cased here to match UCASE on the column
			pstmt.setString(1, ("%"+importExternalAccountNumber+"%").toUpperCase(Locale.ROOT));
			ResultSet loanRset = pstmt.executeQuery();
			if(loanRset.next())
			{
				loanTypeCode=loanRset.getString(1);
			}

		}
		return loanTypeCode;
	}
}
