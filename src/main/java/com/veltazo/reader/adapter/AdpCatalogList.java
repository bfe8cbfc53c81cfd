/*
 * Lists a book's chapters for the catalog screen and reuses row views through a ViewCache kept in
 * each row's tag. Each row shows the chapter name, with the chapter type appended when it isn't
 * "文". It also shows the cached label when BookHelper.isChapterExist returns true for the row's
 * position and the book id, and a highlight when the row is the selected item. Callers change what
 * the next redraw shows through setSelectedItem and refreshData.
 */
package com.veltazo.reader.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltazo.reader.bean.Chapter;
import com.veltazo.reader.constants.Constants;
import com.veltazo.reader.util.BookHelper;
import com.veltazo.reader.util.ResourceUtil;
import com.pelretor.book.R;

import java.util.ArrayList;
import java.util.List;

public class AdpCatalogList extends AdapterBase {
    /**
     * Index of the highlighted row. It starts at 0, so the first row is highlighted until
     * setSelectedItem is called.
     */
    private int selectedItem;
    private Resources resources;
    /**
     * Label text loaded once from resources and reused for every cached row.
     */
    private String already_cached;

    public boolean isCheckCache = false;

    public AdpCatalogList(Context context, List list) {
        super(context, list);
        resources = context.getResources();
        already_cached = resources.getString(R.string.already_cached);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Swaps in a whole new list rather than appending, then redraws.
     */
    public void refreshData(ArrayList<Chapter> lists) {
        this.setList(lists);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewCache viewCache = null;
        if (null == convertView) {
            convertView = getLayoutInflater().inflate(R.layout.content_catalog_item, null);
            viewCache = new ViewCache(convertView);
            convertView.setTag(viewCache);
        } else {
            viewCache = (ViewCache) convertView.getTag();
        }

        // Positions beyond the list are not bound; the view comes back unchanged, showing whatever
        // it last held.
        if (position + 1 <= getList().size()) {
            Chapter t = (Chapter) getList().get(position);
            String news_title = t.chapter_name;

            // 非"文"类型的章节在标题后附上类型
            if (!"文".equals(t.ctype.trim())) {
                // For example, name "Ch 3" with type "X" shows "Ch 3(X)". The type is trimmed only
                // for the comparison and is shown as stored; ctype must not be null.
                news_title = news_title + "(" + t.ctype + ")";
            }
            viewCache.getChapterName().setText(news_title);
            // 类别标题颜色随主题变化
            viewCache.getChapterName().setTextColor(
                    resources.getColor(ResourceUtil.getResourceId(mContext,
                            Constants.COLOR, "_news_title_color")));
            // Setting empty text when the chapter isn't cached clears a label left on a recycled
            // row.
            viewCache.getHasCache().setText(BookHelper.isChapterExist(position, t.gid) ? already_cached : "");

            // Every branch sets both the text color and the background visibility, so a recycled
            // row never keeps an old highlight.
            if (position == selectedItem) {
                viewCache.getChapterName().setTextColor(resources.getColor(R.color.category_text_press));
                viewCache.getPressBg().setVisibility(View.VISIBLE);
            } else {
                viewCache.getChapterName().setTextColor(resources.getColor(R.color.black));
                viewCache.getPressBg().setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }

    public void setSelectedItem(int item) {
        // Clamps only the upper end: with 10 chapters, 15 becomes 9. With an empty list, any
        // non-negative value becomes -1, which matches no row. Negative input is kept unchanged.
        selectedItem = item >= getList().size() ? getList().size() - 1 : item;
    }

    class ViewCache {

        public ViewCache(View baseView) {
            this.baseView = baseView;
        }

        public TextView getChapterName() {
            if (null == textView) {
                textView = (TextView) baseView.findViewById(R.id.catalog_chapter_name);
            }

            return textView;
        }

        public TextView getHasCache() {
            if (null == has_cache) {
                has_cache = (TextView) baseView.findViewById(R.id.catalog_chapter_cache);
            }

            return has_cache;
        }

        public ImageView getPressBg() {
            if (null == category_bg) {
                category_bg = (ImageView) baseView.findViewById(R.id.category_bg);
            }

            return category_bg;
        }

        private View baseView;
        private TextView textView;
        private TextView has_cache;
        private ImageView category_bg;
    }
}
