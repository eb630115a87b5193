package com.prirezo.utils;

import com.prirezo.script.Serial;

import java.sql.Connection;
import java.sql.Date;
import java.util.List;

public class ScriptAccountUtils {

	/**
	 * Returns true when the account has at least one note of a listed type that has no expiration
	 * date or expires on or after postingDate. The arguments are checked as for a person's notes.
	 */
	public static boolean hasActiveNote(Connection conn, Serial accountSerial, Date postingDate, List<Serial> noteTypeList) throws Exception {
		return ScriptPersonUtils.hasActiveNotes("AC_NOTE", "account", conn, accountSerial, postingDate, noteTypeList);
	}
}
