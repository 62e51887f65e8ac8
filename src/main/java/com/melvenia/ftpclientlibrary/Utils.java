/*
 * Static helpers for a file-transfer client: path and filename string handling, local file
 * operations that turn boolean failures into IOException, display formatting of sizes, durations,
 * dates and transfer progress, theme and resource lookups, toasts, and range selection in lists.
 * Many methods reach shared application state through App.instance(), such as resources, the
 * settings manager and the file type manager, so they need the application object to exist.
 * formatTransferInfo chains calcBps, formatSize, formatDuration and formatString, and the last of
 * these resolves its template through getString. updateLocale changes the JVM default locale,
 * which the Locale.getDefault() formatting in formatSize and formatSizeBytes picks up on later
 * calls.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.IDN;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Lint's RtlHardcoded check is suppressed because setViewTooltip uses absolute Gravity.LEFT and
 * Gravity.RIGHT, with offsets measured from the screen's left and right edges.
 */
@SuppressLint("RtlHardcoded")
public final class Utils {
	/*- Constants -*/

	public static final char CR = '\r';
	public static final char LF = '\n';
	public static final String CRLF = "\r\n";
	public static final String LF_STR = "\n";

	public static final String SPACE = " ";
	public static final String UTC = "UTC";
	public static final String UTF_8 = "UTF-8";
	public static final String ISO_8859_1 = "ISO-8859-1";

	/**
	 * Unix permission bits, matching octal modes: each group of three is execute, write and read
	 * with read highest, so owner rw- is 256 + 128 = 384 (octal 0600) and world r-x is 4 + 1 = 5.
	 */
	public static final int MODE_WORLD_EXECUTE = 1;
	public static final int MODE_WORLD_WRITE = 2;
	public static final int MODE_WORLD_READ = 4;
	public static final int MODE_GROUP_EXECUTE = 8;
	public static final int MODE_GROUP_WRITE = 16;
	public static final int MODE_GROUP_READ = 32;
	public static final int MODE_OWNER_EXECUTE = 64;
	public static final int MODE_OWNER_WRITE = 128;
	public static final int MODE_OWNER_READ = 256;

	public static final int MODE_STICKY = 512;

	public static final int MODE_SETGID = 1024;
	public static final int MODE_SETUID = 2048;

	/**
	 * 0xfff = 4095 covers all twelve bits above: nine permission bits plus sticky, setgid and
	 * setuid.
	 */
	public static final int MODE_PERMISSION_MASK = 0xfff;

	/*- Static Variables -*/

	private static final Pattern CONTENT_TYPE_PATTERN = Pattern.compile("^[a-zA-Z0-9][a-zA-Z0-9!#$&^_\\-.+]*/[a-zA-Z0-9][a-zA-Z0-9!#$&^_\\-.+]*$");

	/**
	 * Listener that does nothing, for places where a dialog needs a listener object but no action
	 * is wanted.
	 */
	public static final DialogInterface.OnClickListener NULL_CLICK_LISTENER = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	/*- Constructor -*/

	private Utils() {
	}

	/*- Public Methods -*/

	public static long calcBps(long bytes, long ms) {
		// Bytes per second: 5000 bytes in 2500 ms gives 5000 / 2500 * 1000 = 2000. Callers must
		// pass ms > 0, and formatTransferInfo only calls this when the elapsed time is positive.
		return Math.round((double) bytes / ms * 1000);
	}

	public static String changeFilenameExtension(String filename, String extension) {
		String oldExtension = extractFilenameExtension(filename);
		// Expects the filename to contain a dot. The old extension and its dot are cut off, so the
		// new extension must bring its own dot: "a.txt" with ".md" gives "a.md".
		return filename.substring(0, filename.length() - oldExtension.length() - 1) + extension;
	}

	public static int compare(int lhs, int rhs) {
		return lhs - rhs;
	}

	public static String concatPaths(String path1, String path2) {
		// Only one leading slash is stripped, so "/a" + "/b" gives "/a/b". A path2 that is empty
		// after stripping returns path1 unchanged, with no slash added.
		if (path2.startsWith("/")) path2 = path2.substring(1);

		if (path2.equals("")) {
			return path1;
		} else {
			return ensurePathEndsWithSlash(path1) + path2;
		}
	}

	public static void copyFile(String filenameFrom, String filenameTo) throws IOException {
		// Nested try blocks close each stream even when opening or copying with the other fails.
		// The target is truncated, not appended to.
		InputStream in = new FileInputStream(filenameFrom);
		try {
			OutputStream out = new FileOutputStream(filenameTo, false);
			try {
				copyStream(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		// For a non-empty buffer, read returns at least one byte or -1, so the loop runs until end
		// of stream. Neither stream is closed here; the caller owns both.
		byte[] buf = new byte[16 * 1024];

		int read;
		while ((read = in.read(buf)) > 0) {
			out.write(buf, 0, read);
		}
	}

	public static boolean createFile(String filename) {
		OutputStream out;

		try {
			// Opening a FileOutputStream creates the file, or truncates an existing one to zero
			// length. The method returns false when the file can't be opened or closed.
			out = new FileOutputStream(filename);
		} catch (FileNotFoundException ex) {
			return false;
		}

		try {
			out.close();
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	public static String decodeHostname(String hostname) throws UnknownHostException {
		return decodeIdn(hostname);
	}

	public static String decodeIdn(String hostname) throws UnknownHostException {
		try {
			// IDN.toASCII converts Unicode labels to their ASCII form. Invalid input raises
			// IllegalArgumentException, which is mapped to UnknownHostException so callers handle
			// it like a failed lookup.
			return IDN.toASCII(hostname);
		} catch (IllegalArgumentException ex) {
			throw new UnknownHostException();
		}
	}

	public static String ensurePathEndsWithSlash(String path) {
		if (!path.endsWith("/")) {
			path = path + "/";
		}

		return path;
	}

	public static String extractFilename(String path) {
		int index = path.lastIndexOf("/");
		// "/a/b.txt" gives "b.txt", "/a/" gives "", and a string without a slash comes back whole.
		return (index == -1) ? path : path.substring(index + 1);
	}

	public static String extractFilenameBase(String filename) {
		// Works on the whole string, so pass a bare filename: "a.tar.gz" gives "a.tar" here and
		// "gz" from extractFilenameExtension.
		int index = filename.lastIndexOf(".");
		if (index != -1) {
			filename = filename.substring(0, index);
		}
		return filename;
	}

	public static String extractFilenameExtension(String filename) {
		int index = filename.lastIndexOf(".");
		return (index == -1) ? "" : filename.substring(index + 1);
	}

	@Nullable
	public static String extractPath(String absolutePath) {
		// "/" and relative paths have no parent and give null. Otherwise "/a/b" gives "/a", "/a"
		// gives "/", and "/a/" gives "/a".
		if (absolutePath.equals("/") || !absolutePath.startsWith("/")) {
			return null;
		}

		int index = absolutePath.lastIndexOf("/");
		if (index == -1) {
			return null;
		}

		String parentPath = (index == 0) ? "/" : absolutePath.substring(0, index);

		return parentPath;
	}

	public static String formatDate(long milliseconds) {
		Date date = new Date(milliseconds);

		// Uses the date format from the device's user settings via the application context.
		return DateFormat.getDateFormat(App.instance()).format(date);
	}

	public static String formatDateTime(long milliseconds) {
		Date date = new Date(milliseconds);

		return DateFormat.getDateFormat(App.instance()).format(date) + " " + DateFormat.getTimeFormat(App.instance()).format(date);
	}

	public static String formatDirectoryItemInfo(DirectoryItem item) {
		String itemInfo;

		// A file with neither date nor size gets the no-info text. Otherwise the time, or an
		// unknown-time text, comes first, and only files add ", " plus a size or unknown-size
		// text. Directories show only the time.
		if (item.isFile() && item.getLastModified() == null && item.getSize() == null) {
			itemInfo = getString(R.string.no_info);
		} else {
			if (item.getLastModified() != null) {
				itemInfo = formatDateTime(item.getLastModified());
			} else {
				itemInfo = getString(R.string.unknown_time);
			}

			if (item.isFile()) {
				itemInfo += ", ";

				if (item.getSize() != null) {
					itemInfo += formatSizeUser(item.getSize());
				} else {
					itemInfo += getString(R.string.unknown_size);
				}
			}
		}

		return itemInfo;
	}

	public static String formatDuration(long seconds) {
		// Rounds to whole minutes first: 29 s gives 0 min ("< 1 min"), 540 s gives 9 min ("9
		// min"), and 3700 s gives 62 min, split into 1 h and 2 min.
		long minutes = Math.round((double) seconds / 60);
		long hours = minutes / 60;
		minutes -= hours * 60;

		if (hours == 0 && minutes == 0) return "< 1 min";
		if (hours == 0 && minutes < 10) return minutes + " min";

		// From 10 minutes up, minutes round to the nearest 5: 57 min gives 55 ("55 min"), 59 min
		// gives 60, which carries into the hour ("1 h"), and 1 h 2 min gives "1 h".
		minutes = Math.round((double) minutes / 5) * 5;
		if (minutes == 60) {
			minutes = 0;
			++hours;
		}

		if (hours == 0) return minutes + " min";
		// Exactly 24 h with no minutes is still shown as "24 h"; anything longer becomes "> 24 h".
		if (hours < 24 || (hours == 24 && minutes <= 0)) return (minutes == 0) ? hours + " h" : hours + " h " + minutes + " min";
		return "> 24 h";
	}

	public static String formatServerInfo(Site site) {
		StringBuilder sb = new StringBuilder();

		// Result looks like user@host:port (protocol short name), with the "user@" part left out
		// when the user is empty.
		sb.append(site.getUser().equals("") ? "" : site.getUser() + "@");
		sb.append(site.getHost())
				.append(":").append(site.getPort())
				.append(" (").append(site.getProtocol().getShortName()).append(")");

		return sb.toString();
	}

	public static String formatSize(long bytes) {
		long B = bytes;
		long KB = 1024;
		long MB = 1024 * 1024;
		// 1000 to 1023 bytes already switch to KB (1000 gives "0.98 KB"). The threshold 10*KB -
		// 10*KB/2000.0 = 10234.88 makes 10234 give "9.99 KB" and 10235 give "10.0 KB". GB is
		// computed in int and still fits (1073741824).
		long GB = 1024 * 1024 * 1024;

		// Each unit switches just below the next power of ten so the rounded value never needs an extra digit
		if (B < 1000) return formatSizeBytes(B);
		else if (B < 10 * KB - 10 * KB / 2000.0) return String.format(Locale.getDefault(), "%,.2f KB", (double) B / KB);
		else if (B < 100 * KB - 100 * KB / 2000.0) return String.format(Locale.getDefault(), "%,.1f KB", (double) B / KB);
		else if (B < 1000 * KB - 1000 * KB / 2000.0) return String.format(Locale.getDefault(), "%,.0f KB", (double) B / KB);
		else if (B < 10 * MB - 10 * MB / 2000.0) return String.format(Locale.getDefault(), "%,.2f MB", (double) B / MB);
		else if (B < 100 * MB - 100 * MB / 2000.0) return String.format(Locale.getDefault(), "%,.1f MB", (double) B / MB);
		else if (B < 1000 * MB - 1000 * MB / 2000.0) return String.format(Locale.getDefault(), "%,.0f MB", (double) B / MB);
		else if (B < 10 * GB - 10 * GB / 2000.0) return String.format(Locale.getDefault(), "%,.2f GB", (double) B / GB);
		else if (B < 100 * GB - 100 * GB / 2000.0) return String.format(Locale.getDefault(), "%,.1f GB", (double) B / GB);
		else  return String.format(Locale.US, "%,.0f GB", (double) B / GB);
	}

	public static String formatSizeBytes(long bytes) {
		// The grouping separator follows the default locale, so 1234 gives "1,234 B" in a US
		// locale.
		return String.format(Locale.getDefault(), "%,d B", bytes);
	}

	public static String formatSizeUser(long bytes) {
		// The user setting picks exact byte counts or the scaled units of formatSize.
		return App.instance().getSettingsManager().getDisplaySizesInBytes() ? formatSizeBytes(bytes) : formatSize(bytes);
	}

	public static String formatString(int id, Object... parameters) {
		return String.format(getString(id), parameters);
	}

	public static String formatTransferInfo(long timeStarted, Long totalBytes, long bytesTransferred,
											long bytesSkipped, long bytesSinceLastUpdate)
	{
		// Skipped bytes count as done for progress and remaining time, but the average speed uses
		// only bytesTransferred. Example: total 10,000,000, transferred 2,000,000 and skipped
		// 1,000,000 in 4000 ms gives 500,000 B/s and 7,000,000 / 500,000 = 14 s, shown as "< 1
		// min".
		long elapsedMs = System.currentTimeMillis() - timeStarted;

		Long averageBps;
		if (elapsedMs > 0) {
			averageBps = calcBps(bytesTransferred, elapsedMs);
		} else {
			averageBps = null;
		}

		Long remainingSeconds;
		if (totalBytes != null && averageBps != null && averageBps > 0) {
			remainingSeconds = (totalBytes - (bytesTransferred + bytesSkipped)) / averageBps;
		} else {
			remainingSeconds = null;
		}

		Long bps;
		// When average speed is off, the caller's bytesSinceLastUpdate is shown as the speed value
		// without further scaling.
		if (App.instance().getSettingsManager().getShowAverageSpeed()) {
			bps = averageBps;
		} else {
			bps = bytesSinceLastUpdate;
		}
		String info;

		// Four templates are used, from most to least complete. Remaining time exists only when a
		// total is known and the average speed is positive.
		if (remainingSeconds != null) {
			info = formatString(R.string.progress_s_s_s_s,
				formatSize(bytesTransferred + bytesSkipped),
				formatSize(totalBytes),
				formatSize(bps),
				formatDuration(remainingSeconds));
		} else if (totalBytes != null) {
			info = formatString(R.string.progress_no_speed_s_s,
				formatSize(bytesTransferred + bytesSkipped),
				formatSize(totalBytes));
		} else if (bps != null && bps > 0) {
			info = formatString(R.string.progress_no_total_s_s,
				formatSize(bytesTransferred + bytesSkipped),
				formatSize(bps));
		} else {
			info = formatString(R.string.progress_no_total_no_speed_s,
				formatSize(bytesTransferred + bytesSkipped));
		}

		return info;
	}

	public static int getActiveNetworkType() {
		ConnectivityManager connectivityManager = (ConnectivityManager) App.instance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// Returns -1 when there is no active network, otherwise the ConnectivityManager type
		// constant.
		return (info == null) ? -1 : info.getType();
	}

	public static String getBackupDirPath() {
		return concatPaths(getExternalAppDirPath(), "backup");
	}

	public static boolean getBool(int id) {
		return App.instance().getResources().getBoolean(id);
	}

	public static byte[] getBytesUTF8(String s) {
		try {
			// UTF-8 is always supported on the Java platform. Wrapping the exception only spares
			// callers from handling a checked exception.
			return s.getBytes(UTF_8);
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}

	public static String getCacheDirPath() {
		return Utils.getExternalCacheDirPath();
	}

	public static Drawable getDrawableForFile(Activity activity, String filename, String contentType) {
		Intent intent = new Intent().setAction(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(filename)), contentType);

		PackageManager pm = activity.getPackageManager();
		ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

		Drawable drawable;
		// A null result, or a match value of 0, falls back to the theme's generic file drawable.
		// Otherwise the icon of the resolved viewer activity is used.
		if (resolveInfo == null || resolveInfo.match == 0) {
			drawable = Utils.getThemeDrawable(activity, R.attr.file_drawable);
		} else {
			drawable = resolveInfo.loadIcon(pm);
		}

		return drawable;
	}

	public static Drawable getDrawableForFilename(Activity activity, String filename) {
		String contentType = App.instance().getFileTypeManager().getContentTypeForFilename(filename);
		return getDrawableForFile(activity, filename, contentType);
	}

	public static Drawable getDirectoryItemDrawable(Activity activity, DirectoryItem item) {
		Drawable drawable;

		// Any other type throws AssertionError, so a new DirectoryItem.Type value must be handled
		// here.
		switch (item.getType()) {
		case DIRECTORY:
		case DIRECTORY_LINK:
			drawable = Utils.getThemeDrawable(activity, R.attr.folder_drawable);
			break;
		case FILE:
		case FILE_LINK:
			drawable = Utils.getDrawableForFilename(activity, item.getName());
			break;
		default:
			throw new AssertionError();
		}

		if (item.isLink()) {
			// Links get the theme's link drawable layered over the base icon, and mutate() returns
			// that same LayerDrawable made mutable.
			LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{drawable, Utils.getThemeDrawable(activity, R.attr.link_drawable)});
			drawable = layerDrawable.mutate();
		}

		return drawable;
	}

	public static String getDownloadDirPath() {
		return getExternalStoragePublicDirPath(Environment.DIRECTORY_DOWNLOADS);
	}

	public static String getExternalAppDirPath() {
		return concatPaths(getExternalStorageDirPath(), ".ftpclient");
	}

	public static String getExternalCacheDirPath() {
		File dir = App.instance().getExternalCacheDir();
		// getExternalCacheDir returns null when external storage is unavailable; in that case the
		// cache path falls back to "cache" under the ".ftpclient" directory.
		return (dir != null) ? dir.getPath() : concatPaths(Utils.getExternalAppDirPath(), "cache");
	}

	public static String getExternalStorageDirPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public static String getExternalStoragePublicDirPath(String type) {
		return Environment.getExternalStoragePublicDirectory(type).getPath();
	}

	public static String getLogDirPath() {
		return concatPaths(getExternalAppDirPath(), "log");
	}

	@Nullable
	public static Ringtone getNotificationRingtone() {
		String uriStr = App.instance().getSettingsManager().getNotificationRingtone();

		Ringtone ringtone = null;

		// An empty setting means no ringtone, so null is returned. RingtoneManager.getRingtone may
		// also return null, which playNotificationRingtone checks.
		if (!uriStr.equals("")) {
			Uri uri = Uri.parse(uriStr);
			ringtone = RingtoneManager.getRingtone(App.instance(), uri);
		}

		return ringtone;
	}

	public static String getPackageName() {
		return App.instance().getPackageName();
	}

	public static String getPathFilename(String path) {
		int i = path.lastIndexOf("/");
		return (i != -1) ? path.substring(i + 1) : path;
	}

	public static String getString(int id) {
		return App.instance().getResources().getString(id);
	}

	public static String[] getStringArray(int id) {
		return App.instance().getResources().getStringArray(id);
	}

	public static int getThemeColor(Activity activity, int id) {
		TypedArray a = obtainStyledAttributes(activity, id);
		// The styled array holds the single requested attribute, so index 0 is it, and 0 is
		// returned when it is unset. recycle() hands the array back, so it must not be read
		// afterwards.
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	public static float getThemeDimension(Activity activity, int id) {
		TypedArray a = obtainStyledAttributes(activity, id);
		float dimension = a.getDimension(0, 0);
		a.recycle();
		return dimension;
	}

	public static Drawable getThemeDrawable(Activity activity, int id) {
		TypedArray a = obtainStyledAttributes(activity, id);
		// May be null when the theme does not define the attribute.
		Drawable drawable = a.getDrawable(0);
		a.recycle();
		return drawable;
	}

	public static String getTimestampFilename() {
		// The US locale keeps the digits ASCII whatever the user locale; the time uses the
		// device's time zone.
		SimpleDateFormat f = new SimpleDateFormat("yy-MM-dd-HH-mm-ss", Locale.US);
		return f.format(new Date());
	}

	public static <T> int indexOf(T[] array, int start, T value) {
		for (int i=start; i<array.length; ++i) {
			// equals is called on each element, so elements from start onward must be non-null. A
			// start at or past the array length returns -1.
			if (array[i].equals(value)) {
				return i;
			}
		}

		return -1;
	}

	public static int indexOf(List list, Object o) {
		// Compares by identity, not by equals()
		for (int i=0; i<list.size(); ++i) {
			if (list.get(i) == o) return i;
		}
		return -1;
	}

	/**
	 * Checks if the current API level is equal to or above the one passed in.
	 * @param apiLevel The API level to compare against
	 * @return True if the current API level is equal to or above apiLevel parameter
	 */
	public static boolean isApiLevelAtLeast(int apiLevel) {
		return Build.VERSION.SDK_INT >= apiLevel;
	}

	/**
	 * Checks if the current API level is below the API level passed in.
	 * @param apiLevel The API level to compare against
	 * @return True if the current API level is less than the apiLevel parameter
	 */
	public static boolean isApiLevelLessThan(int apiLevel) {
		return Build.VERSION.SDK_INT < apiLevel;
	}

	public static boolean isExternalStorageDirPath(String path) {
		// A slash is added to both paths so "/storage/x" matches itself and "/storage/x/y" but not
		// "/storage/xy".
		return ensurePathEndsWithSlash(path).startsWith(ensurePathEndsWithSlash(Utils.getExternalStorageDirPath()));
	}

	public static boolean isInteractive() {
		PowerManager powerManager = (PowerManager) App.instance().getSystemService(Context.POWER_SERVICE);
		return powerManager.isScreenOn();
	}

	public static boolean isUnlocked() {
		// True when no password is set, or when the settings manager reports it as verified.
		return !App.instance().getSettingsManager().isPasswordSet() ||
			App.instance().getSettingsManager().isPasswordVerified();
	}

	public static boolean isValidAbsolutePath(String path) {
		// Accepts "/" and "/a/b". Rejects "a", "/a/./b", "/a/..", "/a//b" and "/a/" (trailing
		// slash, unless the path is only "/").
		return path.startsWith("/") &&
			!path.contains("/./") &&
			!path.endsWith("/.") &&
			!path.contains("/../") &&
			!path.endsWith("/..") &&
			!path.contains("//") &&
			!(path.length() > 1 && path.endsWith("/"));
	}

	public static boolean isValidFilename(String filename) {
		return filename.length() > 0 &&
			!filename.contains("/") &&
			!filename.equals(".") &&
			!filename.equals("..");
	}

	public static boolean isValidContentType(String contentType) {
		// The pattern is anchored with ^ and $, so find() must match the whole string:
		// "text/plain" passes, while "text/" and "text/plain; charset=utf-8" fail.
		return Utils.CONTENT_TYPE_PATTERN.matcher(contentType).find();
	}

	@Nullable
	public static DirectoryItem[] listDirectory(String path) {
		return listDirectory(path, null);
	}

	@Nullable
	public static DirectoryItem[] listDirectory(String path, @Nullable DirectoryItemFilter filter) {
		DirectoryItem[] directoryItems;
		File[] files = new File(path).listFiles();
		// listFiles returns null when the path is not a readable directory, and so does this
		// method. An existing but empty directory gives an empty array.
		if (files == null) {
			directoryItems = null;
		} else {
			ArrayList<DirectoryItem> directoryItemsList = new ArrayList<>();

			for (File file : files) {
				// Entries that are neither a regular file nor a directory are skipped. Directories
				// get size 0, and the filter sees each item after it is built.
				if (file.isFile() || file.isDirectory()) {
					DirectoryItem.Type type;
					long size;
					if (file.isFile()) {
						type = DirectoryItem.Type.FILE;
						size = file.length();
					} else {
						type = DirectoryItem.Type.DIRECTORY;
						size = 0;
					}

					DirectoryItem item = new DirectoryItem(type, file.getName(), file.lastModified(), size, null, null, null);

					if (filter == null || filter.matches(item)) {
						directoryItemsList.add(item);
					}
				}
			}

			directoryItems = directoryItemsList.toArray(new DirectoryItem[directoryItemsList.size()]);
		}
		return directoryItems;
	}

	@Nullable
	public static DirectoryItem listFile(String filename) {
		DirectoryItem directoryItem;

		File file = new File(filename);

		// Directories and missing paths give null.
		if (file.isFile()) {
			DirectoryItem.Type type = DirectoryItem.Type.FILE;
			long size = file.length();

			directoryItem = new DirectoryItem(type, file.getName(), file.lastModified(), size, null, null, null);
		} else {
			directoryItem = null;
		}

		return directoryItem;
	}

	public static void makeDirectory(String path, boolean force) throws IOException {
		File dir = new File(path);
		// An already existing directory is accepted unless force is set
		if (!dir.mkdirs() && !(!force && dir.isDirectory())) {
			throw new IOException();
		}
	}

	public static String normalizeAbsolutePath(String absolutePath) {
		// split drops trailing empty strings, and empty parts from "//" are skipped:
		// "/a/./b/../c//" gives "/a/c". Every result starts with "/", even for relative input.
		String[] parts = absolutePath.split("/");
		ArrayList<String> normalizedParts = new ArrayList<>();

		for (String part : parts) {
			if (!part.equals(".")) {
				if (part.equals("..")) {
					if (normalizedParts.size() == 0) {
						return "/";
					}

					normalizedParts.remove(normalizedParts.size() - 1);
				} else if (!part.equals("")) {
					normalizedParts.add(part);
				}
			}
		}

		String normalizedAbsolutePath;

		if (normalizedParts.size() == 0) {
			normalizedAbsolutePath = "/";
		} else {
			StringBuilder sb = new StringBuilder();

			for (String part : normalizedParts) {
				sb.append("/").append(part);
			}

			normalizedAbsolutePath = sb.toString();
		}

		return normalizedAbsolutePath;
	}

	public static byte octetToByte(int octet) throws NumberFormatException {
		if (octet < 0 || octet > 255) throw new NumberFormatException();
		// Values 0..255 map onto signed bytes, so 200 gives -56.
		return (byte) octet;
	}

	public static String padLeft(String source, char ch, int length) {
		// "7" padded with '0' to length 3 gives "007". A source already at or over the length is
		// returned unchanged, never truncated.
		int numberOfPaddingChars = length - source.length();
		if (numberOfPaddingChars >= 1) {
			StringBuilder sb = new StringBuilder(length);

			for (int i = 0; i < numberOfPaddingChars; i++) {
				sb.append(ch);
			}

			sb.append(source);
			source = sb.toString();
		}

		return source;
	}

	public static void playNotificationRingtone() {
		Ringtone ringtone = getNotificationRingtone();
		if (ringtone != null) ringtone.play();
	}

	public static void removeDirectory(String path) throws IOException {
		File dir = new File(path);
		// File.delete removes only empty directories, so a non-empty directory, like a
		// non-directory, throws.
		if (!(dir.isDirectory() && dir.delete())) {
			throw new IOException();
		}
	}

	public static void removeFile(String filename) throws IOException {
		File file = new File(filename);

		// Refuse to delete directories
		if (file.isDirectory() || !file.delete()) {
			throw new IOException();
		}
	}

	public static void rename(File fromFile, File toFile) throws IOException {
		// renameTo only reports success as a boolean, so failure becomes an IOException with no
		// message.
		if (!fromFile.renameTo(toFile)) {
			throw new IOException();
		}
	}

	public static void rename(String from, String to) throws IOException {
		rename(new File(from), new File(to));
	}

	public static String repeatString(String string, int number) {
		// A number of zero or less gives "".
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < number; ++i) {
			sb.append(string);
		}

		return sb.toString();
	}

	public static <T> void selectRange(Collection<T> allObjects, Collection<T> selectedObjects, T pressedObject) {
		// Flips the whole contiguous run of items that share the pressed item's selection state,
		// bounded by the nearest differently-selected items on each side. The pressed item and the
		// bounds are matched by identity; membership uses contains.
		boolean selected = selectedObjects.contains(pressedObject);

		T firstSelectedObject = null;
		T lastSelectedObject = null;

		boolean insideCurrent = false;

		// firstSelectedObject ends as the last differing item before the pressed one, and
		// lastSelectedObject as the first differing item after it. Example with states S U U U S
		// and index 2 pressed: first is index 0 and last is index 4.
		for (T appFileItem : allObjects) {
			if (appFileItem == pressedObject) {
				insideCurrent = true;
				continue;
			}

			if ((selected && !selectedObjects.contains(appFileItem)) ||
				(!selected && selectedObjects.contains(appFileItem)))
			{
				if (insideCurrent) {
					lastSelectedObject = appFileItem;
					break;
				} else {
					firstSelectedObject = appFileItem;
				}
			}
		}

		// The three branches handle a run starting at the list head (flip up to the last bound), a
		// run bounded on both sides (flip strictly between them, e.g. indices 1..3 in the example)
		// and a run reaching the list end. With no bound at all, every item is flipped.
		if (firstSelectedObject == null) {
			for (T appFileItem : allObjects) {
				if (appFileItem == lastSelectedObject) {
					break;
				} else if (selected) {
					selectedObjects.remove(appFileItem);
				} else {
					selectedObjects.add(appFileItem);
				}
			}
		} else if (lastSelectedObject != null) {
			insideCurrent = false;

			for (T appFileItem : allObjects) {
				if (appFileItem == firstSelectedObject) {
					insideCurrent = true;
					continue;
				}

				if (insideCurrent) {
					if (appFileItem == lastSelectedObject) {
						break;
					} else if (selected) {
						selectedObjects.remove(appFileItem);
					} else {
						selectedObjects.add(appFileItem);
					}
				}
			}
		} else {
			insideCurrent = false;

			for (T appFileItem : allObjects) {
				if (appFileItem == firstSelectedObject) {
					insideCurrent = true;
					continue;
				}

				if (insideCurrent) {
					if (selected) {
						selectedObjects.remove(appFileItem);
					} else {
						selectedObjects.add(appFileItem);
					}
				}
			}
		}
	}

	public static boolean setModificationTime(String path, long millis) {
		File file = new File(path);
		return file.setLastModified(millis);
	}

	public static void setViewTooltip(final Activity activity, View view, final int stringResourceId) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				int[] location = new int[2];
				v.getLocationOnScreen(location);

				Rect rect = new Rect();
				activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

				// With more room left of the view than right, the toast uses RIGHT gravity, and
				// xOffset puts its right edge at the view's horizontal center.
				boolean horizontallyCentered = (location[0] - rect.left > (rect.right - location[0] - v.getWidth()));
				int xOffset;
				if (horizontallyCentered) {
					xOffset = rect.right - location[0] - v.getWidth() / 2;
				} else {
					xOffset = rect.left + v.getWidth() / 2;
				}

				// With more room below than above, TOP gravity and yOffset put the toast just
				// under the view. Otherwise BOTTOM gravity puts its bottom edge at the view's top.
				boolean verticallyCentered = ((rect.bottom - location[1] - v.getHeight()) > (location[1] - rect.top));
				int yOffset;
				if (verticallyCentered) {
					yOffset = location[1] + v.getHeight() - rect.top;
				} else {
					yOffset = rect.bottom - location[1];
				}

				int gravity = (horizontallyCentered ? Gravity.RIGHT : Gravity.LEFT);
				gravity |= (verticallyCentered ? Gravity.TOP : Gravity.BOTTOM);

				Utils.toast(stringResourceId, Toast.LENGTH_SHORT, gravity, xOffset, yOffset);

				// Returning true consumes the long click, so no other long-click handling follows.
				return true;
			}
		});
	}

	public static void setListViewEmptyView(Context context, ListView listView, int messageId) {
		int largePaddingDimen = App.instance().getResources().getDimensionPixelSize(R.dimen.large_padding);

		TextView emptyView = new TextView(context);

		emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setPadding(largePaddingDimen, largePaddingDimen, largePaddingDimen, largePaddingDimen);
		emptyView.setEnabled(false);
		emptyView.setVisibility(View.GONE);
		((ViewGroup) listView.getParent()).addView(emptyView);

		emptyView.setText(messageId);
		listView.setEmptyView(emptyView);
	}

	public static String shortenPath(String currentPath, String path) {
		// "/a" with "/a/b/c" gives "b/c". An equal path, or one not under currentPath (such as
		// "/ab"), comes back unchanged.
		if (!path.equals(currentPath)) {
			String currentPathEndsWithSlash = Utils.ensurePathEndsWithSlash(currentPath);
			if (path.startsWith(currentPathEndsWithSlash)) {
				return path.substring(currentPathEndsWithSlash.length());
			}
		}

		return path;
	}

	public static void sortSitesArray(Site[] sites) {
		Comparator<Site> comparator = new Comparator<Site>() {
			@Override
			public int compare(Site lhs, Site rhs) {
				return NatStringComparator.compareStrings(lhs.getName(), rhs.getName());
			}
		};

		// Sorts the array in place, and Arrays.sort on objects is stable, so sites with equal
		// names keep their order.
		Arrays.sort(sites, comparator);
	}

	// Posts to the main looper so it can be called from any thread
	public static void toast(final String text, final int length) {
		// A new Handler on the main looper is built per call, and the method returns before the
		// toast is shown.
		new Handler(App.instance().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(App.instance(), text, length).show();
			}
		});
	}

	public static void toast(int id, int length) {
		// The string is resolved at once on the calling thread; only the display is posted.
		toast(getString(id), length);
	}

	public static void toast(final String text, final int length, final int gravity, final int xOffset, final int yOffset) {
		new Handler(App.instance().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast t = Toast.makeText(App.instance(), text, length);
				t.setGravity(gravity, xOffset, yOffset);
				t.show();
			}
		});
	}

	public static void toast(int id, int length, int gravity, int xOffset, int yOffset) {
		toast(getString(id), length, gravity, xOffset, yOffset);
	}

	public static void updateLocale() {
		String localeStr = App.instance().getSettingsManager().getLanguage();

		Locale locale = null;

		// The setting either equals the default-language string, which means the system locale, or
		// must equal some Locale.toString() value such as "de_DE". Unknown values return without
		// changing anything.
		if (localeStr.equals(getString(R.string.default_language))) {
			locale = App.instance().getSystemLocale();
		} else {
			for (Locale candidateLocale : Locale.getAvailableLocales()) {
				if (candidateLocale.toString().equals(localeStr)) {
					locale = candidateLocale;
					break;
				}
			}

			if (locale == null) return;
		}

		// Changing the JVM default also affects the Locale.getDefault() formatting used by
		// formatSize and formatSizeBytes.
		Locale.setDefault(locale);

		Configuration configuration = App.instance().getResources().getConfiguration();
		// The shared Configuration object is changed in place, then applied to the resources.
		configuration.locale = locale;

		App.instance().getResources().updateConfiguration(configuration, App.instance().getResources().getDisplayMetrics());
	}

	/*- Private Methods -*/

	private static TypedArray obtainStyledAttributes(Activity activity, int id) {
		// A single-element attribute array, so callers read their value at index 0.
		return activity.getTheme().obtainStyledAttributes(new int[]{id});
	}
}
