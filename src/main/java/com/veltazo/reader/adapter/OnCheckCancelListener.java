/*
 * Callback that reports a single checked or unchecked state as a boolean.
 */
package com.veltazo.reader.adapter;

public interface OnCheckCancelListener {
	public void checkCancelListener(boolean isChecked);
}
