package com.prirezo.utils;

import com.prirezo.script.Report;
import com.prirezo.script.Script;
import com.prirezo.script.ScriptException;
import com.prirezo.script.Serial;
import com.prirezo.script.XMLSerialize;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs one task per row of getNextTaskSQL(). Each task's perform() runs on a worker thread, and
 * output() then runs one task at a time, in row order, for the tasks that called enableOutput().
 */
public abstract class MultiThreadScript {

	private static final int WORKER_THREADS = 4;

	protected final Script script;
	private Connection connection;
	private final Map<String, XMLSerialize> xmlReports = new LinkedHashMap<String, XMLSerialize>();

	public MultiThreadScript(Script script) {
		this.script = script;
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * Runs once, before any task.
	 */
	public void beforeTasks() throws Exception {
	}

	protected abstract String getNextTaskSQL() throws ScriptException;

	protected abstract MultiThreadTask getTask() throws ScriptException;

	/**
	 * The posting XML report with this title, opened and started on the first call. run() ends it
	 * after the last task.
	 */
	public synchronized XMLSerialize getXMLReport(String title) throws Exception {
		XMLSerialize xml = xmlReports.get(title);
		if (xml == null) {
			Report report = script.openReport(title, Report.Format.xml);
			report.setPostingOption(true);
			xml = new XMLSerialize();
			xml.setXMLWriter(report.getBufferedOutputStream());
			xml.putStartDocument();
			xml.putBatchQuery(script.retrievePostingDateString(connection));
			xmlReports.put(title, xml);
		}
		return xml;
	}

	/**
	 * A failure is reported on standard error with its stack trace.
	 */
	public void run() {
		ExecutorService workers = Executors.newFixedThreadPool(WORKER_THREADS);
		try {
			connection = script.openDatabaseConnection();
			beforeTasks();
			List<MultiThreadTask> tasks = new ArrayList<MultiThreadTask>();
			List<Future<?>> performed = new ArrayList<Future<?>>();
			try (PreparedStatement stmt = connection.prepareStatement(getNextTaskSQL())) {
				ResultSet rset = stmt.executeQuery();
				int columns = rset.getMetaData().getColumnCount();
				while (rset.next()) {
					MultiThreadTask task = getTask();
					for (int i = 1; i <= columns; i++) {
						task.columns.add(rset.getString(i));
					}
					tasks.add(task);
					performed.add(workers.submit(() -> {
						task.perform();
						return null;
					}));
				}
			}
			for (int i = 0; i < tasks.size(); i++) {
				performed.get(i).get();
				if (tasks.get(i).outputEnabled) {
					tasks.get(i).output();
				}
			}
			for (XMLSerialize xml : xmlReports.values()) {
				xml.put();
				xml.putEndDocument();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			workers.shutdownNow();
		}
	}

	/**
	 * One row's work. getSerial() and getString() read the row's columns in order, the first
	 * column first.
	 */
	public static abstract class MultiThreadTask {

		protected final MultiThreadScript manager;
		private final List<String> columns = new ArrayList<String>();
		private int nextColumn = 0;
		private boolean outputEnabled = false;

		public MultiThreadTask(MultiThreadScript manager) {
			this.manager = manager;
		}

		public Connection getConnection() {
			return manager.getConnection();
		}

		public String getString() {
			return columns.get(nextColumn++);
		}

		public Serial getSerial() {
			Serial serial = new Serial();
			serial.fromString(getString());
			return serial;
		}

		public void enableOutput() {
			outputEnabled = true;
		}

		public abstract void perform() throws Exception;

		public void output() throws Exception {
		}
	}
}
