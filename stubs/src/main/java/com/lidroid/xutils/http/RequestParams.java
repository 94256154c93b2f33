// Stand-in for the xUtils 2 class of this name, written from this project's callers:
// query-string parameters, and body parameters (text or file) in the order added.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

	final List<Param> queryParams = new ArrayList<Param>();
	final List<Param> bodyParams = new ArrayList<Param>();

	public void addQueryStringParameter(String name, String value) {
		queryParams.add(new Param(name, value == null ? "" : value));
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new Param(name, value == null ? "" : value));
	}

	public void addBodyParameter(String name, File file) {
		if (file != null) {
			bodyParams.add(new Param(name, file));
		}
	}

	boolean hasFile() {
		for (Param p : bodyParams) {
			if (p.value instanceof File) {
				return true;
			}
		}
		return false;
	}

	static final class Param {
		final String name;
		final Object value; // a String or a File

		Param(String name, Object value) {
			this.name = name;
			this.value = value;
		}
	}
}
