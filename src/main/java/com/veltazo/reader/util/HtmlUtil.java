package com.veltazo.reader.util;

import android.text.TextUtils;

import com.veltazo.reader.input.EsencInputStreamHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a chapter page from its source site and cuts the chapter text out of it with the site's
 * pattern.
 *
 * A site pattern is a Java regular expression (matched case-insensitively, "." matching line
 * breaks). Group 1 of the first match, or the whole match when the pattern has no group, is the
 * chapter's HTML. That HTML becomes plain text: br, p and div tags end a line, other tags are
 * dropped, entities are decoded, each line is trimmed and empty lines are left out.
 */
public class HtmlUtil {

	private static final String TAG = "HtmlUtil";

	private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*[\"']?([\\w.:-]+)",
			Pattern.CASE_INSENSITIVE);

	/**
	 * The page as text, or null on any failure. The charset is taken from the Content-Type header,
	 * else from the page's meta tag, else UTF-8.
	 */
	public static String readURL(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(HttpUtils.TIMEOUT);
			conn.setReadTimeout(HttpUtils.TIMEOUT);
			conn.setRequestProperty("Accept-Encoding", "gzip");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = EsencInputStreamHelper.getInputStream(conn.getContentEncoding(),
					conn.getInputStream());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			byte[] body = out.toByteArray();
			String charset = findCharset(conn.getContentType());
			if (charset == null) {
				charset = findCharset(new String(body, 0, Math.min(body.length, 2048), "ISO-8859-1"));
			}
			if (charset == null || !Charset.isSupported(charset)) {
				charset = "UTF-8";
			}
			return new String(body, charset);
		} catch (Exception e) {
			AppLog.e(TAG, "readURL " + url + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The chapter text cut out of source with pattern; null when the pattern is empty or invalid,
	 * or does not match.
	 */
	public static String replace(String source, String pattern) {
		if (TextUtils.isEmpty(source) || TextUtils.isEmpty(pattern)) {
			return null;
		}
		Matcher m;
		try {
			m = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(source);
		} catch (Exception e) {
			AppLog.e(TAG, "bad pattern " + pattern + ": " + e);
			return null;
		}
		if (!m.find()) {
			return null;
		}
		String html = m.groupCount() > 0 ? m.group(1) : m.group();
		if (html == null) {
			return null;
		}
		String text = html.replaceAll("(?i)<\\s*(br|/p|p|/div|div)\\b[^>]*>", "\n")
				.replaceAll("<[^>]*>", "");
		text = text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
		StringBuilder sb = new StringBuilder();
		for (String line : text.split("\n")) {
			line = line.trim();
			if (line.length() > 0) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(line);
			}
		}
		return sb.toString();
	}

	private static String findCharset(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = CHARSET.matcher(text);
		return m.find() ? m.group(1) : null;
	}
}
