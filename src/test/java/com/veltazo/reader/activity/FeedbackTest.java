/*
 * Sends feedback through FeedbackActivity and checks that it joins both LocalDao's history and the
 * screen's list. It then starts FeedbacksService by hand and checks the stored reply and
 * notification 1. setUp starts Host and gives the application's own services time to run before
 * the DAO is taken. Every check compares against a history size read before sending, so no test
 * depends on what the history already held.
 */
package com.veltazo.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.pelretor.book.R;
import com.veltazo.reader.Host;
import com.veltazo.reader.Screen;
import com.veltazo.reader.bean.Feedback;
import com.veltazo.reader.db.LocalDao;
import com.veltazo.reader.service.FeedbacksService;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Feedback: a message sent from the feedback screen (add_feedback) joins the local history, and
 * FeedbacksService at the next start fetches the reply (get_reply), stores it and notifies.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackTest {

	private Application app;
	private LocalDao dao;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		Host.settle(300); // the services the application started
		dao = LocalDao.getInstance(app);
	}

	private FeedbackActivity send(String message) throws Exception {
		FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class, new Intent(app, FeedbackActivity.class)).setup().get();
		((EditText) screen.findViewById(R.id.activity_feedback_message_text)).setText(message);
		// The toast count is read before clicking, and the wait ends when any further toast
		// appears, success or failure. Callers read the toast text to tell which it was.
		int toasts = ShadowToast.shownToastCount();
		screen.findViewById(R.id.activity_feedback_send_button).performClick();
		Host.settle(5000, () -> ShadowToast.shownToastCount() > toasts);
		return screen;
	}

	private static Feedback last(ArrayList<Feedback> list) {
		// Returns the newest entry, since new feedback is appended at the end; an empty list
		// throws IndexOutOfBoundsException.
		return list.get(list.size() - 1);
	}

	@Test
	public void aSentMessageJoinsTheHistoryAndItsReplyComesAtTheNextStart() throws Exception {
		int before = dao.getFeedbacks(null, null).size();
		FeedbackActivity screen = send("第五章缺了一段");
		assertEquals("反馈发送成功！", ShadowToast.getTextOfLatestToast());
		ListView list = (ListView) screen.findViewById(R.id.activity_feedback_main_listview);
		// The new message sits at index before, the end of the list, so the screen appends rather
		// than prepends.
		assertEquals(before + 1, list.getAdapter().getCount());
		assertEquals("第五章缺了一段", ((Feedback) list.getAdapter().getItem(before)).content);
		assertEquals("第五章缺了一段", last(dao.getFeedbacks(null, null)).content);

		// the next start of the app runs FeedbacksService
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager nm = shadowOf(manager);
		app.startService(new Intent(app, FeedbacksService.class));
		// The wait is on notification id 1. Once it appears the reply has been stored as type 1,
		// and that reply quotes the sent text.
		Host.settle(5000, () -> nm.getNotification(1) != null);
		Feedback reply = last(dao.getFeedbacks(null, null));
		assertEquals(1, reply.type);
		assertTrue(reply.content, reply.content.contains("第五章缺了一段"));
		Notification note = nm.getNotification(1);
		assertNotNull(note);
		assertEquals(reply.content, note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The Intent saved in the notification's content intent is used to open the history, which
		// now holds both the message and its reply.
		Intent open = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(FeedbackActivity.class.getName(), open.getComponent().getClassName());

		FeedbackActivity history = Robolectric.buildActivity(FeedbackActivity.class, open).setup().get();
		list = (ListView) history.findViewById(R.id.activity_feedback_main_listview);
		assertEquals(before + 2, list.getAdapter().getCount());
		Screen.snap(history.getWindow().getDecorView(), "feedback");

		// a reply already fetched is not fetched or notified again
		manager.cancelAll();
		app.startService(new Intent(app, FeedbacksService.class));
		Host.settle(800);
		assertEquals(before + 2, dao.getFeedbacks(null, null).size());
		assertNull(nm.getNotification(1));
	}

	@Test
	public void aMessageTheServerRefusesIsNotKept() throws Exception {
		int before = dao.getFeedbacks(null, null).size();
		// An empty message gets the failure toast and adds nothing to the history.
		send("");
		assertEquals("反馈发送失败！", ShadowToast.getTextOfLatestToast());
		assertEquals(before, dao.getFeedbacks(null, null).size());

		// A QQ number over 14 digits is refused here, and nothing is sent.
		FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class, new Intent(app, FeedbackActivity.class)).setup().get();
		((EditText) screen.findViewById(R.id.activity_feedback_qq_edittext)).setText("123456789012345");
		((EditText) screen.findViewById(R.id.activity_feedback_message_text)).setText("少了一章");
		screen.findViewById(R.id.activity_feedback_send_button).performClick();
		Host.settle(800);
		assertEquals("QQ号码长度请不要超过14位", ShadowToast.getTextOfLatestToast());
		assertEquals(before, dao.getFeedbacks(null, null).size());
	}
}
