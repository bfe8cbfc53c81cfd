package com.veltazo.reader.service;

/**
 * Events of one apk download (DownloadApkThread), keyed by its url.
 */
public interface DownloadApkListener {
	public void onDownloadStart(String url, String title);

	public void onProgressUpdate(String url, String title, int current, int total);

	public void onDownloadFinish(String url, String filePath);

	public void onDownloadError(String url, String title);
}
