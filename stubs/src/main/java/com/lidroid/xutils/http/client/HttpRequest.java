// Stand-in for the xUtils 2 class of this name, written from this project's callers:
// only its HttpMethod enum is used.
package com.lidroid.xutils.http.client;

public final class HttpRequest {

	private HttpRequest() {
	}

	public enum HttpMethod {
		GET, POST
	}
}
