/*
 * Changes the owner and group of the entries selected in a remote browser on a background task,
 * going down into real directories when recursion is asked for. onPreExecute takes the browser's
 * client and shows a cancellable progress dialog. doInBackground then walks the selection while a
 * timer shows the path being changed. onPostExecute closes the dialog and reports the outcome. The
 * cancelled flag, set from the dialog, is checked only between entries, and changedCount decides
 * whether the listing is reloaded.
 */
package com.melvenia.ftpclientlibrary;

import java.util.Timer;
import java.util.TimerTask;

class ChangeOwnerListener implements OwnershipDialogFragment.OwnershipListener {
	final RemoteBrowserFragment browser;
	final FtpEntry[] selected;

	ChangeOwnerListener(RemoteBrowserFragment browser, FtpEntry[] selected) {
		this.browser = browser;
		this.selected = selected;
	}

	@Override
	public void onOwnershipChanged(final String owner, final String group, final boolean recursive) {
		new BackgroundTask() {
			String currentPath;
			RemoteClient ftpClient;
			boolean cancelled;
			ProgressDialog progressDialog;
			int changedCount;

			// Stores the full path in currentPath so the timer can show it, and counts only
			// successful changes; one false result from the client ends the whole run with an
			// error naming that path.
			private void applyOwnershipTo(String location, FtpEntry entry) throws ClientException {
				currentPath = FileUtils.joinPath(location, entry.getName());

				boolean ok = ftpClient.setOwner(currentPath, owner, group);

				if (!ok)
					throw new ClientException(R.string.cannot_apply_ownership_s, currentPath);

				changedCount++;
			}

			// The directory itself is changed before its contents are listed. Directory links are
			// changed but never followed, so only real subdirectories are walked.
			private void applyOwnershipRecursive(String location,
					FtpEntry parentEntry) throws ClientException {
				applyOwnershipTo(location, parentEntry);

				String directoryPath = FileUtils.joinPath(location, parentEntry.getName());

				FtpEntry[] subEntries = browser.listRemote(directoryPath);

				if (subEntries == null)
					throw new ClientException(R.string.cannot_read_remote_directory_s, directoryPath);

				for (FtpEntry entry : subEntries) {
					if (cancelled)
						throw new ClientException();

					if (entry.isDirectory() && !entry.isLink())
						applyOwnershipRecursive(directoryPath, entry);
					else
						applyOwnershipTo(directoryPath, entry);
				}
			}

			void notifyChanged() {
				if (changedCount > 0)
					browser.reloadListing();
			}

			void updateProgress() {
				if (currentPath != null)
					progressDialog.update(FileUtils.relativePath(browser.getCurrentPath(), currentPath), null, null);
			}

			@Override
			protected void doInBackground() throws ClientException {
				Timer timer = new Timer();

				// First update after one second, then one each second; the finally block cancels
				// the timer on errors and cancels as well.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						updateProgress();
					}
				}, 1000, 1000);

				try {
					for (FtpEntry entry : selected) {
						if (cancelled)
							throw new ClientException();

						if (recursive && entry.isDirectory() && !entry.isLink())
							applyOwnershipRecursive(browser.getCurrentPath(), entry);
						else
							applyOwnershipTo(browser.getCurrentPath(), entry);
					}
				}
				finally {
					timer.cancel();
				}
			}

			@Override
			protected void onPostExecute() {
				browser.dismissDialog(progressDialog);

				Exception exception = getException();

				// Connection loss goes to the browser with no reload. A cancel also ends in a
				// ClientException but is tested first, so it shows no error dialog. Entries
				// changed before a failure still cause a reload once the error dialog is closed.
				if (exception instanceof ConnectionLostException)
					browser.handleConnectionLost();
				else
				if (cancelled || (exception == null))
					notifyChanged();
				else {
					MessageDialog dialog = new MessageDialog(FileUtils.getResString(R.string.error),
							exception.getMessage(), null, FileUtils.getResString(R.string.close), null, null,
							new MessageDialog.ChoiceListener() {
								@Override
								public void onChoose(int which) {
									notifyChanged();
								}
							});

					browser.showDialog(dialog);
				}
			}

			@Override
			protected void onPreExecute() {
				// Runs before doInBackground, which relies on ftpClient and progressDialog already
				// being set.
				ftpClient = browser.client;

				progressDialog = new ProgressDialog(FileUtils.getResString(R.string.applying_ownership), "",
						null, null, new ProgressDialog.CancelListener() {
					@Override
					public void onCancel() {
						cancelled = true;
					}
				});

				browser.showDialog(progressDialog);
			}
		}.execute();
	}
}
