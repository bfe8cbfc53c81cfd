/*
 * Base activity for screens with a sliding menu. onCreate keeps the saved state, has subclasses
 * fill the content and menu frames, applies shadow, offset, scroll, fade and touch settings, and
 * sets left-side mode. switchContent swaps the content fragment and then closes the menu. The
 * current content fragment is saved under "mContent".
 */
package com.veltazo.reader.fragmentbase;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.veltazo.reader.slidingview.SlidingFragmentActivity;
import com.veltazo.reader.slidingview.SlidingMenu;
import com.pelretor.book.R;

public abstract class FragmentActivityBase extends SlidingFragmentActivity{

	protected Fragment menuFrame = new Fragment();
	
	
	protected Fragment contentFrame =  new Fragment();
	
	protected Bundle savedInstance;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored before the abstract frame setters run, so subclasses can read it while building
		// their frames.
		savedInstance = savedInstanceState;
		this.setContentFrame();
		this.setMenuFrame();
		this.customizeSliding();
		this.setSlidingMode(SlidingMenu.LEFT);
	}
	
	protected void customizeSliding(){
		SlidingMenu sm = this.getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.sliding_shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setBehindScrollScale(0.25f);
		
		
		sm.setFadeDegree(0.25f);
		
		this.setTouchField(SlidingMenu.TOUCHMODE_FULLSCREEN);
		
	}
	
	
	/**
	 * Values other than TOUCHMODE_MARGIN, TOUCHMODE_FULLSCREEN or TOUCHMODE_NONE are silently ignored.
	 */
	protected void setTouchField(int touchField){
		if( touchField == SlidingMenu.TOUCHMODE_FULLSCREEN
				|| touchField == SlidingMenu.TOUCHMODE_MARGIN
				|| touchField == SlidingMenu.TOUCHMODE_NONE)
			this.getSlidingMenu().setTouchModeAbove(touchField);
	}
	
	/**
	 * Same filter as setTouchField, applied to touches on the behind view.
	 */
	protected void setTouchFieldBehind(int touchField){
		if( touchField == SlidingMenu.TOUCHMODE_FULLSCREEN
				|| touchField == SlidingMenu.TOUCHMODE_MARGIN
				|| touchField == SlidingMenu.TOUCHMODE_NONE)
			this.getSlidingMenu().setTouchModeBehind(touchField);
	}
	
	
	/**
	 * Any value other than LEFT, RIGHT or LEFT_RIGHT leaves the mode unchanged.
	 */
	protected void setSlidingMode(int mode){
		if( mode == SlidingMenu.LEFT
				|| mode == SlidingMenu.LEFT_RIGHT
				|| mode == SlidingMenu.RIGHT)
			this.getSlidingMenu().setMode(mode);
	}
	
	protected abstract void setContentFrame();
	
	protected abstract void setMenuFrame();
	
	/**
	 * Sets the secondary menu's layout and right-hand shadow. Nothing here calls it or changes the
	 * mode.
	 */
	protected void  setSecondaryMenuFrame(){
		this.getSlidingMenu().setSecondaryMenu(R.layout.sliding_base_frame_menu_two);
		this.getSlidingMenu().setSecondaryShadowDrawable(R.drawable.sliding_shadow_right);

	}
	
	protected void switchContent(Fragment fragment){
		// Kept current so onSaveInstanceState saves the fragment now shown.
		this.contentFrame = fragment;
		
		this.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		Handler handler = new Handler();

		// The commit runs asynchronously, so the menu closes after a 50 ms pause.
		handler.postDelayed(new Runnable() {
			public void run() {
				getSlidingMenu().showContent();
			}
		}, 50);
	}
	
	public void showContentMenu()
	{
		// Opens the menu if it is closed, and closes it if it is open.
		this.getSlidingMenu().toggle();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
			// putFragment requires contentFrame to be attached to this fragment manager.
			this.getSupportFragmentManager().putFragment(outState, "mContent", 
					contentFrame);
	}
}
