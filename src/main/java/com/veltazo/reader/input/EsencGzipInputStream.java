package com.veltazo.reader.input;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a body sent with Content-Encoding "gzip, esenc": the encodings are listed in the order
 * they were applied, so the bytes are inverted back first and then un-gzipped.
 */
public class EsencGzipInputStream extends MultiMemberGZIPInputStream {

	public EsencGzipInputStream(InputStream in) throws IOException {
		super(new EsencInputStream(in));
	}
}
