/*
 * Shows a search-hint panel under a search box: a history list headed by up to three random
 * hot-word tags, with a footer that clears history, and a suggestion list filled by a background
 * lookup. showHintList picks the visible list from the current text. A tap on a history row or
 * suggestion, or on a tag when no tag listener is set, goes through startSearch, which records the
 * word and either hands it to a listener or opens the result activity. The history list object is
 * shared with its adapter and saved through Tools after each change, so edits change it in place.
 */
package com.veltazo.reader.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veltazo.reader.activity.ActSearchResult;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.tasks.BaseAsyncTask;
import com.veltazo.reader.util.Tools;
import com.pelretor.book.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;

@SuppressWarnings("deprecation")
public class SearchHelper {

	static final String mClearHistoriesText = "清除搜索历史…";

	/**
	 * Handles the clear-history confirmation: message 10, sent by showDialog's positive button,
	 * empties the list in place, drops the footer, refreshes the adapter and saves the empty list.
	 * Built without a looper, it runs on the thread that created this helper.
	 */
	private Handler mSearchHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10:
				mHistoryList.clear();
				mHistoryListView.removeFooterView(mHistoryListFooter);
				mHistoryAdapter.notifyDataSetChanged();
				Tools.saveHistoryWord(mContext, mHistoryList);
				break;
			default:
				break;
			}
		};
	};

	private Activity mContext;
	private boolean mFinishActivity;
	private EditText mSearchEditText;
	private Resources mResources;

	/**
	 * Replaced in initHistoryView by the stored history, after which the adapter holds this same
	 * object; that is why updateHistoryList clears and refills it instead of assigning a new list.
	 */
	private ArrayList<String> mHistoryList = new ArrayList<String>();
    private ArrayAdapter<String> mHistoryAdapter;
	private ListView mHistoryListView;
	private TextView mHistoryListFooter;
	
	private ArrayList<String> mSuggestList = new ArrayList<String>();
	private ArrayAdapter<String> mSuggestAdapter;
	private ListView mSuggestListView;
	
	private LinearLayout hotwordContainer;
	private OnHistoryClickListener mOnHistoryClickListener;
	
	private ViewGroup mRootLayout;
	private SearchHelperListener mSearchHelperListener;
	
	/**
	 * While false, showHintList hides the panel. Row and suggestion clicks clear it before writing
	 * into the edit text; setShowHintEnabled, setSearchWord and startSearch's activity path set it
	 * back.
	 */
	private boolean mShouldShowHint = true;
	
	/**
	 * Fallback tags for initHotWords when the stored hot words are null or empty.
	 */
	private ArrayList<String> defaultHotWords = new ArrayList<String>(){
		private static final long serialVersionUID = 1L;
		{
			add("莽荒纪");
			add("大主宰");
			add("凡人修仙传");
		}
	};

	public interface SearchHelperListener {
		public void OnSearchTextClear();
	}
	
	public interface OnHistoryClickListener {
		void OnHistoryClick(String text);
	}
	
	public interface OnTagClickListener {
		void OnTagClick(String tag);
	}
	
	/**
	 * When set, a tag tap is handed here instead of starting a search; the edit text is filled
	 * either way.
	 */
	public OnTagClickListener onTagClickListener;

	public SearchHelper(Activity context, ViewGroup rootLayout,
			EditText searchEditText) {
		init(context, rootLayout, searchEditText, false);
	}

	public SearchHelper(Activity context, ViewGroup rootLayout,
			EditText searchEditText, boolean finishActivity) {

		init(context, rootLayout, searchEditText, finishActivity);
	}

	/**
	 * mResources must be set before the list views are built. Both lists go into the same root
	 * layout, history first, and are switched only by visibility.
	 */
	private void init(Activity context, ViewGroup rootLayout,
			EditText searchEditText, boolean finishActivity) {

		mContext = context;
		mRootLayout = rootLayout;
		mSearchEditText = searchEditText;
		mFinishActivity = finishActivity;
		mResources = mContext.getResources();

		initHistoryView();
		initSuggestListView();
	}

	public void setSearchHelperListener(SearchHelperListener searchHelperListener) {
		this.mSearchHelperListener = searchHelperListener;
	}

	public void showHintList() {
		showHintList(null);
	}
	
	public void setShowHintEnabled() {
		mShouldShowHint = true;
	}
	
	/**
	 * Null or empty text shows history; any other text shows suggestions and starts a lookup. The
	 * root layout is optional.
	 */
	public void showHintList(String searchWord) {
		if (!mShouldShowHint) {
			// disable show hint list
			if (mRootLayout != null) {
				mRootLayout.setVisibility(View.GONE);
			}
			return;
		}
		
		if (mRootLayout != null) {
			mRootLayout.setVisibility(View.VISIBLE);
		}
		
		if (searchWord == null || TextUtils.isEmpty(searchWord)) {
			showHistoryList();
		} else {
			showSuggestList(searchWord);
		}
	}

	public void hideHintList() {
		if (mRootLayout != null) {
			mRootLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Old suggestions are cleared at once, so stale rows never sit under the new text while the
	 * lookup runs.
	 */
	private void showSuggestList(String searchWord){
		mSuggestListView.setVisibility(View.VISIBLE);
		mHistoryListView.setVisibility(View.GONE);
		
		mSuggestList.clear();
		mSuggestAdapter.notifyDataSetChanged();
		if(TextUtils.isEmpty(searchWord)){
			showHistoryList();
		}
		new LoadSuggestTask().execute(searchWord);
		
		// Updated after each execute and read in onPostExecute on the main thread, so only results
		// for the newest word pass the check there.
		mLastSearchWord = searchWord;
	}
	
	private String mLastSearchWord;
	
	private class LoadSuggestTask extends BaseAsyncTask<String, Void, ArrayList<String>>{

		private String word;

		@Override
		protected ArrayList<String> doInBackground(String... params) {
			// Yields null for missing or empty text and when the lookup throws, so onPostExecute
			// adds nothing.
			if(params!=null && params.length>0){
				String text = params[0];
				word = text;
				if(TextUtils.isEmpty(text))
					return null;
				try {
					return DataService.getSearchSuggest(text);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			// Only the answer for the latest text is shown; answers for earlier keystrokes are dropped.
			if(result!=null && TextUtils.equals(word, mLastSearchWord)){
				// At most five results are copied: i runs 0 to 4, and the sixth item meets i>4 and
				// ends the loop.
				int i =0;
				for(String text : result){
					if(i>4)
						break;
					mSuggestList.add(text);
					i++;
				}
				mSuggestAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}
	
	private void initHistoryMain(Context context){
		mHistoryListView = new ListView(context);
		mHistoryListView.setCacheColorHint(mResources
				.getColor(R.color.transparent));
		mHistoryListView.setDivider(mResources
				.getDrawable(R.drawable.content_line));		
	}
	
	private void initHistoryView(){
		initHistoryMain(mContext);
		
		// The header is added before setAdapter because on older Android a ListView accepts header
		// views only before an adapter is set.
		setupHistoryHeader();
		mHistoryList = Tools.getHistoryWord(mContext);
		mHistoryAdapter = new ArrayAdapter<String>(mContext,
				R.layout.listitem_searchhelper_history, mHistoryList);
				mHistoryListView.setAdapter(mHistoryAdapter);
		mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// id > -1 not header or footer
				// id < mHistoryListAdapter.getCount() not footer
				if (mHistoryList != null && !mHistoryList.isEmpty() && id > -1
						&& id < mHistoryList.size()) {
					// The wrapping adapter returns id -1 for header and footer rows and the
					// ArrayAdapter position otherwise, so id indexes mHistoryList; with the one
					// header, the second row has position 1 and id 0.
					String historyText = mHistoryList.get((int) id);
					if (historyText != null) {
						mShouldShowHint = false;
						mSearchEditText.setText(historyText);
						mSearchEditText.setSelection(historyText.length());
						startSearch(historyText);
					}
				}
			}

		});
		
		setupHistoryFooter();
		mRootLayout.addView(mHistoryListView);		
	}

	private void setupHistoryHeader() {
		initHistoryListViewHeader();
		
		initHotWordList();
    }
	
	private void initHistoryListViewHeader() {
		LinearLayout layout = (LinearLayout) LayoutInflater
				.from(mContext)
				.inflate(R.layout.listheader_searchhelper_history, null);
		hotwordContainer = (LinearLayout)layout.findViewById(R.id.listheader_searchhelper_history_tagscontainer);
		
		mHistoryListView.addHeaderView(layout);
	}
	
	private void initSuggestListView(){
		mSuggestListView = new ListView(mContext);
		mSuggestListView.setCacheColorHint(mResources
				.getColor(R.color.transparent));
		mSuggestListView.setDivider(mResources.getDrawable(R.drawable.content_line));
		mSuggestListView.setVisibility(View.GONE);
		mRootLayout.addView(mSuggestListView);
		
		mSuggestList.clear();
		mSuggestAdapter = new ArrayAdapter<String>(mContext, R.layout.listitem_searchhelper_suggest, mSuggestList);
		mSuggestListView.setAdapter(mSuggestAdapter);
		mSuggestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The suggestion list has no header, so position is the index into mSuggestList.
				String text = mSuggestList.get(position);
				if(!TextUtils.isEmpty(text)){
					mShouldShowHint = false;
					mSearchEditText.setText(text);
					mSearchEditText.setSelection(text.length());
					startSearch(text);
				}
				
			}
		});
	}
	
	/**
	 * Reloads stored history into the list the adapter holds, then matches the footer to the new
	 * size before refreshing.
	 */
	public void updateHistoryList(){
		mHistoryList.clear();
		ArrayList<String> list  = Tools.getHistoryWord(mContext);
		for(String word : list){
			mHistoryList.add(word);
		}
		
		setupHistoryFooter();
		
		mHistoryAdapter.notifyDataSetChanged();
	}
	
	private void showHistoryList(){
		mHistoryListView.setVisibility(View.VISIBLE);
		mSuggestListView.setVisibility(View.GONE);
	}

	public void notifyListChanged() {
		mHistoryAdapter.notifyDataSetChanged();
	}

	/**
	 * Keeps the footer attached only while history is non-empty; the getFooterViewsCount checks
	 * stop a second add or a removal when it is absent.
	 */
	private void setupHistoryFooter() {
		initHistoryListViewFooter();

		if (mHistoryList == null || mHistoryList.isEmpty()) {
			if (mHistoryListView.getFooterViewsCount() != 0) {
				mHistoryListView.removeFooterView(mHistoryListFooter);
			}
		} else {
			if (mHistoryListView.getFooterViewsCount() == 0) {
				mHistoryListFooter.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
		                showDialog();
					}
				});

				mHistoryListView.addFooterView(mHistoryListFooter);
			}
		}
	}

	private void initHistoryListViewFooter() {
		// One footer for the life of the list, so removeFooterView finds the one that is attached.
		if (mHistoryListFooter != null) {
			return;
		}
		mHistoryListFooter = new TextView(mContext);
		mHistoryListFooter.setText(mClearHistoriesText);
		mHistoryListFooter.setTextSize(16);
		mHistoryListFooter.setTextColor(mResources.getColor(R.color.black));
		mHistoryListFooter.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		mHistoryListFooter.setHeight(95);
	}
	
	

	/**
	 * mShouldShowHint is false only during setText, then restored; the word is recorded in history
	 * but no search starts.
	 */
	public void setSearchWord(String word) {
        mShouldShowHint = false;
		mSearchEditText.setText(word);
		mSearchEditText.setSelection(mSearchEditText.length());
		mShouldShowHint = true;
		addSearchWord(word);
	}

	/**
	 * Null or empty words are ignored. With an OnHistoryClickListener the word is only recorded
	 * and passed on, leaving the box and mShouldShowHint as they are; otherwise ActSearchResult
	 * gets it under "word", the box is cleared, hints are re-enabled and the host finishes if the
	 * constructor asked for it.
	 */
	private void startSearch(String searchWord) {
		if (searchWord != null && !searchWord.equals("")) {
			
			addSearchWord(searchWord);
			if(mOnHistoryClickListener!=null){
				mOnHistoryClickListener.OnHistoryClick(searchWord);
			}else{
				Intent intent = new Intent(mContext, ActSearchResult.class);
				intent.putExtra("word", searchWord);
				mContext.startActivity(intent);
				
				mSearchEditText.setText("");
				
				mShouldShowHint = true;
				if (mFinishActivity) {
					mContext.finish();
				}
			}
		}
	}

	/**
	 * Keeps at most five entries, newest first, without duplicates. Example: [a,b,c,d,e] plus c
	 * removes c and inserts it first, giving [c,a,b,d,e]; [a,b,c,d,e] plus f drops e, giving
	 * [f,a,b,c,d]. Each change is saved and the footer updated.
	 */
	public void addSearchWord(String keyword) {
		if(mHistoryList == null)
			mHistoryList = new ArrayList<String>();
		
		if (keyword == null || keyword.equals("")) {
			return;
		}
		
		if(mHistoryList.contains(keyword)) {
			mHistoryList.remove(keyword);
		}
		
		if (!mHistoryList.contains(keyword)) {

			int historyCount = mHistoryList.size();

			if (historyCount >= 5) {
				mHistoryList.remove(historyCount - 1);
			}

			mHistoryList.add(0, keyword);
			Tools.saveHistoryWord(mContext, mHistoryList);
			setupHistoryFooter();
			mHistoryAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Tools.getHotWord fills the passed list; initHotWords falls back to the defaults if it stays
	 * empty.
	 */
	private void initHotWordList(){
		ArrayList<String> words = new ArrayList<String>();
		Tools.getHotWord(mContext, words);
		initHotWords(words);
	}
	
	

	// picks up to count distinct random indexes below length
	private static ArrayList<Integer> getRandomInt(int length, int count) {
		// Example: length 5, count 3 gives three distinct values in 0..4; length 2, count 3 stops
		// after two, since i < length keeps the retry loop from spinning once every index is
		// taken. Length 0 gives an empty list.
		ArrayList<Integer> result = new ArrayList<Integer>();
		Random rand = new Random();
		boolean[] bool = new boolean[length];
		int randInt = 0;
		for (int i = 0; i < count && i < length; i++) {
			do {
				randInt = rand.nextInt(length);
			} while (bool[randInt]);
			bool[randInt] = true;
			result.add(randInt);
		}
		return result;
	}
    
	/**
	 * Shows up to three tags chosen without repeats; with the three defaults all appear, in random
	 * order.
	 */
	private void initHotWords(ArrayList<String> list){
		if(list == null){
			list = new ArrayList<String>();
			list.addAll(defaultHotWords);
		}else if(list.isEmpty()){
			list.addAll(defaultHotWords);
		}
		ArrayList<Integer> indexList = getRandomInt(list.size(),3);
		if(indexList==null ||indexList.size()<=0)
			return ;
		for(int index : indexList){
			if(index>=0){
				String tag = list.get(index);
				TextView textView = new TextView(mContext);
				textView.setText(tag);
				textView.setTextSize(16);
				textView.setBackgroundResource(R.drawable.bg_lable_text);
				textView.setTextColor(mContext.getResources().getColor(R.color.hotword_textcolor));
				textView.setSingleLine();
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 10, 20, 10);
				
				textView.setLayoutParams(params);
				textView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The tag's own text is read at click time, so the listener captures no
						// word.
						String tagWord = ((TextView)v).getText().toString();
						mSearchEditText.setText(tagWord);
						mSearchEditText.setSelection(tagWord.length());
						if(onTagClickListener!=null){
							onTagClickListener.OnTagClick(tagWord);
						}else{
							startSearch(tagWord);
						}
					}
				});
				hotwordContainer.addView(textView);
			}
		}
	}
	
	/**
	 * Only the positive button acts, and it clears history through mSearchHandler rather than
	 * directly.
	 */
	private void showDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setMessage("要删除所有搜索记录吗？");
        dialog.setPositiveButton("清除", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                mSearchHandler.sendEmptyMessage(10);
                d.dismiss();
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
            }
        });
        dialog.create().show();
    }
    
    public void setOnHistoryClickListener(OnHistoryClickListener listener){
    	mOnHistoryClickListener = listener;
    }
}
