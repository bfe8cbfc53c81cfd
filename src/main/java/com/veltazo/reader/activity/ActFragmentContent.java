/*
 * Hosts the reader's main screen in a sliding-menu activity, with a content fragment in front and
 * a menu fragment behind it, plus a second menu when menuMode is 2. The content fragment hands its
 * view pager, remove-menu helper and book view back through the FragmentCallback methods. The back
 * key, the menu key and new intents then act on those objects. A FrameBookHelper is created in
 * onCreate and registered for the cancel-update exit callback. It is paused in onPause, restored
 * in onDestroy and passed to whichever FragmentActivityCallback is set.
 */
package com.veltazo.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.veltazo.reader.adapter.RemoveAdapterHelper;
import com.veltazo.reader.constants.Constants;
import com.veltazo.reader.fragment.FragmentContent;
import com.veltazo.reader.fragment.FragmentMenu;
import com.veltazo.reader.fragment.FrameBookView;
import com.veltazo.reader.fragmentbase.FragmentActivityBase;
import com.veltazo.reader.fragmentbase.FrameBookHelper;
import com.veltazo.reader.service.SendInfoService;
import com.veltazo.reader.slidingview.SlidingMenu;
import com.veltazo.reader.util.ATManager;
import com.veltazo.reader.util.AppLog;
import com.pelretor.book.R;

public class ActFragmentContent extends FragmentActivityBase implements FrameBookHelper.CancleUpdateToExitCallback, FragmentContent.FragmentCallback{
	
	FragmentContent content = new FragmentContent();
	FrameBookView bookView;
	ViewPager viewPager;
	RemoveAdapterHelper remover;
	FrameBookHelper.CancleUpdateToExitCallback exitCalkback;
	FragmentActivityCallback frameActivityCallback;
	public FrameBookHelper bookRankData;
	
	/**
	 * 0 keeps the base layout, 1 puts the menu on the right with a right-edge shadow, and 2 adds a
	 * secondary menu and LEFT_RIGHT mode; onCreate and the sliding setup read it.
	 */
	protected int menuMode = 0;
	private boolean isClosed = false;
	/**
	 * Number of back presses that reached doubleClickFinish since the handler last reset it.
	 */
	private int backCount;
	final int BACK = 12;
	/**
	 * Set to true when the sliding menu starts opening while the remove menu is showing.
	 */
	boolean isMenuShown = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (menuMode == 2) {
			setSecondaryMenuFrame();
		}
		setSlidingListenser();
		// The helper is built only if it is not already set; registering this activity lets the
		// helper call doRestoreSystemState.
		if (bookRankData == null) {
			bookRankData = new FrameBookHelper(this);
		}
		bookRankData.setCancleUpdateExit(this);
	}

	protected void setSlidingListenser() {
		this.getSlidingMenu().setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			
			@Override
			public void onOpened() {
				StatService.onEvent(ActFragmentContent.this, "id_nav_swipe", "滑动进入导航");
			}
		});
		
		this.getSlidingMenu().setOnOpenListener(new SlidingMenu.OnOpenListener() {
			
			@Override
			public void onOpen() {
				// As the sliding menu begins to open, any remove menu is dismissed so it does not
				// stay over the menu.
				if (remover != null) {
					if (remover.isMenuShowing()) {
						isMenuShown = true;
					}
				remover.dismissRemoveMenu();
				}
			}
		});
	}
    
	@Override
	protected void setContentFrame() {
		// After recreation, the fragment saved under "mContent" is reused in place of the fresh
		// field instance.
		if (savedInstance != null) {
			contentFrame = this.getSupportFragmentManager().getFragment(savedInstance, "mContent");
		}else{
			contentFrame = content;
		}
		setContentView(R.layout.sliding_base_frame_content);
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, contentFrame).commit();
	}
	
	
	@Override
	protected void setMenuFrame() {
		menuFrame = new FragmentMenu();
		setBehindContentView(R.layout.sliding_base_frame_menu);
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, menuFrame).commit();
		AppLog.d(TAG, "setMenuFrame menuFrame:"+menuFrame.getClass().getName());
	}
	
	@Override
	protected void customizeSliding() {
		super.customizeSliding();
		// Restyles the behind view for a right-side menu: right shadow, offset and a 0.35 fade.
		if (menuMode == 1) {
			slidingRight();
		}
	}
	
	protected void slidingRight() {
		SlidingMenu sm =this.getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.sliding_shadow_right);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.35f);
	}
	@Override
	protected void setSecondaryMenuFrame() {
		super.setSecondaryMenuFrame();
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame_two, new FragmentMenu()).commit();
	}
	
	@Override
	protected void setSlidingMode(int mode) {
		super.setSlidingMode(mode);
		// Mode 0 keeps whatever mode the base class set.
		if (menuMode == 1) {
			this.getSlidingMenu().setMode(SlidingMenu.RIGHT);
		}else if (menuMode == 2) {
			this.getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
		}
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isBack = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			isBack = true;
			// Order of handling: close an open menu, else return the pager to page 0, else dismiss
			// the remove menu, and only when there is no helper or dismissRemoveMenu returns false
			// count toward exit.
			if (this.getSlidingMenu() != null && this.getSlidingMenu().isMenuShowing()) {
				this.getSlidingMenu().showContent();
			} else {
				if (content != null && viewPager != null && viewPager.getCurrentItem() != 0) {
					viewPager.setCurrentItem(0);
				}else if(content == null || remover == null || !remover.dismissRemoveMenu()){
					doubleClickFinish();
				} 
			}
		}
		
		// Back is always consumed here; other keys go to the superclass.
		return isBack?isBack:super.onKeyDown(keyCode, event);
	}
	
	// Exits only on a second back press before the counter is reset.
	private void doubleClickFinish() {
		// Example: the first press sets the count to 1 and shows the toast, and a second press
		// within 2000 ms makes it 2 and exits.
		backCount += 1;
		if (backCount == 1) {
			Toast.makeText(this,getResources().getString(R.string.mian_click_tiwce_exit), Toast.LENGTH_SHORT).show();
		}else if(backCount > 1){
			// Stops a further quick press from repeating the exit steps while the activity
			// finishes.
			if (!isClosed) {
				isClosed = true;
				restoreSystemDisplayState();
				// A failed service start is only printed, so the exit still goes ahead.
				try {
					Intent intent = new Intent(this,SendInfoService.class);
					startService(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				ATManager.exitClient(this);
				finish();
			}
		}
		// Each press posts its own reset, so the count clears 2000 ms after the first press, and a
		// later press starts over at 1.
		Message message = handler.obtainMessage(0);
		message.what = BACK;
		handler.sendMessageDelayed(message, 2000);
	}
	
	Handler handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case BACK:
				backCount = 0;
				break;

			default:
				break;
			}
			return true;
		}
	});
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// The menu key shows the remove menu over the book view only when the sliding menu is
		// closed and the content pager is on page 0; returning false keeps the options menu itself
		// from showing.
		if (!this.getSlidingMenu().isMenuShowing()) {
			if (content.viewPager != null && content.viewPager.getCurrentItem() == 0) {
				if (remover != null && bookView != null) {
					remover.showRemoveMenu(bookView);
				}
			}
		}
		return false;
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Gives the options menu an item so a menu key press can open it and reach onMenuOpened.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (remover != null) {
			remover.dismissRemoveMenu();
		}
		if(bookRankData != null){
			bookRankData.onPauseAction();
		}
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent!=null) {
			// Only position 1 acts: it toggles the sliding menu and moves the pager to page 1, and
			// a missing extra defaults to 0, which does nothing.
			int position = intent.getIntExtra("position", 0);
			if ( position == 1) {
				this.getSlidingMenu().toggle();
				if (this.getSlidingMenu() != null) {
					if (content != null && viewPager != null && viewPager.getCurrentItem() != 1) {
						viewPager.setCurrentItem(1);
					}
				}
			}
		}
	}
	
	/**
	 * Only one callback is held, and it receives the current helper at once, which may be null if
	 * called before onCreate.
	 */
	public void setFrameCallback(FragmentActivityCallback callback){
		this.frameActivityCallback = callback;
		if(callback != null){
			callback.onFrameDataCallback(bookRankData);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppLog.d(TAG, "onActivityResult--> requestCode: "+requestCode+"resultCode : "+resultCode);
		// Forwarded only for request code OPEN_TOPIC_LIST with RESULT_OK.
		if(resultCode == RESULT_OK && requestCode == Constants.OPEN_TOPIC_LIST && frameActivityCallback != null){
			frameActivityCallback.onActivityResultCallback();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(bookRankData != null){
			bookRankData.restoreState();
		}
	}

	@Override
	public void doRestoreSystemState() {
		restoreSystemDisplayState();
	}
	/**
	 * These callbacks store references pushed by the content fragment; until they run, the fields
	 * stay null and the back and menu paths skip them.
	 */
	@Override
	public void getViewPager(ViewPager pager) {
		this.viewPager = pager;
	}

	@Override
	public void getMenuHelper(RemoveAdapterHelper helper) {
		this.remover = helper;
	}

	@Override
	public void getFrameBookRankView(FrameBookView bookView) {
		this.bookView = bookView;
	}
}
