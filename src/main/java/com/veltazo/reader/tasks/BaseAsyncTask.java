package com.veltazo.reader.tasks;

import android.os.AsyncTask;

/**
 * AsyncTask whose execute2 runs the task on the shared thread pool, so several tasks (the reader's
 * chapter prefetch, the update checks, the book-over loaders) run side by side instead of one after
 * another on the serial executor that execute uses.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> execute2(Params... params) {
		return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
