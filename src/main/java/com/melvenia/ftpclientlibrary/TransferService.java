package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.melvenia.ftpclientlibrary.TransferQueue.FileStatus;
import com.melvenia.ftpclientlibrary.TransferQueue.ItemState;
import com.melvenia.ftpclientlibrary.TransferQueue.QueueItem;
import com.melvenia.ftpclientlibrary.TransferQueue.RemoteSource;
import com.melvenia.ftpclientlibrary.TransferQueue.TransferStep;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service that runs the queued file transfers on one worker thread per site and stops
 * itself as soon as all workers have finished. It stops at once if transfers are
 * disabled in the settings, so it is safe to start the service at any time.
 */
public final class TransferService extends Service {
	/**
	 * Handles every queued transfer for one site in turn, reusing one client connection between
	 * transfers.
	 */
	class TransferThread extends Thread {
		final Site site;
		RemoteClient client;
		QueueItem transfer;

		TransferThread(Site site) {
			super();
			this.site = site;
		}

		/**
		 * Network checks run before any client is created; a missing network or a non-WiFi network
		 * with WiFi-only set gives a non-recoverable error.
		 */
		private void connect(QueueItem transfer) throws CodedException {
			Site site = transfer.getSite();
			if (ClientApplication.getInstance().getSettings().isCheckNetworkState() && !FileUtils.isLocalHost(site.getHost())) {
				Integer networkType = FileUtils.getActiveNetworkType();
				if (networkType == null)
					throw new CodedException(false, R.string.no_network_connection_log);
				else if (networkType != ConnectivityManager.TYPE_WIFI && ClientApplication.getInstance().getSettings().isRequireWifi())
					throw new CodedException(false, R.string.no_wifi_connection_log);
			}

			try {
				client = (RemoteClient) site.getProtocol().getClientClass().newInstance();
			} catch (Exception e) {
				throw new CodedException(false, R.string.cannot_connect_log);
			}
			client.setListener(listener);

			setPhase(transfer, TransferStep.CONNECTING);
			try {
				client.connect(site);
			} catch (ConnectionLostException e) {
				// Connect failures are recoverable, so the run loop drops the client and
				// reconnects for the next attempt.
				throw new CodedException(true, R.string.cannot_connect_log);
			}
		}

		private void disconnect() {
			if (client != null) {
				client.disconnect();
				client = null;
			}
		}

		final LogListener listener = new LogListener() {
			@Override
			public void onLogEntry(LogEntry entry) {
				// A new client session resets the item's log and progress rather than appending to
				// it.
				if (transfer != null) {
					if (entry.getType().equals(LogEntry.Type.NEW_SESSION))
						transfer.clearLogs();
					else
						transfer.addLog(entry);
				}
				if (ClientApplication.getInstance().getSettings().isLogToFile())
					ClientApplication.getInstance().getTracker().writeEntry("B>", entry);
			}
		};

		/**
		 * Wait for {@code disconnect()} to finish and interrupt the thread. Unlike the built-in
		 * {@link Thread#stop} method, the client will be disconnected before the thread stops.
		 */
		void stopAndJoin() {
			Thread stop = new Thread(new Runnable() {
				@Override
				public void run() {
					disconnect();
				}
			});
			stop.start();

			try {
				stop.join();
			} catch (InterruptedException e) {
				throw new RuntimeException();
			}

			interrupt();
		}

		@Override
		public void run() {
			// Each transfer reuses an open client; it is cleared only after a recoverable error.
			client = null;
			TransferQueue queue = ClientApplication.getInstance().getTransferQueue();
			while ((!stopping) && ((transfer = queue.findWaitingItem(site)) != null)) {
				try {
					if (client == null) connect(transfer);
					else setStatus(transfer, ItemState.ACTIVE);
					runTransfer(transfer, client);
				} catch (CodedException e) {
					// Non-recoverable errors keep the connection because the server link itself is
					// still usable.
					if (e.isRecoverable()) disconnect();
					if (!stopping) {
						reportFailure(transfer, e.getCode(), e.getArgs());
						try {
							// The retry delay setting is in seconds; the item returns to WAITING
							// afterwards so findWaitingItem can pick it up again.
							Thread.sleep(ClientApplication.getInstance().getSettings().getRetryDelay() * 1000);
						} catch (InterruptedException ei) {}
						if (!stopping) setStatus(transfer, ItemState.WAITING);
					}
				}
				// If the service is stopping, put an unfinished transfer back to WAITING so that it can be restarted later
				if (stopping && !transfer.getState().equals(ItemState.FINISHED))
					setStatus(transfer, ItemState.WAITING);
			}
			disconnect();
			// Removing the worker may stop the whole service when this was the last worker.
			removeWorker((TransferThread) Thread.currentThread());
		}
	}

	private static final String stopAction = FileUtils.qualifyWithPackage("ACTION_STOP");
	private static final Object pauseLock = new Object();
	/**
	 * Static so the activity can query state through isRunning and isPaused without binding.
	 */
	private static boolean running, paused;
	private final ArrayList<TransferThread> workers = new ArrayList<>();
	private long startTime;
	private Timer timer;
	/**
	 * Set only in onDestroy; workers read it to end loops and make progress callbacks abort
	 * transfers.
	 */
	private volatile boolean stopping;

	private void addWorker(TransferThread thread) {
		// Starting inside the lock keeps a fast-finishing thread from removing itself before it is
		// added.
		synchronized (workers) {
			workers.add(thread);
			thread.start();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Marks the queue item as failed and sends out a status update.
	 * @param transfer the transfer that failed
	 * @param errorCode the error message resource
	 * @param errorArgs the error arguments to be used in the message resource (optional)
	 */
	private void reportFailure(QueueItem transfer, int errorCode, Object... errorArgs) {
		transfer.setState(ItemState.FAILED);
		transfer.setError(errorCode, errorArgs);
		sendBroadcastUpdate();
	}

	private void setPhase(QueueItem transfer, TransferStep phase) {
		transfer.setState(ItemState.ACTIVE);
		transfer.setStep(phase);
		sendBroadcastUpdate();
	}

	private void setStatus(QueueItem transfer, ItemState status) {
		transfer.setState(status);
		sendBroadcastUpdate();
	}

	/**
	 * Runs a queued transfer. The file listing is built first unless the transfer
	 * already holds one from an earlier attempt.
	 */
	private void runTransfer(QueueItem transfer, RemoteClient client) throws CodedException {
		// A listing kept from an earlier attempt is reused so that per-file states stay valid and
		// finished files are skipped.
		FtpEntryList listing;
		if (transfer.getListing() != null) listing = transfer.getListing();
		else {
			listing = new FtpEntryList();
			if (transfer.getConnection().isDirectory()) {
				setPhase(transfer, TransferStep.FINDING_FILES);
				prepareListing(transfer, client, listing.addCopy(transfer.getConnection()));
			} else {
				listing.addEntry(transfer.getConnection());
				transfer.setLimit(transfer.getConnection().getSize());
			}
			transfer.setListing(listing);
		}

		setPhase(transfer, TransferStep.TRANSFERRING);
		// Total size is recalculated from the full listing after it is built or reused.
		transfer.setLimit(DirectoryStats.calculate(listing).getTotalSize());
		for (FtpEntry entry : listing.getEntries())
			if (entry.isDirectory()) dispatchDirectory(transfer, client, listing);
			else dispatchEntry(transfer, client, entry);
		setStatus(transfer, ItemState.FINISHED);
	}

	private void dispatchEntry(QueueItem transfer, RemoteClient client, FtpEntry entry)
		throws CodedException {
		switch (transfer.getType()) {
			case DOWNLOAD:
				downloadFile(transfer, client, entry,
					transfer.getHost(), transfer.getPath());
				break;
			case UPLOAD:
				uploadFile(transfer, client, entry,
					transfer.getHost(), transfer.getPath());
				break;
		}
	}

	private void downloadFile(final QueueItem transfer, RemoteClient client,
		FtpEntry entry, String remoteRoot, String localRoot) throws CodedException {
		long offset = 0L;
		String remotePath = FileUtils.joinPath(remoteRoot, entry.getName());
		String localPath = FileUtils.joinPath(localRoot, entry.getName());
		// Server-supplied names with separators or dot entries could write outside the target
		// directory, so they are rejected.
		if (!isSingleName(entry.getName()))
			throw new CodedException(false, R.string.cannot_open_target_file_log_s, localPath);

		// File state is keyed by local path for downloads and by remote path for uploads.
		if (transfer.getFileStatus(localPath).equals(FileStatus.COMPLETED)) {
			// File was completed in an earlier attempt; only count it towards the progress
			if (entry.getSize() != null) transfer.addBaseBytes(entry.getSize());
			return;
		} else if (transfer.getFileStatus(localPath).equals(FileStatus.STARTED)) {
			// Resume from the size of the partly downloaded local file
			FtpEntry localEntry = FileUtils.getFileEntry(localPath);
			if (localEntry != null) {
				// Resumes only when the partial file is not larger than the remote one; otherwise
				// it downloads from the start and overwrites.
				if (localEntry.getSize() != null && entry.getSize() != null
					&& localEntry.getSize() <= entry.getSize()
					&& client.canResume(remotePath)) {
					offset = localEntry.getSize();
					transfer.addBaseBytes(offset);
				}
			}
		} else if ((offset = applyPolicy(transfer, client, remotePath, entry, FileUtils.getFileEntry(localPath))) < 0L)
			return;

		boolean append = offset > 0L;
		FileOutputStream out;
		try {
			out = FileUtils.openOutputStream2(localPath, append);
		} catch (FileNotFoundException e) {
			throw new CodedException(false, R.string.cannot_open_target_file_log_s, localPath);
		}
		try {
			transfer.markPending(localPath);
			try {
				boolean success = client.download(remotePath, out, offset,
					new RemoteClient.ProgressCallback() {
						@Override
						public boolean onProgress(long bytesTransferred) {
							// Blocks the worker inside the transfer until a resume request calls
							// notifyAll on pauseLock.
							// Wait if service is paused
							try {
								synchronized (pauseLock) {
									while (paused) pauseLock.wait();
								}
							}
							catch (InterruptedException ignored) { }
							transfer.addProgress(bytesTransferred);
							// Returning false asks the client to abort once the service is
							// stopping.
							return !stopping;
						}
					});
				if (!success)
					throw new CodedException(false, R.string.cannot_download_file_log_s, remotePath);
			} catch (ConnectionLostException e) {
				throw new CodedException(true, R.string.cannot_download_file_log_s, remotePath);
			}

			if (transfer.getSite().isPreserveFileModificationTime() && entry.getModified() != null)
				FileUtils.setLastModified2(localPath, entry.getModified());
			transfer.markCompleted(localPath);
		} finally {
			try {
				out.close();
			} catch (IOException ignore) {}
		}
	}

	/**
	 * Fills the listing with the contents of the transfer's root directory,
	 * read from the server for downloads and from local storage for uploads.
	 * @throws CodedException if the transfer is stopped or a directory cannot be read
	 */
	private void prepareListing(QueueItem transfer, RemoteClient client,
		FtpEntryList listing) throws CodedException {
		if (transfer.getType() == RemoteSource.DOWNLOAD)
			listRemote(client, listing,
				FileUtils.joinPath(transfer.getHost(), transfer.getConnection().getName()));
		else
			listLocal(listing,
				FileUtils.joinPath(transfer.getHost(), transfer.getConnection().getName()));
	}

	/**
	 * Downloads all the files and subdirectories in the listing to
	 * {@code localRoot}.
	 * @throws CodedException if the transfer is stopped or fails
	 */
	private void downloadDirectory(QueueItem transfer,
		RemoteClient client, FtpEntryList listing, String remotePath, String localRoot)
		throws CodedException {
		// A CodedException with no arguments is how a stop unwinds the recursion.
		if (stopping) throw new CodedException();
		for (FtpEntry entry : listing.getEntries()) {
			if (entry.isDirectory()) {
				// Make sure local directory exists
				String localPath = FileUtils.joinPath(localRoot, entry.getName());
				if (!isSingleName(entry.getName()))
					throw new CodedException(false, R.string.cannot_create_local_directory_log_s, localPath);
				File localDir = new File(localPath);
				// The isDirectory check accepts a directory that already existed.
				if (!FileUtils.ensureDirectory(localDir) && !localDir.isDirectory())
					throw new CodedException(false, R.string.cannot_create_local_directory_log_s, localPath);

				downloadDirectory(transfer, client,  (FtpEntryList) entry,
					FileUtils.joinPath(remotePath, entry.getName()), localPath);

				// The modified time is set after the contents are written, since writing children
				// would change it again.
				if (transfer.getSite().isPreserveFileModificationTime() && entry.getModified() != null)
					FileUtils.setLastModified2(localPath, entry.getModified());
			}
			else
				downloadFile(transfer, client, entry, remotePath, localRoot);
		}
	}

	/**
	 * Checks that a name received from the server denotes a single entry inside its
	 * parent directory.
	 */
	private static boolean isSingleName(String name) {
		return name != null && !name.equals(".") && !name.equals("..")
			&& name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
	}

	/**
	 * Applies the item's conflict policy to a target that existed before the item started it.
	 * Returns the offset to resume from, or -1 when the target is kept (its size counts as done).
	 */
	private static long applyPolicy(QueueItem transfer, RemoteClient client, String remotePath,
		FtpEntry source, FtpEntry target) {
		ConflictPolicy policy = transfer.getPolicy();
		if (target == null || policy == ConflictPolicy.REPLACE)
			return 0L;
		if (policy == ConflictPolicy.REPLACE_IF_OLDER && source.getModified() != null
			&& target.getModified() != null && source.getModified() > target.getModified())
			return 0L;
		long offset = -1L;
		// A target that cannot be resumed is replaced, as a started file is.
		if (policy == ConflictPolicy.RESUME_IF_SMALLER && source.getSize() != null
			&& target.getSize() != null && target.getSize() < source.getSize())
			offset = client.canResume(remotePath) ? target.getSize() : 0L;
		transfer.addBaseBytes(offset >= 0L ? offset : source.getSize() != null ? source.getSize() : 0L);
		return offset;
	}

	private static FtpEntry findRemoteEntry(RemoteClient client, final String remotePath)
		throws CodedException {
		FtpEntry[] entries;
		try {
			entries = client.listFiles(FileUtils.getParentPath(remotePath), new EntryFilter() {
				@Override
				public boolean accept(FtpEntry entry) {
					return entry.getName().equals(FileUtils.getFileName(remotePath));
				}
			});
		} catch (ConnectionLostException e) {
			throw new CodedException(true, R.string.connection_error_log);
		}
		return entries != null && entries.length == 1 ? entries[0] : null;
	}

	/**
	 * Builds a tree in which each directory entry is added as its own nested listing, filled
	 * recursively.
	 */
	private void listRemote(RemoteClient client, FtpEntryList listing, String remotePath)
		throws CodedException {
		if (stopping) throw new CodedException();
		FtpEntry[] dirEntries;
		try {
			dirEntries = client.listFiles(remotePath, null);
		} catch (ConnectionLostException e) {
			throw new CodedException(true, R.string.cannot_read_remote_directory_log_s, remotePath);
		}
		if (dirEntries == null)
			throw new CodedException(false, R.string.cannot_read_remote_directory_log_s, remotePath);

		for (FtpEntry entry : dirEntries) {
			if (entry.isDirectory())
				listRemote(client, listing.addCopy(entry), FileUtils.joinPath(remotePath, entry.getName()));
			else
				listing.addEntry(entry);
		}
	}

	private void listLocal(FtpEntryList listing, String localPath)
		throws CodedException {
		if (stopping) throw new CodedException();
		FtpEntry[] dirEntries = FileUtils.listFiles2(localPath);
		if (dirEntries == null)
			throw new CodedException(true, R.string.cannot_read_local_directory_log_s, localPath);

		for (FtpEntry entry : dirEntries) {
			if (entry.isDirectory())
				listLocal(listing.addCopy(entry), FileUtils.joinPath(localPath, entry.getName()));
			else
				listing.addEntry(entry);
		}
	}

	public static boolean isPaused() { return paused; }

	private void removeWorker(TransferThread thread) {
		// During onDestroy the worker list is cleared by the service itself, so workers do not
		// remove themselves.
		if (!stopping) {
			synchronized (workers) {
				if (stopping) return;
				workers.remove(thread);
				if (workers.size() == 0) {
					// Stop service when worker queue is empty
					stopSelf();
					// The timer is cancelled so notification updates do not restart the foreground
					// notification after stopping.
					timer.cancel();

					showFinishedNotification();
				}
			}
		}
	}

	/**
	 * Uploads a single file from {@code localRoot} to {@code remoteRoot}, resuming
	 * a started upload where possible.
	 * @throws CodedException on client exception
	 */
	private void uploadFile(final QueueItem transfer, RemoteClient client,
		FtpEntry entry, String localRoot, String remoteRoot) throws CodedException {
		long offset = 0L;
		String remotePath = FileUtils.joinPath(remoteRoot, entry.getName());

		// Completed files from an earlier attempt only count towards the progress.
		if (transfer.getFileStatus(remotePath).equals(FileStatus.COMPLETED)) {
			if (entry.getSize() != null) transfer.addBaseBytes(entry.getSize());
			return;
		} else if (transfer.getFileStatus(remotePath).equals(FileStatus.STARTED)) {
			Long serverSize;
			try {
				serverSize = client.getSize(remotePath);
			} catch (ConnectionLostException e) {
				throw new CodedException(true, R.string.connection_error_log);
			}
			// Resumes from the server-side size only if it does not exceed the local file size.
			if (serverSize != null && entry.getSize() != null
				&& serverSize <= entry.getSize()
				&& client.canResume(remotePath)) {
				offset = serverSize;
				transfer.addBaseBytes(offset);
			}
		} else if (transfer.getPolicy() != ConflictPolicy.REPLACE
			&& (offset = applyPolicy(transfer, client, remotePath, entry, findRemoteEntry(client, remotePath))) < 0L)
			return;

		String localPath = FileUtils.joinPath(localRoot, entry.getName());
		FileInputStream inputStream;
		try {
			inputStream = FileUtils.openInputStream(localPath);
		} catch (FileNotFoundException e) {
			throw new CodedException(false, R.string.cannot_open_source_file_log_s, localPath);
		}
		try {
			if (offset > 0)
				try {
					long skipped = inputStream.skip(offset);
					// If fewer bytes are skipped, the upload restarts from the position actually
					// reached so the stream and offset stay in step.
					if (skipped != offset)
						offset = skipped;
				} catch (IOException e) {
					throw new CodedException(false, R.string.connection_error_log);
				}

			transfer.markPending(remotePath);
			try {
				boolean success = client.upload(inputStream, remotePath, offset, entry.getSize(),
					entry.getModified(), new RemoteClient.ProgressCallback() {
						@Override
						public boolean onProgress(long bytesTransferred) {
							// Wait if service is paused
							try {
								synchronized (pauseLock) {
									while (paused) pauseLock.wait();
								}
							}
							catch (InterruptedException ignored) { }
							transfer.addProgress(bytesTransferred);
							return !stopping;
						}
					});
				if (!success)
					throw new CodedException(false, R.string.cannot_upload_file_log_s, localPath);
			} catch (ConnectionLostException e) {
				throw new CodedException(true,  R.string.cannot_upload_file_log_s, localPath);
			}

			// Timestamps are copied only where the client can set them, after the upload finishes.
			if (transfer.getSite().isPreserveFileModificationTime() && client.supportsModifiedTime() && entry.getModified() != null)
				try {
					client.setFileModifiedTime(remotePath, entry.getModified());
				} catch (ConnectionLostException e) {
					throw new CodedException(true, R.string.connection_error_log);
				}
			transfer.markCompleted(remotePath);
		} finally {
			try {
				inputStream.close();
			} catch (IOException ignore) {}
		}
	}

	private void dispatchDirectory(QueueItem transfer, RemoteClient client, FtpEntryList listing)
		throws CodedException {
		switch (transfer.getType()) {
			case DOWNLOAD:
				downloadDirectory(transfer, client, listing,
					transfer.getHost(), transfer.getPath());
				break;
			case UPLOAD:
				uploadDirectory(transfer, client, listing,
					transfer.getHost(), transfer.getPath());
				break;
		}
	}

	/**
	 * Uploads all files and subdirectories in the listing to {@code remoteRoot}.
	 * @param localRoot local source path
	 * @param remoteRoot remote target path
	 * @throws CodedException if the transfer is stopped or fails
	 */
	private void uploadDirectory(QueueItem transfer,
		RemoteClient client, FtpEntryList listing, String localRoot, String remoteRoot)
		throws CodedException {
		if (stopping) throw new CodedException();
		for (FtpEntry entry : listing.getEntries()) {
			if (entry.isDirectory()) {
				String remotePath = FileUtils.joinPath(remoteRoot, entry.getName());
				try {
					boolean success = client.changeDirectory(remotePath);
					// Creating it may fail because the directory already exists
					if ((!success) && !client.makeDirectory(remotePath))
						throw new CodedException(false, R.string.cannot_create_remote_directory_log_s, remotePath);
				} catch (ConnectionLostException e) {
					throw new CodedException(true, R.string.cannot_create_remote_directory_log_s, remotePath);
				}

				uploadDirectory(transfer, client, (FtpEntryList) entry,
					FileUtils.joinPath(localRoot, entry.getName()), remotePath);

				if (transfer.getSite().isPreserveFileModificationTime() && client.supportsModifiedTime() && entry.getModified() != null)
					try {
						client.setDirectoryModifiedTime(remotePath, entry.getModified());
					} catch (ConnectionLostException e) {
						throw new CodedException(true, R.string.connection_error_log);
					}
			}
			else
				uploadFile(transfer, client, entry, localRoot, remoteRoot);
		}
	}

	public static boolean isRunning() { return running; }

	/**
	 * Send a broadcast with the information that the status of the transfer queue has changed.
	 */
	private void sendBroadcastUpdate() {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(IntentKeys.actionBroadcast));
	}

	@SuppressLint("InlinedApi")
	private void showFinishedNotification() {
		ClientApplication.getInstance().getNotificationHelper().showNotification(R.drawable.ic_stat_svcnotify,
			new Intent(this, MainActivity.class).setAction(IntentKeys.actionFocus),
			null, getString(R.string.transfer_service_finished),
			"", null, true, System.currentTimeMillis(), true);
	}

	private void updateNotification() {
		NotificationCompat.Action[] commands = new NotificationCompat.Action[2];
		commands[0] = new NotificationCompat.Action(R.drawable.ic_action_stop_holo_dark,
			getString(R.string.stop), PendingIntent.getService(this, 0,
			new Intent(this, TransferService.class).setAction(stopAction),
			PendingIntent.FLAG_UPDATE_CURRENT));
		if (paused) commands[1] = new NotificationCompat.Action(R.drawable.ic_action_resume_holo_dark,
			getString(R.string.resume), PendingIntent.getService(this, 0,
			new Intent(this, TransferService.class).setAction(IntentKeys.actionResume),
			PendingIntent.FLAG_UPDATE_CURRENT));
		else commands[1] = new NotificationCompat.Action(R.drawable.ic_action_pause_holo_dark,
			getString(R.string.pause), PendingIntent.getService(this, 0,
			new Intent(this, TransferService.class).setAction(IntentKeys.actionPause),
			PendingIntent.FLAG_UPDATE_CURRENT));

		// Progress is left out when transfers are disabled.
		Float progress = ClientApplication.getInstance().getSettings().isChallengeVerified() ?
			ClientApplication.getInstance().getTransferQueue().getProgress() : null;
		// Keeps the first start time so the notification time does not change on each update.
		if (startTime == 0) startTime = System.currentTimeMillis();
		// Called every five seconds by the timer and on pause or resume; repeat calls replace the
		// same foreground notification.
		startForeground(R.drawable.ic_stat_svcnotify,
			ClientApplication.getInstance().getNotificationHelper().buildNotification(R.drawable.ic_stat_svcnotify,
				new Intent(this, MainActivity.class).setAction(IntentKeys.actionFocus),
				commands, getString(paused ? R.string.transfer_service_paused
					: R.string.transfer_service_active),
				"", progress, false, startTime));
	}

	@Override
	public void onCreate() {
		stopping = false;
		updateNotification();

		ClientApplication.getInstance().getWakeLockHolder().acquire();

		running = true;
		paused = false;
		sendBroadcastUpdate();
	}

	@Override
	public void onDestroy() {
		// Cancelled first so no timer tick calls startForeground after the service is destroyed.
		if (timer != null) timer.cancel();

		// Set before stopping the workers so none of them puts itself back into the retry cycle.
		stopping = true;

		ClientApplication.getInstance().getWakeLockHolder().release();

		ArrayList<TransferThread> stoppingWorkers;
		synchronized (workers) {
			stoppingWorkers = new ArrayList<>(workers);
			workers.clear();
		}
		// Each worker is disconnected and then joined, outside the lock, so onDestroy returns only
		// after all threads have ended.
		for (TransferThread worker : stoppingWorkers) {
			// Disconnect this client
			worker.stopAndJoin();
			try {
				worker.join();
			} catch(InterruptedException e) {
				throw new RuntimeException();
			}
		}

		running = false;
		paused = false;
		sendBroadcastUpdate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Stop, pause and resume requests from the notification
		if (intent != null && intent.getAction() != null) {
			// Stop only requests stopSelf; the actual work shutdown happens in onDestroy.
			if (intent.getAction().equals(stopAction)) {
				stopSelf();
				return START_STICKY;
			}
			if (intent.getAction().equals(IntentKeys.actionPause)) {
				synchronized (pauseLock) {
					// Setting the flag under the lock matches the notifyAll on resume, so a
					// waiting worker does not miss the wake-up.
					paused = true;
				}
				updateNotification();
				sendBroadcastUpdate();
				return START_STICKY;
			}
			if (intent.getAction().equals(IntentKeys.actionResume)) {
				synchronized (pauseLock) {
					paused = false;
					pauseLock.notifyAll();
				}
				updateNotification();
				sendBroadcastUpdate();
				return START_STICKY;
			}
		}

		// Any other start request, including one with no intent, checks the enabled setting and
		// then starts workers.
		if (!ClientApplication.getInstance().getSettings().isChallengeVerified())
			// Stop service at once if transfers are not enabled in settings
			stopSelf();
		else {
			// One timer for the service's life, made before the first worker can end and cancel it.
			if (timer == null) {
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						updateNotification();
					}
				}, 5000, 5000);
			}

			// Start one thread per site
			Site[] sites = ClientApplication.getInstance().getTransferQueue().getWaitingSites();
			// Every start command adds one more worker for each site in the queue.
			for (Site site : sites) addWorker(new TransferThread(site));
		}
		return START_STICKY;
	}
}
