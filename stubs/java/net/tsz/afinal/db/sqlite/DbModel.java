// Stand-in for the afinal library's DbModel (net.tsz.afinal, no registry serves it): one result row of a
// raw query, read by column name; only the getters the app uses (not rebuilt; see README).
package net.tsz.afinal.db.sqlite;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

public class DbModel {
	private Map<String, String> values = new HashMap<String, String>();

	/**
	 * Copies the cursor's current row; SQL NULL is kept as null.
	 */
	public DbModel(Cursor cursor) {
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			values.put(cursor.getColumnName(i), cursor.getString(i));
		}
	}

	public String getString(String column) {
		return values.get(column);
	}

	/**
	 * NULL reads as 0, as Cursor.getInt does.
	 */
	public int getInt(String column) {
		String value = values.get(column);
		return value == null ? 0 : Integer.parseInt(value);
	}

	public long getLong(String column) {
		String value = values.get(column);
		return value == null ? 0 : Long.parseLong(value);
	}
}
