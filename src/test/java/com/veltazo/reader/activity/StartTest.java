/*
 * Tests of what the launch screen opens next. Each call to next() builds a new ActLoading, gives
 * it window focus, settles, and returns the class of the activity it started, so one test can walk
 * through successive launches: the guide on the first launch, find-books while the shelf is empty,
 * and the content screen once a book is stored.
 */
package com.veltazo.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.veltazo.reader.Host;
import com.veltazo.reader.activity.web.ActFindBooksWeb;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.db.BookDaoHelper;
import com.pelretor.book.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start from the launcher: the guide once, then find-books with an empty shelf, the shelf with books. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void host() throws Exception {
		Host.start();
	}

	private String next() throws Exception {
		ActivityController<ActLoading> loading = Robolectric.buildActivity(ActLoading.class).setup();
		// The splash chooses and starts the next screen only after it has gained window focus.
		loading.windowFocusChanged(true);
		Host.settle(300);
		Intent next = shadowOf(loading.get()).getNextStartedActivity();
		assertTrue("the splash closes behind it, so back leaves the next screen", loading.get().isFinishing());
		return next.getComponent().getClassName();
	}

	@Test
	public void guideOnceThenFindBooksThenTheShelf() throws Exception {
		assertEquals(ActGuide.class.getName(), next());
		assertEquals(ActFindBooksWeb.class.getName(), next());
		Book book = new Book();
		book.gid = 1001;
		book.name = "青云剑录";
		// Storing one book is enough to make the shelf non-empty for the next launch.
		BookDaoHelper.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).insertBook(book);
		assertEquals(ActFragmentContent.class.getName(), next());
	}

	@Test
	public void tappingTheGuideEntersFindBooks() {
		ActGuide guide = Robolectric.buildActivity(ActGuide.class).setup().get();
		// Tapping the guide's third panel leads to find-books.
		guide.findViewById(R.id.rl_guide_third).performClick();
		assertEquals(ActFindBooksWeb.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
	}
}
