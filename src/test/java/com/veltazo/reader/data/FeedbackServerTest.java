/*
 * Sends feedback forms through DataService.sendFeedback and reads replies with getFeedbacks. It
 * checks that empty content is refused and that the newest reply is a support reply quoting both
 * the text and the book named in the addition field. getFeedbacks takes a time and returns only
 * newer items, so passing the newest reply's time returns an empty list.
 */
package com.veltazo.reader.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.veltazo.reader.bean.Feedback;
import com.veltazo.reader.server.ContentServer;
import com.veltazo.reader.util.DeviceHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** Feedback sent from the reader and the support reply that comes back to this device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeedbackServerTest {

	@BeforeClass
	public static void startServer() throws Exception {
		ContentServer.startForTests();
	}

	/**
	 * Builds the four form fields the server reads. addition carries four comma-separated numbers,
	 * beginning with book 1003 and source 10031.
	 */
	static ArrayList<NameValuePair> form(String content) {
		ArrayList<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("qq", ""));
		form.add(new BasicNameValuePair("content", content));
		form.add(new BasicNameValuePair("chapterempty", "1"));
		form.add(new BasicNameValuePair("addition", "1003,10031,3,3"));
		return form;
	}

	@Test
	public void feedbackIsAnsweredThroughGetReply() throws Exception {
		DeviceHelper.setContext(RuntimeEnvironment.getApplication());
		// Empty content is refused, so nothing is stored for it.
		assertFalse("empty feedback", DataService.sendFeedback(form("")));
		assertTrue(DataService.sendFeedback(form("第三章有乱码")));

		// A time of 0 returns every reply, newest first.
		ArrayList<Feedback> replies = DataService.getFeedbacks(0);
		Feedback newest = replies.get(0);
		assertEquals("a support reply", 1, newest.type);
		// The reply quotes the feedback text and names book 1003 by title, as given in the
		// addition field.
		assertTrue(newest.content, newest.content.contains("第三章有乱码") && newest.content.contains("《雨巷书店》"));
		assertTrue("none newer than the newest", DataService.getFeedbacks(newest.time).isEmpty());
	}
}
