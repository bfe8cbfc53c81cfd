/*
 * Adapter for the bookshelf list: each Book becomes a row with its cover, name, latest chapter,
 * update time, reading progress and unread count. It registers itself with RemoveModeAdapter as
 * the child, so the base class calls setChildView to inflate a row into a ViewCache, wholeHolder
 * for a new ViewCache and setChildAdapterData to bind a book. Two SparseBooleanArrays keyed by
 * book gid, supplied from outside, switch the update badge and the cached-download marker. The
 * download table has no default, so setBookDownLoad must be called before any row is bound.
 */
package com.veltazo.reader.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.imagecache.ImageCacheManager;
import com.veltazo.reader.util.EasouUtil;
import com.veltazo.reader.util.Tools;
import com.pelretor.book.R;

import java.util.ArrayList;
import java.util.List;

/*
 * @description  书架项列表适配器
 * 对应于：书架项布局
 * 
 * */

public class AdpBookRackList extends RemoveModeAdapter implements RemoveModeAdapter.RemoveAdapterChild{
	
	/**
	 * Cast from the constructor's List, so the caller must pass an ArrayList.
	 */
	private ArrayList<Book> book_list;
	/**
	 * Starts empty, so no update badge shows until setUpdate_table supplies a table; get returns
	 * false for any gid that is missing.
	 */
	SparseBooleanArray update_table;
	private SparseBooleanArray down_table;
	
	public AdpBookRackList(Context context, List<Book> list) {
		super(context, list);
		mContext = context;
		book_list = (ArrayList<Book>) list;
		update_table = new SparseBooleanArray();
		// Makes the base class route its row callbacks to this adapter.
		setAdapterChild(this);
	}

	public void setUpdate_table(SparseBooleanArray update_table) {
		this.update_table = update_table;
	}
	
	public void setBookDownLoad(SparseBooleanArray down_table){
		this.down_table = down_table;
	}

	@Override
	public int getCount() {
		return book_list.size();
	}

	@Override
	public View setChildView(int group_position, View convertView,ViewHolder cache) {
		// Inflates a new row on each call and fills the given cache, which is cast to ViewCache
		// because wholeHolder supplies that type.
		View view = LayoutInflater.from(mContext).inflate(R.layout.book_rack_item, null);
		((ViewCache)cache).removeView  = (RelativeLayout)view.findViewById(R.id.rl_child_rack_item);
		((ViewCache)cache).book_state = (ImageView)view.findViewById(R.id.bookrack_state_new);
		((ViewCache)cache).book_image = (NetworkImageView)view.findViewById(R.id.bookrack_image);
		((ViewCache)cache).book_name = (TextView)view.findViewById(R.id.bookrack_name);
		((ViewCache)cache).book_lastest_chapter = (TextView)view.findViewById(R.id.bookrack_lastest);
		((ViewCache)cache).book_chapters_num = (TextView)view.findViewById(R.id.bookrack_chapter_num);
		((ViewCache)cache).book_update_time = (TextView)view.findViewById(R.id.bookrack_time);
		((ViewCache)cache).book_update = (ImageView)view.findViewById(R.id.bookrack_update_logo_new);
		((ViewCache)cache).book_update_count = (TextView)view.findViewById(R.id.bookrack_unread);
		((ViewCache)cache).book_download_status = (TextView)view.findViewById(R.id.bookrack_download_status);
		((ViewCache)cache).rack_down_img = (ImageView)view.findViewById(R.id.rack_down_img);
		((ViewCache)cache).bookrack_unread_tip = (TextView)view.findViewById(R.id.bookrack_unread_tip);
		
		((ViewCache) cache).book_image.setDefaultImageResId(R.drawable.bg_default_cover);
		((ViewCache) cache).book_image.setErrorImageResId(R.drawable.bg_default_cover_fail);	
		return view;
	}
	

	@Override
	public ViewHolder wholeHolder() {
		
		return new ViewCache();
	}
	@Override
	public void setChildAdapterData(int group_position, ViewHolder cache, View view) {
		
		Book book = book_list.get(group_position);
		
		// Status 2 shows the state icon and also turns off the update badge below.
		if (book.status == 2){
			((ViewCache)cache).book_state.setVisibility(View.VISIBLE);
		} else {
			((ViewCache)cache).book_state.setVisibility(View.GONE);
		}
	
		// The update badge shows only when the gid is marked true and the status is not 2; a
		// missing gid counts as false.
		if (update_table.get(book.gid)== false) {
			((ViewCache)cache).book_update.setVisibility(View.GONE);
		} else if (update_table.get(book.gid) && book.status != 2) {
			((ViewCache)cache).book_update.setVisibility(View.VISIBLE);
		} else {
			((ViewCache)cache).book_update.setVisibility(View.GONE);
		}
		
		((ViewCache)cache).book_name.setText(book.name);
		((ViewCache) cache).book_lastest_chapter.setText("最新："+ book.last_chapter_name);
		((ViewCache) cache).book_update_time.setText(Tools.compareTime(EasouUtil.formatter, book.last_updatetime_native) + "更新");
		// A read position past the end is clamped to the last chapter and written back into the
		// Book: sequence 12 with 10 chapters becomes 9, so the row reads 10/10.
		if(book.sequence+1>book.chapter_count){
			book.sequence=book.chapter_count-1;
		}
		((ViewCache) cache).book_chapters_num.setText((book.sequence + 1)+ "/" + book.chapter_count);
		
		// Unread count is the number of chapters after the current one: 10 chapters with sequence
		// 3 (chapter 4) gives 6, and the last chapter gives 0, which hides the count and tip.
		int update = book.chapter_count - (book.sequence + 1);
		if (update > 0) {
			((ViewCache) cache).book_update_count.setVisibility(View.VISIBLE);
			((ViewCache) cache).book_update_count.setText(String.valueOf(update));
			((ViewCache)cache).bookrack_unread_tip.setVisibility(View.VISIBLE);
		} else {
			((ViewCache) cache).book_update_count.setVisibility(View.GONE);
			((ViewCache)cache).bookrack_unread_tip.setVisibility(View.GONE);
		}
		// A true entry for the gid shows the cached label and icon; a false or missing entry hides
		// both.
		if (down_table.get(book.gid)==false){
			((ViewCache) cache).book_download_status.setVisibility(View.GONE);
			((ViewCache) cache).rack_down_img.setVisibility(View.GONE);
			
		} else {
			if (down_table.get(book.gid)){
				((ViewCache) cache).book_download_status.setVisibility(View.VISIBLE);
				((ViewCache) cache).rack_down_img.setVisibility(View.VISIBLE);
				((ViewCache) cache).book_download_status.setText("已缓存");
			}else {
				((ViewCache) cache).book_download_status.setVisibility(View.GONE);
				((ViewCache) cache).rack_down_img.setVisibility(View.GONE);
			}
		}
		((ViewCache)cache).book_image.setImageUrl(book.img_url, ImageCacheManager.getInstance().getImageLoader());
	}
	/**
	 * Holds the views of one row; the base class passes it back when binding.
	 */
	class ViewCache extends  ViewHolder{
		
		RelativeLayout  removeView;
		ImageView book_state;
		NetworkImageView book_image;
		TextView book_name;
		TextView book_lastest_chapter;
		TextView book_chapters_num;
		TextView book_update_time;
		ImageView book_update;
		TextView book_update_count;
		TextView book_download_status;
		ImageView rack_down_img;
		TextView bookrack_unread_tip;
		
		RelativeLayout topLayout;
		TextView leftTextView, rightTextView;
	}
}
