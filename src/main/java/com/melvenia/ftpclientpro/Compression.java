/*
 * Packs local files into ZIP, tar.gz or gzip files and unpacks or test-reads such files, each as a
 * background Task that shows a cancelable progress dialog and a notification. The public entry
 * points take the fragment's ordered selection, show a settings dialog and then start the matching
 * task. The archive task first builds a directory tree of the selection to get the byte total and
 * file count, then streams every file through a single wrapped output stream. The extract task
 * wraps each selected file in a decoder chosen by its suffix and copies the entries out, asking
 * the user on name conflicts. In both tasks a one-second Timer refreshes progress from fields that
 * the worker thread updates, and a shared canceled flag set from the dialog stops the work by
 * throwing.
 */
package com.melvenia.ftpclientpro;

import android.content.DialogInterface;
import android.support.annotation.Nullable;

import com.melvenia.ftpclientlibrary.AlertDialogWrapper;
import com.melvenia.ftpclientlibrary.BrowserFragment;
import com.melvenia.ftpclientlibrary.DirectoryItem;
import com.melvenia.ftpclientlibrary.DirectoryNode;
import com.melvenia.ftpclientlibrary.FileExistsAction;
import com.melvenia.ftpclientlibrary.FileExistsDialogWrapper;
import com.melvenia.ftpclientlibrary.FileStats;
import com.melvenia.ftpclientlibrary.LocalFragment;
import com.melvenia.ftpclientlibrary.MainActivity;
import com.melvenia.ftpclientlibrary.ProgressDialogWrapper;
import com.melvenia.ftpclientlibrary.Task;
import com.melvenia.ftpclientlibrary.TaskException;
import com.melvenia.ftpclientlibrary.Utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public final class Compression {
	private Compression() {}

	/**
	 * Format values come from filename suffixes in getFileFormat; Level maps to a Deflater level
	 * in the archive task.
	 */
	public enum Format {ZIP,TAR_GZIP,GZIP,UNKNOWN}
	public enum Level {FASTEST,FAST,NORMAL,BEST}

	/**
	 * Matching is by exact, case-sensitive suffix. The order matters: "x.tar.gz" also ends with
	 * ".gz", so the tar test must come before the plain gzip test.
	 */
	public static Format getFileFormat(String filename) {
		if (filename.endsWith(".zip")) return Format.ZIP;
		else if (filename.endsWith(".tar.gz") || filename.endsWith(".tgz")) return Format.TAR_GZIP;
		else if (filename.endsWith(".gz")) return Format.GZIP;
		else return Format.UNKNOWN;
	}

	/**
	 * Selection must be non-empty, since items[0] supplies the default name; a single selected
	 * file is passed as a flag to the dialog.
	 */
	public static void archive(final LocalFragment localFragment) {
		final DirectoryItem[] items=localFragment.getAdapter().getSelectedItemsOrdered();
		localFragment.showDialog(new ArchiveDialogWrapper(items[0].getName(),items.length==1&&items[0].isFile(),new ArchiveDialogWrapper.OnResultListener() {
			public void onApply(final ArchiveDialogWrapper wrapper,final String filename,final Format format,final Level level) {
				// A target name equal to one of the selected items is refused outright, so the
				// archive is never written over a file it is reading.
				if (DirectoryItem.find(items,filename)!=null) {
					localFragment.showDialog(new AlertDialogWrapper(Utils.formatString(R.string.file_exists_s,filename)));
				} else if (localFragment.getAdapter().containsFile(filename)) {
					localFragment.showDialog(new AlertDialogWrapper(Utils.getString(R.string.file_exists),Utils.formatString(R.string.file_exists_replace_s,filename),null,Utils.getString(R.string.replace),Utils.getString(R.string.cancel),null,new AlertDialogWrapper.OnResultListener() {
						public void onResult(int which) {
							if (which==DialogInterface.BUTTON_POSITIVE) {
								localFragment.dismissDialog(wrapper);
								archive(localFragment,items,filename,format,level);
							}
						}
					}));
				} else {
					localFragment.dismissDialog(wrapper);
					archive(localFragment,items,filename,format,level);
				}
			}
		}));
	}

	/**
	 * Runs the packing on a Task: onPreExecute shows the dialog, onExecute runs on the worker, and
	 * onPostExecute reports the outcome.
	 */
	private static void archive(final LocalFragment localFragment,final DirectoryItem[] items,final String filename,final Format format,final Level level) {
		new Task() {
			// output
			OutputStream outputStream;

			// dialog
			ProgressDialogWrapper progressDialogWrapper;
			// Text of the file being packed; it is written by the worker and read by the timer
			// thread through updateProgress.
			String primaryInfo;

			// state
			long when;
			// Set by the progress dialog's cancel button; the worker checks it after each buffer
			// and each entry and throws to unwind.
			boolean canceled;
			// Holds -1 when the tree's size is unknown, which makes getProgress return null and
			// the display indeterminate.
			long bytesTotal;
			long bytesWritten;
			int fileCount;
			int currentFile;

			@Override
			protected void onPreExecute() {
				primaryInfo=null;

				progressDialogWrapper=new ProgressDialogWrapper(Utils.getString(R.string.archiving),Utils.getString(R.string.finding_files),null,null,new ProgressDialogWrapper.Listener() {
					public void onCancel() {
						canceled=true;
					}
				});
				localFragment.showDialog(progressDialogWrapper);
			}

			@Override
			protected void onExecute() throws TaskException {
				// The tree walk checks the same canceled flag through the monitor, so a cancel
				// during the search also stops it.
				DirectoryNode tree=new DirectoryNode();
				for (DirectoryItem item:items) {
					localFragment.buildDirectoryTree(localFragment.getCurrentDirectory(),tree,item,false,new BrowserFragment.TreeBuilderMonitor() {
						public boolean onUpdate() {
							return !canceled;
						}
					},0);
				}
				FileStats fileStats=FileStats.forDirectoryTree(tree);
				bytesTotal=fileStats.getSize()==null?-1:fileStats.getSize();
				fileCount=fileStats.getFileCount();
				// Progress is refreshed every second on the timer thread, first after one second,
				// while the worker only updates counters.
				Timer timer=new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						updateProgress();
					}
				},1000,1000);
				try {
					execute(tree);
					// One last update after success, so the dialog shows the finished count before
					// the timer is canceled.
					updateProgress();
				} finally {
					timer.cancel();
				}
			}

			private void execute(DirectoryNode tree) throws TaskException {
				String outputFilePath=Utils.concatPaths(localFragment.getCurrentDirectory(),filename);
				try {
					// Passing false truncates any file that the user chose to replace.
					outputStream=new FileOutputStream(outputFilePath,false);
				} catch (FileNotFoundException e) {
					throw new TaskException(R.string.cannot_create_file_s,outputFilePath);
				}
				boolean error=false;
				try {
					switch (format) {
						default:
							throw new AssertionError();
						case ZIP:
							// The instance initializer runs after the superclass constructor and
							// sets the protected Deflater's level before any entry data is
							// compressed.
							outputStream=new ZipArchiveOutputStream(outputStream) {
								{
									def.setLevel(getDeflateCompressionLevel());
								}
							};
							break;
						case TAR_GZIP:
							outputStream=new TarArchiveOutputStream(new GZIPOutputStream(outputStream) {
								{
									def.setLevel(getDeflateCompressionLevel());
								}
							});
							break;
						case GZIP:
							outputStream=new GZIPOutputStream(outputStream) {
								{
									def.setLevel(getDeflateCompressionLevel());
								}
							};
							break;
					}
					if (outputStream instanceof ArchiveOutputStream) {
						// GNU long-name mode allows entry paths longer than the classic
						// 100-character tar field, and star big-number mode allows entries larger
						// than the octal size field holds.
						if (outputStream instanceof TarArchiveOutputStream) {
							((TarArchiveOutputStream)outputStream).setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
							((TarArchiveOutputStream)outputStream).setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_STAR);
						}
						addTree(localFragment.getCurrentDirectory(),tree);
					} else {
						// Plain gzip holds one stream, so only the first selected item is
						// compressed, with no entry header.
						addFile(localFragment.getCurrentDirectory(),items[0].getName());
					}
				} catch (IOException e) {
					error=true;
					throw new TaskException(R.string.cannot_write_to_target_file_s,outputFilePath);
				} finally {
					try {
						// After a write error the stream is not closed, and the partly written
						// file is deleted below.
						if (!error) {
							outputStream.close();
						}
					} catch (IOException e) {
						error=true;
						throw new TaskException(R.string.cannot_write_to_target_file_s,outputFilePath);
					} finally {
						if (error) {
							try {
								// On failure or cancel the output file is removed; if that removal
								// fails the file is still reported as added, because it remains on
								// disk.
								Utils.removeFile(outputFilePath);
								localFragment.fileRemoved(outputFilePath);
							} catch (IOException e) {
								localFragment.fileAdded(outputFilePath,true);
							}
						} else {
							localFragment.fileAdded(outputFilePath,true);
						}
					}
				}
			}

			// Counts files as they start, so with 3 files the second one shows as "2 of 3" along
			// with its shortened path.
			void addFile(String directoryPath,String filename) throws IOException {
				String filePath=Utils.concatPaths(directoryPath,filename);
				currentFile++;
				primaryInfo=Utils.formatString(R.string.file_d_d_s,currentFile,fileCount,localFragment.shortenPath(filePath));
				InputStream inputStream=new FileInputStream(filePath);
				try {
					writeFile(inputStream);
				} finally {
					inputStream.close();
				}
			}

			// Recurses depth first. A directory gets an empty entry that is closed at once before
			// its children, while a file's entry stays open while its bytes are written.
			void addTree(String directoryPath,DirectoryNode tree) throws IOException {
				if (canceled) {
					throw new IOException();
				}
				for (DirectoryItem item:tree.getChildren()) {
					if (item instanceof DirectoryNode) {
						String newDirectoryPath=Utils.concatPaths(directoryPath,item.getName());
						((ArchiveOutputStream)outputStream).putArchiveEntry(makeArchiveEntry(directoryPath,item));
						((ArchiveOutputStream)outputStream).closeArchiveEntry();
						addTree(newDirectoryPath,(DirectoryNode)item);
					} else {
						((ArchiveOutputStream)outputStream).putArchiveEntry(makeArchiveEntry(directoryPath,item));
						addFile(directoryPath,item.getName());
						((ArchiveOutputStream)outputStream).closeArchiveEntry();
					}
					// Cancel is signalled as an IOException so that execute deletes the partial
					// archive; onPostExecute tells it apart from a failure through canceled.
					if (canceled) {
						throw new IOException();
					}
				}
			}

			// Copies in 16 KiB chunks; bytesWritten counts uncompressed input bytes, which is the
			// same unit as bytesTotal from the tree statistics.
			void writeFile(InputStream inputStream) throws IOException {
				byte[] buffer=new byte[16384];
				while (true) {
					int nbytes=inputStream.read(buffer,0,buffer.length);
					if (nbytes==-1) {
						break;
					}
					outputStream.write(buffer,0,nbytes);
					bytesWritten+=nbytes;
					if (canceled) {
						throw new IOException();
					}
				}
			}

			// Directories get a null size and a trailing slash in their entry name; the stored
			// name is the fragment's shortened form of the full path.
			ArchiveEntry makeArchiveEntry(String directoryPath,DirectoryItem item) throws IOException {
				String filePath=Utils.concatPaths(directoryPath,item.getName());
				return ((ArchiveOutputStream)outputStream).createArchiveEntry(new CustomFile(filePath,item.isDirectory()?null:item.getSize(),item.getLastModified()),localFragment.shortenPath(filePath)+(item.isDirectory()?"/":""));
			}

			// Gives levels 1, 3, 6 and 9 for FASTEST to BEST, as Deflater.BEST_SPEED is 1 and
			// BEST_COMPRESSION is 9.
			int getDeflateCompressionLevel() {
				switch (level) {
					case FASTEST:
						return Deflater.BEST_SPEED;
					case FAST:
						return 3;
					case NORMAL:
						return 6;
					case BEST:
						return Deflater.BEST_COMPRESSION;
					default:
						throw new AssertionError();
				}
			}

			// Example: 50 of 200 bytes written gives 0.25; an unknown total gives null.
			@Nullable
			Float getProgress() {
				return bytesTotal>=0?(float)bytesWritten/bytesTotal:null;
			}

			@Override
			protected void onPostExecute() {
				MainActivity mainActivity=localFragment.getMainActivity();
				// The results are shown only while the fragment still has its activity.
				if (mainActivity!=null) {
					localFragment.dismissDialog(progressDialogWrapper);

					TaskException e=getTaskException();
					if (e==null) {
						localFragment.showNotification(R.string.archive_finished);
						localFragment.refresh();
					} else if (canceled) {
						localFragment.hideNotification();
						localFragment.refresh();
					} else {
						localFragment.showNotification(R.string.archive_failed);
						localFragment.showDialog(new AlertDialogWrapper(Utils.getString(R.string.error),e.getMessage(),null,Utils.getString(R.string.close),null,null,new AlertDialogWrapper.OnResultListener() {
							public void onResult(int which) {
								localFragment.refresh();
							}
						}));
					}
				}
			}

			void updateProgress() {
				Float progress=getProgress();
				progressDialogWrapper.update(primaryInfo,null,progress);

				// The start time is fixed on the first update and passed with every later
				// notification, so they all share one timestamp.
				if (when==0) {
					when=System.currentTimeMillis();
				}
				if (progress!=null) {
					localFragment.showNotification(Utils.getString(R.string.archiving),"",progress,when);
				} else {
					localFragment.showNotification(Utils.getString(R.string.archiving),"",-1f,when);
				}
			}
		}.execute();
	}

	public static void extract(final LocalFragment localFragment) {
		final DirectoryItem[] items=localFragment.getAdapter().getSelectedItemsOrdered();
		// For ".tar.gz" and ".tar.Z" names the extension is changed twice to get the default
		// folder name; all other names are changed once.
		String folder=items[0].getName().endsWith(".tar.gz")||items[0].getName().endsWith(".tar.Z")?Utils.changeFilenameExtension(Utils.changeFilenameExtension(items[0].getName(),""),""):Utils.changeFilenameExtension(items[0].getName(),"");
		localFragment.showDialog(new ExtractDialogWrapper(folder,new ExtractDialogWrapper.OnApplyListener() {
			public void onApply(@Nullable String folder,boolean deleteSourceFiles) {
				extract2(localFragment,items,folder,deleteSourceFiles);
			}
		}));
	}

	/**
	 * A null folder means test mode: archives are read to the end but nothing is written.
	 * deleteSourceFiles takes effect only after a full success.
	 */
	private static void extract2(final LocalFragment localFragment,final DirectoryItem[] items,@Nullable final String folder,final boolean deleteSourceFiles) {
		new Task() {
			// dialogs
			ProgressDialogWrapper progressDialogWrapper;
			String primaryInfo;

			// state
			long when;
			boolean canceled;
			// True while the worker waits on a conflict dialog, so that the timer does not replace
			// the input-needed notification.
			boolean inputNeeded;
			// Holds a Replace-all or Skip-all choice for the rest of the task, while
			// fileExistsActionResult holds the answer for the current file.
			@Nullable FileExistsAction fileExistsAction;
			FileExistsAction fileExistsActionResult;

			// input
			InputStream inputStream;

			@Override
			protected void onPreExecute() {
				progressDialogWrapper=new ProgressDialogWrapper(Utils.getString(R.string.extracting),"",null,null,new ProgressDialogWrapper.Listener() {
					public void onCancel() {
						canceled=true;
					}
				});
				localFragment.showDialog(progressDialogWrapper);
			}

			@Override
			protected void onExecute() throws TaskException {
				Timer timer=new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						updateProgress();
						// The progress here is indeterminate (-1f) because no byte total is
						// computed for extraction.
						if (!inputNeeded) {
							if (when==0) {
								when=System.currentTimeMillis();
							}
							localFragment.showNotification(Utils.getString(R.string.extracting),"",-1f,when);
						}
					}
				},1000,1000);
				try {
					doExecute();
					updateProgress();
				} finally {
					timer.cancel();
				}
			}

			private void doExecute() throws TaskException {
				// In test mode this resolves to the current directory, which is still used for the
				// containment checks.
				String directoryPath=Utils.concatPaths(localFragment.getCurrentDirectory(),folder==null?"":folder);
				for (DirectoryItem item:items) {
					String inputFilename=item.getName();
					String inputFilePath=Utils.concatPaths(localFragment.getCurrentDirectory(),inputFilename);
					try {
						inputStream=new FileInputStream(inputFilePath);
					} catch (FileNotFoundException e) {
						throw new TaskException(R.string.cannot_open_source_file_s,inputFilename);
					}
					try {
						try {
							// Only recognized suffixes are expected here; UNKNOWN falls into the
							// default branch and raises an AssertionError.
							switch (getFileFormat(item.getName())) {
								default:
									throw new AssertionError();
								case ZIP:
									inputStream=new ZipArchiveInputStream(inputStream);
									break;
								case TAR_GZIP:
									inputStream=new TarArchiveInputStream(new GZIPInputStream(inputStream));
									break;
								case GZIP:
									inputStream=new GZIPInputStream(inputStream);
									break;
							}
						} catch (IOException e) {
							throw new TaskException(R.string.cannot_read_from_source_file_s,inputFilename);
						}
						// Zip and tar streams hold several entries; a bare gzip stream is written
						// out as one file.
						if (inputStream instanceof ArchiveInputStream) {
							extract(inputFilePath,directoryPath);
						} else {
							if (folder!=null&&!folder.equals("")) {
								try {
									Utils.makeDirectory(Utils.concatPaths(localFragment.getCurrentDirectory(),folder),false);
								} catch (IOException e) {
									throw new TaskException(R.string.cannot_create_directory_s,folder);
								}
							}
							// The output name is the input's name base, and it is checked for
							// validity only when something will be written.
							String filename=Utils.extractFilenameBase(item.getName());
							if (folder!=null&&!Utils.isValidFilename(filename)) {
								throw new TaskException(R.string.cannot_create_file_s,filename);
							}
							extractFile(inputFilePath,Utils.concatPaths(directoryPath,filename),filename);
						}
					} finally {
						// The source is closed even when extraction throws; a failure to close
						// replaces any exception already in flight.
						try {
							if (inputStream!=null) {
								inputStream.close();
							}
						} catch (IOException e) {
							throw new TaskException(R.string.cannot_close_source_file_s,inputFilename);
						}
					}
				}
			}

			// Reads entries in stream order. Each entry's data is then read through the same
			// inputStream until it returns -1.
			void extract(String archiveFilePath,String directoryPath) throws TaskException {
				String basePath=Utils.normalizeAbsolutePath(directoryPath);
				// The trailing slash keeps a sibling such as "/out2/x" from passing as inside
				// "/out".
				String basePrefix=basePath.endsWith("/")?basePath:basePath+"/";
				try {
					while (true) {
						ArchiveEntry archiveEntry=((ArchiveInputStream)inputStream).getNextEntry();
						if (archiveEntry==null) {
							break;
						}
						String filePath=Utils.normalizeAbsolutePath(Utils.concatPaths(directoryPath,archiveEntry.getName()));
						// An entry that resolves to the archive being read is rejected, so the
						// source is never overwritten during the read.
						if (filePath.equals(archiveFilePath)) {
							throw new IOException();
						}
						// Example: with base "/sdcard/out" the entry "../evil" normalizes to
						// "/sdcard/evil". That path neither equals the base nor starts with
						// "/sdcard/out/", so extraction stops with a read error.
						if (!filePath.equals(basePath)&&!filePath.startsWith(basePrefix)) {
							throw new IOException();
						}
						if (archiveEntry.isDirectory()) {
							// Test mode creates no directories; it only walks the entries.
							if (folder!=null) {
								try {
									Utils.makeDirectory(filePath,false);
									localFragment.directoryAdded(filePath);
								} catch (IOException e) {
									throw new TaskException(R.string.cannot_create_directory_s,localFragment.shortenPath(filePath));
								}
							}
						} else {
							extractFile(archiveFilePath,filePath,archiveEntry.getName());
						}
						if (canceled) {
							throw new IOException();
						}
					}
				} catch (IOException e) {
					throw new TaskException(R.string.cannot_read_from_source_file_s,Utils.extractFilename(archiveFilePath));
				}
			}

			// fullFilePath is the destination, while filePath is the name used for the progress
			// text. skip starts true in test mode, so the data is read and thrown away.
			void extractFile(String inputFilePath,String fullFilePath,String filePath) throws TaskException {
				primaryInfo=localFragment.shortenPath(Utils.normalizeAbsolutePath(Utils.concatPaths(localFragment.getCurrentDirectory(),filePath)));
				if (fullFilePath.equals(inputFilePath)) {
					throw new TaskException(R.string.cannot_create_file_s,localFragment.shortenPath(fullFilePath));
				}
				FileOutputStream outputStream=null;
				boolean skip=folder==null;
				if (!skip) {
					String directoryPath=Utils.extractPath(fullFilePath);
					DirectoryItem[] items1=null;
					// The listing, and so the conflict check, runs only when makeDirectory throws
					// for the parent path.
					try {
						Utils.makeDirectory(directoryPath,true);
						localFragment.directoryAdded(directoryPath);
					} catch (IOException e) {
						items1=Utils.listDirectory(directoryPath);
					}
					if (items1!=null&&DirectoryItem.find(items1,Utils.extractFilename(fullFilePath))!=null) {
						getFileExistsAction(localFragment.shortenPath(fullFilePath));
						// A Cancel answer leaves fileExistsActionResult unchanged, so canceled
						// must be tested before the result is read.
						if (canceled) {
							throw new TaskException();
						}
						if (fileExistsActionResult.equals(FileExistsAction.SKIP)) {
							skip=true;
						}
					}
					if (!skip) {
						try {
							outputStream=new FileOutputStream(fullFilePath,false);
						} catch (FileNotFoundException e) {
							throw new TaskException(R.string.cannot_create_file_s,localFragment.shortenPath(fullFilePath));
						}
					}
				}
				// The loop always drains the current input, even when skipping, so the stream is
				// at the end of the entry before the next getNextEntry call.
				try {
					try {
						byte[] buffer=new byte[16384];
						while (true) {
							int nbytes;
							try {
								nbytes=inputStream.read(buffer,0,buffer.length);
							} catch (IOException e) {
								throw new TaskException(R.string.cannot_read_from_source_file_s,Utils.extractFilename(inputFilePath));
							}
							if (nbytes==-1) {
								break;
							}
							if (!skip) {
								try {
									outputStream.write(buffer,0,nbytes);
								} catch (IOException e) {
									throw new TaskException(R.string.cannot_write_to_target_file_s,localFragment.shortenPath(fullFilePath));
								}
							}
							if (canceled) {
								throw new TaskException(R.string.cannot_read_from_source_file_s,Utils.extractFilename(inputFilePath));
							}
						}
					} finally {
						try {
							if (outputStream!=null) {
								outputStream.close();
							}
						} catch (IOException e) {
							throw new TaskException(R.string.cannot_close_target_file_s,localFragment.shortenPath(fullFilePath));
						} finally {
							// The fragment is told of the file whenever a folder was given,
							// including skipped or failed files; the catch below then reports
							// removals.
							if (folder!=null) {
								localFragment.fileAdded(fullFilePath,true);
							}
						}
					}
				} catch (TaskException e) {
					// A partial or failed output is deleted and the error is rethrown. A skipped
					// file is left alone, since it is an existing file the user chose to keep.
					if (!skip) {
						try {
							Utils.removeFile(fullFilePath);
							localFragment.fileRemoved(fullFilePath);
						} catch (IOException ignore) {}
					}
					throw e;
				}
			}

			@Override
			protected void onPostExecute() {
				localFragment.dismissDialog(progressDialogWrapper);
				TaskException e=getTaskException();
				if (e==null) {
					localFragment.showNotification(R.string.extraction_finished);
					// In test mode a clean run only reports that no errors were found; nothing is
					// refreshed or deleted.
					if (folder==null) {
						localFragment.showDialog(new AlertDialogWrapper(R.string.no_errors_found));
					} else {
						finish(true);
					}
				} else if (canceled) {
					localFragment.hideNotification();
					finish(false);
				} else {
					localFragment.showNotification(R.string.extraction_failed);
					localFragment.showDialog(new AlertDialogWrapper(Utils.getString(R.string.error),e.getMessage(),null,Utils.getString(R.string.close),null,null,new AlertDialogWrapper.OnResultListener() {
						public void onResult(int result) {
							finish(false);
						}
					}));
				}
			}

			// Deleting the selection replaces the refresh only after a successful real extraction
			// with deleteSourceFiles set.
			void finish(boolean succeeded) {
				if (folder!=null) {
					if (succeeded&&deleteSourceFiles) {
						localFragment.deleteSelection();
					} else {
						localFragment.refresh();
					}
				}
			}

			// Called on the worker thread, this blocks until the dialog on the UI side answers or
			// the fragment is destroyed.
			void getFileExistsAction(final String filePath) {
				if (fileExistsAction!=null) {
					fileExistsActionResult=fileExistsAction;
				} else {
					final CountDownLatch latch=new CountDownLatch(1);
					inputNeeded=true;
					localFragment.showInputNeededNotification();
					// If the fragment is destroyed while waiting, this cancels the task and
					// releases the latch so the worker does not block forever.
					localFragment.setDestroyAction(new Runnable() {
						public void run() {
							canceled=true;
							latch.countDown();
						}
					});
					try {
						localFragment.showDialog(new FileExistsDialogWrapper(filePath,new FileExistsDialogWrapper.OnResultListener() {
							public void onResult(FileExistsDialogWrapper.Result result) {
								inputNeeded=false;
								switch (result) {
									case REPLACE:
										fileExistsActionResult=FileExistsAction.REPLACE;
										break;
									case SKIP:
										fileExistsActionResult=FileExistsAction.SKIP;
										break;
									case CANCEL:
										canceled=true;
										break;
									// The "all" answers are saved in fileExistsAction, so later
									// conflicts return at once without showing a dialog.
									case REPLACE_ALL:
										fileExistsActionResult=FileExistsAction.REPLACE;
										fileExistsAction=fileExistsActionResult;
										break;
									case SKIP_ALL:
										fileExistsActionResult=FileExistsAction.SKIP;
										fileExistsAction=fileExistsActionResult;
										break;
									default:
										throw new AssertionError();
								}
								latch.countDown();
							}
						}));
						try {
							latch.await();
						} catch (InterruptedException e) {
							throw new AssertionError();
						}
					} finally {
						// The destroy hook is cleared once the wait ends, so a later destroy does
						// not set canceled on a finished prompt.
						localFragment.setDestroyAction(null);
					}
				}
			}

			// Only the current file name is shown, because extraction has no known byte total to
			// report.
			private void updateProgress() {
				progressDialogWrapper.update(primaryInfo,null,null);
			}
		}.execute();
	}
}
