/*
 * Reads look in memory first, then on disk, and a disk hit is decoded, put back in memory and has
 * its file time set to now, so trimDisk's oldest-first order works as least recently used.
 * putBitmap writes to memory and to a PNG file, then trims the folder. init must run before either
 * call, since the memory cache, folder and loader are null until then.
 */
package com.veltazo.reader.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The image cache behind the app's Volley ImageLoader. Bitmaps are kept in memory and written as
 * files into the folder given to init; that folder is kept under the given size by deleting the
 * least recently used files first.
 */
public class ImageCacheManager implements ImageLoader.ImageCache {

	public enum ImageCacheType {
		/** Memory and disk. */
		COMPLEX
	}

	/**
	 * One shared instance, made when the class loads; init fills its fields later.
	 */
	private static ImageCacheManager mInstance = new ImageCacheManager();

	private LruCache<String, Bitmap> mMemoryCache;
	private File mDiskDir;
	private long mDiskBytes;
	private ImageLoader mImageLoader;

	public static ImageCacheManager getInstance() {
		return mInstance;
	}

	/** Needs RequestManager.init first. */
	public void init(Context context, String dir, int diskBytes, ImageCacheType type) {
		mDiskDir = new File(dir);
		mDiskDir.mkdirs();
		mDiskBytes = diskBytes;
		// an eighth of the heap for decoded bitmaps
		mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Counting bytes makes the limit above a byte count, e.g. a 256 MB heap gives a 32
				// MB memory cache.
				return value.getByteCount();
			}
		};
		mImageLoader = new ImageLoader(RequestManager.getRequestQueue(), this);
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	@Override
	public Bitmap getBitmap(String key) {
		Bitmap bitmap = mMemoryCache.get(key);
		if (bitmap == null) {
			File file = diskFile(key);
			if (file.isFile()) {
				bitmap = BitmapFactory.decodeFile(file.getPath());
				if (bitmap != null) {
					// Refreshing the file time keeps a file that was just read from being among
					// the first deleted by trimDisk.
					file.setLastModified(System.currentTimeMillis());
					mMemoryCache.put(key, bitmap);
				}
			}
		}
		return bitmap;
	}

	@Override
	public void putBitmap(String key, Bitmap bitmap) {
		mMemoryCache.put(key, bitmap);
		File file = diskFile(key);
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// A failed write removes the file, so no partly written image is left to be decoded
			// later.
			file.delete();
		}
		trimDisk();
	}

	private File diskFile(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			// The name is the key's MD5 as unsigned hex; leading zeros are dropped, so a name can
			// be shorter than 32 characters.
			return new File(mDiskDir, new BigInteger(1, digest).toString(16));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void trimDisk() {
		File[] files = mDiskDir.listFiles();
		if (files == null) {
			return;
		}
		long total = 0;
		for (File f : files) {
			total += f.length();
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
			}
		});
		// Files go oldest first until the total fits, e.g. limit 10 MB and 12 MB stored, oldest 3
		// MB: one delete leaves 9 MB and the loop stops. The file just written is newest, so it
		// goes last.
		for (int i = 0; total > mDiskBytes && i < files.length; i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}
}
