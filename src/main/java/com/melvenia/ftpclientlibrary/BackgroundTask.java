/*
 * Runs doInBackground on a new thread set two steps below normal priority, between onPreExecute
 * and onPostExecute. Both hooks run on the thread that called execute, through a Handler bound to
 * that thread's looper, so execute must be called on a thread that has a Looper. A ClientException
 * from the background work is stored, and getException reads it back in onPostExecute.
 */
package com.melvenia.ftpclientlibrary;

import android.os.Handler;

public abstract class BackgroundTask {

	private Handler handler;
	private ClientException exception;

	public BackgroundTask() {
		super();
	}

	public boolean execute() {
		// A non-null handler means a run has not yet reached onPostExecute, so starting another
		// one throws.
		if (handler != null) {
			throw new RuntimeException();
		}
		handler = new Handler();
		final Handler callerHandler = handler;
		// Cleared so that onPostExecute for this run never sees the previous run's error.
		exception = null;
		onPreExecute();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					doInBackground();
				} catch (ClientException ex) {
					exception = ex;
				}
				callerHandler.post(new Runnable() {
					public void run() {
						// Cleared before onPostExecute so the task can be executed again.
						handler = null;
						onPostExecute();
					}
				});
			}
		});
		thread.setPriority(Thread.NORM_PRIORITY - 2);
		thread.start();
		return true;
	}

	protected abstract void onPreExecute();

	protected abstract void doInBackground() throws ClientException;

	protected ClientException getException() {
		return exception;
	}

	protected abstract void onPostExecute();

}
