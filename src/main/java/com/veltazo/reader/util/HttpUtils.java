package com.veltazo.reader.util;

import com.veltazo.reader.input.EsencInputStreamHelper;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * HTTP transport of the data layer. The API calls return the decoded body: the reply's
 * Content-Encoding (gzip, esenc or both) is undone by EsencInputStreamHelper. A connection
 * failure or a status other than 200 throws IOException. The download calls hand back the raw
 * response.
 */
public class HttpUtils {

	private static final String TAG = "HttpUtils";

	/** Connect and read timeout, ms. */
	static final int TIMEOUT = 30 * 1000;

	private static final String CHARSET = "UTF-8";

	/**
	 * GET of the url as given (its query is already encoded by the caller).
	 */
	public static InputStream getZIPInputStreamAndThrow(String url) throws IOException {
		HttpURLConnection conn = open(url, "GET");
		conn.setRequestProperty("Accept-Encoding", "gzip");
		return decodedBody(conn);
	}

	/**
	 * POST of form, encoded as application/x-www-form-urlencoded in UTF-8; the url's own query is
	 * sent as it is.
	 */
	public static InputStream postZIPOrThrow(String url, List<NameValuePair> form) throws IOException {
		StringBuilder body = new StringBuilder();
		if (form != null) {
			for (NameValuePair pair : form) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(pair.getName(), CHARSET)).append('=');
				if (pair.getValue() != null) {
					body.append(URLEncoder.encode(pair.getValue(), CHARSET));
				}
			}
		}
		HttpURLConnection conn = open(url, "POST");
		conn.setRequestProperty("Accept-Encoding", "gzip");
		send(conn, "application/x-www-form-urlencoded; charset=UTF-8", body.toString());
		return decodedBody(conn);
	}

	/**
	 * POST of a raw text body (the app-store update query).
	 */
	public static InputStream postBaiduUpdate(String url, String body) throws IOException {
		HttpURLConnection conn = open(url, "POST");
		conn.setRequestProperty("Accept-Encoding", "gzip");
		send(conn, "text/plain; charset=UTF-8", body == null ? "" : body);
		return decodedBody(conn);
	}

	/**
	 * GET of a file (an APK); the entity holds the body as sent, with its length.
	 */
	public static HttpResponse getGzipEntityAndThrow(String url) throws IOException {
		return response(open(url, "GET"));
	}

	public static HttpResponse getBaiduGzipEntityAndThrow(String url) throws IOException {
		return response(open(url, "GET"));
	}

	/**
	 * The same download as getBaiduGzipEntityAndThrow, asked for with an empty POST.
	 */
	public static HttpResponse postBaiduGzipEntity(String url) throws IOException {
		HttpURLConnection conn = open(url, "POST");
		send(conn, "application/x-www-form-urlencoded", "");
		return response(conn);
	}

	private static HttpURLConnection open(String url, String method) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestMethod(method);
		return conn;
	}

	private static void send(HttpURLConnection conn, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(CHARSET);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", contentType);
		conn.setFixedLengthStreamingMode(bytes.length);
		OutputStream out = conn.getOutputStream();
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}

	private static void checkStatus(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("HTTP " + code + " for " + conn.getURL());
		}
	}

	private static InputStream decodedBody(HttpURLConnection conn) throws IOException {
		checkStatus(conn);
		AppLog.d(TAG, conn.getRequestMethod() + " " + conn.getURL() + " -> " + conn.getContentEncoding());
		return EsencInputStreamHelper.getInputStream(conn.getContentEncoding(), conn.getInputStream());
	}

	private static HttpResponse response(HttpURLConnection conn) throws IOException {
		checkStatus(conn);
		BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1,
				conn.getResponseCode(), conn.getResponseMessage()));
		InputStreamEntity entity = new InputStreamEntity(conn.getInputStream(), conn.getContentLength());
		entity.setContentType(conn.getContentType());
		response.setEntity(entity);
		return response;
	}
}
