/*
 * Holds one instance of each shared service for the process, built in onCreate and reached through
 * the static getInstance, plus a protocol table whose rows pair a scheme with its settings and,
 * through getProtocolActivity, a client class. Other code reads the settings, store and protocol
 * list through these getters, so they are valid only once onCreate has run. The non-final methods
 * near the end return fixed defaults or do nothing, and a subclass overrides them to change what
 * an edition offers. The cache helpers are static and work on the default cache directory without
 * needing the instance.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * The application: holds the process-wide singletons and the hooks an edition overrides.
 */
public abstract class ClientApplication extends Application {

	/**
	 * Set once in onCreate; null until the platform has created the application.
	 */
	private static ClientApplication instance;

	private byte[] randomKey;
	private Locale locale;
	private LogWriter tracker;
	private SiteDatabase store;
	private AppSettings settings;
	private FileEntry[] protocols;
	private MimeTypeResolver mimeTypes;
	private TransferQueue transferQueue;
	private WakeLockHolder sessionManager;
	private NotificationManager notificationHelper;

	public static ClientApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Sixteen fresh random bytes each time the process starts, so nothing that depends on this
		// key outlives the process.
		randomKey = new byte[16];
		new SecureRandom().nextBytes(randomKey);
		locale = Locale.getDefault();
		tracker = new LogWriter();
		store = new SiteDatabase();
		settings = new AppSettings(PreferenceManager.getDefaultSharedPreferences(this));
		// scheme, name, short name, default port, secure, user, account, private key, domain, URI scheme
		Object[][] table = {
				{"ftp", R.string.protocol_ftp, R.string.protocol_ftp_short, 21, false, true, true, false, false, "ftp"},
				{"ftps", R.string.protocol_ftps, R.string.protocol_ftps_short, 990, true, true, true, false, false, "ftps"},
				{"ftpse", R.string.protocol_ftpse, R.string.protocol_ftpse_short, 21, true, true, true, false, false, "ftpes"},
				{"sftp", R.string.protocol_sftp, R.string.protocol_sftp_short, 22, true, true, false, true, false, "sftp"},
				{"smb", R.string.protocol_smb, R.string.protocol_smb_short, 445, false, false, false, false, true, "smb"},
				{"webdav", R.string.protocol_webdav, R.string.protocol_webdav_short, 80, false, false, false, false, false, "http"},
				{"webdavs", R.string.protocol_webdavs, R.string.protocol_webdavs_short, 443, true, false, false, false, false, "https"},
		};
		// A protocol this edition lacks has no client class (SitesFragment then calls bindScreen).
		protocols = new FileEntry[table.length];
		// Each row is unpacked by position, so the casts must follow the column order of the table
		// above; a row holding a wrong type fails here with a ClassCastException while the
		// application starts. Calling getProtocolActivity here lets a subclass's override choose
		// the client class.
		for (int i = 0; i < table.length; i++) {
			Object[] row = table[i];
			protocols[i] = new FileEntry((String) row[0], (Integer) row[1], (Integer) row[2], getProtocolActivity((String) row[0]), (Integer) row[3],
					(Boolean) row[4], (Boolean) row[5], (Boolean) row[6], (Boolean) row[7], (Boolean) row[8], (String) row[9]);
		}
		mimeTypes = new MimeTypeResolver();
		sessionManager = new WakeLockHolder();
		notificationHelper = new NotificationManager();
	}

	public byte[] getRandomKey() {
		return randomKey;
	}

	public Locale getLocale() {
		return locale;
	}

	LogWriter getTracker() {
		return tracker;
	}

	public SiteDatabase getStore() {
		return store;
	}

	public AppSettings getSettings() {
		return settings;
	}

	public FileEntry[] getProtocols() {
		return protocols;
	}

	/**
	 * Finds a protocol by its id or by its URI scheme (e.g. "ftpes" finds "ftpse"); null if none.
	 */
	public FileEntry findProtocolByScheme(String scheme) {
		// The comparison ignores case and the first row in table order wins, so "FTP" finds the
		// ftp row.
		for (FileEntry protocol : protocols) {
			if (protocol.getName().equalsIgnoreCase(scheme) || protocol.getOwner().equalsIgnoreCase(scheme)) {
				return protocol;
			}
		}
		return null;
	}

	public FileEntry getDefaultProtocol() {
		// The first table row, ftp.
		return protocols[0];
	}

	public boolean hasProtocol(String scheme) {
		return scheme != null && findProtocolByScheme(scheme) != null;
	}

	MimeTypeResolver getTransferManager() {
		return mimeTypes;
	}

	MimeTypeResolver getMimeTypes() {
		return mimeTypes;
	}

	/**
	 * Created on first use: its constructor reads the store, which must be unlocked by then.
	 */
	synchronized TransferQueue getTransferQueue() {
		// The method is synchronized, so concurrent first calls still create only one queue.
		if (transferQueue == null) {
			transferQueue = new TransferQueue();
		}
		return transferQueue;
	}

	WakeLockHolder getWakeLockHolder() {
		return sessionManager;
	}

	public NotificationManager getNotificationHelper() {
		return notificationHelper;
	}

	public String getAppName() {
		return getString(R.string.app_name);
	}

	private PackageInfo getPackageInfo() {
		try {
			// The app's own package is queried, and the checked lookup failure is rethrown
			// unchecked.
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public String getVersionName() {
		return getPackageInfo().versionName;
	}

	public int getVersionCode() {
		return getPackageInfo().versionCode;
	}

	public static boolean isCacheEmpty() {
		// list() gives null when the directory does not exist, which counts as empty here.
		String[] names = new File(FileUtils.getDefaultCacheDir()).list();
		return names == null || names.length == 0;
	}

	public static void clearCache() {
		// Only the directory's contents are deleted; the cache directory itself stays.
		File[] files = new File(FileUtils.getDefaultCacheDir()).listFiles();
		if (files != null) {
			for (File file : files) {
				deleteRecursively(file);
			}
		}
	}

	private static void deleteRecursively(File file) {
		// Children go first because a directory must be empty before delete() can remove it;
		// listFiles() gives null for a plain file, which ends the recursion. A failed delete is
		// not reported.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}

	/**
	 * The client class that speaks a protocol; null for a protocol this edition lacks.
	 */
	public Class<? extends RemoteClient> getProtocolActivity(String protocol) {
		// Only three ids map to a class here; every other id gets null, which onCreate stores in
		// that protocol's row.
		if (protocol.equals("ftp")) {
			return PlainDataConnection.class;
		}
		if (protocol.equals("ftps")) {
			return SecureSocketConnection.class;
		}
		if (protocol.equals("ftpse")) {
			return SslFtpClient.class;
		}
		return null;
	}

	/**
	 * Resolves a site shortcut URI ("package:SiteName") to a stored site; null if none.
	 */
	public Site resolveFileSource(Uri uri) {
		// The scheme-specific part is the decoded text after the first colon, used as the site
		// name.
		return getStore().getSite(uri.getSchemeSpecificPart());
	}

	/**
	 * Edition hooks: these defaults allow everything, do nothing or report a basic edition, and a
	 * subclass overrides only what it needs.
	 */
	public boolean canOpenMain(MainActivity mainActivity) {
		return true;
	}

	public void bindMain(MainActivity mainActivity) {
	}

	public void bindAbout(AboutActivity aboutActivity) {
	}

	public void bindAppFragment(AppFragment appFragment) {
	}

	public void bindScreen(LocalBrowserFragment localBrowserFragment) {
	}

	public void bindScreen(SitesFragment sitesFragment) {
	}

	public void onMainResume(MainActivity mainActivity) {
	}

	public void onMainPause(MainActivity mainActivity) {
	}

	public void onMainStop(MainActivity mainActivity) {
	}

	public void onScreenResume(LocalBrowserFragment localBrowserFragment) {
	}

	public void onScreenStop(LocalBrowserFragment localBrowserFragment) {
	}

	public long getBuildTime() {
		return 0;
	}

	public boolean isPremium() {
		return false;
	}

	public String getProductName() {
		return getAppName();
	}

	/**
	 * Edition flag: whether the archive/extract/checksum tools are offered.
	 */
	public boolean isUnlocked() {
		return false;
	}

	public boolean canArchive(FtpEntry entry) {
		return false;
	}

	public boolean canExtract(FtpEntry entry) {
		return false;
	}
}
