/*
 * Exports share balances on open accounts to a text report as comma-separated lines holding
 * account number, share ID, share description, share type description, balance and posting date.
 * runScript wraps the Script in an instance, and run opens the connection and report, writes the
 * header, runs one query and prints each row.
 */
package misc.script.helping;

import com.prirezo.script.Report;
import com.prirezo.script.Script;
import com.prirezo.script.utils.CSV.CSVWriter;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class FR2900DetailBalances {
    /**
     * Set once by the constructor; run takes both the connection and the report from it.
     */
    Script script = null;

    public static void runScript(Script script) throws Exception {
        FR2900DetailBalances batch = new FR2900DetailBalances(script);
        batch.run();
    }

    private FR2900DetailBalances(Script value) {
        script = value;
    }

    /**
     * Keeps shares on open accounts of type serial '202' whose share type serial is not '3', '34'
     * or '39', ordered by account number; the ENV cross join repeats the posting date on every
     * row.
     */
    private void run() throws Exception {
        Connection connection = script.openDatabaseConnection();
        Report exportReport = script.openReport("FR2900 Detail Balances Export Report SendToImaging", Report.Format.txt);
        PrintStream os = new PrintStream(exportReport.getBufferedOutputStream());

        // The six header names match the six selected columns in order.
        os.println("ACCOUNT_NUMBER, SHARE_ID, SHARE_DESCRIPTION, SH_TYPE_DESCRIPTION, SHARE_BALANCE, POSTING_DATE");

        String sql =
                "SELECT  "
                        + "ACCOUNT.ACCOUNT_NUMBER,  "
                        + " SHARE.ID,  "
                        + " SHARE.DESCRIPTION,  "
                        + " SH_TYPE.DESCRIPTION,  "
                        + " SHARE.BALANCE,  "
                        + " ENV.POSTING_DATE "
                        + " FROM "
                        + " CORE.ENV AS ENV"
                        + " CROSS JOIN  "
                        + " CORE.SHARE AS SHARE"
                        + " INNER JOIN CORE.SH_TYPE AS SH_TYPE ON SHARE.TYPE_SERIAL=SH_TYPE.SERIAL"
                        + " INNER JOIN  "
                        + " CORE.ACCOUNT AS ACCOUNT ON SHARE.PARENT_SERIAL=ACCOUNT.SERIAL "
                        + " WHERE "
                        + " ACCOUNT.CLOSE_DATE IS NULL"
                        + "   AND SH_TYPE.SERIAL NOT IN ('3','34','39') "
                        + "  AND ACCOUNT.TYPE_SERIAL IN ('202') "
                        + "  ORDER BY ACCOUNT.ACCOUNT_NUMBER ASC ";

        PreparedStatement stmt = connection.prepareStatement(sql);

        ResultSet rset = stmt.executeQuery();

        while (rset.next()) {
            os.println(CSVWriter.formatToCSVData(rset));
        }
        stmt.close();
    }
}
