/*
 * Connects a remote browser to a site on a background task. onPreExecute creates a client of the
 * site protocol's class and shows a cancellable progress dialog. doInBackground clears invalid
 * stored paths, wires the log and session into the client, connects and records the server's
 * current directory. onPostExecute either disconnects quietly, showing an error unless the user
 * cancelled, or adopts the site and shows a listing.
 */
package com.melvenia.ftpclientlibrary;

class ConnectTask extends BackgroundTask {
	final RemoteBrowserFragment browser;
	boolean cancelled;
	ProgressDialog progressDialog;
	final Site site;
	final boolean showLogTab;

	ConnectTask(RemoteBrowserFragment browser, Site site, boolean showLogTab) {
		this.browser = browser;
		this.site = site;
		this.showLogTab = showLogTab;
	}

	@Override
	protected void doInBackground() throws ConnectionLostException {
		String localPath = site.getLocalPath();

		// An invalid stored path is reset to empty rather than failing the connection; an empty
		// value is left alone.
		if (!localPath.equals("") && !FileUtils.isValidPath(localPath))
			site.setLocalPath("");

		String initialDirectory = site.getInitialDirectory();

		if (!initialDirectory.equals("") && !FileUtils.isValidPath(initialDirectory))
			site.setInitialDirectory("");

		// Connect

		LogFragment log = (LogFragment) browser.getTab(4);

		// The client gets a log listener only when tab 4 exists.
		if (log != null)
			browser.client.setListener(log);

		browser.client.setSession(browser.getSession());

		browser.client.connect(site);

		browser.setCurrentPath(browser.client.getCurrentDirectory());
	}

	@Override
	protected void onPostExecute() {
		browser.dismissDialog(progressDialog);

		// Failure covers an exception, a cancel or a client that ended up closed. The error is
		// shown only when the client is still open and the user did not cancel, yet every failure
		// disconnects.
		if (getException() != null || cancelled || browser.client.isClosed()) {
			if ((browser.client != null) && !browser.client.isClosed() && !cancelled) {
				browser.showError(R.string.cannot_connect_log);

				browser.showDialog(new MessageDialog(R.string.error, R.string.cannot_connect));
			}

			browser.disconnectQuietly();
		}
		else {
			if (showLogTab) {
				browser.runOnMainActivity(new MainActivityCallback() {
					@Override
					public void onMainActivity(MainActivity activity) {
						activity.selectTab(2);
					}
				}, false);
			}

			browser.site = site;

			browser.onConnected();

			// A cached listing for the starting path is shown at once. Otherwise the listing is
			// fetched, and the selection is restored only when that fetch reports success.
			if (browser.hasCachedListing(browser.getCurrentPath())) {
				browser.showCachedListing();
				browser.restoreSelection();
			}
			else
				browser.refreshListing(new BrowserFragment.BoolCallback() {
					@Override
					public void onResult(boolean result) {
						if (result)
							browser.restoreSelection();
					}
				});
		}
	}

	@Override
	protected void onPreExecute() {
		// The protocol's client class is built through its no-argument constructor; any failure
		// there becomes an unchecked exception before the dialog is shown.
		try {
			browser.client = site.getProtocol().getClientClass().newInstance();
		}
		catch (Exception e) {
			throw new RuntimeException();
		}

		String title = site.getName();

		// An unnamed site gets the generic title, a named one the title with its name.
		if (title.equals(""))
			title = FileUtils.getResString(R.string.connecting);
		else
			title = FileUtils.getString2(R.string.connecting_to_s, title);

		progressDialog = new ProgressDialog(title, null, null, null, new ProgressDialog.CancelListener() {
			@Override
			public void onCancel() {
				cancelled = true;
			}
		});

		browser.showDialog(progressDialog);
	}
}
