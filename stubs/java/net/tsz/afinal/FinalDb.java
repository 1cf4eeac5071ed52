// Stand-in for the afinal library's FinalDb (net.tsz.afinal, no registry serves it): a small ORM on
// android.database.sqlite with only the members the app uses (not rebuilt; see README).
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.db.sqlite.DbModel;

/**
 * Each entity class has its own table: the name from @Table, or the class's simple name. Every
 * declared non-static field is a column of the same name; the @Id field (or the field named id) is
 * the INTEGER PRIMARY KEY AUTOINCREMENT and is left out of inserts; int, long and boolean fields are
 * INTEGER columns (booleans stored as 1/0), the rest TEXT. save, update and the deletes create
 * their class's table when it is missing; the raw queries expect it to exist already and throw
 * SQLiteException otherwise, which the callers catch.
 */
public class FinalDb {
	// One instance per database file, as every helper opens the same file again and again.
	private static final Map<String, FinalDb> instances = new HashMap<String, FinalDb>();

	private SQLiteDatabase db;

	private FinalDb(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Opens (or creates) the database file dbName inside targetDirectory, creating the directory
	 * when it is missing. The same file gives the same instance while its database is open.
	 */
	public static synchronized FinalDb create(Context context, String targetDirectory,
			String dbName) {
		File dir = new File(targetDirectory);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String path = new File(dir, dbName).getPath();
		FinalDb finalDb = instances.get(path);
		if (finalDb == null || !finalDb.db.isOpen()) {
			finalDb = new FinalDb(SQLiteDatabase.openOrCreateDatabase(path, null));
			instances.put(path, finalDb);
		}
		return finalDb;
	}

	/**
	 * Inserts the entity as a new row; the id is assigned by the database.
	 */
	public void save(Object entity) {
		Class<?> clazz = entity.getClass();
		checkTable(clazz);
		db.insertOrThrow(getTableName(clazz), null, toContentValues(entity));
	}

	/**
	 * Rewrites every column of the row whose id is the entity's id.
	 */
	public void update(Object entity) {
		Class<?> clazz = entity.getClass();
		checkTable(clazz);
		Field idField = getIdField(clazz);
		db.update(getTableName(clazz), toContentValues(entity), idField.getName() + "=?",
				new String[] { String.valueOf(readField(idField, entity)) });
	}

	/**
	 * @param where
	 *            the condition without the WHERE keyword
	 */
	public void deleteByWhere(Class<?> clazz, String where) {
		checkTable(clazz);
		db.delete(getTableName(clazz), where, null);
	}

	public void deleteById(Class<?> clazz, Object id) {
		checkTable(clazz);
		db.delete(getTableName(clazz), getIdField(clazz).getName() + "=?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * Runs a SELECT and returns its first row, or null when it has none. Any other statement
	 * (UPDATE, DELETE) is executed and null is returned.
	 */
	public DbModel findDbModelBySQL(String sql) {
		if (!isQuery(sql)) {
			db.execSQL(sql);
			return null;
		}
		DbModel model = null;
		Cursor cursor = db.rawQuery(sql, null);
		try {
			if (cursor.moveToFirst()) {
				model = new DbModel(cursor);
			}
		} finally {
			cursor.close();
		}
		return model;
	}

	/**
	 * Runs a SELECT and returns all its rows; the list is empty, never null, when there are none.
	 */
	public List<DbModel> findDbModelListBySQL(String sql) {
		List<DbModel> models = new ArrayList<DbModel>();
		Cursor cursor = db.rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				models.add(new DbModel(cursor));
			}
		} finally {
			cursor.close();
		}
		return models;
	}

	private static boolean isQuery(String sql) {
		return sql.trim().regionMatches(true, 0, "select", 0, 6);
	}

	private void checkTable(Class<?> clazz) {
		String table = getTableName(clazz);
		Field idField = getIdField(clazz);
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
		boolean first = true;
		for (Field field : getColumnFields(clazz)) {
			if (!first)
				sql.append(", ");
			first = false;
			sql.append('"').append(field.getName()).append("\" ");
			if (field.equals(idField))
				sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
			else
				sql.append(getColumnType(field.getType()));
		}
		sql.append(")");
		db.execSQL(sql.toString());
	}

	private static String getTableName(Class<?> clazz) {
		Table table = clazz.getAnnotation(Table.class);
		return table != null ? table.name() : clazz.getSimpleName();
	}

	private static List<Field> getColumnFields(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : clazz.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	private static Field getIdField(Class<?> clazz) {
		Field named = null;
		for (Field field : getColumnFields(clazz)) {
			if (field.isAnnotationPresent(Id.class))
				return field;
			if (field.getName().equals("id"))
				named = field;
		}
		return named;
	}

	private static String getColumnType(Class<?> type) {
		if (type == int.class || type == Integer.class || type == long.class
				|| type == Long.class || type == boolean.class || type == Boolean.class)
			return "INTEGER";
		return "TEXT";
	}

	private static ContentValues toContentValues(Object entity) {
		Class<?> clazz = entity.getClass();
		Field idField = getIdField(clazz);
		ContentValues values = new ContentValues();
		for (Field field : getColumnFields(clazz)) {
			if (field.equals(idField))
				continue;
			String column = field.getName();
			Object value = readField(field, entity);
			if (value == null)
				values.putNull(column);
			else if (value instanceof Boolean)
				values.put(column, ((Boolean) value) ? 1 : 0);
			else if (value instanceof Integer)
				values.put(column, (Integer) value);
			else if (value instanceof Long)
				values.put(column, (Long) value);
			else
				values.put(column, value.toString());
		}
		return values;
	}

	private static Object readField(Field field, Object entity) {
		try {
			return field.get(entity);
		} catch (IllegalAccessException e) {
			throw new SQLiteException("cannot read field " + field.getName() + ": " + e);
		}
	}
}
