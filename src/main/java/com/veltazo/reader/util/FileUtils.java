package com.veltazo.reader.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

/**
 * File helpers for the cache.
 */
public class FileUtils {

	/**
	 * Writes obj with Java serialization to fileName, creating its folder. A failure is only
	 * logged; the cache then simply stays empty.
	 */
	public static void serialize(String fileName, Object obj) {
		File parent = new File(fileName).getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(fileName));
			out.writeObject(obj);
		} catch (Exception e) {
			AppLog.e("FileUtils", "serialize " + fileName + ": " + e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
