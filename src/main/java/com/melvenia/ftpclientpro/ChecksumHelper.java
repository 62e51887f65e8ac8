/*
 * Computes message digests of the selected local files with an algorithm the user picks.
 * showChecksumDialog lists the MessageDigest algorithms of the installed security providers. The
 * choice starts a BackgroundTask: it creates the digest and progress dialog before the background
 * work, hashes the files one after another while a Timer refreshes progress each second, then
 * shows the per-file results or the error. The worker loop, the timer and the cancel listener all
 * share the task's fields.
 */
package com.melvenia.ftpclientpro;

import com.melvenia.ftpclientlibrary.BackgroundTask;
import com.melvenia.ftpclientlibrary.ClientApplication;
import com.melvenia.ftpclientlibrary.ClientException;
import com.melvenia.ftpclientlibrary.FileUtils;
import com.melvenia.ftpclientlibrary.FtpEntry;
import com.melvenia.ftpclientlibrary.LocalBrowserFragment;
import com.melvenia.ftpclientlibrary.MessageDialog;
import com.melvenia.ftpclientlibrary.NamedData;
import com.melvenia.ftpclientlibrary.ProgressDialog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public final class ChecksumHelper {
    static void showChecksumDialog(final LocalBrowserFragment fragment) {
        final ArrayList<String> algorithms = new ArrayList<>();

        // Several providers can offer the same algorithm name, so duplicates are skipped; sorting
        // gives an alphabetical list.
        for (final Provider provider : Security.getProviders()) {
            for (final Provider.Service service : provider.getServices()) {
                if ("MessageDigest".equals(service.getType()) && !algorithms.contains(service.getAlgorithm())) {
                    algorithms.add(service.getAlgorithm());
                }
            }
        }

        Collections.sort(algorithms);

        fragment.showDialog(new MessageDialog(FileUtils.getResString(R.string.select_algorithm),
                null,
                algorithms.toArray(new String[algorithms.size()]),
                FileUtils.getResString(R.string.cancel),
                null,
                null,
                new MessageDialog.ChoiceListener() {
                    @Override
                    public void onChoose(final int which) {
                        // Only nonnegative values index the algorithm list; any other value starts
                        // nothing.
                        if (which >= 0) {
                            final String algorithm = algorithms.get(which);
                            // The folder and the selection are captured when the algorithm is
                            // chosen.
                            final String parentPath = fragment.getCurrentPath();
                            final FtpEntry[] entries = fragment.getAdapter().getSelectedSorted();

                            computeChecksums(fragment, parentPath, entries, algorithm);
                        }
                    }
                }));
    }

    private static void computeChecksums(final LocalBrowserFragment fragment, final String parentPath, final FtpEntry[] entries, final String algorithm) {
        new BackgroundTask() {
            // One buffer is reused for every file; its length is the configured I/O buffer size.
            final byte[] buffer = new byte[ClientApplication.getInstance().getSettings().getIoBufferSize()];
            final Timer timer = new Timer();
            // One slot per entry, filled at the current index as the loop advances.
            final NamedData[] results = new NamedData[entries.length];
            ProgressDialog progressDialog;
            MessageDigest digest;
            int index;
            long bytesDone;
            long totalBytes;
            boolean canceled;

            @Override
            protected void doInBackground() throws ClientException {
                // Any entry without a size (directories have none) makes the total unknown, marked
                // by -1, and progress is then shown without a fraction. E.g. sizes 100 and 300
                // give 400, and after 100 bytes the fraction is 0.25.
                for (final FtpEntry entry : entries) {
                    if (entry.getSize() == null) {
                        totalBytes = -1;
                        break;
                    } else {
                        totalBytes += entry.getSize();
                    }
                }

                // First refresh after one second, then every second; the direct call below shows
                // the first file at once.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        updateProgress();
                    }
                }, 1000, 1000);
                try {
                    updateProgress();

                    for (final FtpEntry entry : entries) {
                        checksumFile(entry.getName());
                        // On cancel the loop stops without advancing index, and later result slots
                        // stay null.
                        if (canceled) {
                            return;
                        }
                        index++;
                    }
                } finally {
                    // Runs on normal exit, cancel or exception, so no timer refresh follows the
                    // work.
                    timer.cancel();
                }
            }

            @Override
            protected void onPreExecute() {
                try {
                    // Created before the progress dialog because describeAlgorithm reads
                    // digest.getAlgorithm().
                    digest = MessageDigest.getInstance(algorithm);
                } catch (final NoSuchAlgorithmException e) {
                    throw new RuntimeException();
                }
                progressDialog = new ProgressDialog(describeAlgorithm(), "", null, null, new ProgressDialog.CancelListener() {
                    @Override
                    public void onCancel() {
                        // Only sets the flag; checksumFile checks it after each buffer read.
                        canceled = true;
                    }
                });
                fragment.showDialog(progressDialog);
            }

            @Override
            protected void onPostExecute() {
                fragment.dismissDialog(progressDialog);

                // A canceled task shows neither a result nor an error.
                if (!canceled) {
                    final ClientException exception = getException();
                    if (exception != null) {
                        fragment.showDialog(new MessageDialog(R.string.error, exception.getMessage()));
                    } else {
                        showResult();
                    }
                }
            }

            String describeAlgorithm() {
                return FileUtils.getResString(R.string.checksum) + " (" + digest.getAlgorithm() + ")";
            }

            void showResult() {
                fragment.showDialog(new ChecksumDialog(results, describeAlgorithm()));
            }

            void updateProgress() {
                progressDialog.update(
                        FileUtils.getString2(R.string.file_d_d_s, Math.min(index + 1, entries.length), entries.length, entries[Math.min(index, entries.length - 1)].getName()),
                        null,
                        totalBytes == -1 ? null : (float) bytesDone / totalBytes);
            }

            void checksumFile(final String fileName) throws ClientException {
                final FileInputStream in;
                // The slot is filled before the file is opened, so a file that fails still has its
                // name recorded; content is set only after the whole file is read.
                final NamedData nomen = new NamedData();
                nomen.name = fileName;
                results[index] = nomen;

                try {
                    in = FileUtils.openInputStream(FileUtils.joinPath(parentPath, fileName));
                } catch (FileNotFoundException e) {
                    throw new ClientException(R.string.cannot_open_source_file_s, fileName);
                }
                try {
                    try {
                        // All files share one digest, so it is reset before each file.
                        digest.reset();
                        while (true) {
                            final int n = in.read(buffer, 0, buffer.length);
                            // read returns -1 at end of stream; zero also ends the loop.
                            if (n <= 0) {
                                break;
                            }
                            if (canceled) {
                                // Returning here still runs the finally block, so the stream is
                                // closed and content stays null.
                                return;
                            }
                            digest.update(buffer, 0, n);
                            if (totalBytes != -1) {
                                // Bytes are counted only when the total is known, so the fraction
                                // stays meaningful.
                                bytesDone += n;
                            }
                        }
                        nomen.content = digest.digest();
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    // Covers failures of both read and close.
                    throw new ClientException(R.string.cannot_read_from_source_file_s, fileName);
                }
            }

        }.execute();
    }
}
