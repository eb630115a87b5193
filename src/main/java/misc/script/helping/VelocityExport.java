/*
 * Exports a text report of share-level rows, produced by a single SQL statement over the core
 * tables, with one row per qualifying share or per person linked to it. runScript builds an
 * instance holding the host Script. run opens the database connection and a report named "Velocity
 * Export" and writes a fixed header line. It then prepares and executes the query and writes each
 * result row through CSVWriter.formatToCSVData. Every date window comes from the posting date in
 * CORE.ENV inside the SQL, and the header text and the query's select list must stay aligned
 * column for column.
 */
package misc.script.helping;

import com.prirezo.script.Report;
import com.prirezo.script.Script;
import com.prirezo.script.utils.CSV.CSVWriter;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Instances exist only through runScript, because the constructor is private, so each run gets a
 * fresh object holding its Script.
 */
public class VelocityExport {
	/**
	 * Set once by the constructor and read by run to open both the database connection and the
	 * report.
	 */
	Script script = null;
	
	/**
	 * Entry point for the host: builds a one-use instance and runs the export in the calling
	 * thread. SQL and I/O exceptions are not caught here and reach the caller.
	 */
	public static void runScript(Script script) throws Exception {
		VelocityExport batch = new VelocityExport(script);
		batch.run();
	}
	
	/**
	 * Private, so runScript is the only way to obtain an instance; it only stores the Script for
	 * run.
	 */
	private VelocityExport(Script value) {
		script = value;
	}

	/**
	 * Steps run in a fixed order (connection and report, header line, query, then the row loop),
	 * so the header always precedes the data lines. Any exception ends the method at that step and
	 * propagates to runScript's caller.
	 */
	private void run() throws Exception {
		// Connection supplied by the host Script; the single query below runs on it.
		Connection connection = script.openDatabaseConnection();
		// Opens a text-format report titled "Velocity Export"; its buffered output stream receives
		// the header and every data line.
		Report exportReport = script.openReport("Velocity Export",Report.Format.txt);
		
		// The wrapper supplies println, which ends each line with the platform line separator;
		// PrintStream reports write failures through checkError rather than by throwing.
		PrintStream os = new PrintStream(exportReport.getBufferedOutputStream());
		
		// The 31 names match the final SELECT's aliases one for one and in order; the header is
		// fixed text while data lines come from the result set, so a change on either side needs
		// the same change on the other. STATUS_CODE buckets the days since the account's latest
		// share or loan activity: up to 90 is ACTIVE, 91 to 180 INACTIVE, and more DORMANT, so 120
		// days gives INACTIVE; a missing activity date leaves it null. The monetary counts tally
		// posted 'W' monetaries that have a 'Withdrawal below' transaction result or an 'OCP'
		// detail flagged 'Y', skipping descriptions starting 'Insufficient ', 'Overdraft T' or
		// 'Courtesy '.
		os.println("POSTING_DATE,ACCOUNT_NUMBER,PRIMARY_NAME,JOINT_NAME,SHARE_JOINT_CATEGORY,STREET,CITY,STATE,POSTAL_CODE,MAIL_CODE,PRODUCT_CODE,STATUS_CODE,"
				+ "PREVIOUS_MONTH_MONETARY_COUNT,CURRENT_YEAR_MONETARY_COUNT,PREVIOUS_YEAR_MONETARY_COUNT,OD_LIMIT,PHONE,EMAIL,OPEN_DATE,CLOSE_DATE,"
				+ "CURRENT_BALANCE,AVERAGE_BALANCE,CURRENT_RATE,PREVIOUS_MONTH_INTEREST_PAID,PREVIOUS_CP_FEE,PREVIOUS_OTHER_FEES,PRIMARY_SOCIAL,JOINT_SOCIAL,"
				+ "PRIMARY_BIRTH_DATE,JOINT_BIRTH_DATE,REG_D_PAY");
		
		
		
		// The query is a chain of common table expressions whose results the final SELECT joins
		// per share. In DividendRate, 'SFR' takes the fixed rate, 'SCR' the share's custom rate,
		// and 'PTR' or 'STR' a balance tier, preferring the primary person's relationship tier,
		// then the account's, then one with no relationship, else 0. Within each kind, NOT EXISTS
		// keeps the highest threshold not above the balance: tiers at 0 and 1000 with balance 2500
		// pick 1000. APY is 100*((1+rate/36500)^365-1) rounded to two places, so 5.00 gives 5.13;
		// a null or zero rate gives 0.
		String sql = String.join(" ",
				//Top current address subquery
				"  WITH CurrentAddress(personSerial, street, additionalAddressLine, city, state, postalCode, combinedAddress) AS (",
				"      SELECT ",
				"          PERSON_SERIAL, ",
				"          COALESCE(ADDRESS.STREET, '') AS STREET, ",
				"          COALESCE(ADDRESS.ADDITIONAL_ADDRESS_LINE, '') AS ADDITIONAL_ADDRESS_LINE, ",
				"          COALESCE(ADDRESS.CITY, '') AS CITY, ",
				"          COALESCE(ADDRESS.STATE, '') AS STATE, ",
				"          COALESCE(ADDRESS.POSTAL_CODE, '') AS POSTAL_CODE, ",
				"          COALESCE(ADDRESS.STREET || ' ', '') || COALESCE(ADDRESS.ADDITIONAL_ADDRESS_LINE || ', ', '') || ",
				"          COALESCE(ADDRESS.CITY || ' ', '') || COALESCE(ADDRESS.STATE, '') || COALESCE(', ' || ADDRESS.POSTAL_CODE, '') AS COMBINED_ADDRESS ",
				"      FROM ",
				"      ( ",
				"          SELECT ",
				"              PAL.PARENT_SERIAL AS PERSON_SERIAL, ",
				"              PAL.ADDRESS_SERIAL AS ADDRESS_SERIAL, ",
				"              COALESCE(PAL.ORDINAL, 0) AS PAL_ORDINAL, ",
				"              MIN(COALESCE(PAL.ORDINAL, 0)) OVER (PARTITION BY PAL.PARENT_SERIAL) AS MIN_PAL_ORDINAL ",
				"          FROM ",
				"              CORE.PERSON_ADDRESS_LINK AS PAL LEFT OUTER JOIN ",
				"              CORE.ENV AS ENV ON ",
				"                  ENV.SERIAL > 0 ",
				"          WHERE ",
				"              (PAL.EFFECTIVE_DATE IS NULL OR ",
				"              PAL.EFFECTIVE_DATE <= ENV.POSTING_DATE) AND ",
				"              (PAL.EXPIRATION_DATE IS NULL OR ",
				"              PAL.EXPIRATION_DATE >= ENV.POSTING_DATE) AND ",
				"              PAL.BAD_ADDRESS <> 'Y' AND ",
				"              PAL.CATEGORY <> 'V' ",
				"      ) LEFT OUTER JOIN ",
				"          CORE.ADDRESS AS ADDRESS ON ",
				"              ADDRESS_SERIAL = ADDRESS.SERIAL AND ADDRESS.ADDRESS_FORMAT = 'D' ",
				"      WHERE ",
				"          PAL_ORDINAL = MIN_PAL_ORDINAL ", 
				" ), ", 
				//Most current email subquery
				" CurrentEmail(personSerial, email) AS ( ",
				"     SELECT ",
				"         PERSON_CONTACT.PARENT_SERIAL AS PERSON_SERIAL, ",
				"         PERSON_CONTACT.VALUE ", 
				"     FROM ", 
				"         CORE.PERSON_CONTACT AS PERSON_CONTACT ", 
				"      WHERE ",
				"         PERSON_CONTACT.CATEGORY IN ('PE','BE') AND ",
				"         PERSON_CONTACT.BAD_CONTACT = 'N' AND ",
				"         NOT EXISTS (SELECT 1 ",
				"                      FROM ",
				"                         CORE.PERSON_CONTACT AS PERSON_CONTACT_INNER ",
				"                     WHERE ",
				"                         PERSON_CONTACT_INNER.PARENT_SERIAL = PERSON_CONTACT.PARENT_SERIAL AND ",
				"                         PERSON_CONTACT_INNER.ORDINAL > PERSON_CONTACT.ORDINAL AND ",
				"                         PERSON_CONTACT_INNER.CATEGORY IN ('PE','BE') AND ",
				"                         PERSON_CONTACT_INNER.BAD_CONTACT = 'N')", 
				"  ), ",
				//Most current phone subquery
				"  CurrentPhone(personSerial, phone) AS ( ",
				"     SELECT ",
				"         PERSON_CONTACT.PARENT_SERIAL AS PERSON_SERIAL, ",
				"         PERSON_CONTACT.VALUE ", 
				"     FROM ", 
				"         CORE.PERSON_CONTACT AS PERSON_CONTACT ", 
				
				"      WHERE ",
				"         PERSON_CONTACT.CATEGORY IN ('HP','BP') AND ",
				"         PERSON_CONTACT.BAD_CONTACT = 'N' AND ",
				"         NOT EXISTS (SELECT 1 ",
				"                      FROM ",
				"                         CORE.PERSON_CONTACT AS PERSON_CONTACT_INNER ",
				"                     WHERE ",
				"                         PERSON_CONTACT_INNER.PARENT_SERIAL = PERSON_CONTACT.PARENT_SERIAL AND ",
				"                         PERSON_CONTACT_INNER.ORDINAL > PERSON_CONTACT.ORDINAL AND ",
				"                         PERSON_CONTACT_INNER.CATEGORY IN ('HP','BP') AND ",
				"                         PERSON_CONTACT_INNER.BAD_CONTACT = 'N')", 
				"  ), ",
				//Set default values for dates needed
				"  DefaultDates (StartDate, EndDate) AS (",
				"      SELECT ",
				"          ENV.POSTING_DATE - DAY(ENV.POSTING_DATE)DAYS + 1 DAYS - 1 MONTH,",
				"          ENV.POSTING_DATE - DAY(ENV.POSTING_DATE)DAYS ",
				"      FROM ",
				"      CORE.ENV AS ENV",
 				"  ),  ", 
				//Shares open during the previous month, with the period clipped to their open/close dates
				"     SelectedShares (Serial, OpenDate, CloseDate, TmpStartDate, TmpEndDate) AS (", 
				"      SELECT", 
				"          SHARE.SERIAL AS SHARE_SERIAL,", 
				"          SHARE.OPEN_DATE AS OPEN_DATE ,", 
				"          SHARE.CLOSE_DATE AS CLOSE_DATE,", 
				"          GREATEST(SHARE.OPEN_DATE, DefaultDates.StartDate) AS TMP_STARTDATE,", 
				"          LEAST(COALESCE(SHARE.CLOSE_DATE - 1 Day, SHARE.CHARGE_OFF_DATE - 1 Day, DefaultDates.EndDate), DefaultDates.EndDate) AS TMP_ENDDATE", 
				"      FROM", 
				"          CORE.SHARE AS SHARE,", 
				"          DefaultDates", 
				"      WHERE", 
				"          SHARE.OPEN_DATE <= DefaultDates.EndDate AND", 
				"          COALESCE(SHARE.CLOSE_DATE, DefaultDates.StartDate + 1 Day) > DefaultDates.StartDate AND",
				"          COALESCE(SHARE.CHARGE_OFF_DATE, DefaultDates.StartDate + 1 Day) > DefaultDates.StartDate", 
				"  ),  ",
				
				 "   AverageBalance(storedAccessKey, averageBalance) AS ("
		,		 "       SELECT ",
		    	 "           STORED_ACCESS_KEY,"
		    	 ,"  ",
		    	 "           CASE ",
		    	 "               WHEN DAYS_IN_PERIOD = 0 THEN 0 ",
		    	 "               ELSE CAST(FLOAT(BAL_DAYS) / DAYS_IN_PERIOD + 0.005 AS DECIMAL(16,2)) ",
		    	 "           END AS AVG_BAL ",
		    	 "       FROM ( "
		    	 ,"           SELECT "
		    	 ,"               STORED_ACCESS_KEY,"
		    	 ,"               ACCT,"
		    	 ,"               START_DATE,"
		    	 ,"               END_DATE,"
		    	 ,"               DAYS(END_DATE) - DAYS(START_DATE) + 1 AS DAYS_IN_PERIOD,"
		    	 ,"               SUM(BAL_DAYS) AS BAL_DAYS"
		    	 ,"           FROM ( "
		    	 ,"               SELECT"
		    	 ,"                   SHARE.STORED_ACCESS_KEY AS STORED_ACCESS_KEY,"
		    	 ,"                   ACCOUNT.ACCOUNT_NUMBER || ' S ' || SHARE.ID AS ACCT,"
		    	 ,"                   SelectedShares.TmpStartDate AS START_DATE,"
		    	 ,"                   SelectedShares.TmpEndDate AS END_DATE,"
		    	 ,"                   0.00 AS BAL_CHANGE,"
		    	 ,"                   SHARE.BALANCE * (DAYS(SelectedShares.TmpEndDate) - DAYS(SelectedShares.TmpStartDate) + 1) AS BAL_DAYS"
		    	 ,"               FROM "
		    	 ,"                   CORE.SHARE AS SHARE INNER JOIN "
		    	 ,"                   SelectedShares ON "
		    	 ,"                       SHARE.SERIAL = SelectedShares.Serial INNER JOIN "
		    	 ,"                   CORE.ACCOUNT AS ACCOUNT ON "
		    	 ,"                       SHARE.PARENT_SERIAL = ACCOUNT.SERIAL"
		     	,"            UNION ALL  ", 
		    	 "           SELECT"
		    	 ,"                   SHARE.STORED_ACCESS_KEY AS STORED_ACCESS_KEY,"
		    	 ,"                   ACCOUNT.ACCOUNT_NUMBER || ' S ' || SHARE.ID AS ACCT,"
		    	 ,"                   SelectedShares.TmpStartDate AS START_DATE,"
		    	 ,"                   SelectedShares.TmpEndDate AS END_DATE,"
		    	 ,"                   MONETARY.PRINCIPAL AS BAL_CHANGE,"
		    	 ," -MONETARY.PRINCIPAL * LEAST(DAYS(MONETARY.EFFECTIVE_DATE) - DAYS(SelectedShares.TmpStartDate), "
		    	 ,"                   DAYS(SelectedShares.TmpEndDate) - DAYS(SelectedShares.TmpStartDate) + 1) AS BAL_DAYS"
		    	 ,"               FROM "
		    	 ,"                   CORE.SHARE AS SHARE INNER JOIN "
		    	 ,"                   SelectedShares ON "
		    	 ,"                       SHARE.SERIAL = SelectedShares.Serial INNER JOIN "
		    	 ,"                   CORE.ACCOUNT AS ACCOUNT ON "
		    	 ,"                       SHARE.PARENT_SERIAL = ACCOUNT.SERIAL INNER JOIN "
		    	 ," CORE.MONETARY AS MONETARY ON "
		    	 ,"                       MONETARY.TARGET_ACCESS_KEY = SHARE.STORED_ACCESS_KEY AND "
		    	 ,"                       MONETARY.POSTING_DATE > SelectedShares.TmpStartDate"
		    	 ,"               WHERE "
		    	 ,"                   MONETARY.STATUS = 'P' AND"
		    	 ,"                   MONETARY.PRINCIPAL <> 0.00"
		    	 ,"           )"
		    	 ,"       GROUP BY "
		    	 ,"           STORED_ACCESS_KEY,"
		    	 ,"           ACCT,"
		    	 ,"           START_DATE,"
		    	 ,"           END_DATE,"
		    	 ,"           DAYS(END_DATE) - DAYS(START_DATE) + 1"
		    	 ,"       )"
        ," ), ", 
		    	 "  LastActivityDate(accountSerial,date) AS ("
        ," SELECT  ", 
				"		SERIAL, ",  
				"		MAX(LAST_ACTIVITY_DATE) AS LAST_ACTIVITY_DATE ",
			" 	FROM ", 
			" 	( ", 
				"		SELECT ", 
				"		    ACCOUNT.SERIAL, ", 
				"		    MAX(SHARE.LAST_ACTIVITY_DATE) AS LAST_ACTIVITY_DATE ", 
				"		FROM ", 
				"		    CORE.ACCOUNT AS ACCOUNT INNER JOIN ", 
				"		    CORE.SHARE AS SHARE ON ", 
				"		        ACCOUNT.SERIAL = SHARE.PARENT_SERIAL ", 
				"		GROUP BY ", 
				"		    ACCOUNT.SERIAL ",  
				"		    ",  
				"		UNION ALL ", 
				"		 ",
				"		SELECT ", 
				"		    ACCOUNT.SERIAL, ",
				"		    MAX(LAST_ACTIVITY_DATE) AS LAST_ACTIVITY_DATE ",
				"		FROM ", 
				"		    CORE.ACCOUNT AS ACCOUNT INNER JOIN ", 
				"		    CORE.LOAN AS LOAN ON ", 
				"		        ACCOUNT.SERIAL = LOAN.PARENT_SERIAL ", 
				"		GROUP BY ", 
				"		    ACCOUNT.SERIAL ", 
				"	) ",    
				"	GROUP BY ", 
				"		SERIAL ", 
			"	ORDER BY ", 
				"		SERIAL ", 
				" ), ",
		    	//Current dividend rate and APY per share
		    	" DividendRate(serial, parentSerial, targetAccessKey, divRate, APY) AS ( ",
		    	"  SELECT ", 
				"  	SERIAL, ",
				"  	PARENT_SERIAL, ",
				"      STORED_ACCESS_KEY, ",
				"      DIV_RATE, ",
						" CASE ", 
						" 	 WHEN DIV_RATE IS NULL OR DIV_RATE = 0 THEN 0 " ,
						" 	 ELSE CAST(ROUND(100*(POWER((1+DECFLOAT(DIV_RATE)/36500),365)-1),2) AS DECIMAL(10,5)) ", 
						" 	 END AS APY ", 
				" FROM ", 
				" ( ", 
				"     SELECT ", 
				"     	SHARE.SERIAL, ",
				"     	SHARE.PARENT_SERIAL, ",
				"         SHARE.STORED_ACCESS_KEY, ",
				"         CASE ", 
				"             WHEN DIV_CALC.RATE_OPTION = 'SFR' THEN DIV_CALC.SINGLE_FIXED_RATE ", 
				"             WHEN DIV_CALC.RATE_OPTION = 'SCR' THEN SHARE.DIVIDEND_CUSTOM_RATE ", 
				"             WHEN DIV_CALC.RATE_OPTION = 'PTR' AND PERSON_RELATIONSHIP_DIV_CALC_RANGE.RATE IS NOT NULL THEN PERSON_RELATIONSHIP_DIV_CALC_RANGE.RATE ", 
				"             WHEN DIV_CALC.RATE_OPTION = 'PTR' AND ACCOUNT_RELATIONSHIP_DIV_CALC_RANGE.RATE IS NOT NULL THEN ACCOUNT_RELATIONSHIP_DIV_CALC_RANGE.RATE ", 
				"             WHEN DIV_CALC.RATE_OPTION = 'PTR' AND NO_RELATIONSHIP_DIV_CALC_RANGE.RATE IS NOT NULL THEN NO_RELATIONSHIP_DIV_CALC_RANGE.RATE ", 
				"             WHEN DIV_CALC.RATE_OPTION = 'STR' AND PERSON_RELATIONSHIP_DIV_CALC_RANGE.RATE IS NOT NULL THEN PERSON_RELATIONSHIP_DIV_CALC_RANGE.RATE ", 
				"             WHEN DIV_CALC.RATE_OPTION = 'STR' AND ACCOUNT_RELATIONSHIP_DIV_CALC_RANGE.RATE IS NOT NULL THEN ACCOUNT_RELATIONSHIP_DIV_CALC_RANGE.RATE ", 
				"             WHEN DIV_CALC.RATE_OPTION = 'STR' AND NO_RELATIONSHIP_DIV_CALC_RANGE.RATE IS NOT NULL THEN NO_RELATIONSHIP_DIV_CALC_RANGE.RATE ", 
				"                                          ELSE 0 ", 
				"         END AS DIV_RATE ", 
				"     FROM ", 
				"         CORE.SHARE AS SHARE INNER JOIN ", 
				"         CORE.ACCOUNT AS ACCOUNT ON ", 
				"             ACCOUNT.SERIAL = SHARE.PARENT_SERIAL INNER JOIN ", 
				"         CORE.PERSON AS PERSON ON ", 
				"             PERSON.SERIAL = ACCOUNT.PRIMARY_PERSON_SERIAL LEFT OUTER JOIN ", 
				"         CORE.DIV_CALC AS DIV_CALC ON ", 
				"             SHARE.DIVIDEND_CALCULATION_SERIAL = DIV_CALC.SERIAL LEFT OUTER JOIN ", 
				"         CORE.DIV_CALC_RANGE AS PERSON_RELATIONSHIP_DIV_CALC_RANGE ON ", 
				"             PERSON_RELATIONSHIP_DIV_CALC_RANGE.PARENT_SERIAL = DIV_CALC.SERIAL AND ", 
				"             PERSON_RELATIONSHIP_DIV_CALC_RANGE.RELATIONSHIP_SERIAL IS NOT NULL AND ", 
				"                 PERSON.RELATIONSHIP_SERIAL = PERSON_RELATIONSHIP_DIV_CALC_RANGE.RELATIONSHIP_SERIAL AND ", 
				"             SHARE.BALANCE >= PERSON_RELATIONSHIP_DIV_CALC_RANGE.BALANCE AND ", 
				"         NOT EXISTS (SELECT 1 FROM ", 
				"                                 CORE.DIV_CALC_RANGE AS HIGHER_BAL_DIV_CALC_RANGE ", 
				"                              WHERE ", 
				"                                 HIGHER_BAL_DIV_CALC_RANGE.PARENT_SERIAL = DIV_CALC.SERIAL AND ", 
				"                                 HIGHER_BAL_DIV_CALC_RANGE.RELATIONSHIP_SERIAL = PERSON.RELATIONSHIP_SERIAL AND ", 
				"                                 SHARE.BALANCE >= HIGHER_BAL_DIV_CALC_RANGE.BALANCE AND ", 
				"                                 HIGHER_BAL_DIV_CALC_RANGE.BALANCE > PERSON_RELATIONSHIP_DIV_CALC_RANGE.BALANCE) ", 
				"          LEFT OUTER JOIN  ", 
				"          CORE.DIV_CALC_RANGE AS ACCOUNT_RELATIONSHIP_DIV_CALC_RANGE ON ", 
				"             ACCOUNT_RELATIONSHIP_DIV_CALC_RANGE.PARENT_SERIAL = DIV_CALC.SERIAL AND ", 
				"             ACCOUNT_RELATIONSHIP_DIV_CALC_RANGE.RELATIONSHIP_SERIAL IS NOT NULL AND ", 
				"             ACCOUNT.RELATIONSHIP_SERIAL = ACCOUNT_RELATIONSHIP_DIV_CALC_RANGE.RELATIONSHIP_SERIAL AND ", 
				"             SHARE.BALANCE >= ACCOUNT_RELATIONSHIP_DIV_CALC_RANGE.BALANCE AND ", 
				"             NOT EXISTS (SELECT 1 FROM ", 
				"                         CORE.DIV_CALC_RANGE AS HIGHER_BAL_DIV_CALC_RANGE ", 
				"                         WHERE ", 
				"                             HIGHER_BAL_DIV_CALC_RANGE.PARENT_SERIAL = DIV_CALC.SERIAL AND ", 
				"                             HIGHER_BAL_DIV_CALC_RANGE.RELATIONSHIP_SERIAL = ACCOUNT.RELATIONSHIP_SERIAL AND ", 
				"                             SHARE.BALANCE >= HIGHER_BAL_DIV_CALC_RANGE.BALANCE AND ", 
				"                             HIGHER_BAL_DIV_CALC_RANGE.BALANCE > ACCOUNT_RELATIONSHIP_DIV_CALC_RANGE.BALANCE) ", 
				"                     LEFT OUTER JOIN  ", 
				"                    CORE.DIV_CALC_RANGE AS NO_RELATIONSHIP_DIV_CALC_RANGE ON   ", 
				"                     NO_RELATIONSHIP_DIV_CALC_RANGE.PARENT_SERIAL = DIV_CALC.SERIAL AND  ", 
				"                     NO_RELATIONSHIP_DIV_CALC_RANGE.RELATIONSHIP_SERIAL IS NULL AND ", 
				"                 SHARE.BALANCE >= NO_RELATIONSHIP_DIV_CALC_RANGE.BALANCE  AND ", 
				"                 NOT EXISTS (SELECT 1 FROM ",  
				"                                         CORE.DIV_CALC_RANGE AS HIGHER_BAL_DIV_CALC_RANGE",   
				"                                      WHERE ",  
				"                                         HIGHER_BAL_DIV_CALC_RANGE.PARENT_SERIAL = DIV_CALC.SERIAL AND ", 
				"                                         HIGHER_BAL_DIV_CALC_RANGE.BALANCE > NO_RELATIONSHIP_DIV_CALC_RANGE.BALANCE AND ", 
				"                                         SHARE.BALANCE >= HIGHER_BAL_DIV_CALC_RANGE.BALANCE AND ", 
				"                                         HIGHER_BAL_DIV_CALC_RANGE.RELATIONSHIP_SERIAL IS NULL) ", 
				"             ) ", 
		    	" 	 ), ", 
		    	" CTEMonetary(targetAccesskey, currentMonth, previousMonth, currentYear, previousYear) AS (",
				" SELECT ", 
				" 	TARGET_ACCESS_KEY AS TARGET_ACCESS_KEY, ", 
				" 	COUNT(CURRENT_MONTH) AS CURRENT_MONTH, ", 
				" 	COUNT(PREVIOUS_MONTH) AS PREVIOUS_MONTH, ", 
				" 	COUNT(CURRENT_YEAR) AS CURRENT_YEAR, ", 
				" 	COUNT(PREVIOUS_YEAR) AS PREVIOUS_YEAR ", 
				" FROM ", 
				" ( ", 
				" SELECT ", 
				" 	MONETARY.TARGET_ACCESS_KEY AS TARGET_ACCESS_KEY, ", 
				" 	CASE ", 
				" 	WHEN MONETARY.POSTING_DATE BETWEEN ENV.POSTING_DATE - DAY(ENV.POSTING_DATE) DAYS + 1 DAY AND ENV.POSTING_DATE THEN MONETARY.PRINCIPAL ", 
				" 	END AS CURRENT_MONTH, ", 
				" 	CASE ", 
				" 	WHEN MONETARY.POSTING_DATE BETWEEN (ENV.POSTING_DATE - DAY(ENV.POSTING_DATE)DAYS + 1 DAYS - 1 MONTH) AND (ENV.POSTING_DATE - DAY(ENV.POSTING_DATE)DAYS) THEN MONETARY.PRINCIPAL ", 
				" 	END AS PREVIOUS_MONTH, ", 
				" 	CASE ", 
				" 	WHEN YEAR(MONETARY.POSTING_DATE) = YEAR(ENV.POSTING_DATE) THEN MONETARY.PRINCIPAL ", 
				" 	END AS CURRENT_YEAR, ", 
				" 	CASE ", 
				" 	WHEN YEAR(MONETARY.POSTING_DATE) = YEAR(ENV.POSTING_DATE - 1 YEAR) THEN MONETARY.PRINCIPAL ", 
				" 	END AS PREVIOUS_YEAR	  ", 
				" FROM ", 
				" 	CORE.ENV AS ENV CROSS JOIN ", 
				" 	CORE.MONETARY AS MONETARY ", 
				" WHERE ", 
				" 	MONETARY.STATUS = 'P' AND ", 
				" 	MONETARY.CATEGORY = 'W' AND ", 
				" 	MONETARY.DESCRIPTION NOT LIKE 'Insufficient %' AND ", 
				" 	MONETARY.DESCRIPTION NOT LIKE 'Overdraft T%' AND ", 
				"     MONETARY.DESCRIPTION NOT LIKE 'Courtesy %' AND ", 
				"     (EXISTS ( SELECT 1 ", 
				"     		 FROM CORE.TRANSACTION AS TRANSACTION INNER JOIN ", 
				"     		 	  CORE.TRANSACTION_RESULT AS TRANS_RESULT ON ", 
				"     		 	  TRANSACTION.SERIAL = TRANS_RESULT.PARENT_SERIAL ", 
				"     		 WHERE ", 
				"     		 	  TRANSACTION.SERIAL = MONETARY.PARENT_SERIAL AND ", 
				"     		 	  TRANS_RESULT.DESCRIPTION LIKE 'Withdrawal below %') ", 
				"     	OR ", 
				"     	EXISTS ( SELECT 1 ", 
				"     	         FROM CORE.MON_DETAIL AS INNER_MON_DETAIL ", 
				"     	         WHERE ", 
				"     	         	  MONETARY.SERIAL = INNER_MON_DETAIL.PARENT_SERIAL AND ", 
				"     	         	  INNER_MON_DETAIL.CATEGORY = 'OCP' AND ", 
	   	
				"     	         	  INNER_MON_DETAIL.CONTENTS_2 = 'Y')) ", 
				" ) ", 
				" GROUP BY ", 
				" 	TARGET_ACCESS_KEY ", 
				" ), ",
				" MonetaryFee(targetAccesskey, currentCPFee, currentOtherFees, previousCPFee, previousOtherFees) AS ( ", 
				" SELECT ", 
				" 	TARGET_ACCESS_KEY, ", 
				" 	SUM(CURRENT_CP_FEE) AS CURRENT_CP_FEE, ", 
				" 	SUM(CURRENT_OTHER_FEES) AS CURRENT_OTHER_FEES, ", 
				" 	SUM(PREVIOUS_CP_FEE) AS PREVIOUS_CP_FEE, ", 
				" 	SUM(PREVIOUS_OTHER_FEES) AS PREVIOUS_OTHER_FEES ", 
				" FROM ", 
				" ( ", 
				" SELECT ", 
				" 	MONETARY.TARGET_ACCESS_KEY AS TARGET_ACCESS_KEY, ", 
				" 	CASE ", 
				" 		WHEN MONETARY.DESCRIPTION LIKE 'Courtesy %' AND MONETARY.POSTING_DATE BETWEEN ENV.POSTING_DATE - DAY(ENV.POSTING_DATE) DAYS + 1 DAY AND ENV.POSTING_DATE THEN MONETARY.PRINCIPAL ", 
				" 		END AS CURRENT_CP_FEE, ", 
				" 	CASE ", 
				" 		WHEN MONETARY.DESCRIPTION NOT LIKE 'Courtesy %' AND MONETARY.POSTING_DATE BETWEEN ENV.POSTING_DATE - DAY(ENV.POSTING_DATE) DAYS + 1 DAY AND ENV.POSTING_DATE  THEN MONETARY.PRINCIPAL ", 
				" 		END AS CURRENT_OTHER_FEES, ", 
				" 	CASE ", 
				" 		WHEN MONETARY.DESCRIPTION LIKE 'Courtesy %' AND MONETARY.POSTING_DATE BETWEEN (ENV.POSTING_DATE - DAY(ENV.POSTING_DATE)DAYS + 1 DAYS - 1 MONTH) AND (ENV.POSTING_DATE - DAY(ENV.POSTING_DATE)DAYS) THEN MONETARY.PRINCIPAL ", 
				" 		END AS PREVIOUS_CP_FEE, ", 
				" 	CASE 	 ", 
				" 		WHEN MONETARY.DESCRIPTION NOT LIKE 'Courtesy %' AND MONETARY.POSTING_DATE BETWEEN (ENV.POSTING_DATE - DAY(ENV.POSTING_DATE)DAYS + 1 DAYS - 1 MONTH) AND (ENV.POSTING_DATE - DAY(ENV.POSTING_DATE)DAYS) THEN MONETARY.PRINCIPAL ", 
				" 		END AS PREVIOUS_OTHER_FEES ", 
				" FROM ", 
				" 	CORE.ENV AS ENV CROSS JOIN ", 
				" 	CORE.MONETARY AS MONETARY ", 
				" WHERE ", 
				" 	MONETARY.STATUS = 'P' AND ", 
				" 	MONETARY.CATEGORY = 'W' AND ", 
				" 	MONETARY.SOURCE = 'F' ", 
				" ) ", 
				" GROUP BY ", 
				" 	TARGET_ACCESS_KEY ", 
				" ) ",
		"  SELECT    ",
			"     TO_CHAR(ENV.POSTING_DATE, 'MM/DD/YYYY') AS POSTING_DATE, ",
				"	ACCOUNT.ACCOUNT_NUMBER || ' S ' || SHARE.ID AS ACCOUNT_NUMBER, ",
				"	PERSON.LAST_NAME || COALESCE(',' || PERSON.FIRST_NAME, '') AS PRIMARY_NAME, ",
				"	SHARE_JOINT.LAST_NAME || COALESCE(',' || SHARE_JOINT.FIRST_NAME, '') AS JOINT_NAME, ",
				"	CASE SH_PERSON_LINK.CATEGORY ",
				"	WHEN 'JT' THEN 'Joint owner' ",
				"	WHEN 'AS' THEN 'Authorized signer' ",
				"	WHEN 'PA' THEN 'Power of attorney' ",
				"	WHEN 'TR' THEN 'Trustee' ",
				"	WHEN 'CU' THEN 'Custodian' ",
				"	WHEN 'GD' THEN 'Guardian' ",
				"	WHEN 'CV' THEN 'Conservator' ",
				"	WHEN 'RP' THEN 'Representative payee' ",
				"	WHEN 'VF' THEN 'VA fiduciary' ",
				"	WHEN 'AD' THEN 'Administrator' ",
				"	WHEN 'EX' THEN 'Executor' ",
				"	WHEN 'ST' THEN 'Successor trustee' ",
				"	WHEN 'SC' THEN 'Successor custodian' ",
				"	WHEN 'SR' THEN 'Settlor' ",
				"	WHEN 'BE' THEN 'Beneficiary' ",
				"	WHEN 'BC' THEN 'Contingent beneficiary' ",
				"	WHEN 'RB' THEN 'Revocable trust beneficiary' ",
				"	WHEN 'RC' THEN 'Contingent revocable trust beneficiary' ",
				"	WHEN 'IB' THEN 'Irrevocable trust beneficiary' ",
				"	WHEN 'IC' THEN 'Contingent irrevocable trust beneficiary' ",
				"	WHEN 'AU' THEN 'Authorized user' ",
				"	WHEN 'BO' THEN 'Beneficial owner' ",
				"	WHEN 'CP' THEN 'Control person' ",
				"	WHEN 'AA' THEN 'Additional mailing addressee' ",
				"	WHEN 'OT' THEN 'Other related party' ",
				"	END AS SHARE_JOINT_CATEGORY, ",
				" CurrentAddress.street || COALESCE ((', ') || NULLIF(CurrentAddress.additionalAddressLine, ''), '') AS STREET,     ",
				" CurrentAddress.city AS CITY,   ",
				" CurrentAddress.state AS STATE,   ",
				" CurrentAddress.postalCode AS POSTAL_CODE, ",
				" CASE ACCOUNT.E_STMT_NOTIFICATION ",
				" WHEN 'N' THEN 'No' ",
				" WHEN 'Y' THEN 'Yes' ",
				" END AS MAIL_CODE, ",
				" SH_TYPE.SERIAL AS PRODUCT_CODE,	 ", 
				" CASE  ", 
				" WHEN DAYS(ENV.POSTING_DATE) - DAYS(LastActivityDate.date) <= '90' THEN 'ACTIVE' ", 
				" WHEN DAYS(ENV.POSTING_DATE) - DAYS(LastActivityDate.date) BETWEEN '90' AND '180' THEN 'INACTIVE' ", 
				" WHEN DAYS(ENV.POSTING_DATE) - DAYS(LastActivityDate.date) >= '180' THEN 'DORMANT'  ", 
				" END AS STATUS_CODE,  ", 
				" CTEMonetary.previousMonth AS PREVIOUS_MONTH_MONETARY_COUNT, ",
				" CTEMonetary.currentYear AS CURRENT_YEAR_MONETARY_COUNT,  ",
				" CTEMonetary.previousYear AS PREVIOUS_YEAR_MONETARY_COUNT, ",
				" SHARE.COURTESY_PAY_LIMIT AS OD_LIMIT, ",
				" CurrentPhone.phone AS PHONE, ",
				" CurrentEmail.email AS EMAIL,  ",
	" 	  ",
				" SHARE.OPEN_DATE AS OPEN_DATE, ",
				" SHARE.CLOSE_DATE AS CLOSE_DATE, ",
				" SHARE.BALANCE AS CURRENT_BALANCE, ",
				" AverageBalance.averageBalance AS AVERAGE_BALANCE, ",
				" DividendRate.divRate AS CURRENT_RATE, ",
				" CASE ", 
				" WHEN SHARE.DIVIDEND_LAST_DATE BETWEEN (ENV.POSTING_DATE - DAY(ENV.POSTING_DATE)DAYS + 1 DAYS - 1 MONTH) AND (ENV.POSTING_DATE - DAY(ENV.POSTING_DATE)DAYS) THEN SHARE.DIVIDEND_LAST_AMOUNT ", 
				" ELSE 0.00 ", 
				" END AS PREVIOUS_MONTH_INTEREST_PAID,	  ", 
				" MonetaryFee.previousCPFee AS PREVIOUS_CP_FEE,  ", 
				" MonetaryFee.previousOtherFees AS PREVIOUS_OTHER_FEES, ", 
				" PERSON.TIN AS PRIMARY_SOCIAL, ", 
				" SHARE_JOINT.TIN AS JOINT_SOCIAL, ", 
				" PERSON.BIRTH_DATE AS PRIMARY_BIRTH_DATE,  ", 
				"     SHARE_JOINT.BIRTH_DATE AS JOINT_BIRTH_DATE, ", 
				"     CASE SHARE.REG_D_PAY ", 
				"     WHEN 'N' THEN 'No' ", 
				" 	WHEN 'Y' THEN 'Yes' ", 
				" 	END AS REG_D_PAY ",
				" FROM ", 
				" 	CORE.ENV AS ENV CROSS JOIN ", 
				" 	CORE.ACCOUNT AS ACCOUNT INNER JOIN ", 
				" 	CORE.SHARE AS SHARE ON ", 
				" 		ACCOUNT.SERIAL = SHARE.PARENT_SERIAL INNER JOIN ", 
				" 	CORE.SH_TYPE AS SH_TYPE ON ", 
				" 		SHARE.TYPE_SERIAL = SH_TYPE.SERIAL INNER JOIN ", 
				" 	CORE.PERSON AS PERSON ON ", 
				" 		ACCOUNT.PRIMARY_PERSON_SERIAL = PERSON.SERIAL INNER JOIN ", 
				" 	AverageBalance ON ",
				" 		AverageBalance.storedAccessKey = SHARE.STORED_ACCESS_KEY LEFT OUTER JOIN     ",
				" 	    CORE.SH_PERSON_LINK AS SH_PERSON_LINK ON      ",  
				" 	    	SHARE.SERIAL = SH_PERSON_LINK.PARENT_SERIAL LEFT OUTER JOIN     ",  
				" 	    CORE.PERSON AS SHARE_JOINT ON      ",  
				" 	    	SHARE_JOINT.SERIAL = SH_PERSON_LINK.PERSON_SERIAL LEFT OUTER JOIN     ",  
				" 	    CurrentAddress ON      ",  
				" 	    	CurrentAddress.personSerial = PERSON.SERIAL LEFT OUTER JOIN     ",  
			    " 	    CurrentEmail ON          ",  
			    " 	    	PERSON.SERIAL = CurrentEmail.personSerial LEFT OUTER JOIN     ",  
			    " 	    CurrentPhone ON          ",  
			    " 	    	PERSON.SERIAL = CurrentPhone.personSerial LEFT OUTER JOIN     ",  
				" 	    LastActivityDate ON          ",  
				" 	    	ACCOUNT.SERIAL = LastActivityDate.accountSerial LEFT OUTER JOIN     ",  
				" 	    CTEMonetary on      ",  
				" 	    	SHARE.STORED_ACCESS_KEY = CTEMonetary.targetAccessKey LEFT OUTER JOIN     ",  
				" 	    DividendRate ON      ",  
				" 	    	SHARE.SERIAL = DividendRate.serial LEFT OUTER JOIN     ",  
				" 	    MonetaryFee on      ",  
				" 	    	SHARE.STORED_ACCESS_KEY = MonetaryFee.targetAccessKey ",
				" WHERE ", 
				" 	SH_TYPE.CATEGORY IN ('D','S') ", 
				" ORDER BY  ", 
				" 	ACCOUNT_NUMBER ");
		
		
		
		
		// The statement has no placeholders, so nothing is bound before executing. POSTING_DATE -
		// DAY(POSTING_DATE) DAYS is the previous month's last day: for a posting date on the 15th,
		// subtracting 15 days gives it, adding 1 day gives this month's first, and subtracting 1
		// month more gives the previous month's first. SelectedShares keeps shares opened by that
		// last day and not closed or charged off on or before that first day. Each window starts
		// at the later of the open date and the first day, and ends the day before close, else
		// before charge-off, else on the last day, never later.
		PreparedStatement stmt = connection.prepareStatement(sql);
		
		// Only shares with an AverageBalance row are returned, since that join is inner, so shares
		// outside the previous-month window are not exported; share types are limited to
		// categories 'D' and 'S'. The outer join to SH_PERSON_LINK yields one row per linked
		// person with its role code spelled out, or one row with null joint fields. The address
		// comes from the primary person's lowest-ordinal link effective on the posting date,
		// counting a null ordinal as 0 and skipping bad and 'V' links. Email and phone are the
		// highest-ordinal good contact in PE/BE and HP/BP. Rows sort by the account-and-share
		// string.
		ResultSet rset = stmt.executeQuery();

		// AverageBalance rebuilds a window's daily average from the current balance. It takes the
		// balance times the window days, then subtracts each posted nonzero monetary after the
		// window start times the days from start to its effective date, capped at the window
		// length. With 30 days, balance 1000 and a 200 deposit effective 10 days in, 30000 - 2000
		// = 28000 balance-days, and 28000 / 30 = 933.33. A monetary effective after the window is
		// removed for all 30 days. Adding 0.005 before the cast to DECIMAL(16,2), which drops
		// extra digits, rounds to the nearest cent; a zero-day window yields 0.
		while (rset.next()) {
			// formatToCSVData receives the result set on its current row, so each query row
			// becomes one output line after the header. PREVIOUS_CP_FEE and PREVIOUS_OTHER_FEES
			// sum posted 'W' monetaries with source 'F' in the previous month, split on whether
			// the description starts with 'Courtesy '. Both are null when the share had no such
			// fee, since that join is outer and SUM ignores nulls. PREVIOUS_MONTH_INTEREST_PAID is
			// the share's last dividend amount only when its date falls in the previous month,
			// otherwise 0.00.
			os.println(CSVWriter.formatToCSVData(rset));
		}//while (rset.next())
		
		
		
		// Closes the prepared statement once the loop has consumed the last row.
		stmt.close();
	}
}
