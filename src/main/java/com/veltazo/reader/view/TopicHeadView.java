/*
 * A topic header that shows a title, tag, comment count, formatted time and network image, with a
 * "previous" row whose taps go to a HeadOnClickListener. It overrides every method of
 * TopicHeadViewBase, which gives empty versions of the TopicHeadViewInterface calls.
 * setPrevousVisiable and setLoadingState both drive the "previous" row, so the later call decides
 * its visibility.
 */
package com.veltazo.reader.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.veltazo.reader.imagecache.ImageCacheManager;
import com.veltazo.reader.util.EasouUtil;
import com.veltazo.reader.util.Tools;
import com.pelretor.book.R;

public class TopicHeadView extends TopicHeadViewBase implements android.view.View.OnClickListener {
    private TextView topic_head_title;
    private TextView topic_head_tag;
    private TextView topic_head_commnum;
    private TextView topic_head_time;
    private NetworkImageView topic_head_img;
    private LinearLayout topic_head_previous;
    private LinearLayout topic_head_loading;
    private HeadOnClickListener clickListener;

    public TopicHeadView(Context context) {
        super(context);
        initView(context);
        initListener();
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.topic_head, this);
        topic_head_title = (TextView) findViewById(R.id.topic_head_title);
        topic_head_tag = (TextView) findViewById(R.id.topic_head_tag);
        topic_head_commnum = (TextView) findViewById(R.id.topic_head_commnum);
        topic_head_time = (TextView) findViewById(R.id.topic_head_time);
        topic_head_img = (NetworkImageView) findViewById(R.id.topic_head_img);
        topic_head_previous = (LinearLayout) findViewById(R.id.topic_head_previous);
        topic_head_loading = (LinearLayout) findViewById(R.id.topic_head_loading);
    }

    @Override
    public void setContent(String title, String tag, int commnum, long time, String imgUrl) {
        topic_head_title.setText(title);
        topic_head_tag.setText(tag);
        // Appending "" turns the count into decimal text, so the String overload of setText is
        // used rather than the int one, which takes a resource id.
        topic_head_commnum.setText(commnum + "");
        topic_head_time.setText(Tools.compareTime(EasouUtil.formatter, time));
        // The image loads through the ImageLoader from the ImageCacheManager singleton.
        topic_head_img.setImageUrl(imgUrl, ImageCacheManager.getInstance().getImageLoader());
    }

    private void initListener() {
        topic_head_previous.setOnClickListener(this);
    }

    @Override
    public void setPrevousVisiable(boolean visiable) {
        if (visiable) {
            topic_head_previous.setVisibility(View.VISIBLE);
        } else {
            topic_head_previous.setVisibility(View.GONE);
        }
    }

    /**
     * Leaving the loading state always shows the "previous" row, even after
     * setPrevousVisiable(false).
     */
    @Override
    public void setLoadingState(boolean loading) {
        if (loading) {
            topic_head_previous.setVisibility(View.GONE);
            topic_head_loading.setVisibility(View.VISIBLE);
        } else {
            topic_head_previous.setVisibility(View.VISIBLE);
            topic_head_loading.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topic_head_previous:
                if (clickListener != null) {
                    clickListener.onHeadClick();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void setHeadOnClickListener(HeadOnClickListener l) {
        this.clickListener = l;
    }

}
