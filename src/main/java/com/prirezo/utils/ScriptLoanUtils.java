/*
 * Looks up the account number that owns a loan by joining the loan to its parent account through
 * the loan's parent serial. A null argument, or a serial that matches no loan, ends in a
 * ScriptException rather than a null return.
 */
package com.prirezo.utils;

import com.prirezo.script.ScriptException;
import com.prirezo.script.Serial;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ScriptLoanUtils {
    public static String getAccountNumber(Connection connection, Serial loanSerial) throws SQLException, ScriptException {
        if(connection == null) {
            throw new ScriptException("Null connection passed to getAccountNumber.");
        }

        if(loanSerial == null) {
            throw new ScriptException("Null loan serial passed to getAccountNumber.");
        }

        String sql = "SELECT" +
                "\tACCOUNT.ACCOUNT_NUMBER " +
                "FROM" +
                "\tCORE.LOAN AS LOAN " +
                "INNER JOIN " +
                "    CORE.ACCOUNT AS ACCOUNT ON " +
                "        LOAN.PARENT_SERIAL = ACCOUNT.SERIAL " +
                "WHERE " +
                "   LOAN.SERIAL = ?";

        // Try-with-resources closes the statement on both the return path and the throw path.
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            loanSerial.set(stmt, 1);
            ResultSet rset = stmt.executeQuery();

            if(rset.next()) {
                return rset.getString(1);
            } else {
                throw new ScriptException("No loan found with given serial: " + loanSerial.toString());
            }
        }
    }
}
