/*
 * Base class holding the context and the PopupWindow. initPopupWindow inflates the layout and
 * passes it to the subclass's initView, which must assign popupWindow before the optional
 * outside-touch settings are applied. Until then, dismissPop, isShowing and getPopHeight have no
 * window to act on.
 */
package com.veltazo.reader.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

/**
 * 实现popupwindow实例化和关闭的基类
 */
public abstract class PopupWindowManager implements PopupWindowInterface {

    protected Context mContext;
    protected PopupWindow popupWindow;

    public PopupWindowManager(Context context) {
        mContext = context;
    }

    /**
     * 初始化现实view
     *
     * @param allow_touch_outside 是否touch窗体之外比如saveContent等dialog
     */
    public void initPopupWindow(int layout_id, boolean allow_touch_outside) {
        View view = LayoutInflater.from(mContext).inflate(layout_id, null);
        //设置布局和按钮的控件
        initView(view);
        // An outside touch only dismisses the window when it is focusable, outside-touchable and
        // has a background drawable, hence the empty ColorDrawable.
        if (allow_touch_outside) {
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable());
        }
    }

    @Override
    public void dismissPop() {
        popupWindow.dismiss();
    }

    @Override
    public boolean isShowing() {
        return popupWindow.isShowing();
    }
    
    public int getPopHeight(){
    	return popupWindow.getHeight();
    }

    protected abstract void initView(View view);

}
