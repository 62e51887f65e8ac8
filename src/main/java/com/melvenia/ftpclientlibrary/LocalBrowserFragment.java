/*
 * Browses local device storage as one tab of the main activity: it lists directories, caches those
 * listings per path, and copies, moves, deletes, renames, creates, sizes and searches local files.
 * Uploads are handed to the remote browser tab or to the transfer queue tab. Long operations run
 * as BackgroundTask subclasses: onPreExecute shows a dialog, doInBackground walks an entry tree
 * built by collectFiles, and onPostExecute reports the result and reloads. Each change to the file
 * system calls evictAndScan, onFileCreated, onFileRemoved, onFileRenamed or onFileMoved, which
 * drop stale cached listings and keep MediaStore rows for external storage files in step.
 * Navigation runs through openPath and loadDirectory, which set the current path, path button and
 * history; when the remote tab is synchronized, the remote directory moves first.
 */
package com.melvenia.ftpclientlibrary;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Finds the remote browser as tab 2 and the transfer queue as tab 3 through getTab, and each
 * lookup here skips its action when the tab is null.
 */
public final class LocalBrowserFragment extends BrowserFragment {

	/**
	 * Absolute path of the file last opened for editing; set only in beginEdit's finish callback
	 * and cleared by onResume after one comparison.
	 */
	private String editedPath;
	/**
	 * Modified time the edited entry had when editing began, compared in onResume with the file's
	 * current modified time.
	 */
	private long editedTimestamp;

	/*
	 * Private helper methods
	 */

	private void chooseAndUpload(final SearchFilter filter) {
		// Searches below the current directory: entries that pass the filter are streamed into a
		// SearchResultsDialog while the walk runs, and choosing a result opens its folder and
		// scrolls to it.
		if (checkBusy(true)) {
			return;
		}

		new BackgroundTask() {

			// Set by the results dialog's cancel listener and read by the matcher during the walk;
			// once it is true the matcher returns true for every remaining entry.
			boolean cancelled;
			String path;
			SearchResultsDialog dialog;

			@Override
			protected void doInBackground() throws ClientException {
				walk(path, new FileMatcher() {

					@Override
					public boolean matches(String filePath, FtpEntry entry) {
						if (cancelled) {
							return true;
						}

						if (filter.accept(entry)) {
							// Each accepted entry is paired with its full path so a chosen result
							// can be opened by path later; the matcher returns whatever
							// addSearchResult returns.
							return dialog.addSearchResult(LocalBrowserFragment.this, new PathEntry(filePath, entry));
						} else {
							return false;
						}
					}
				});
			}

			@Override
			protected void onPostExecute() {
				dialog.onSearchComplete();
			}

			@Override
			protected void onPreExecute() {
				// The path and the dialog are captured here, before doInBackground runs, so the
				// walk starts from the directory shown when the search began and the matcher has a
				// dialog to add results to.
				path = getCurrentPath();
				dialog = new SearchResultsDialog(new SearchResultsDialog.Listener() {

					@Override
					public void onCancel() {
						cancelled = true;
					}

					@Override
					public void onItemSelected(final PathEntry entry) {

						// Navigate to item

						setBusy(true);

						// Busy is set before the open and cleared in its callback whatever the
						// outcome; the list scrolls to the item only when the folder opened.
						openPath(entry.getPath(), new BoolCallback() {

							@Override
							public void onResult(boolean success) {
								if (success) {
									scrollToItem(entry.getEntry().getName());
								}

								setBusy(false);
							}
						});
					}
				});
				showDialog(dialog);
			}
		}.execute();
	}

	private void renameFile(final FtpEntry entry, String newName) {
		// Both paths are joined onto the current directory, so only the name part changes.
		String oldPath = FileUtils.joinPath(getCurrentPath(), entry.getName());
		String newPath = FileUtils.joinPath(getCurrentPath(), newName);

		try {
			// When the move fails, an error dialog is shown and no cache or MediaStore update
			// runs.
			FileUtils.moveFile(oldPath, newPath);
		} catch (IOException e) {
			showDialog(new MessageDialog(R.string.error, FileUtils.getString2(R.string.cannot_rename_s_s, entry.getName(), newName)));
			return;
		}

		// A directory goes through onFileMoved so the MediaStore rows of files beneath the old
		// folder are rewritten; a single file goes through onFileRenamed.
		if (entry.isDirectory()) {
			onFileMoved(oldPath, newPath);
		} else {
			onFileRenamed(oldPath, newPath);
		}
		reload2();
	}

	/**
	 * Lists path from disk on a background thread and, on success, optionally makes it the current
	 * path before showing its entries. A failure on the first load, when there is no current path
	 * yet, falls back to the root: an unreadable default directory retries with "/", and if "/"
	 * also fails the browser still navigates to "/" and reports false. A failure after the first
	 * load shows an error dialog and reports false when the dialog is closed.
	 */
	private void loadDirectory(final String path, final boolean navigateTo, final BoolCallback callback) {
		new BackgroundTask() {

			FtpEntry[] files;

			@Override
			protected void doInBackground() {
				// listFolder forces a fresh read and updates the cache for this path; a null
				// result means the directory could not be read.
				files = listFolder(path);
				if (files != null) {
					Arrays.sort(files, new FtpEntryComparator());

					// Clean up selection list
					if (path.equals(getCopySourcePath())) {
						// When this directory is the clipboard source, selected entries that are
						// no longer listed are dropped, so pasteFiles, which iterates
						// getSelectedFiles, sees only entries that still exist. The loop runs from
						// the end so that removing index i does not shift entries not yet visited.
						for (int i = getSelectedFiles().size() - 1; i >= 0; i--) {
							boolean found = false;

							for (FtpEntry entry : files) {
								// Entries are matched by name only, so an entry replaced by
								// another of the same name stays selected.
								if (entry.getName().equals(getSelectedFiles().get(i).getName())) {
									found = true;
									break;
								}
							}

							if (!found) {
								getSelectedFiles().remove(i);
							}
						}
					}
				}
			}

			@Override
			protected void onPostExecute() {
				if (files != null) {
					if (navigateTo) {
						navigateTo2(path);
					}

					updateItems(files);

					if (callback != null) {
						callback.onResult(true);
					}
				} else {
					// No current path means this was the initial load, so there is no directory to
					// stay on.
					if (getCurrentPath() == null) {
						if (path.equals("/")) {
							navigateTo2(path);

							if (callback != null) {
								callback.onResult(false);
							}
						} else {
							loadDirectory("/", true, callback);
						}
					} else {
						showDialog(new MessageDialog(FileUtils.getResString(R.string.error), FileUtils.getString2(R.string.cannot_read_local_directory_s, path), null, FileUtils.getResString(R.string.close), null, null, new MessageDialog.ChoiceListener() {

							@Override
							public void onChoose(int which) {
								if (callback != null) {
									callback.onResult(false);
								}
							}
						}));
					}
				}

				// Clears the busy state set in onPreExecute, on each branch above.
				setBusy(false);
			}

			@Override
			protected void onPreExecute() {
				setBusy(true);
			}
		}.execute();
	}

	private void enqueueUpload(FtpEntry[] entries, ConflictPolicy policy) {
		// The upload is queued only when both the remote tab and the queue tab exist; otherwise
		// nothing happens. The transfer runs from the current local directory to the remote tab's
		// current directory, using the remote tab's site.
		RemoteBrowserFragment remote = (RemoteBrowserFragment) getTab(2);
		QueueFragment queue = (QueueFragment) getTab(3);
		if (remote != null && queue != null) {
			queue.addToQueue(TransferQueue.RemoteSource.UPLOAD, remote.getSite(), getCurrentPath(), remote.getCurrentPath(), entries, policy);
		}
	}

	/**
	 * The three external collections that moveMediaEntries rewrites; mediaUriFor picks one of the
	 * same three for a single file.
	 */
	private Uri[] getMediaUris() {
		return new Uri[] {
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
			MediaStore.Video.Media.EXTERNAL_CONTENT_URI
		};
	}

	/**
	 * Queued uploads overwrite existing remote files, because uploadReplacing passes
	 * ConflictPolicy.REPLACE.
	 */
	private void addToQueue() {
		uploadReplacing(getAdapter().getSelectedSorted());
	}

	private void archiveSelection() {
		if (checkBusy(true)) {
			return;
		}

		ClientApplication.getInstance().bindScreen(this);
	}

	private void checksumSelection() {

		// Check if we're busy

		if (checkBusy(true)) {
			return;
		}

		// Calculate checksum

		ClientApplication.getInstance().onScreenResume(this);
	}

	private void compareWithRemote() {

		// Check if we're busy

		if (checkBusy(true)) {
			return;
		}

		// Compare with remote

		RemoteBrowserFragment remote = (RemoteBrowserFragment) getTab(2);
		// The comparison runs against the remote tab's adapter and is skipped when there is no
		// remote tab.
		if (remote != null) {
			syncSelection(remote.getAdapter());
		}
	}

	private void copyItems() {
		if (checkBusy(true)) {
			return;
		}

		copySelection();
	}

	private void cutItems() {
		if (checkBusy(true)) {
			return;
		}

		cutSelection();
	}

	private void confirmDelete() {
		if (checkBusy(true)) {
			return;
		}

		// Deletion starts only on the positive button. The message uses the single-item text when
		// one entry is selected and the counted text otherwise; for example, three selected
		// entries put 3 into the plural string.
		showDialog(new MessageDialog(
			FileUtils.getResString(R.string.confirm),
			(getAdapter().getSelectedCount() == 1) ? FileUtils.getResString(R.string.confirm_delete_selected_item) : FileUtils.getString2(R.string.confirm_delete_selected_items_d, getAdapter().getSelectedCount()),
			null,
			FileUtils.getResString(R.string.delete),
			FileUtils.getResString(R.string.cancel),
			null,
			new MessageDialog.ChoiceListener() {

				@Override
				public void onChoose(int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						deleteSelection();
					}
				}
			}));
	}

	private void editFile() {
		if (checkBusy(true)) {
			return;
		}

		// Acts on the first entry of the sorted selection; populateMenu shows the edit item only
		// when exactly one file is selected.
		beginEdit(getAdapter().getSelectedSorted()[0]);
	}

	private void extractSelection() {
		if (checkBusy(true)) {
			return;
		}

		ClientApplication.getInstance().onScreenStop(this);
	}

	private void createNewFile() {
		if (checkBusy(true)) {
			return;
		}

		// isValid gates the create button on a valid file name. A name already in the listing asks
		// for confirmation first, and on either path the input dialog is dismissed before
		// createFileAt runs.
		final InputDialog dialog = new InputDialog(
			FileUtils.getResString(R.string.new_file),
			null,
			null,
			FileUtils.getResString(R.string.file_name),
			FileUtils.getResString(R.string.create),
			new InputDialog.InputCallback() {

				@Override
				public void onInput(final InputDialog dialog) {
					final String fileName = dialog.getInputText();

					if (getAdapter().containsName(fileName)) {
						showDialog(new MessageDialog(
								FileUtils.getResString(R.string.file_exists),
								FileUtils.getString2(R.string.file_exists_s, fileName),
								null,
								FileUtils.getResString(R.string.continue_),
								FileUtils.getResString(R.string.cancel),
								null,
								new MessageDialog.ChoiceListener() {

									@Override
									public void onChoose(int which) {
										if (which == DialogInterface.BUTTON_POSITIVE) {
											dialog.dismiss();

											createFileAt(fileName);
										}
									}
								}));
					} else {
						dialog.dismiss();

						createFileAt(fileName);
					}
				}

				@Override
				public boolean isValid(final InputDialog dialog) {
					return FileUtils.isValidFileName(dialog.getInputText());
				}
			});
		showDialog(dialog);
	}

	private void createNewFolder() {
		if (checkBusy(true)) {
			return;
		}

		// Folder names follow the same rules as new files: they are validated first, and a name
		// already in the listing is confirmed before creation.
		InputDialog dialog = new InputDialog(
			FileUtils.getResString(R.string.new_folder),
			null,
			null,
			FileUtils.getResString(R.string.folder_name),
			FileUtils.getResString(R.string.create),
			new InputDialog.InputCallback() {

				@Override
				public void onInput(final InputDialog dialog) {
					final String path = dialog.getInputText();

					if (getAdapter().containsName(path)) {
						showDialog(new MessageDialog(
								null,
								FileUtils.getString2(R.string.file_exists_s, path),
								null,
								FileUtils.getResString(R.string.continue_),
								FileUtils.getResString(R.string.cancel),
								null,
								new MessageDialog.ChoiceListener() {

									@Override
									public void onChoose(int which) {
										if (which == DialogInterface.BUTTON_POSITIVE) {
											makeDirectory(dialog);
										}
									}
								}));
					} else {
						makeDirectory(dialog);
					}
				}

				@Override
				public boolean isValid(InputDialog dialog) {
					return FileUtils.isValidFileName(dialog.getInputText());
				}

				// Shared by both branches of onInput: it closes the input, resolves the path,
				// creates the directory, and reloads only when creation succeeded.
				void makeDirectory(InputDialog dialog) {
					dialog.dismiss();

					String absolutePath = dialog.getInputText();

					/*
					 * Check if path is relative or absolute
					 */

					if (!absolutePath.startsWith(File.separator)) {
						// Input that does not start with the separator is treated as relative; for
						// example, "docs" typed in "/sdcard" becomes "/sdcard/docs", while
						// "/tmp/x" is used as typed.
						absolutePath = FileUtils.joinPath(getCurrentPath(), absolutePath);
					}

					/*
					 * Try to create
					 */

					try {
						FileUtils.createDirectory(absolutePath, true);
					} catch (IOException e) {
						showDialog(new MessageDialog(R.string.error, String.format(FileUtils.getResString(R.string.cannot_create_local_directory_s), absolutePath)));
						return;
					}

					/*
					 * Update user interface
					 */

					reload2();
				}
			});
		showDialog(dialog);
	}

	/**
	 * Copies the selected files from the clipboard source path into the current directory, or
	 * moves them when the clipboard action is CUT. The background phase builds an FtpEntryList
	 * tree with collectFiles, counts its files for progress, then lets copyTree walk the tree
	 * while a timer refreshes the progress dialog and the notification every second.
	 */
	private void pasteFiles() {
		if (checkBusy(true)) {
			return;
		}

		new BackgroundTask() {

			// Both counters count files only, not folders, so progress advances as each file is
			// handled, including skipped ones.
			int totalCount;
			int processedCount;
			// policyForAll keeps an "all" answer from the conflict dialog for the rest of the
			// paste; policy holds the decision for the conflict being handled.
			ConflictPolicy policyForAll;
			ConflictPolicy policy;
			// True while the worker is blocked on the conflict dialog; the timer shows no
			// notification during that time.
			boolean awaitingChoice;
			String currentName;
			long startTime;
			// Set by the progress dialog's cancel button, and also set by askConflict while its
			// dialog is open, so a CANCEL answer leaves it true.
			boolean cancelled;
			ProgressDialog progress;

			// Recursively mirrors folderEntry from sourceDir into destDir. Each folder is created
			// and given its source modified time, then filled, and on CUT the source folder is
			// deleted after its children. Each file is checked against the destination listing for
			// a name conflict, then copied, or moved on CUT.
			private void copyTree(String sourceDir, String destDir, FtpEntryList folderEntry) throws ClientException {

				/*
				 * Try to read the destination directory
				 */

				FtpEntry[] destFiles = null;
				// The destination listing is read at most once per directory, and only when a file
				// in it needs a conflict check; folders are never compared.
				boolean destFilesDiscovered = false;

				for (FtpEntry entry : folderEntry.getEntries()) {
					if (cancelled) {
						// Checked before each entry, so a cancel stops the walk between items.
						throw new ClientException();
					}

					/*
					 * Create destination path
					 */

					String sourcePath = FileUtils.joinPath(sourceDir, entry.getName());
					String destPath = FileUtils.joinPath(destDir, entry.getName());

					if (entry.isDirectory()) {

						/*
						 * Directory
						 */

						try {
							FileUtils.createDirectory(destPath, false);

							if (entry.getModified() != null) {
								new File(destPath).setLastModified(entry.getModified());
							}

							// The new folder changes its parent's contents, so the parent's cached
							// listing is dropped.
							forgetListing(destPath);
						} catch (IOException e) {
							throw new ClientException(R.string.cannot_create_local_directory_s, destPath);
						}

						/*
						 * Recurse
						 */

						copyTree(sourcePath, destPath, (FtpEntryList) entry);

						/*
						 * After child elements have been copied, delete element if CUT
						 */

						if (getClipboardAction().equals(ClipAction.CUT)) {
							try {
								if (entry.isLink()) {
									FileUtils.deleteFile(sourcePath);
								} else {
									FileUtils.deleteDirectory(sourcePath);
								}

								onFileCreated(sourcePath);
							} catch (IOException e) {
								throw new ClientException(R.string.cannot_delete_s, sourcePath);
							}
						}
					} else {

						// Show current operation

						processedCount++;
						// processedCount is incremented before the conflict check, so skipped
						// files still move the progress fraction forward.
						currentName = FileUtils.getString2(R.string.file_d_d_s, processedCount, totalCount, resolvePath(destPath));

						// Read destination

						if (!destFilesDiscovered) {
							destFiles = listFolder(destDir);
							destFilesDiscovered = true;
						}

						// Check for conflict

						FtpEntry destFile = null;
						if (destFiles != null) {
							// Only an existing FILE with the same name counts as a conflict; a
							// folder with that name does not raise the dialog.
							destFile = FtpEntry.findByNameAndType(destFiles, entry.getName(), FtpEntry.EntryType.FILE);
						}

						if (destFile != null) {
							// Ask for permission

							askConflict(resolvePath(destPath), entry, destFile);

							// askConflict leaves cancelled true when the user chose CANCEL or
							// pressed the progress dialog's cancel, so the paste ends here.
							if (cancelled) {
								throw new ClientException();
							}

							// Check policy

							if (policy.equals(ConflictPolicy.REPLACE_IF_OLDER)) {
								// REPLACE_IF_OLDER skips only when both times are known and the
								// source is older: source 1000 against destination 2000 is
								// skipped, and a missing time on either side copies. KEEP always
								// skips, and REPLACE falls through to the copy.
								if (entry.getModified() != null && destFile.getModified() != null && entry.getModified() < destFile.getModified()) {
									continue; // SKIP
								}
							} else if (policy.equals(ConflictPolicy.KEEP)) {
								continue; // SKIP
							}
						}

						/*
						 * File
						 */

						if (getClipboardAction().equals(ClipAction.CUT)) {
							try {
								// A move is tried first. If it throws, the file is copied with its
								// modified time and the source is deleted afterwards, and either
								// failure ends the paste with an error naming the paths.
								FileUtils.moveFile(sourcePath, destPath);
								onFileRenamed(sourcePath, destPath);
							} catch (IOException e) {

								/*
								 * Try to copy original
								 */

								try {
									FileUtils.copyFile(sourcePath, destPath);
									if (entry.getModified() != null) {
										new File(destPath).setLastModified(entry.getModified());
									}

									// evictAndScan drops the parent listing of the new file and
									// submits the file to the media scanner.
									evictAndScan(destPath, true);
								} catch (IOException e1) {
									throw new ClientException(R.string.cannot_copy_file_s_s, sourcePath, destPath);
								}

								/*
								 * Try to delete
								 */

								try {
									FileUtils.deleteFile(sourcePath);
									onFileRemoved(sourcePath);
								} catch (IOException e1) {
									throw new ClientException(R.string.cannot_delete_s, sourcePath);
								}
							}
						} else {
							try {
								FileUtils.copyFile(sourcePath, destPath);
								if (entry.getModified() != null) {
									new File(destPath).setLastModified(entry.getModified());
								}

								evictAndScan(destPath, true);
							} catch (IOException e) {
								throw new ClientException(R.string.cannot_copy_file_s_s, sourcePath, destPath);
							}
						}
					}
				}
			}

			// After a CUT the source directory's cached listing is stale, so it is removed before
			// the current directory reloads.
			private void finish() {

				// Forget the source listing on CUT

				if (getClipboardAction().equals(ClipAction.CUT)) {
					getCachedListings().remove(getCopySourcePath());
				}

				reload2();
			}

			// Runs on each timer tick and once after the walk. The fraction is processedCount /
			// totalCount; for example, 3 of 12 files gives 0.25.
			private void updateProgress() {
				progress.update(currentName, null, (float) processedCount / totalCount);
			}

			@Override
			protected void doInBackground() throws ClientException {

				/*
				 * Counting files
				 */

				FtpEntryList fileEntries = new FtpEntryList();

				for (FtpEntry entry : getSelectedFiles()) {
					// This CancelCheck returns true while the task's cancelled flag is false, and
					// collectFiles throws a ClientException once it returns false, so a cancel
					// during counting ends the task.
					collectFiles(getCopySourcePath(), fileEntries, entry, false, new CancelCheck() {

						@Override
						public boolean isCancelled() {
							return !cancelled;
						}
					}, 0);
				}

				/*
				 * Updating dialog
				 */

				progress.update(null, null, 0f);

				// Counts files only, matching processedCount, which copyTree increments once per
				// file.
				totalCount = DirectoryStats.calculate(fileEntries).getFileCount();

				/*
				 * Showing progress
				 */

				Timer timer = new Timer();

				// The first run comes after one second, then one per second. The notification
				// start time is taken on the first tick that is not waiting for a conflict answer,
				// and the percentage keeps the integer part: 5 of 8 files gives 62.
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						updateProgress();

						if (!awaitingChoice) {
							if (startTime == 0L) {
								startTime = System.currentTimeMillis();
							}

							showNotification(FileUtils.getResString(R.string.pasting), FileUtils.getString2(R.string.percent_finished_d, (int) ((float) processedCount / totalCount * 100.0F)), (float) processedCount / totalCount, startTime);
						}
					}
				}, 1000, 1000);

				try {
					copyTree(getCopySourcePath(), getCurrentPath(), fileEntries);
					updateProgress();
				} finally {
					// Cancelled in finally so the timer stops when copyTree throws for an error or
					// a cancel.
					timer.cancel();
				}
			}

			// Decides the policy for one conflict. With a stored "all" answer it returns at once;
			// otherwise it shows a FileExistsDialog and blocks the worker in waitForLatch until
			// the listener calls releaseLatch.
			void askConflict(String existingPath, FtpEntry source, FtpEntry target) {
				if (policyForAll != null) {
					policy = policyForAll;
				} else {
					awaitingChoice = true;

					showInputNeeded();

					// cancelled stays true unless the listener picks an answer other than CANCEL,
					// which is how the check after askConflict in copyTree learns the paste was
					// cancelled.
					cancelled = true;

					acquireLatch();

					showDialog(new FileExistsDialog(existingPath, source, target, false, new FileExistsDialog.Listener() {

						@Override
						public void onChoice(FileExistsDialog.ExistsChoice choice) {
							// Each "ALL" answer also stores the policy in policyForAll, so later
							// conflicts skip the dialog.
							switch (choice) {
								case REPLACE_IF_OLDER:
									policy = ConflictPolicy.REPLACE_IF_OLDER;
									cancelled = false;
									break;
								case REPLACE_IF_OLDER_ALL:
									policyForAll = policy = ConflictPolicy.REPLACE_IF_OLDER;
									cancelled = false;
									break;
								case REPLACE:
									policy = ConflictPolicy.REPLACE;
									cancelled = false;
									break;
								case REPLACE_ALL:
									policyForAll = policy = ConflictPolicy.REPLACE;
									cancelled = false;
									break;
								case SKIP:
									policy = ConflictPolicy.KEEP;
									cancelled = false;
									break;
								case SKIP_ALL:
									policyForAll = policy = ConflictPolicy.KEEP;
									cancelled = false;
									break;
								case CANCEL:
									break;
								default:
									throw new RuntimeException();
							}

							// Cleared before the worker is released, so the timer resumes the
							// notification.
							awaitingChoice = false;

							releaseLatch();
						}
					}));

					waitForLatch();
				}
			}

			@Override
			protected void onPostExecute() {
				dismissDialog(progress);

				// The selection is cleared on every outcome, success, cancel or error.
				getSelectedFiles().clear();

				ClientException exception = getException();
				if (exception == null) {
					showStatus(R.string.pasting_finished);
					finish();
				} else if (cancelled) {
					showStatusIcon();
					finish();
				} else {
					showStatus(R.string.pasting_failed);
					showDialog(new MessageDialog(FileUtils.getResString(R.string.error), exception.getMessage(), null, FileUtils.getResString(R.string.close), null, null, new MessageDialog.ChoiceListener() {

						@Override
						public void onChoose(int which) {
							finish();
						}
					}));
				}
			}

			@Override
			protected void onPreExecute() {
				// Reset so that a progress update made before the first file shows no name.
				currentName = null;

				/*
				 * Showing dialog
				 */

				progress = new ProgressDialog(FileUtils.getResString(R.string.paste), FileUtils.getResString(R.string.finding_files), null, null, new ProgressDialog.CancelListener() {

					@Override
					public void onCancel() {
						cancelled = true;
					}
				});
				showDialog(progress);
			}
		}.execute();
	}

	private void renameSelected() {
		if (checkBusy(true)) {
			return;
		}

		// Uses the first sorted entry; populateMenu shows rename only when exactly one entry is
		// selected.
		renameItem(getAdapter().getSelectedSorted()[0]);
	}

	private void uploadReplacing(FtpEntry[] entries) {
		enqueueUpload(entries, ConflictPolicy.REPLACE);
	}

	/**
	 * Requests the upload tip only while its preference, keyed by the tip's resource string, is
	 * false, and returns whether the request was made. The ViewProvider is asked at display time
	 * and returns null when its conditions fail.
	 */
	private boolean showIconsTip(final MainActivity activity, AppSettings settings) {
		String tipKey = FileUtils.getResString(R.string.tip_upload);
		boolean shown;

		if (!settings.getBooleanPreference(tipKey)) {

			// Show upload tip

			activity.showShowcaseDelayed(new ViewProvider() {

				@Override
				public View getView() {
					RemoteBrowserFragment remote = (RemoteBrowserFragment) getTab(2);
					return isMainActivityLocked() && !isMainActivityReady() && confirmLeave() && getAdapter().hasSelection() && remote != null && remote.isSessionActive()
							? activity.findViewById(R.id.local_upload_item) : null;
				}
			}, tipKey, R.string.tip_upload_text, 500);
			shown = true;
		} else {
			shown = false;
		}

		return shown;
	}

	private void showSearch() {
		if (checkBusy(true)) {
			return;
		}

		showDialog(new SearchFilterDialog(new SearchFilterDialog.FilterListener() {

			@Override
			public void onSearch(final SearchFilter filter) {
				// Posted through a Handler so the search starts on a later pass of this thread's
				// message loop, after the filter dialog's callback has returned.
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						chooseAndUpload(filter);
					}
				});
			}
		}));
	}

	private void selectAll() {
		getAdapter().selectAll();
	}

	private void shareSelection() {
		shareFiles(getAdapter().getSelectedSorted());
	}

	private void computeSelectionSize() {
		if (checkBusy(true)) {
			return;
		}

		computeSize(getAdapter().getSelectedSorted());
	}

	private void uploadSelection() {
		if (checkBusy(true)) {
			return;
		}

		uploadItems(getAdapter().getSelectedSorted());
	}

	private void viewSelected() {
		viewEntry(getAdapter().getSelectedSorted()[0]);
	}

	/**
	 * Shows the cached listing for the current path, or falls back to a full reload when none is
	 * cached.
	 */
	private void applyCachedListing() {
		if (hasCachedListing(getCurrentPath())) {
			updateItems(getCachedListings().get(getCurrentPath()));
		} else {
			reload2();
		}
	}

	/**
	 * Needs a current path and throws without one; the parent button is disabled only at the root
	 * separator.
	 */
	private void updatePathView() {
		String path = getCurrentPath();

		if (path == null) {
			throw new RuntimeException();
		}

		getPathButton().setText(path);

		getParentButton().setEnabled(!path.equals(File.separator));
	}

	/**
	 * Collects the tree of the given entries off the UI thread, then shows the folder count, total
	 * size and file count that DirectoryStats computes. Nothing is shown when the user cancelled.
	 */
	private void computeSize(final FtpEntry[] entries) {
		new BackgroundTask() {

			// Created in onPreExecute, before doInBackground fills it.
			FtpEntryList mFileEntries;
			boolean cancelled;
			ProgressDialog mProgress;

			@Override
			protected void doInBackground() throws ClientException {
				for (FtpEntry entry : entries) {
					collectFiles(getCurrentPath(), mFileEntries, entry, false, new CancelCheck() {

						@Override
						public boolean isCancelled() {
							return !cancelled;
						}
					}, 0);
				}
			}

			@Override
			protected void onPostExecute() {
				dismissDialog(mProgress);

				// A cancel suppresses both the result and the exception raised by the cancelled
				// collection.
				if (!cancelled) {
					ClientException exception = getException();
					if (exception == null) {
						DirectoryStats dirStats = DirectoryStats.calculate(mFileEntries);
						showDialog(new MessageDialog(getAdapter().buildStatsText(dirStats.getFolderCount(), dirStats.getTotalSize(), dirStats.getFileCount())));
					} else {
						showDialog(new MessageDialog(R.string.error, exception.getMessage()));
					}
				}
			}

			@Override
			protected void onPreExecute() {

				// Show dialog

				mProgress = new ProgressDialog(FileUtils.getResString(R.string.size), FileUtils.getResString(R.string.finding_files), null, null, new ProgressDialog.CancelListener() {

					@Override
					public void onCancel() {
						cancelled = true;
					}
				});
				showDialog(mProgress);

				mFileEntries = new FtpEntryList();
			}
		}.execute();
	}

	/**
	 * Rewrites the MediaStore _data of every image, audio and video row below the old folder so
	 * that it points below the new folder.
	 */
	private void moveMediaEntries(String form, String toForm) {
		ContentResolver resolver = ClientApplication.getInstance().getContentResolver();

		// Move the MediaStore entries below the old path

		String[] parameters = new String[] { FileUtils.addTrailingSlash(form) + "%" };

		for (Uri uri : getMediaUris()) {
			// Selects rows whose _data starts with the old folder after
			// FileUtils.addTrailingSlash, followed by the LIKE wildcard %.
			Cursor cursor = resolver.query(uri, new String[] { "_data" }, "_data LIKE ?", parameters, null);
			if (cursor != null) {
				cursor.moveToFirst();

				// The old prefix is replaced by length: with form "/sdcard/A" and toForm
				// "/sdcard/B", the row "/sdcard/A/x.jpg" becomes "/sdcard/B" + "/x.jpg" =
				// "/sdcard/B/x.jpg". Each row is updated by matching its exact old path.
				while (!cursor.isAfterLast()) {
					// Get path

					String path1 = cursor.getString(0);

					// Store new path

					String path2 = toForm + path1.substring(form.length());

					// Make new entry

					ContentValues values = new ContentValues();
					values.put("_data", path2);

					// Commit database operation

					resolver.update(uri, values, "_data=?", new String[] { path1 });

					cursor.moveToNext();
				}

				cursor.close();
			}
		}
	}

	/**
	 * Deletes the entries and everything beneath them in the current directory, children before
	 * their folder, behind a progress dialog refreshed by a timer. The listing reloads only if at
	 * least one item was deleted.
	 */
	public void deleteFiles(final FtpEntry[] entries) {
		new BackgroundTask() {

			// mCount is the item total from DirectoryStats and mI the number of items handled so
			// far, which gives the progress fraction mI / mCount.
			int mCount;
			int mI;
			int deletedCount;
			String currentName;
			boolean cancelled;
			ProgressDialog mProgress;

			private void finish() {
				if (deletedCount > 0) {
					reload2();
				}
			}

			private void updateProgress() {
				mProgress.update(currentName, null, (float) mI / mCount);
			}

			@Override
			protected void doInBackground() throws ClientException {

				/*
				 * Counting files
				 */

				FtpEntryList fileEntries = new FtpEntryList();

				for (FtpEntry entry : entries) {
					// includeLinks is true here, so links become leaves and collectFiles does not
					// list a linked folder's contents.
					collectFiles(getCurrentPath(), fileEntries, entry, true, new CancelCheck() {

						@Override
						public boolean isCancelled() {
							return !cancelled;
						}
					}, 0);
				}

				// A cancel during counting ends the task before anything is deleted.
				if (cancelled) {
					throw new ClientException();
				}

				/*
				 * Showing progress
				 */

				Timer timer = new Timer();

				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						// Progress updates are sent to the activity through runOnActivity rather
						// than applied on the timer thread.
						runOnActivity(new Runnable() {

							@Override
							public void run() {
								updateProgress();
							}
						}, true);
					}
				}, 1000, 1000);

				// Set just after the timer is scheduled; the first tick comes one second later.
				mCount = DirectoryStats.calculate(fileEntries).getItemCount();

				try {
					deleteTree(fileEntries, getCurrentPath());
					updateProgress();
				} finally {
					timer.cancel();
				}
			}

			// Walks post-order, so a folder's contents are deleted before the folder itself. For a
			// folder holding two files, mI is 1 and 2 for the files and 3 for the folder.
			void deleteTree(FtpEntryList fileEntries, String parentPath) throws ClientException {
				for (FtpEntry entry : fileEntries.getEntries()) {
					if (cancelled) {
						throw new ClientException();
					}

					String resolvedPath = FileUtils.joinPath(parentPath, entry.getName());
					// Folders are recognised by the FtpEntryList nodes that collectFiles built,
					// not by isDirectory, so a link collected as a leaf takes the file branch.
					boolean isDirectory = entry instanceof FtpEntryList;

					if (isDirectory) {
						deleteTree((FtpEntryList) entry, resolvedPath);
					}

					/*
					 * Deleting a folder after deleting contents
					 */

					mI++;
					currentName = FileUtils.getString2(R.string.file_d_d_s, mI, mCount, resolvePath(resolvedPath));

					if (isDirectory) {
						try {
							FileUtils.deleteDirectory(resolvedPath);
						} catch (IOException e) {
							throw new ClientException(R.string.cannot_delete_s, resolvePath(resolvedPath));
						}

						onFileCreated(resolvedPath);
					} else {
						try {
							FileUtils.deleteFile(resolvedPath);
						} catch (IOException e) {
							throw new ClientException(R.string.cannot_delete_s, resolvePath(resolvedPath));
						}

						// A link to a folder prunes cached listings and history for its path; a
						// plain file drops its parent listing and its MediaStore row.
						if (entry.isDirectory()) {
							onFileCreated(resolvedPath);
						} else {
							onFileRemoved(resolvedPath);
						}
					}

					deletedCount++;
				}
			}

			@Override
			protected void onPostExecute() {
				dismissDialog(mProgress);

				ClientException exception = getException();
				// An exception caused by a user cancel is not shown; in that case, as on success,
				// the listing reloads if anything was deleted.
				if (exception != null && !cancelled) {
					showDialog(new MessageDialog(R.string.error, exception.getMessage()));
				} else {

					/*
					 * Refreshing destination folder
					 */

					finish();
				}
			}

			@Override
			protected void onPreExecute() {
				currentName = null;

				/*
				 * Showing dialog
				 */

				mProgress = new ProgressDialog(FileUtils.getResString(R.string.delete), FileUtils.getResString(R.string.finding_files), null, null, new ProgressDialog.CancelListener() {

					@Override
					public void onCancel() {
						cancelled = true;
					}
				});
				showDialog(mProgress);
			}
		}.execute();
	}

	/**
	 * The path and timestamp are recorded only after the file opens. onResume then compares the
	 * file's modified time with them to decide whether a reload is needed. Entries without a
	 * timestamp are not opened here at all.
	 */
	private void beginEdit(final FtpEntry entry) {
		if (entry.getModified() != null) {
			editPath(FileUtils.joinPath(getCurrentPath(), entry.getName()), new Finishable() {

				@Override
				public void finish() {
					editedPath = FileUtils.joinPath(getCurrentPath(), entry.getName());
					editedTimestamp = entry.getModified();
				}
			});
		}
	}

	/**
	 * Rewrites the _data of path1's row in the collection chosen by path1's media kind; paths with
	 * no known kind are left untouched.
	 */
	private void updateMediaPath(String path1, String path2) {
		ContentResolver resolver = ClientApplication.getInstance().getContentResolver();

		Uri uri = mediaUriFor(path1);
		if (uri != null) {
			// Make new entry

			ContentValues values = new ContentValues();
			values.put("_data", path2);

			// Commit database operation

			resolver.update(uri, values, "_data=?", new String[] { path1 });
		}
	}

	private void shareFiles(FtpEntry[] entries) {
		shareFiles(getCurrentPath(), entries);
	}

	/**
	 * Opens a child folder. Under synchronized browsing the remote tab enters the folder of the
	 * same name first, and the local side follows only if that succeeds.
	 */
	private void enterFolder(final FtpEntry entry) {
		final String path = FileUtils.joinPath(getCurrentPath(), entry.getName());
		final RemoteBrowserFragment remote = (RemoteBrowserFragment) getTab(2);
		// If the local open fails after the remote moved, sync is turned off. A busy remote stops
		// the whole action.
		if (remote != null && remote.isSynchronized()) {
			if (!remote.checkBusy(true)) {
				String remotePath = FileUtils.joinPath(remote.getCurrentPath(), entry.getName());
				if (remote.isDirectory(entry.getName())) {
					setBusy(true);
					remote.changeDirectory(remotePath, new BoolCallback() {

						@Override
						public void onResult(boolean success) {
							if (success) {
								openPath(path, new BoolCallback() {

									@Override
									public void onResult(boolean opened) {
										if (!opened) {
											remote.disableSync();
										}

										setBusy(false);
									}
								});
							} else {
								setBusy(false);
							}
						}
					});
				} else {
					// The remote has no folder of that name, so the user is offered its creation
					// and enterFolder is retried on success.
					showDialog(new MessageDialog(
							FileUtils.getResString(R.string.synchronized_browsing),
							FileUtils.getString2(R.string.sync_remote_folder_not_found_s, remotePath),
							null,
							FileUtils.getResString(R.string.create),
							FileUtils.getResString(R.string.cancel),
							null,
							new MessageDialog.ChoiceListener() {

								@Override
								public void onChoose(int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										setBusy(true);
										remote.createDirectory(entry.getName(), new BoolCallback() {

											@Override
											public void onResult(boolean success) {
												if (success) {
													// Posted so the retry runs after this callback has
													// returned; busy is cleared as soon as the retried
													// enterFolder has started.
													new Handler().post(new Runnable() {

														@Override
														public void run() {
															enterFolder(entry);
															setBusy(false);
														}
													});
												} else {
													setBusy(false);
												}
											}
										});
									}
								}
							}));
				}
			}
		} else {
			openDirectory(path);
		}
	}

	/**
	 * The remote tab uploads the entries from the current local directory; skipped when the remote
	 * tab is absent or busy.
	 */
	private void uploadItems(FtpEntry[] entries) {
		RemoteBrowserFragment remote = (RemoteBrowserFragment) getTab(2);
		if (remote != null && !remote.checkBusy(true)) {
			remote.uploadFiles(getCurrentPath(), entries, OpenMode.REGULAR);
		}
	}

	/**
	 * Prefilled with the current name. isValid also rejects an unchanged name, and a name clashing
	 * with another listed entry is confirmed before the rename.
	 */
	private void renameItem(final FtpEntry file) {
		InputDialog dialog = new InputDialog(
				FileUtils.getResString(R.string.rename),
				null,
				file.getName(),
				null,
				FileUtils.getResString(R.string.rename),
				new InputDialog.InputCallback() {

					@Override
					public void onInput(final InputDialog dialog) {
						final String newName = dialog.getInputText();

						if (getAdapter().containsName(newName)) {
							showDialog(new MessageDialog(
									FileUtils.getResString(R.string.file_exists),
									FileUtils.getString2(R.string.file_exists_s, newName),
									null,
									FileUtils.getResString(R.string.continue_),
									FileUtils.getResString(R.string.cancel),
									null,
									new MessageDialog.ChoiceListener() {

										@Override
										public void onChoose(int which) {
											if (which == DialogInterface.BUTTON_POSITIVE) {
												dialog.dismiss();

												renameFile(file, newName);
											}
										}
									}));
						} else {
							dialog.dismiss();

							renameFile(file, newName);
						}
					}

					@Override
					public boolean isValid(final InputDialog dialog) {
						String newName = dialog.getInputText();
						return FileUtils.isValidFileName(newName) && !newName.equals(file.getName());
					}
				});
		showDialog(dialog);
	}

	/**
	 * Deletes the MediaStore row whose _data equals path, and only for files on external storage
	 * with a known media kind.
	 */
	private void removeMediaEntry(String path) {
		if (FileUtils.isInsideExternalStorage(path)) {
			Uri uri = mediaUriFor(path);
			if (uri != null) {
				ClientApplication.getInstance().getContentResolver().delete(uri, "_data=?", new String[] { path });
			}
		}
	}

	/**
	 * The path is removed and reinserted at index 0, so history holds each path once, most recent
	 * first.
	 */
	private void navigateTo2(String path) {
		setCurrentPath(path);
		updatePathView();
		getHistory().remove(path);
		getHistory().add(0, path);
	}

	/**
	 * Maps the path's media kind to its external MediaStore collection: no kind gives null, and a
	 * kind not handled below throws.
	 */
	private Uri mediaUriFor(String path) {
		MimeTypes.MediaKind kind = MimeTypes.kindOf(path);

		Uri uri;

		if (kind == null) {
			uri = null;
		} else {
			switch (kind) {
			case IMAGE:
				uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				break;
			case AUDIO:
				uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				break;
			case VIDEO:
				uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				break;
			default:
				throw new RuntimeException();
			}
		}

		return uri;
	}

	private void createFileAt(String fileName) {
		if (FileUtils.isWritable(FileUtils.joinPath(getCurrentPath(), fileName))) {
			reload2();
		} else {
			showDialog(new MessageDialog(R.string.error, R.string.cannot_create_file));
		}
	}

	/**
	 * Drops the cached listing keyed by FileUtils.getParentPath(path), the directory whose
	 * contents changed.
	 */
	private void invalidateCache(String path) {
		getCachedListings().remove(FileUtils.getParentPath(path));
	}

	/**
	 * Submits a media scanner request to Android.
	 *
	 * @param path
	 * The file to submit
	 */
	private void scanMediaFile(final String path) {
		// Only files on external storage with a known media kind are scanned.
		if (FileUtils.isInsideExternalStorage(path) && (MimeTypes.kindOf(path) != null)) {
			// The anonymous object holds the connection so that the client's callbacks, created
			// before it, can reach it. connect leads to onMediaScannerConnected, which starts the
			// scan, and onScanCompleted disconnects.
			new Object() {

				MediaScannerConnection connection;

				void scan() {
					MediaScannerConnection.MediaScannerConnectionClient scannerClient = new MediaScannerConnection.MediaScannerConnectionClient() {

						@Override
						public void onMediaScannerConnected() {
							connection.scanFile(path, null);
						}

						@Override
						public void onScanCompleted(String path, Uri uri) {
							connection.disconnect();
						}
					};

					connection = new MediaScannerConnection(ClientApplication.getInstance(), scannerClient);
					connection.connect();
				}
			}.scan();
		}
	}

	/*
	 * Public methods
	 */

	@Override
	public void goUp() {
		// Goes to the parent directory. Under synchronized browsing the remote goes to its own
		// parent first and the local side follows only if that succeeds.
		if (checkBusy(true)) {
			return;
		}

		final String path = FileUtils.getParentPath(getCurrentPath());

		/*
		 * Update remote
		 */

		RemoteBrowserFragment remote = (RemoteBrowserFragment) getTab(2);
		if (remote != null && remote.isSynchronized()) {
			// Check if we're busy

			if (remote.checkBusy(true)) {
				return;
			}

			String parentPath = FileUtils.getParentPath(remote.getCurrentPath());
			// The remote has no parent, so synchronized navigation stops with a message and the
			// local side does not move.
			if (parentPath == null) {
				showDialog(new MessageDialog(R.string.synchronized_browsing, R.string.sync_remote_parent_folder_not_found));
			} else {
				setBusy(true);

				remote.changeDirectory(parentPath, new BoolCallback() {

					@Override
					public void onResult(boolean success) {
						if (success) {
							openPath(path, new BoolCallback() {

								@Override
								public void onResult(boolean success) {
									if (!success) {
										RemoteBrowserFragment remote = (RemoteBrowserFragment) getTab(2);
										if (remote != null) {
											remote.disableSync();
										}
									}

									setBusy(false);
								}
							});
						} else {
							setBusy(false);
						}
					}
				});
			}
		} else {
			openDirectory(path);
		}
	}

	/**
	 * Runs the base handling first, then possibly requests the upload tip.
	 */
	@Override
	public void onEvent(MainActivity parent, AppSettings settings) {
		super.onEvent(parent, settings);
		showIconsTip(parent, settings);
	}

	public void refresh(BoolCallback callback) {
		// Saves the scroll position, then reloads the current path in place without changing
		// history.
		saveScrollPosition();
		loadDirectory(getCurrentPath(), false, callback);
	}

	@Override
	public void openItem3(FtpEntry entry) {
		if (!checkBusy(true)) {
			enterFolder(entry);
		}
	}

	/**
	 * The same path reports success without reloading. A path with a saved scroll position is
	 * shown from the cache, or reloaded when its listing is gone, and reports success at once. Any
	 * other path goes through loadDirectory, which reports when the listing finishes.
	 */
	public void openPath(String path, BoolCallback callback) {
		if (path.equals(getCurrentPath())) {
			if (callback != null) {
				callback.onResult(true);
			}

			return;
		}

		saveScrollPosition();

		// Use cached listing

		if (hasCachedScroll(path)) {
			navigateTo2(path);

			applyCachedListing();

			if (callback != null) {
				callback.onResult(true);
			}
		} else {
			// Browse to path

			loadDirectory(path, true, callback);
		}
	}

	/**
	 * Builds an FtpEntryList tree under fileEntries: files, and links when includeLinks is set,
	 * are added as leaves, while other entries are listed from disk and added as copied folder
	 * nodes filled recursively. The CancelCheck is tested on every call, so a cancel ends the walk
	 * at the next entry.
	 */
	public void collectFiles(String parentPath, FtpEntryList fileEntries, FtpEntry entry, boolean includeLinks, CancelCheck control, int nestingLevel) throws ClientException {
		/*
		 * Check if cancelled
		 */

		if (!control.isCancelled()) {
			throw new ClientException(R.string.cancel);
		}

		// The entry passed at level 0 may contain folders down to level 29; reaching level 30
		// throws instead of recursing further.
		if (nestingLevel == 30) {
			throw new ClientException(R.string.nesting_level_too_deep_d, 30);
		}

		if (entry.isFile() || (includeLinks && entry.isLink())) {
			fileEntries.addEntry(entry);
		} else {
			// Get the path to the folder

			String localPath = FileUtils.joinPath(parentPath, entry.getName());

			// List

			FtpEntry[] files = listDirectory(localPath, false, ClientApplication.getInstance().getSettings().isAggressiveCaching());
			// The listing above passes refresh false, so a cached listing is reused, and the
			// aggressive caching setting decides whether a fresh listing is written to the cache.
			// A null listing ends the collection with an error.
			if (files == null) {
				throw new ClientException(R.string.cannot_read_local_directory_s, localPath);
			}

			FtpEntryList subFolderEntry = fileEntries.addCopy(entry);
			for (FtpEntry file : files) {
				collectFiles(localPath, subFolderEntry, file, includeLinks, control, nestingLevel + 1);
			}
		}
	}

	/**
	 * Drops the parent's cached listing, then submits the file to the media scanner when
	 * sendNotification is set.
	 */
	public void evictAndScan(String destPath, boolean sendNotification) {
		invalidateCache(destPath);
		if (sendNotification) {
			scanMediaFile(destPath);
		}
	}

	/**
	 * Returns the cached listing unless refresh is set or none is cached. A fresh listing changes
	 * the cache only when requestPermission is true: it is stored when readable and local caching
	 * is enabled, otherwise the path's entry is removed. Null means the directory could not be
	 * listed.
	 */
	@Override
	protected FtpEntry[] listDirectory(String path, boolean refresh, boolean requestPermission) {
		FtpEntry[] files;

		// Use cached listing

		if (!refresh && getCachedListings().containsKey(path)) {
			files = getCachedListings().get(path);
		} else {

			// Browse directory

			files = FileUtils.listFiles2(path);
			if (requestPermission) {
				if (files != null && ClientApplication.getInstance().getSettings().isCacheLocalDirectories()) {
					getCachedListings().put(path, files);
				} else {
					getCachedListings().remove(path);
				}
			}
		}

		return files;
	}

	@Override
	protected void reload() {
		// Unlike reload2, this refuses to run while busy.
		if (checkBusy(true)) {
			return;
		}

		reload2();
	}

	/**
	 * True only when the app is unlocked and every selected entry passes canArchive; an unlocked
	 * app with an empty selection also gives true.
	 */
	public boolean canArchiveSelection() {
		boolean result = false;
		if (ClientApplication.getInstance().isUnlocked()) {
			for (FtpEntry entry : getAdapter().getSelectedSorted()) {
				if (!ClientApplication.getInstance().canArchive(entry)) {
					return result;
				}
			}
			result = true;
		}
		return result;
	}

	/**
	 * Same rule as canArchiveSelection, applied with canExtract.
	 */
	public boolean canExtractSelection() {
		boolean result = false;
		if (ClientApplication.getInstance().isUnlocked()) {
			for (FtpEntry entry : getAdapter().getSelectedSorted()) {
				if (!ClientApplication.getInstance().canExtract(entry)) {
					return result;
				}
			}
			result = true;
		}
		return result;
	}

	public void deleteSelection() {
		deleteFiles(getAdapter().getSelectedSorted());
	}

	@Override
	protected int getTabTitleResource() {
		return R.string.local;
	}

	/**
	 * Reloads the current path with no busy check and no callback.
	 */
	public void reload2() {
		refresh((BoolCallback) null);
	}

	protected void pruneCurrentDirectory() {
		pruneCachedListings(getCurrentPath());
	}

	/**
	 * Dispatches item ids from both local menus to their actions; ids not listed are ignored.
	 */
	@Override
	public void onPageSelected(int resId) {
		if (resId == R.id.local_paste_item) {
			pasteFiles();
		} else if (resId == R.id.local_new_folder_item) {
			createNewFolder();
		} else if (resId == R.id.local_refresh_item) {
			reload();
		} else if (resId == R.id.local_search_item) {
			showSearch();
		} else if (resId == R.id.local_select_all_item) {
			selectAll();
		} else if (resId == R.id.local_new_file_item) {
			createNewFile();
		} else if (resId == R.id.local_filter_item) {
			showFilterDialog();
		} else if (resId == R.id.local_compare_item) {
			compareWithRemote();
		} else if (resId == R.id.local_upload_item) {
			uploadSelection();
		} else if (resId == R.id.local_rename_item) {
			renameSelected();
		} else if (resId == R.id.local_delete_item) {
			confirmDelete();
		} else if (resId == R.id.local_copy_item) {
			copyItems();
		} else if (resId == R.id.local_cut_item) {
			cutItems();
		} else if (resId == R.id.local_archive_item) {
			archiveSelection();
		} else if (resId == R.id.local_extract_item) {
			extractSelection();
		} else if (resId == R.id.local_size_item) {
			computeSelectionSize();
		} else if (resId == R.id.local_checksum_item) {
			checksumSelection();
		} else if (resId == R.id.local_share_item) {
			shareSelection();
		} else if (resId == R.id.local_view_item) {
			viewSelected();
		} else if (resId == R.id.local_edit_item) {
			editFile();
		} else if (resId == R.id.local_add_to_queue_item) {
			addToQueue();
		} else if (resId == R.id.local_cancel_cut_copy_item) {
			clearSelectionAndRefresh();
		}
	}

	/**
	 * Opening a file follows the default file action setting, and an unrecognised value throws.
	 */
	@Override
	protected void openItem(FtpEntry entry) {
		if (checkBusy(true)) {
			return;
		}

		// Determine action

		String action = ClientApplication.getInstance().getSettings().getDefaultFileAction();

		if (action.equals(IntentKeys.defaultFileActionView)) {
			viewEntry(entry);
		} else if (action.equals(IntentKeys.defaultFileActionEdit)) {
			beginEdit(entry);
		} else if (action.equals(IntentKeys.defaultFileActionTransfer)) {
			RemoteBrowserFragment remote = (RemoteBrowserFragment) getTab(2);
			// Transfer needs an active remote session; without one a not-connected message is
			// shown.
			if (remote != null && remote.isSessionActive()) {
				uploadItems(new FtpEntry[] { entry });
			} else {
				showDialog(new MessageDialog(R.string.not_connected_to_a_server));
			}
		} else {
			throw new RuntimeException();
		}
	}

	@Override
	public void navigateTo(String path) {
		// Direct navigation turns off synchronized browsing when the remote is connected, then
		// opens the path.
		if (!checkBusy(true)) {
			RemoteBrowserFragment remote = (RemoteBrowserFragment) getTab(2);

			if (remote != null && remote.isConnected()) {
				remote.disableSync();
			}

			openDirectory(path);
		}
	}

	/**
	 * Creates a folder in the current directory and reports through callback: false once the error
	 * dialog is closed, otherwise whatever the following refresh reports.
	 */
	public void createDirectory(String subFolder, final BoolCallback callback) {
		String absoluteSubfolder = FileUtils.joinPath(getCurrentPath(), subFolder);

		try {
			FileUtils.createDirectory(absoluteSubfolder, true);
		} catch (IOException e) {
			showDialog(new MessageDialog(
					FileUtils.getResString(R.string.error),
					FileUtils.getString2(R.string.cannot_create_local_directory_s, absoluteSubfolder),
					null,
					FileUtils.getResString(R.string.close),
					null,
					null,
					new MessageDialog.ChoiceListener() {

						@Override
						public void onChoose(int which) {
							if (callback != null) {
								callback.onResult(false);
							}
						}
					}));
			return;
		}

		refresh(callback);
	}

	/**
	 * Prunes cache and history for the old path, drops the cached listing of the destination's
	 * parent, and, for an old path on external storage, moves the MediaStore rows below it.
	 */
	public void onFileMoved(String form, String destinationForm) {
		onFileCreated(form);
		forgetListing(destinationForm);

		if (FileUtils.isInsideExternalStorage(form)) {
			moveMediaEntries(form, destinationForm);
		}
	}

	@Override
	public void populateMenu(Menu menu, MenuInflater menuInflater) {
		// With a selection, the context menu's items are shown per selection and session; without
		// one, the directory menu is trimmed instead.
		boolean hasSelection = getAdapter().hasSelection();
		RemoteBrowserFragment remote = (RemoteBrowserFragment) getTab(2);
		boolean sessionActive = remote != null && remote.isSessionActive();

		if (hasSelection) {
			menuInflater.inflate(R.menu.local_context, menu);
			String action = ClientApplication.getInstance().getSettings().getDefaultFileAction();
			FtpEntry[] selection = getAdapter().getSelectedSorted();
			boolean onlyFiles = getAdapter().allSelectedMatch();
			menu.findItem(R.id.local_upload_item).setVisible(sessionActive);
			// Rename, view and edit act on getSelectedSorted()[0], so they are shown only for a single
			// selection. View and edit are also hidden when they match the default action.
			menu.findItem(R.id.local_rename_item).setVisible(selection.length == 1);
			menu.findItem(R.id.local_checksum_item).setVisible(onlyFiles && ClientApplication.getInstance().isUnlocked());
			menu.findItem(R.id.local_share_item).setVisible(onlyFiles);
			menu.findItem(R.id.local_archive_item).setVisible(canArchiveSelection());
			menu.findItem(R.id.local_extract_item).setVisible(canExtractSelection());
			menu.findItem(R.id.local_view_item).setVisible(selection.length == 1 && selection[0].isFile() && !action.equals(IntentKeys.defaultFileActionView));
			menu.findItem(R.id.local_edit_item).setVisible(selection.length == 1 && selection[0].isFile() && !action.equals(IntentKeys.defaultFileActionEdit));
			menu.findItem(R.id.local_add_to_queue_item).setVisible(sessionActive);
		} else {
			menuInflater.inflate(R.menu.local, menu);
			// Without clipboard content, paste and cancel-cut-copy are hidden; select all and
			// search are hidden in an empty folder, and compare is hidden without a session.
			if (!canPaste()) {
				menu.findItem(R.id.local_paste_item).setVisible(false);
				menu.findItem(R.id.local_cancel_cut_copy_item).setVisible(false);
			}
			if (isEmpty()) {
				menu.findItem(R.id.local_select_all_item).setVisible(false);
				menu.findItem(R.id.local_search_item).setVisible(false);
			}
			if (!sessionActive) {
				menu.findItem(R.id.local_compare_item).setVisible(false);
			}
		}
	}

	@Override
	public void previewFile(FtpEntry entry) {
		if (checkBusy(true)) {
			return;
		}

		// The entry must be in the adapter, and a missing one throws. The preview starts at its
		// index in the displayed items, and checking an item in the preview toggles the adapter's
		// selection only when the state differs.
		Integer index = getAdapter().indexOf(entry);
		if (index == null) {
			throw new RuntimeException();
		}

		showDialog(new PreviewDialog(getCurrentPath(), index.intValue(), getAdapter().getDisplayedItems(), new PreviewDialog.PreviewCallback() {

			@Override
			public void setChecked(FtpEntry entry, boolean selected) {
				if (getAdapter().isSelected(entry) != selected) {
					getAdapter().toggleSelection(entry);
				}
			}

			@Override
			public boolean isChecked(FtpEntry entry) {
				return getAdapter().isSelected(entry);
			}
		}));
	}

	/**
	 * When both paths are on external storage and the old one has a media kind, the MediaStore row
	 * is rewritten in place; otherwise the old row is deleted and the new file is scanned.
	 */
	public void onFileRenamed(String path1, String path2) {
		if (FileUtils.isInsideExternalStorage(path1) && FileUtils.isInsideExternalStorage(path2) && (MimeTypes.kindOf(path1) != null)) {
			invalidateCache(path1);
			invalidateCache(path2);

			// Update MediaStore entry

			updateMediaPath(path1, path2);
		} else {
			// Delete old entry and scan new entry

			onFileRemoved(path1);
			evictAndScan(path2, true);
		}
	}

	@Override
	public void onSaveState(Bundle bundle) {
		super.onSaveState(bundle);
		// Saved under the key that initView reads back.
		bundle.putString("currentDirectory", getCurrentPath());
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reload when an edited file has changed

		if (editedPath != null) {
			// Reloads only when the edited file still exists with a known modified time newer than
			// the recorded one. editedPath is cleared either way, so each edit is checked once.
			FtpEntry entry = FileUtils.getFileEntry(editedPath);

			if (entry != null && entry.getModified() != null && editedTimestamp < entry.getModified()) {
				reload2();
			}

			editedPath = null;
		}
	}

	@Override
	protected void initView(Bundle savedInstanceState) {
		// Restores the directory saved by onSaveState, if any.
		if (savedInstanceState != null) {
			setCurrentPath(savedInstanceState.getString("currentDirectory"));
		}

		final BoolCallback callback = new BoolCallback() {

			@Override
			public void onResult(boolean success) {
				registerWithMainActivity();
			}
		};

		// With no current path the normalized default directory is opened, and loadDirectory falls
		// back to "/" if it cannot be read. The callback registers with the main activity whatever
		// the result.
		if (getCurrentPath() == null) {
			loadDirectory(FileUtils.normalizePath(ClientApplication.getInstance().getSettings().getDefaultLocalDirectory()), true, callback);
		} else {
			updatePathView();

			// An already loaded adapter needs no reload, so registration happens at once.
			if (getAdapter().isLoaded()) {
				callback.onResult(true);
			} else {
				refresh(callback);
			}
		}
	}

	/**
	 * Clears the entire listing cache and reloads, or only redraws the list.
	 *
	 * @param canceled
	 * Whether to clear the cache and reload
	 */
	public void refreshListing(boolean canceled) {
		if (canceled) {
			getCachedListings().clear();
			reload2();
		} else {
			// Update the user interface

			getAdapter().notifyDataSetChanged();
		}
	}

	public void openDirectory(String path) {
		openPath(path, (BoolCallback) null);
	}

	/**
	 * Removes the cached listing of the parent directory
	 *
	 * @param path
	 * The path to forget
	 */
	public void forgetListing(String path) {
		invalidateCache(path);
	}

	/**
	 * Prunes cached listings and history entries for path; it is also called after a folder, or a
	 * link to a folder, is deleted.
	 */
	public void onFileCreated(String path) {
		pruneCachedListings(path);
		pruneHistory(path);
	}

	/**
	 * Drops the parent's cached listing and the file's MediaStore row.
	 */
	public void onFileRemoved(String fullPath) {
		invalidateCache(fullPath);
		removeMediaEntry(fullPath);
	}

	/**
	 * Always reads from disk and updates the cache entry for path.
	 */
	protected FtpEntry[] listFolder(String path) {
		return listDirectory(path, true, true);
	}
}
