// Stand-in for the xUtils 2 class of this name, written from this project's callers:
// from(entity class), one where(...) condition and one orderBy(...); DbUtils runs it.
package com.lidroid.xutils.db.sqlite;

public class Selector {

	private final Class<?> entityType;
	private WhereBuilder where;
	private String orderBy; // null: no ORDER BY; blank: the id column
	private boolean orderDesc;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String columnName, String op, Object value) {
		where = WhereBuilder.b(columnName, op, value);
		return this;
	}

	/** A blank column name orders by the id column. */
	public Selector orderBy(String columnName, boolean desc) {
		orderBy = columnName == null ? "" : columnName;
		orderDesc = desc;
		return this;
	}

	// Read by DbUtils.

	public Class<?> getEntityType() {
		return entityType;
	}

	public WhereBuilder getWhereBuilder() {
		return where;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public boolean isOrderDesc() {
		return orderDesc;
	}
}
