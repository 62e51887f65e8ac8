package com.melvenia.ftpclientpro;

import com.melvenia.ftpclientlibrary.BackgroundTask;
import com.melvenia.ftpclientlibrary.ClientApplication;
import com.melvenia.ftpclientlibrary.ClientException;
import com.melvenia.ftpclientlibrary.ConflictPolicy;
import com.melvenia.ftpclientlibrary.FileExistsDialog;
import com.melvenia.ftpclientlibrary.FileUtils;
import com.melvenia.ftpclientlibrary.FtpEntry;
import com.melvenia.ftpclientlibrary.LocalBrowserFragment;
import com.melvenia.ftpclientlibrary.MessageDialog;
import com.melvenia.ftpclientlibrary.ProgressDialog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

/**
 * Background task that extracts or, when folder is null, only test-reads zip, tar.gz and gz
 * archives, asking the user about files that already exist.
 */
final class ExtractTask extends BackgroundTask {

	private final LocalBrowserFragment fragment;
	private final String folder;
	private final FtpEntry[] sources;
	private final boolean deleteSource;

	private ProgressDialog progressDialog;

	private InputStream input;
	/**
	 * Once set by an "all" choice, later conflicts are decided without asking.
	 */
	private ConflictPolicy sessionPolicy; // remember how to treat file conflicts
	private ConflictPolicy currentPolicy; // how to treat the current file conflict
	private String currentTarget;
	private long startTime;

	/**
	 * cancelled also stays true while a conflict question is open; awaitingChoice stops status bar
	 * updates during that wait.
	 */
	private boolean cancelled, awaitingChoice;

	ExtractTask(LocalBrowserFragment fragment, String folder, FtpEntry[] sources, boolean deleteSource) {
		this.fragment = fragment;
		this.folder = folder;
		this.sources = sources;
		this.deleteSource = deleteSource;
	}

	@Override
	protected void onPreExecute() {
		// show a progress dialog
		progressDialog = new ProgressDialog(FileUtils.getResString(R.string.extracting), "", null, null, new ProgressDialog.CancelListener() {
			@Override
			public void onCancel() {
				cancelled = true;
			}
		});
		fragment.showDialog(progressDialog);
	}

	@Override
	protected void doInBackground() throws ClientException {
		// update the progress every second
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Only the current file name is shown, since the total size of the extracted data
				// is not known in advance.
				refreshProgress();

				// update the status bar unless waiting for the user
				if(!awaitingChoice) {
					// set time the operation started if not already done
					if(startTime == 0)
						startTime = System.currentTimeMillis();

					// update the seconds remaining in the status bar
					fragment.showNotification(FileUtils.getResString(R.string.extracting), "", -1f, startTime);
				}
			}
		}, 1000L, 1000L);

		try {
			// extract files one at a time
			extractAll();

			// update progress before dismissing the dialog box
			refreshProgress();
		}
		finally {
			timer.cancel();
		}
	}

	@Override
	protected void onPostExecute() {
		// close the progress dialog
		fragment.dismissDialog(progressDialog);

		// check for errors
		ClientException e = getException();

		// A null folder means test mode: nothing was written, so only a report is shown.
		if(e == null) {
			// finished successfully
			fragment.showError(R.string.extraction_finished);

			// only tested: report that no errors were found
			if(folder == null)
				fragment.showDialog(new MessageDialog(R.string.no_errors_found));
			else
				showResult(true);
		}
		else
		if(cancelled) {
			// cancelled prematurely by the user
			fragment.showStatusIcon();

			// update the file list
			showResult(false);
		}
		else {
			// failed to extract an archive
			fragment.showError(R.string.extraction_failed);

			// show an error dialog
			fragment.showDialog(new MessageDialog(FileUtils.getResString(R.string.error), e.getMessage(), null,
					FileUtils.getResString(R.string.close), null, null, new MessageDialog.ChoiceListener() {
				@Override
				public void onChoose(int choice) {
					// update the file list
					showResult(false);
				}
			}));
		}
	}

	/**
	 * Update the file list after extraction.
	 *
	 * @param success extraction operation was successful.
	 */

	void showResult(boolean success) {
		// nothing was written when only testing the archive
		if(folder != null) {
			// The archive is deleted only after a full success; a cancel or error keeps it.
			if(success && deleteSource)
				// delete source file after extraction
				fragment.deleteFiles(sources);
			else
				fragment.reload2(); // just update the file list to show new files
		}
	}

	/**
	 * Update the progress dialog with the name of the current file.
	 */

	private void refreshProgress() {
		// update progress dialog with name of extracted file
		progressDialog.update(currentTarget, null, null);
	}

	/**
	 * Extract the selected archive files.
	 */

	private void extractAll() throws ClientException {
		// In test mode the target is the current folder itself, but nothing is written there.
		String path = FileUtils.joinPath(fragment.getCurrentPath(), folder == null? "" : folder);

		for(FtpEntry entry : sources) {
			String name = entry.getName();
			String sourcePath = FileUtils.joinPath(fragment.getCurrentPath(), name);

			// create readable stream to archive file
			try {
				// input is later rewrapped by the decompressor; closing the outermost stream in
				// the finally block closes the file too.
				input = FileUtils.openInputStream(sourcePath);
			}
			catch(FileNotFoundException e) {
				throw new ClientException(R.string.cannot_open_source_file_s, name);
			}

			try {
				try {
					// decompress stream object so entries can be read
					switch(ArchiveActions.detectType(entry.getName())) {
						case ZIP:
							input = new ZipArchiveInputStream(input);
							break;

						case TAR_GZIP:
							input = new TarArchiveInputStream(new GZIPInputStream(input));
							break;

						case GZIP:
							input = new GZIPInputStream(input);
							break;

						default:
							// An unrecognised extension throws an unchecked exception, not a
							// ClientException.
							throw new RuntimeException();
					}
				}
				catch(IOException e) {
					throw new ClientException(R.string.cannot_read_from_source_file_s, name);
				}

				// determine how to read entries
				if(input instanceof ArchiveInputStream) {
					// extract all archive entries
					extractEntries(sourcePath, path);
				}
				else {
					// automatic unzip .gz archive to folder and target filename
					if(folder != null && !folder.equals(""))
						try {
							// A .gz file is unpacked into the chosen folder under its name without
							// the last extension.
							FileUtils.createDirectory(FileUtils.joinPath(fragment.getCurrentPath(), folder), false);
						}
						catch(IOException e) {
							throw new ClientException(R.string.cannot_create_directory_s, folder);
						}

					String unzipFilename = FileUtils.removeExtension(entry.getName());

					// make sure the target filename is usable
					if(folder != null && !FileUtils.isValidFileName(unzipFilename))
						throw new ClientException(R.string.cannot_create_file_s, unzipFilename);

					// decompress the single file
					extractFile(sourcePath, FileUtils.joinPath(path, unzipFilename), unzipFilename);
				}
			}
			finally {
				// close the input stream
				try {
					// The close runs for every archive, even when extraction failed.
					if(input != null)
						input.close();
				}
				catch(IOException e) {
					throw new ClientException(R.string.cannot_close_source_file_s, name);
				}
			}
		}
	}

	/**
	 * Read entries one by one from the open archive input stream and create them on the device.
	 *
	 * @param archivePath path to the archive.
	 * @param workingPath absolute paths.
	 */

	void extractEntries(String archivePath, String workingPath) throws ClientException {
		// Reads entries until getNextEntry returns null; any IOException, including a cancel,
		// becomes a read error for this archive.
		try {
			while(true) {
				// get next entry
				ArchiveEntry zipEntry = ((ArchiveInputStream) input).getNextEntry();

				// stop here if at end of stream
				if(zipEntry == null)
					break;

				// create abstract pathname from relative path
				String path = FileUtils.normalizePath(FileUtils.joinPath(workingPath, zipEntry.getName()));

				// do not allow extracting to the same file as it is reading from
				if(path.equals(archivePath))
					throw new IOException();

				// entries must stay inside the extraction folder
				if(folder != null && !isInsideFolder(workingPath, path))
					throw new ClientException(R.string.cannot_create_file_s, zipEntry.getName());

				if(zipEntry.isDirectory()) {
					if(folder != null) {
						// extract the directory to disk
						try {
							FileUtils.createDirectory(path, false);
							fragment.onFileCreated(path);
						}
						catch(IOException e) {
							throw new ClientException(R.string.cannot_create_directory_s, fragment.resolvePath(path));
						}
					}
				}
				else
					// extract the file
					extractFile(archivePath, path, zipEntry.getName());

				// check for cancellation
				if(cancelled)
					throw new IOException();
			}
		}
		catch(IOException e) {
			throw new ClientException(R.string.cannot_read_from_source_file_s, FileUtils.getFileName(archivePath));
		}
	}

	/**
	 * Check whether a normalized path lies within a base folder.
	 *
	 * @param base base folder.
	 * @param path normalized path.
	 * @return true if the path is the base folder or below it.
	 */

	private static boolean isInsideFolder(String base, String path) {
		// Both sides are normalised; the trailing-slash prefix keeps "/a/bc" from counting as
		// inside "/a/b".
		String root = FileUtils.normalizePath(base);
		if(path.equals(root))
			return true;
		String prefix = root.endsWith("/")? root : root + "/";
		return path.startsWith(prefix);
	}

	/**
	 * Ask the user how to handle a filename conflict.
	 *
	 * @param name filename.
	 */

	void askOverwrite(String name) {
		// A remembered "all" answer is used without showing the dialog.
		if(sessionPolicy != null)
			// use previous answer
			currentPolicy = sessionPolicy;
		else {
			// inform execution thread to stop and wait for user's choice
			awaitingChoice = true;

			// suspend progress dialog and status update
			fragment.showInputNeeded();
			fragment.acquireLatch();

			// ask the user how to handle the conflict
			cancelled = true;
			// cancelled stays true until a choice is made, so CANCEL leaves it set and the pending
			// extractFile stops.
			fragment.showDialog(new FileExistsDialog(name, new FileExistsDialog.Listener() {
				@Override
				public void onChoice(FileExistsDialog.ExistsChoice choice) {
					// resume extraction
					awaitingChoice = false;

					// get answer
					switch(choice) {
						case REPLACE:
							// leave a note about how to treat the current conflict
							currentPolicy = ConflictPolicy.REPLACE;
							cancelled = false;
							break;

						case REPLACE_ALL:
							// remember how to treat new conflicts
							sessionPolicy = currentPolicy = ConflictPolicy.REPLACE;
							cancelled = false;
							break;

						case SKIP:
							// leave a note about how to treat the current conflict
							currentPolicy = ConflictPolicy.KEEP;
							cancelled = false;
							break;

						case SKIP_ALL:
							// remember how to treat new conflicts
							sessionPolicy = currentPolicy = ConflictPolicy.KEEP;
							cancelled = false;
							break;

						case CANCEL:
							// cancel operation
							break;

						default:
							throw new RuntimeException();
					}

					// resume progress dialog and status update
					fragment.releaseLatch();
				}
			}));

			// suspend execution
			fragment.waitForLatch();
		}
	}

	/**
	 * Extract single file to device.
	 *
	 * @param archivePath path to the archive.
	 * @param targetPath local pathname.
	 * @param entryName entry name.
	 */

	void extractFile(String archivePath, String targetPath, String entryName) throws ClientException {
		// update progress dialog
		currentTarget = fragment.resolvePath(FileUtils.normalizePath(FileUtils.joinPath(fragment.getCurrentPath(), entryName)));

		// do not allow extracting to the same file as it is reading from
		if(targetPath.equals(archivePath))
			throw new ClientException(R.string.cannot_create_file_s, fragment.resolvePath(targetPath));

		// In test mode entries are still fully read, which checks the compressed data.
		boolean skipWrite = folder == null; // only testing the archive, nothing is written
		OutputStream output = null;

		if(!skipWrite) {
			// make sure the folder exists
			String parent = FileUtils.getParentPath(targetPath);
			FtpEntry[] entries = null;

			// A failed directory creation is taken to mean the parent already exists; only then is
			// it listed to look for a conflict.
			try {
				FileUtils.createDirectory(parent, true);
				fragment.onFileCreated(parent);
			}
			catch(IOException e) {
				entries = FileUtils.listFiles2(parent);
			}

			// ask to overwrite existing files
			if(entries != null && FtpEntry.findByName(entries, FileUtils.getFileName(targetPath)) != null) {
				// ask the user if it should overwrite the file
				askOverwrite(fragment.resolvePath(targetPath));

				// stop if the user cancelled
				if(cancelled)
					throw new ClientException();

				// skip file if the user says so
				if(currentPolicy.equals(ConflictPolicy.KEEP))
					skipWrite = true;
			}

			// open the target file
			if(!skipWrite)
				try {
					output = FileUtils.openOutputStream2(targetPath, false);
				}
				catch(FileNotFoundException e) {
					throw new ClientException(R.string.cannot_create_file_s, fragment.resolvePath(targetPath));
				}
		}

		try {
			try {
				try {
					byte[] buffer = new byte[ClientApplication.getInstance().getSettings().getIoBufferSize()];
					int bytesRead;

					// write contents to file
					try {
						// Skipped files are still read to the end so the archive stream moves on
						// to the next entry.
						while((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
							// skipped files are only read
							if(!skipWrite)
								try {
									output.write(buffer, 0, bytesRead);
								}
								catch(IOException e) {
									throw new ClientException(R.string.cannot_write_to_target_file_s, fragment.resolvePath(targetPath));
								}

							// check for cancellation
							if(cancelled)
								throw new IOException();
						}
					}
					catch(IOException e) {
						throw new ClientException(R.string.cannot_read_from_source_file_s, FileUtils.getFileName(archivePath));
					}
				}
				finally {
					// close the output stream
					try {
						if(output != null)
							output.close();
					}
					catch(IOException e) {
						throw new ClientException(R.string.cannot_close_target_file_s, fragment.resolvePath(targetPath));
					}
				}
			}
			finally {
				// refresh directory meta data
				if(folder != null)
					fragment.evictAndScan(targetPath, true);
			}
		}
		catch(ClientException e) {
			// delete the incomplete file in case of error
			if(!skipWrite)
				try {
					// Only a file this call opened is removed; an existing file kept by Skip is
					// never deleted.
					FileUtils.deleteFile(targetPath);
					fragment.onFileRemoved(targetPath);
				}
				catch(IOException e2) {
					// ignored
				}

			// Rethrown after cleanup so the caller stops at this entry.
			throw e;
		}
	}
}
