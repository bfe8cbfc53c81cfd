/*
 * Calls a topic header supports: content, loading state, "previous" row visibility and click
 * listener.
 */
package com.veltazo.reader.view;

public interface TopicHeadViewInterface {
    void setPrevousVisiable(boolean visiable);
    void setLoadingState(boolean loading);
    void setHeadOnClickListener(HeadOnClickListener l);
    void setContent(String title,String tag,int commnum,long time,String imgUrl);
}
