/*
 * Shows a swipeable guide in a ScrollLayout and then leaves it for the find-books web screen.
 * Three things leave the guide: a tap on the rl_guide_third view, any key press, or a long, fast
 * leftward fling on the last page. intoApp passes from_bookrack=false and finishes this activity,
 * so Back does not return to the guide.
 */
package com.veltazo.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.veltazo.reader.activity.web.ActFindBooksWeb;
import com.veltazo.reader.view.ScrollLayout;
import com.pelretor.book.R;

public class ActGuide extends ActivityFrame {
	private ScrollLayout scroll_layout;
	private GestureDetector mGestureDetector;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide3);
		scroll_layout = (ScrollLayout) findViewById(R.id.scroll_layout);
		mGestureDetector = new GestureDetector(this,
				new DefaultGestureDetector());
		
		scroll_layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The detector's result is returned as-is, so a touch counts as consumed only when
				// a listener callback reports handling it.
				return mGestureDetector.onTouchEvent(event);
			}
		});
		
		findViewById(R.id.rl_guide_third).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				intoApp();
			}
		});

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key, Back included, leaves the guide for the app instead of doing its usual
		// action.
		intoApp();
		return false;
	}
	
	private void intoApp() {
		Intent intent = new Intent();
        intent.setClass(ActGuide.this, ActFindBooksWeb.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("from_bookrack", false);
        intent.putExtras(bundle);
        startActivity(intent);
        ActGuide.this.finish();
	}
	
	class DefaultGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// For example, a fling from x=500 to x=350 on the last page at a speed of -800 px/s
			// passes both checks: 150 > 100 and 800 > 200.
			boolean isScrollOver = false;
			// a leftward fling on the last page enters the app
			if (scroll_layout.getCurScreen() == scroll_layout.getChildCount() - 1
					&& e1 != null && e2 != null
					&& e1.getX() - e2.getX() > 100.0f
					&& Math.abs(velocityX) > 200) {
				isScrollOver = true;
				intoApp();
			}
			return isScrollOver;
		}
	};
}
