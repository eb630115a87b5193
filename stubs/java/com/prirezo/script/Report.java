// Stand-in for the host's script API: one report file that a script writes in the report folder.
package com.prirezo.script;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Report {

	public enum Format {
		xml, txt
	}

	private final File file;
	private boolean postingOption;
	private OutputStream stream;

	/** Takes the first free name, so that reports opened under one title never overwrite each other. */
	Report(File folder, String title, Format format) throws IOException {
		String base = title.replaceAll("[^\\w .-]", "_");
		File candidate = new File(folder, base + "." + format);
		for (int copy = 2; !candidate.createNewFile(); copy++) {
			candidate = new File(folder, base + "_" + copy + "." + format);
		}
		file = candidate;
	}

	public void setPostingOption(boolean postingOption) {
		this.postingOption = postingOption;
	}

	public boolean getPostingOption() {
		return postingOption;
	}

	public File getFile() {
		return file;
	}

	public OutputStream getBufferedOutputStream() throws IOException {
		if (stream == null) {
			stream = new BufferedOutputStream(new FileOutputStream(file));
		}
		return stream;
	}

	/** The host closes every report after the script's run. */
	public void close() throws IOException {
		if (stream != null) {
			stream.close();
		}
	}
}
