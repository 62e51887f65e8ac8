package com.melvenia.ftpclientpro;

import com.melvenia.ftpclientlibrary.BackgroundTask;
import com.melvenia.ftpclientlibrary.CancelCheck;
import com.melvenia.ftpclientlibrary.ClientApplication;
import com.melvenia.ftpclientlibrary.ClientException;
import com.melvenia.ftpclientlibrary.DirectoryStats;
import com.melvenia.ftpclientlibrary.FileUtils;
import com.melvenia.ftpclientlibrary.FtpEntry;
import com.melvenia.ftpclientlibrary.FtpEntryList;
import com.melvenia.ftpclientlibrary.LocalBrowserFragment;
import com.melvenia.ftpclientlibrary.MessageDialog;
import com.melvenia.ftpclientlibrary.ProgressDialog;
import com.melvenia.ftpclientpro.ArchiveActions.ArchiveType;
import com.melvenia.ftpclientpro.ArchiveActions.CompressionLevel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Background task that writes the selected files into a zip, tar.gz or gz archive in the current
 * folder, reporting progress once a second.
 */
final class CompressTask extends BackgroundTask {

	private final LocalBrowserFragment fragment;
	private final String archiveName;
	private final ArchiveType type;
	private final FtpEntry[] sources;
	private final CompressionLevel level;

	private ProgressDialog progressDialog;

	/**
	 * Set by the progress dialog's cancel button on the UI thread and polled by the worker between
	 * writes.
	 */
	private boolean cancelled;
	private long startTime;

	private int fileTotal, filesDone;
	/**
	 * totalBytes is -1 when the total size is unknown; bytesWritten counts uncompressed input
	 * bytes.
	 */
	private long totalBytes, bytesWritten;
	private String statusText;
	private OutputStream output;

	CompressTask(LocalBrowserFragment fragment, String archiveName, ArchiveType type, FtpEntry[] sources, CompressionLevel level) {
		this.fragment = fragment;
		this.archiveName = archiveName;
		this.type = type;
		this.sources = sources;
		this.level = level;
	}

	@Override
	protected void onPreExecute() {
		statusText = null;

		// show the progress dialog to allow cancellation
		progressDialog = new ProgressDialog(FileUtils.getResString(R.string.archiving), FileUtils.getResString(R.string.finding_files), null, null,
				new ProgressDialog.CancelListener() {
			@Override
			public void onCancel() {
				cancelled = true;
			}
		});
		fragment.showDialog(progressDialog);
	}

	@Override
	protected void doInBackground() throws ClientException {
		// verify and pre-process the file selections
		FtpEntryList tree = new FtpEntryList();

		for(FtpEntry entry : sources)
			fragment.collectFiles(fragment.getCurrentPath(), tree, entry, false, new CancelCheck() {
				@Override
				public boolean isCancelled() {
					return !cancelled;
				}
			}, 0);

		// calculate archive sizes
		DirectoryStats stats = DirectoryStats.calculate(tree);

		// null size means the total size is unknown
		if(stats.getTotalSize() == null)
			totalBytes = -1;
		else
			totalBytes = stats.getTotalSize();

		fileTotal = stats.getFileCount();

		// update progress dialog
		Timer timer = new Timer();
		// The first update comes after one second and then every second. The timer is cancelled in
		// the finally block so its thread never outlives the task.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				updateProgress();
			}
		}, 1000L, 1000L);

		try {
			// build the actual archive
			writeArchive(tree);

			// update progress before dismissing the dialog box
			updateProgress();
		}
		finally {
			timer.cancel();
		}
	}

	@Override
	protected void onPostExecute() {
		// update the browser view
		if(fragment.getMainActivity() != null) {
			// close the progress dialog
			fragment.dismissDialog(progressDialog);

			// check for errors
			ClientException e = getException();

			// A cancel also ends in an exception, so "no exception" means success and the
			// cancelled flag is checked before treating it as an error.
			if(e == null) {
				// finished successfully
				fragment.showError(R.string.archive_finished);

				// reload folder
				fragment.reload2();
			}
			else
			if(cancelled) {
				// cancelled prematurely by the user
				fragment.showStatusIcon();

				// reload folder
				fragment.reload2();
			}
			else {
				// failed to write to file
				fragment.showError(R.string.archive_failed);

				// show an error dialog
				fragment.showDialog(new MessageDialog(FileUtils.getResString(R.string.error), e.getMessage(), null,
						FileUtils.getResString(R.string.close), null, null, new MessageDialog.ChoiceListener() {
					@Override
					public void onChoose(int choice) {
						// reload folder
						fragment.reload2();
					}
				}));
			}
		}
	}

	/**
	 * Calculate percent progress.
	 *
	 * @return percent progress.
	 */

	Float progress() {
		// Returns a fraction, not a percent: 250 of 1000 bytes gives 0.25. Returns null when the
		// total is unknown.
		return totalBytes >= 0? (float) bytesWritten / totalBytes : null;
	}

	/**
	 * Update the progress bar and status text in the progress dialog.
	 * This also updates the seconds left property in the status bar.
	 */

	void updateProgress() {
		// update progress dialog
		Float progress = progress();
		// Runs on the timer thread as well as at the end of doInBackground.
		progressDialog.update(statusText, null, progress);

		// set time the operation started if not already done
		if(startTime == 0)
			startTime = System.currentTimeMillis();

		// update the seconds remaining in the status bar
		if(progress != null)
			fragment.showNotification(FileUtils.getResString(R.string.archiving), "", progress, startTime);
		else
			fragment.showNotification(FileUtils.getResString(R.string.archiving), "", -1f, startTime);
	}

	/**
	 * Get the compression level.
	 *
	 * @return level.
	 */

	int compressionLevel() {
		// Maps the choice to Deflater levels 1 to 9; a new enum value throws until it is added
		// here.
		switch(level) {
			case FASTEST:
				return 1;

			case FAST:
				return 3;

			case NORMAL:
				return 6;

			case BEST:
				return 9;

			default:
				throw new RuntimeException();
		}
	}

	/**
	 * Open a writable stream to the archive file and write the files into it.
	 *
	 * @param tree files to add.
	 */

	private void writeArchive(FtpEntryList tree) throws ClientException {
		// create writable stream to archive file
		String path = FileUtils.joinPath(fragment.getCurrentPath(), archiveName);

		try {
			// The output field is rewrapped below and read by the entry and copy helpers, so it
			// must be set before they run.
			output = FileUtils.openOutputStream2(path, false);
		}
		catch(FileNotFoundException e) {
			throw new ClientException(R.string.cannot_create_file_s, path);
		}

		// remove the archive file if writing fails
		boolean doFail = false;

		try {
			try {
				// compress file(s) into a stream object so entries can be added
				switch(type) {
					case ZIP:
						// def is the stream's protected Deflater; an initializer in an anonymous
						// subclass sets its level.
						output = new ZipArchiveOutputStream(output) {
							{
								// circumvent protected access
								def.setLevel(
										compressionLevel());
							}
						};
						break;

					case TAR_GZIP:
						// Compression happens only in the gzip layer; the tar layer only packs the
						// entries.
						output = new TarArchiveOutputStream(new GZIPOutputStream(output) {
							{
								// circumvent protected access
								def.setLevel(
										compressionLevel());
							}
						});
						break;

					case GZIP:
						output = new GZIPOutputStream(output) {
							{
								// circumvent protected access
								def.setLevel(
										compressionLevel());
							}
						};
						break;

					default:
						throw new RuntimeException();
				}

				// determine how to add entries
				if(output instanceof ArchiveOutputStream) {
					if(output instanceof TarArchiveOutputStream) {
						// tell TAR archive stream how to handle long file names and big numbers
						((TarArchiveOutputStream) output).setLongFileMode(2);
						((TarArchiveOutputStream) output).setBigNumberMode(1);
					}

					// Tar and zip walk the whole collected tree, while plain gzip holds a single
					// stream, so only sources[0] is written.
					writeEntries(fragment.getCurrentPath(), tree);
				}
				else
				if(output instanceof GZIPOutputStream) {
					// zip only one file
					addFile(fragment.getCurrentPath(), sources[0].getName());
				}
			}
			catch(IOException e) {
				// Marks a failed write so the stream is not closed and the partial archive is
				// deleted below.
				doFail = true;
				throw new ClientException(R.string.cannot_write_to_target_file_s, path);
			}
			finally {
				// the stream is only closed if writing did not fail
				if(!doFail)
					try {
						output.close();
					}
					catch(IOException e) {
						doFail = true;
						// A failure while flushing on close also counts as a failed write, so the
						// file is deleted.
						throw new ClientException(R.string.cannot_write_to_target_file_s, path);
					}
			}
		}
		finally {
			// remove the archive file if the write failed
			if(doFail) {
				try {
					// If deletion fails the folder is rescanned instead, so the listing still
					// matches the disk.
					FileUtils.deleteFile(path);
					fragment.onFileRemoved(path);
				}
				catch(IOException e) {
					// refresh directory meta data
					fragment.evictAndScan(path, true);
				}
			}
			else
				// refresh directory meta data
				fragment.evictAndScan(path, true);
		}
	}

	/**
	 * Create an archive entry for a file or folder.
	 *
	 * @param path full path to parent directory.
	 * @param entry ftp entry to be added.
	 * @return archive entry.
	 */

	ArchiveEntry createEntryArchive(String path, FtpEntry entry) throws IOException {
		// create an entry in the archive
		return ((ArchiveOutputStream) output).createArchiveEntry(
				new SizedFile(
						FileUtils.joinPath(path,entry.getName()),
						entry.isDirectory()? null : entry.getSize(), entry.getModified()),
				fragment.resolvePath(FileUtils.joinPath(path, entry.getName())) +
					(entry.isDirectory()? "/" : ""));
	}

	/**
	 * Traverse directory structure and add entries.
	 *
	 * @param path source path.
	 * @param entries file entries.
	 */

	void writeEntries(String path, FtpEntryList entries) throws IOException {
		// A cancel is raised as an IOException so writeArchive treats it like a failed write and
		// removes the partial archive.
		if(cancelled)
			throw new IOException();

		for(FtpEntry entry : entries.getEntries()) {
			if(entry instanceof FtpEntryList) {
				// A directory entry is written with a trailing "/" and closed before its children
				// are added after it.
				String dirPath = FileUtils.joinPath(path, entry.getName());

				// create and add blank stub
				((ArchiveOutputStream) output).putArchiveEntry(createEntryArchive(path, entry));

				// close the directory entry
				((ArchiveOutputStream) output).closeArchiveEntry();

				// recurse here to add directory contents
				writeEntries(dirPath, (FtpEntryList) entry);
			}
			else {
				// create and add blank stub
				((ArchiveOutputStream) output).putArchiveEntry(createEntryArchive(path, entry));

				// get file contents and add
				addFile(path, entry.getName());

				// close stub to mark as file
				((ArchiveOutputStream) output).closeArchiveEntry();
			}

			// check cancellation status
			if(cancelled)
				throw new IOException();
		}
	}

	/**
	 * Add single file to archive.
	 *
	 * @param path source path.
	 * @param name local filename.
	 */

	void addFile(String path, String name) throws IOException {
		String filePath = FileUtils.joinPath(path, name);

		// update progress dialog
		filesDone++;
		// Read by the timer thread for the dialog text; fileTotal comes from the stats taken
		// before writing.
		statusText = FileUtils.getString2(R.string.file_d_d_s, filesDone, fileTotal, fragment.resolvePath(filePath));

		// read file contents
		InputStream stream = FileUtils.openInputStream(filePath);

		try {
			// write from file to archive series of bytes
			copyStream(stream);
		}
		finally {
			// close the source file
			stream.close();
		}
	}

	/**
	 * Copy one stream's contents to another stream.
	 *
	 * @param stream source stream object.
	 */
	
	void copyStream(InputStream stream) throws IOException {
		int bytesRead;
		// The buffer size comes from the user settings; every chunk is checked for a cancel.
		byte[] buffer = new byte[ClientApplication.getInstance().getSettings().getIoBufferSize()];

		while((bytesRead = stream.read(buffer, 0, buffer.length)) != -1) {
			output.write(buffer, 0, bytesRead);

			// update progress in dialog
			bytesWritten += bytesRead;

			// check for cancellation
			if(cancelled)
				throw new IOException();
		}
	}
}
