// Stand-in for the xUtils 2 class of this name, written from this project's callers:
// one condition "column op value"; DbUtils turns it into SQL with the value bound.
package com.lidroid.xutils.db.sqlite;

public class WhereBuilder {

	private final String columnName;
	private final String op;
	private final Object value;

	private WhereBuilder(String columnName, String op, Object value) {
		this.columnName = columnName;
		this.op = op;
		this.value = value;
	}

	public static WhereBuilder b(String columnName, String op, Object value) {
		return new WhereBuilder(columnName, op, value);
	}

	// Read by DbUtils.

	public String getColumnName() {
		return columnName;
	}

	public String getOperator() {
		return op;
	}

	public Object getValue() {
		return value;
	}
}
