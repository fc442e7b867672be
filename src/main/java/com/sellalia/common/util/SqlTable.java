/*
 * Base class for one SQLite table holding objects of type T. Subclasses supply toValues and
 * fromCursor to convert between T and a row. The shared methods delete by a key column, replace a
 * row, count rows, and load every row sorted by an id column. The nested DatabaseHelper creates
 * the database by running the given scripts at version 1, and the constructor opens a writable
 * database from its helper, which can trigger that creation.
 */
package com.sellalia.common.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.sellalia.common.BaseApplication;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class SqlTable<T> {

	/**
	 * Holds the runtime subclass, not SqlTable itself.
	 */
	protected final Class<?> entityClass = getClass();
	protected final SQLiteDatabase db;
	/**
	 * Sorts newest first by idColumn; for example, idColumn "_id" gives "_id desc".
	 */
	protected final String orderBy;
	protected final String tableName;
	protected final String idColumn;
	protected String sortOrder;

	private final String countSql;
	/**
	 * Column matched by the delete methods and by replaceRow, separate from the idColumn used for
	 * sorting and reading.
	 */
	private final String keyColumn;
	
	
	public static final class DatabaseHelper extends SQLiteOpenHelper {

		private final String[] scripts;

		public DatabaseHelper(String name, String[] scripts) {
			super(BaseApplication.getInstance(), name, null, 1);
			this.scripts = scripts;
		}

		public DatabaseHelper(String name, String createTableScript) {
			this(name, new String[] { createTableScript });
		}

		@Override
		public final void onCreate(@NonNull SQLiteDatabase db) {
			// Scripts run in array order, so a table must come before any script that depends on
			// it.
			for (String script : scripts) {
				db.execSQL(script);
			}
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}
	
	
	public SqlTable(SQLiteOpenHelper helper, String tableName, String idColumn, String keyColumn) {

		this.tableName = tableName;
		this.idColumn = idColumn;
		this.keyColumn = keyColumn;
		this.orderBy = idColumn + " desc";
		this.countSql = "SELECT COUNT(*) FROM " + tableName;
		// Opened once here and reused by every method; the first open may create the database and
		// run onCreate.
		db = helper.getWritableDatabase();

	}
	
	
	public abstract ContentValues toValues(T t);
	
	public abstract T fromCursor(Cursor c);

	
	public final long replaceRow(String id, T t) {

		long result;

		// The delete and the insert share one transaction, so a failed insert rolls back the
		// delete and the old row survives.
		db.beginTransaction();

		try {
			deleteById(id);

			result = db.insert(tableName, null, toValues(t));

			// insert returns -1 on failure, and leaving the transaction unmarked makes
			// endTransaction roll it back.
			if (result != -1) db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// Returns the new row id, or -1 when the table was left unchanged.
		return result;

	}
	
	public final void deleteById(String id) {
		deleteByIds(new String[] {id});
	}
	
	public final void deleteByIds(String[] ids) {
		final String[] placeholders = new String[ids.length];
		// One placeholder per id keeps the ids as bound arguments; for example, two ids give "key
		// IN (?, ?)".
		Arrays.fill(placeholders, "?");
		db.delete(tableName, keyColumn + " IN (" + TextUtils.join(", ", placeholders) + ")", ids);
	}

	public final void deleteAll() {
		db.delete(tableName, null, null);
	}
	
	public final long count() {
		// Compiled on each call and closed in finally, so the statement is released even if the
		// query throws.
		final SQLiteStatement statement = db.compileStatement(countSql);
		try {
			return statement.simpleQueryForLong();
		} finally {
			statement.close();
		}
	}
	
	@NonNull
	public final ArrayList<T> getAll() {

		ArrayList<T> result = new ArrayList<>();
		Cursor c = null;

		try {
			// Selects all columns, ordered by orderBy.
			c = db.query(tableName, null, null, null, null, null, orderBy);
			readRows(c, result);

		} finally {
			if (c != null) c.close();
		}

		return result;

	}
	
	@Nullable
	protected final String readRows(@NonNull Cursor cursor, @NonNull ArrayList<T> result) {

		String lastId = null;

		cursor.moveToFirst();

		final int columnIndex = cursor.getColumnIndex(idColumn);

		// Stops at the end of the cursor or at the first row whose id column is null, skipping
		// that row and any after it. An empty cursor adds nothing.
		while (!cursor.isAfterLast() && cursor.getString(columnIndex) != null) {

			lastId = cursor.getString(columnIndex);
			result.add(fromCursor(cursor));

			cursor.moveToNext();
		}

		// Returns the id of the last row added, or null when no row was read.
		return lastId;

	}

}
