/*
 * Turns each CORE.PERSON row into one task of the multithreaded runner, handing subclasses a fully
 * loaded person. beforeTasks reads the posting date once, before any task is queued, and only then
 * calls beforeTaskHook. Each task's perform loads the person with accounts and shares on a worker
 * thread before calling performTask. Sequences collected by addKeyBridgeOutput are written to
 * their titled reports later, in row order, by output on the runner's thread.
 */
package BatchScriptBase.Database;

import com.prirezo.script.Script;
import com.prirezo.script.ScriptException;
import com.prirezo.script.utils.Data.Person;
import com.prirezo.utils.MultiThreadScript;
import com.prirezo.utils.output.XML.KeyBridge.Sequence;

import java.sql.Connection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs one task per CORE.PERSON row.
 */
public abstract class GenericPersonTaskManager extends MultiThreadScript {

	/**
	 * Null until beforeTasks runs. run sets the connection before calling beforeTasks, and
	 * beforeTasks runs before any task is submitted, so worker threads see the value already set.
	 */
	private Date postingDate;

	public GenericPersonTaskManager(Script script) throws Exception {
		super(script);
	}

	/**
	 * Runs once, before any task.
	 */
	protected void beforeTaskHook() throws Exception {
	}

	@Override
	public final void beforeTasks() throws Exception {
		// Date.valueOf throws on a string not in yyyy-[m]m-[d]d form. run catches that, prints it,
		// and no task runs.
		postingDate = Date.valueOf(script.retrievePostingDateString(getConnection()));
		beforeTaskHook();
	}

	public Date getPostingDate() {
		return postingDate;
	}

	@Override
	protected String getNextTaskSQL() {
		// The query has one column, so each task's first getSerial() returns that row's person
		// serial.
		return "SELECT SERIAL FROM CORE.PERSON ORDER BY SERIAL";
	}

	@Override
	protected abstract GenericPersonTask getTask() throws ScriptException;

	public static abstract class GenericPersonTask extends MultiThreadTask {

		private Person person;
		/**
		 * Filled during perform on a worker thread and read in output on the runner's thread after
		 * that task's Future.get().
		 */
		private final List<Map.Entry<String, Sequence>> outputs = new ArrayList<Map.Entry<String, Sequence>>();

		public GenericPersonTask(GenericPersonTaskManager manager) {
			super(manager);
		}

		public abstract void performTask() throws Exception;

		@Override
		public final void perform() throws Exception {
			// This getSerial() uses up the only column, so a second getSerial() or getString() in
			// performTask throws IndexOutOfBoundsException. Person.load returns null if the row is
			// gone by now, and getPerson then returns null.
			person = Person.load(getConnection(), getSerial());
			performTask();
		}

		/**
		 * The task's person, loaded with its accounts and their shares.
		 */
		public Person getPerson() {
			return person;
		}

		public Connection getDatabaseConnection() {
			return getConnection();
		}

		/**
		 * Writes the sequence into the posting report with this title after the task has run.
		 */
		public void addKeyBridgeOutput(String title, Sequence sequence) {
			// Map.entry throws NullPointerException for a null title or sequence.
			outputs.add(Map.entry(title, sequence));
			// Without this, run never calls output and the collected sequences are dropped.
			enableOutput();
		}

		@Override
		public final void output() throws Exception {
			for (Map.Entry<String, Sequence> output : outputs) {
				output.getValue().putSequence(manager.getXMLReport(output.getKey()));
			}
		}
	}
}
