/*
 * Wraps SQLiteOpenHelper for the DBConst schema. The helper creates the tables on first open and
 * rebuilds them when the version changes. Each data method fetches the writable or readable
 * database on every call and forwards its arguments unchanged.
 */
package com.garrevan.lib.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the local database (tables of DBConst) and runs DBUtil's statements on it.
 */
public class DBHelper extends SQLiteOpenHelper implements DBConst {

	public DBHelper(Context context) {
		// A null cursor factory gives the default cursors. Raising DB_VERSION makes the next open
		// of an existing database run onUpgrade.
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_USER);
		db.execSQL(CREATE_DEVICE);
		db.execSQL(CREATE_MSG);
		db.execSQL(CREATE_GROUP);
		db.execSQL(CREATE_MAP);
		db.execSQL(CREATE_COMMON_DATA);
	}

	/** An older schema is dropped and created anew; the data is fetched again after login. */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the tables named in TABLES are dropped. A table created in onCreate but missing
		// from that list would survive the upgrade with its old columns, because its create
		// statement uses "if not exists".
		for (String table : TABLES) {
			db.execSQL("drop table if exists " + table);
		}
		onCreate(db);
	}

	/**
	 * Returns the new row id, or -1 when the insert fails, as SQLiteDatabase.insert does.
	 */
	public long insert(String table, String nullColumnHack, ContentValues values) {
		return getWritableDatabase().insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return getWritableDatabase().update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return getWritableDatabase().delete(table, whereClause, whereArgs);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		return getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return getReadableDatabase().rawQuery(sql, selectionArgs);
	}
}
