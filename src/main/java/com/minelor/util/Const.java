/*
 * Builds the server base URL from the minelor.api.url system property, with a default, and derives
 * the version endpoint from it.
 */
package com.minelor.util;

public class Const {
    public static final String url = System.getProperty("minelor.api.url", "https://api.service.example");
    public static final String url_base = url + "/";
    public static final String[] url_update = {url_base + "version"};
    public static final String url_key = "YOUR_URL_KEY";
}
