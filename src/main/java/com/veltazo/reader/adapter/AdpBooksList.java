/*
 * Binds a list of Book objects to catalog item rows and shows only each book's name. Rows are
 * recycled through convertView, with a ViewCache stored in the view's tag.
 */
package com.veltazo.reader.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltazo.reader.bean.Book;
import com.pelretor.book.R;

import java.util.List;

/**
 * @Description:列表适配器
 */
public class AdpBooksList extends AdapterBase {

    public AdpBooksList(Context context, List list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The first call for a row inflates it and attaches the cache; later calls read the cache
        // back, so every recycled view passed in must have come from this method.
        ViewCache viewCache = null;
        if (null == convertView) {
            convertView = getLayoutInflater().inflate(R.layout.content_catalog_item, null);
            viewCache = new ViewCache(convertView);
            convertView.setTag(viewCache);
        } else {
            viewCache = (ViewCache) convertView.getTag();
        }
        viewCache.getBookNameTextView().setText(((Book) getList().get(position)).name);
        return convertView;
    }

    /**
     * Keeps the name TextView after its first lookup, so recycled rows skip findViewById.
     */
    class ViewCache {

        public ViewCache(View baseView) {
            this.baseView = baseView;
        }

        public TextView getBookNameTextView() {
            if (null == book_name) {
                book_name = (TextView) baseView.findViewById(R.id.catalog_chapter_name);
            }

            return book_name;
        }
        private View baseView;
        private TextView book_name;
    }
}
