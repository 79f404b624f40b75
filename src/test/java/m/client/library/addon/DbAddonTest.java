package m.client.library.addon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The database plug-in as the page reaches it: Native.wnCommonInterface on the running screen. */
@RunWith(RobolectricTestRunner.class)
public class DbAddonTest {
	private AddonPage page;

	@Before
	public void start() {
		// A new screen for every test; file paths are checked against its files dir.
		page = new AddonPage();
	}

	/**
	 * Sends arg as the single element of the argument array and parses the answer as JSON.
	 */
	private JSONObject call(String method, Object arg) throws Exception {
		return page.callJson(method, arg);
	}

	/**
	 * Alternating key and value arguments, e.g. ("path", "a.db") gives {"path":"a.db"}.
	 */
	private static JSONObject args(Object... pairs) throws Exception {
		return AddonPage.args(pairs);
	}

	@Test
	public void createRunSqlSelectRowsCloseAndDelete() throws Exception {
		JSONObject created = call("wn2DbCreate", args("path", "doc://db/shop.db"));
		assertEquals("SUCCESS", created.getString("status"));
		File file = new File(page.screen.getFilesDir(), "db/shop.db");
		assertEquals(file.getAbsolutePath(), created.getString("source"));
		assertEquals("shop.db", created.getString("name"));
		assertEquals("doc://db/shop.db", created.getString("alias"));

		call("wn2DbExecute", args("path", "doc://db/shop.db", "multiple", "N", "sql", "CREATE TABLE item (id INTEGER PRIMARY KEY, name TEXT, price REAL)"));
		JSONObject inserted = call("wn2DbExecute", args("path", "doc://db/shop.db", "multiple", "N", "sql", "INSERT INTO item (name, price) VALUES ('tea', 2.5)"));
		// The first row of a fresh INTEGER PRIMARY KEY table gets id 1, reported as insertId.
		assertEquals(1, inserted.getInt("insertId"));
		JSONObject rows = call("wn2DbExecute", args("path", "doc://db/shop.db", "multiple", "N", "sql", "SELECT id, name, price FROM item"));
		assertEquals("SUCCESS", rows.getString("status"));
		JSONObject row = rows.getJSONArray("rows").getJSONObject(0);
		assertEquals("tea", row.getString("name"));
		assertEquals(2.5, row.getDouble("price"), 0);

		assertEquals("SUCCESS", call("wn2DbClose", args("path", "doc://db/shop.db")).getString("status"));
		// Once closed, a statement on the same path fails instead of reopening it.
		JSONObject afterClose = call("wn2DbExecute", args("path", "doc://db/shop.db", "multiple", "N", "sql", "SELECT 1"));
		assertEquals("FAIL", afterClose.getString("status"));

		// Opened again before delete; after delete the file is gone and open no longer finds it.
		assertEquals("SUCCESS", call("wn2DbOpen", args("path", "doc://db/shop.db")).getString("status"));
		assertEquals("SUCCESS", call("wn2DbDelete", args("path", "doc://db/shop.db")).getString("status"));
		assertFalse(file.exists());
		assertEquals("FAIL", call("wn2DbOpen", args("path", "doc://db/shop.db")).getString("status"));
	}

	@Test
	public void severalStatementsRunInOneTransaction() throws Exception {
		call("wn2LocalDbCreate", args("path", "multi.db"));
		JSONObject done = call("wn2DbExecute", args("path", "multi.db", "multiple", "Y",
				"sql", "CREATE TABLE t (v TEXT); INSERT INTO t VALUES ('a;b'); INSERT INTO t VALUES ('c')"));
		assertEquals("SUCCESS", done.getString("status"));
		// Three results for three statements, so the ; inside the quoted 'a;b' is not taken as a
		// separator.
		assertEquals(3, done.getJSONArray("results").length());

		// The DELETE runs first and the INSERT fails on the missing table, so the whole batch has
		// to be rolled back.
		JSONObject failed = call("wn2DbExecute", args("path", "multi.db", "multiple", "Y",
				"sql", "DELETE FROM t; INSERT INTO nowhere VALUES (1)"));
		assertEquals("FAIL", failed.getString("status"));
		assertTrue(failed.getString("error"), failed.getString("error").contains("nowhere"));

		JSONObject rows = call("wn2LocalDbExecuteSql", args("path", "multi.db", "sql", "SELECT v FROM t ORDER BY v"));
		// Both rows survive: ORDER BY v puts 'a;b' before 'c', and count 2 shows the DELETE was
		// undone.
		assertEquals("the failed batch changed nothing", "a;b", rows.getJSONArray("rows").getJSONObject(0).getString("v"));
		assertEquals(2, rows.getInt("count"));
	}

	@Test
	public void badSqlGivesItsMessage() throws Exception {
		call("wn2DbCreate", args("path", "bad.db"));
		// A misspelled keyword; the error carries the database's own message.
		JSONObject result = call("wn2DbExecute", args("path", "bad.db", "multiple", "N", "sql", "SELEC nothing"));
		assertEquals("FAIL", result.getString("status"));
		assertTrue(result.getString("error"), result.getString("error").contains("syntax error"));
	}

	@Test
	public void olderCallsAnswerWithTheStatusWord() throws Exception {
		// The older calls take a bare name string, or db_name inside an object.
		assertEquals("SUCCESS", call("wnLocalDbCreate", "old.db").getString("status"));
		JSONObject insert = call("wnLocalDbExecuteSql", args("db_name", "old.db", "sql", "CREATE TABLE k (v INTEGER)"));
		assertEquals("SUCCESS", insert.getString("status"));
		assertEquals("SUCCESS", call("wnLocalDbClose", "old.db").getString("status"));
		// A second close of an already closed database answers FAIL, as does a second delete of a
		// removed one.
		assertEquals("FAIL", call("wnLocalDbClose", "old.db").getString("status"));
		assertEquals("SUCCESS", call("wnLocalDbOpen", "old.db").getString("status"));
		assertEquals("SUCCESS", call("wnLocalDbDelete", "old.db").getString("status"));
		assertEquals("FAIL", call("wnLocalDbDelete", "old.db").getString("status"));
	}
}
