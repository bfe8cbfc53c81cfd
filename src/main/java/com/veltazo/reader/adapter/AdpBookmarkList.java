/*
 * Shows a book's bookmarks in a list that has a remove mode. The constructor reads the book's
 * chapter count once and registers this object with RemoveModeAdapter, which then calls
 * wholeHolder to make a holder, setChildView to build each row and setChildAdapterData to fill it.
 * Each row shows the chapter name, a trimmed excerpt ending in an ellipsis, the bookmark time and
 * a reading percentage that compares the bookmark's chapter sequence with that count. refreshData
 * appends new bookmarks.
 */
package com.veltazo.reader.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.veltazo.reader.bean.Bookmark;
import com.veltazo.reader.db.BookChapterDao;
import com.veltazo.reader.db.BookDaoHelper;
import com.pelretor.book.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description:书签列表适配器
 */
public class AdpBookmarkList extends RemoveModeAdapter implements RemoveModeAdapter.RemoveAdapterChild{

	private Context mContext;
	
	private BookDaoHelper mBookDaoHelper;
	
	/**
	 * Backing list read by setChildAdapterData. It is the same object that was passed to the
	 * constructor, so changes made through either reference show up in both.
	 */
	public ArrayList<Bookmark> bookmarkList;
	
	/**
	 * Formats the last_time millisecond value; DateFormat.format(Object) accepts the boxed long.
	 * The pattern puts two spaces between the date and the time.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
	
	/**
	 * Total number of chapters for book gid, read once here. The progress text does not follow
	 * chapters added after construction.
	 */
	private int chapter_count;
	
	public AdpBookmarkList(Context context, List<Bookmark> list, int gid){
		super(context, list);
        mContext = context;
        // The list passed in must be an ArrayList, or this cast throws ClassCastException.
        this.bookmarkList = (ArrayList<Bookmark>) list;
        
        this.mBookDaoHelper = BookDaoHelper.getInstance(context);
        BookChapterDao bcDao = new BookChapterDao(context, gid);
        chapter_count = bcDao.getCount();
        
        // Hands row creation and binding to this object through the RemoveAdapterChild callbacks.
        this.setAdapterChild(this);
	}
	
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@SuppressWarnings("unchecked")
	public void refreshData(ArrayList<Bookmark> bookmarkLists){
		// Appends instead of replacing, so passing the full list again duplicates every row.
		bookmarkList.addAll(bookmarkLists);
		notifyDataSetChanged();
	}
	
	/**
	 * Drops at most one trailing comma, period or exclamation mark, in ASCII or full-width form,
	 * then appends an ellipsis. For example, "Hello!" becomes "Hello……" and "abc" becomes "abc……".
	 * contents must not be null.
	 */
	private String handleBookmarkData(String contents){
		String tempContents = contents;
	    if (contents.endsWith(",") || contents.endsWith("，") || contents.endsWith(".") || contents.endsWith("。") || contents.endsWith("!") || contents.endsWith("！"))
	    {
	    	tempContents = tempContents.substring(0, tempContents.length() - 1);
	    }
	    tempContents = tempContents + "……";
	    return tempContents;
	}

	@Override
	public View setChildView(int position, View convertView, RemoveModeAdapter.ViewHolder holder) {
		// Inflates a new row on each call and stores all four text views in the holder, so the
		// holder's getters need no lookup.
		convertView = View.inflate(mContext, R.layout.listitem_catalogbookmark_bookmarklist, null);
		ViewHolder viewHolder = (ViewHolder)holder;
		viewHolder.titleTextView = (TextView)convertView.findViewById(R.id.listitem_catalogbookmark_bookmarklist_title_text);
		viewHolder.contentTextView = (TextView)convertView.findViewById(R.id.listitem_catalogbookmark_bookmarklist_content_text);
		viewHolder.datetimeTextView = (TextView)convertView.findViewById(R.id.listitem_catalogbookmark_bookmarklist_datetime_text);
		viewHolder.progressTextView = (TextView)convertView.findViewById(R.id.listitem_catalogbookmark_bookmarklist_progress_text);

		return convertView;
	}

	@Override
	public RemoveModeAdapter.ViewHolder wholeHolder() {
		return new ViewHolder();
	}

	@Override
	public void setChildAdapterData(int position, RemoveModeAdapter.ViewHolder holder, //设置子条目数据
			View childView) {
		Bookmark bookMark = bookmarkList.get(position);
		String title = bookMark.chapter_name;
		ViewHolder viewHolder = (ViewHolder) holder;
		viewHolder.getTitleTextView().setText(title);
		String content = handleBookmarkData(bookMark.chapter_content);
		viewHolder.getContentTextView().setText(content);
		long datetime = bookMark.last_time;
		viewHolder.getDateTimeTextView().setText(dateFormat.format(datetime));
		String prgosssText = null;
		// sequence + 1 counts the chapters up to and including the bookmark. For example, sequence
		// 4 with 20 chapters gives 5 / 20 × 100 = "25.00%". Any value past the count shows "100%",
		// and so does every bookmark with a non-negative sequence when the count is 0.
		if (bookMark.sequence + 1 > chapter_count)
			prgosssText = "100%";
		else
			prgosssText = String.format("%.2f%%", (float) (bookMark.sequence + 1) / chapter_count * 100.0F);
		viewHolder.getProgressTextView().setText(prgosssText);
	}
	
	/**
	 * Getters return the fields that setChildView filled. Their findViewById fallback goes through
	 * baseView, which only the one-argument constructor sets.
	 */
	class ViewHolder extends RemoveModeAdapter.ViewHolder{
		public ViewHolder() {
		}

		public ViewHolder(View baseView) {
			this.baseView = baseView;
		}

		public TextView getTitleTextView()  {
			if (titleTextView == null){
				titleTextView = (TextView)baseView.findViewById(R.id.listitem_catalogbookmark_bookmarklist_title_text);
			}
			return titleTextView;
		}
		
		public TextView getContentTextView(){
			if (contentTextView == null){
				contentTextView = (TextView)baseView.findViewById(R.id.listitem_catalogbookmark_bookmarklist_content_text);
			}
			return contentTextView;
		}
		
		public TextView getDateTimeTextView(){
			if (datetimeTextView == null){
				datetimeTextView = (TextView)baseView.findViewById(R.id.listitem_catalogbookmark_bookmarklist_datetime_text);
			}
			return datetimeTextView;
		}
		
		public TextView getProgressTextView(){
			if (progressTextView == null){
				progressTextView = (TextView)baseView.findViewById(R.id.listitem_catalogbookmark_bookmarklist_progress_text);
			}
			return progressTextView;
		}
		public TextView titleTextView;
		public TextView contentTextView;
		public TextView datetimeTextView;
		public TextView progressTextView;
		public View baseView;
	}

}
