// Stand-in for the host's script API: an option code.
package com.prirezo.script;

public class Option {

	private String code;

	public void fromString(String text) {
		code = text;
	}

	public String getCode() {
		return code;
	}
}
