/*
 * Builds a fresh in-memory H2 database per instance through Db2OnH2.connect, loads the schema from
 * stubs/core-schema.sql, then runs the caller's rows. run hands a named script class to
 * ScriptRunner with settings that point at this database, a new report folder and this instance's
 * home. It then gathers every file left in that folder into a map sorted by name, parsing each
 * .xml file first so a malformed report throws. Files from writeImport land in the home's import
 * folder and must be written before run.
 */
package support;

import com.prirezo.script.Script;
import host.Db2OnH2;
import host.ScriptRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A fresh stand-in core database made by stubs/core-schema.sql, and a run of a script through the
 * stand-in host's path: a Script, runScript, then the reports closed.
 */
public class CoreDatabase {

	private static final AtomicInteger COUNT = new AtomicInteger();

	/**
	 * The counter gives each instance its own database name. DB_CLOSE_DELAY=-1 keeps an H2
	 * in-memory database alive while the JVM runs, even after a connection such as the script's
	 * own closes.
	 */
	public final String url = "jdbc:h2:mem:core" + COUNT.incrementAndGet() + ";DB_CLOSE_DELAY=-1";
	public final Path home;
	public final Connection connection;

	public CoreDatabase(String... rows) throws Exception {
		home = Files.createTempDirectory("core-home");
		Files.createDirectories(home.resolve("import"));
		connection = Db2OnH2.connect(url);
		// The schema path is resolved from the working directory.
		exec("RUNSCRIPT FROM 'stubs/core-schema.sql'");
		// Rows run in the given order on one Statement. A failing one throws and skips the rest.
		exec(rows);
	}

	public void exec(String... statements) throws SQLException {
		try (Statement stmt = connection.createStatement()) {
			for (String sql : statements) {
				stmt.execute(sql);
			}
		}
	}

	/** Runs the script and gives each report's file name and content. Every xml report must parse. */
	public Map<String, String> run(String className, String... arguments) throws Throwable {
		// A new folder per run, so reports from an earlier run on the same database never show up
		// in this map.
		Path reports = Files.createTempDirectory("core-reports");
		Properties settings = new Properties();
		settings.setProperty(Script.DATABASE_URL, url);
		settings.setProperty(Script.REPORT_FOLDER, reports.toString());
		settings.setProperty(Script.DATABASE_HOME, home.toString());
		ScriptRunner.run(className, new Script(settings, Arrays.asList(arguments)));
		// A TreeMap sorted by file name, so its size counts every file the run wrote.
		Map<String, String> contents = new TreeMap<String, String>();
		try (var files = Files.list(reports)) {
			// The cast lets a for-each walk the stream, which try-with-resources then closes.
			for (Path file : (Iterable<Path>) files::iterator) {
				String text = Files.readString(file);
				if (file.toString().endsWith(".xml")) {
					// Throws on malformed XML before the remaining files are read.
					assertWellFormed(text);
				}
				contents.put(file.getFileName().toString(), text);
			}
		}
		return contents;
	}

	public static void assertWellFormed(String xml) throws Exception {
		DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	public Path writeImport(String name, String text) throws IOException {
		return Files.writeString(home.resolve("import").resolve(name), text);
	}
}
