/*
 * Keeps an ordered list of transfer items in memory and mirrors it into the application store. The
 * constructor loads stored rows, enqueue inserts new rows, and reordering and removal rewrite the
 * stored order inside the same lock. Each item carries its site, its direction, its state, byte
 * counters and per-file bookkeeping, and writes its own state and file changes back to the store.
 * The queue-wide lock guards the list and every item's state, while each item's own lock guards
 * only its counters, step and error. Scheduling code asks for waiting sites and waiting items, and
 * calls setState and the counter methods as a transfer runs.
 */
package com.melvenia.ftpclientlibrary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

final class TransferQueue {
	
	public enum RemoteSource {
		UPLOAD, DOWNLOAD
	}
	
	enum ItemState {
		WAITING, ACTIVE, FAILED, FINISHED, EXCLUDED
	}
	
	enum TransferStep {
		CONNECTING, FINDING_FILES, TRANSFERRING
	}
	
	enum FileStatus {
		NOT_FOUND, STARTED, COMPLETED;
	}
	
	/**
	 * One queued transfer. Its state is guarded by the outer queue lock so that list scans see
	 * consistent states, and its counters, step and error are guarded by itemLock.
	 */
	final class QueueItem {
		
		/**
		 * Store row id, used as the key for every store update. It is zero until enqueue assigns
		 * the id returned by insertQueueItem; restored items keep their stored id.
		 */
		private long id;
		private final Object itemLock = new Object();
		private final RemoteSource type;
		private final Site site;
		private final ConnectionKey connectionKey;
		private final String host;
		private final String path;
		private final FtpEntry connection;
		private ItemState state;
		private final ArrayList<LogEntry> logEntries = new ArrayList<>();
		private long startTime;
		/**
		 * Bytes moved since the item last became ACTIVE; setState(ACTIVE) resets it to zero.
		 */
		private long progressBytes;
		/**
		 * Bytes moved since the last takeCounters(true) call; setState does not reset it.
		 */
		private long sessionBytes;
		private long baseBytes;
		/**
		 * Expected total. Null means the size is unknown, and getProgress then reports null.
		 */
		private Long limitBytes;
		private final ArrayList<String> pendingFiles;
		private final ArrayList<String> completedFiles;
		private TransferStep step;
		private int errorCode;
		private Object[] errorArgs;
		private final ConflictPolicy policy;
		private FtpEntryList listing;
		
		/**
		 * A new item starts WAITING with empty file lists and no id; enqueue assigns the id after
		 * inserting the row.
		 */
		private QueueItem(TransferRecord request) {
			this.type = request.type;
			this.site = request.site;
			this.connectionKey = new ConnectionKey(this.site);
			this.host = request.host;
			this.path = request.path;
			this.connection = request.entry;
			this.policy = request.overwriteMode;
			this.state = ItemState.WAITING;
			this.startTime = System.currentTimeMillis();
			this.pendingFiles = new ArrayList<>();
			this.completedFiles = new ArrayList<>();
		}
		
		/**
		 * Rebuilds an item from its stored row. Ordinals are indexes into the current enum orders,
		 * so reordering RemoteSource, ItemState, SecurityMode, EntryType or ConflictPolicy changes
		 * how saved rows load.
		 */
		private QueueItem(com.melvenia.ftpclientlibrary.QueueItem storedTransfer) {
			this.id = storedTransfer.id;
			this.type = RemoteSource.values()[storedTransfer.type];
			this.site = new Site("",
					ClientApplication.getInstance().findProtocolByScheme(storedTransfer.protocol),
					storedTransfer.host, storedTransfer.port, storedTransfer.user,
					storedTransfer.password, storedTransfer.account, false, "", "",
					storedTransfer.passiveMode, Site.SecurityMode.values()[storedTransfer.transferSecurity],
					storedTransfer.forceShowHiddenFiles, storedTransfer.forceList, storedTransfer.timeZone,
					storedTransfer.characterEncoding, "", storedTransfer.compression, storedTransfer.privateKey,
					storedTransfer.domain, storedTransfer.preserveFileModificationTime, false,
					storedTransfer.authFirst, storedTransfer.proxyType, storedTransfer.proxyHost,
					storedTransfer.proxyPort, storedTransfer.proxyUser, storedTransfer.proxyPassword);
			this.connectionKey = new ConnectionKey(this.site);
			this.host = storedTransfer.sourceFolder;
			this.path = storedTransfer.targetFolder;
			this.connection = new FtpEntry(FtpEntry.EntryType.values()[storedTransfer.sourceType],
					storedTransfer.sourceName, storedTransfer.sourceLastModified, storedTransfer.sourceSize,
					null, null, null);
			this.policy = ConflictPolicy.values()[storedTransfer.fileExistsAction];
			this.state = ItemState.values()[storedTransfer.status];
			// Items that were running or had failed are restored as waiting
			if (this.state.equals(TransferQueue.ItemState.ACTIVE) ||
					this.state.equals(TransferQueue.ItemState.FAILED)) {
				this.state = ItemState.WAITING;
			}
			this.startTime = System.currentTimeMillis();
			// The false flag loads the pending file paths and the true flag loads the completed
			// ones, matching the flags written by markPending and markCompleted.
			this.pendingFiles = new ArrayList<>(Arrays.
					asList(ClientApplication.getInstance().getStore().getQueueFilePaths(this.id, false)));
			this.completedFiles = new ArrayList<>(Arrays.
					asList(ClientApplication.getInstance().getStore().getQueueFilePaths(this.id, true)));
		}
		
		void clearLogs() {
			this.logEntries.clear();
		}
		
		/**
		 * A nonzero code makes getErrorText return text. setState clears only errorArgs, never
		 * errorCode.
		 */
		void setError(int code, Object... args) {
			synchronized (this.itemLock) {
				this.errorCode = code;
				this.errorArgs = args;
			}
		}
		
		/**
		 * Keeps done from ever exceeding the limit by raising the limit. For example, with limit
		 * 1000, base 200 and progress 800, adding 100 makes done 1100, so the limit becomes 1100
		 * and the ratio stays 1.0.
		 */
		void addProgress(long value) {
			synchronized (this.itemLock) {
				this.progressBytes += value;
				this.sessionBytes += value;
				if (this.limitBytes != null &&
						this.progressBytes + this.baseBytes > this.limitBytes) {
					this.limitBytes = this.progressBytes + this.baseBytes;
				}
			}
		}
		
		void addLog(LogEntry logEntry) {
			this.logEntries.add(logEntry);
		}
		
		void setStep(TransferStep value) {
			synchronized (this.itemLock) {
				this.step = value;
			}
		}
		
		/**
		 * Holds the queue lock rather than itemLock because state belongs to the queue. Setting
		 * the same state again does nothing, so no store write happens.
		 */
		void setState(ItemState value) {
			synchronized (TransferQueue.this.lock) {
				if (this.state != value) {
					this.state = value;
					switch (value) {
						case ACTIVE:
							// Entering ACTIVE restarts the clock and the progress and base
							// counters, but it keeps sessionBytes and limitBytes.
							this.startTime = System.currentTimeMillis();
							this.progressBytes = 0;
							this.baseBytes = 0;
							this.errorArgs = null;
							break;
						case WAITING:
							this.errorArgs = null;
							break;
						// A finished item drops its file bookkeeping in memory and in the store
						// and its listing.
						case FINISHED:
							this.pendingFiles.clear();
							this.completedFiles.clear();
							ClientApplication.getInstance().getStore().deleteQueueFiles(this.id);
							this.listing = null;
							this.errorArgs = null;
							break;
						default:
							break;
					}
					// The active state is not persisted
					if (!value.equals(ItemState.ACTIVE)) {
						ClientApplication.getInstance().getStore().updateQueueItemStatus(this.id, value.ordinal());
					}
				}
			}
		}
		
		void setListing(FtpEntryList value) {
			this.listing = value;
		}
		
		void setLimit(Long value) {
			synchronized (this.itemLock) {
				this.limitBytes = value;
			}
		}
		
		/**
		 * Moves a path from pending to completed and flags its store row. A path that is already
		 * completed is ignored, so repeated calls do not write again.
		 */
		void markCompleted(String path) {
			if (!this.completedFiles.contains(path)) {
				this.completedFiles.add(path);
				this.pendingFiles.remove(path);
				ClientApplication.getInstance().getStore().updateQueueFileCompleted(this.id, path, true);
			}
		}
		
		/**
		 * Returns the counters in the order progress, base, limit, session; getProgress reads
		 * indexes 0 to 2. A snapshot resets session, so each snapshot returns the bytes moved
		 * since the previous one.
		 */
		Long[] takeCounters(boolean takeSnapshot) {
			synchronized (this.itemLock) {
				Long[] result = {this.progressBytes, this.baseBytes, this.limitBytes, this.sessionBytes};
				if (takeSnapshot) {
					this.sessionBytes = 0;
				}
				return result;
			}
		}
		
		TransferStep getStep() {
			synchronized (this.itemLock) {
				return this.step;
			}
		}
		
		/**
		 * Adds bytes that count toward done without being transferred. The limit is raised in the
		 * same way as in addProgress.
		 */
		void addBaseBytes(long value) {
			synchronized (this.itemLock) {
				this.baseBytes += value;
				if (this.limitBytes != null &&
						this.progressBytes + this.baseBytes > this.limitBytes) {
					this.limitBytes = this.progressBytes + this.baseBytes;
				}
			}
		}
		
		/**
		 * Records a path as started, with its store insert in its own transaction. A path that is
		 * already pending is skipped; the completed list is not checked here.
		 */
		void markPending(String path) {
			if (!this.pendingFiles.contains(path)) {
				this.pendingFiles.add(path);
				ClientApplication.getInstance().getStore().beginTransaction();
				try {
					ClientApplication.getInstance().getStore().insertQueueFile(this.id, path, false);
					ClientApplication.getInstance().getStore().setTransactionSuccessful();
				} finally {
					ClientApplication.getInstance().getStore().endTransaction();
				}
			}
		}
		
		/**
		 * Maps direction and state to a theme attribute. Every current ItemState has a case, so
		 * the exception is reached only for a state without one.
		 */
		int getIconRes() {
			if (this.type.equals(RemoteSource.DOWNLOAD)) {
				switch (this.state) {
					case ACTIVE:
						return R.attr.downloadActiveIcon;
					case WAITING:
						return R.attr.downloadWaitingIcon;
					case FAILED:
						return R.attr.downloadFailedIcon;
					case FINISHED:
						return R.attr.downloadFinishedIcon;
					case EXCLUDED:
						return R.attr.downloadBlockedIcon;
				}
			} else {
				switch (this.state) {
					case ACTIVE:
						return R.attr.uploadActiveIcon;
					case WAITING:
						return R.attr.uploadWaitingIcon;
					case FAILED:
						return R.attr.uploadFailedIcon;
					case FINISHED:
						return R.attr.uploadFinishedIcon;
					case EXCLUDED:
						return R.attr.uploadBlockedIcon;
				}
			}
			throw new RuntimeException();
		}
		
		/**
		 * Completed is checked first, so a path present in both lists reports COMPLETED.
		 */
		FileStatus getFileStatus(String path) {
			return (this.completedFiles.contains(path))
					? FileStatus.COMPLETED
					: (this.pendingFiles.contains(path))
					? FileStatus.STARTED
					: FileStatus.NOT_FOUND;
		}
		
		/**
		 * Appends the retry notice to the formatted error, and returns null while no error code is
		 * set.
		 */
		String getErrorText() {
			synchronized (this.itemLock) {
				return (this.errorCode != 0)
						? FileUtils.getString2(this.errorCode, this.errorArgs)
								+ FileUtils.getResString(R.string.waiting_to_retry)
						: null;
			}
		}
		
		/**
		 * Returns the backing list itself, so callers see later additions and clearLogs.
		 */
		List<LogEntry> getLogEntries() {
			return this.logEntries;
		}
		
		/**
		 * Identity is direction, target host and path, the site's scheme, host, port and username,
		 * and the entry name. The enqueue duplicate check and the list remove calls depend on
		 * this; hashCode hashes the same fields.
		 */
		@Override
		public boolean equals(Object what) {
			if (what instanceof QueueItem) {
				QueueItem another = (QueueItem) what;
				return (this.type.equals(another.type) &&
						this.host.equals(another.host) &&
						this.path.equals(another.path) &&
						this.site.getProtocol().getScheme().equals(another.site.getProtocol().getScheme()) &&
						this.site.getHost().equals(another.site.getHost()) &&
						this.site.getPort() == another.site.getPort() &&
						this.site.getUsername().equals(another.site.getUsername()) &&
						this.connection.getName().equals(another.connection.getName())
				);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Objects.hash(this.type, this.host, this.path, this.site.getProtocol().getScheme(),
					this.site.getHost(), this.site.getPort(), this.site.getUsername(), this.connection.getName());
		}
		
		public Site getSite() {
			return this.site;
		}
		
		/**
		 * The queue lock is reentrant, so queue methods that already hold it can call this freely.
		 */
		ItemState getState() {
			synchronized (TransferQueue.this.lock) {
				return this.state;
			}
		}
		
		FtpEntryList getListing() {
			return this.listing;
		}
		
		ConflictPolicy getPolicy() {
			return this.policy;
		}
		
		public ConnectionKey getConnectionKey() {
			return this.connectionKey;
		}
		
		String getHost() {
			return this.host;
		}
		
		FtpEntry getConnection() {
			return this.connection;
		}
		
		long getStartTime() {
			return this.startTime;
		}
		
		String getPath() {
			return this.path;
		}
		
		public RemoteSource getType() {
			return this.type;
		}
	}
	
	/**
	 * Guards items and, through setState and getState, every item's state.
	 */
	private final Object lock = new Object();
	private ArrayList<QueueItem> items;
	
	/**
	 * Restores every stored row in the order the store returns it. A null array from the store
	 * throws instead of starting with an empty queue.
	 */
	TransferQueue() {
		com.melvenia.ftpclientlibrary.QueueItem[] storedTransfers = ClientApplication.getInstance().getStore().getQueueItems();
		if (storedTransfers == null) {
			throw new RuntimeException();
		}
		this.items = new ArrayList<>(storedTransfers.length);
		for (com.melvenia.ftpclientlibrary.QueueItem storedTransfer : storedTransfers) {
			this.items.add(new QueueItem(storedTransfer));
		}
	}
	
	/**
	 * Writes the ids in current list order. The callers already hold the lock, which is reentrant.
	 */
	private void saveOrder() {
		synchronized (this.lock) {
			long[] ids = new long[this.items.size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = this.items.get(i).id;
			}
			ClientApplication.getInstance().getStore().reorderQueue(ids);
		}
	}
	
	/**
	 * Adds each request unless an equal item is already queued. The duplicate check also covers
	 * repeats within one call, because accepted items join the list at once. All inserts share one
	 * transaction, and an id of -1 throws before setTransactionSuccessful, so endTransaction does
	 * not commit. Returns the number of items added.
	 */
	public int enqueue(TransferRecord... requests) {
		synchronized (this.lock) {
			int result = 0;
			ClientApplication.getInstance().getStore().beginTransaction();
			try {
				for (TransferRecord request : requests) {
					QueueItem queueItem = new QueueItem(request);
					if (this.items.contains(queueItem)) {
						continue;
					}
					com.melvenia.ftpclientlibrary.QueueItem storedTransfer = new com.melvenia.ftpclientlibrary.QueueItem(0, this.items.size(),
							request.type.ordinal(), ItemState.WAITING.ordinal(),
							request.host, request.entry.getName(), request.entry.getType().ordinal(),
							request.entry.getModified(), request.entry.getSize(), request.path,
							request.site.getProtocol().getScheme(), request.site.getHost(), request.site.getPort(),
							request.site.getUsername(), request.site.getPassword(), request.site.getAccount(),
							request.site.isPassiveMode(), request.site.getSecurity().ordinal(),
							request.site.isForceShowHiddenFiles(), request.site.isForceList(), request.site.getTimeZone(),
							request.site.getCharacterEncoding(), request.site.isCompressTransfers(),
							request.site.getPrivateKey(), request.site.getDomain(),
							request.site.isPreserveFileModificationTime(),
							request.overwriteMode.ordinal(),
							request.site.isAuthFirst(), request.site.getProxyType(),
							request.site.getProxyHost(), request.site.getProxyPort(),
							request.site.getProxyUser(), request.site.getProxyPassword());
					queueItem.id = ClientApplication.getInstance().getStore().insertQueueItem(storedTransfer);
					if (queueItem.id == -1) {
						throw new RuntimeException();
					}
					this.items.add(queueItem);
					++result;
				}
				ClientApplication.getInstance().getStore().setTransactionSuccessful();
			} finally {
				ClientApplication.getInstance().getStore().endTransaction();
			}
			return result;
		}
	}
	
	/**
	 * Scans in queue order over items on the same connection. A FAILED item met before any WAITING
	 * one stops the search with null; ACTIVE, FINISHED and EXCLUDED items are passed over. For
	 * example, the order [FINISHED, FAILED, WAITING] gives null, while [WAITING, FAILED] gives the
	 * first item.
	 */
	QueueItem findWaitingItem(Site site) {
		synchronized (this.lock) {
			ConnectionKey connectionKey = new ConnectionKey(site);
			for (QueueItem queueItem : this.items) {
				if (!queueItem.getConnectionKey().equals(connectionKey)) {
					continue;
				}
				if (queueItem.getState().equals(ItemState.FAILED)) {
					return null;
				}
				if (queueItem.getState().equals(ItemState.WAITING)) {
					return queueItem;
				}
			}
			return null;
		}
	}
	
	/**
	 * Returns done/total only when exactly one item is neither FINISHED nor EXCLUDED and that item
	 * is ACTIVE with a limit set. Any WAITING or FAILED item, a second active item, or a null
	 * limit gives null, and so do no unfinished items at all and a zero limit.
	 */
	public Float getProgress() {
		synchronized (this.lock) {
			long done = 0, total = 0;
			boolean found = false;
			// Progress is only known while exactly one unfinished item is active
			for (QueueItem queueItem : this.items) {
				if (queueItem.getState().equals(ItemState.FINISHED) ||
						queueItem.getState().equals(ItemState.EXCLUDED)) {
					continue;
				}
				if (!queueItem.getState().equals(ItemState.ACTIVE)) {
					return null;
				}
				if (found) {
					return null;
				}
				// Passing false leaves the item's session counter untouched.
				Long[] counters = queueItem.takeCounters(false);
				if (counters[2] == null) {
					return null;
				}
				done = counters[0] + counters[1];
				total = counters[2];
				found = true;
			}
			// For example, progress 300 plus base 200 against limit 1000 gives 0.5.
			return (total > 0) ? Float.valueOf((float) done / total) : null;
		}
	}
	
	/**
	 * Moves each listed item that is present to the end, in the given order, and skips absent
	 * items. The order is saved even when nothing moved.
	 */
	void moveToEnd(QueueItem[] values) {
		synchronized (this.lock) {
			for (QueueItem value : values) {
				if (this.items.remove(value)) {
					this.items.add(value);
				}
			}
			saveOrder();
		}
	}
	
	void moveToFront(QueueItem[] values) {
		synchronized (this.lock) {
			// Walking backwards keeps the given order at the front. For [a, b] on [x, a, y, b], b
			// moves first giving [b, x, a, y], then a gives [a, b, x, y].
			for (int i = values.length - 1; i >= 0; i--) {
				if (this.items.remove(values[i])) {
					this.items.add(0, values[i]);
				}
			}
			saveOrder();
		}
	}
	
	/**
	 * A new array on each call, but it holds the same item objects.
	 */
	public QueueItem[] getItems() {
		synchronized (this.lock) {
			return this.items.toArray(new QueueItem[this.items.size()]);
		}
	}
	
	/**
	 * ACTIVE or absent items are set to null in the caller's array, so afterwards the array holds
	 * only the removed items. Deletions share one transaction, and the order is resaved only when
	 * something was removed.
	 */
	public int removeItems(QueueItem[] qualifiers) {
		synchronized (this.lock) {
			int result = 0;
			ClientApplication.getInstance().getStore().beginTransaction();
			try {
				for (int i = 0; i < qualifiers.length; i++) {
					if (qualifiers[i].getState().equals(ItemState.ACTIVE) ||
							!this.items.remove(qualifiers[i])) {
						qualifiers[i] = null;
						continue;
					}
					ClientApplication.getInstance().getStore().deleteQueueItem(qualifiers[i].id);
					++result;
				}
				ClientApplication.getInstance().getStore().setTransactionSuccessful();
			} finally {
				ClientApplication.getInstance().getStore().endTransaction();
			}
			if (result > 0) {
				saveOrder();
			}
			return result;
		}
	}
	
	/**
	 * Returns one site per connection that has a WAITING item and no ACTIVE item anywhere in the
	 * list. An ACTIVE item found later drops a key added earlier. Sites follow the order in which
	 * their first waiting item appears.
	 */
	Site[] getWaitingSites() {
		ArrayList<ConnectionKey> waitingConnectionKeys = new ArrayList<>();
		ArrayList<ConnectionKey> activeConnectionKeys = new ArrayList<>();
		synchronized (this.lock) {
			for (QueueItem queueItem : this.items) {
				ItemState state = queueItem.getState();
				ConnectionKey connectionKey = queueItem.getConnectionKey();
				if (state.equals(ItemState.ACTIVE) &&
						!activeConnectionKeys.contains(connectionKey)) {
					activeConnectionKeys.add(connectionKey);
					waitingConnectionKeys.remove(connectionKey);
				} else if (state.equals(ItemState.WAITING) &&
						!waitingConnectionKeys.contains(connectionKey) &&
						!activeConnectionKeys.contains(connectionKey)) {
					waitingConnectionKeys.add(connectionKey);
				}
			}
			Site[] result = new Site[waitingConnectionKeys.size()];
			for (int i = 0; i < waitingConnectionKeys.size(); i++) {
				result[i] = waitingConnectionKeys.get(i).getSession();
			}
			return result;
		}
	}
}
