/*
 * Stand-in for SQLiteDatabase of the sqlite.org Android bindings (org.sqlite.database, native
 * library "sqliteX"), which no package registry serves. The content database uses FTS4 and the
 * R*Tree module; Robolectric's SQLite lacks R*Tree, so this class runs the calls the app makes over
 * org.xerial:sqlite-jdbc, which has both. Only the members the app calls exist; they behave like the
 * framework's: arguments bind as text, a statement without result columns is prepared but never
 * stepped by rawQuery, insert answers -1 on failure, insertOrThrow throws.
 */
package org.sqlite.database.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteOpenMode;

public final class SQLiteDatabase {

	public static final int OPEN_READWRITE = 0;
	public static final int OPEN_READONLY = 1;
	/**
	 * NO_LOCALIZED_COLLATORS is never read by openDatabase here, so passing it changes nothing,
	 * whereas the framework class skips setting up its localized collator when it is given.
	 */
	public static final int NO_LOCALIZED_COLLATORS = 16;
	public static final int CREATE_IF_NECESSARY = 0x10000000;

	/** Only here so that openDatabase(path, null, flags) compiles; cursors are always MatrixCursors. */
	public interface CursorFactory {
	}

	private final Connection conn;

	private SQLiteDatabase(Connection conn) {
		this.conn = conn;
	}

	public static SQLiteDatabase openDatabase(String path, CursorFactory factory, int flags) {
		SQLiteConfig config = new SQLiteConfig();
		config.setReadOnly((flags & OPEN_READONLY) != 0);
		if ((flags & CREATE_IF_NECESSARY) == 0) {
			config.resetOpenMode(SQLiteOpenMode.CREATE);
		}
		try {
			return new SQLiteDatabase(config.createConnection("jdbc:sqlite:" + path));
		} catch (SQLException e) {
			throw new SQLiteCantOpenDatabaseException("cannot open " + path + ": " + e.getMessage());
		}
	}

	public synchronized Cursor rawQuery(String sql, String[] selectionArgs) {
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			int needed = st.getParameterMetaData().getParameterCount();
			int given = selectionArgs == null ? 0 : selectionArgs.length;
			if (given > needed) {
				throw new IllegalArgumentException("Too many bind arguments.  " + given
						+ " arguments were provided but the statement needs " + needed + " arguments.");
			}
			for (int i = 0; i < given; i++) {
				if (selectionArgs[i] == null) {
					throw new IllegalArgumentException("the bind value at index " + (i + 1) + " is null");
				}
				st.setString(i + 1, selectionArgs[i]);
			}
			int columns;
			try {
				columns = st.getMetaData().getColumnCount();
			} catch (SQLException noColumns) {
				// sqlite-jdbc reports a statement without result columns (e.g. CREATE INDEX) this way
				columns = 0;
			}
			String[] names = new String[columns];
			for (int i = 0; i < columns; i++) {
				names[i] = st.getMetaData().getColumnLabel(i + 1);
			}
			// Every row is read into this MatrixCursor before rawQuery returns, unlike the
			// framework's SQLiteCursor, which runs the query and fills its window only when the
			// cursor is first moved.
			MatrixCursor cursor = new MatrixCursor(names);
			if (columns == 0) {
				return cursor;
			}
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					Object[] row = new Object[columns];
					for (int i = 0; i < columns; i++) {
						Object v = rs.getObject(i + 1);
						row[i] = v instanceof Integer ? Long.valueOf((Integer) v) : v;
					}
					cursor.addRow(row);
				}
			}
			return cursor;
		} catch (SQLException e) {
			throw new SQLiteException(e.getMessage(), e);
		}
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		try {
			return insertOrThrow(table, nullColumnHack, values);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public synchronized long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
		List<Object> args = new ArrayList<Object>();
		StringBuilder cols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		if (values == null || values.size() == 0) {
			cols.append(nullColumnHack);
			marks.append("NULL");
		} else {
			for (String key : values.keySet()) {
				cols.append(cols.length() > 0 ? "," : "").append(key);
				marks.append(marks.length() > 0 ? ",?" : "?");
				args.add(values.get(key));
			}
		}
		execute("INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")", args);
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT last_insert_rowid()")) {
			return rs.next() ? rs.getLong(1) : -1;
		} catch (SQLException e) {
			throw new SQLiteException(e.getMessage(), e);
		}
	}

	public synchronized int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		List<Object> args = new ArrayList<Object>();
		StringBuilder set = new StringBuilder();
		// With empty values this builds "SET" with nothing after it, so the statement fails with
		// an SQLiteException; the framework class throws IllegalArgumentException("Empty values")
		// before building any SQL.
		for (String key : values.keySet()) {
			set.append(set.length() > 0 ? "," : "").append(key).append("=?");
			args.add(values.get(key));
		}
		addWhereArgs(args, whereArgs);
		return execute("UPDATE " + table + " SET " + set + where(whereClause), args);
	}

	public synchronized int delete(String table, String whereClause, String[] whereArgs) {
		List<Object> args = new ArrayList<Object>();
		addWhereArgs(args, whereArgs);
		return execute("DELETE FROM " + table + where(whereClause), args);
	}

	public synchronized void close() {
		try {
			conn.close();
		} catch (SQLException e) {
			throw new SQLiteException(e.getMessage(), e);
		}
	}

	private static String where(String whereClause) {
		return whereClause == null || whereClause.isEmpty() ? "" : " WHERE " + whereClause;
	}

	private static void addWhereArgs(List<Object> args, String[] whereArgs) {
		if (whereArgs != null) {
			for (String a : whereArgs) {
				args.add(a);
			}
		}
	}

	private int execute(String sql, List<Object> args) {
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.size(); i++) {
				st.setObject(i + 1, args.get(i));
			}
			return st.executeUpdate();
		} catch (SQLException e) {
			throw new SQLiteException(e.getMessage(), e);
		}
	}
}
