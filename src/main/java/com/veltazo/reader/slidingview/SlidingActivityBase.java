package com.veltazo.reader.slidingview;

import android.view.View;
import android.view.ViewGroup;

/**
 * Menu operations offered by an activity that hosts a SlidingMenu. The three setBehindContentView
 * overloads all set the view shown behind the menu.
 */
public interface SlidingActivityBase {
    /**
     * Toggle the menu.
     */
    void toggle();

    /**
     * Open the menu.
     */
    void showMenu();

    /**
     * Open the second level menu.
     */
    void showSecondaryMenu();

    /**
     * Close the menu.
     */
    void showContent();

    /**
     * Called to check if the action bar should slide with the sliding menu.
     *
     * @param slidingActionBarEnabled true if you want the action bar to slide.
     */
    void setSlidingActionBarEnabled(boolean slidingActionBarEnabled);

    /**
     * @param v        The content to place behind the menu
     * @param params The layout params for the view.
     */
    void setBehindContentView(View v, ViewGroup.LayoutParams params);

    /**
     * @param resId The resource ID of the content to place behind the menu
     */
    void setBehindContentView(int resId);

    /**
     * @param v The content to place behind the menu
     */
    void setBehindContentView(View v);

    /**
     * @return The SlidingMenu
     */
    SlidingMenu getSlidingMenu();
}
