/*
 * Checks that EsencInputStreamHelper.getInputStream decodes a reply body according to its
 * Content-Encoding value. Each test builds an encoded body in memory, passes it in with the header
 * value, and reads the result back through read() to compare it with the original text. The cases
 * are gzip alone, esenc alone, the two combined, gzip members sent one after another over a slow
 * stream, and header values that must return the same stream untouched.
 */
package com.veltazo.reader.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/** Reply bodies decoded by their Content-Encoding through EsencInputStreamHelper. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResponseDecodingTest {

	/**
	 * The non-ASCII characters make the UTF-8 round trip matter: any decoder that dropped or split
	 * bytes of a multi-byte character would change the string.
	 */
	private static final String JSON = "{\"success\":true,\"hotWord\":\"雨巷书店,青云剑录\"}";

	@Test
	public void gzipEsencAndBothGiveThePlainBody() throws IOException {
		byte[] plain = JSON.getBytes(StandardCharsets.UTF_8);
		assertEquals(JSON, read(EsencInputStreamHelper.getInputStream("gzip", new ByteArrayInputStream(gzip(plain)))));
		// The clone keeps plain unchanged for the next assertion, whatever encrypt does with the
		// array it receives.
		assertEquals(JSON, read(EsencInputStreamHelper.getInputStream("esenc",
				new ByteArrayInputStream(EsencInputStreamHelper.encrypt(plain.clone())))));
		// gzip applied first, then esenc, as the header lists them
		assertEquals(JSON, read(EsencInputStreamHelper.getInputStream("gzip, esenc",
				new ByteArrayInputStream(EsencInputStreamHelper.encrypt(gzip(plain))))));
	}

	@Test
	public void gzipMembersSentOneAfterAnotherAreAllRead() throws IOException {
		byte[] first = gzip("{\"success\":true,".getBytes(StandardCharsets.UTF_8));
		byte[] second = gzip("\"items\":[]}".getBytes(StandardCharsets.UTF_8));
		byte[] body = new byte[first.length + second.length];
		System.arraycopy(first, 0, body, 0, first.length);
		System.arraycopy(second, 0, body, first.length, second.length);
		// a network body that has nothing buffered at the member boundary
		InputStream slow = new ByteArrayInputStream(body) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 7));
			}

			@Override
			public synchronized int available() {
				return 0;
			}
		};
		assertEquals("{\"success\":true,\"items\":[]}", read(EsencInputStreamHelper.getInputStream("gzip", slow)));
	}

	@Test
	public void noOrUnknownEncodingLeavesTheStreamAsItIs() throws IOException {
		InputStream in = new ByteArrayInputStream(JSON.getBytes(StandardCharsets.UTF_8));
		assertSame(in, EsencInputStreamHelper.getInputStream(null, in));
		assertSame(in, EsencInputStreamHelper.getInputStream("", in));
		assertSame(in, EsencInputStreamHelper.getInputStream("identity", in));
		assertEquals(JSON, read(in));
	}

	private static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(out);
		gz.write(data);
		gz.close();
		return out.toByteArray();
	}

	/**
	 * Reads in 5-byte chunks, so multi-byte characters and gzip member boundaries fall across
	 * separate reads. It then closes the stream it was given, which for the decoded cases is the
	 * helper's wrapper.
	 */
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[5];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
