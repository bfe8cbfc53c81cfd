/*
 * Downloads an APK from the URL in the launching intent to the download directory on a background
 * thread, then offers to install it. The worker thread writes the shared fields size, hasRead,
 * index and downloading, and posts messages to the handler: what == 1 for progress and what == -1
 * for failure. The handler runs on the UI thread. It treats the download as complete when index is
 * at least 99 and the file on disk is exactly size bytes, and then shows a dialog whose positive
 * button calls setup. On failure it deletes the partial file, opens an error page if a browser can
 * take it, and finishes. The back key clears downloading, which stops the read loop after its
 * current chunk.
 */
package com.veltazo.reader.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltazo.reader.constants.Constants;
import com.veltazo.reader.service.ApkProvider;
import com.veltazo.reader.util.ATManager;
import com.veltazo.reader.util.HttpUtils;
import com.pelretor.book.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

@SuppressLint("HandlerLeak")
public class DownloadAPKActivity extends ActivityFrame {

	private Intent intent;
	private Context _context;
	private String apk_name;
	private String apk_url;
	private InputStream inputStream = null;
	public TextView appstart_view;
	private FileOutputStream outputStream = null;
	private HttpURLConnection connection = null;
	private File downloadFile;
	/**
	 * Replaced by the entity's content length before any reading starts; that length is -1 when
	 * the server sends none, a case handled after the loop.
	 */
	private int size = 1;// 用于表示最大的size，
	private long hasRead = 0;
	/**
	 * Whole percentage, 0 to 100, written by the worker thread and read by the handler when it
	 * handles a message, not when the message was sent.
	 */
	private int index = 0;
	private Message message = null;
	/**
	 * Shared stop flag, cleared by the back key, by completion and by failure; the worker loop
	 * breaks on it and the handler ignores progress messages once it is false.
	 */
	private boolean downloading = true;
	private ProgressBar progressBar = null;

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Because index and the file length are read at handling time, an earlier queued
			// message can already see the finished state; e.g. size 2048 after two 1024-byte reads
			// gives index 100 and length 2048, so the dialog appears.
			if (msg.what == 1 && downloading) {
				progressBar.setProgress(index);
				if (index >= 99 && downloading && downloadFile != null
						&& downloadFile.length() == size) {
					downloading = false; // progress messages still queued find the download done
					appstart_view.setText(R.string.download_done);
					progressBar.setVisibility(View.GONE);

					if (downloadFile != null) {
						showAlertDialog();

					} else {
						openErrorPage();
						finish();
					}

				} else {

					appstart_view
							.setText(getString(R.string.download_progress_text)
									+ index + "%");

				}
			} else if (msg.what == -1) {

				// Failure path, reached from the worker's error messages; clearing the flag stops
				// any further progress handling and makes the worker loop exit.
				downloading = false;
				// 清空文件
				if (downloadFile != null) {
					delFile(downloadFile.getPath());
				}

				openErrorPage();

				finish();

			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloadapk);
		intent = getIntent();
		_context = this;
		appstart_view = (TextView) findViewById(R.id.appstart_text);
		progressBar = (ProgressBar) findViewById(R.id.downloadBar);
		apk_name = intent.getStringExtra("apk_name");
		apk_url = intent.getStringExtra("apk_url");
		downLoader();

	}

	/**
	 * 从服务器上下载文件到手机
	 */
	private void downLoader() {
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {

					File file = createSDDir(Constants.APP_PATH_DOWNLOAD);
					// Rejects an apk_name that resolves outside the download directory (for
					// example one containing "..") before any file is created.
					checkInsideDir(file.getPath(), file.getPath() + "/"
							+ apk_name);
					downloadFile = createSDFile(file.getPath() + "/"
							+ apk_name);
					HttpResponse response = HttpUtils
							.getGzipEntityAndThrow(apk_url);
					HttpEntity httpEntiy = response.getEntity();
					if (httpEntiy != null) {
						// Cast to int; -1 means the length is unknown.
						size = (int) httpEntiy.getContentLength();
						inputStream = httpEntiy.getContent();
						outputStream = new FileOutputStream(downloadFile);
						// 缓存大小
						byte[] buffer = new byte[1024];
						int nRead = 0;
						while ((nRead = inputStream.read(buffer)) > 0) {
							outputStream.write(buffer, 0, nRead);
							hasRead += nRead;
							// For example, 512 bytes read of 2048 gives 25; with an unknown
							// length, index stays 0 until after the loop.
							index = size > 0 ? (int) ((hasRead * 100) / size) : 0;
							message = new Message();
							message.what = 1;
							handler.sendMessage(message);
							if (!downloading) {
								break;
							}

						}
						// With an unknown length, the byte count becomes size so that the
						// handler's length check can pass, and index is forced to 100.
						if (downloading && size < 0) {
							size = (int) hasRead;
							index = 100;
							message = new Message();
							message.what = 1;
							handler.sendMessage(message);
						} else if (downloading && hasRead != size) {
							message = new Message();
							message.what = -1;
							handler.sendMessage(message);
						}
					} else {

						message = new Message();
						message.what = -1;
						handler.sendMessage(message);

					}
					close();

				} catch (Exception e) {

					e.printStackTrace();
					message = new Message();
					message.what = -1;
					handler.sendMessage(message);

				} finally {
				  close();
				}

			}
		}).start();

	}

	/**
	 * 打开下载错误网页
	 */
	private void openErrorPage() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://reader.example"));
		if (isIntentAvailable(this, intent)) {
			startActivity(intent);
		}
	}

	/**
	 * Each stream is closed in its own try, so a failure closing the input still lets the output
	 * be closed.
	 */
	private void close() {

		if (connection != null) {
			connection.disconnect();
		}

		if (inputStream != null) {
			try {
				inputStream.close();

			} catch (IOException e) {
				inputStream = null;
				e.printStackTrace();
			}
		}

		if (outputStream != null) {
			try {
				outputStream.close();

			} catch (IOException e) {
				outputStream = null;
				e.printStackTrace();
			}

		}

	}

	/**
	 * Opens the package installer with the APK MIME type, using ApkProvider's URI for the file
	 * plus a read grant so the installer can read it, then finishes this screen.
	 */
	public void setup() {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(ApkProvider.getUri(this, downloadFile), type);
		startActivity(intent);
		finish();

	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The base path is given a
	 * trailing separator so that "/a/dl2/x" does not pass as inside "/a/dl". A target equal to the
	 * base itself is also rejected.
	 */
	private void checkInsideDir(String dir, String fileName) throws IOException {
		String basePath = new File(dir + "/").getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		String targetPath = new File(fileName).getCanonicalPath();
		if (!targetPath.startsWith(basePath)
				|| targetPath.length() == basePath.length()) {
			throw new IOException("Invalid file name: " + fileName);
		}
	}

	/**
	 * Creates an empty file only if one is absent; an existing file is returned as is and is
	 * truncated later when the FileOutputStream opens it.
	 */
	public File createSDFile(String fileName) throws IOException {
		File file = new File(fileName);
		if (!file.exists()) {
			file.createNewFile();

		}
		return file;
	}

	public void delFile(String fileName) {
		File file = new File(fileName);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * A null directory becomes an empty path; the result of mkdirs is not checked.
	 */
	public File createSDDir(String dir) {

		if (dir == null) {
			dir = "";
		}

		File dirFile = new File(dir);

		dirFile.mkdirs();

		return dirFile;
	}

	private void showAlertDialog() {

		new AlertDialog.Builder(_context)
				.setTitle(R.string.download_done_title)
				.setIcon(R.drawable.icon)
				.setMessage(R.string.download_done_message)
				.setPositiveButton(R.string.download_done_p,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
								setup();
							}
						})
				.setNegativeButton(R.string.download_done_n,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
								finish();
							}
						}).show();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press, not key repeats, stops the download; default back handling still
		// runs afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			downloading = false;
			ATManager.exitClient(this);
		}
		return super.onKeyDown(keyCode, event);
	}

}
