/*
 * Bottom-anchored bookshelf popup with select-all, delete and cancel buttons, built on
 * PopupWindowManager. initPopupWindow must run first, because initView creates the PopupWindow
 * that showPopupWindow, dismissPop and the key handler use. Button taps are forwarded to a
 * PopupWindowClickListener. A PopupWindowOnShowingListener is told true when the popup appears,
 * and false on each path that hides it here: the menu key, cancel, a repeat showPopupWindow call
 * and dismissPop.
 */
package com.veltazo.reader.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.pelretor.book.R;

public class PopupBookrack extends PopupWindowManager implements
        View.OnClickListener {

    private PopupWindowClickListener clickListener;
    private PopupWindowOnShowingListener onShowingListener;

    public PopupBookrack(Context context) {
        super(context);
    }

    @Override
    protected void initView(View view) {
        // Width fills the parent and height comes from a dimension resource, so getPopHeight
        // reports that fixed size.
        popupWindow = new PopupWindow(view, LayoutParams.FILL_PARENT,
                (int) mContext.getResources().getDimension(
                        R.dimen.delete_popup_height));
        Button all_select_btn = (Button) view
                .findViewById(R.id.bookrack_popup_all);
        Button delete_btn = (Button) view
                .findViewById(R.id.bookrack_popup_delete);
        Button cancel_btn = (Button) view
                .findViewById(R.id.bookrack_popup_cancel);
        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.bookrack_pop);
        // The menu key closes the open popup and returns true to consume the event; every other
        // key returns false so it passes on.
        layout.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean flag = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MENU:
                        if (null != onShowingListener){
                            onShowingListener.onShowing(false);
                        }
                        popupWindow.dismiss();
                        flag = true;
                        break;
                    default:
                        break;
                }
                return flag;
            }
        });
        //设置popupwindow可以获得焦点
        layout.setFocusable(true);
        // Without focus in touch mode and an explicit request, the layout would not receive key
        // events and the menu-key handler would never fire.
        layout.setFocusableInTouchMode(true);
        layout.requestFocus();
        all_select_btn.setOnClickListener(this);
        delete_btn.setOnClickListener(this);
        cancel_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Select-all and delete only notify the listener and leave the popup open; the
            // listener decides what follows.
            case R.id.bookrack_popup_all:
                if (null != clickListener) {
                    clickListener.clickAllBtn();
                }
                break;
            case R.id.bookrack_popup_delete:
                if (null != clickListener) {
                    clickListener.clickDeleteBtn();
                }
                break;
            // Cancel is the only button that also reports the hidden state and dismisses the
            // popup.
            case R.id.bookrack_popup_cancel:
                if (null != clickListener) {
                    clickListener.clickCancel();
                }
                if (null != onShowingListener) {
                    onShowingListener.onShowing(false);
                }
                popupWindow.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void showPopupWindow(View v) {
        // Works as a toggle: a call while showing hides the popup, and a call while hidden with a
        // null anchor does nothing.
        if (popupWindow.isShowing()) {
            if (null != onShowingListener) {
                onShowingListener.onShowing(false);
            }
            popupWindow.dismiss();
        } else if (null != v) {
            if (null != onShowingListener) {
                onShowingListener.onShowing(true);
            }
            if (null != v)
                popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        }
    }

    @Override
    public void dismissPop() {
        // Reports false after the base dismissal even when the popup was already hidden.
        super.dismissPop();
        if (null != onShowingListener) {
            onShowingListener.onShowing(false);
        }
    }

    @Override
    public void ChangeText(String str) {
    }

    public void setPopupWindowClickListener(PopupWindowClickListener listener) {
        clickListener = listener;
    }

    public void setPopupWindowOnShowingListener(
            PopupWindowOnShowingListener listener) {
        onShowingListener = listener;
    }

    public interface PopupWindowClickListener {

        void clickAllBtn();

        void clickDeleteBtn();

        void clickCancel();
    }

    public interface PopupWindowOnShowingListener {

        void onShowing(boolean is_showing);
    }

}
