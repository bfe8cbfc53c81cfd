/*
 * Maps a popup type constant to its implementation; only BOOKRACK_BOTTOM yields a popup, any other
 * value, DOWNLOAD_BOTTOM included, returns null, and the caller still has to call initPopupWindow.
 */
package com.veltazo.reader.popup;

import android.content.Context;

public class PopupFactory {

    public static final int BOOKRACK_BOTTOM = 0;
    public static final int DOWNLOAD_BOTTOM = 1;

    public PopupWindowInterface getPopupWindow(Context context, int type) {
        PopupWindowInterface popup = null;
        // 创建不同的popup他们的生命周期相应的也应该由接口来调用
        switch (type) {
            case BOOKRACK_BOTTOM:
                popup = new PopupBookrack(context);
                break;
            default:
                break;
        }
        return popup;
    }
}
