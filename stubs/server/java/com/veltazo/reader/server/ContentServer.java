/*
 * Stand-in, not the real content server: the replacement (stubs/server) for the server that the
 * app's data layer calls. A small HTTP server on the JDK's com.sun.net.httpserver that answers
 * /api/bookapp/NAME.m with JSON computed by its Store (GET query and POST form alike, UTF-8, gzip
 * when asked, HTTP 200 also for application-level failures), and serves the web pages the app's
 * WebViews load (/v12/...), the source sites' chapter pages (/site/...), the game centre's list page
 * (/lite/list) with its games' packages, and one placeholder image (cover.png) for every cover and
 * avatar URL (/img/...).
 *
 * By hand: ContentServer PORT [catalogue.json]; the app then needs -Dreader.host=127.0.0.1:PORT
 * (and -Dreader.game=127.0.0.1:PORT for the game centre).
 * Tests: startForTests() starts it once per JVM on a free port and sets reader.host and reader.game.
 */
package com.veltazo.reader.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ContentServer implements HttpHandler {

	/** The seed catalogue: read from this path when it exists, else from the class path. */
	public static final String DATA = "stubs/server/data/catalogue.json";
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	final Store store;

	ContentServer(Store store) {
		this.store = store;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		start(new InetSocketAddress(port), args.length > 1 ? args[1] : DATA);
		System.out.println("content server: http://127.0.0.1:" + port + "/  (run the app with -Dreader.host=127.0.0.1:" + port + " -Dreader.game=127.0.0.1:" + port + ")");
	}

	public static HttpServer start(InetSocketAddress address, String dataFile) throws IOException {
		InputStream in = new File(dataFile).exists() ? new FileInputStream(dataFile) : ContentServer.class.getResourceAsStream("/catalogue.json");
		Store store;
		try (InputStreamReader reader = new InputStreamReader(in, UTF_8)) {
			store = new Store(reader);
		}
		HttpServer server = HttpServer.create(address, 0);
		server.createContext("/", new ContentServer(store));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	/**
	 * Starts the server once per JVM on a free loopback port (class loaders of test sandboxes share
	 * it through a system property) and points the app and its game centre at it: reader.host =
	 * reader.game = "127.0.0.1:PORT".
	 */
	public static synchronized String startForTests() throws IOException {
		String host = System.getProperty("reader.server");
		if (host == null) {
			HttpServer server = start(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), DATA);
			host = "127.0.0.1:" + server.getAddress().getPort();
			System.setProperty("reader.server", host);
		}
		System.setProperty("reader.host", host);
		System.setProperty("reader.game", host);
		return host;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> params = new HashMap<String, String>();
			parse(exchange.getRequestURI().getRawQuery(), params);
			if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
				parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8), params);
			}
			String path = exchange.getRequestURI().getPath(), host = exchange.getRequestHeaders().getFirst("Host");
			if (Boolean.getBoolean("reader.server.down")) { // set by a test that reads offline
				send(exchange, 503, "text/plain; charset=utf-8", "down");
				return;
			}
			if (path.startsWith("/redirect/down/")) { // a download link that redirects to its file, as the game centre's do
				exchange.getResponseHeaders().set("Location", path.substring("/redirect/down".length()));
				send(exchange, 302, "text/plain; charset=utf-8", "");
				return;
			}
			if (path.startsWith("/img/")) { // every cover and avatar the store names: one placeholder image
				try (InputStream image = ContentServer.class.getResourceAsStream("/cover.png")) {
					send(exchange, 200, "image/png", image.readAllBytes());
				}
				return;
			}
			Object reply;
			synchronized (store) {
				store.base = "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
				reply = path.startsWith("/api/bookapp/") && path.endsWith(".m")
						? store.api(path.substring("/api/bookapp/".length(), path.length() - 2), params)
						: store.html(path, params);
			}
			if (reply == null) {
				send(exchange, 404, "text/plain; charset=utf-8", "not found: " + path);
			} else if (reply instanceof String) {
				send(exchange, 200, "text/html; charset=utf-8", (String) reply);
			} else {
				send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(reply));
			}
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	/** The body (text as UTF-8), gzip-encoded when the request accepts gzip. */
	static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		send(exchange, status, type, text.getBytes(UTF_8));
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
				gzip.write(body);
			}
			body = zipped.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** name=value pairs joined by '&', URL-decoded as UTF-8; a value that is not valid %-encoding is kept as sent. */
	static void parse(String query, Map<String, String> params) {
		if (query == null || query.isEmpty()) return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				value = URLDecoder.decode(value, UTF_8);
			} catch (IllegalArgumentException e) {
				// a raw value such as an unencoded '%' stays as it came
			}
			params.put(URLDecoder.decode(name, UTF_8), value);
		}
	}
}
