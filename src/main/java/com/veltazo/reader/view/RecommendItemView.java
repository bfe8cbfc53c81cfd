/*
 * Inflates layout_recommend_item into this view once and keeps its four child views. setArgs then
 * fills them for one book and starts the cover download through the shared image loader. getTitle
 * hands back the title stored by the last setArgs call, or null before the first call.
 */
package com.veltazo.reader.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.veltazo.reader.imagecache.ImageCacheManager;
import com.pelretor.book.R;

/**
 * One recommended book on the cover screen: cover image, title, a subtitle line and the number
 * of subscribers (layout layout_recommend_item).
 */
public class RecommendItemView extends LinearLayout {

	private final NetworkImageView cover;
	private final TextView titleView;
	private final TextView subtitleView;
	private final TextView countView;
	private String title;

	public RecommendItemView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.layout_recommend_item, this);
		cover = (NetworkImageView) findViewById(R.id.layout_recommend_item_cover);
		titleView = (TextView) findViewById(R.id.layout_recommend_item_title);
		subtitleView = (TextView) findViewById(R.id.layout_recommend_item_author);
		countView = (TextView) findViewById(R.id.layout_recommend_item_fans);
		// The default image shows while the cover URL is loading, and the error image replaces it
		// if loading fails.
		cover.setDefaultImageResId(R.drawable.bg_default_cover);
		cover.setErrorImageResId(R.drawable.bg_default_cover_fail);
	}

	public void setArgs(String coverUrl, String title, String subtitle, int subCount) {
		this.title = title;
		titleView.setText(title);
		subtitleView.setText(subtitle);
		// The count is passed as a format argument, so the string resource decides where the
		// number appears.
		countView.setText(getResources().getString(R.string.recommend_item_sub_count, subCount));
		cover.setImageUrl(coverUrl, ImageCacheManager.getInstance().getImageLoader());
	}

	public String getTitle() {
		return title;
	}
}
