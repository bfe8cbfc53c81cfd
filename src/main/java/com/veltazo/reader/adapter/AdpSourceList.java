/*
 * Lists SearchChapter results, one row per source site, with the chapter name, site, number of
 * remaining chapters, relative update time and latest chapter name. Text and background colors are
 * looked up on every bind through ResourceUtil, using names under Constants.COLOR, so rows follow
 * whichever color set those names resolve to. Each row keeps a ViewCache as its tag, and the cache
 * finds each child TextView only on first use.
 */
package com.veltazo.reader.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltazo.reader.bean.SearchChapter;
import com.veltazo.reader.constants.Constants;
import com.veltazo.reader.util.EasouUtil;
import com.veltazo.reader.util.ResourceUtil;
import com.veltazo.reader.util.Tools;
import com.pelretor.book.R;

import java.util.List;

public class AdpSourceList extends AdapterBase {
	/**
	 * Kept from the constructor's context so getColor can be called on every bind.
	 */
	private Resources resources;

	public AdpSourceList(Context context, List list) {
		super(context, list);
		resources = context.getResources();
	}

	/**
	 * Returning false makes the list ask isEnabled for each position instead of treating every row
	 * as enabled.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Returns the position itself, not the SearchChapter, so callers that need the chapter must
	 * read it from the list.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCache cache;
		if (convertView == null) {
			convertView = getLayoutInflater().inflate(R.layout.serial_chapter_item, null);
			cache = new ViewCache(convertView);
			convertView.setTag(cache);
		} else {
			cache = (ViewCache) convertView.getTag();
		}

		SearchChapter chapter = (SearchChapter) getList().get(position);
		// 非正文章节在名称后标注类型
		String name = chapter.chapter_name ;
		// When the trimmed ctype is not "文", it is appended in parentheses: name "Ch 5" with ctype
		// "A" becomes "Ch 5(A)". ctype must not be null because trim is called on it, and
		// String.valueOf turns a null name into "null".
		if(!"文".equals(chapter.ctype.trim())){
			name = new StringBuilder(String.valueOf(name)).append("(").append(chapter.ctype).append(")").toString();
		}

		// The background is set again on each bind, so a recycled row also picks up the current
		// color.
		convertView.setBackgroundColor(resources.getColor(ResourceUtil.getResourceId(mContext, Constants.COLOR, "_whole_backgroud")));

		cache.getNameText().setText(name);
		cache.getNameText().setTextColor(resources.getColor(ResourceUtil.getResourceId(mContext, Constants.COLOR, "_news_title_color")));
		cache.getCountText().setTextColor(resources.getColor(ResourceUtil.getResourceId(mContext, Constants.COLOR, "_news_time_color")));
		cache.getSiteText().setTextColor(resources.getColor(ResourceUtil.getResourceId(mContext, Constants.COLOR, "_news_time_color")));
		cache.getTimeText().setTextColor(resources.getColor(ResourceUtil.getResourceId(mContext, Constants.COLOR, "_news_time_color")));
		cache.getNewText().setTextColor(resources.getColor(ResourceUtil.getResourceId(mContext, Constants.COLOR, "_news_time_color")));

		cache.getSiteText().setText(chapter.site);

		// 剩余章节数：有 gsort 时按 gsort 计算，否则按 sort 计算
		int sort = chapter.last_gsort != 0 && ( chapter.gsort <= chapter.last_gsort  ) ? chapter.last_gsort
				- chapter.gsort : chapter.last_sort - chapter.sort;
		// Clamps negative counts, such as sort past last_sort, to 0.
		if (sort < 0)
			sort = 0;
		cache.getCountText().setText("剩余" + sort + "章");
		// last_time is converted to relative text by Tools.compareTime with the shared EasouUtil
		// formatter, then an update suffix is appended.
		cache.getTimeText().setText(new StringBuilder(String.valueOf(Tools.compareTime(EasouUtil.formatter, chapter.last_time))).append("更新").toString());
		cache.getNewText().setText(chapter.last_chapter_name);
		return convertView;
	}

	/**
	 * Each getter calls findViewById only while its field is still null, so each lookup runs once
	 * per row view and later binds reuse the result.
	 */
	class ViewCache {
		private View baseView;
		private TextView nameText;
		private TextView siteText;
		private TextView countText;
		private TextView time_text, new_text;

		public ViewCache(View baseView) {
			this.baseView = baseView;
		}

		public TextView getNameText() {
			if (nameText == null) {
				nameText = (TextView) baseView.findViewById(R.id.name_text);
			}
			return nameText;
		}

		public TextView getSiteText() {
			if (siteText == null) {
				siteText = (TextView) baseView.findViewById(R.id.site_text);
			}
			return siteText;
		}

		public TextView getCountText() {
			if (countText == null) {
				countText = (TextView) baseView.findViewById(R.id.count_text);
			}
			return countText;
		}

		public TextView getTimeText() {
			if (time_text == null) {
				time_text = (TextView) baseView.findViewById(R.id.time_text);
			}
			return time_text;
		}
		
		public TextView getNewText() {
			if (new_text == null) {
				new_text = (TextView) baseView.findViewById(R.id.new_text);
			}
			return new_text;
		}
	}
}
