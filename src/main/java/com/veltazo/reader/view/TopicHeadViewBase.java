/*
 * Gives TopicHeadViewInterface empty implementations on a LinearLayout, so a plain instance
 * accepts every call and does nothing, and subclasses override only what they need.
 */
package com.veltazo.reader.view;

import android.content.Context;
import android.widget.LinearLayout;

public class TopicHeadViewBase extends LinearLayout implements TopicHeadViewInterface {

    public TopicHeadViewBase(Context context) {
        super(context);
    }

    @Override
    public void setPrevousVisiable(boolean visiable) {

    }

    @Override
    public void setLoadingState(boolean loading) {

    }

    @Override
    public void setHeadOnClickListener(HeadOnClickListener l) {

    }

    @Override
    public void setContent(String title, String tag, int commnum, long time, String imgUrl) {

    }

}
