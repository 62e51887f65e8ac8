/*
 * Keeps the ordered, database-backed queue of uploads and downloads. Each Transfer is built either
 * from a stored QueueItem row when the list is loaded, or from TransferParams in add, which stores
 * a new row and takes its id. moveToTop, moveToBottom and remove rewrite the stored order through
 * reorderQueueItems. globalLock guards the transfer list and each transfer's status, while each
 * Transfer's own lock guards its byte counters, active status and error message. getWaiting lists
 * sites with pending work and getNext picks the next transfer for a site.
 */
package com.melvenia.ftpclientlibrary;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class QueueManager {

    // a single upload or download in the queue
    public final class Transfer {

        /**
         * Guarded by the outer globalLock rather than lock; after construction it is read and
         * written only through getStatus and setStatus.
         */
        private Status status ;
        /**
         * Row id in the queue tables; it stays 0 for a transfer built from TransferParams until
         * add stores the id returned by insertQueueItem.
         */
        private long id;
        private DirectoryNode sourceTree;
        private final Type type;
        private final Site site;
        private final Session session;
        private final String sourcePath;
        private final String targetPath;
        private final DirectoryItem sourceItem;
        private long startTime;
        /**
         * files holds paths that have started but not completed, and addCompletedFile moves a path
         * into completedFiles; both mirror the queue file rows stored under id.
         */
        private final ArrayList<String> files;
        private final ArrayList<String> completedFiles;

        private final Object lock = new Object();

        private long bytesTransferred;
        private long bytesSinceLastProgress;
        private long bytesSkipped;
        /**
         * Null until the total size is known; the increase methods raise it whenever counted bytes
         * pass it.
         */
        private Long bytesTotal;

        private int errorMessageId;
        private Object[] errorMessageArguments;
        private ActiveStatus activeStatus;

        private ArrayList<LogEntry> logEntries = new ArrayList<>();

        /**
         * Rebuilds a stored transfer: ordinals are mapped back with values(), the Site is
         * recreated from the row with empty strings and false for settings the row does not hold,
         * and both file lists are reloaded from the database.
         */
        private Transfer(QueueItem data) {

            this.id = data.id;
            this.type = Type.values()[data.type];
            this.site = new Site("", App.instance().getProtocol(data.protocol), data.host, data.port, data.user, data.password, data.account, false, "", "", data.passiveMode, Site.TransferSecurity.values()[data.transferSecurity], data.forceShowHiddenFiles, data.forceList, data.timeZone, data.characterEncoding, "", data.compression, data.privateKey, data.domain, false, data.preserveFileModificationTime, false, data.authFirst, data.proxyType, data.proxyHost, data.proxyPort, data.proxyUser, data.proxyPassword);
            this.session = new Session(this.site);
            this.sourcePath = data.sourceFolder;
            this.targetPath = data.targetFolder;
            this.sourceItem = new DirectoryItem(DirectoryItem.Type.values()[data.sourceType], data.sourceName, data.sourceLastModified, data.sourceSize, null, null, null);

            this.status = Status.values()[data.status];

            // A row stored as ACTIVE or FAILED loads as WAITING, so after a reload getNext can
            // pick it again instead of stopping at it.
            if (this.status.equals(Status.ACTIVE) || this.status.equals(Status.FAILED)) {

                this.status = Status.WAITING;
            }

            this.startTime = System.currentTimeMillis();

            this.files = new ArrayList<>(Arrays.asList(App.instance().getDbManager().getQueueFiles(id, false)));
            this.completedFiles = new ArrayList<>(Arrays.asList(App.instance().getDbManager().getQueueFiles(id, true)));
        }

        /**
         * A new, unsaved transfer: id stays 0 and both file lists start empty until add stores it.
         */
        private Transfer(TransferParams transferParams) {

            this.type = transferParams.type;
            this.site = transferParams.site;
            this.session = new Session(this.site);
            this.sourcePath = transferParams.sourcePath;
            this.targetPath = transferParams.targetPath;
            this.sourceItem = transferParams.sourceItem;

            this.status = Status.WAITING;
            this.startTime = System.currentTimeMillis();

            this.files = new ArrayList<>();
            this.completedFiles = new ArrayList<>();
        }

        /**
         * A duplicate path is ignored; otherwise the path moves from files to completedFiles and
         * its stored row is marked completed.
         */
        public void addCompletedFile(String path) {

            if (completedFiles.contains(path)) return;

            completedFiles.add(path);
            files.remove(path);

            App.instance().getDbManager().updateQueueFile(id, path, true);
        }

        public void addFile(String path) {

            if (files.contains(path)) return;

            files.add(path);

            App.instance().getDbManager().insertQueueFile(id, path, false);
        }

        public void clearLogEntries() {

            logEntries.clear();
        }

        /**
         * Equal when type, source and target paths, protocol id, host, port, user and source item
         * name all match; add relies on this to skip duplicates, and remove and the move methods
         * use it to find queued transfers.
         */
        @Override
        public boolean equals(Object o) {

            return (o instanceof Transfer && type.equals(((Transfer) o).type) && sourcePath.equals(((Transfer) o).sourcePath) && targetPath.equals(((Transfer) o).targetPath) && site.getProtocol().getId().equals(((Transfer) o).site.getProtocol().getId()) && site.getHost().equals(((Transfer) o).site.getHost()) && site.getPort() == ((Transfer) o).site.getPort() && site.getUser().equals(((Transfer) o).site.getUser()) && sourceItem.getName().equals(((Transfer) o).sourceItem.getName()));
        }

        public ActiveStatus getActiveStatus() {

            synchronized (lock) { return activeStatus; }
        }

        /**
         * DOWNLOAD uses the download icon set and any other type uses the upload set; EXCLUDED
         * maps to the blocked drawable.
         */
        public int getDrawableAttr() {

            if (type.equals(Type.DOWNLOAD)) {

                switch (status) {

                    case ACTIVE: return R.attr.download_active_drawable;
                    case WAITING: return R.attr.download_waiting_drawable;
                    case FAILED: return R.attr.download_failed_drawable;
                    case FINISHED: return R.attr.download_finished_drawable;
                    case EXCLUDED: return R.attr.download_blocked_drawable;
                }
            }
            else {

                switch (status) {

                    case ACTIVE: return R.attr.upload_active_drawable;
                    case WAITING: return R.attr.upload_waiting_drawable;
                    case FAILED: return R.attr.upload_failed_drawable;
                    case FINISHED: return R.attr.upload_finished_drawable;
                    case EXCLUDED: return R.attr.upload_blocked_drawable;
                }
            }

            throw new RuntimeException();
        }

        public String getErrorMessage() {

            synchronized (lock) { return Utils.formatString(errorMessageId, errorMessageArguments) + Utils.getString(R.string.waiting_to_retry); }
        }

        public List<LogEntry> getLogEntries() {

            return logEntries;
        }

        public Site getSite() {

            return site;
        }

        public Status getStatus() {

            synchronized (globalLock) { return status; }
        }

        /**
         * Returns {bytesTransferred, bytesSkipped, bytesTotal, bytesSinceLastProgress}, where
         * bytesTotal may be null; with resetSinceLast set, adding 100 and then 50 bytes makes one
         * call return 150 and the next return 0.
         */
        public Long[] getProgress(boolean resetSinceLast) {

            synchronized (lock) {

                Long[] progress = new Long[]{bytesTransferred, bytesSkipped, bytesTotal, bytesSinceLastProgress};

                if (resetSinceLast) bytesSinceLastProgress = 0;

                return progress;
            }
        }

        public DirectoryNode getSourceTree() {

            return sourceTree;
        }

        public FileStatus getFileStatus(String path) {

            return completedFiles.contains(path) ? FileStatus.COMPLETED : files.contains(path) ? FileStatus.STARTED : FileStatus.NOT_FOUND;
        }

        public Session getSession() {

            return session;
        }

        /**
         * If transferred plus skipped bytes now exceed a known total, the total is raised to
         * match: with a total of 1000, 900 transferred and 200 skipped, the total becomes 1100.
         */
        public void increaseBytesTransferred(long bytes) {

            synchronized (lock) {

                bytesTransferred += bytes;
                bytesSinceLastProgress += bytes;

                if (bytesTotal != null && bytesTransferred + bytesSkipped > bytesTotal) {

                    bytesTotal = bytesTransferred + bytesSkipped;
                }
            }
        }

        /**
         * Skipped bytes count toward progress but are not added to bytesSinceLastProgress.
         */
        public void increaseBytesSkipped(long bytes) {

            synchronized (lock) {

                bytesSkipped += bytes;

                if (bytesTotal != null && bytesTransferred + bytesSkipped > bytesTotal) {

                    bytesTotal = bytesTransferred + bytesSkipped;
                }
            }
        }

        public void logEntry(LogEntry logEntry) {

            logEntries.add(logEntry);
        }

        public void setActiveStatus(ActiveStatus activeStatus) {

            synchronized (lock) {

                this.activeStatus = activeStatus;
            }
        }

        public void setBytesTotal(Long bytes) {

            synchronized (lock) { bytesTotal = bytes; }
        }

        public void setErrorMessage(int id, Object... arguments) {

            synchronized (lock) {

                this.errorMessageId = id;
                this.errorMessageArguments = arguments;
            }
        }

        public void setSourceTree(DirectoryNode sourceTree) {

            this.sourceTree = sourceTree;
        }

        /**
         * Does nothing when the status is unchanged. Entering ACTIVE restarts the clock and the
         * byte counters, and entering FINISHED drops the file lists, their stored rows and the
         * source tree. Every new status except ACTIVE is written to the database.
         */
        public void setStatus(Status status) {

            synchronized (globalLock) {

                if (this.status != status) {

                    this.status = status;

                    switch (status) {

                        case ACTIVE:

                            startTime = System.currentTimeMillis();
                            bytesTransferred = 0;
                            bytesSkipped = 0;
                            errorMessageArguments = null;

                            break;

                        case WAITING:

                            errorMessageArguments = null;

                            break;

                        case FINISHED:

                            files.clear();
                            completedFiles.clear();

                            App.instance().getDbManager().deleteQueueFiles(id);

                            sourceTree = null; // garbage collect

                            errorMessageArguments = null;

                            break;
                    }

                    if (!status.equals(Status.ACTIVE)) {

                        App.instance().getDbManager().setQueueItemStatus(id, status.ordinal());
                    }
                }
            }
        }

        public String sourcePath() {

            return sourcePath;
        }

        public DirectoryItem sourceItem() {

            return sourceItem;
        }

        public long startTime() {

            return startTime;
        }

        public String targetPath() {

            return targetPath;
        }

        public Type type() {

            return type;
        }
    }

    // the status of the transfer
    public enum Status {

        /**
         * Stored by ordinal in queue rows and read back with values(), so the order of these
         * constants must stay fixed; Type is stored the same way.
         */
        WAITING, ACTIVE, FAILED, FINISHED, EXCLUDED
    }

    // the active status (only relevant when status is Status.ACTIVE)
    public enum ActiveStatus {

        /**
         * Kept only in memory and never written to the database.
         */
        CONNECTING, FINDING_FILES, TRANSFERRING
    }

    // the type of transfer we support
    public enum Type {

        UPLOAD, DOWNLOAD
    }

    // the status of a single file in the transfer
    public enum FileStatus {

        NOT_FOUND, STARTED, COMPLETED
    }

    /**
     * Guards transfers and each Transfer's status; because Java monitors are reentrant, code
     * holding it may call reorderQueueItems and getStatus.
     */
    private final Object globalLock = new Object();
    /**
     * Null until initTransfers loads the stored queue; its order is the queue order.
     */
    private ArrayList<Transfer> transfers;

    public QueueManager() {

        initTransfers(true);
    }

    /**
     * Loads the queue only once. When getQueueItems returns null, it throws if
     * ignoreOutOfMemoryError is false; otherwise it leaves transfers null, so a later call tries
     * the load again.
     */
    private void initTransfers(boolean ignoreOutOfMemoryError) {

        if (transfers != null) return;

        QueueItem[] queueItems = App.instance().getDbManager().getQueueItems();

        if (queueItems == null) {

            if (!ignoreOutOfMemoryError) throw new RuntimeException();
        }
        else {

            transfers = new ArrayList<>(queueItems.length);

            for (QueueItem queueItem : queueItems) {

                transfers.add(new Transfer(queueItem));
            }
        }
    }

    // adds a list of items to the queue
    public int add(TransferParams... transferParams) {

        // A Transfer is queued only if no equal one is already queued, and that includes those
        // added earlier in the same call. Its new row gets position transfers.size(). If one of
        // three params equals a queued transfer, 2 is returned.
        synchronized (globalLock) {

            initTransfers(false);

            int count = 0;

            for (TransferParams params : transferParams) {

                Transfer transfer = new Transfer(params);

                if (!transfers.contains(transfer)) {

                    QueueItem data = new QueueItem(
                            0,
                            transfers.size(),
                            transfer.type.ordinal(),
                            Status.WAITING.ordinal(),
                            transfer.sourcePath,
                            transfer.sourceItem.getName(),
                            transfer.sourceItem.getType().ordinal(),
                            transfer.sourceItem.getLastModified(),
                            transfer.sourceItem.getSize(),
                            transfer.targetPath,
                            transfer.site.getProtocol().getId(),
                            transfer.site.getHost(),
                            transfer.site.getPort(),
                            transfer.site.getUser(),
                            transfer.site.getPassword(),
                            transfer.site.getAccount(),
                            transfer.site.getPassiveMode(),
                            transfer.site.getTransferSecurity().ordinal(),
                            transfer.site.getForceShowHiddenFiles(),
                            transfer.site.getForceLIST(),
                            transfer.site.getTimeZone(),
                            transfer.site.getCharacterEncoding(),
                            transfer.site.getCompression(),
                            transfer.site.getPrivateKey(),
                            transfer.site.getDomain(),
                            transfer.site.getPreserveFileModificationTime(),
                            params.fileExistsAction.ordinal(),
                            transfer.site.getAuthFirst(),
                            transfer.site.getProxyType(),
                            transfer.site.getProxyHost(),
                            transfer.site.getProxyPort(),
                            transfer.site.getProxyUser(),
                            transfer.site.getProxyPassword());

                    transfer.id = App.instance().getDbManager().insertQueueItem(data);

                    transfers.add(transfer); // add the new item to the bottom

                    ++count;
                }
            }

            return count;
        }
    }

    // returns the next item in the queue to process
    @Nullable
    public Transfer getNext(Site site) {

        // Other sites' transfers are skipped. In queue order, the first matching transfer that is
        // FAILED makes this return null, and the first that is WAITING is returned, so a failed
        // transfer holds back all later ones for its site.
        synchronized (globalLock) {

            initTransfers(false);

            final Session session = new Session(site);

            for (Transfer transfer : transfers) {

                if (!transfer.getSession().equals(session)) continue;

                if (transfer.getStatus().equals(Status.FAILED)) return null;

                if (transfer.getStatus().equals(Status.WAITING)) return transfer;
            }
        }

        return null;
    }

    // returns the progress of the queue manager
    // this is done by evaluating the progress of the active transfer (if the active transfer has started)
    @Nullable
    public Float getProgress() {

        // A value is returned only when the one transfer that is neither FINISHED nor EXCLUDED is
        // ACTIVE and has a known total; for example, 300 transferred plus 100 skipped out of 800
        // gives 0.5.
        synchronized (globalLock) {

            initTransfers(false);

            long totalBytesTransferred = 0, totalBytesTotal = 0;
            boolean hasActiveTransfer = false;

            for (Transfer transfer : transfers) {

                // skip excluded or finished transfers
                if (transfer.getStatus().equals(Status.FINISHED) || transfer.getStatus().equals(Status.EXCLUDED)) {

                    continue;
                }

                // break if another transfer is not active
                else if (!transfer.getStatus().equals(Status.ACTIVE)) {

                    return null;
                }

                // break if there are more than one active transfer
                else if (hasActiveTransfer) {

                    return null;
                }
                else {

                    hasActiveTransfer = true;

                    Long[] progress = transfer.getProgress(false);
                    Long totalBytes = progress[2];

                    // break immediately if the number of bytes total hasn't been calculated yet
                    if (totalBytes == null) {

                        return null;
                    }
                    else {

                        totalBytesTransferred = progress[0] + progress[1];
                        totalBytesTotal = totalBytes;
                    }
                }
            }

            // With no transfer outside FINISHED and EXCLUDED, both totals stay 0 and 0f/0f gives
            // NaN.
            return (float)totalBytesTransferred / (float)totalBytesTotal;
        }
    }

    // accessor
    @Nullable
    public Transfer[] getQueue() {

        // A failed load returns null rather than throwing; otherwise the caller gets a copy of the
        // list, which it can keep after the lock is released.
        synchronized (globalLock) {

            initTransfers(true);

            return transfers == null ? null : transfers.toArray(new Transfer[transfers.size()]);
        }
    }

    // returns the sites that have waiting transfers but no active one
    public Site[] getWaiting() {

        // Once a session is seen as ACTIVE, it leaves the waiting list and blocks its later
        // WAITING transfers. The result keeps sessions that have a waiting transfer and none
        // active, in order of first appearance.
        final ArrayList<Session> sessionsWaiting = new ArrayList<>(), sessionsActive = new ArrayList<>();

        synchronized (globalLock) {

            initTransfers(false);

            for (Transfer transfer : transfers) {

                Status transferStatus = transfer.getStatus();
                Session session = transfer.getSession();

                if (transferStatus.equals(Status.ACTIVE) && !sessionsActive.contains(session)) {

                    sessionsActive.add(session);
                    sessionsWaiting.remove(session);
                }
                else if (transferStatus.equals(Status.WAITING) && !sessionsWaiting.contains(session) && !sessionsActive.contains(session)) {

                    sessionsWaiting.add(session);
                }
            }

            Site[] result = new Site[sessionsWaiting.size()];

            for (int i = 0; i < sessionsWaiting.size(); ++i) {

                result[i] = sessionsWaiting.get(i).getSite();
            }

            return result;
        }
    }

    /**
     * Transfers not found in the queue are ignored; the rest go to the end in array order, and
     * then the new order is stored.
     */
    public void moveToBottom(Transfer[] moveTransfers) {

        synchronized (globalLock) {

            initTransfers(false);

            for (Transfer transfer : moveTransfers) {

                if (transfers.remove(transfer)) {

                    transfers.add(transfer);
                }
            }

            reorderQueueItems();
        }
    }

    /**
     * Going backwards and inserting at index 0 keeps the array's order: with a queue of [A, B, C,
     * D] and an array of [C, D], the queue becomes [D, A, B, C] and then [C, D, A, B].
     */
    public void moveToTop(Transfer[] moveTransfers) {

        synchronized (globalLock) {

            initTransfers(false);

            for (int i = moveTransfers.length - 1; i >= 0; --i) {

                if (transfers.remove(moveTransfers[i])) {

                    transfers.add(0, moveTransfers[i]);
                }
            }

            reorderQueueItems();
        }
    }

    /**
     * Stores the current list order as the sequence of transfer ids.
     */
    private void reorderQueueItems() {

        synchronized (globalLock) {

            initTransfers(false);

            long[] sortedIds = new long[transfers.size()];

            for (int i = 0; i < sortedIds.length; ++i) {

                sortedIds[i] = transfers.get(i).id;
            }

            App.instance().getDbManager().reorderQueueItems(sortedIds);
        }
    }

    // remove transfers from the queue
    public int remove(Transfer... removeTransfers) {

        // ACTIVE transfers and those not in the queue are kept, and their slots in the caller's
        // array are set to null, so afterwards the array lists only the removed transfers; the
        // order is rewritten only if at least one was removed.
        synchronized (globalLock) {

            initTransfers(false);

            int count = 0;

            for (int i = 0; i < removeTransfers.length; ++i) {

                if (removeTransfers[i].getStatus().equals(Status.ACTIVE) || !transfers.remove(removeTransfers[i])) {

                    removeTransfers[i] = null;
                }
                else {

                    App.instance().getDbManager().deleteQueueItem(removeTransfers[i].id);

                    ++count;
                }
            }

            if (count > 0) reorderQueueItems();

            return count;
        }
    }
}
