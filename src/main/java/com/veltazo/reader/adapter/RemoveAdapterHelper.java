/*
 * Drives a list's multi-delete mode through a bottom popup menu. The constructor builds the popup
 * through PopupFactory and registers this helper as the popup's click and showing listener. When
 * the popup shows or hides, onShowing notifies the listeners and switches the RemoveModeAdapter's
 * remove mode and list padding to match. The select-all, cancel and delete buttons forward to the
 * menu listener and then update the adapter. After a delete, the menu only closes if the
 * removeCallback reports that removal has finished.
 */
package com.veltazo.reader.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.veltazo.reader.popup.PopupBookrack;
import com.veltazo.reader.popup.PopupFactory;
import com.veltazo.reader.popup.PopupWindowInterface;
import com.pelretor.book.R;

import java.util.HashMap;

// 删除方法
public class RemoveAdapterHelper  implements PopupBookrack.PopupWindowClickListener, PopupBookrack.PopupWindowOnShowingListener{
	protected PopupWindowInterface popupWindowManager;
	protected onMenuClickListener menuclick;
	protected onMenuStateListener menuState;
	protected RemoveModeAdapter remover;
	/**
	 * Passed to setListPadding whenever the popup shows or hides; it stays null until setListView
	 * is called.
	 */
	protected ListView listview;
	protected removeCallback callback;
	boolean isFinished = false;

	public RemoveAdapterHelper(Context mContext,RemoveModeAdapter adapter) {
		// Type BOOKRACK_BOTTOM is passed to the factory. setRemoveWindow casts the result to PopupBookrack, so
		// the factory must return that class for this type.
		int type = PopupFactory.BOOKRACK_BOTTOM;
		remover = adapter;
		setRemoveWindow(mContext, type);
	}

	public boolean isRemoveMode() {
		return remover.isRemoveMode();
	}

	public void setListView(ListView view) {
		this.listview = view;
	}

	public void setOnMenuClickListener(onMenuClickListener click) {
		menuclick = click;
	}

	public void setOnMenuStateListener(onMenuStateListener menulistener) {
		menuState = menulistener;
	}

	public void setRemoveCallBack(removeCallback callback) {
		this.callback = callback;
	}
	public  interface removeCallback {
		public boolean isRemoveFinish();
	}

	// 菜单点击回掉接口
	public interface onMenuClickListener {
		/**
		 * 删除事件
		 * @param remove_position
		 *            要删除的position信息
		 */
		public void onMenuDelete(HashMap<Integer, Boolean> remove_position);
		/**
		 * 全选事件
		 */
		public void onMenuAll();

		/**
		 * 取消事件
		 */
		public void onMenuCancel();

		/**
		 * 菜单显示时事件
		 */
		public void onMenuShown(boolean isShowing);

	}

	public interface onMenuStateListener {
		/**
		 * 获取当前菜单状态
		 * @param isShow
		 */
		public void getMenuState(boolean isShow);
	}

	/**
	 * 显示删除菜单
	 * @param parentView 菜单显示所基于的view
	 */
	public void showRemoveMenu(View parentView){
		if (null != parentView) {

			popupWindowManager.showPopupWindow(parentView);
		}
	}
	
	/**
	 * Returns true only if the popup was showing and has now been dismissed, so callers can tell
	 * whether a press was consumed.
	 */
	public boolean dismissRemoveMenu() {
		boolean ret=false;
		if (popupWindowManager.isShowing()) {
			popupWindowManager.dismissPop();
			ret = true;
		}
		return ret;
	}
	
	/**
	 * 初始化删除菜单
	 * @param context
	 * @param type popwindow类型
	 */
	public void setRemoveWindow(Context context, int type) {
		PopupFactory factory = new PopupFactory();
		popupWindowManager = factory.getPopupWindow(context, type);
		popupWindowManager.initPopupWindow(R.layout.bookrack_delete_popup, false);
		((PopupBookrack)popupWindowManager).setPopupWindowClickListener(this);
		((PopupBookrack)popupWindowManager).setPopupWindowOnShowingListener(this);
	}

	@Override
	public void onShowing(boolean isShowing) {
		if(menuState!=null){
			menuState.getMenuState(isShowing);
		}
		if (this.menuclick != null) {
			menuclick.onMenuShown(isShowing);
		}
		remover.resetRemovedState();
		remover.setRemoveMode(isShowing);
		remover.setListPadding(listview,isShowing);
	}
	//全选
	@Override
	public void clickAllBtn() {
		if (this.menuclick != null) {
			menuclick.onMenuAll();
		}
		remover.setAllRemove(true);
	}
	//取消
	@Override
	public void clickCancel() {
		if (this.menuclick != null) {
			menuclick.onMenuCancel();
		}
		// Cancel ends remove mode and clears every selection but does not dismiss the popup
		// itself.
		remover.setRemoveMode(false);
		remover.setAllRemove(false);
	}
	//刪除
	@Override
	public void clickDeleteBtn() {
		if (this.menuclick != null) {
			// The checked-state map is handed to the listener as is; the interface documents it as
			// the positions to delete.
			menuclick.onMenuDelete(remover.remove_checked_state);
		}
		if (callback != null && callback.isRemoveFinish()) {
			dismissRemoveMenu();
		}
	}
	
	public boolean isMenuShowing(){
		return popupWindowManager.isShowing();
	}

	
}
