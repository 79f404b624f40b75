package t6;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.Logger;
import app.util2.PathUtils;

/**
 * SQLite databases a page names by path (any form PathUtils.getRealPath takes). A database is
 * created or opened once and stays open, one connection per file, until it is closed or deleted.
 * SQL runs on an open database only; results are JSON: a query gives its rows, another statement
 * the rows it changed (and the new row id for an INSERT), a failure status FAIL with the message.
 */
public class DbManager {
	private static final HashMap<String, SQLiteDatabase> openDbs = new HashMap<>();

	private static DbResult success(String fullPath) {
		return new DbResult("SUCCESS", PathUtils.getRelativePathFromFullpath(fullPath), PathUtils.getSchemeFromFullpath(fullPath),
				fullPath, new File(fullPath).getName(), null);
	}

	private static DbResult fail(String error) {
		return new DbResult("FAIL", null, null, null, null, error);
	}

	private static JSONObject failJson(String error) {
		JSONObject json = new JSONObject();
		try {
			json.put("status", "FAIL");
			json.put("error", error);
		} catch (JSONException e) {
			Logger.printTrace(e);
		}
		return json;
	}

	/** Creates the database file (and its folders) when missing, and opens it. */
	public static synchronized DbResult CreateDb(Context context, String path) {
		if (TextUtils.isEmpty(path)) {
			return fail("Database path is empty.");
		}
		String fullPath = PathUtils.getRealPath(context, path);
		try {
			if (!openDbs.containsKey(fullPath)) {
				File parent = new File(fullPath).getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				openDbs.put(fullPath, SQLiteDatabase.openOrCreateDatabase(fullPath, null));
			}
			return success(fullPath);
		} catch (Exception e) {
			return fail(String.valueOf(e.getMessage()));
		}
	}

	/** Opens an existing database file. */
	public static synchronized DbResult OpenDb(Context context, String path) {
		if (TextUtils.isEmpty(path)) {
			return fail("Database path is empty.");
		}
		String fullPath = PathUtils.getRealPath(context, path);
		if (!new File(fullPath).isFile()) {
			return fail("Database not found.");
		}
		try {
			if (!openDbs.containsKey(fullPath)) {
				openDbs.put(fullPath, SQLiteDatabase.openDatabase(fullPath, null, SQLiteDatabase.OPEN_READWRITE));
			}
			return success(fullPath);
		} catch (Exception e) {
			return fail(String.valueOf(e.getMessage()));
		}
	}

	public static synchronized DbResult CloseDb(Context context, String path) {
		String fullPath = PathUtils.getRealPath(context, path);
		SQLiteDatabase db = openDbs.remove(fullPath);
		if (db == null) {
			return fail("Database is not opened.");
		}
		db.close();
		return success(fullPath);
	}

	/** Closes the database when open and deletes its file with the journal files SQLite keeps. */
	public static synchronized DbResult DeleteDb(Context context, String path) {
		String fullPath = PathUtils.getRealPath(context, path);
		SQLiteDatabase db = openDbs.remove(fullPath);
		if (db != null) {
			db.close();
		}
		if (TextUtils.isEmpty(path) || !SQLiteDatabase.deleteDatabase(new File(fullPath))) {
			return fail("Database not found.");
		}
		return success(fullPath);
	}

	/** Runs one statement on the open database. */
	public static synchronized JSONObject ExecuteSql(Context context, String path, String sql) {
		SQLiteDatabase db = openDbs.get(PathUtils.getRealPath(context, path));
		if (db == null) {
			return failJson("Database is not opened.");
		}
		try {
			return execute(db, sql);
		} catch (Exception e) {
			return failJson(String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Runs the statements of sql (separated by ";") in one transaction: all take effect or, when
	 * one fails, none. The result lists each statement's result under "results".
	 */
	public static synchronized JSONObject ExecuteSqlMultiple(Context context, String path, String sql) {
		SQLiteDatabase db = openDbs.get(PathUtils.getRealPath(context, path));
		if (db == null) {
			return failJson("Database is not opened.");
		}
		db.beginTransaction();
		try {
			JSONArray results = new JSONArray();
			for (String statement : splitStatements(sql)) {
				results.put(execute(db, statement));
			}
			db.setTransactionSuccessful();
			JSONObject json = new JSONObject();
			json.put("status", "SUCCESS");
			json.put("results", results);
			return json;
		} catch (Exception e) {
			return failJson(String.valueOf(e.getMessage()));
		} finally {
			db.endTransaction();
		}
	}

	/** The statements of sql split at ";" outside quotes, blank ones left out. */
	private static List<String> splitStatements(String sql) {
		List<String> list = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		char quote = 0;
		for (char c : sql.toCharArray()) {
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '\'' || c == '"' || c == '`') {
				quote = c;
			} else if (c == ';') {
				if (current.toString().trim().length() > 0) {
					list.add(current.toString());
				}
				current.setLength(0);
				continue;
			}
			current.append(c);
		}
		if (current.toString().trim().length() > 0) {
			list.add(current.toString());
		}
		return list;
	}

	private static JSONObject execute(SQLiteDatabase db, String sql) throws JSONException {
		JSONObject json = new JSONObject();
		String verb = sql.trim().split("\\s+", 2)[0].toUpperCase(Locale.ROOT);
		if (verb.equals("SELECT") || verb.equals("PRAGMA") || verb.equals("WITH") || verb.equals("VALUES") || verb.equals("EXPLAIN")) {
			JSONArray rows = new JSONArray();
			try (Cursor cursor = db.rawQuery(sql, null)) {
				while (cursor.moveToNext()) {
					JSONObject row = new JSONObject();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						row.put(cursor.getColumnName(i), value(cursor, i));
					}
					rows.put(row);
				}
			}
			json.put("status", "SUCCESS");
			json.put("rows", rows);
			json.put("count", rows.length());
			return json;
		}
		int affected = 0;
		try (SQLiteStatement statement = db.compileStatement(sql)) {
			if (verb.equals("INSERT") || verb.equals("REPLACE")) {
				json.put("insertId", statement.executeInsert());
				affected = 1;
			} else if (verb.equals("UPDATE") || verb.equals("DELETE")) {
				affected = statement.executeUpdateDelete();
			} else {
				statement.execute();
			}
		}
		json.put("status", "SUCCESS");
		json.put("rowsAffected", affected);
		return json;
	}

	private static Object value(Cursor cursor, int i) {
		switch (cursor.getType(i)) {
			case Cursor.FIELD_TYPE_NULL:
				return JSONObject.NULL;
			case Cursor.FIELD_TYPE_INTEGER:
				return cursor.getLong(i);
			case Cursor.FIELD_TYPE_FLOAT:
				return cursor.getDouble(i);
			case Cursor.FIELD_TYPE_BLOB:
				return Base64.encodeToString(cursor.getBlob(i), Base64.NO_WRAP);
			default:
				return cursor.getString(i);
		}
	}
}
