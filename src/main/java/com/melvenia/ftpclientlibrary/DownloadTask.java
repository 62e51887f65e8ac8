/*
 * Downloads the selected remote entries into a local folder on a background thread. onPreExecute
 * captures the client, the current remote path and a cancellable progress dialog. doInBackground
 * collects the remote tree, totals its size, checks free space and calls transferDirectory, which
 * walks into folders and hands each file to transferFile. Byte counters are fed by the progress
 * callback and read by a one-second timer that refreshes the dialog and notification. When input
 * is needed, the worker sets cancelled, shows a dialog and blocks on the browser latch until the
 * dialog's listener clears or keeps the flag and releases it; onPostExecute then reports the
 * outcome.
 */
package com.melvenia.ftpclientlibrary;

import android.content.DialogInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

class DownloadTask extends BackgroundTask {
    final RemoteBrowserFragment browser;
    final OpenMode mode;
    final RemoteBrowserFragment.BoolCallback callback;
    final String localPath;
    final FtpEntry[] items;
    /**
     * Taken from browser.client in onPreExecute; used for canResume and for each file's download.
     */
    RemoteClient downloader;
    String rootPath;
    /**
     * Null when the collected entries give no total; null turns off the percentage, the free-space
     * check and the stream limit.
     */
    Long totalBytes;
    int totalFiles;
    /**
     * Counts only bytes actually received; skippedBytes counts bytes of kept files and resume
     * offsets, so progress treats them as already done.
     */
    long bytesTransferred;
    long skippedBytes;
    /**
     * Bytes received since the last updateProgress, which resets it to zero.
     */
    long bytesSinceUpdate;
    /**
     * Running file number used only for the "file n of m" label, while filesStarted counts
     * downloads actually begun and feeds the final stats.
     */
    int fileCount;
    long filesStarted;
    String currentFileName;
    long startTime;
    /**
     * Set by the progress dialog's cancel button, and also set while a prompt is open so that
     * closing a prompt without an answer leaves the task cancelled.
     */
    boolean cancelled;
    /**
     * While true, updateProgress still updates the dialog but skips the notification.
     */
    boolean promptShowing;
    ProgressDialog progressDialog;
    /**
     * Filled on first use from the stream buffer setting.
     */
    Long streamLimit;
    boolean streamLimitReached;
    /**
     * Fixed at the first notification and passed to every later one.
     */
    long progressStartTime;
    /**
     * currentPolicy applies to the file being checked and is cleared after a file is kept;
     * rememberedPolicy, once set, is reused for every later conflict in this task.
     */
    ConflictPolicy currentPolicy, rememberedPolicy;
    /**
     * Answer from the resume dialog, read right after showResumeDialog returns.
     */
    RemoteBrowserFragment.ConflictAction existingFileMode;

    /**
     * Called by the remote client with the byte count of each chunk; the return value is false
     * once the task has been cancelled.
     */
    final RemoteClient.ProgressCallback transferListener = new RemoteClient.ProgressCallback() {
        @Override
        public boolean onProgress(long transferred) {
            bytesTransferred += transferred;
            bytesSinceUpdate += transferred;

            if (totalBytes != null) {
                // Grows the total if the real bytes exceed the listed sizes, so the fraction stays
                // at or below 1; e.g. listed 100, received 120 gives a total of 120.
                if (bytesTransferred + skippedBytes > totalBytes) {
                    totalBytes = bytesTransferred + skippedBytes;
                }

                // In stream mode the callback is fired with success once enough bytes have
                // arrived, while the download itself keeps going; notifyFinished later skips the
                // callback so it is not called again.
                if (mode.equals(OpenMode.STREAM) && !streamLimitReached) {
                    if (streamLimit == null) {
                        // Maps the setting label to bytes, e.g. the 5 MB label gives 5 * 1024 *
                        // 1024 = 5242880; a label that matches none of the four throws.
                        String size = ClientApplication.getInstance().getSettings().getStreamBuffer();
                        if (size.equals(RemoteBrowserFragment.BUFFER_1_MB_LABEL)) {
                            streamLimit = 1024L * 1024;
                        }
                        else if (size.equals(RemoteBrowserFragment.BUFFER_5_MB_LABEL)) {
                            streamLimit = 5L * 1024 * 1024;
                        }
                        else if (size.equals(RemoteBrowserFragment.BUFFER_15_MB_LABEL)) {
                            streamLimit = 15L * 1024 * 1024;
                        }
                        else if (size.equals(RemoteBrowserFragment.BUFFER_50_MB_LABEL)) {
                            streamLimit = 50L * 1024 * 1024;
                        }
                        else throw new RuntimeException();
                    }

                    // Compares only received bytes, not skipped ones; the callback is posted to
                    // the activity rather than run on this thread.
                    if (bytesTransferred >= streamLimit) {
                        streamLimitReached = true;
                        browser.runOnActivity(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(true);
                            }
                        }, false);
                    }
                }
            }

            return !cancelled;
        }
    };

    DownloadTask(RemoteBrowserFragment browser, OpenMode mode, RemoteBrowserFragment.BoolCallback callback, String localPath, FtpEntry[] items) {
        this.browser = browser;
        this.mode = mode;
        this.callback = callback;
        this.localPath = localPath;
        this.items = items;
    }

    @Override
    protected void doInBackground() throws ClientException {
        FtpEntryList files = new FtpEntryList();

        // Fills files with the tree below rootPath for every selected item, polling cancelled so a
        // long listing can be stopped.
        for (FtpEntry item: items) {
            browser.collectFiles(rootPath, files, item, false, new CancelCheck() {
                @Override
                public boolean isCancelled() {
                    return cancelled;
                }
            }, 0);
        }

        if (cancelled) throw new ClientException();

        // Totals must be known before updateProgress and checkFreeSpace, which both read them.
        DirectoryStats stats = DirectoryStats.calculate(files);
        this.totalBytes = stats.getTotalSize();
        this.totalFiles = stats.getFileCount();

        updateProgress();

        if (totalBytes != null) {
            checkFreeSpace();
        }

        // checkFreeSpace leaves cancelled set if the user declined or dismissed the space prompt.
        if (cancelled) throw new ClientException();

        // update progress every second
        final Timer timer = new Timer();
        // First run after one second, then every second, on the timer's own thread; the finally
        // block stops it even when the transfer throws.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateProgress();
            }
        }, 1000, 1000);
        try {
            startTime = System.currentTimeMillis();

            // tab 1 holds the local browser
            LocalBrowserFragment localBrowser = (LocalBrowserFragment)browser.getTab(1);
            // Current local listing, used to find existing files for conflict checks at the top
            // level; it stays null when there is no local tab.
            FtpEntry[] localEntries = null;
            if (localBrowser != null)
                localEntries = localBrowser.getAdapter().getAllItems();

            transferDirectory(rootPath, localPath, files, localEntries);

            // One last refresh so the dialog shows final counts before it is dismissed.
            updateProgress();
        }
        finally {
            timer.cancel();
        }
    }

    /**
     * Asks whether to replace or keep a file that cannot be resumed, blocking the calling thread
     * until an answer arrives. The latch is acquired before the dialog is shown so its release
     * cannot come before the wait; cancelled stays true unless Replace or Keep is chosen.
     */
    void showResumeDialog(String file) {
        promptShowing = true;
        cancelled = true;

        browser.acquireLatch();
        browser.showInputNeeded();

        browser.showDialog(new MessageDialog(
                FileUtils.getResString(R.string.cannot_resume),
                FileUtils.getString2(R.string.cannot_resume_prompt_s, file),
                null,
                FileUtils.getResString(R.string.replace),
                FileUtils.getResString(R.string.keep), null,
                new MessageDialog.ChoiceListener() {
                    @Override
                    public void onChoose(int which) {
                        promptShowing = false;

                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            existingFileMode = RemoteBrowserFragment.ConflictAction.REPLACE;
                            cancelled = false;
                        }
                        else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            existingFileMode = RemoteBrowserFragment.ConflictAction.KEEP;
                            cancelled = false;
                        }

                        browser.releaseLatch();
                    }
                }));

        browser.waitForLatch();
    }

    /**
     * Sets currentPolicy for one conflict: a remembered policy wins, then a fixed setting, and
     * otherwise the user is asked and the worker blocks on the latch. A fixed setting is stored in
     * rememberedPolicy, so the setting is read once per task.
     */
    void decidePolicy(String path, final FtpEntry rEntry, final FtpEntry lEntry) {
        if (rememberedPolicy != null) {
            currentPolicy = rememberedPolicy;
        }
        else {
            String policy = ClientApplication.getInstance().getSettings().getFileExistsAction();
            if (policy.equals(IntentKeys.fileExistsReplace)) {
                currentPolicy = rememberedPolicy = ConflictPolicy.REPLACE;
            }
            else if (policy.equals(IntentKeys.fileExistsResume)) {
                currentPolicy = rememberedPolicy = ConflictPolicy.RESUME_IF_SMALLER;
            }
            else if (policy.equals(IntentKeys.fileExistsKeep)) {
                currentPolicy = rememberedPolicy = ConflictPolicy.KEEP;
            }
            else {
                promptShowing = true;
                cancelled = true;

                browser.acquireLatch();
                browser.showInputNeeded();

                // The "all" choices also set rememberedPolicy so later conflicts skip the prompt;
                // CANCEL, or closing the dialog, leaves cancelled true and transferFile then
                // throws.
                browser.showDialog(new FileExistsDialog(path, rEntry, lEntry, true,
                        new FileExistsDialog.Listener() {
                            @Override
                            public void onChoice(FileExistsDialog.ExistsChoice choice) {
                                promptShowing = false;

                                switch (choice) {
                                    case SKIP_ALL:
                                        currentPolicy = rememberedPolicy = ConflictPolicy.KEEP;
                                        cancelled = false;
                                        break;
                                    case RESUME_ALL:
                                        currentPolicy = rememberedPolicy = ConflictPolicy.RESUME_IF_SMALLER;
                                        cancelled = false;
                                        break;
                                    case REPLACE_IF_OLDER_ALL:
                                        currentPolicy = rememberedPolicy = ConflictPolicy.REPLACE_IF_OLDER;
                                        cancelled = false;
                                        break;
                                    case REPLACE_ALL:
                                        currentPolicy = rememberedPolicy = ConflictPolicy.REPLACE;
                                        cancelled = false;
                                        break;
                                    case SKIP:
                                        currentPolicy = ConflictPolicy.KEEP;
                                        cancelled = false;
                                        break;
                                    case RESUME:
                                        currentPolicy = ConflictPolicy.RESUME_IF_SMALLER;
                                        cancelled = false;
                                        break;
                                    case REPLACE_IF_OLDER:
                                        currentPolicy = ConflictPolicy.REPLACE_IF_OLDER;
                                        cancelled = false;
                                        break;
                                    case REPLACE:
                                        currentPolicy = ConflictPolicy.REPLACE;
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
    }

    /**
     * Recursively writes the entries of one remote folder level into the matching local folder,
     * keeping the remote and local paths in step.
     */
    private void transferDirectory(String rootPath, String localPath, FtpEntryList files, FtpEntry[] localEntries) throws ClientException {
        if (cancelled) throw new ClientException();

        for (FtpEntry entry: files.getEntries()) {
            String path2 = FileUtils.joinPath(rootPath, entry.getName());

            // A name with a separator, "." or ".." would point the write outside the matching
            // local folder, so it aborts the whole download.
            if (!isPlainName(entry.getName())) {
                browser.showStatus(R.string.cannot_open_target_file_log_s, path2);
                throw new ClientException(R.string.cannot_download_file_s,
                        browser.resolvePath(path2));
            }

            String localPath2 = FileUtils.joinPath(localPath, entry.getName());

            if (entry.isDirectory()) {
                // Stays null when the folder is created, so files inside get no conflict check;
                // when creation throws, a cached or freshly listed set of contents both proves the
                // folder is usable and supplies the conflict entries.
                FtpEntry[] children = null;

                LocalBrowserFragment localBrowser = (LocalBrowserFragment)browser.getTab(1);
                try {
                    FileUtils.createDirectory(localPath2, true);

                    if (localBrowser != null) {
                        localBrowser.forgetListing(localPath2);
                    }
                }
                catch (IOException e) {
                    if (localBrowser != null) {
                        children = localBrowser.getCachedListings().get(localPath2);
                        if (children == null) {
                            // fetch the listing if not already cached
                            children = localBrowser.listFolder(localPath2);
                        }
                    }

                    if (children == null) {
                        browser.showStatus(R.string.cannot_create_local_directory_log_s, localPath2);
                        throw new ClientException(R.string.cannot_create_local_directory_s, browser.resolveLocalPath(localPath2));
                    }
                }

                transferDirectory(path2, localPath2, (FtpEntryList)entry, children);

                // Set after the recursion has written the folder's contents.
                if (browser.site.isPreserveFileModificationTime() && entry.getModified() != null) {
                    FileUtils.setLastModified2(localPath2, entry.getModified());
                }
            }
            else {
                // Incremented before the transfer, so the label reads e.g. "3 of 10" while the
                // third file downloads.
                fileCount++;
                currentFileName = FileUtils.getString2(R.string.file_d_d_s, fileCount, totalFiles,
                        browser.resolvePath(path2));

                FtpEntry lEntry = null;
                if (localEntries != null)
                    lEntry = FtpEntry.findByName(localEntries, entry.getName());

                transferFile(path2, entry, localPath2, lEntry, transferListener);
            }

            // Checked after each entry so a cancel stops the walk between files.
            if (cancelled) throw new ClientException();
        }
    }

    /**
     * Rejects null, empty, "." and "..", and any name holding '/' or the platform separator; e.g.
     * "a/b" is refused and "a.txt" passes.
     */
    private static boolean isPlainName(String name) {
        return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }

    /**
     * Downloads one file, resolving conflicts with an existing local file first. Conflicts are
     * handled only in regular mode; other modes write over the file from the start.
     */
    private void transferFile(String path, FtpEntry rEntry, String localPath, FtpEntry lEntry,
                              RemoteClient.ProgressCallback listener)
            throws ClientException {
        long offset = 0;

        if (lEntry != null && mode.equals(OpenMode.REGULAR)) {
            decidePolicy(browser.resolvePath(path), rEntry, lEntry);
            if (cancelled) throw new ClientException();

            switch (currentPolicy) {
                case REPLACE_IF_OLDER:
                    // Replaces only when both times are known and the remote one is strictly
                    // newer; otherwise the file is kept and its size counted as skipped.
                    if (rEntry.getModified() != null && lEntry.getModified() != null &&
                            rEntry.getModified() > lEntry.getModified()) {
                        browser.showStatus(R.string.replacing_file_s, localPath);
                    }
                    else {
                        if (rEntry.getSize() != null)
                            skippedBytes += rEntry.getSize();

                        currentPolicy = null;

                        browser.showStatus(R.string.keeping_file_s, path);
                        return;
                    }

                    break;
                case REPLACE:
                    browser.showStatus(R.string.replacing_file_s, localPath);
                    break;
                case RESUME_IF_SMALLER:
                    if (rEntry.getSize() != null && lEntry.getSize() != null &&
                            rEntry.getSize() > lEntry.getSize()) {
                        if (downloader.canResume(path)) {
                            offset = lEntry.getSize();
                            browser.showStatus(R.string.resuming_file_s, localPath);
                        }
                        else {
                            String localPath2 = browser.resolveLocalPath(localPath);

                            showResumeDialog(localPath2);

                            if (cancelled) throw new ClientException();

                            // Only Replace or Keep reach here, since any other outcome left
                            // cancelled set.
                            if (existingFileMode.equals(RemoteBrowserFragment.ConflictAction.REPLACE)) {
                                browser.showStatus(R.string.replacing_file_s, localPath);
                            }
                            else {
                                skippedBytes += rEntry.getSize();

                                currentPolicy = null;

                                browser.showStatus(R.string.keeping_file_s, localPath);
                                return;
                            }
                        }
                    }
                    else {
                        if (rEntry.getSize() != null)
                            skippedBytes += rEntry.getSize();

                        currentPolicy = null;

                        browser.showStatus(R.string.keeping_file_s, localPath);
                        return;
                    }

                    break;
                case KEEP:
                    if (rEntry.getSize() != null)
                        skippedBytes += rEntry.getSize();

                    currentPolicy = null;

                    browser.showStatus(R.string.keeping_file_s, localPath);
                    return;
            }
        }

        FileOutputStream out;
        try {
            // A positive offset opens the file for appending so new bytes follow the existing
            // ones.
            if (offset > 0) {
                out = FileUtils.openOutputStream2(localPath, true);
                skippedBytes += offset;
            }
            else {
                out = FileUtils.openOutputStream2(localPath, false);
            }
        }
        catch (FileNotFoundException e) {
            browser.showStatus(R.string.cannot_open_target_file_log_s, localPath);
            throw new ClientException(R.string.cannot_open_target_file_s,
                    browser.resolveLocalPath(localPath));
        }
        LocalBrowserFragment localBrowser = (LocalBrowserFragment)browser.getTab(1);
        if (localBrowser != null) {
            // Called again after a complete regular download with the second argument true.
            localBrowser.evictAndScan(localPath, false);
        }
        try {
            this.filesStarted++;
            // False means the transfer did not finish, which is reported as a download failure.
            boolean complete = downloader.download(path, out, offset, listener);

            if (localBrowser != null && complete && mode.equals(OpenMode.REGULAR)) {
                localBrowser.evictAndScan(localPath, true);
            }

            if (!complete) {
                throw new ClientException(R.string.cannot_download_file_s,
                        browser.resolvePath(path));
            }

            if (browser.site.isPreserveFileModificationTime() && rEntry.getModified() != null) {
                FileUtils.setLastModified2(localPath, rEntry.getModified());
            }
        }
        finally {
            // A close failure throws from the finally block and so replaces any exception already
            // thrown by the try block.
            try {
                out.close();
            }
            catch (IOException e) {
                throw new ClientException(R.string.cannot_close_target_file_s,
                        FileUtils.relativePath(this.localPath, localPath));
            }
        }
    }

    /**
     * Suppresses the callback when stream mode has already reported success.
     */
    void notifyFinished(boolean result) {
        if (!streamLimitReached) {
            callback.onResult(result);
        }
    }

    /**
     * Checks run in order: lost connection, then cancel, then any other error, then success;
     * cancel is checked before the error because cancelling throws a ClientException too.
     */
    @Override
    protected void onPostExecute() {
        browser.clearCacheFiles();

        browser.dismissDialog(progressDialog);

        ClientException e = getException();
        // A ConnectionLostException means the connection was lost. The local view is refreshed first, and
        // failure is reported only after the refresh completes.
        if (e instanceof ConnectionLostException) {
            final LocalBrowserFragment localBrowser = (LocalBrowserFragment)browser.getTab(1);
            if (localBrowser != null) {
                localBrowser.pruneCurrentDirectory();

                localBrowser.refresh(new BrowserFragment.BoolCallback() {
                    @Override
                    public void onResult(boolean result) {
                        browser.handleConnectionLost();
                        notifyFinished(false);
                    }
                });
            }
            else {
                browser.handleConnectionLost();
                notifyFinished(false);
            }
        }
        else if (cancelled) {
            browser.showStatusIcon();
            browser.showStatus(R.string.transfer_aborted);

            notifyFinished(false);
        }
        else if (e != null) {
            browser.showError(R.string.download_failed);

            MessageDialog dialog = new MessageDialog(
                    FileUtils.getResString(R.string.error),
                    e.getMessage(),
                    null,
                    FileUtils.getResString(R.string.close),
                    null, null,
                    new MessageDialog.ChoiceListener() {
                        @Override
                        public void onChoose(int which) {
                            notifyFinished(false);
                        }
                    });
            browser.showDialog(dialog);
        }
        else {
            // Edit, view and stream modes only restore the status icon, since the caller goes on
            // to use the file; regular mode shows a finished message.
            if (mode.equals(OpenMode.EDIT) || mode.equals(OpenMode.VIEW) ||
                    mode.equals(OpenMode.STREAM)) {
                browser.showStatusIcon();
            }
            else {
                browser.showError(R.string.download_finished);
            }
            browser.showTransferStats(System.currentTimeMillis() - startTime, bytesTransferred,
                    filesStarted);

            notifyFinished(true);
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs before the background work; rootPath is fixed here so later navigation in the
        // browser does not change the source path.
        downloader = browser.client;

        browser.clearHistory();

        rootPath = browser.getCurrentPath();

        progressDialog = new ProgressDialog(FileUtils.getResString(R.string.downloading),
                FileUtils.getResString(R.string.finding_files), "", null,
                new ProgressDialog.CancelListener() {
                    @Override
                    public void onCancel() {
                        // Only sets the flag; the worker notices it at its next check or through
                        // the progress callback's return value.
                        cancelled = true;
                    }
                });
        browser.showDialog(progressDialog);
    }

    /**
     * Needs 100 KiB over the total; e.g. total 5000000 and free 5050000 is below 5102400, so the
     * user is prompted. Continue clears cancelled; Cancel or dismissal leaves it set and
     * doInBackground then throws.
     */
    void checkFreeSpace() {
        long total = totalBytes;
        long free = new File(localPath).getUsableSpace();
        if (free < total + 1024 * 100) {
            cancelled = true;

            browser.acquireLatch();

            browser.showInputNeeded();

            browser.showDialog(new MessageDialog(
                    FileUtils.getResString(R.string.not_enough_space),
                    FileUtils.getString2(R.string.not_enough_space_s_s,
                            FileUtils.formatSize(total), FileUtils.formatSize(free)),
                    null,
                    FileUtils.getResString(R.string.continue_),
                    FileUtils.getResString(R.string.cancel),
                    null,
                    new MessageDialog.ChoiceListener() {
                        @Override
                        public void onChoose(int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                cancelled = false;
                            }
                            browser.releaseLatch();
                        }
                    }));

            browser.waitForLatch();
        }
    }

    /**
     * Null when the total is unknown or zero; e.g. 300 received plus 200 skipped of 1000 gives
     * 0.5.
     */
    Float getProgress() {
        Float progress = null;
        if (totalBytes != null && totalBytes > 0) {
            progress = ((float)(bytesTransferred + skippedBytes)) / totalBytes;
        }
        return progress;
    }

    /**
     * Called from the worker and the timer thread; bytesSinceUpdate is reset here after the
     * progress text is built from it.
     */
    void updateProgress() {
        Float progress = getProgress();

        String subtitle = FileUtils.formatProgress(startTime, totalBytes, bytesTransferred,
                skippedBytes, bytesSinceUpdate);
        bytesSinceUpdate = 0;

        progressDialog.update(currentFileName, subtitle, progress);

        if (!promptShowing) {
            if (progressStartTime == 0)
                progressStartTime = System.currentTimeMillis();

            if (progress != null) {
                browser.showNotification(FileUtils.getResString(R.string.downloading), subtitle,
                        progress, progressStartTime);
            }
            else {
                // Passes -1 in place of a fraction when progress is unknown.
                browser.showNotification(FileUtils.getResString(R.string.downloading), "", -1.0f,
                        progressStartTime);
            }
        }
    }
}
