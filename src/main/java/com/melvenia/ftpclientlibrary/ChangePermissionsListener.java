/*
 * Sets a permission value on the entries selected in a remote browser on a background task.
 * onPreExecute takes the client and shows a cancellable progress dialog. The worker walks the
 * selection and, for real directories when recursion is on, their whole trees, filtered by the
 * appliesTo bits. A timer meanwhile shows the path being changed. Cancelling only sets a flag that
 * the walk checks between entries. onPostExecute reloads the listing when at least one entry
 * changed.
 */
package com.melvenia.ftpclientlibrary;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Applies a permission value to the selected remote entries, recursing into directories when
 * asked. Without recursion the selection is changed whatever appliesTo says.
 */
class ChangePermissionsListener implements PermissionsDialog.ApplyListener {
	final RemoteBrowserFragment browser;
	final FtpEntry[] selected;

	ChangePermissionsListener(RemoteBrowserFragment browser, FtpEntry[] selected) {
		this.browser = browser;
		this.selected = selected;
	}

	@Override
	public void onApply(final int permissions, final boolean recursive, final int appliesTo) {
		new BackgroundTask() {
			String currentPath;
			RemoteClient ftpClient;
			boolean cancelled;
			ProgressDialog progressDialog;
			int changedCount;

			// Records the path for the progress timer before the call, so a slow server shows the
			// entry it is still working on. A false result stops the run with an error naming the
			// path.
			private void applyPermissionsTo(String location, FtpEntry entry)
					throws ClientException {
				currentPath = FileUtils.joinPath(location, entry.getName());

				boolean ok = ftpClient.setPermissions(currentPath, permissions);

				if (!ok)
					throw new ClientException(R.string.cannot_apply_permissions_s, currentPath);

				changedCount++;
			}

			// Bit 1 of appliesTo covers directories, bit 2 the other entries
			private void applyPermissionsRecursive(String location, FtpEntry parentEntry)
					throws ClientException {
				// Subdirectories are still walked when bit 1 is clear. Example: appliesTo 2 on a
				// directory tree changes every file and link inside it but none of the
				// directories, the top one included; appliesTo 3 changes all of them.
				if ((appliesTo & 1) != 0)
					applyPermissionsTo(location, parentEntry);

				String directoryPath = FileUtils.joinPath(location, parentEntry.getName());

				FtpEntry[] subEntries = browser.listRemote(directoryPath);

				if (subEntries == null)
					throw new ClientException(R.string.cannot_read_remote_directory_s, directoryPath);

				for (FtpEntry entry : subEntries) {
					if (cancelled)
						throw new ClientException();

					// Directory links fall to the else branch, so they are treated as
					// non-directories and changed only under bit 2.
					if (entry.isDirectory() && !entry.isLink())
						applyPermissionsRecursive(directoryPath, entry);
					else
					if ((appliesTo & 2) != 0)
						applyPermissionsTo(directoryPath, entry);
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

				// First progress update after one second, then one each second; the finally block
				// stops it however the walk ends.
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
							applyPermissionsRecursive(browser.getCurrentPath(), entry);
						else
							applyPermissionsTo(browser.getCurrentPath(), entry);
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

				// A cancel is checked before the error branch, so stopping on request shows no
				// error dialog. A failure after some changes still reloads the listing once the
				// dialog is closed.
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
				ftpClient = browser.client;

				progressDialog = new ProgressDialog(FileUtils.getResString(R.string.applying_permissions), "",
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
