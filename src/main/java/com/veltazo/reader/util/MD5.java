/*
 * Computes MD5 digests of a UTF-8 string, of a file read in 8 KB blocks, or of a package's first
 * signing certificate, and turns each into text with one shared hex routine.
 */
package com.veltazo.reader.util;

import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex text (safe as a file name).
 */
public class MD5 {

	/**
	 * Indexed by a 4-bit value 0..15 to give its hex digit.
	 */
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String encodeMD5String(String str) {
		try {
			// A null str throws NullPointerException from getBytes.
			return toHex(MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			// Java platforms are required to support MD5 and UTF-8, so these checked exceptions
			// are rethrown unchecked.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getFileMD5String(File file) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		// The stream is closed in finally even when a read fails; the IOException still reaches
		// the caller.
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				digest.update(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return toHex(digest.digest());
	}

	/**
	 * The MD5 digest of the package's first signing certificate (PackageManager.GET_SIGNATURES).
	 */
	public static byte[] getMd5(PackageInfo packageInfo) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
			digest.update(packageInfo.signatures[0].toByteArray());
		}
		return digest.digest();
	}

	/**
	 * The signature digest as the hex text sent as "signmd5".
	 */
	public static String creatSignInt(byte[] md5) {
		return toHex(md5);
	}

	private static String toHex(byte[] bytes) {
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask undoes sign extension: byte 0xA5 is -91, and -91 >> 4 is -6, masked to 10,
			// giving 'a'; the low nibble 5 gives '5'.
			out[2 * i] = HEX[(bytes[i] >> 4) & 0x0f];
			out[2 * i + 1] = HEX[bytes[i] & 0x0f];
		}
		return new String(out);
	}
}
