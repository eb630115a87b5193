// Stand-in for the host program: loads a script class, hands it a Script built from the settings
// (system properties), calls its static runScript, then closes every report that it opened.
package host;

import com.prirezo.script.Report;
import com.prirezo.script.Script;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

public final class ScriptRunner {

	private ScriptRunner() {
	}

	public static void main(String[] args) throws Throwable {
		if (args.length == 0) {
			System.err.println("usage: ScriptRunner <script class> [argument ...]");
			System.exit(2);
		}
		run(args[0], new Script(System.getProperties(), Arrays.asList(args).subList(1, args.length)));
	}

	public static void run(String className, Script script) throws Throwable {
		try {
			Class.forName(className).getMethod("runScript", Script.class).invoke(null, script);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		} finally {
			for (Report report : script.getReports()) {
				report.close();
				System.out.println("report: " + report.getFile().getPath() + (report.getPostingOption() ? " (posting)" : ""));
			}
		}
	}
}
