/*
 * Checks for new feedback replies on the IntentService worker thread. It reads the last feedback
 * stored locally, asks DataService for feedbacks using that item's time, and stores every returned
 * item through LocalDao. If any came back, it posts a notification that opens FeedbackActivity and
 * shows the first item's content. Any exception is printed and dropped, so a failed fetch just
 * ends the run.
 */
package com.veltazo.reader.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.veltazo.reader.activity.FeedbackActivity;
import com.veltazo.reader.bean.Feedback;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.db.LocalDao;
import com.pelretor.book.R;

import java.util.ArrayList;

/**
 * 意见反馈的后台服务
 *
 */

public class FeedbacksService extends IntentService {

	public FeedbacksService() {
		super("");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		LocalDao mLocalDao = LocalDao.getInstance(this);
		try {
			Feedback feedback = mLocalDao.getLastFeedback();
			// With no stored feedback there is no time to query from, so nothing is fetched or
			// shown.
			if(feedback!=null){
				ArrayList<Feedback> feedbacks = DataService.getFeedbacks(feedback.time);
				Feedback latestFeedback = insertFeedback(mLocalDao,feedbacks);
				if(latestFeedback!=null)
					showNotificaction("您收到新的回复", latestFeedback.content,
							R.drawable.icon);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private Feedback insertFeedback(LocalDao mLocalDao,ArrayList<Feedback> feedbacks){
		if(feedbacks!=null && feedbacks.size()>0){
			for (int i = 0; i < feedbacks.size(); i++) {
				mLocalDao.insertFeedback(feedbacks.get(i));
			}
			// Item 0 becomes the notification text, so which item is shown depends on the order
			// DataService returns them in.
			return feedbacks.get(0);
		}
		return null;
	}

	private void showNotificaction(String title, String desc, int iconImg) {
		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.icon = iconImg;
		notification.tickerText = title;
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.audioStreamType = Notification.STREAM_DEFAULT;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent i = new Intent(this, FeedbackActivity.class);
		PendingIntent intent = PendingIntent.getActivity(this, 0, i,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		notification.setLatestEventInfo(this, title, desc, intent);
		// A fixed id of 1 makes each new notification replace the previous one instead of
		// stacking.
		int ID = 1;
		mNotificationManager.notify(ID, notification);
	}

}
