/*
 * Uploads selected local entries into the remote browser's current directory on a background task.
 * The worker first collects every file under the selection and totals their sizes. It then mirrors
 * the tree remotely, creating folders and settling each name conflict by a policy taken from
 * settings or asked of the user. A prompt blocks the worker on the browser's latch until the
 * dialog answers. A progress callback adds transferred bytes while a timer shows them, and
 * onPostExecute reports the result and refreshes cached listings. The cancelled flag is shared by
 * the dialog, the prompts, the callback and the loops.
 */
package com.melvenia.ftpclientlibrary;

import com.melvenia.ftpclientlibrary.RemoteBrowserFragment.ConflictAction;
import com.melvenia.ftpclientlibrary.RemoteClient.ProgressCallback;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

class UploadTask extends BackgroundTask {
	final String localRoot;
	final FtpEntry[] selected;
	final OpenMode mode;
	boolean cancelled;
	final RemoteBrowserFragment browser;
	int fileIndex;
	long uploadedFiles;
	RemoteClient ftpClient;
	/**
	 * A null total makes getProgress return null, and the notification is then shown with -1.
	 */
	Long totalBytes;
	long transferredBytes;
	long skippedBytes;
	long bytesSinceUpdate;
	ProgressDialog progressDialog;
	String currentFileName;
	long startTime;
	ConflictAction existsAction;
	Timer timer;
	long lastUpdateTime;
	/**
	 * Once set, this policy answers every later conflict without asking again or reading settings.
	 */
	ConflictPolicy applyToAllPolicy;
	int totalFiles;
	ConflictPolicy currentPolicy;
	/**
	 * While true, updateProgress still refreshes the dialog but sends no notification.
	 */
	boolean promptingUser;

	UploadTask(RemoteBrowserFragment browser, FtpEntry[] selected, String localRoot, OpenMode mode) {
		this.browser = browser;
		this.selected = selected;
		this.localRoot = localRoot;
		this.mode = mode;
	}

	@Override
	protected void doInBackground() throws ClientException {
		// Tab 1 must be a local browser; without it the upload fails at once.
		LocalBrowserFragment localBrowser = (LocalBrowserFragment) browser.getTab(1);
		if (localBrowser == null)
			throw new ClientException(R.string.error);

		// Find all files that need to be uploaded
		FtpEntryList entries = new FtpEntryList();

		for (FtpEntry entry : selected)
			localBrowser.collectFiles(localRoot, entries, entry, false, new CancelCheck() {
				@Override
				public boolean isCancelled() {
					return !cancelled;
				}
			}, 0);

		if (cancelled)
			throw new ClientException();

		DirectoryStats stats = DirectoryStats.calculate(entries);

		totalBytes = stats.getTotalSize();
		totalFiles = stats.getFileCount();

		// Run once before the timer, whose first tick comes only after one second, so the totals
		// appear at once.
		updateProgress();

		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				updateProgress();
			}
		}, 1 * 1000, 1* 1000);

		try {
			startTime = System.currentTimeMillis();

			uploadDirectory(localRoot, browser.getCurrentPath(), entries,
				browser.getAdapter().getAllItems());

			updateProgress();
		}
		finally {
			timer.cancel();
		}
	}

	/**
	 * Sets cancelled before the dialog so that any answer other than the two buttons leaves the
	 * upload stopped. The worker waits on the latch until the listener releases it, and the caller
	 * then reads cancelled and existsAction.
	 */
	void showResumeError(String remotePath) {
		promptingUser = true;

		browser.acquireLatch();
		cancelled = true;

		// Show dialog

		browser.showInputNeeded();

		MessageDialog dialog = new MessageDialog(FileUtils.getResString(R.string.cannot_resume),
				FileUtils.getString2(R.string.cannot_resume_prompt_s, remotePath), null,
				FileUtils.getResString(R.string.replace), FileUtils.getResString(R.string.keep), null,
				new MessageDialog.ChoiceListener() {
					@Override
					public void onChoose(int which) {
						promptingUser = false;

						if (which == -1) {
							existsAction = ConflictAction.REPLACE;
							cancelled = false;
						}
						else if (which == -2) {
							existsAction = ConflictAction.KEEP;
							cancelled = false;
						}

						browser.releaseLatch();
					}
				});

		browser.showDialog(dialog);

		browser.waitForLatch();
	}

	void decideOverwritePolicy(String remotePath, FtpEntry localEntry, FtpEntry remoteEntry) {
		if (applyToAllPolicy != null) {
			currentPolicy = applyToAllPolicy;

			return;
		}

		// A stored default of replace, resume or keep becomes the policy for all files without
		// prompting. Any other value prompts for each conflict until an all choice is made.
		String defaultExists = ClientApplication.getInstance().getSettings().getFileExistsAction();

		if (defaultExists.equals(IntentKeys.fileExistsReplace))
			applyToAllPolicy = currentPolicy = ConflictPolicy.REPLACE;
		else
		if (defaultExists.equals(IntentKeys.fileExistsResume))
			applyToAllPolicy = currentPolicy = ConflictPolicy.RESUME_IF_SMALLER;
		else
		if (defaultExists.equals(IntentKeys.fileExistsKeep))
			applyToAllPolicy = currentPolicy = ConflictPolicy.KEEP;
		else {
			// As in showResumeError, cancelled stays true unless a choice clears it, so CANCEL or
			// a dismissed dialog stops the upload in uploadFile.
			promptingUser = true;

			cancelled = true;

			browser.showInputNeeded();

			browser.acquireLatch();

			browser.showDialog(new FileExistsDialog(remotePath, localEntry, remoteEntry, true,
				new FileExistsDialog.Listener() {
					@Override
					public void onChoice(FileExistsDialog.ExistsChoice action) {
						promptingUser = false;

						switch (action) {
							case REPLACE:
								currentPolicy = ConflictPolicy.REPLACE;
								cancelled = false;
								break;
							case REPLACE_IF_OLDER:
								currentPolicy = ConflictPolicy.REPLACE_IF_OLDER;
								cancelled = false;
								break;
							case RESUME:
								currentPolicy = ConflictPolicy.RESUME_IF_SMALLER;
								cancelled = false;
								break;
							case SKIP:
								currentPolicy = ConflictPolicy.KEEP;
								cancelled = false;
								break;
							case REPLACE_ALL:
								applyToAllPolicy = currentPolicy = ConflictPolicy.REPLACE;
								cancelled = false;
								break;
							case REPLACE_IF_OLDER_ALL:
								applyToAllPolicy = currentPolicy = ConflictPolicy.REPLACE_IF_OLDER;
								cancelled = false;
								break;
							case RESUME_ALL:
								applyToAllPolicy = currentPolicy = ConflictPolicy.RESUME_IF_SMALLER;
								cancelled = false;
								break;
							case SKIP_ALL:
								applyToAllPolicy = currentPolicy = ConflictPolicy.KEEP;
								cancelled = false;
								break;
							case CANCEL:
								break;
							default:
								throw new RuntimeException();
						}

						browser.releaseLatch();
					}
				}));

			browser.waitForLatch();
		}
	}

	/**
	 * Each folder's remote listing is passed down so files can be matched against existing names.
	 * A null listing means no conflicts are checked in that folder.
	 */
	void uploadDirectory(String localPath, String remotePath, FtpEntryList localEntries,
			FtpEntry[] remoteEntries) throws ClientException {
		if (cancelled)
			throw new ClientException();

		for (FtpEntry entry : localEntries.getEntries()) {
			String localItemPath = FileUtils.joinPath(localPath, entry.getName());
			String remoteItemPath = FileUtils.joinPath(remotePath, entry.getName());

			if (entry.isDirectory()) {
				FtpEntry[] dirRemoteEntries = browser.getCachedListings().get(remoteItemPath);

				// With no cached listing the folder is made; a new
				// folder passes on a null listing, as nothing in it can conflict. Otherwise it is
				// listed, and a null result is reported as a failure to create it.
				if (dirRemoteEntries == null) {
					// Cached listings for the new folder are dropped.
					if (ftpClient.makeDirectory(remoteItemPath))
						browser.uncacheRemote(remoteItemPath);
					else {
						dirRemoteEntries = browser.listRemote(remoteItemPath);

						if (dirRemoteEntries == null)
							throw new ClientException(R.string.cannot_create_remote_directory_s,
								browser.resolvePath(remoteItemPath));
					}
				}

				uploadDirectory(localItemPath, remoteItemPath, (FtpEntryList) entry, dirRemoteEntries);

				// The folder's time is set after the recursive call, once nothing more is written
				// into it.
				if (browser.site.isPreserveFileModificationTime() && ftpClient.supportsModifiedTime() && (entry.getModified() != null))
					ftpClient.setDirectoryModifiedTime(remoteItemPath, entry.getModified());
			}
			else {
				// fileIndex counts files across all folders. With 12 files, the third one is
				// labelled 3 of 12 with its remote path.
				fileIndex++;

				currentFileName = FileUtils.getString2(R.string.file_d_d_s, fileIndex, totalFiles,
					browser.resolvePath(remoteItemPath));

				FtpEntry remoteEntry = null;

				if (remoteEntries != null)
					remoteEntry = FtpEntry.findByName(remoteEntries, entry.getName());

				uploadFile(localItemPath, entry, remoteItemPath, remoteEntry, progressListener);
			}

			if (cancelled)
				throw new ClientException();
		}
	}

	/**
	 * Example: with a total of 100, 90 transferred and 20 skipped, the total grows to 110, so
	 * progress ends at exactly 1. Returning false once cancelled lets the client's upload see the
	 * cancel.
	 */
	final ProgressCallback progressListener = new ProgressCallback() {
		@Override
		public boolean onProgress(long count) {
			transferredBytes += count;
			bytesSinceUpdate += count;

			if ((totalBytes != null) && (transferredBytes + skippedBytes > totalBytes))
				totalBytes = transferredBytes + skippedBytes;

			return !cancelled;
		}
	};

	void uploadFile(String localPath, FtpEntry localEntry, String remotePath,
			FtpEntry remoteEntry, ProgressCallback progressListener) throws ClientException {
		// Error messages show the path relative to the upload root.
		final String errorPath = FileUtils.relativePath(localRoot, localPath);

		long startOffset = 0;

		// Conflicts are handled only in REGULAR mode when a remote entry of the same name was
		// found; every other case uploads from offset 0.
		if ((remoteEntry != null) && mode.equals(OpenMode.REGULAR)) {
			decideOverwritePolicy(browser.resolveLocalPath(localPath), localEntry, remoteEntry);

			if (cancelled)
				throw new ClientException();

			switch (currentPolicy) {
				case KEEP:
					// Kept files count their size as skipped, so progress can still reach the
					// total.
					if (localEntry.getSize() != null)
						skippedBytes += localEntry.getSize();

					currentPolicy = null;

					browser.showStatus(R.string.keeping_file_s, remotePath);

					return;
				case REPLACE_IF_OLDER:
					// Replaces only when both times are known and the local one is newer; in every
					// other case the remote file is kept.
					if ((localEntry.getModified() != null) && (remoteEntry.getModified() != null) &&
							(localEntry.getModified() > remoteEntry.getModified())) {
						browser.showStatus(R.string.replacing_file_s, remotePath);
						break;
					}
					if (localEntry.getSize() != null)
						skippedBytes += localEntry.getSize();

					currentPolicy = null;

					browser.showStatus(R.string.keeping_file_s, remotePath);

					return;
				case REPLACE:
					browser.showStatus(R.string.replacing_file_s, remotePath);
					break;
				case RESUME_IF_SMALLER:
					// Example: local 1000 bytes and remote 400 resume at offset 400; local 400 and
					// remote 1000 keep the remote file and count 400 bytes as skipped.
					if ((localEntry.getSize() == null) || (remoteEntry.getSize() == null) ||
							(localEntry.getSize() <= remoteEntry.getSize())) {
						if (localEntry.getSize() != null)
							skippedBytes += localEntry.getSize();

						currentPolicy = null;

						browser.showStatus(R.string.keeping_file_s, remotePath);

						return;
					}
					else
					if (!ftpClient.canResume(remotePath)) {
						// When the server cannot resume, the user picks replace, which uploads
						// from offset 0, or keep.
						showResumeError(browser.resolvePath(remotePath));

						if (cancelled)
							throw new ClientException();

						if (existsAction.equals(ConflictAction.REPLACE))
							browser.showStatus(R.string.replacing_file_s, remotePath);
						else {
							skippedBytes += localEntry.getSize();

							currentPolicy = null;

							browser.showStatus(R.string.keeping_file_s, remotePath);

							return;
						}
					}
					else {
						startOffset = remoteEntry.getSize();

						browser.showStatus(R.string.resuming_file_s, remotePath);
					}
					break;
				default:
					break;
			}
		}

		FileInputStream is;

		try {
			is = FileUtils.openInputStream(localPath);
		}
		catch (FileNotFoundException e) {
			throw new ClientException(R.string.cannot_open_source_file_s, errorPath);
		}

		if (startOffset > 0) {
			try {
				// skip may move fewer bytes than asked, so the actual count becomes the offset
				// sent to the client and the skipped amount.
				startOffset = is.skip(startOffset);

				skippedBytes += startOffset;
			}
			catch (IOException e) {
				browser.showStatus(R.string.io_error);

				throw new ClientException(R.string.cannot_read_from_source_file_s, errorPath);
			}
		}

		browser.uncacheRenamed(remotePath);

		uploadedFiles++;

		try {
			boolean uploaded = ftpClient.upload(is, remotePath, startOffset, localEntry.getSize(),
				localEntry.getModified(), progressListener);

			if (!uploaded)
				throw new ClientException(R.string.cannot_upload_file_s, errorPath);

			if (browser.site.isPreserveFileModificationTime() && ftpClient.supportsModifiedTime() && (localEntry.getModified() != null))
				ftpClient.setFileModifiedTime(remotePath, localEntry.getModified());
		}
		finally {
			try {
				is.close();
			}
			catch (IOException e) {
				// Ignore
			}
		}
	}

	/**
	 * Cached listings are pruned on every outcome; the visible listing is reloaded only when the
	 * connection was not lost.
	 */
	void refreshAfterUpload(boolean local) {
		browser.pruneCachedListings(browser.getCurrentPath());

		if (local)
			browser.reloadListing();
	}

	@Override
	protected void onPostExecute() {
		browser.clearCacheFiles();
		browser.dismissDialog(progressDialog);

		Exception exception = getException();

		// Connection loss is checked first, then a cancel, then other errors. A cancelled run
		// therefore reports an aborted transfer rather than the exception it raised.
		if (exception instanceof ConnectionLostException) {
			refreshAfterUpload(false);

			browser.handleConnectionLost();
		}
		else
		if (cancelled) {
			browser.showStatusIcon();
			browser.showStatus(R.string.transfer_aborted);

			refreshAfterUpload(true);
		}
		else
		if (exception != null) {
			browser.showError(R.string.upload_failed);

			MessageDialog dialog = new MessageDialog(FileUtils.getResString(R.string.error),
					exception.getMessage(), null, FileUtils.getResString(R.string.close), null, null,
					new MessageDialog.ChoiceListener() {
						@Override
						public void onChoose(int which) {
							refreshAfterUpload(true);
						}
					});

			browser.showDialog(dialog);
		}
		else {
			browser.showError(R.string.upload_finished);

			// Elapsed time runs from the start of the transfer, so the file search is not counted.
			long elapsedTime = System.currentTimeMillis() - startTime;

			browser.showTransferStats(elapsedTime, transferredBytes, uploadedFiles);

			refreshAfterUpload(true);
		}
	}

	@Override
	protected void onPreExecute() {
		// ftpClient is captured here because the worker uses it without reading browser.client
		// again.
		browser.clearHistory();

		ftpClient = browser.client;

		// Show dialog

		progressDialog = new ProgressDialog(FileUtils.getResString(R.string.uploading),
				FileUtils.getResString(R.string.finding_files), "", null,
				new ProgressDialog.CancelListener() {
					@Override
					public void onCancel() {
						cancelled = true;
					}
				});

		browser.showDialog(progressDialog);
	}

	Float getProgress() {
		if ((totalBytes == null) || (totalBytes <= 0))
			return null;

		// Example: 30 bytes transferred and 20 skipped of 200 gives 0.25.
		return (float) (transferredBytes + skippedBytes) / totalBytes;
	}

	void updateProgress() {
		Float progress = getProgress();

		// bytesSinceUpdate is reset after each call, so formatProgress sees only the bytes since
		// the previous update.
		String message = FileUtils.formatProgress(startTime, totalBytes, transferredBytes,
				skippedBytes, bytesSinceUpdate);

		bytesSinceUpdate = 0;

		progressDialog.update(currentFileName, message, progress);

		if (!promptingUser) {
			// Set on the first shown notification and then kept, so every later notification
			// passes the same time.
			if (lastUpdateTime == 0)
				lastUpdateTime = System.currentTimeMillis();

			if (progress != null)
				browser.showNotification(FileUtils.getResString(R.string.uploading),
					message, progress, lastUpdateTime);
			else
				browser.showNotification(FileUtils.getResString(R.string.uploading),
					"", (float) -1, lastUpdateTime);
		}
	}
}
