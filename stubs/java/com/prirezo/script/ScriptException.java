// Stand-in for the host's script API: the failure a script raises to stop its run.
package com.prirezo.script;

public class ScriptException extends Exception {

	public ScriptException(String message) {
		super(message);
	}

	public ScriptException(String message, Throwable cause) {
		super(message, cause);
	}
}
