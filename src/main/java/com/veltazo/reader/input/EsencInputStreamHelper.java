/*
 * Chooses a decoding wrapper for a response stream from its content-encoding value, and inverts
 * byte arrays in place.
 */
package com.veltazo.reader.input;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

public class EsencInputStreamHelper {

	public static byte[] encrypt(byte[] bytes) {

		for (int i = 0; i < bytes.length; i++) {
			// XOR with 0xFF flips every bit of the caller's own array, so running it twice
			// restores the input.
			bytes[i] = (byte) (bytes[i] ^ 0xFF);
		}
		return bytes;
	}

	public static InputStream getInputStream(String contentEncoding, InputStream inputStream) throws IOException {

		InputStream result = inputStream;

		if (!TextUtils.isEmpty(contentEncoding)) {
			// Tested before the single-encoding cases, since a value holding both would otherwise
			// take the gzip-only branch; an empty or unmatched value returns the stream unwrapped.
			if (contentEncoding.contains("gzip") && contentEncoding.contains("esenc")) {
				result = new EsencGzipInputStream(inputStream);
			} else if (contentEncoding.contains("gzip")) {
				result = new MultiMemberGZIPInputStream(inputStream);
			} else if (contentEncoding.contains("esenc")) {
				result = new EsencInputStream(inputStream);
			}
		}

		return result;
	}
}
