// Stand-in for the host's script API: what the host hands a script's runScript. The database URL,
// the report folder and the database home come from settings, never from fixed paths.
package com.prirezo.script;

import host.Db2OnH2;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class Script {

	public static final String DATABASE_URL = "script.db.url";
	public static final String REPORT_FOLDER = "script.report.dir";
	public static final String DATABASE_HOME = "script.db.home";

	private final Properties settings;
	private final List<String> arguments;
	private final List<Report> reports = new ArrayList<Report>();

	public Script(Properties settings, List<String> arguments) {
		this.settings = settings;
		this.arguments = arguments;
	}

	private String setting(String name) throws ScriptException {
		String value = settings.getProperty(name);
		if (value == null || value.isEmpty()) {
			throw new ScriptException("Setting " + name + " is not given.");
		}
		return value;
	}

	public Connection openDatabaseConnection() throws ScriptException, SQLException {
		return Db2OnH2.connect(setting(DATABASE_URL));
	}

	/** CORE.ENV's posting date as yyyy-mm-dd. */
	public String retrievePostingDateString(Connection connection) throws SQLException, ScriptException {
		try (PreparedStatement stmt = connection.prepareStatement("SELECT POSTING_DATE FROM CORE.ENV")) {
			ResultSet rset = stmt.executeQuery();
			if (!rset.next()) {
				throw new ScriptException("CORE.ENV holds no row.");
			}
			return rset.getDate(1).toString();
		}
	}

	public synchronized Report openReport(String title, Report.Format format) throws ScriptException, IOException {
		File folder = new File(setting(REPORT_FOLDER));
		folder.mkdirs();
		Report report = new Report(folder, title, format);
		reports.add(report);
		return report;
	}

	public List<Report> getReports() {
		return reports;
	}

	public String getDatabaseHomePathName() throws ScriptException {
		return setting(DATABASE_HOME);
	}

	public Iterator<String> getArgumentIterator() {
		return arguments.iterator();
	}
}
