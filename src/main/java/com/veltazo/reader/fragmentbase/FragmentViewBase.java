/*
 * Provides a retained Fragment whose view is mFrameView and forwards menu and touch-area calls to
 * a FragmentActivityBase host; those calls do nothing under any other host.
 */
package com.veltazo.reader.fragmentbase;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 基础Fragment, 视图由getFrameView提供, 菜单相关操作转交给FragmentActivityBase
 */
public abstract class FragmentViewBase extends Fragment {
	protected View mFrameView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps fields such as mFrameView across configuration changes.
		setRetainInstance(true);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Subclass setup hook, run once the host activity is created.
		setOnActivityCreate();
	}

	protected abstract void setOnActivityCreate();

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Subclasses must set mFrameView or override getFrameView; a null view leaves the fragment
		// without a UI.
		return getFrameView(inflater);
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	protected void switchFragment(Fragment fragment) {
		if (getActivity() != null && getActivity() instanceof FragmentActivityBase) {
			FragmentActivityBase fca = (FragmentActivityBase) getActivity();
			fca.switchContent(fragment);
		}
	}

	protected void toggleFragment() {
		if (getActivity() != null && getActivity() instanceof FragmentActivityBase) {
			FragmentActivityBase fca = (FragmentActivityBase) getActivity();
			fca.showContentMenu();
		}
	}

	protected void setTouchField(int touchField) {
		if (getActivity() != null && getActivity() instanceof FragmentActivityBase) {
			FragmentActivityBase fca = (FragmentActivityBase) getActivity();
			fca.setTouchField(touchField);
		}
	}

	protected void setTouchFieldBehind(int touchField) {
		if (getActivity() != null && getActivity() instanceof FragmentActivityBase) {
			FragmentActivityBase fca = (FragmentActivityBase) getActivity();
			fca.setTouchFieldBehind(touchField);
		}
	}

	protected View getFrameView(LayoutInflater inflater) {
		return mFrameView;
	}

}
