/*
 * Answers questions about a person from the core tables: whether the person has notes of the given
 * types still in force on a posting date, and the person's age in years against the environment
 * posting date. The public note check delegates to a package-level version that takes the notes
 * table name and an owner word used in messages. That way the same validation and query serve
 * another owner's table.
 */
package com.prirezo.utils;

import com.prirezo.script.ScriptException;
import com.prirezo.script.Serial;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class ScriptPersonUtils {

    public static boolean hasActiveNotes(Connection conn, Serial personSerial, Date postingDate, List<Serial> noteTypeList) throws Exception {
        return hasActiveNotes("PE_NOTE", "person", conn, personSerial, postingDate, noteTypeList);
    }

    /**
     * The same check on the owner's notes table, CORE.PE_NOTE for a person or CORE.AC_NOTE for an
     * account.
     */
    static boolean hasActiveNotes(String noteTable, String owner, Connection conn, Serial ownerSerial, Date postingDate, List<Serial> noteTypeList) throws Exception {
        // All four inputs are checked before any SQL is built, and a null or empty note type list
        // ends in a ScriptException instead of a query.
        if(conn == null) throw new ScriptException("Cannot pass a null connection is null");

        if(ownerSerial == null || ownerSerial.isNull()) throw new ScriptException("Cannot pass a null or empty " + owner + " serial");

        if(postingDate == null) throw new ScriptException("Cannot pass a null posting date");

        if(noteTypeList == null || noteTypeList.isEmpty()) throw new ScriptException("Cannot pass a null or empty note type list");


        // A note counts as active when it has no expiration date or expires on or after the
        // posting date, so a note expiring on the posting date itself still counts.
        String sql = "SELECT " +
                " 1 FROM " +
                " CORE." + noteTable + " WHERE " +
                " PARENT_SERIAL = ? AND " +
                " (EXPIRATION_DATE IS NULL OR " +
                "  EXPIRATION_DATE >= ?) AND " +
                " TYPE_SERIAL IN (" + ScriptUtils.createInStatementVariables(noteTypeList.size()) + ")";

        try(PreparedStatement stmt = conn.prepareStatement(sql)) {
            // Placeholders are filled in SQL order: owner serial at 1, posting date at 2, then
            // one per note type. For example, three types fill 3 to 5.
            int index = 0;
            ownerSerial.set(stmt, ++index);
            stmt.setDate(++index, postingDate);

            for(Serial serial : noteTypeList) {
                serial.set(stmt, ++index);
            }

            ResultSet rset = stmt.executeQuery();

            // The result is true as soon as one matching row exists, and no count is taken.
            return rset.next();
        }
    }

    public static int getAgeInYears(Connection connection, Serial personSerial) throws SQLException {
        String sql = "SELECT " +
                "    YEAR(ENV.POSTING_DATE - PERSON.BIRTH_DATE) " +
                "FROM " +
                "    CORE.PERSON AS PERSON CROSS JOIN " +
                "    CORE.ENV AS ENV " +
                "WHERE " +
                "    PERSON.SERIAL = ?";
        try(PreparedStatement stmt = connection.prepareStatement(sql)) {
            personSerial.set(stmt, 1);
            ResultSet rset = stmt.executeQuery();

            // When no person matches the serial, the method returns 0, the same value as for
            // someone under one year old.
            if(rset.next()) {
                return rset.getInt(1);
            }
        }

        return 0;
    }
}
