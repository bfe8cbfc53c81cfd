package com.veltazo.reader.slidingview;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.veltazo.reader.util.ATManager;

/**
 * A FragmentActivity whose window holds a SlidingMenu: setContentView fills the content that
 * slides, setBehindContentView the menu behind it. Like the other screens it is registered with
 * ATManager, and it can hand the screen back to the system's display settings when the app is
 * left.
 */
public class SlidingFragmentActivity extends FragmentActivity implements SlidingActivityBase {

	protected String TAG = getClass().getSimpleName();

	private SlidingMenu slidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ATManager.addActivity(this);
		slidingMenu = new SlidingMenu(this);
		super.setContentView(slidingMenu);
	}

	@Override
	protected void onDestroy() {
		ATManager.removeActivity(this);
		super.onDestroy();
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(LayoutInflater.from(this).inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		slidingMenu.setContent(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		view.setLayoutParams(params);
		slidingMenu.setContent(view);
	}

	@Override
	public void setBehindContentView(int resId) {
		setBehindContentView(LayoutInflater.from(this).inflate(resId, null));
	}

	@Override
	public void setBehindContentView(View v) {
		slidingMenu.setMenu(v);
	}

	@Override
	public void setBehindContentView(View v, ViewGroup.LayoutParams params) {
		v.setLayoutParams(params);
		slidingMenu.setMenu(v);
	}

	@Override
	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	@Override
	public void toggle() {
		slidingMenu.toggle();
	}

	@Override
	public void showMenu() {
		slidingMenu.showMenu();
	}

	@Override
	public void showSecondaryMenu() {
		slidingMenu.showSecondaryMenu();
	}

	@Override
	public void showContent() {
		slidingMenu.showContent();
	}

	/**
	 * The menu lives inside the window's content, below any action bar, so the bar never slides.
	 */
	@Override
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
	}

	/**
	 * Gives the display back to the system on leaving: the window follows the system brightness
	 * again.
	 */
	public void restoreSystemDisplayState() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		getWindow().setAttributes(lp);
	}
}
