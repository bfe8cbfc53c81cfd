package com.veltazo.reader.input;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a body sent with Content-Encoding "esenc": every byte on the wire is inverted (XOR 0xFF),
 * as EsencInputStreamHelper.encrypt does, so each byte is inverted back as it is read.
 */
public class EsencInputStream extends FilterInputStream {

	public EsencInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		return b == -1 ? -1 : (b ^ 0xFF);
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		int n = super.read(buffer, offset, count);
		for (int i = 0; i < n; i++) {
			buffer[offset + i] = (byte) (buffer[offset + i] ^ 0xFF);
		}
		return n;
	}

	@Override
	public boolean markSupported() {
		return false;
	}
}
