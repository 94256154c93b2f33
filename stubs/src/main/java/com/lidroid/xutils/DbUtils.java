// Stand-in for the xUtils 2 class of this name, written from this project's callers.
// One SQLite file (xUtils.db); a table per entity class (its simple name), a column per
// non-static, non-transient declared field, the @Id field as INTEGER PRIMARY KEY AUTOINCREMENT.
// Tables are made on first use; every value is bound as a parameter.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbUtils {

	private static final String TAG = "DbUtils";
	private static final String DB_NAME = "xUtils.db";

	private final SQLiteDatabase db;
	private final Map<Class<?>, Table> tables = new HashMap<Class<?>, Table>();
	private boolean debug;

	private DbUtils(SQLiteDatabase db) {
		this.db = db;
	}

	public static DbUtils create(Context context) {
		return new DbUtils(context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null));
	}

	/** true: every SQL statement is logged. */
	public void configDebug(boolean debug) {
		this.debug = debug;
	}

	public synchronized <T> T findFirst(Selector selector) throws DbException {
		List<T> rows = query(selector, true);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public <T> T findFirst(Class<T> entityType) throws DbException {
		return findFirst(Selector.from(entityType));
	}

	public synchronized <T> List<T> findAll(Selector selector) throws DbException {
		return query(selector, false);
	}

	/** Inserts a new row (the id is always generated) and writes the new id into the @Id field. */
	public synchronized void save(Object entity) throws DbException {
		Table t = table(entity.getClass());
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> args = new ArrayList<Object>();
		for (Field f : t.columns) {
			if (f == t.id) {
				continue;
			}
			if (args.size() > 0) {
				names.append(',');
				marks.append(',');
			}
			names.append(quote(f.getName()));
			marks.append('?');
			args.add(get(f, entity));
		}
		String sql = args.isEmpty()
				? "INSERT INTO " + quote(t.name) + " DEFAULT VALUES"
				: "INSERT INTO " + quote(t.name) + " (" + names + ") VALUES (" + marks + ")";
		try {
			SQLiteStatement st = statement(sql, args);
			long rowId;
			try {
				rowId = st.executeInsert();
			} finally {
				st.close();
			}
			if (rowId == -1) {
				throw new DbException("insert into " + t.name + " failed");
			}
			if (t.id != null) {
				// Writing the generated id back into the entity is what xUtils does in
				// saveBindingId; its plain save leaves the id field untouched.
				setId(t.id, entity, rowId);
			}
		} catch (SQLException e) {
			throw new DbException(e.getMessage(), e);
		}
	}

	/** Updates every column of the row with this entity's id. */
	public synchronized void update(Object entity) throws DbException {
		Table t = table(entity.getClass());
		Field id = requireId(t);
		StringBuilder sets = new StringBuilder();
		List<Object> args = new ArrayList<Object>();
		for (Field f : t.columns) {
			if (f == id) {
				continue;
			}
			if (args.size() > 0) {
				sets.append(',');
			}
			sets.append(quote(f.getName())).append("=?");
			args.add(get(f, entity));
		}
		if (args.isEmpty()) {
			return;
		}
		args.add(get(id, entity));
		execute("UPDATE " + quote(t.name) + " SET " + sets + " WHERE " + quote(id.getName()) + "=?", args);
	}

	/** Deletes the row with this entity's id; null is ignored. */
	public synchronized void delete(Object entity) throws DbException {
		if (entity == null) {
			return;
		}
		Table t = table(entity.getClass());
		Field id = requireId(t);
		List<Object> args = new ArrayList<Object>();
		args.add(get(id, entity));
		execute("DELETE FROM " + quote(t.name) + " WHERE " + quote(id.getName()) + "=?", args);
	}

	public synchronized void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
		Table t = table(entityType);
		List<Object> args = new ArrayList<Object>();
		execute("DELETE FROM " + quote(t.name) + where(t, whereBuilder, args), args);
	}

	public synchronized void deleteAll(Class<?> entityType) throws DbException {
		Table t = table(entityType);
		execute("DELETE FROM " + quote(t.name), new ArrayList<Object>());
	}

	public synchronized long count(Class<?> entityType) throws DbException {
		Table t = table(entityType);
		try {
			SQLiteStatement st = statement("SELECT COUNT(*) FROM " + quote(t.name), new ArrayList<Object>());
			try {
				return st.simpleQueryForLong();
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			throw new DbException(e.getMessage(), e);
		}
	}

	// ---- internals ----

	private static final class Table {
		final Class<?> type;
		final String name;
		final List<Field> columns = new ArrayList<Field>();
		Field id; // null when the class has none

		Table(Class<?> type) {
			this.type = type;
			this.name = type.getSimpleName();
		}
	}

	private Table table(Class<?> type) throws DbException {
		Table t = tables.get(type);
		if (t != null) {
			return t;
		}
		t = new Table(type);
		Field named = null;
		for (Field f : type.getDeclaredFields()) {
			int mod = f.getModifiers();
			if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
				continue;
			}
			// Field types other than int, long, their wrappers and String make this stub throw,
			// unlike xUtils, which also stores types such as boolean, floating point and Date
			// through its column converters.
			if (sqlType(f.getType()) == null) {
				throw new DbException("field " + type.getName() + "." + f.getName() + " has an unsupported type "
						+ f.getType().getName());
			}
			f.setAccessible(true);
			t.columns.add(f);
			if (t.id == null && f.isAnnotationPresent(Id.class)) {
				t.id = f;
			}
			if (named == null && f.getName().equalsIgnoreCase("id")) {
				named = f;
			}
		}
		if (t.id == null) {
			t.id = named;
		}
		if (t.columns.isEmpty()) {
			throw new DbException(type.getName() + " has no fields to store");
		}
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(t.name)).append(" (");
		for (int i = 0; i < t.columns.size(); i++) {
			Field f = t.columns.get(i);
			if (i > 0) {
				sql.append(", ");
			}
			sql.append(quote(f.getName())).append(' ');
			sql.append(f == t.id ? "INTEGER PRIMARY KEY AUTOINCREMENT" : sqlType(f.getType()));
		}
		sql.append(')');
		execute(sql.toString(), new ArrayList<Object>());
		tables.put(type, t);
		return t;
	}

	private static String sqlType(Class<?> c) {
		if (c == int.class || c == Integer.class || c == long.class || c == Long.class) {
			return "INTEGER";
		}
		if (c == String.class) {
			return "TEXT";
		}
		return null;
	}

	private static Field requireId(Table t) throws DbException {
		if (t.id == null) {
			throw new DbException(t.type.getName() + " has no @Id field");
		}
		return t.id;
	}

	/** Double-quoted identifier (column and table names only; values are always bound). */
	private static String quote(String name) {
		return '"' + name.replace("\"", "\"\"") + '"';
	}

	/** The declared field name matching columnName (case-insensitive, like SQLite). */
	private static String column(Table t, String columnName) throws DbException {
		if (columnName != null) {
			for (Field f : t.columns) {
				if (f.getName().equalsIgnoreCase(columnName.trim())) {
					return f.getName();
				}
			}
		}
		throw new DbException("no column \"" + columnName + "\" in " + t.name);
	}

	/** " WHERE ..." (or "" for no condition), adding the bound value to args. */
	private static String where(Table t, WhereBuilder w, List<Object> args) throws DbException {
		if (w == null) {
			return "";
		}
		String col = quote(column(t, w.getColumnName()));
		// Only "=" with a single condition is accepted here, unlike the xUtils WhereBuilder, which
		// also takes operators such as "<", ">", "like" and "in" and chains conditions with
		// and/or.
		if (!"=".equals(w.getOperator())) {
			throw new DbException("unsupported operator \"" + w.getOperator() + "\"");
		}
		args.add(w.getValue());
		return " WHERE " + col + " = ?";
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> query(Selector selector, boolean firstOnly) throws DbException {
		Table t = table(selector.getEntityType());
		List<Object> args = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(quote(t.name));
		sql.append(where(t, selector.getWhereBuilder(), args));
		String order = selector.getOrderBy();
		if (order != null) {
			String col = order.trim().isEmpty() ? requireId(t).getName() : column(t, order);
			sql.append(" ORDER BY ").append(quote(col)).append(selector.isOrderDesc() ? " DESC" : " ASC");
		}
		if (firstOnly) {
			sql.append(" LIMIT 1");
		}
		String[] bound = new String[args.size()];
		for (int i = 0; i < bound.length; i++) {
			bound[i] = String.valueOf(args.get(i));
		}
		log(sql.toString());
		List<T> rows = new ArrayList<T>();
		try {
			Cursor c = db.rawQuery(sql.toString(), bound);
			try {
				while (c.moveToNext()) {
					rows.add((T) read(t, c));
				}
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			throw new DbException(e.getMessage(), e);
		}
		return rows;
	}

	private static Object read(Table t, Cursor c) throws DbException {
		Object entity;
		try {
			Constructor<?> ctor = t.type.getDeclaredConstructor();
			ctor.setAccessible(true);
			entity = ctor.newInstance();
		} catch (Exception e) {
			throw new DbException(t.type.getName() + " needs a no-argument constructor", e);
		}
		for (Field f : t.columns) {
			int i = c.getColumnIndex(f.getName());
			if (i < 0 || c.isNull(i)) {
				continue;
			}
			Class<?> type = f.getType();
			Object value;
			if (type == int.class || type == Integer.class) {
				value = c.getInt(i);
			} else if (type == long.class || type == Long.class) {
				value = c.getLong(i);
			} else {
				value = c.getString(i);
			}
			try {
				f.set(entity, value);
			} catch (IllegalAccessException e) {
				throw new DbException("cannot set " + f, e);
			}
		}
		return entity;
	}

	private static Object get(Field f, Object entity) throws DbException {
		try {
			return f.get(entity);
		} catch (IllegalAccessException e) {
			throw new DbException("cannot read " + f, e);
		}
	}

	private static void setId(Field id, Object entity, long rowId) throws DbException {
		Class<?> type = id.getType();
		try {
			if (type == int.class || type == Integer.class) {
				id.set(entity, (int) rowId);
			} else if (type == long.class || type == Long.class) {
				id.set(entity, rowId);
			}
		} catch (IllegalAccessException e) {
			throw new DbException("cannot set " + id, e);
		}
	}

	private SQLiteStatement statement(String sql, List<Object> args) {
		log(sql);
		SQLiteStatement st = db.compileStatement(sql);
		for (int i = 0; i < args.size(); i++) {
			Object v = args.get(i);
			int index = i + 1;
			if (v == null) {
				st.bindNull(index);
			} else if (v instanceof Number) {
				st.bindLong(index, ((Number) v).longValue());
			} else {
				st.bindString(index, v.toString());
			}
		}
		return st;
	}

	private void execute(String sql, List<Object> args) throws DbException {
		try {
			SQLiteStatement st = statement(sql, args);
			try {
				st.execute();
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			throw new DbException(e.getMessage(), e);
		}
	}

	private void log(String sql) {
		if (debug) {
			Log.d(TAG, sql);
		}
	}
}
