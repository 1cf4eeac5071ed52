package com.valvatra.newfoxlife.msgdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The overtime calendar's own database (not the afinal one). Table Camp holds one row per recorded
 * day: column 0 the id, then year, month, day, g1, g2, g3, all kept as text as entered (month and
 * day unpadded, hours such as "1.50" unchanged).
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "camp.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_NAME = "Camp";

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_NAME
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, year TEXT, month TEXT, day TEXT,"
				+ " g1 TEXT, g2 TEXT, g3 TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists.
	}

	/**
	 * Adds one day's row; opens and closes the database itself.
	 */
	public void insert(ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		db.insert(TABLE_NAME, null, values);
		db.close();
	}
}
