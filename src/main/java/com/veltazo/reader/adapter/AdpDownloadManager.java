/*
 * Rows are recycled: the views and the button's listener are set up once per inflated row, while
 * the text, progress, tag and enabled state are written on every bind from the BookTask and
 * BookHelper.getDownCount. The adapter holds the caller's list itself, so the caller refills that
 * list and calls notifyDataSetChanged to redraw.
 */
package com.veltazo.reader.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltazo.reader.bean.Book;
import com.veltazo.reader.service.bean.BookTask;
import com.veltazo.reader.util.BookHelper;
import com.pelretor.book.R;

import java.util.List;

/**
 * Rows of the download manager: one book's offline download each, with its name, the chapters
 * cached so far out of all, its state, and a button that starts, pauses or continues it. The
 * button carries its BookTask as tag and reports to the listener given.
 */
public class AdpDownloadManager extends AdapterBase {

	/** The state of a book's offline download. */
	public enum DownloadState {
		/**
		 * NOSTART has no case of its own and is drawn by the default branch; FINISH disables the
		 * row button.
		 */
		NOSTART, WAITTING, DOWNLOADING, PAUSEED, FINISH, REFRESH
	}

	/**
	 * Shared by every row's button; the handler finds its book through the button's tag.
	 */
	private final View.OnClickListener buttonListener;

	public AdpDownloadManager(Context context, List<BookTask> tasks, View.OnClickListener buttonListener) {
		super(context, tasks);
		this.buttonListener = buttonListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = getLayoutInflater().inflate(R.layout.download_manager_list_item, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.download_manager_bookname);
			holder.chapters = (TextView) convertView.findViewById(R.id.download_manager_chapter_num);
			holder.state = (TextView) convertView.findViewById(R.id.download_manager_download_state);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.download_manager_progressbar);
			holder.button = (Button) convertView.findViewById(R.id.download_manager_download_btn);
			holder.button.setOnClickListener(buttonListener);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		BookTask task = (BookTask) getList().get(position);
		Book book = task.book;
		// Negative counts such as Book.UNSET become 0, and the cached count is capped at the
		// total: chapter_count -1 with 5 cached gives "0/0", and chapter_count 100 with 120 cached
		// gives "100/100".
		int count = Math.max(book.chapter_count, 0);
		int done = Math.min(Math.max(BookHelper.getDownCount(mContext, book), 0), count);
		holder.name.setText(book.name);
		holder.chapters.setText(done + "/" + count);
		// The bar's max is kept at least 1, so a book with no known chapters shows an empty bar.
		holder.progress.setMax(Math.max(count, 1));
		holder.progress.setProgress(done);
		// The tag is reset on every bind because a recycled button may still carry another row's
		// task.
		holder.button.setTag(task);
		holder.button.setEnabled(task.state != DownloadState.FINISH);
		switch (task.state) {
		case WAITTING:
			holder.state.setText(R.string.state_waitting);
			holder.button.setText(R.string.state_pause);
			break;
		case DOWNLOADING:
			holder.state.setText(R.string.state_downloading);
			holder.button.setText(R.string.state_pause);
			break;
		case PAUSEED:
			holder.state.setText(R.string.state_paused);
			holder.button.setText(R.string.state_continue);
			break;
		case REFRESH:
			holder.state.setText(R.string.state_repeat);
			holder.button.setText(R.string.state_continue);
			break;
		case FINISH:
			holder.state.setText(R.string.state_finish);
			holder.button.setText(R.string.state_finish);
			break;
		default:
			holder.state.setText(R.string.state_to_download);
			holder.button.setText(R.string.download_manager_start);
			break;
		}
		return convertView;
	}

	static class ViewHolder {
		TextView name, chapters, state;
		ProgressBar progress;
		Button button;
	}
}
