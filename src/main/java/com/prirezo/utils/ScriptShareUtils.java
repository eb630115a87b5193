/*
 * Answers status questions about a share from CORE.SHARE, CORE.ENV and CORE.MONETARY: whether it
 * is dormant, whether its balance is below zero, and how many days have passed since the last
 * posted entry that took it negative. isNegativeXDays combines two of these, running them in turn
 * on the same connection. Each method rejects a null connection or serial with a ScriptException
 * before any SQL runs.
 */
package com.prirezo.utils;

import com.prirezo.script.ScriptException;
import com.prirezo.script.Serial;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ScriptShareUtils {
    public static boolean isDormant(Connection connection, Serial shareSerial, int daysWithoutActivity) throws SQLException, ScriptException {
        if(connection == null) {
            throw new ScriptException("Null connection passed to isDormant.");
        }

        if(shareSerial == null) {
            throw new ScriptException("Null shareSerial passed to isDormant.");
        }

        // ENV is joined on ENV.SERIAL > 0 to bring its posting date into the row. The share is
        // dormant when its last activity date is strictly before the posting date minus the given
        // days. For example, a posting date of the 31st with 30 days gives the 1st, so activity on
        // the 1st is not dormant.
        String sql = "SELECT   " +
                " 1 FROM" +
                "\t CORE.SHARE AS SHARE INNER JOIN" +
                "\t CORE.ENV AS ENV ON" +
                "\t        ENV.SERIAL > 0 WHERE" +
                "    ENV.POSTING_DATE - ? DAYS > SHARE.LAST_ACTIVITY_DATE AND" +
                "    SHARE.SERIAL = ?";


        try(PreparedStatement stmt = connection.prepareStatement(sql)) {
            // The day count binds at 1 because its placeholder comes before the share serial in
            // the SQL.
            stmt.setInt(1, daysWithoutActivity);
            shareSerial.set(stmt, 2);

            ResultSet rset = stmt.executeQuery();

            return rset.next();
        }
    }

    public static boolean isNegative(Connection connection, Serial shareSerial) throws SQLException, ScriptException {
        if(connection == null) {
            throw new ScriptException("Null connection passed to isNegative.");
        }

        if(shareSerial == null) {
            throw new ScriptException("Null shareSerial passed to isNegative.");
        }

        String sql= " SELECT   " +
                " 1 FROM" +
                "    CORE.SHARE AS SHARE " +
                " WHERE" +
                "    SHARE.SERIAL = ? AND" +
                "    SHARE.BALANCE < 0";

        try(PreparedStatement stmt = connection.prepareStatement(sql)) {
            shareSerial.set(stmt, 1);

            ResultSet rset = stmt.executeQuery();

            return rset.next();
        }
    }

    public static int daysSinceLastNegativeMonetary(Connection connection, Serial shareSerial) throws SQLException, ScriptException {
        if(connection == null) {
            throw new ScriptException("Null connection passed to daysSinceLastNegativeMonetary.");
        }

        if(shareSerial == null) {
            throw new ScriptException("Null shareSerial passed to daysSinceLastNegativeMonetary.");
        }

        // The CTE keeps, per target access key, the latest posting date of posted ('P') monetary
        // rows whose new balance is below zero while new balance minus principal is zero or more.
        // Left joining from the share means a share with no such row still returns a row, and the
        // CASE turns it into 0.
        String sql = "WITH LastNegativeMonetary(targetAccessKey,postingDate) AS " +
                "(" +
                "    SELECT" +
                "        MONETARY.TARGET_ACCESS_KEY," +
                "        MAX(MONETARY.POSTING_DATE)" +
                "    FROM" +
                "        CORE.MONETARY AS MONETARY " +
                "    WHERE" +
                "        MONETARY.STATUS='P' AND" +
                "        MONETARY.NEW_BALANCE < 0.00 AND" +
                "        MONETARY.NEW_BALANCE - MONETARY.PRINCIPAL >= 0.00" +
                "    GROUP BY" +
                "        MONETARY.TARGET_ACCESS_KEY" +
                "    )" +
                " SELECT" +
                "    CASE WHEN LastNegativeMonetary.targetAccessKey IS NULL THEN 0" +
                "    ELSE DAYS(ENV.POSTING_DATE) - DAYS(LastNegativeMonetary.postingDate) END AS DAYS_SINCE_LAST_NEG" +
                " FROM" +
                "    CORE.SHARE AS SHARE LEFT OUTER JOIN" +
                "    LastNegativeMonetary ON" +
                "        SHARE.STORED_ACCESS_KEY = LastNegativeMonetary.targetAccessKey LEFT OUTER JOIN" +
                "    CORE.ENV AS ENV ON" +
                "        ENV.SERIAL > 0" +
                " WHERE" +
                "    SHARE.SERIAL = ?";

        try(PreparedStatement stmt = connection.prepareStatement(sql)) {
            shareSerial.set(stmt, 1);

            ResultSet rset = stmt.executeQuery();

            if(rset.next()) {
                return rset.getInt(1);
            } else {
                // No row comes back only when no share has the serial, and that case also gives 0.
                return 0;
            }
        }
    }

    public static boolean isNegativeXDays(Connection connection, Serial shareSerial, int daysNegative) throws SQLException, ScriptException {
        if(connection == null) {
            throw new ScriptException("Null connection passed to isNegativeXDays.");
        }

        if(shareSerial == null) {
            throw new ScriptException("Null shareSerial passed to isNegativeXDays.");
        }

        if(daysNegative < 0) {
            throw new ScriptException("Invalid number of days passed to isNegativeXDays.");
        }

        boolean isNegative = isNegative(connection, shareSerial);

        // A share with no qualifying entry reports 0 days, which meets any daysNegative of 0. In
        // that case the result rests on isNegative alone.
        boolean hasBeenNegativeXDays = daysSinceLastNegativeMonetary(connection, shareSerial) >= daysNegative;

        return isNegative && hasBeenNegativeXDays;
    }
}
