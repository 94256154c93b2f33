// Stand-in for the xUtils 2 class of this name, written from this project's callers:
// carries the result (body text for send, the File for download).
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

	public final T result;

	ResponseInfo(T result) {
		this.result = result;
	}
}
