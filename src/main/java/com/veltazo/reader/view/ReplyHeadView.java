/*
 * Reply-list header with a "previous" row and a loading row that take turns; taps on the
 * "previous" row go to the registered HeadOnClickListener.
 */
package com.veltazo.reader.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.pelretor.book.R;

public class ReplyHeadView extends TopicHeadViewBase implements View.OnClickListener{
	private LinearLayout topic_head_previous;
	private LinearLayout topic_head_loading;
	private HeadOnClickListener clickListener;
	
	public ReplyHeadView(Context context) {
		super(context);
		initView(context);
		initListener();
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.reply_head_view, this);
		topic_head_previous = (LinearLayout) findViewById(R.id.topic_head_previous);
		topic_head_loading = (LinearLayout) findViewById(R.id.topic_head_loading);
	}
	
	/**
	 * Needs initView first, since it uses the row it found.
	 */
	private void initListener(){
		topic_head_previous.setOnClickListener(this);
	}
	
	@Override
	public void setPrevousVisiable(boolean isVisiable) {
		if(topic_head_previous!=null){
			if(isVisiable){
				topic_head_previous.setVisibility(View.VISIBLE);
			}else{
				topic_head_previous.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The two rows are exclusive; ending loading makes the "previous" row visible even if
	 * setPrevousVisiable hid it.
	 */
	@Override
	public void setLoadingState(boolean isLoading) {
		if(isLoading){
			topic_head_previous.setVisibility(View.GONE);
			topic_head_loading.setVisibility(View.VISIBLE);
		}else{
			topic_head_previous.setVisibility(View.VISIBLE);
			topic_head_loading.setVisibility(View.GONE);
		}
	}

	/**
	 * Only the "previous" row has this listener; a tap with no listener set is ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topic_head_previous:
			if(clickListener!=null){
				clickListener.onHeadClick();
			}
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Passing null turns off forwarding of taps.
	 */
	@Override
	public void setHeadOnClickListener(HeadOnClickListener onClickListener) {
		this.clickListener = onClickListener;
	}
}
