package com.veltazo.reader.data;

import android.content.Context;

import com.veltazo.reader.app.ProApplication;
import com.veltazo.reader.constants.Constants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Where the content server is, and the URLs of its API and web pages.
 *
 * The host is read once from the system property "reader.host" ("host:port"), defaulting to
 * Constants.WEB_HOST. Every URL carries the same client parameters (udid, version, os), with no
 * time or nonce, so one path always gives the same URL; DataService names its cache files after
 * the URL and relies on that.
 */
public class DataUtil {

	private static final String HOST = System.getProperty("reader.host", Constants.WEB_HOST);

	/** scheme://host[:port] of the API, without a trailing slash. */
	public static final String NOVEL_HOST = Constants.WEB_SCHEME + "://" + HOST;

	/** scheme://host[:port] of the web pages shown in WebViews. */
	public static final String WEBVIEW_HOST = Constants.WEB_SCHEME + "://" + HOST;

	/**
	 * NOVEL_HOST + path + "&" + the client parameters; the path already has a query
	 * ("/api/bookapp/cover.m?gid=1").
	 */
	public static String buildUrl(String path) {
		return buildUrl(path, true);
	}

	/**
	 * With hasQuery false the path has no query yet, so the client parameters start one with "?";
	 * the result always ends in a query, to which a caller may append "&name=value".
	 */
	public static String buildUrl(String path, boolean hasQuery) {
		return NOVEL_HOST + path + (hasQuery ? "&" : "?") + commonParams();
	}

	/**
	 * A web page's url with the client parameters added, after "?" or "&" as the url needs.
	 */
	public static String genWebUrl(Context context, String url) {
		return url + (url.indexOf('?') < 0 ? "?" : "&") + commonParams();
	}

	private static String commonParams() {
		return "udid=" + encode(ProApplication.getUdid()) + "&version=" + ProApplication.versionCode
				+ "&os=android";
	}

	private static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
