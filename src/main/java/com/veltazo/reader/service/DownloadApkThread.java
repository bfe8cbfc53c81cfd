/*
 * Downloads one URL to a file under external storage and reports start, throttled progress, finish
 * or error to a listener. Redirects are followed by hand, at most three, and each one changes the
 * target file name. Cancellation is a flag that is checked between steps and after every buffer
 * written; finish and error are only reported while it is unset. The listener, url and title must
 * be set before run.
 */
package com.veltazo.reader.service;

import android.os.Environment;

import com.veltazo.reader.util.CustomerHttpClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class DownloadApkThread implements Runnable {
    private String url;
    private String filePath;
    /**
     * The address actually requested: it starts as url and moves to each redirect target, while
     * url stays the key passed to the listener.
     */
    private String requestUri;
    private String title;
    private long time = 0l;
    private static final long UPDATE_TIME = 2000l;
    private DownloadApkListener listener;
    /**
     * Bytes written so far, compared against size, the entity's content length (-1 when the length
     * is unknown).
     */
    private int progress;
    private int size;
    private boolean isCancel = false;

    /**
     * Redirects followed by this instance; it starts at zero and is never reset.
     */
    private int redirectCount;

    /**
     * Extends Throwable rather than Exception, so the catch (Exception) below does not swallow it;
     * it ends the download with an error callback.
     */
    private class StopRequest extends Throwable {
        public StopRequest(String message) {
            super(message);
        }
    }

    /**
     * Unwinds to the request loop, which then requests the updated requestUri.
     */
    private class RetryDownload extends Throwable {
    }

    @Override
    public void run() {
        download();
    }

    public void setDownloadApkLinstener(DownloadApkListener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("deprecation")
    private void download() {
        // Cancelled before the executor reached this task, so nothing is reported.
        if (isCancel) {
            return;
        }
        HttpClient client = null;
        try {
            if (null != listener) {
                listener.onDownloadStart(url, title);
            }
            requestUri = url;
            filePath = getFilePath(requestUri);

            client = CustomerHttpClient.getHttpClient();
            // Automatic redirects are off so handleRedirect can count them and recompute the file
            // path.
            client.getParams().setParameter("http.protocol.handle-redirects",
                    false);

            boolean finished = false;
            while (!finished) {
                HttpGet get = new HttpGet(requestUri);
                try {
                    HttpResponse response = client.execute(get);
                    int status = response.getStatusLine().getStatusCode();

                    // handleRedirect always throws, so control leaves through RetryDownload or
                    // StopRequest.
                    if (status == 301
                            || status == 302
                            || status == 303
                            || status == 307) {
                        // Check Location
                        if (isCancel) {
                            return;
                        }
                        handleRedirect(response);
                        continue;
                    }
                    // Any other non-200 status ends the loop with an error callback.
                    if (status != 200) {
                        if (null != listener && !isCancel) {
                            listener.onDownloadError(url, title);
                        }
                        finished = true;
                        continue;
                    }
                    HttpEntity entity = response.getEntity();
                    if (isCancel) {
                        return;
                    }
                    if (null != entity) {
                        // 进度条使用
                        size = (int) entity.getContentLength();
                        progress = 0;
                        BufferedInputStream in = new BufferedInputStream(entity
                                .getContent(), 4 * 1024);
                        BufferedOutputStream out = new BufferedOutputStream(
                                new FileOutputStream(filePath));
                        byte buffer[] = new byte[4 * 1024];
                        int length = 0;
                        time = System.currentTimeMillis();
                        while ((length = in.read(buffer)) != -1) {
                            out.write(buffer, 0, length);
                            progress += length;
                            if (isCancel) {
                                // 取消时直接关闭连接
                                if (null != client) {
                                    // Shutting down the connection manager drops the connection at
                                    // once; client is nulled so the outer finally does not shut it
                                    // down again.
                                    client.getConnectionManager().shutdown();
                                    client = null;
                                }
                                return;
                            }
                            updateProgress();
                        }

                        out.flush();
                        out.close();
                        in.close();

                        // Checked again after closing, so a cancel that arrives during the last
                        // buffer still suppresses the finish callback.
                        if (isCancel) {
                            return;
                        }
                        if (null != listener) {
                            listener.onDownloadFinish(url, filePath);
                        }
                    } else if (null != listener && !isCancel) {
                        listener.onDownloadError(url, title);
                    }
                    finished = true;
                } catch (RetryDownload e) {
                    // requestUri now points to the redirect target, request again
                } finally {
                    // Aborting releases each request's connection before the next pass or before
                    // leaving.
                    get.abort();
                }
            }
        } catch (StopRequest e) {
            e.printStackTrace();
            if (null != listener && !isCancel) {
                listener.onDownloadError(url, title);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (null != listener && !isCancel) {
                listener.onDownloadError(url, title);
            }
        } finally {
            if (null != client) {
                client.getConnectionManager().shutdown();
            }
        }
    }

    private void handleRedirect(HttpResponse response) throws StopRequest,
            RetryDownload {
        // Check redirect-limit
        if (redirectCount >= 3)
            throw new StopRequest("too many redirects");
        // Check if redirected
        Header location = response.getFirstHeader("Location");
        if (location != null) {
            String newUri;
            try {
                newUri = new URI(url).resolve(new URI(location.getValue()))
                        .toString();
            } catch (URISyntaxException e) {
                throw new StopRequest("Couldn't resolve redirect URI");
            }
            redirectCount++;
            requestUri = newUri;
            filePath = getFilePath(requestUri);
            throw new RetryDownload();
        }
        throw new StopRequest("redirect without Location");
    }

    public void cancel() {
        this.isCancel = true;
    }

    /**
     * Reports at most once per UPDATE_TIME (2000 ms) and only while size >= progress, so an
     * unknown length of -1 never reports; time moves only when a report is sent.
     */
    private void updateProgress() {
        long curTime = System.currentTimeMillis();
        if ((curTime - time) > UPDATE_TIME) {
            if (size >= progress) {
                if (null != listener) {
                    listener.onProgressUpdate(url, title, progress, size);
                }
                time = curTime;
            }
        }
    }

    public static String getFilePath(String url) {
        String fileName = getApkName(url);
        String path = getBasePath("/easou_plus/apk/");
        path += (File.separator + fileName);
        return path;
    }

    private static String getApkName(String url) {
        String name = "";
        if (null != url) {
            int index = url.indexOf("?");
            int index2 = url.lastIndexOf("/");
            if (index > 0 && (index2 + 1) <= index) {
                name = url.substring(url.lastIndexOf("/") + 1, index);
            } else {
                name = url.substring(url.lastIndexOf("/") + 1);
            }
            if (!name.endsWith(".apk")) {
                name += ".apk";
            }
        }
        return name;
    }

    /**
     * Creates the directory under external storage if it is absent, without checking the mkdirs
     * result, and returns its absolute path ending in "/".
     */
    public static String getBasePath(String path) {
        String rootPath = Environment.getExternalStorageDirectory().getPath()
                + path;
        File file = new File(rootPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        rootPath = file.getAbsolutePath();
        if (!rootPath.endsWith("/")) {
            rootPath += "/";
        }
        return rootPath;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
