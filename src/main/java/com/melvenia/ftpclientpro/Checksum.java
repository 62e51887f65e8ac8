/*
 * Lists every MessageDigest algorithm offered by the installed security providers, lets the user
 * pick one, and then hashes the selected local files in a Task. onPreExecute creates the digester
 * and shows a cancelable progress dialog. onExecute sums the file sizes, starts a one-second timer
 * that refreshes the progress, and feeds each file through processFile in 16 KiB chunks.
 * onPostExecute closes the progress dialog and shows either the error or the results. The task's
 * fields are shared by onExecute, the timer callback and the cancel callback.
 */
package com.melvenia.ftpclientpro;

import com.melvenia.ftpclientlibrary.AlertDialogWrapper;
import com.melvenia.ftpclientlibrary.ChecksumData;
import com.melvenia.ftpclientlibrary.DirectoryItem;
import com.melvenia.ftpclientlibrary.LocalFragment;
import com.melvenia.ftpclientlibrary.ProgressDialogWrapper;
import com.melvenia.ftpclientlibrary.Task;
import com.melvenia.ftpclientlibrary.TaskException;
import com.melvenia.ftpclientlibrary.Utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public final class Checksum
{
	private Checksum() { }

	public static void calculate(final LocalFragment localFragment)
	{
		final ArrayList<String> items = new ArrayList<String>();
		Provider[] providers = Security.getProviders();
		for (Provider p : providers)
		{
		    Set<Provider.Service> services = p.getServices();
		    for (Provider.Service s : services)
		    {
		    	// Several providers can offer the same algorithm name; the contains check keeps
		    	// each name once before sorting.
		    	if ("MessageDigest".equals(s.getType()) && !items.contains(s.getAlgorithm()))
				{
			    	items.add(s.getAlgorithm());
			    }
		    }
		}
		Collections.sort(items);
		localFragment.showDialog(new AlertDialogWrapper(
				Utils.getString(R.string.select_algorithm),
				null,
				items.toArray(new String[items.size()]),
				Utils.getString(R.string.cancel),
				null,
				null,
				new AlertDialogWrapper.OnResultListener()
				{
					@Override
					public void onResult(int which)
					{
						// which is the index of the chosen entry in items, and a negative value
						// starts nothing. The directory and the ordered selection are read at the
						// moment the choice is made.
						if (which >= 0) calculate(localFragment, localFragment.getCurrentDirectory(), localFragment.getAdapter().getSelectedItemsOrdered(), items.get(which));
					}
				}));
	}

	private static void calculate(final LocalFragment localFragment, final String currentDirectory, final DirectoryItem[] items, final String algorithm)
	{
		new Task()
		{
			// Index of the file being hashed; it is also the slot in checksums that processFile
			// fills.
			int current;
			// bytesTotal is -1 when any item has an unknown size; updateProgress then passes null
			// instead of a fraction, and bytesProcessed stops counting.
			long bytesProcessed, bytesTotal;
			// Set from the progress dialog's cancel callback and checked between reads and between
			// files.
			boolean canceled;
			final byte[] buffer = new byte[16*1024];
			final ChecksumData[] checksums = new ChecksumData[items.length];
			final Timer timer = new Timer();
			MessageDigest digester;
			ProgressDialogWrapper progressDialogWrapper;

			@Override
			protected void onExecute() throws TaskException
			{
				// calculate total bytes to process
				for (DirectoryItem item : items)
				{
					if (item.getSize() == null)
					{
						// One unknown size makes the total meaningless, so the summing stops
						// there.
						bytesTotal = -1;
						break;
					}
					bytesTotal += item.getSize().longValue();
				}
				// schedule a progress dialog update
				timer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						updateProgress();
					}
				}, 1000, 1000);
				try
				{
					// Shows the first file name at once instead of waiting for the first timer
					// tick.
					updateProgress();
					// process the files one by one
					for (DirectoryItem item : items)
					{
						// calculate the checksum for one file
						processFile(item.getName());
						// return if process was canceled
						if (canceled) return;
						// Advanced only after a file finishes, so updateProgress shows the file in
						// progress; updateProgress keeps it at the last index after the final file.
						current++;
					}
				}
				finally
				{
					// Runs in finally so the timer stops after a cancel, a success or a
					// TaskException.
					timer.cancel();
				}
			}

			@Override
			protected void onPostExecute()
			{
				// done
				localFragment.dismissDialog(progressDialogWrapper);
				// display a message box if appropriate
				if (!canceled)
				{
					TaskException exception = getTaskException();
					if (exception != null)
					{
						localFragment.showDialog(new AlertDialogWrapper(R.string.error, exception.getMessage()));
					}
					else
					{
						showMessage();
					}
				}
			}

			@Override
			protected void onPreExecute()
			{
				// initialize the message digest
				try
				{
					digester = MessageDigest.getInstance(algorithm);
				}
				catch (NoSuchAlgorithmException e)
				{
					// algorithm always comes from the provider list built in calculate, so a
					// missing one is treated as unexpected.
					throw new RuntimeException();
				}
				// initialize and display the progress dialog
				progressDialogWrapper = new ProgressDialogWrapper(getTitle(), "", null, null, new ProgressDialogWrapper.Listener()
				{
					@Override
					public void onCancel()
					{
						canceled = true;
					}
				});
				localFragment.showDialog(progressDialogWrapper);
			}

			// methods

			String getTitle()
			{
				return Utils.getString(R.string.checksum) + " (" + digester.getAlgorithm() + ")";
			}

			void processFile(String filename) throws TaskException
			{
				// create the checksum object
				ChecksumData checksumData = new ChecksumData();
				checksumData.filename = filename;
				checksums[current] = checksumData;
				// open the file
				FileInputStream fis;
				try
				{
					fis = new FileInputStream(Utils.concatPaths(currentDirectory, filename));
				}
				catch (FileNotFoundException e)
				{
					throw new TaskException(R.string.cannot_open_source_file_s, filename);
				}
				// read the file contents and calculate the checksum
				try
				{
					// The one digester is reused for every file, so its state is cleared before
					// each file.
					digester.reset();
					for (;;)
					{
						int n = fis.read(buffer, 0, buffer.length);
						if (n <= 0) break;
						// Returning here leaves this file's checksum unset; onExecute then sees
						// canceled and stops.
						if (canceled) return;
						digester.update(buffer, 0, n);
						if (bytesTotal != -1)
						{
							// Example: files of 1000 and 3000 bytes give bytesTotal 4000; after
							// the first file and half of the second, bytesProcessed is 2500 and
							// updateProgress reports 0.625.
							bytesProcessed += n;
						}
					}
					checksumData.checksum = digester.digest();
				}
				catch (IOException e)
				{
					throw new TaskException(R.string.cannot_read_from_source_file_s, filename);
				}
				finally
				{
					try
					{
						fis.close();
					}
					catch (IOException e)
					{
						throw new TaskException(R.string.cannot_read_from_source_file_s, filename);
					}
				}
			}

			void showMessage()
			{
				localFragment.showDialog(new ChecksumDialogWrapper(checksums, getTitle()));
			}

			void updateProgress()
			{
				// After the last file, current equals items.length, so the index is clamped; with
				// 3 files it stays at 2 and the text shows file 3 of 3.
				int index = Math.min(current, items.length - 1);
				progressDialogWrapper.update(
						Utils.formatString(R.string.file_d_d_s, index + 1, items.length, items[index].getName()),
						null,
						bytesTotal != -1 ? Float.valueOf((float)bytesProcessed / bytesTotal) : null);
			}
		}.execute();
	}
}
