// Stand-in for the xUtils 2 class of this name, written from this project's callers:
// thrown by every DbUtils operation.
package com.lidroid.xutils.exception;

public class DbException extends Exception {

	private static final long serialVersionUID = 1L;

	public DbException(String message) {
		super(message);
	}

	public DbException(String message, Throwable cause) {
		super(message, cause);
	}
}
