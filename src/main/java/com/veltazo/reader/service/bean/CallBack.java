/*
 * Listener for book download tasks keyed by book gid; chapter events carry the chapter sort, and a
 * last signal reports offline work finished.
 */
package com.veltazo.reader.service.bean;

public interface CallBack {
    public void onTaskStart(int gid);

    public void onTaskFinish(int gid);

    public void onChapterDownFinish(int gid, int sort);

    public void onChapterDownStart(int gid, int sort);

    public void onChapterDownFailed(int gid, int sort);

    public void onProgressUpdate(int gid, int donwChapters);

    public void onOffLineFinish();
}
