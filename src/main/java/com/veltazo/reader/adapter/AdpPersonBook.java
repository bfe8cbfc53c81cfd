/*
 * Shows BookPersonNearby books with their cover, name, author, last chapter and follower count.
 * The ViewHolder is filled with every view when a row is first inflated and is kept in the row's
 * tag. Rebinding a recycled row therefore only sets the texts and the cover URL.
 */
package com.veltazo.reader.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.veltazo.reader.bean.BookPersonNearby;
import com.veltazo.reader.imagecache.ImageCacheManager;
import com.pelretor.book.R;

import java.util.List;

public class AdpPersonBook extends AdapterBase {

    public AdpPersonBook(Context context, List<BookPersonNearby> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        // The item is read before the recycle check, so position must be within the list for both
        // paths.
        final BookPersonNearby book = (BookPersonNearby) getList().get(position);
        if (null == convertView) {
            convertView = getLayoutInflater().inflate(R.layout.person_bookshelf_item, null);
            vh = new ViewHolder();
            vh.tv_author = (TextView) convertView.findViewById(R.id.tv_author);
            vh.tv_count_follow = (TextView) convertView.findViewById(R.id.tv_count_follow);
            vh.tv_last_chapter = (TextView) convertView.findViewById(R.id.tv_last_chapter);
            vh.tv_book_name = (TextView) convertView.findViewById(R.id.tv_book_name);
            vh.iv_book_cover = (NetworkImageView) convertView.findViewById(R.id.iv_book_cover);
            // Placeholder and failure images are set once per inflated view and stay in place for
            // every later reuse.
            vh.iv_book_cover.setDefaultImageResId(R.drawable.bg_default_cover);
            vh.iv_book_cover.setErrorImageResId(R.drawable.bg_default_cover_fail);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        
        vh.tv_author.setText(book.author);
        // The count appears in colored font, followed by a resource string. For example, sub_count
        // 120 renders a colored "120" followed by that text.
        vh.tv_count_follow.setText(Html.fromHtml("<font color=\"#fa8e27\">"+String.valueOf(book.sub_count)+"</font>"+
                this.getContext().getResources().getString(R.string.findbook_count_follow)));
        vh.tv_last_chapter.setText(book.last_chapter_name);
        vh.tv_book_name.setText(book.name);
        // NetworkImageView loads the URL through the shared loader and shows the default cover
        // until the image arrives. Setting a new URL on a recycled row replaces the earlier
        // request.
        vh.iv_book_cover.setImageUrl(book.image_url, ImageCacheManager.getInstance().getImageLoader());
        return convertView;
    }

    static class ViewHolder {
        TextView tv_book_name;
        TextView tv_author;
        TextView tv_count_follow;
        TextView tv_last_chapter;
        NetworkImageView iv_book_cover;
    }
}
