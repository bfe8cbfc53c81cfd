package com.veltazo.reader.activity;

import com.veltazo.reader.fragmentbase.FrameBookHelper;

/**
 * What ActFragmentContent tells its content fragment: the shelf helper and activity results.
 */
public interface FragmentActivityCallback{
	public void onFrameDataCallback(FrameBookHelper bookHelper);
	public void onActivityResultCallback();
}
