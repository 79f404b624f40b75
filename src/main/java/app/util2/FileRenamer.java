package app.util2;

import java.io.File;

/**
 * Finds a free file name next to an existing one.
 */
public class FileRenamer {

	/**
	 * The file itself when nothing exists at its path, else the first free sibling named with
	 * "_1", "_2", ... before the extension: "a.jpg" becomes "a_1.jpg", "notes" becomes "notes_1".
	 * A name starting with its only dot (".profile") has no extension.
	 */
	public File rename(File file) {
		if (!file.exists()) {
			return file;
		}
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		File parent = file.getParentFile();
		for (int count = 1; ; count++) {
			File candidate = new File(parent, base + "_" + count + ext);
			if (!candidate.exists()) {
				return candidate;
			}
		}
	}
}
