package com.veltazo.reader.view;

import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.pelretor.book.R;

/**
 * Dialog showing one layout at a given size. The one-argument form is the two-button prompt
 * (layout check_update: update_version_tv, update_content_tv, update_later_bt, update_now_bt).
 * The content view is set in the constructor, so findViewById works right after it.
 */
public class MyDialog extends android.app.Dialog {

	public MyDialog(Context context) {
		this(context, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, R.layout.check_update,
				R.style.update_dialog);
	}

	public MyDialog(Context context, int width, int height, int layout, int style) {
		super(context, style);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layout);
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = width;
		params.height = height;
		window.setAttributes(params);
	}
}
