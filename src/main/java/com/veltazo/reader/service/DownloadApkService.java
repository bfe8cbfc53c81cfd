/*
 * Runs APK downloads in a started background service, keyed by URL. A start intent shows a
 * notification, registers a DownloadApkThread in the map and queues it on a single-thread
 * executor. A cancel intent flags that thread and forgets it. The thread reports back through the
 * listener callbacks: these rebuild the notification with id url.hashCode(), open the installer on
 * finish and offer a restart on error. The service stops itself once the map is empty. onCreate
 * must run before any command, because it creates the notification manager, the map and the
 * executor.
 */
package com.veltazo.reader.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelretor.book.R;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DownloadApkService extends Service implements DownloadApkListener
{
    /**
     * One notification per download, with id url.hashCode(), so start, progress, error and cancel
     * all replace or remove the same entry.
     */
    private NotificationManager notificationManager;

    /**
     * A single worker thread, so queued downloads run one after another in the order they were
     * submitted.
     */
    private ExecutorService executor;

    /**
     * Active downloads keyed by URL; an entry is added in startTask and removed on cancel, finish
     * or error, and an empty map stops the service.
     */
    private HashMap<String, DownloadApkThread> data;

    private class BackgroundThreadFactory implements ThreadFactory
    {
        public Thread newThread(Runnable r)
        {
            Thread thread = new Thread(r);
            thread.setPriority(Thread.MAX_PRIORITY);
            return thread;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Synchronized with onDownloadFinish and onDownloadError, which also edit data but are called
     * from the executor thread.
     */
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId)
    {
        // Stays not-sticky unless a new download is actually started.
        int newFlags = START_NOT_STICKY;
        if (intent != null && intent.getAction() != null)
        {
            String action = intent.getAction();
            try
            {
                // A prefix match is used because the error notification sends
                // "ACTION_START_DOWNLOAD" plus the URL hash; the distinct action keeps each
                // download's PendingIntent separate.
                if (action.startsWith("ACTION_START_DOWNLOAD"))
                {
                    String url = intent.getStringExtra("DOWNLOAD_URL");
                    String title = intent.getStringExtra("DOWNLOAD_NAME");
                    if (!TextUtils.isEmpty(url))
                    {
                        // A URL already in the map is running or queued, so the user is told and
                        // no second task starts.
                        if (data.containsKey(url))
                        {
                            Toast.makeText(this, getString(R.string.game_exist), Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            startTask(url, title);
                            newFlags = super.onStartCommand(intent, newFlags, startId);
                        }
                    }
                }
                else
                {
                    // Every other action, including the cancel actions built in this class, is
                    // handled as a cancel of the URL extra.
                    String url = intent.getStringExtra("DOWNLOAD_URL");
                    if (!TextUtils.isEmpty(url))
                    {
                        // The notification is removed first, then the thread's flag is set; the
                        // thread checks that flag and stops without reporting finish or error.
                        notificationManager.cancel(url.hashCode());
                        data.get(url).cancel();
                        data.remove(url);
                        if (0 == data.size())
                        {
                            stopSelf();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure while handling the command is only printed, and the result computed
                // so far is returned.
                e.printStackTrace();
            }
        }
        return newFlags;
    }

    /**
     * Shows a "preparing" notification whose tap sends "ACTION_CANCEL_DOWNLOAD" plus the URL hash
     * back to this service; FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent.
     */
    private void startTask(String url, String title)
    {
        notificationManager.cancel(url.hashCode());
        Intent intent = new Intent(this, this.getClass());
        intent.setAction("ACTION_CANCEL_DOWNLOAD" + url.hashCode());
        intent.putExtra("DOWNLOAD_URL", url);
        PendingIntent contentIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification = new Notification();
        notification.icon = R.drawable.icon;
        notification.setLatestEventInfo(this, title, getString(R.string.game_prepare_download), contentIntent);
        // 通知不可被清除
        notification.flags = Notification.FLAG_NO_CLEAR;
        notificationManager.notify(url.hashCode(), notification);
        DownloadApkThread downloadThread = new DownloadApkThread();
        downloadThread.setDownloadApkLinstener(this);
        downloadThread.setUrl(url);
        downloadThread.setTitle(title);
        // Registered before execute, so the URL counts as active even while it waits behind
        // another download on the single worker.
        data.put(url, downloadThread);
        executor.execute(downloadThread);
    }

    /**
     * Opens the package installer on the downloaded file through a content URI from ApkProvider;
     * the read grant lets the installer open it, and NEW_TASK is required when starting an
     * activity from a service.
     */
    private void setup(String filePath)
    {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        String type = "application/vnd.android.package-archive";
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(ApkProvider.getUri(this, new File(filePath)), type);
        startActivity(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        data = new HashMap<String, DownloadApkThread>();
        initThreadExecutor();
    }

    /**
     * The null check keeps a second call from replacing a live executor.
     */
    private synchronized void initThreadExecutor()
    {
        if (null == executor)
        {
            executor = Executors.newSingleThreadExecutor(new BackgroundThreadFactory());
        }
    }

    @Override
    public void onDestroy()
    {
        if (null != executor)
        {
            // shutdown lets running and queued tasks complete rather than interrupting them.
            executor.shutdown();
            executor = null;
        }
        super.onDestroy();
    }

    /**
     * Percent example: current 3,000,000 of total 12,000,000 gives 300,000,000 / 12,000,000 = 25,
     * shown as "25%"; multiplying by 100L keeps the product in long so large byte counts do not
     * overflow int.
     */
    public void onProgressUpdate(String url, String title, int current, int total)
    {
        Intent intent = new Intent(this, this.getClass());
        intent.setAction("ACTION_CANCEL_DOWNLOAD");
        intent.putExtra("DOWNLOAD_URL", url);
        String info = getString(R.string.game_downloading);
        PendingIntent pending = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        int percent = (int) ((current * 100L) / total);
        info += (" " + percent + "%");
        Notification notification = new Notification();
        notification.icon = R.drawable.icon;
        notification.setLatestEventInfo(this,
                title + getString(R.string.game_click_cancel), info, pending);
        notification.flags = Notification.FLAG_NO_CLEAR;
        notificationManager.notify(url.hashCode(), notification);
    }

    /**
     * Called on the worker thread when a download begins; the ticker text announces it and the
     * body starts at 0%.
     */
    public void onDownloadStart(String url, String title)
    {
        Intent intent = new Intent(this, this.getClass());
        intent.setAction("ACTION_CANCEL_DOWNLOAD");
        intent.putExtra("DOWNLOAD_URL", url);
        PendingIntent pending = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification = new Notification();
        notification.icon = R.drawable.icon;
        notification.tickerText = getString(R.string.game_begin_download);
        notification
                .setLatestEventInfo(
                        this,
                        title + getString(R.string.game_click_cancel),
                        "正在下载" + " 0%", pending);
        notification.flags = Notification.FLAG_NO_CLEAR;
        notificationManager.notify(url.hashCode(), notification);
    }

    /**
     * The installer is launched before the entry and notification are dropped; the last finished
     * download stops the service.
     */
    public synchronized void onDownloadFinish(String url, String filePath)
    {
        setup(filePath);
        data.remove(url);
        notificationManager.cancel(url.hashCode());
        if (0 == data.size())
        {
            stopSelf();
        }
    }

    /**
     * This notification lacks FLAG_NO_CLEAR, so it can be dismissed; its tap sends a start action
     * carrying the URL and title, so onStartCommand can restart the download.
     */
    public synchronized void onDownloadError(String url, String title)
    {
        Intent intent = new Intent(this, this.getClass());
        intent.setAction("ACTION_START_DOWNLOAD" + url.hashCode());
        intent.putExtra("DOWNLOAD_URL", url);
        intent.putExtra("DOWNLOAD_NAME", title);
        PendingIntent pending = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification = new Notification();
        notification.icon = R.drawable.icon;
        notification.setLatestEventInfo(this,
                title + getString(R.string.game_click_cancel), "下载失败", pending);
        notificationManager.notify(url.hashCode(), notification);
        data.remove(url);
        if (0 == data.size())
        {
            stopSelf();
        }
    }
}
