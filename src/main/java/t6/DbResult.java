package t6;

/**
 * Outcome of a DbManager call on a database file: status SUCCESS with where the file is, or FAIL
 * with the reason.
 */
public class DbResult {
	private final String status;
	private final String path;
	private final String alias;
	private final String source;
	private final String name;
	private final String error;

	DbResult(String status, String path, String alias, String source, String name, String error) {
		this.status = status;
		this.path = path;
		this.alias = alias;
		this.source = source;
		this.name = name;
		this.error = error;
	}

	public String getStatus() {
		return status;
	}

	/** Path relative to its root folder (PathUtils.getRelativePathFromFullpath). */
	public String getPath() {
		return path;
	}

	/** Page path with scheme (PathUtils.getSchemeFromFullpath). */
	public String getAlias() {
		return alias;
	}

	/** Full path of the database file. */
	public String getSource() {
		return source;
	}

	/** File name of the database. */
	public String getName() {
		return name;
	}

	public String getError() {
		return error;
	}
}
