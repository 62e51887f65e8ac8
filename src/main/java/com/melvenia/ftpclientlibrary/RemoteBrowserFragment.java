/*
 * Runs the remote side of a two-pane file browser: it connects to a Site, lists server folders
 * through a RemoteClient, and carries out paste, delete, rename, folder creation, size, search,
 * raw commands and transfers against that server. Each server operation is an anonymous
 * BackgroundTask: onPreExecute captures the client and shows busy state or a progress dialog,
 * doInBackground talks to the server, and onPostExecute shows the result, with any
 * ConnectionLostException routed to handleConnectionLost. State shared across these tasks includes
 * the client field (null when disconnected), the connected flag, the site, the cached folder
 * listings, the history and the selection. In synchronized browsing, folder changes first move the
 * local tab (getTab(1)) and then the remote one, and transfers are queued into tab 3.
 */
package com.melvenia.ftpclientlibrary;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Menu and tap actions enter through onPageSelected, openItem and openItem3, and most of them
 * first call checkBusy(true) and return if the tab is busy.
 */
public final class RemoteBrowserFragment extends BrowserFragment {

    /**
     * Labels for the stream buffer sizes, resolved once from string resources when the class is
     * initialized, so they reflect the locale active at that moment.
     */
    static final String BUFFER_1_MB_LABEL = FileUtils.getResString(R.string.stream_buffer_1_mb);
    static final String BUFFER_5_MB_LABEL = FileUtils.getResString(R.string.stream_buffer_5_mb);
    static final String BUFFER_15_MB_LABEL = FileUtils.getResString(R.string.stream_buffer_15_mb);
    static final String BUFFER_50_MB_LABEL = FileUtils.getResString(R.string.stream_buffer_50_mb);

    /**
     * Set by onConnected and cleared by setDisconnectedState; isSessionActive requires it together
     * with a non-null client, so a client that exists before onConnected has run does not count as
     * an active session.
     */
    private boolean connected;

    /**
     * Site of the current or last connection; onSaveState and disconnectQuietly write the
     * synchronized local folder and the current remote path back into it, so a later reconnect can
     * start from there.
     */
    Site site;
    /**
     * isConnected tests only this field; disconnectQuietly sets it to null before closing the old
     * client, which is why each task copies it into its own field in onPreExecute.
     */
    RemoteClient client;

    /**
     * Selection saved on disconnect or restored from saved state, together with the folder it
     * belongs to; restoreSelection applies it only when that folder is current again.
     */
    private FtpEntry[] savedSelection;
    private String savedSelectionDirectory;

    /**
     * Local copy of a file opened for editing and its modification time before editing; onResume
     * checks the path, and promptUploadEdited offers an upload only if the file has changed since.
     */
    private String pendingEditPath;
    private long pendingEditModified;

    /**
     * Choice made when a name conflict arises: replace the existing item or keep it.
     */
    enum ConflictAction {
        REPLACE,
        KEEP
    }

    /**
     * Receives the outcome of openCachedOrDownload: onCached with a reusable cached copy, or
     * onDownloaded with the cache folder and the path that a fresh download should be written to.
     */
    private interface OpenListener {
        void onCached(String localPath);
        void onDownloaded(String directory, String localPath);
    }

    /**
     * Returns the entry FileUtils.getFileEntry gives for the path, or null if there is none; when
     * expectedModified is set, the entry counts only if its time is known and strictly later, e.g.
     * 1500 against 1000 passes while 1000 against 1000 yields null.
     */
    private FtpEntry findRemoteFile(String remotePath, Long expectedModified) {
        FtpEntry entry = FileUtils.getFileEntry(remotePath);
        if (entry == null) {
            return null;
        }
        Long modified = entry.getModified();
        boolean matches = expectedModified == null || (modified != null && modified > expectedModified);
        return matches ? entry : null;
    }

    /**
     * Shows a status line with total size and file count, and adds the average speed from
     * FileUtils.calcSpeed only when both size and time are positive; the count is cast to int to
     * choose the plural form.
     */
    void showTransferStats(long totalTime, long totalSize, long totalFiles) {
        if (totalSize > 0 && totalTime > 0) {
            showStatus(R.string.transfer_stats_s_d_s_s, new Object[]{
                    FileUtils.formatSize(totalSize),
                    totalFiles,
                    FileUtils.getQuantityString2(R.plurals.files, (int) totalFiles, new Object[0]),
                    FileUtils.formatSize(FileUtils.calcSpeed(totalSize, totalTime))});
        } else {
            showStatus(R.string.transfer_stats_s_d_s, new Object[]{
                    FileUtils.formatSize(totalSize),
                    totalFiles,
                    FileUtils.getQuantityString2(R.plurals.files, (int) totalFiles, new Object[0])});
        }
    }

    /**
     * Copies or moves the clipboard entries from the copy source folder into the current server
     * folder, under a cancellable progress dialog refreshed once per second.
     */
    private void pasteClipboard() {
        new BackgroundTask() {

            // The client is captured in onPreExecute so the background work keeps using it even
            // after disconnectQuietly clears the client field.
            RemoteClient remote;
            // Entries still to paste; each one is removed once it has been pasted, so after a
            // failure or cancel the list holds exactly the entries that remain.
            ArrayList<FtpEntry> filesCopy;

            boolean cancelled;

            int i;
            int count;
            String message;

            ProgressDialog dialog;

            @Override
            protected void onPreExecute() {
                remote = client;
                // The list is built only when the task has none yet, and it is a copy, so the
                // selection itself does not change while the paste runs.
                if (filesCopy == null) {
                    filesCopy = new ArrayList<>(getSelectedFiles());
                }
                message = null;
                dialog = new ProgressDialog(FileUtils.getResString(R.string.paste), "",
                        null,
                        null,
                        new ProgressDialog.CancelListener() {
                            @Override
                            public void onCancel() {
                                cancelled = true;
                            }
                        });
                showDialog(dialog);
            }

            @Override
            protected void doInBackground() throws ClientException {
                // A timer thread refreshes the dialog every second from the shared i, count and
                // message fields while pasting runs; cancelling the timer in finally stops it on
                // both success and failure.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        updateProgress();
                    }
                }, 1000, 1000);
                try {
                    pasteFiles();
                    // A final update lets the dialog reach the last file before it is dismissed.
                    updateProgress();
                } finally {
                    timer.cancel();
                }
            }

            private void pasteFiles() throws ClientException {
                // The clipboard action decides move versus copy for the whole batch, and files and
                // folders use separate client calls.
                boolean cut = getClipboardAction().equals(ClipAction.CUT);
                i = 0;
                count = filesCopy.size();
                for (Iterator<FtpEntry> it = filesCopy.iterator(); it.hasNext(); ) {
                    // Cancel is checked before each entry, so the item in progress always
                    // finishes; the bare ClientException ends the loop.
                    if (cancelled) {
                        throw new ClientException();
                    }
                    // The counter is 1-based for the message, e.g. the second of five entries
                    // reads 2/5 and sets the progress bar to 0.4.
                    i += 1;
                    FtpEntry fn = it.next();
                    message = FileUtils.getString2(R.string.file_d_d_s, new Object[]{i, count, fn.getName()});
                    String src = FileUtils.joinPath(getCopySourcePath(), fn.getName());
                    String dst = FileUtils.joinPath(getCurrentPath(), fn.getName());
                    boolean success = cut
                            ? (fn.isFile() ? remote.move(src, dst) : remote.moveDirectory(src, dst))
                            : (fn.isFile() ? remote.copy(src, dst) : remote.copyDirectory(src, dst));
                    // A false result stops the batch with an error naming source and destination;
                    // entries already done stay out of filesCopy.
                    if (!success) {
                        throw new ClientException(cut ? R.string.cannot_move_s_s : R.string.cannot_copy_s_s, src, dst);
                    }
                    it.remove();
                    // For a moved folder, listings and history under the source are pruned; the
                    // destination's parent listing is dropped so it is read again. For files, only
                    // parent listings are dropped.
                    if (fn.isDirectory()) {
                        if (cut) {
                            invalidateCache(src);
                        }
                        uncacheRemote(dst);
                    } else {
                        if (cut) {
                            uncacheDeleted(src);
                        }
                        uncacheRenamed(dst);
                    }
                }
            }

            private void updateProgress() {
                // Fraction of entries started so far; i and count are written by the pasting
                // thread and read here from the timer thread.
                dialog.update(message, null, i / (float) count);
            }

            @Override
            protected void onPostExecute() {
                dismissDialog(dialog);
                // Only the entries that were not pasted stay selected, so a retry works on the
                // rest.
                getSelectedFiles().retainAll(filesCopy);
                refreshOptionsMenu();
                ClientException ex = getException();
                // A lost connection skips finishPaste; a cancel counts as a normal finish, and any
                // other error is shown before finishing.
                if (ex instanceof ConnectionLostException) {
                    handleConnectionLost();
                } else if (cancelled || ex == null) {
                    finishPaste();
                } else {
                    showDialog(new MessageDialog(
                            FileUtils.getResString(R.string.error),
                            ex.getMessage(),
                            null,
                            FileUtils.getResString(R.string.close),
                            null,
                            null, new MessageDialog.ChoiceListener() {
                        @Override
                        public void onChoose(int which) {
                            finishPaste();
                        }
                    }));
                }
            }

            // After a move, the source folder's cached listing is out of date, so it is dropped
            // before the current folder is reloaded.
            void finishPaste() {
                if (getClipboardAction().equals(ClipAction.CUT)) {
                    getCachedListings().remove(getCopySourcePath());
                }
                reloadListing();
            }
        }.execute();
    }

    /**
     * Creates a remote folder, then lists the current folder in the same background step and shows
     * it through onListed, which reports to callback; on an error, callback gets false once the
     * error dialog closes.
     */
    private void makeRemoteDirectory(final String directoryPath, final BoolCallback callback) {
        new BackgroundTask() {

            RemoteClient remote;

            FtpEntry[] filesCopy;

            @Override
            protected void onPreExecute() {
                remote = client;
                setBusy(true);
            }

            @Override
            protected void doInBackground() throws ClientException {
                if (!remote.makeDirectory(directoryPath)) {
                    throw new ClientException(R.string.cannot_create_remote_directory_s, directoryPath);
                }
                // Drops the cached listing of the new folder's parent so that listing is read
                // again next time.
                uncacheRemote(directoryPath);
                // Listing in the same background step makes the new folder appear at once.
                filesCopy = listSorted();
            }

            @Override
            protected void onPostExecute() {
                ClientException ex = getException();
                if (ex instanceof ConnectionLostException) {
                    handleConnectionLost();
                    if (callback != null) {
                        callback.onResult(false);
                    }
                } else if (ex == null) {
                    onListed(filesCopy, callback);
                } else {
                    showDialog(new MessageDialog(FileUtils.getResString(R.string.error),
                            ex.getMessage(),
                            null,
                            FileUtils.getResString(R.string.close),
                            null,
                            null, new MessageDialog.ChoiceListener() {
                        @Override
                        public void onChoose(int which) {
                            if (callback != null) {
                                callback.onResult(false);
                            }
                        }
                    }));
                }
                setBusy(false);
            }
        }.execute();
    }

    /**
     * Deletes the entries and everything beneath them: the full tree is collected first and then
     * removed from the bottom up, under a progress dialog.
     */
    private void deleteItems(final FtpEntry[] entries) {
        new BackgroundTask() {

            RemoteClient remote;

            // Tree built once by collectFiles with skipLinks set, so links stay single entries and
            // their targets are not entered or emptied.
            FtpEntryList filesCopy;

            boolean cancelled;

            long i;
            long count;
            // Counts every entry processed, including any skipped as already deleted; finishDelete
            // reloads only when this is above zero.
            long done;
            String message;

            // Membership is tested with ArrayList.contains, which is linear in the number of
            // entries deleted so far.
            final ArrayList<FtpEntry> deleted = new ArrayList<>();

            ProgressDialog dialog;

            @Override
            protected void onPreExecute() {
                remote = client;
                i = 0;
                message = null;
                dialog = new ProgressDialog(FileUtils.getResString(R.string.delete),
                        FileUtils.getResString(R.string.finding_files),
                        null,
                        null,
                        new ProgressDialog.CancelListener() {
                            @Override
                            public void onCancel() {
                                cancelled = true;
                            }
                        });
                showDialog(dialog);
            }

            @Override
            protected void doInBackground() throws ClientException {
                // The tree and its total are gathered only once per task; count is folders plus
                // files, e.g. one folder holding two files gives 3.
                if (filesCopy == null) {
                    FtpEntryList files = new FtpEntryList();
                    for (FtpEntry entry : entries) {
                        collectFiles(getCurrentPath(), files, entry, true, new CancelCheck() {
                            @Override
                            public boolean isCancelled() {
                                return cancelled;
                            }
                        }, 0);
                    }
                    filesCopy = files;
                    DirectoryStats stats = DirectoryStats.calculate(filesCopy);
                    count = stats.getFolderCount() + stats.getFileCount();
                }
                // The same once-per-second timer scheme as the paste task, cancelled in finally.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        updateProgress();
                    }
                }, 1000, 1000);
                try {
                    deleteTree(getCurrentPath(), filesCopy);
                    updateProgress();
                } finally {
                    timer.cancel();
                }
            }

            // Deletes children before their folder; entries already deleted on an earlier run are skipped.
            void deleteTree(String directoryPath, FtpEntryList dir) throws ClientException {
                for (FtpEntry entry : dir.getEntries()) {
                    if (cancelled) {
                        throw new ClientException();
                    }
                    String path = FileUtils.joinPath(directoryPath, entry.getName());
                    // Only folders expanded by collectFiles are FtpEntryList; a link to a folder
                    // arrives as a plain entry.
                    boolean isDir = entry instanceof FtpEntryList;
                    if (isDir) {
                        // Children go first because a folder must be emptied before
                        // removeDirectory can remove it; a cancel inside the recursion is rethrown
                        // right afterwards.
                        deleteTree(path, (FtpEntryList) entry);
                        if (cancelled) {
                            throw new ClientException();
                        }
                    }
                    // i counts folders too, matching count, e.g. folder A with files x and y
                    // reports 1/3 for x, 2/3 for y and 3/3 for A.
                    i += 1;
                    message = FileUtils.getString2(R.string.file_d_d_s, new Object[]{i, count, resolvePath(path)});
                    if (!deleted.contains(entry)) {
                        if (isDir) {
                            if (!remote.removeDirectory(path)) {
                                throw new ClientException(R.string.cannot_delete_s, resolvePath(path));
                            }
                            // Listings and history entries under the removed folder are pruned,
                            // not just its parent's listing.
                            invalidateCache(path);
                        } else {
                            // Leaf entries, links included, are removed with deleteFile; an entry
                            // that reports itself as a directory still prunes the cache under its
                            // path.
                            if (!remote.deleteFile(path)) {
                                throw new ClientException(R.string.cannot_delete_s, resolvePath(path));
                            }
                            if (entry.isDirectory()) {
                                invalidateCache(path);
                            } else {
                                uncacheDeleted(path);
                            }
                        }
                        deleted.add(entry);
                    }
                    done += 1;
                }
                // Checked again after the loop, so a cancel during the last entry still ends with
                // an exception.
                if (cancelled) {
                    throw new ClientException();
                }
            }

            private void updateProgress() {
                dialog.update(message, null, i / (float) count);
            }

            @Override
            protected void onPostExecute() {
                dismissDialog(dialog);
                ClientException ex = getException();
                if (ex instanceof ConnectionLostException) {
                    handleConnectionLost();
                } else if (cancelled || ex == null) {
                    finishDelete();
                } else {
                    showDialog(new MessageDialog(FileUtils.getResString(R.string.error), ex.getMessage(), null,
                            FileUtils.getResString(R.string.close),
                            null,
                            null, new MessageDialog.ChoiceListener() {
                        @Override
                        public void onChoose(int which) {
                            finishDelete();
                        }
                    }));
                }
            }

            private void finishDelete() {
                if (done > 0) {
                    reloadListing();
                }
            }
        }.execute();
    }

    /**
     * Lists the current path again without a callback; refreshListing goes through listRemote,
     * which bypasses the listing cache.
     */
    final void reloadListing() {
        refreshListing(null);
    }

    /**
     * Reads the current folder from the server and sorts it with FtpEntryComparator; a null
     * listing stays null so onListed can report it.
     */
    private FtpEntry[] listSorted() throws ConnectionLostException {
        FtpEntry[] files = listRemote(getCurrentPath());
        if (files != null) {
            Arrays.sort(files, new FtpEntryComparator());
        }
        return files;
    }

    private void showEntries(FtpEntry[] entries) {
        updateItems(entries);
    }

    /**
     * Adds the selected entries as a download from the current remote folder to the local tab's
     * folder; if the local tab or the queue tab is missing, nothing happens.
     */
    private void queueDownload(ConflictPolicy conflictPolicy) {
        QueueFragment queueFragment = (QueueFragment) getTab(3);
        LocalBrowserFragment localBrowserFragment = (LocalBrowserFragment) getTab(1);
        if (localBrowserFragment == null || queueFragment == null) {
            return;
        }
        queueFragment.addToQueue(TransferQueue.RemoteSource.DOWNLOAD, site, getCurrentPath(), localBrowserFragment.getCurrentPath(),
                getAdapter().getSelectedSorted(), conflictPolicy);
    }

    /**
     * Opens a file for editing if some activity handles ACTION_EDIT for its name: a cached copy is
     * reused or downloaded, then remembered so an upload can be offered after editing.
     */
    private void editFile(final FtpEntry entry) {
        if (!canHandleIntent(entry.getName(), Intent.ACTION_EDIT)) {
            showOpenError(Intent.ACTION_EDIT, entry.getName());
            return;
        }
        openCachedOrDownload(entry.getName(), new OpenListener() {

            @Override
            public void onDownloaded(String directory, final String localPath) {
                transferFiles(directory, new FtpEntry[]{entry}, OpenMode.EDIT, new BoolCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            rememberPendingEdit(localPath);
                        } else {
                            // A failed download leaves no partial file behind, so the cache check
                            // will not offer it next time.
                            new File(localPath).delete();
                        }
                    }
                });
            }

            @Override
            public void onCached(String localPath) {
                rememberPendingEdit(localPath);
            }
        });
    }

    /**
     * Downloads entries into the local tab's current folder, then refreshes that tab; the tab is
     * looked up again because it may have gone or become busy in the meantime.
     */
    private void downloadItems(final FtpEntry[] entries) {
        final LocalBrowserFragment localBrowserFragment = (LocalBrowserFragment) getTab(1);
        if (localBrowserFragment == null || localBrowserFragment.checkBusy(true)) {
            return;
        }
        transferFiles(localBrowserFragment.getCurrentPath(), entries, OpenMode.REGULAR, new BoolCallback() {
            @Override
            public void onResult(boolean result) {
                LocalBrowserFragment localBrowser = (LocalBrowserFragment) getTab(1);
                if (localBrowser == null || localBrowser.checkBusy(true)) {
                    return;
                }
                localBrowser.refresh(null);
            }
        });
    }

    /**
     * The pending path is cleared on every route through here, so the prompt appears at most once
     * per edit; it is skipped when disconnected or when the file was not modified after
     * rememberPendingEdit.
     */
    private void promptUploadEdited() {
        if (!isSessionActive()) {
            pendingEditPath = null;
            return;
        }
        final FtpEntry entry = findRemoteFile(pendingEditPath, pendingEditModified);
        if (entry == null) {
            pendingEditPath = null;
            return;
        }
        // The path is copied before the field is cleared so the dialog callback still has it.
        final String path = pendingEditPath;
        pendingEditPath = null;
        showDialog(new MessageDialog(null,
                FileUtils.getString2(R.string.prompt_upload_edited_file_s, new Object[]{FileUtils.getFileName(path)}),
                null,
                FileUtils.getResString(R.string.upload),
                FileUtils.getResString(R.string.cancel),
                null, new MessageDialog.ChoiceListener() {
            @Override
            public void onChoose(int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Uploads in EDIT mode from the file's folder, sending the entry found above.
                    uploadFile(path, entry, OpenMode.EDIT);
                }
            }
        }));
    }

    /**
     * Opens a subfolder; in synchronized browsing, the local tab first opens the folder of the
     * same name, and the remote side changes directory only after that succeeds.
     */
    private void openFolder(final FtpEntry entry) {
        final String remotePath = FileUtils.joinPath(getCurrentPath(), entry.getName());
        if (site.isSynchronized()) {
            LocalBrowserFragment localBrowserFragment = (LocalBrowserFragment) getTab(1);
            if (localBrowserFragment != null && !localBrowserFragment.checkBusy(true)) {
                final String localPath = FileUtils.joinPath(localBrowserFragment.getCurrentPath(), entry.getName());
                if (localBrowserFragment.isDirectory(entry.getName())) {
                    // Busy stays set across both asynchronous steps and is cleared by whichever
                    // callback ends the chain.
                    setBusy(true);
                    localBrowserFragment.openPath(localPath, new BoolCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                changeDirectory(remotePath, new BoolCallback() {
                                    @Override
                                    public void onResult(boolean result) {
                                        if (!result) {
                                            // The local tab has already moved, so a failed remote
                                            // change leaves the tabs out of step, and sync is
                                            // turned off.
                                            disableSync();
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
                    // If no local folder of that name exists, the user is offered to create it,
                    // and openFolder runs again afterwards.
                    showDialog(new MessageDialog(FileUtils.getResString(R.string.synchronized_browsing),
                            FileUtils.getString2(R.string.sync_local_folder_not_found_s, new Object[]{localPath}),
                            null,
                            FileUtils.getResString(R.string.create),
                            FileUtils.getResString(R.string.cancel),
                            null, new MessageDialog.ChoiceListener() {
                        @Override
                        public void onChoose(int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                setBusy(true);
                                LocalBrowserFragment localBrowserFragment3 = (LocalBrowserFragment) getTab(1);
                                if (localBrowserFragment3 != null) {
                                    localBrowserFragment3.createDirectory(entry.getName(), new BoolCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            if (result) {
                                                // The retry is posted to run in a later main-thread
                                                // message rather than inside the createDirectory
                                                // callback; busy is cleared after openFolder has
                                                // started its own work.
                                                new Handler().post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        openFolder(entry);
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
                        }
                    }));
                }
            }
        } else {
            openDirectory(remotePath);
        }
    }

    private void showPermissionsDialog(FtpEntry[] entries) {
        showDialog(new PermissionsDialog(entries, new ChangePermissionsListener(this, entries)));
    }

    /**
     * A cached file from an earlier open sits in this site and folder's cache directory; the user
     * picks redownload (positive) or reuse (negative), and closing the dialog any other way does
     * nothing.
     */
    private void openCachedOrDownload(String remoteFileName, final OpenListener listener) {
        final String tmp = cacheDirectory();
        final String path = FileUtils.joinPath(tmp, remoteFileName);
        if (new File(path).exists()) {
            showDialog(new MessageDialog(null,
                    FileUtils.getString2(R.string.prompt_cached_file_s, new Object[]{remoteFileName}),
                    null,
                    FileUtils.getResString(R.string.redownload),
                    FileUtils.getResString(R.string.reuse),
                    null, new MessageDialog.ChoiceListener() {
                @Override
                public void onChoose(int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        listener.onDownloaded(tmp, path);
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        listener.onCached(path);
                    }
                }
            }));
        } else {
            // With no cached copy, the file is downloaded straight into the cache path.
            listener.onDownloaded(tmp, path);
        }
    }

    private void showOwnershipDialog(FtpEntry[] entries) {
        showDialog(new OwnershipDialogFragment(entries, new ChangeOwnerListener(this, entries)));
    }

    /**
     * Drops the cached listing of the path's parent folder, which is the listing that names this
     * path.
     */
    private void removeCacheEntry(String path) {
        getCachedListings().remove(FileUtils.getParentPath(path));
    }

    /**
     * Runs the default file action from settings (view, edit or download); any other setting value
     * throws RuntimeException.
     */
    private void activateItem(FtpEntry entry) {
        String action = ClientApplication.getInstance().getSettings().getDefaultFileAction();
        if (action.equals(IntentKeys.defaultFileActionView)) {
            viewEntry(entry);
        } else if (action.equals(IntentKeys.defaultFileActionEdit)) {
            editFile(entry);
        } else if (action.equals(IntentKeys.defaultFileActionTransfer)) {
            downloadItems(new FtpEntry[]{entry});
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * Asks for a new name; the dialog accepts only a valid name that differs from the current one,
     * and a name already in the folder needs confirmation before the rename runs.
     */
    private void renameFile(final FtpEntry entry) {
        showDialog(new InputDialog(
                FileUtils.getResString(R.string.rename),
                null,
                entry.getName(),
                null,
                FileUtils.getResString(R.string.rename),
                new InputDialog.InputCallback() {
                    @Override
                    public void onInput(final InputDialog dialog) {
                        final String name = dialog.getInputText();
                        // The input dialog stays open while the confirmation is shown and is
                        // dismissed only if the user continues.
                        if (getAdapter().containsName(name)) {
                            showDialog(new MessageDialog(FileUtils.getResString(R.string.file_exists),
                                    FileUtils.getString2(R.string.file_exists_s, new Object[]{name}), null,
                                    FileUtils.getResString(R.string.continue_),
                                    FileUtils.getResString(R.string.cancel),
                                    null,
                                    new MessageDialog.ChoiceListener() {
                                        @Override
                                        public void onChoose(int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                dialog.dismiss();
                                                renameItem(entry, name);
                                            }
                                        }
                                    }));
                            return;
                        }
                        dialog.dismiss();
                        renameItem(entry, name);
                    }

                    @Override
                    public boolean isValid(InputDialog dialog) {
                        final String name = dialog.getInputText();
                        return !name.equals(entry.getName())
                                && FileUtils.isValidFileName(name);
                    }
                }));
    }

    /**
     * Renames by moving the entry within the current folder on the server, using separate calls
     * for files and folders.
     */
    private void renameItem(final FtpEntry entry, final String name) {
        new BackgroundTask() {

            RemoteClient remote;
            // The old path is fixed when the task is created, from the folder that is current at
            // that moment.
            final String oldPath = FileUtils.joinPath(getCurrentPath(), entry.getName());

            @Override
            protected void onPreExecute() {
                remote = client;
                setBusy(true);
            }

            @Override
            protected void doInBackground() throws ClientException {
                String newPath = FileUtils.joinPath(getCurrentPath(), name);
                boolean success = entry.isFile()
                        ? remote.move(oldPath, newPath)
                        : remote.moveDirectory(oldPath, newPath);
                if (!success) {
                    throw new ClientException(R.string.cannot_rename_s_s, entry.getName(), name);
                }
            }

            @Override
            protected void onPostExecute() {
                ClientException ex = getException();
                if (ex instanceof ConnectionLostException) {
                    handleConnectionLost();
                } else if (ex != null) {
                    showDialog(new MessageDialog(R.string.error, ex.getMessage()));
                } else {
                    // A renamed folder leaves cached listings and history under its old path, so
                    // they are pruned; the reload then refreshes the current folder.
                    if (entry.isDirectory()) {
                        invalidateCache(oldPath);
                    }
                    reloadListing();
                }
                setBusy(false);
            }
        }.execute();
    }

    /**
     * Follows the same flow as viewEntry but downloads in STREAM mode, then views the local copy.
     */
    private void streamItem(final FtpEntry entry) {
        if (!canHandleIntent(entry.getName(), Intent.ACTION_VIEW)) {
            showOpenError(Intent.ACTION_VIEW, entry.getName());
            return;
        }
        openCachedOrDownload(entry.getName(), new OpenListener() {

            @Override
            public void onDownloaded(String directory, final String localPath) {
                transferFiles(directory, new FtpEntry[]{entry}, OpenMode.STREAM, new BoolCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            viewFile(localPath);
                        } else {
                            new File(localPath).delete();
                        }
                    }
                });
            }

            @Override
            public void onCached(String localPath) {
                viewFile(localPath);
            }
        });
    }

    /**
     * Each of these three wrappers only drops the parent folder's cached listing.
     */
    final void uncacheRemote(String path) {
        removeCacheEntry(path);
    }

    final void uncacheRenamed(String path) {
        removeCacheEntry(path);
    }

    private void uncacheDeleted(String path) {
        removeCacheEntry(path);
    }

    /**
     * Moves the path to the front of the history without duplicates, e.g. history [/a, /b] with
     * path /b gives [/b, /a]; it then saves the scroll position, sets the path and updates the
     * controls on the main activity.
     */
    private void setRemotePath(final String path) {
        getHistory().remove(path);
        getHistory().add(0, path);
        saveScrollPosition();
        setCurrentPath(path);
        runOnMainActivity(new MainActivityCallback() {
            @Override
            public void onMainActivity(MainActivity activity) {
                getAdapter().deselectAll();
                getPathButton().setText(path);
                getPathButton().setEnabled(true);
                updateParentButtonEnabled();
                refreshOptionsMenu();
            }
        }, true);
    }

    /**
     * Prunes both the cached listings and the history for the path; used for folders that were
     * moved, renamed or removed.
     */
    private void invalidateCache(String path) {
        pruneCachedListings(path);
        pruneHistory(path);
    }

    /**
     * Records the edit only when the local file has a known modification time; that time is read
     * before editing and stored with the path once editPath calls finish.
     */
    private void rememberPendingEdit(final String path) {
        final FtpEntry entry = FileUtils.getFileEntry(path);
        if (entry == null || entry.getModified() == null) {
            return;
        }
        editPath(path, new Finishable() {
            @Override
            public void finish() {
                pendingEditPath = path;
                pendingEditModified = entry.getModified();
            }
        });
    }

    /**
     * The parent button is disabled at the root, where the path equals File.separator, and when no
     * path is set.
     */
    private void updateParentButtonEnabled() {
        String path = getCurrentPath();
        getParentButton().setEnabled(path != null && !path.equals(File.separator));
    }

    /**
     * Schedules a one-time showcase for the download button unless the tip's preference is already
     * set; returns whether it was scheduled.
     */
    private boolean showIconsTip(final MainActivity mainActivity, AppSettings settings) {
        String id = FileUtils.getResString(R.string.tip_download);
        if (!settings.getBooleanPreference(id)) {
            mainActivity.showShowcaseDelayed(new ViewProvider() {
                @Override
                public View getView() {
                    // The provider returns the download item only when all these conditions hold,
                    // and null otherwise.
                    return isMainActivityLocked()
                            && !isMainActivityReady()
                            && confirmLeave()
                            && isSessionActive()
                            && getAdapter().hasSelection()
                            ? mainActivity.findViewById(R.id.remote_download_item)
                            : null;
                }
            }, id, R.string.tip_download_text, 500);
            return true;
        }
        return false;
    }

    /**
     * Checks whether any activity resolves an intent with this action for a file URI of the name,
     * typed with the MIME type the application's table gives for it.
     */
    private boolean canHandleIntent(String path, String action) {
        String mimeType = ClientApplication.getInstance().getMimeTypes().getContentType(path);
        return ClientApplication.getInstance().getPackageManager()
                .resolveActivity(new Intent().setAction(action).setDataAndType(Uri.fromFile(new File(path)), mimeType), 65536)
                != null;
    }

    /**
     * Shows a listing and reports true, or reports false; the client may have been dropped while
     * the listing ran, so that is checked first, and nothing is shown in that case.
     */
    private void onListed(FtpEntry[] files, final BoolCallback callback) {
        if (!isConnected()) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
        if (files != null) {
            showEntries(files);
            if (callback != null) {
                callback.onResult(true);
            }
        } else {
            // A null listing means the folder could not be read; the selection is cleared, and
            // callback gets false when the error dialog closes.
            getAdapter().deselectAll();
            showDialog(new MessageDialog(FileUtils.getResString(R.string.error),
                    String.format(FileUtils.getResString(R.string.cannot_read_remote_directory_s), getCurrentPath()),
                    null,
                    FileUtils.getResString(R.string.close),
                    null,
                    null, new MessageDialog.ChoiceListener() {
                @Override
                public void onChoose(int which) {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }
            }));
        }
    }

    /**
     * Totals the size of the entries and everything beneath them; skipLinks is false here, so
     * links are listed like folders.
     */
    private void computeSize(final FtpEntry[] entries) {
        new BackgroundTask() {

            FtpEntryList files;

            boolean cancelled;

            ProgressDialog dialog;

            @Override
            protected void onPreExecute() {
                dialog = new ProgressDialog(FileUtils.getResString(R.string.size),
                        FileUtils.getResString(R.string.finding_files),
                        null,
                        null,
                        new ProgressDialog.CancelListener() {
                            @Override
                            public void onCancel() {
                                cancelled = true;
                            }
                        });
                showDialog(dialog);
                files = new FtpEntryList();
            }

            @Override
            protected void doInBackground() throws ClientException {
                for (FtpEntry entry : entries) {
                    collectFiles(getCurrentPath(), files, entry, false, new CancelCheck() {
                        @Override
                        public boolean isCancelled() {
                            return cancelled;
                        }
                    }, 0);
                }
            }

            @Override
            protected void onPostExecute() {
                dismissDialog(dialog);
                ClientException ex = getException();
                if (ex instanceof ConnectionLostException) {
                    handleConnectionLost();
                } else if (!cancelled) {
                    if (ex != null) {
                        showDialog(new MessageDialog(R.string.error, ex.getMessage()));
                    } else {
                        DirectoryStats stats = DirectoryStats.calculate(files);
                        showDialog(new MessageDialog(getAdapter().buildStatsText(stats.getFolderCount(),
                                stats.getTotalSize(), stats.getFileCount())));
                    }
                }
            }
        }.execute();
    }

    /**
     * Called after a listing to bring back a saved selection; the saved data is cleared even when
     * it does not apply.
     */
    final void restoreSelection() {
        if (savedSelection != null && savedSelectionDirectory != null && savedSelectionDirectory.equals(getCurrentPath())) {
            getAdapter().restoreSelection(savedSelection, true);
        }
        savedSelection = null;
        savedSelectionDirectory = null;
    }

    // Builds the tree of entries below the given one; links are kept as leaves when skipLinks is set.
    void collectFiles(String directory, FtpEntryList ret, FtpEntry entry, boolean skipLinks,
                              CancelCheck cancelCheck,
                              int nestingLevel) throws ClientException {
        // Cancel is polled at every entry visited, so a long walk stops soon after the user
        // cancels.
        if (cancelCheck.isCancelled()) {
            throw new ClientException();
        }
        // Depth limit: top entries are level 0, so a chain of folders 30 levels deep throws
        // instead of listing further.
        if (nestingLevel == 30) {
            throw new ClientException(R.string.nesting_level_too_deep_d, 30);
        }
        // Files are leaves, and so are links when skipLinks is set; anything else is listed as a
        // folder.
        if (entry.isFile() || (skipLinks && entry.isLink())) {
            ret.addEntry(entry);
        } else {
            String path = FileUtils.joinPath(directory, entry.getName());
            // force is false, so a cached listing is used if present; the aggressive caching
            // setting decides whether this listing updates the cache.
            FtpEntry[] children = listDirectory(path, false,
                    ClientApplication.getInstance().getSettings().isAggressiveCaching());
            if (children == null) {
                throw new ClientException(R.string.cannot_read_remote_directory_s, path);
            }
            // addCopy returns the node the children are added to, so the tree mirrors the remote
            // folders.
            FtpEntryList newVal = ret.addCopy(entry);
            for (FtpEntry child : children) {
                collectFiles(path, newVal, child, skipLinks, cancelCheck, nestingLevel + 1);
            }
        }
    }

    /**
     * Starts a DownloadTask into localDirectoryPath; callback receives the outcome.
     */
    private void transferFiles(String localDirectoryPath, FtpEntry[] entries, OpenMode openMode, BoolCallback callback) {
        new DownloadTask(this, openMode, callback, localDirectoryPath, entries).execute();
    }

    private void queueReplaceDownload() {
        queueDownload(ConflictPolicy.REPLACE);
    }

    /**
     * Uploads a local file only if FileUtils.getFileEntry finds an entry for it.
     */
    private void uploadFile(final String localFilePath, final OpenMode openMode) {
        FtpEntry entry = findRemoteFile(localFilePath, null);
        if (entry == null) {
            return;
        }
        uploadFile(localFilePath, entry, openMode);
    }

    /**
     * The file's parent folder is the local source directory passed to uploadFiles.
     */
    private void uploadFile(String localFilePath, FtpEntry entry, OpenMode openMode) {
        uploadFiles(FileUtils.getParentPath(localFilePath), new FtpEntry[]{entry}, openMode);
    }

    /**
     * Shows the cached listing of the current path; changeDirectory calls this only after
     * hasCachedListing has confirmed that a listing exists.
     */
    final void showCachedListing() {
        updateItems((FtpEntry[]) getCachedListings().get(getCurrentPath()));
    }

    private void disconnectAction() {
        if (checkBusy(true)) {
            return;
        }
        disconnect();
    }

    /**
     * Disconnects the captured client in the background, then clears the local connection state
     * through disconnectQuietly.
     */
    private void disconnect() {
        new BackgroundTask() {

            RemoteClient remote;

            @Override
            protected void onPreExecute() {
                remote = client;
                setBusy(true);
            }

            @Override
            protected void doInBackground() throws ConnectionLostException {
                remote.disconnect();
            }

            @Override
            protected void onPostExecute() {
                disconnectQuietly();
                setBusy(false);
            }
        }.execute();
    }

    private void reconnectAction() {
        if (checkBusy(true)) {
            return;
        }
        reconnect();
    }

    /**
     * Releases the application's wake lock holder.
     */
    final void clearCacheFiles() {
        ClientApplication.getInstance().getWakeLockHolder().release();
    }

    /**
     * Acquires the application's wake lock holder.
     */
    final void clearHistory() {
        ClientApplication.getInstance().getWakeLockHolder().acquire();
    }

    /**
     * Puts the controls into their not-connected state; client is left as it is, since
     * disconnectQuietly is what clears it.
     */
    private void setDisconnectedState() {
        connected = false;
        setRefreshEnabled(false);
        getPathButton().setText(FileUtils.getResString(R.string.not_connected));
        getPathButton().setEnabled(false);
        updateFilterIndicator();
        getParentButton().setEnabled(false);
    }

    private boolean isClosing() {
        // The fragment is going away when it is being removed or its activity is finishing.
        return isRemoving() || getActivity() == null || getActivity().isFinishing();
    }

    /**
     * Central handler for ConnectionLostException: drops the client first, then, unless the
     * fragment is closing, shows the error and offers to reconnect.
     */
    final void handleConnectionLost() {
        disconnectQuietly();
        if (!isClosing()) {
            refreshOptionsMenu();
            showError(R.string.connection_lost);
            showDialog(new MessageDialog(FileUtils.getResString(R.string.error), FileUtils.getResString(R.string.client_error), null,
                    FileUtils.getResString(R.string.reconnect),
                    FileUtils.getResString(R.string.cancel),
                    null, new MessageDialog.ChoiceListener() {
                @Override
                public void onChoose(int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        reconnect();
                    }
                }
            }));
        }
    }

    /**
     * Reconnects to the same site as a non-initial connection.
     */
    private void reconnect() {
        connectSite(site, false);
    }

    /**
     * With network checks enabled and a non-local host, having no active network shows a retry
     * dialog that calls back here with the same arguments; otherwise ConnectTask does the
     * connecting.
     */
    private void connectSite(final Site site, final boolean initial) {
        ClientApplication app = ClientApplication.getInstance();
        boolean checkNetwork = app.getSettings().isCheckNetworkState()
                && !FileUtils.isLocalHost(site.getHost());
        if (checkNetwork && FileUtils.getActiveNetworkType() == null) {
            showDialog(new MessageDialog(null,
                    FileUtils.getResString(R.string.no_network_connection),
                    null,
                    FileUtils.getResString(R.string.retry),
                    FileUtils.getResString(R.string.cancel),
                    null, new MessageDialog.ChoiceListener() {
                @Override
                public void onChoose(int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        connectSite(site, initial);
                    }
                }
            }));
            return;
        }
        new ConnectTask(this, site, initial).execute();
    }

    /**
     * Marks the session active and re-applies the current path; for a site with a saved local
     * folder, the local tab opens it, and sync is turned off if the local tab is missing, busy or
     * cannot open it.
     */
    final void onConnected() {
        connected = true;
        updateFilterIndicator();
        setRefreshEnabled(true);
        setRemotePath(getCurrentPath());
        if (!site.getLocalPath().equals("")) {
            LocalBrowserFragment localBrowserFragment = (LocalBrowserFragment) getTab(1);
            if (localBrowserFragment == null || localBrowserFragment.checkBusy(false)) {
                disableSync();
            } else {
                localBrowserFragment.openPath(site.getLocalPath(), new BoolCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (!result) {
                            disableSync();
                        }
                    }
                });
            }
        }
    }

    /**
     * Lists the current folder again from the server, with busy set while it runs; a lost
     * connection reports false, and any other result goes through onListed.
     */
    void refreshListing(final BoolCallback callback) {
        saveScrollPosition();
        new BackgroundTask() {

            FtpEntry[] files;

            @Override
            protected void onPreExecute() {
                setBusy(true);
            }

            @Override
            protected void doInBackground() throws ConnectionLostException {
                files = listSorted();
            }

            @Override
            protected void onPostExecute() {
                if (getException() instanceof ConnectionLostException) {
                    handleConnectionLost();
                    if (callback != null) {
                        callback.onResult(false);
                    }
                } else {
                    onListed(files, callback);
                }
                setBusy(false);
            }
        }.execute();
    }

    /**
     * The view, stream, rename and edit actions use the first selected entry; their menu items
     * appear only in the menu shown while something is selected.
     */
    private void viewSelected() {
        if (checkBusy(true)) {
            return;
        }
        FtpEntry[] files = getAdapter().getSelectedArray();
        viewEntry(files[0]);
    }

    private void streamSelected() {
        if (checkBusy(true)) {
            return;
        }
        FtpEntry[] files = getAdapter().getSelectedArray();
        streamItem(files[0]);
    }

    private void renameSelected() {
        if (checkBusy(true)) {
            return;
        }
        FtpEntry[] files = getAdapter().getSelectedArray();
        renameFile(files[0]);
    }

    private void sendCommand() {
        if (checkBusy(true)) {
            return;
        }
        runCommandDialog(null);
    }

    /**
     * Prompts for a raw command; after a reply, the dialog reopens with the request and response
     * as its message, so commands can be sent one after another.
     */
    private void runCommandDialog(String response) {
        showDialog(new InputDialog(FileUtils.getResString(R.string.send_command), response, null, null, FileUtils.getResString(R.string.send),
                new InputDialog.InputCallback() {
                    @Override
                    public void onInput(final InputDialog dialog) {
                        dialog.dismiss();
                        final String text = dialog.getInputText();
                        new BackgroundTask() {
                            RemoteClient remote;
                            String request, response;

                            @Override
                            protected void onPreExecute() {
                                remote = client;
                                setBusy(true);
                            }

                            @Override
                            protected void doInBackground() throws ConnectionLostException {
                                this.request = text;
                                this.response = remote.sendRawCommand(text);
                            }

                            @Override
                            protected void onPostExecute() {
                                setBusy(false);
                                if (getException() != null) {
                                    // Any exception from the raw command is handled as a lost
                                    // connection.
                                    handleConnectionLost();
                                } else {
                                    runCommandDialog((request + "\n" + response).trim());
                                }
                            }
                        }.execute();
                    }

                    @Override
                    public boolean isValid(InputDialog dialog) {
                        String text = dialog.getInputText();
                        // Accepts non-empty text without surrounding whitespace, e.g. "PWD" passes
                        // while " PWD" does not.
                        return !text.equals("") && text.trim().equals(text);
                    }
                }));
    }

    private void editSelected() {
        if (checkBusy(true)) {
            return;
        }
        FtpEntry[] files = getAdapter().getSelectedArray();
        editFile(files[0]);
    }

    private void cutSelected() {
        if (checkBusy(true)) {
            return;
        }
        cutSelection();
    }

    private void copySelected() {
        if (checkBusy(true)) {
            return;
        }
        copySelection();
    }

    private void permissions() {
        if (checkBusy(true)) {
            return;
        }
        showPermissionsDialog(getAdapter().getSelectedSorted());
    }

    private void sizeSelected() {
        if (checkBusy(true)) {
            return;
        }
        computeSize(getAdapter().getSelectedSorted());
    }

    private void downloadSelected() {
        if (checkBusy(true)) {
            return;
        }
        downloadItems(getAdapter().getSelectedSorted());
    }

    /**
     * Copies the URIs of the selected entries, one per line with no trailing newline, and shows a
     * toast with their count.
     */
    private void copyUrls() {
        if (checkBusy(true)) {
            return;
        }
        String txt = "";
        FtpEntry[] entries = getAdapter().getSelectedSorted();
        boolean first = true;
        for (FtpEntry entry : entries) {
            if (first) {
                first = false;
            } else {
                txt += "\n";
            }
            txt += client.buildUri(FileUtils.joinPath(getCurrentPath(), entry.getName()));
        }
        FileUtils.copyToClipboard(txt);
        FileUtils.showToast(FileUtils.getQuantityString2(R.plurals.urls_copied_d, entries.length, new Object[]{entries.length}), 0);
    }

    private void ownership() {
        if (checkBusy(true)) {
            return;
        }
        showOwnershipDialog(getAdapter().getSelectedSorted());
    }

    /**
     * Queues the selection with the REPLACE conflict policy.
     */
    private void addToQueue() {
        queueReplaceDownload();
    }

    /**
     * Compares the selection against the local tab's adapter through syncSelection.
     */
    private void compareSelected() {
        if (checkBusy(true)) {
            return;
        }
        LocalBrowserFragment local = (LocalBrowserFragment) getTab(1);
        if (local != null) {
            syncSelection(local.getAdapter());
        }
    }

    /**
     * Asks for a file name and creates the file; a name already in the folder needs confirmation.
     */
    private void newFile() {
        if (checkBusy(true)) {
            return;
        }
        showDialog(new InputDialog(
                FileUtils.getResString(R.string.new_file),
                null,
                null,
                FileUtils.getResString(R.string.file_name),
                FileUtils.getResString(R.string.create),
                new InputDialog.InputCallback() {
                    @Override
                    public void onInput(final InputDialog dialog) {
                        final String name = dialog.getInputText();
                        if (getAdapter().containsName(name)) {
                            showDialog(new MessageDialog(FileUtils.getResString(R.string.file_exists),
                                    FileUtils.getString2(R.string.file_exists_s, new Object[]{name}),
                                    null,
                                    FileUtils.getResString(R.string.continue_),
                                    FileUtils.getResString(R.string.cancel),
                                    null,
                                    new MessageDialog.ChoiceListener() {
                                        @Override
                                        public void onChoose(int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                dialog.dismiss();
                                                createFile(name);
                                            }
                                        }
                                    }));
                            return;
                        }
                        dialog.dismiss();
                        createFile(name);
                    }

                    @Override
                    public boolean isValid(InputDialog dialog) {
                        return FileUtils.isValidFileName(dialog.getInputText());
                    }
                }));
    }

    /**
     * The new file is prepared in this folder's cache directory and then uploaded in NEW_FILE
     * mode; an unwritable path shows an error instead.
     */
    private void createFile(String name) {
        String path = FileUtils.joinPath(cacheDirectory(), name);
        if (!FileUtils.isWritable(path)) {
            showDialog(new MessageDialog(R.string.error, R.string.cannot_create_file));
            return;
        }
        uploadFile(path, OpenMode.NEW_FILE);
    }

    /**
     * Asks for a folder name and creates that folder in the current folder through
     * makeRemoteDirectory, without a callback.
     */
    private void newFolder() {
        if (checkBusy(true)) {
            return;
        }
        showDialog(new InputDialog(
                FileUtils.getResString(R.string.new_folder),
                null,
                null,
                FileUtils.getResString(R.string.folder_name),
                FileUtils.getResString(R.string.create),
                new InputDialog.InputCallback() {
                    @Override
                    public void onInput(final InputDialog dialog) {
                        if (getAdapter().containsName(dialog.getInputText())) {
                            showDialog(new MessageDialog(null,
                                    FileUtils.getString2(R.string.file_exists_s, new Object[]{dialog.getInputText()}),
                                    null,
                                    FileUtils.getResString(R.string.continue_),
                                    FileUtils.getResString(R.string.cancel),
                                    null,
                                    new MessageDialog.ChoiceListener() {
                                        @Override
                                        public void onChoose(int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                createFolderFrom(dialog);
                                            }
                                        }
                                    }));
                            return;
                        }
                        createFolderFrom(dialog);
                    }

                    @Override
                    public boolean isValid(InputDialog dialog) {
                        return FileUtils.isValidFileName(dialog.getInputText());
                    }

                    void createFolderFrom(InputDialog dialog) {
                        dialog.dismiss();
                        String path = FileUtils.joinPath(getCurrentPath(), dialog.getInputText());
                        makeRemoteDirectory(path, null);
                    }
                }));
    }

    private void pasteItems() {
        if (checkBusy(true)) {
            return;
        }
        pasteClipboard();
    }

    /**
     * Opens the filter dialog; the search for the chosen filter is posted to run in a later
     * main-thread message.
     */
    private void search() {
        if (checkBusy(true)) {
            return;
        }
        showDialog(new SearchFilterDialog(new SearchFilterDialog.FilterListener() {
            @Override
            public void onSearch(final SearchFilter searchFilter) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        searchRemote(searchFilter);
                    }
                });
            }
        }));
    }

    /**
     * Walks the server tree from the current folder and adds each entry the filter accepts to a
     * results dialog; picking a result changes to its folder and scrolls to it.
     */
    private void searchRemote(final SearchFilter searchFilter) {
        if (checkBusy(true)) {
            return;
        }
        new BackgroundTask() {

            boolean cancelled;
            String searchPath;
            SearchResultsDialog dialog;

            @Override
            protected void onPreExecute() {
                // The search root is fixed before the walk starts, so later navigation does not
                // change it.
                searchPath = getCurrentPath();
                dialog = new SearchResultsDialog(new SearchResultsDialog.Listener() {

                    @Override
                    public void onCancel() {
                        cancelled = true;
                    }

                    @Override
                    public void onItemSelected(final PathEntry item) {
                        setBusy(true);
                        changeDirectory(item.getPath(), new BoolCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    scrollToItem(item.getEntry().getName());
                                }
                                setBusy(false);
                            }
                        });
                    }
                });
                showDialog(dialog);
            }

            @Override
            protected void doInBackground() throws ClientException {
                walk(searchPath, new FileMatcher() {
                    @Override
                    public boolean matches(String path, FtpEntry entry) {
                        // Once cancelled, every entry matches; otherwise an entry must pass the
                        // filter and be taken by the dialog.
                        return cancelled || (searchFilter.accept(entry)
                                && dialog.addSearchResult(RemoteBrowserFragment.this, new PathEntry(path, entry)));
                    }
                });
            }

            @Override
            protected void onPostExecute() {
                // Only a lost connection closes the results dialog; every other outcome, cancel
                // included, marks the search complete.
                if (getException() instanceof ConnectionLostException) {
                    dismissDialog(dialog);
                    handleConnectionLost();
                } else {
                    dialog.onSearchComplete();
                }
            }
        }.execute();
    }

    private void selectAll() {
        getAdapter().selectAll();
    }

    /**
     * Tests only client; isSessionActive also requires onConnected to have run.
     */
    public boolean isConnected() {
        return client != null;
    }

    public boolean isSessionActive() {
        return isConnected() && connected;
    }

    @Override
    protected boolean isUnfiltered() {
        return isSessionActive() && super.isUnfiltered();
    }

    @Override
    protected boolean hasFilter() {
        return super.hasFilter() && isSessionActive();
    }

    public boolean isSynchronized() {
        return isSessionActive() && site.isSynchronized();
    }

    public boolean hasSite() {
        return site != null;
    }

    /**
     * Needs a non-null client; populateMenu calls it only during an active session.
     */
    public boolean supportsCommands() {
        return client.supportsCommands();
    }

    /**
     * Goes to the parent folder; in synchronized browsing, the local tab moves to its own parent
     * first, and a missing local parent shows a message instead.
     */
    @Override
    public void goUp() {
        if (checkBusy(true)) {
            return;
        }
        final String parent = FileUtils.getParentPath(getCurrentPath());
        if (site.isSynchronized()) {
            final LocalBrowserFragment local = (LocalBrowserFragment) getTab(1);
            if (local == null || local.checkBusy(true)) {
                return;
            }
            final String localParent = FileUtils.getParentPath(local.getCurrentPath());
            if (localParent == null) {
                showDialog(new MessageDialog(R.string.synchronized_browsing, R.string.sync_local_parent_folder_not_found));
            } else {
                setBusy(true);
                local.openPath(localParent, new BoolCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            changeDirectory(parent, new BoolCallback() {
                                @Override
                                public void onResult(boolean result) {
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
            openDirectory(parent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending edit recorded earlier is checked each time the fragment resumes.
        if (pendingEditPath != null) {
            promptUploadEdited();
        }
    }

    /**
     * Writes the site (with its synchronized local folder and the current path as initial
     * directory), the selection and the selection's folder; initView reads the same keys back.
     */
    @Override
    public void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        if (site != null) {
            site.setLocalPath(site.isSynchronized() ? localDirectory() : "");
            String path = getCurrentPath();
            if (path != null) {
                site.setInitialDirectory(path);
            }
            outState.putParcelable("site", site);
            outState.putParcelableArray("selectedItems", getAdapter().getSelectedArray());
            outState.putString("selectedItemsDirectory", path);
        }
    }

    @Override
    protected void reload() {
        if (checkBusy(true)) {
            return;
        }
        reloadListing();
    }

    /**
     * Opens a folder entry through openFolder unless the tab is busy.
     */
    @Override
    public void openItem3(FtpEntry entry) {
        if (checkBusy(true)) {
            return;
        }
        openFolder(entry);
    }

    /**
     * Opens an entry with the default file action unless the tab is busy.
     */
    @Override
    protected void openItem(FtpEntry entry) {
        if (checkBusy(true)) {
            return;
        }
        activateItem(entry);
    }

    @Override
    public void onEvent(MainActivity mainActivity, AppSettings settings) {
        super.onEvent(mainActivity, settings);
        showIconsTip(mainActivity, settings);
    }

    /**
     * Changes the remote folder: a cached listing is shown at once without contacting the server;
     * otherwise the server changes directory and the folder is listed in the background.
     */
    public void changeDirectory(final String path, final BoolCallback callback) {
        if (hasCachedListing(path)) {
            setRemotePath(path);
            showCachedListing();
            if (callback != null) {
                callback.onResult(true);
            }
            return;
        }
        new BackgroundTask() {

            RemoteClient remote;
            FtpEntry[] files;

            @Override
            protected void onPreExecute() {
                remote = client;
                setBusy(true);
            }

            @Override
            protected void doInBackground() throws ClientException {
                if (!remote.changeDirectory(path)) {
                    throw new ClientException();
                }
                // The path is set as soon as the server accepts the change, before the listing
                // runs.
                setRemotePath(path);
                files = listSorted();
            }

            @Override
            protected void onPostExecute() {
                ClientException ex = getException();
                if (ex instanceof ConnectionLostException) {
                    handleConnectionLost();
                    if (callback != null) {
                        callback.onResult(false);
                    }
                } else if (ex == null) {
                    // The caller receives true here whatever onListed reports, since the directory
                    // change itself succeeded.
                    onListed(files, new BoolCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (callback != null) {
                                callback.onResult(true);
                            }
                        }
                    });
                } else {
                    showDialog(new MessageDialog(R.string.error,
                            String.format(FileUtils.getResString(R.string.cannot_cwd_remote_s), path)));
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }
                setBusy(false);
            }
        }.execute();
    }

    /**
     * Turning caching on discards all cached listings and reloads during an active session;
     * turning it off only redraws the list.
     */
    public void onCacheToggled(boolean enabled) {
        if (enabled) {
            getCachedListings().clear();
            if (isSessionActive()) {
                reloadListing();
            }
        } else {
            getAdapter().notifyDataSetChanged();
        }
    }

    public void openDirectory(String directory) {
        changeDirectory(directory, null);
    }

    public void uploadFiles(String localDirectoryPath, FtpEntry[] entries, OpenMode openMode) {
        new UploadTask(this, entries, localDirectoryPath, openMode).execute();
    }

    /**
     * Resets all per-site state (scroll positions, selection, history, cached listings, filter and
     * saved selection), then connects to the new site as an initial connection.
     */
    public void setSite(Site site) {
        this.site = null;
        getScrollPositions().clear();
        getSelectedFiles().clear();
        getHistory().clear();
        getCachedListings().clear();
        getAdapter().setFilter((SearchFilter2) null);
        this.savedSelectionDirectory = null;
        this.savedSelection = null;
        connectSite(site, true);
    }

    public Site getSite() {
        return site;
    }

    /**
     * Turns synchronized browsing off on the site and tells the user; does nothing when not
     * connected or not synchronized.
     */
    public void disableSync() {
        if (isConnected() && site.isSynchronized()) {
            site.setSynchronized(false);
            showStatus(R.string.synchronized_browsing_disabled, -1);
        }
    }

    /**
     * Maps menu item ids to actions; an unknown id is ignored.
     */
    @Override
    public void onPageSelected(int id) {
        if (id == R.id.remote_paste_item) {
            pasteItems();
        } else if (id == R.id.remote_new_folder_item) {
            newFolder();
        } else if (id == R.id.remote_refresh_item) {
            reload();
        } else if (id == R.id.remote_search_item) {
            search();
        } else if (id == R.id.remote_select_all_item) {
            selectAll();
        } else if (id == R.id.remote_new_file_item) {
            newFile();
        } else if (id == R.id.remote_compare_item) {
            compareSelected();
        } else if (id == R.id.remote_filter_item) {
            showFilterDialog();
        } else if (id == R.id.remote_send_command_item) {
            sendCommand();
        } else if (id == R.id.remote_disconnect_item) {
            disconnectAction();
        } else if (id == R.id.remote_reconnect_item) {
            reconnectAction();
        } else if (id == R.id.remote_download_item) {
            downloadSelected();
        } else if (id == R.id.remote_rename_item) {
            renameSelected();
        } else if (id == R.id.remote_delete_item) {
            confirmDelete();
        } else if (id == R.id.remote_cut_item) {
            cutSelected();
        } else if (id == R.id.remote_copy_item) {
            copySelected();
        } else if (id == R.id.remote_size_item) {
            sizeSelected();
        } else if (id == R.id.remote_ownership_item) {
            ownership();
        } else if (id == R.id.remote_permissions_item) {
            permissions();
        } else if (id == R.id.remote_view_item) {
            viewSelected();
        } else if (id == R.id.remote_edit_item) {
            editSelected();
        } else if (id == R.id.remote_stream_item) {
            streamSelected();
        } else if (id == R.id.remote_add_to_queue_item) {
            addToQueue();
        } else if (id == R.id.remote_cancel_cut_copy_item) {
            clearSelectionAndRefresh();
        } else if (id == R.id.remote_copy_url_item) {
            copyUrls();
        }
    }

    @Override
    protected int getTabTitleResource() {
        return R.string.remote;
    }

    /**
     * Jumps to any path; synchronized browsing is switched off first, and the local tab is not
     * moved.
     */
    @Override
    public void navigateTo(final String path) {
        if (checkBusy(true)) {
            return;
        }
        disableSync();
        changeDirectory(path, null);
    }

    /**
     * Creates a folder in the current folder and, on success, lists again, with refreshListing
     * reporting to callback.
     */
    public void createDirectory(final String name, final BoolCallback callback) {
        makeRemoteDirectory(FileUtils.joinPath(getCurrentPath(), name), new BoolCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    refreshListing(callback);
                } else if (callback != null) {
                    callback.onResult(false);
                }
            }
        });
    }

    /**
     * Ends the connection without waiting: client is set to null at once and the old client
     * disconnects on a new thread. The selection, synchronized local folder and current path are
     * then saved for restoreSelection and a later reconnect, and the tab shows its disconnected
     * state.
     */
    public void disconnectQuietly() {
        if (isConnected()) {
            final RemoteClient bc = client;
            client = null;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    bc.disconnect();
                }
            }).start();
            String path = getCurrentPath();
            if (getAdapter().hasSelection()) {
                savedSelectionDirectory = path;
                savedSelection = getAdapter().getSelectedArray();
            }
            getAdapter().deselectAll();
            if (site != null) {
                site.setLocalPath(site.isSynchronized() ? localDirectory() : "");
                if (path != null) {
                    site.setInitialDirectory(path);
                }
            }
            setCurrentPath((String) null);
            refreshOptionsMenu();
            setDisconnectedState();
        }
    }

    /**
     * With a selection, builds the item menu: rename, view, edit and stream appear only for a
     * single entry (view and edit only for a file that the default action doesn't already cover),
     * and the copy and permission items depend on client support. Without a selection, builds the
     * folder menu, trimmed by session state, clipboard, command support and an empty listing.
     */
    @Override
    public void populateMenu(Menu menu, MenuInflater inflater) {
        if (getAdapter().hasSelection()) {
            inflater.inflate(R.menu.remote_context, menu);
            String action = ClientApplication.getInstance().getSettings().getDefaultFileAction();
            FtpEntry[] files = getAdapter().getSelectedArray();
            menu.findItem(R.id.remote_rename_item).setVisible(files.length == 1);
            menu.findItem(R.id.remote_view_item).setVisible(files.length == 1 && files[0].isFile() && !action.equals(IntentKeys.defaultFileActionView));
            menu.findItem(R.id.remote_edit_item).setVisible(files.length == 1 && files[0].isFile() && !action.equals(IntentKeys.defaultFileActionEdit));
            menu.findItem(R.id.remote_copy_item).setVisible(client.supportsCopy() && files.length > 0);
            menu.findItem(R.id.remote_permissions_item).setVisible(client.supportsPermissions());
            menu.findItem(R.id.remote_ownership_item).setVisible(client.supportsPermissions());
            menu.findItem(R.id.remote_ownership_item).setVisible(client.supportsPermissions());
            menu.findItem(R.id.remote_stream_item).setVisible(files.length == 1 && files[0].isFile());
        } else {
            inflater.inflate(R.menu.remote, menu);
            if (isSessionActive()) {
                if (!canPaste()) {
                    menu.findItem(R.id.remote_paste_item).setVisible(false);
                    menu.findItem(R.id.remote_cancel_cut_copy_item).setVisible(false);
                }
                if (!supportsCommands()) {
                    menu.findItem(R.id.remote_send_command_item).setVisible(false);
                }
                if (isEmpty()) {
                    menu.findItem(R.id.remote_select_all_item).setVisible(false);
                    menu.findItem(R.id.remote_search_item).setVisible(false);
                }
                menu.findItem(R.id.remote_reconnect_item).setVisible(false);
            } else {
                menu.findItem(R.id.remote_paste_item).setVisible(false);
                menu.findItem(R.id.remote_new_folder_item).setVisible(false);
                menu.findItem(R.id.remote_refresh_item).setVisible(false);
                menu.findItem(R.id.remote_select_all_item).setVisible(false);
                menu.findItem(R.id.remote_new_file_item).setVisible(false);
                menu.findItem(R.id.remote_search_item).setVisible(false);
                menu.findItem(R.id.remote_filter_item).setVisible(false);
                menu.findItem(R.id.remote_disconnect_item).setVisible(false);
                menu.findItem(R.id.remote_send_command_item).setVisible(false);
                // When disconnected, reconnect is offered only if a site is known, and its title
                // includes the site name when there is one.
                if (hasSite()) {
                    if (!site.getName().equals("")) {
                        menu.findItem(R.id.remote_reconnect_item).setTitle(FileUtils.getString2(R.string.reconnect_s, new Object[]{site.getName()}));
                    }
                } else {
                    menu.findItem(R.id.remote_reconnect_item).setVisible(false);
                }
                menu.findItem(R.id.remote_compare_item).setVisible(false);
                menu.findItem(R.id.remote_cancel_cut_copy_item).setVisible(false);
            }
        }
    }

    /**
     * Views a file through a cached or freshly downloaded local copy if some activity handles
     * ACTION_VIEW for its name; a failed download deletes the partial file.
     */
    @Override
    protected void viewEntry(final FtpEntry entry) {
        if (!canHandleIntent(entry.getName(), Intent.ACTION_VIEW)) {
            showOpenError(Intent.ACTION_VIEW, entry.getName());
            return;
        }
        openCachedOrDownload(entry.getName(), new OpenListener() {

            @Override
            public void onDownloaded(String directory, final String localPath) {
                transferFiles(directory, new FtpEntry[]{entry}, OpenMode.VIEW, new BoolCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            viewFile(localPath);
                        } else {
                            new File(localPath).delete();
                        }
                    }
                });
            }

            @Override
            public void onCached(String localPath) {
                viewFile(localPath);
            }
        });
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Restores the site and selection from saved state; the Parcelable array is copied element
        // by element because it cannot be cast to FtpEntry[] directly.
        if (savedInstanceState != null) {
            site = (Site) savedInstanceState.getParcelable("site");
            Parcelable[] parcelables = savedInstanceState.getParcelableArray("selectedItems");
            if (parcelables != null) {
                savedSelection = new FtpEntry[parcelables.length];
                for (int i = 0; i < savedSelection.length; i++) {
                    savedSelection[i] = (FtpEntry) parcelables[i];
                }
            }
            savedSelectionDirectory = savedInstanceState.getString("selectedItemsDirectory");
        }
        // With an active session, the path comes from the site's initial directory; otherwise the
        // disconnected state is shown.
        if (isSessionActive()) {
            updateParentButtonEnabled();
            setCurrentPath(site.getInitialDirectory());
            getPathButton().setText(getCurrentPath());
        } else {
            setDisconnectedState();
        }
        registerWithMainActivity();
    }

    /**
     * Confirms before deleting, with a singular message or a plural one that gives the count.
     */
    private void confirmDelete() {
        if (checkBusy(true)) {
            return;
        }
        final FtpEntry[] entries = getAdapter().getSelectedSorted();
        showDialog(new MessageDialog(FileUtils.getResString(R.string.confirm),
                entries.length == 1
                        ? FileUtils.getResString(R.string.confirm_delete_selected_item)
                        : FileUtils.getString2(R.string.confirm_delete_selected_items_d, new Object[]{entries.length}),
                null,
                FileUtils.getResString(R.string.delete),
                FileUtils.getResString(R.string.cancel),
                null, new MessageDialog.ChoiceListener() {
            @Override
            public void onChoose(int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    deleteItems(entries);
                }
            }
        }));
    }

    /**
     * Returns the cached listing unless force is set or none is cached; a fresh listing is stored
     * when updateCache is set, the listing is non-null and remote caching is enabled, and
     * otherwise the cached entry is removed. Without a client, the result is null.
     */
    @Override
    protected FtpEntry[] listDirectory(String path, boolean force, boolean updateCache) throws ConnectionLostException {
        FtpEntry[] files = null;
        if (client != null) {
            if (!force && getCachedListings().containsKey(path)) {
                files = (FtpEntry[]) getCachedListings().get(path);
            } else {
                files = client.listFiles(path, (EntryFilter) null);
                if (updateCache) {
                    if (files != null && ClientApplication.getInstance().getSettings().isCacheRemoteDirectories()) {
                        getCachedListings().put(path, files);
                    } else {
                        getCachedListings().remove(path);
                    }
                }
            }
        }
        return files;
    }

    /**
     * Always reads from the server and updates the cache.
     */
    final FtpEntry[] listRemote(String path) throws ConnectionLostException {
        return listDirectory(path, true, true);
    }

    /**
     * Returns the path relative to the local tab's folder, or unchanged when there is no local
     * tab.
     */
    public String resolveLocalPath(String path) {
        String localPath = localDirectory();
        return localPath != null ? FileUtils.relativePath(localPath, path) : path;
    }

    // Each site and remote folder gets its own local cache folder, named by a hash of both.
    private String cacheDirectory() {
        // Fields are joined with tabs before hashing, so protocol, host, port, user and current
        // folder all feed the key.
        String s = site.getProtocol().getName() + "\t" + site.getHost() + "\t" + site.getPort() + "\t" + site.getUsername();
        s += "\t" + getCurrentPath();
        // SHA-1 hex digest of the key string; a null digest throws RuntimeException.
        String key = CryptoUtil.digestToHex(s.getBytes(), "SHA-1", "");
        if (key == null) {
            throw new RuntimeException();
        }
        // Lower-cased with Locale.US so the folder name does not depend on the device locale;
        // mkdirs creates the folder if needed.
        String path = FileUtils.joinPath(FileUtils.getDefaultCacheDir(), key.toLowerCase(Locale.US));
        (new File(path)).mkdirs();
        return path;
    }

    /**
     * Current folder of the local tab, or null when that tab is missing.
     */
    private String localDirectory() {
        LocalBrowserFragment localBrowserFragment = (LocalBrowserFragment) getTab(1);
        return localBrowserFragment == null
                ? null
                : localBrowserFragment.getCurrentPath();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The tab is retained (AppFragment) through a recreated activity, with its dialogs and
        // tasks, so its connection stays too.
        if (!getActivity().isChangingConfigurations()) {
            disconnectQuietly();
        }
    }
}
