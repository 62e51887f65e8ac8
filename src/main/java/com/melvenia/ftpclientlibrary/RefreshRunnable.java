/*
 * Hands a fixed success result to a boolean callback when run.
 */
package com.melvenia.ftpclientlibrary;

class RefreshRunnable implements Runnable {
	final BrowserFragment.BoolCallback callback;

	RefreshRunnable(BrowserFragment.BoolCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		callback.onResult(true);
	}
}
