/*
 * A list footer showing either a "more" row or a loading row, reporting taps on the "more" row to
 * a FootOnClickListener. The constructor's category picks the layout, showLoading swaps the two
 * rows, and setNoMore hides the whole footer.
 */
package com.veltazo.reader.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelretor.book.R;

public class TopicFootView extends LinearLayout implements android.view.View.OnClickListener {
    private LinearLayout topic_foot_more;
    private LinearLayout topic_foot_loading;
    private TextView topic_foot_text;
    private FootOnClickListener clickListener;
    /**
     * 0 inflates topic_foot and 1 inflates reply_foot; either layout must provide the three ids
     * looked up in initView.
     */
    private int category;

    public TopicFootView(Context context, int category) {
        super(context);
        this.category = category;
        initView(context);
        initListener();
    }

    private void initView(Context context) {
        if(category==0){
            LayoutInflater.from(context).inflate(R.layout.topic_foot, this);
        }else if(category==1){
            LayoutInflater.from(context).inflate(R.layout.reply_foot, this);
        }
        topic_foot_more = (LinearLayout) findViewById(R.id.topic_foot_more);
        topic_foot_loading = (LinearLayout) findViewById(R.id.topic_foot_loading);
        topic_foot_text = (TextView) findViewById(R.id.topic_foot_text);
    }

    private void initListener() {
        topic_foot_more.setOnClickListener(this);
    }

    public void setFootOnClickListener(FootOnClickListener l) {
        this.clickListener = l;
    }

    public void setNoMore() {
        setVisibility(GONE);

    }

    /**
     * Only the two rows change; a footer hidden by setNoMore stays hidden.
     */
    public void showLoading(boolean loading) {
        if (loading) {
            topic_foot_more.setVisibility(View.GONE);
            topic_foot_loading.setVisibility(View.VISIBLE);
        } else {
            topic_foot_more.setVisibility(View.VISIBLE);
            topic_foot_loading.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the "more" row is registered with this listener, so other ids fall to the default
        // branch.
        switch (v.getId()) {
            case R.id.topic_foot_more:
                if (clickListener != null) {
                    clickListener.footOnClickListener();
                }
                break;

            default:
                break;
        }

    }

    public interface FootOnClickListener {

        public void footOnClickListener();

    }
}
