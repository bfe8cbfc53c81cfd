/*
 * Contract for views that accept an empty-state view, through a public and an internal setter.
 */
package com.veltazo.reader.view;

import android.view.View;

public interface EmptyViewMethodAccessor {

	public void setEmptyView(View emptyView);

	public void setEmptyViewInternal(View emptyView);
}
