/*
 * Robolectric tests for searching: the results screen with its count, sort tabs, paging, no-result
 * row, guesses and correction, and the search helper with its hot words, history and suggestions.
 * Each test starts the host and empties the search cache, then opens ActSearchResult through
 * search(word) or through a web screen that embeds the helper. rows(), hints() and click() read
 * and drive the list adapters directly, so nothing depends on the lists being laid out. Reflection
 * on the page size and the reader.server.down property are used to force paging and a failed page.
 */
package com.veltazo.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelretor.book.R;
import com.veltazo.reader.Host;
import com.veltazo.reader.Screen;
import com.veltazo.reader.activity.web.ActFindBookDetailWeb;
import com.veltazo.reader.bean.SearchResultItem;
import com.veltazo.reader.constants.Constants;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.util.NetworkUtils;
import com.veltazo.reader.util.Tools;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The search box (SearchHelper, hot words) and the results screen (ActSearchResult) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchScreenTest {

	@Before
	public void up() throws Exception {
		Host.start();
		NetworkUtils.initAPNType(RuntimeEnvironment.getApplication());
		// Clearing the cache makes every test ask the host again instead of reusing an earlier
		// test's answer; listFiles returns null when the folder is missing, and the loop guards
		// against that.
		File[] cached = new File(Constants.APP_PATH_CACHE).listFiles(); // search results are cached by URL
		for (int i = 0; cached != null && i < cached.length; i++) {
			cached[i].delete();
		}
	}

	/**
	 * The search word travels in the "word" extra; the 400 ms settle lets the first result page
	 * and the guesses arrive.
	 */
	static ActSearchResult search(String word) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActSearchResult.class);
		intent.putExtra("word", word);
		ActSearchResult a = Robolectric.buildActivity(ActSearchResult.class, intent).setup().get();
		Host.settle(400);
		return a;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The result rows as the list holds them: a name, or "#2" / "#3" for the no-result row and the guess header. */
	static List<String> rows(ActSearchResult a) {
		ListAdapter adapter = ((ListView) a.findViewById(R.id.activity_searchresult_mainlist)).getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object o = adapter.getItem(i);
			if (o instanceof SearchResultItem) {
				SearchResultItem item = (SearchResultItem) o;
				rows.add(item.itemType == 1 ? item.name : "#" + item.itemType);
			}
		}
		return rows;
	}

	static void click(ListView list, int position) {
		// The row view is built fresh with getView and no recycled view, because the list may not
		// have laid out that position yet.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	/** The hint panel's lists: history (with the hot-word header) and suggestions. */
	static ListView hints(Activity a, int root, int index) {
		// The index selects a child of the hint container: in these tests 0 is the history list
		// and 1 is the suggestion list.
		return (ListView) ((ViewGroup) a.findViewById(root)).getChildAt(index);
	}

	@Test
	public void resultsCountGuessesSortTabsAndPagesAsTheListScrolls() throws Exception {
		ActSearchResult a = search("林秋白");
		assertEquals("林秋白", text(a, R.id.activity_searchresult_title_text));
		assertEquals("2本", text(a, R.id.activity_searchresult_count_text));
		// Two matching books come first, then the guess header (#3), then a guessed book.
		assertEquals(Arrays.asList("青云剑录", "星河旅人", "#3", "灵山药师"), rows(a));
		dump(a, "/tmp/search-results.png");

		// one book a page: the newest tab shows page 1, scrolling to the footer brings page 2
		Field size = ActSearchResult.class.getDeclaredField("mPageSize");
		size.setAccessible(true);
		size.setInt(a, 1);
		a.findViewById(R.id.activity_searchresult_update_text).performClick();
		Host.settle(400);
		assertEquals("2本", text(a, R.id.activity_searchresult_count_text));
		assertEquals(Arrays.asList("青云剑录"), rows(a));
		ListView list = (ListView) a.findViewById(R.id.activity_searchresult_mainlist);
		// page 2 fails while the server is down; scrolling again brings that page, not the next
		System.setProperty("reader.server.down", "true");
		try {
			// Calling the listener directly with the idle state asks for the next page, as
			// reaching the loading footer would.
			a.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			Host.settle(400);
		} finally {
			System.clearProperty("reader.server.down");
		}
		// The failed page leaves the list as it was; the next idle call then requests page 2
		// again.
		assertEquals(Arrays.asList("青云剑录"), rows(a));
		a.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Host.settle(400);
		assertEquals(Arrays.asList("青云剑录", "星河旅人"), rows(a));
		assertEquals("the last page drops the loading footer", 0, list.getFooterViewsCount());

		// The finished tab holds only the second book, so the count drops to one and the guesses
		// follow it.
		a.findViewById(R.id.activity_searchresult_finish_text).performClick();
		Host.settle(400);
		assertEquals("1本", text(a, R.id.activity_searchresult_count_text));
		assertEquals(Arrays.asList("星河旅人", "#3", "灵山药师"), rows(a));
	}

	@Test
	public void nothingFoundShowsItsRowGuessesAndACorrectionThatSearchesAgain() throws Exception {
		ActSearchResult a = search("无此书");
		assertEquals("0本", text(a, R.id.activity_searchresult_count_text));
		// With nothing found, the no-result row (#2) comes first, followed by the guess header and
		// three guessed books.
		assertEquals(Arrays.asList("#2", "#3", "青云剑录", "雨巷书店", "星河旅人"), rows(a));
		ListView list = (ListView) a.findViewById(R.id.activity_searchresult_mainlist);
		// The no-result row uses the same row layout, with the main item part hidden and the
		// no-result part shown.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.listitem_searchresult_noresult_layout).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.listitem_searchresult_mainitem_layout).getVisibility());

		assertEquals(View.VISIBLE, a.findViewById(R.id.activity_searchresult_correction_layout).getVisibility());
		// The correction word is read once the finished tab has loaded; tapping it searches that
		// word and resets the tabs to the hot tab, shown in the darker grey.
		a.findViewById(R.id.activity_searchresult_finish_text).performClick();
		Host.settle(400);
		assertEquals("雨巷书店", text(a, R.id.activity_searchresult_correction_text));
		a.findViewById(R.id.activity_searchresult_correction_text).performClick();
		Host.settle(400);
		assertEquals("雨巷书店", text(a, R.id.activity_searchresult_title_text));
		assertEquals("1本", text(a, R.id.activity_searchresult_count_text));
		assertEquals("the hot tab is marked again", Color.rgb(102, 102, 102),
				((TextView) a.findViewById(R.id.activity_searchresult_hot_text)).getCurrentTextColor());
		assertEquals(Color.rgb(153, 153, 153), ((TextView) a.findViewById(R.id.activity_searchresult_finish_text)).getCurrentTextColor());
		assertEquals(View.GONE, a.findViewById(R.id.activity_searchresult_correction_layout).getVisibility());
	}

	@Test
	public void aWordPickedAfterAWebCategorySearchIsAKeyword() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActSearchResult.class);
		intent.putExtra("word", "玄幻");
		// Type 1 with isWebSearch opens a category search; the word picked afterwards from the
		// suggestion list is searched as a plain keyword.
		intent.putExtra("type", 1);
		intent.putExtra("isWebSearch", true);
		ActSearchResult a = Robolectric.buildActivity(ActSearchResult.class, intent).setup().get();
		Host.settle(400);
		assertEquals(Arrays.asList("星河旅人", "灵山药师"), rows(a));

		a.findViewById(R.id.activity_searchresult_title_text).performClick();
		((EditText) a.findViewById(R.id.activity_searchresult_search_edittext)).setText("苏");
		Host.settle(400);
		click(hints(a, R.id.activity_searchresult_hint_layout, 1), 0);
		Host.settle(400);
		assertEquals("苏晚", text(a, R.id.activity_searchresult_title_text));
		assertEquals(Arrays.asList("雨巷书店"), rows(a));
	}

	@Test
	public void aResultGoesOnAndOffTheShelfAndOpensItsCover() throws Exception {
		ActSearchResult a = search("雨巷");
		ListView list = (ListView) a.findViewById(R.id.activity_searchresult_mainlist);
		View row = list.getAdapter().getView(0, null, list);
		BookDaoHelper shelf = BookDaoHelper.getInstance(a);
		// The add image toggles the shelf: the first click stores the book under its gid together
		// with its name, and the second click removes it.
		row.findViewById(R.id.listitem_searchresult_add_image).performClick();
		assertTrue(shelf.isBookSubed(1003));
		assertEquals("雨巷书店", shelf.getBook(1003).name);
		row.findViewById(R.id.listitem_searchresult_add_image).performClick();
		assertFalse(shelf.isBookSubed(1003));

		// Tapping the row starts the cover screen for the same gid.
		click(list, 0);
		Intent cover = shadowOf(a).getNextStartedActivity();
		assertEquals(ActBookCover.class.getName(), cover.getComponent().getClassName());
		assertEquals(1003, cover.getIntExtra("gid", 0));
	}

	@Test
	public void hotWordsHistoryAndSuggestionsSearchInPlace() throws Exception {
		Host.settle(600); // the app's start fetched the hot words (HotWordsService)
		ArrayList<String> hot = new ArrayList<String>();
		// getHotWord fills the list that is passed in, so the copy saved at start-up must match
		// what the host serves.
		Tools.getHotWord(RuntimeEnvironment.getApplication(), hot);
		assertEquals(DataService.getHotWords(), hot);

		ActSearchResult a = search("林秋白");
		a.findViewById(R.id.activity_searchresult_title_text).performClick();
		// Emptying the box shows the hint panel with the history list.
		a.findViewById(R.id.activity_searchresult_search_clearbutton).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.activity_searchresult_hint_layout).getVisibility());
		ListView history = hints(a, R.id.activity_searchresult_hint_layout, 0);
		assertEquals("an empty box shows the history", View.VISIBLE, history.getVisibility());
		// Position 0 of the history adapter is the header with three hot-word tags; the searched
		// word follows at position 1.
		LinearLayout tags = (LinearLayout) history.getAdapter().getView(0, null, history)
				.findViewById(R.id.listheader_searchhelper_history_tagscontainer);
		assertEquals(3, tags.getChildCount());
		for (int i = 0; i < 3; i++) {
			assertTrue(hot.contains(((TextView) tags.getChildAt(i)).getText().toString()));
		}
		assertEquals("林秋白", history.getAdapter().getItem(1));
		dump(a, "/tmp/search-hints.png");

		EditText box = (EditText) a.findViewById(R.id.activity_searchresult_search_edittext);
		box.setText("林");
		box.setText("青"); // the answer for "林" comes too late to show
		Host.settle(500);
		ListView suggest = hints(a, R.id.activity_searchresult_hint_layout, 1);
		// Only the answer for the latest text is shown, so the list holds one suggestion.
		assertEquals(1, suggest.getCount());
		assertEquals("青云剑录", suggest.getAdapter().getItem(0));
		click(suggest, 0);
		Host.settle(400);
		assertEquals("青云剑录", text(a, R.id.activity_searchresult_title_text));
		assertEquals("1本", text(a, R.id.activity_searchresult_count_text));
		// History is kept newest first, and the picked suggestion goes ahead of the earlier
		// search.
		assertEquals(Arrays.asList("青云剑录", "林秋白"), Tools.getHistoryWord(a));
		assertEquals("the first word gave the list its clear row", 1, history.getFooterViewsCount());
	}

	@Test
	public void aPickedWordOpensTheResultsAndClearingEmptiesHistory() throws Exception {
		// Two words are saved to history before the web screen opens, so its helper lists them
		// under the header.
		Tools.saveHistoryWord(RuntimeEnvironment.getApplication(), new ArrayList<String>(Arrays.asList("星河旅人", "苏晚")));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActFindBookDetailWeb.class);
		intent.putExtra("web_url", "about:blank");
		intent.putExtra("title_name", "书");
		ActFindBookDetailWeb web = Robolectric.buildActivity(ActFindBookDetailWeb.class, intent).setup().get();
		ListView history = hints(web, R.id.fl_search_list_web, 0);
		// Position 2 is the second saved word, because position 0 is the header. Picking it starts
		// the results screen and moves the word to the front of the history.
		click(history, 2);
		Intent results = shadowOf(web).getNextStartedActivity();
		assertEquals(ActSearchResult.class.getName(), results.getComponent().getClassName());
		assertEquals("苏晚", results.getStringExtra("word"));
		assertEquals(Arrays.asList("苏晚", "星河旅人"), Tools.getHistoryWord(web));

		// The last adapter position is the clear row; the positive button of its dialog empties
		// the history and removes that footer.
		View footer = history.getAdapter().getView(history.getCount() - 1, null, history);
		footer.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(100);
		assertTrue(Tools.getHistoryWord(web).isEmpty());
		assertEquals("the clear row goes with the history", 0, history.getFooterViewsCount());
	}

	/**
	 * The decor view is measured and laid out at its current size with exact specs before it is
	 * drawn, so the PNG shows the views in their current state.
	 */
	static void dump(Activity a, String png) throws Exception {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		Screen.png(root, png);
	}
}
