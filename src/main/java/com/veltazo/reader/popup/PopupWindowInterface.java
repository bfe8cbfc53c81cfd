/*
 * Common operations callers use on popups returned by PopupFactory, whatever the concrete class.
 */
package com.veltazo.reader.popup;

import android.view.View;

/**
 * 工厂封装的popupwindow接口
 */
public interface PopupWindowInterface {
	void showPopupWindow(View v);

	void initPopupWindow(int layout_id, boolean allow_touch_outside);

	void dismissPop();
	
	void ChangeText(String str);
	
	boolean isShowing();
}
