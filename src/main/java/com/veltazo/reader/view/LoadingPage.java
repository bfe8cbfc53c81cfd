package com.veltazo.reader.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelretor.book.R;

import java.util.concurrent.Callable;

/**
 * Loading overlay (layout loading_page). Built with a parent, it covers that parent; built with
 * an activity alone, it dims the whole screen. It shows its loading state as soon as it is built.
 * loading() runs a task on a worker thread and hides the overlay when the task returns; if the
 * task throws, the overlay shows its error state (a full-screen one just hides) and the error
 * action runs on the main thread. In the error state, the reload button shows the loading state
 * again and calls the reload action.
 */
public class LoadingPage extends FrameLayout {

	/** Retry callback for the reload button of the error state. */
	public interface reloadCallback {
		void doReload();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final boolean fullScreen;
	private final View loadingView;
	private final View errorView;
	private final View reloadButton;
	private final TextView loadText;
	private Runnable errorAction;
	private reloadCallback reloadAction;

	public LoadingPage(Context context) {
		this(context, context instanceof Activity ? (ViewGroup) ((Activity) context)
				.findViewById(android.R.id.content) : null, true);
	}

	public LoadingPage(Context context, ViewGroup parent) {
		this(context, parent, false);
	}

	private LoadingPage(Context context, ViewGroup parent, boolean fullScreen) {
		super(context);
		this.fullScreen = fullScreen;
		LayoutInflater.from(context).inflate(R.layout.loading_page, this);
		loadingView = findViewById(R.id.ll_loading);
		errorView = findViewById(R.id.loading_error_linear);
		reloadButton = findViewById(R.id.loading_error_reload);
		loadText = (TextView) findViewById(R.id.tv_loading);
		if (fullScreen) {
			setBackgroundColor(getResources().getColor(R.color.loading_page_dim));
			loadText.setTextColor(Color.WHITE);
		} else {
			setBackgroundColor(getResources().getColor(R.color.whole_bg));
		}
		// Touches stop here, so the views underneath cannot be used while it shows.
		setClickable(true);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (reloadAction != null) {
					showLoading();
					reloadAction.doReload();
				}
			}
		});
		showLoading();
		if (parent != null) {
			parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/** Shows the loading state and runs the task off the UI thread. */
	public void loading(final Callable<Void> task) {
		showLoading();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					task.call();
					handler.post(new Runnable() {
						@Override
						public void run() {
							onSuccess();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						@Override
						public void run() {
							onError();
						}
					});
				}
			}
		}).start();
	}

	public void setLoadText(String text) {
		loadText.setText(text);
	}

	public void setErrorAction(Runnable action) {
		errorAction = action;
	}

	public void setReloadAction(reloadCallback callback) {
		reloadAction = callback;
	}

	/** The reader's overlay: the page stays visible under the spinner. */
	public void setCustomBackgroud() {
		setBackgroundColor(Color.TRANSPARENT);
	}

	public void onSuccess() {
		setVisibility(View.GONE);
	}

	public void onSuccessGone() {
		setVisibility(View.GONE);
	}

	/** Shows the error state (the full-screen overlay hides instead), then runs the error action. */
	public void onError() {
		if (fullScreen) {
			setVisibility(View.GONE);
		} else {
			onErrorVisable();
		}
		if (errorAction != null) {
			errorAction.run();
		}
	}

	/** Shows the error state; its reload button shows only when a reload action is set. */
	public void onErrorVisable() {
		loadingView.setVisibility(View.GONE);
		errorView.setVisibility(View.VISIBLE);
		reloadButton.setVisibility(reloadAction != null ? View.VISIBLE : View.GONE);
		setVisibility(View.VISIBLE);
	}

	private void showLoading() {
		errorView.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
		setVisibility(View.VISIBLE);
	}
}
