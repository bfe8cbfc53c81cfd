package com.veltazo.reader.view;

/**
 * Called when the "previous" area of a topic header (TopicHeadView, ReplyHeadView) is tapped.
 */
public interface HeadOnClickListener {
	void onHeadClick();
}
