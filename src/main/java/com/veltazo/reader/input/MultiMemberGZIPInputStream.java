package com.veltazo.reader.input;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

/**
 * Reads a gzip body that may hold several gzip members one after another, and returns all of them
 * as one stream. After each member's trailer it goes on whenever more bytes follow, whether or not
 * they have arrived yet (the platform stream stops when available() is 0 at a member boundary,
 * which a network body often reports).
 */
public class MultiMemberGZIPInputStream extends GZIPInputStream {

	private static final int BUFFER_SIZE = 8192;

	private final PushbackInputStream pin;

	private boolean end = false;

	public MultiMemberGZIPInputStream(InputStream in) throws IOException {
		super(new PushbackInputStream(in, BUFFER_SIZE), BUFFER_SIZE);
		pin = (PushbackInputStream) this.in;
	}

	@Override
	public int read(byte[] b, int off, int count) throws IOException {
		if (end) {
			return -1;
		}
		if (count == 0) {
			return 0;
		}
		while (true) {
			int n;
			try {
				n = inf.inflate(b, off, count);
			} catch (DataFormatException e) {
				throw new ZipException(e.getMessage());
			}
			if (n > 0) {
				crc.update(b, off, n);
				return n;
			}
			if (inf.finished() || inf.needsDictionary()) {
				if (!nextMember()) {
					end = true;
					return -1;
				}
			} else if (inf.needsInput()) {
				fill();
			}
		}
	}

	@Override
	public int available() throws IOException {
		return end ? 0 : 1;
	}

	/**
	 * Checks the trailer of the member just read, then starts the next one if any byte follows.
	 */
	private boolean nextMember() throws IOException {
		int remaining = inf.getRemaining();
		if (remaining > 0) {
			pin.unread(buf, len - remaining, remaining);
		}
		long crcValue = readInt();
		long size = readInt();
		if (crcValue != crc.getValue() || size != (inf.getBytesWritten() & 0xffffffffL)) {
			throw new ZipException("Corrupt GZIP trailer");
		}
		int next = pin.read();
		if (next == -1) {
			return false;
		}
		pin.unread(next);
		inf.reset();
		crc.reset();
		readHeader();
		return true;
	}

	private void readHeader() throws IOException {
		if (readByte() != 0x1f || readByte() != 0x8b) {
			throw new ZipException("Not in GZIP format");
		}
		if (readByte() != Deflater.DEFLATED) {
			throw new ZipException("Unsupported compression method");
		}
		int flags = readByte();
		skipBytes(6); // mtime, xfl, os
		if ((flags & 4) != 0) { // FEXTRA
			skipBytes(readByte() | (readByte() << 8));
		}
		if ((flags & 8) != 0) { // FNAME
			while (readByte() != 0) {
			}
		}
		if ((flags & 16) != 0) { // FCOMMENT
			while (readByte() != 0) {
			}
		}
		if ((flags & 2) != 0) { // FHCRC
			skipBytes(2);
		}
	}

	private long readInt() throws IOException {
		long value = 0;
		for (int i = 0; i < 4; i++) {
			value |= ((long) readByte()) << (8 * i);
		}
		return value;
	}

	private void skipBytes(int n) throws IOException {
		for (int i = 0; i < n; i++) {
			readByte();
		}
	}

	private int readByte() throws IOException {
		int b = pin.read();
		if (b == -1) {
			throw new EOFException();
		}
		return b;
	}
}
