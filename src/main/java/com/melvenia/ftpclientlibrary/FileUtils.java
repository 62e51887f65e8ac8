/*
 * Static helpers for a file-transfer client. They cover path string handling, local file
 * operations, formatting of sizes, durations and progress text, and access to Android resources,
 * themes, toasts and system services. Most helpers reach the app through
 * ClientApplication.getInstance() and read its settings, such as the I/O buffer size, the locale
 * and an optional document-tree mapping. Creating, writing, renaming and deleting files first ask
 * findSafFile whether the path lies under that tree's root; if it does, they act through
 * DocumentFile, and otherwise through java.io.File. formatProgress builds on calcSpeed, formatSize
 * and formatDuration, and the toast helpers post to the main looper.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.text.format.DateFormat;
import android.util.Pair;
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
 * Holds only static members, and nearly all of them need the ClientApplication singleton to exist.
 * The RtlHardcoded suppression covers the Gravity.LEFT and Gravity.RIGHT used by
 * showToastNearView.
 */
@SuppressLint("RtlHardcoded")
public final class FileUtils
{
    /**
     * Cuts the old extension and its dot, then appends the new extension, which must be given
     * without a dot. For example, ("a.txt", "log") gives "a.log", and "x.tar.gz" loses only "gz".
     */
    public static String replaceExtension(String filename, String extension)
    {
        String currExtension = getExtension(filename);
        return filename.substring(0, filename.length() - currExtension.length() - 1) + extension;
    }

    /**
     * Converts bytes over milliseconds into bytes per second, so 5000 bytes in 2000 ms gives 2500.
     * Callers pass a positive time; formatProgress checks this before calling.
     */
    static long calcSpeed(long bytes, long time)
    {
        return Math.round((double)bytes / time * 1000);
    }

    static String getDownloadDirectory()
    {
        return getPublicStorageDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    static String getDefaultCacheDir()
    {
        return getCacheDirPath();
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the checked exception can only be
     * rethrown unchecked.
     */
    static byte[] toUtf8Bytes(String str)
    {
        try
        {
            return str.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies until read returns 0 or -1. The buffer size is read from settings on every call.
     * Neither stream is closed here; the caller owns both.
     */
    static void copyStream(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[ClientApplication.getInstance().getSettings().getIoBufferSize()];
        int len;
        while ((len = in.read(buffer)) > 0)
        {
            out.write(buffer, 0, len);
        }
    }

    /**
     * Unfiltered form of listFiles3, so it also returns null when the directory cannot be listed.
     */
    public static FtpEntry[] listFiles2(String dirname)
    {
        return FileUtils.listFiles3(dirname, null);
    }

    public static void showToastRes(final int messageResId, final int duration)
    {
        showToast(getResString(messageResId), duration);
    }

    /**
     * Posting to the main looper lets worker threads call this. The toast uses the application
     * context, so no Activity is needed.
     */
    public static void showToast(final String message, final int duration)
    {
        new Handler(ClientApplication.getInstance().getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(ClientApplication.getInstance(), message, duration).show();
            }
        });
    }

    public static String getResString(int messageResId)
    {
        return ClientApplication.getInstance().getResources().getString(messageResId);
    }

    public static String[] getStringArray2(int resId)
    {
        return ClientApplication.getInstance().getResources().getStringArray(resId);
    }

    /**
     * Sorts the array in place by site name, using NaturalOrderComparator.
     */
    static void sortSites(Site[] sites)
    {
        Arrays.sort(sites, new Comparator()
        {
            @Override
            public int compare(Object a, Object b)
            {
                return compareByName((Site)a, (Site)b);
            }

            public int compareByName(Site one, Site two)
            {
                return NaturalOrderComparator.compareNatural(one.getName(), two.getName());
            }
        });
    }

    /**
     * previousBytes counts bytes that were already done before this run started, and currentBytes
     * counts bytes moved since startTime. The average speed uses only currentBytes, while every
     * shown amount is their sum. The string template depends on which of total, speed and ETA are
     * known.
     */
    static String formatProgress(long startTime, Long total, long currentBytes, long previousBytes, long currentSpeed)
    {
        long time_ms = System.currentTimeMillis() - startTime;

        // Speed is null when no time has elapsed yet, so calcSpeed never divides by zero.
        Long speed = (time_ms > 0 ? calcSpeed(currentBytes, time_ms) : null);
        // ETA in seconds is the remaining bytes divided by the average speed. For example, total
        // 10,000,000, previous 2,000,000, current 3,000,000 and speed 500,000 give 5,000,000 /
        // 500,000 = 10 s.
        Long eta = (total != null && speed != null && speed > 0 ? (total - (previousBytes + currentBytes)) / speed : null);
        // The ETA is always based on the average speed. This setting only swaps the displayed
        // speed for the caller's currentSpeed.
        if (!ClientApplication.getInstance().getSettings().isShowAverageSpeed())
        {
            speed = currentSpeed;
        }

        if (eta != null)
        {
            // The ETA and speed text appear only after 10 s have elapsed. Before that, the
            // template without time is used.
            if (time_ms >= 10000)
            {
                return getString2(R.string.progress_s_s_s_s, formatSize(previousBytes + currentBytes), formatSize(total),
                                  formatSize(speed), formatDuration(eta));
            }
            else
            {
                return getString2(R.string.progress_no_time_s_s_s, formatSize(previousBytes + currentBytes), formatSize(total),
                                  formatSize(speed));
            }
        }
        else
        {
            if (total != null)
            {
                return getString2(R.string.progress_no_speed_s_s, formatSize(previousBytes + currentBytes), formatSize(total));
            }
            else
            {
                // With no total and no positive speed, only the byte count is shown.
                if (speed != null && speed > 0)
                {
                    return getString2(R.string.progress_no_total_s_s, formatSize(previousBytes + currentBytes), formatSize(speed));
                }
                else
                {
                    return getString2(R.string.progress_no_total_no_speed_s, formatSize(previousBytes + currentBytes));
                }
            }
        }
    }

    /**
     * Formats the specified time as the locale's date followed by its time.
     */
    static String formatDateTime(long time)
    {
        Date date = new Date(time);
        return (DateFormat.getDateFormat(ClientApplication.getInstance())).format(date)
                + " " + (DateFormat.getTimeFormat(ClientApplication.getInstance())).format(date);
    }

    /**
     * Rounds seconds to whole minutes, then splits them into hours and minutes. For example, 3700
     * s becomes 62 min, that is 1 h 2 min, which the 5-minute rounding turns into "1 h". Also, 29
     * s gives "< 1 min", 420 s gives "7 min", and 1380 s (23 min) gives "25 min".
     */
    private static String formatDuration(long seconds)
    {
        long minutes = Math.round((double)seconds / 60);
        long hours;
        hours = minutes / 60;
        minutes -= hours * 60;

        if (hours == 0 && minutes == 0)
            return "< 1 min";

        if (hours == 0 && minutes < 10)
            return minutes + " min";

        // At 10 minutes or more, minutes are rounded to steps of 5. This can reach 60: 58 min
        // rounds to 60, which then carries into an extra hour.
        minutes = Math.round((double)minutes / 5) * 5;
        if (minutes == 60)
        {
            minutes = 0;
            hours++;
        }

        if (hours == 0)
            return minutes + " min";

        // Anything past exactly 24 h is capped. A rounded "24 h 5 min" shows "> 24 h", while 24 h
        // 2 min rounds to "24 h".
        if (hours > 24 || hours == 24 && minutes > 0)
            return "> 24 h";

        if (minutes == 0)
            return hours + " h";

        return hours + " h " + minutes + " min";
    }

    static boolean isLocalHost(String host)
    {
        return host.equals("localhost") || host.equals("::1") || host.equals("[::1]") || host.equals("127.0.0.1");
    }

    // Absolute path without "." or ".." segments, empty segments or a trailing slash.
    static boolean isValidPath(String path)
    {
        // For example, "/" and "/a/b" pass, while "a/b", "/a/", "/a//b" and "/a/../b" fail.
        return path.startsWith("/") && !path.contains("/./") && !path.endsWith("/.") && !path.contains("/../")
                && !path.endsWith("/..") && !path.contains("//") && (path.length() <= 1 || !path.endsWith("/"));
    }

    /**
     * Works on the last slash. "/a/b" gives "/a" and "/a" gives "/", while "/" and relative paths
     * such as "a/b" give null.
     */
    public static String getParentPath(String path)
    {
        String result = null;

        if (!path.equals("/") && path.startsWith("/"))
        {
            int delimiterPos = path.lastIndexOf("/");
            if (delimiterPos != -1)
            {
                result = (delimiterPos == 0 ? "/" : path.substring(0, delimiterPos));
            }
        }

        return result;
    }

    /**
     * Returns null when the directory cannot be listed, and otherwise an array (possibly empty) of
     * entries that pass the filter. A null filter accepts every entry.
     */
    public static FtpEntry[] listFiles3(String dirname, EntryFilter filter)
    {
        FtpEntry[] results = null;
        File dir = new File(dirname);
        File[] files = dir.listFiles();
        if (files != null)
        {
            ArrayList<FtpEntry> filteredFiles = new ArrayList<FtpEntry>();
            for (File file: files)
            {
                // Entries that are neither plain files nor directories are skipped before the
                // filter sees them.
                if (!file.isFile() && !file.isDirectory())
                {
                    continue;
                }

                FtpEntry.EntryType type = (file.isFile() ? FtpEntry.EntryType.FILE : FtpEntry.EntryType.DIRECTORY);
                // Directories get size 0, while files report their byte length.
                long size = (file.isFile() ? file.length() : 0);
                FtpEntry entry = new FtpEntry(type, file.getName(), file.lastModified(), size,
                                                              null, null, null);
                if (filter == null || filter.accept(entry))
                {
                    filteredFiles.add(entry);
                }
            }
            results = filteredFiles.toArray(new FtpEntry[filteredFiles.size()]);
        }

        return results;
    }

    static boolean setLastModified2(String path, long lastModified)
    {
        return (new File(path)).setLastModified(lastModified);
    }

    static boolean getBoolean2(int res)
    {
        return ClientApplication.getInstance().getResources().getBoolean(res);
    }

    /**
     * Both sides get a trailing slash, so "/storage/emulated/0x" is not treated as inside
     * "/storage/emulated/0".
     */
    static boolean isInsideExternalStorage(String path)
    {
        return addTrailingSlash(path).startsWith(addTrailingSlash(getExternalStoragePath()));
    }

    /**
     * Produces "user@host:21 (name)", where name is the protocol's display name. An empty username
     * drops the "user@" part.
     */
    static String describeConnection(Site site)
    {
        return (site.getUsername().equals("") ? "" : site.getUsername() + "@") + site.getHost() + ":"
                + site.getPort() + " (" + site.getProtocol().getDisplayName() + ")";
    }

    /**
     * For a file with neither time nor size, this returns the no_info string. Otherwise it shows
     * the time, or an unknown-time string, and files add ", " plus the size or an unknown-size
     * string. Directories show only the time part.
     */
    static String describeFileInfo(FtpEntry entry)
    {
        String text;

        if ((entry.isFile()) && (entry.getModified() == null) && (entry.getSize() == null))
            return getResString(R.string.no_info);

        text = (entry.getModified() != null) ?
                FileUtils.formatDateTime(entry.getModified()) : getResString(R.string.unknown_time);

        if (entry.isFile())
        {
            text += ", ";
            text += (entry.getSize() != null) ?
                    FileUtils.formatSizeAuto(entry.getSize()) : getResString(R.string.unknown_size);
        }

        return text;
    }

    /**
     * Flips the membership in syncedCollection of the run of consecutive items, in
     * keepCollection's iteration order, that contains keepItem and share its membership. Items are
     * compared by identity. For example, with order [A,B,C,D,E], synced {B,C,D} and keepItem C,
     * the run is B..D and all three are removed. With synced {A} and keepItem C, the run is B..E
     * and those four are added.
     */
    static <T> void syncCollectionMembership(Collection<T> keepCollection, Collection<T> syncedCollection, T keepItem)
    {
        boolean keepIncluded = syncedCollection.contains(keepItem);

        T frontBoundary = null;
        T backBoundary = null;
        boolean inRange = false;

        // Finds the nearest items before and after keepItem whose membership differs from
        // keepItem's. frontBoundary ends as the last such item before it, and backBoundary as the
        // first one after it.
        for (T item : keepCollection)
        {
            if (item == keepItem)
            {
                inRange = true;
                continue;
            }
            if ((keepIncluded && syncedCollection.contains(item)) || (!keepIncluded && !syncedCollection.contains(item)))
                continue;

            if (!inRange)
            {
                frontBoundary = item;
            }
            else
            {
                backBoundary = item;
                break;
            }
        }

        // With no front boundary, the run starts at the first item, so flipping is active from the
        // start.
        inRange = (frontBoundary == null);
        if (frontBoundary == null)
        {
            // Flips from the first item up to, but not including, backBoundary. When there is no
            // back boundary, it flips through the end.
            for (T item : keepCollection)
            {
                if (item == backBoundary)
                {
                    break;
                }

                if (inRange)
                {
                    if (keepIncluded)
                    {
                        syncedCollection.remove(item);
                    }
                    else
                    {
                        syncedCollection.add(item);
                    }
                }

                if (item == frontBoundary)
                {
                    inRange = true;
                }
            }
        }
        else if (backBoundary != null)
        {
            // Both boundaries exist: flips only the items strictly between them.
            for (T item : keepCollection)
            {
                if (item == backBoundary)
                {
                    break;
                }

                if (inRange)
                {
                    if (keepIncluded)
                    {
                        syncedCollection.remove(item);
                    }
                    else
                    {
                        syncedCollection.add(item);
                    }
                }

                if (item == frontBoundary)
                {
                    inRange = true;
                }
            }
        }
        else
        {
            // Only a front boundary exists: flips every item after it through the end.
            for (T item : keepCollection)
            {
                if (item == frontBoundary)
                {
                    inRange = true;
                    continue;
                }

                if (inRange)
                {
                    if (keepIncluded)
                    {
                        syncedCollection.remove(item);
                    }
                    else
                    {
                        syncedCollection.add(item);
                    }
                }
            }
        }
    }

    /**
     * The list's parent must be a ViewGroup, because the text view is added to it as a sibling. It
     * starts GONE and disabled, and the ListView shows it only while its adapter is empty.
     */
    public static void setEmptyText(Context context, ListView listView, int messageResId)
    {
        int padding = ClientApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.largePadding);

        TextView emptyText = new TextView(context);
        emptyText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setPadding(padding, padding, padding, padding);
        emptyText.setEnabled(false);
        emptyText.setVisibility(View.GONE);
        ((ViewGroup)listView.getParent()).addView(emptyText);

        emptyText.setText(messageResId);
        listView.setEmptyView(emptyText);
    }

    /**
     * Accepts 0..255 and stores the low 8 bits, so 200 becomes the signed byte -56. Anything
     * outside that range throws NumberFormatException.
     */
    static byte toByte(int value)
    {
        if (value < 0 || value > 255)
            throw new NumberFormatException();

        return Integer.valueOf(value).byteValue();
    }

    /**
     * A leading slash on part2 is dropped before joining. For example, ("/a", "/b") and ("/a/",
     * "b") both give "/a/b", while ("/a", "") and ("/a", "/") return "/a" unchanged.
     */
    public static String joinPath(String part1, String part2)
    {
        if (part2.startsWith("/"))
        {
            part2 = part2.substring(1);
        }
        if (!part2.equals(""))
        {
            part1 = addTrailingSlash(part1);
            part1 += part2;
        }

        return part1;
    }

    public static String addTrailingSlash(String path)
    {
        if (!path.endsWith("/"))
        {
            path += "/";
        }

        return path;
    }

    /**
     * Reads one theme attribute and returns 0 when it is absent. The TypedArray is recycled after
     * the value has been read. The three helpers below follow the same pattern.
     */
    static float getThemeFloat(Activity activity, int attrResId)
    {
        TypedArray ta = getThemeAttributes(activity, attrResId);
        float result = ta.getFloat(0, 0.0f);
        ta.recycle();

        return result;
    }

    static float getThemeDimension(Activity activity, int attrResId)
    {
        TypedArray ta = getThemeAttributes(activity, attrResId);
        float result = ta.getDimension(0, 0.0f);
        ta.recycle();

        return result;
    }

    static Drawable getThemeDrawable(Activity activity, int attrResId)
    {
        TypedArray ta = getThemeAttributes(activity, attrResId);
        Drawable result = ta.getDrawable(0);
        ta.recycle();

        return result;
    }

    static int getThemeColor(Activity activity, int attrResId)
    {
        TypedArray ta = getThemeAttributes(activity, attrResId);
        int result = ta.getColor(0, 0);
        ta.recycle();

        return result;
    }

    /**
     * Fills the string resource's format placeholders with formatParams, in order.
     */
    public static String getString2(int resId, Object... formatParams)
    {
        return ClientApplication.getInstance().getResources().getString(resId, formatParams);
    }

    /**
     * Returns null for directories and missing paths; only regular files produce an entry.
     */
    static FtpEntry getFileEntry(String path)
    {
        File file = new File(path);
        if (file.isFile())
        {
            return new FtpEntry(FtpEntry.EntryType.FILE, file.getName(), file.lastModified(), file.length(),
                                                null, null, null);
        }

        return null;
    }

    /**
     * Uses the pattern yy-MM-dd-HH-mm-ss in Locale.US, so the digits and separators stay ASCII
     * whatever the device locale is.
     */
    static String getTimestampForFile()
    {
        return new SimpleDateFormat("yy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
    }

    /**
     * Returns true if any app-specific external files directory is on removable storage. Null
     * entries in the array are skipped.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static boolean hasRemovableStorage()
    {
        for (File dir : ClientApplication.getInstance().getExternalFilesDirs(null))
        {
            if (dir == null)
                continue;

            if (Environment.isExternalStorageRemovable(dir))
            {
                return true;
            }
        }

        return false;
    }

    static boolean isSdkAtLeast(int version)
    {
        return Build.VERSION.SDK_INT >= version;
    }

    static boolean isSdkBelow(int version)
    {
        return Build.VERSION.SDK_INT < version;
    }

    public static FileInputStream openInputStream(String path) throws FileNotFoundException
    {
        return new FileInputStream(path);
    }

    /**
     * Returns the text after the last dot, or "" when there is no dot. For example, "a.tar.gz"
     * gives "gz" and ".bashrc" gives "bashrc".
     */
    static String getExtension(String filename)
    {
        int delimiterPos = filename.lastIndexOf(".");
        return (delimiterPos == -1 ? "" : filename.substring(delimiterPos + 1));
    }

    static boolean isScreenOn2()
    {
        return ((PowerManager)ClientApplication.getInstance().getSystemService(Context.POWER_SERVICE)).isScreenOn();
    }

    static void copyToClipboard(String text)
    {
        ((ClipboardManager)ClientApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText(ClientApplication.getInstance().getAppName(), text));
    }

    /**
     * A long press shows the given string resource as a toast next to the view. Returning true
     * consumes the event.
     */
    static void setLongClickMenu(View view, final int menuResId)
    {
        view.setOnLongClickListener(new View.OnLongClickListener()
        {
            // Show a toast near the view on long click.
            @Override
            public boolean onLongClick(View view)
            {
                showToastNearView(view, menuResId);
                return true;
            }
        });
    }

    public static void moveFile(String source, String target) throws IOException
    {
        renameFile(new File(source), new File(target));
    }

    /**
     * When the source lies under the document tree, only the target's name is used, so the entry
     * is renamed within its current folder. Otherwise File.renameTo takes the full target path.
     * Either failure throws a bare IOException.
     */
    public static void renameFile(File fromFile, File toFile) throws IOException
    {
        DocumentFile fromSafFile = findSafFile(fromFile.getAbsolutePath(), 0);
        if (fromSafFile != null)
        {
            if (!fromSafFile.renameTo(toFile.getName()))
            {
                throw new IOException();
            }
        }
        else
        {
            if (!fromFile.renameTo(toFile))
            {
                throw new IOException();
            }
        }
    }

    private static Drawable getIconForFile(Activity activity, String filePath)
    {
        return getIconForFile(activity, filePath, ClientApplication.getInstance().getTransferManager().getContentType(filePath));
    }

    /**
     * Asks the package manager which app would open this file with ACTION_VIEW and uses that app's
     * icon. Below Android N it builds a file URI; from N on it builds a content URI from the
     * FileProvider authority. With no default match, it falls back to the theme's fileIcon.
     */
    static Drawable getIconForFile(Activity activity, String filePath, String mimeType)
    {
        Uri uri = (isSdkBelow(Build.VERSION_CODES.N) ? Uri.fromFile(new File(filePath))
                : FileProvider.getUriForFile(ClientApplication.getInstance(), IntentKeys.fileProviderAuthority, new File(filePath)));
        Intent intent = new Intent().setAction(Intent.ACTION_VIEW).setDataAndType(uri, mimeType);
        PackageManager packageManager = activity.getPackageManager();
        ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return (info != null && info.match != 0 ? info.loadIcon(packageManager) : getThemeDrawable(activity, R.attr.fileIcon));
    }

    static void applyLocale(Activity activity)
    {
        applyLocale((Context)activity);
    }

    static void applyCurrentLocale()
    {
        applyLocale((Context)ClientApplication.getInstance());
    }

    /**
     * Sets the JVM default locale and rewrites the resources configuration of the given context,
     * so later resource lookups there use the configured locale.
     */
    private static void applyLocale(Context context)
    {
        Locale locale = ClientApplication.getInstance().getSettings().getLocale();

        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * Drops everything from the last dot. For example, "a.tar.gz" gives "a.tar", and a name
     * without a dot is returned unchanged.
     */
    public static String removeExtension(String filename)
    {
        int delimiterPos = filename.lastIndexOf(".");
        return (delimiterPos == -1 ? filename : filename.substring(0, delimiterPos));
    }

    /**
     * Returns the part after the last slash, or the whole string when there is no slash. A path
     * ending in "/" gives "".
     */
    public static String getFileName(String path)
    {
        int delimiterPos = path.lastIndexOf("/");
        return (delimiterPos == -1 ? path : path.substring(delimiterPos + 1));
    }

    static String getLastSegment(String path)
    {
        int delimiterPos = path.lastIndexOf("/");
        return (delimiterPos == -1 ? path : path.substring(delimiterPos + 1));
    }

    /**
     * Always produces an absolute path without "." segments, empty segments or a trailing slash.
     * For example, "/a/./b/../c" gives "/a/c" and "a//b/" gives "/a/b".
     */
    public static String normalizePath(String path)
    {
        ArrayList<String> segments = new ArrayList<String>();

        for (String part : path.split("/"))
        {
            if (part.equals("."))
            {
            }
            else if (part.equals(".."))
            {
                // A ".." with nothing left to pop returns "/" at once and ignores the rest, so
                // "/../x" gives "/".
                if (segments.size() == 0)
                {
                    return "/";
                }
                segments.remove(segments.size() - 1);
            }
            else
            {
                if (!part.equals(""))
                {
                    segments.add(part);
                }
            }
        }

        if (segments.size() == 0)
        {
            return "/";
        }

        StringBuilder sb = new StringBuilder();
        for (String segment : segments)
        {
            sb.append("/");
            sb.append(segment);
        }

        return sb.toString();
    }

    static String getBackupDirectory()
    {
        return joinPath(getAppDataDir(), "backup");
    }

    static String getLogDirectory()
    {
        return joinPath(getAppDataDir(), "log");
    }

    /**
     * Prefers the app's external cache directory. When that is unavailable, it falls back to a
     * "cache" folder under the app data directory.
     */
    private static String getCacheDirPath()
    {
        File cacheDir = ClientApplication.getInstance().getExternalCacheDir();
        if (cacheDir != null)
        {
            return cacheDir.getPath();
        }
        return joinPath(getAppDataDir(), "cache");
    }

    /**
     * The app data folder is ".ftpclient" at the root of primary external storage; the backup, log
     * and fallback cache folders live under it.
     */
    private static String getAppDataDir()
    {
        return joinPath(getExternalStoragePath(), ".ftpclient");
    }

    private static String getPublicStorageDirectory(String type)
    {
        return Environment.getExternalStoragePublicDirectory(type).getPath();
    }

    /**
     * Returns false when the path already exists in the document tree, and true when it was just
     * created there. Outside the tree, it returns mkdirs' result, which is false if the directory
     * already existed.
     */
    static boolean ensureDirectory(File dir)
    {
        String path = dir.getAbsolutePath();
        if (findSafFile(path, 0) != null)
        {
            return false;
        }
        else if (findSafFile(path, 2) != null)
        {
            return true;
        }
        else
        {
            return dir.mkdirs();
        }
    }

    /**
     * An existing tree entry is accepted only when it is a directory and failIfExists is false. If
     * tree creation yields nothing, for example because the path is outside the tree, mkdirs is
     * tried. Its failure is tolerated only when a directory is already there and failIfExists is
     * false.
     */
    public static void createDirectory(String path, boolean failIfExists) throws IOException
    {
        DocumentFile dir;
        if ((dir = findSafFile(path, 0)) != null)
        {
            if (failIfExists || !dir.isDirectory())
                throw new IOException();
        }
        else if (findSafFile(path, 2) == null)
        {
            File dirFile = new File(path);
            if (!dirFile.mkdirs() && (failIfExists || !dirFile.isDirectory()))
            {
                throw new IOException();
            }
        }
    }

    /**
     * The path must name a directory, either through the tree or on disk. A file or a failed
     * delete throws IOException.
     */
    static void deleteDirectory(String path) throws IOException
    {
        DocumentFile dir;
        if ((dir = findSafFile(path, 0)) != null)
        {
            if (!dir.isDirectory() || !dir.delete())
                throw new IOException();
        }
        else
        {
            File dirFile = new File(path);
            if (!dirFile.isDirectory() || !dirFile.delete())
                throw new IOException();
        }
    }

    /**
     * The path must name a regular file. Directories and failed deletes throw IOException.
     */
    public static void deleteFile(String path) throws IOException
    {
        DocumentFile file;
        if ((file = findSafFile(path, 0)) != null)
        {
            if (!file.isFile() || !file.delete())
                throw new IOException();
        }
        else
        {
            File fileFile = new File(path);
            if (!fileFile.isFile() || !fileFile.delete())
                throw new IOException();
        }
    }

    /**
     * Inside the tree, a missing file is created first (mode 1) and opened through the content
     * resolver with "wa" to append or "w" otherwise. Outside the tree, a plain FileOutputStream is
     * opened.
     */
    public static FileOutputStream openOutputStream2(String path, boolean append) throws FileNotFoundException
    {
        FileOutputStream out = null;
        DocumentFile file;
        if ((file = findSafFile(path, 1)) != null)
        {
            out = (FileOutputStream)ClientApplication.getInstance().getContentResolver().openOutputStream(file.getUri(), (append ? "wa" : "w"));
        }
        else
        {
            out = new FileOutputStream(path, append);
        }

        return out;
    }

    /**
     * The nested finally blocks close the output before the input, and still close the input if
     * opening the output fails.
     */
    static void copyFile(String fromPath, String toPath) throws IOException
    {
        InputStream input = FileUtils.openInputStream(fromPath);
        try
        {
            OutputStream output = openOutputStream2(toPath, false);
            try
            {
                FileUtils.copyStream(input, output);
            }
            finally
            {
                output.close();
            }
        }
        finally
        {
            input.close();
        }
    }

    // Resolves the path inside the granted document tree, if the path lies within it.
    private static DocumentFile findSafFile(String path, int settingsMode /* 0: Don't create; 1: Create; 2: Create directory */)
    {
        DocumentFile result = null;

        // The pair maps a filesystem root path (first) to a tree URI string (second). With no
        // mapping, every path falls back to java.io.File in the callers.
        Pair<String, String> safTree = ClientApplication.getInstance().getSettings().getSdCardPaths();
        if (safTree == null)
            return result;

        // Both paths get a trailing slash, so the prefix test matches whole segments only, and the
        // root itself matches too.
        String normalizedPath = addTrailingSlash(path);
        String convertedRootPath = addTrailingSlash(safTree.first);
        if (!normalizedPath.startsWith(convertedRootPath))
            return result;

        result = DocumentFile.fromTreeUri(ClientApplication.getInstance(), Uri.parse(safTree.second));

        if (normalizedPath.equals(convertedRootPath))
            return result;

        String relativePath = normalizedPath.substring(convertedRootPath.length());
        // split drops the trailing empty string that the added slash produces, so "a/b/" yields
        // ["a", "b"].
        String[] segments = relativePath.split("/");
        for (int i = 0; i < segments.length; i++)
        {
            boolean break2 = false;
            DocumentFile parent = result;
            DocumentFile[] children = parent.listFiles();
            if (children == null)
            {
                return null;
            }
            for (DocumentFile child : children)
            {
                // Segment names are matched case-insensitively against the children's display
                // names.
                if (segments[i].equalsIgnoreCase(child.getName()))
                {
                    result = child;
                    break2 = true;
                    break;
                }
            }

            // A missing segment ends the lookup with null in mode 0. In the other modes, the last
            // segment is created as a file (mode 1) or a directory (mode 2).
            if (!break2)
            {
                if (settingsMode == 0)
                {
                    return null;
                }

                if (i >= segments.length - 1)
                {
                    if (settingsMode == 1)
                    {
                        result = parent.createFile(IntentKeys.defaultFileType, segments[i]);
                        break;
                    }
                    else if (settingsMode == 2)
                    {
                        result = parent.createDirectory(segments[i]);
                        break;
                    }
                    else
                    {
                        throw new RuntimeException();
                    }
                }
                else
                {
                    // Missing intermediate segments are created as directories. If creation
                    // returns null, the loop stops and the method returns null.
                    result = parent.createDirectory(segments[i]);
                    if (result == null)
                    {
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * IDN.toASCII signals invalid labels with IllegalArgumentException. That exception is
     * converted to UnknownHostException, so callers handle it like a host that cannot be resolved.
     */
    static String toAsciiHost(String host) throws UnknownHostException
    {
        try
        {
            return IDN.toASCII(host);
        }
        catch (IllegalArgumentException e)
        {
            throw new UnknownHostException();
        }
    }

    /**
     * Returns fullPath unchanged when it equals basePath or lies outside it. Otherwise it returns
     * the part after basePath and its slash, so ("/a", "/a/b/c") gives "b/c".
     */
    public static String relativePath(String basePath, String fullPath)
    {
        if (fullPath.equals(basePath))
        {
            return fullPath;
        }

        String rootPath = addTrailingSlash(basePath);
        return (fullPath.startsWith(rootPath) ? fullPath.substring(rootPath.length()) : fullPath);
    }

    private static void showToastResWithGravity(int message, int duration, int gravity, int xOffset, int yOffset)
    {
        showToastWithGravity(getResString(message), duration, gravity, xOffset, yOffset);
    }

    private static void showToastWithGravity(final String message, final int duration, final int gravity, final int xOffset, final int yOffset)
    {
        new Handler(ClientApplication.getInstance().getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast toast = Toast.makeText(ClientApplication.getInstance(), message, duration);
                toast.setGravity(gravity, xOffset, yOffset);
                toast.show();
            }
        });
    }

    /**
     * Places the toast on the side of the view with more room. On the right it uses RIGHT gravity
     * with an offset from the frame's right edge. When more space lies below the view it uses TOP
     * gravity just under the view; otherwise it uses BOTTOM gravity, with the toast's bottom at
     * the view's top.
     */
    private static void showToastNearView(View view, int messageResId)
    {
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        Rect titleBarBounds = new Rect();
        view.getWindowVisibleDisplayFrame(titleBarBounds);

        // The view is near the right side when the gap to its left is larger than the gap to its
        // right, measured inside the visible window frame.
        boolean isNearRightSide = (viewLocation[0] - titleBarBounds.left > titleBarBounds.right - viewLocation[0] - view.getWidth());
        int xOffset = (isNearRightSide ? (titleBarBounds.right - viewLocation[0] - view.getWidth() / 2) : (titleBarBounds.left + view.getWidth() / 2));
        boolean isNearUpperSide = (titleBarBounds.bottom - viewLocation[1] - view.getHeight() > viewLocation[1] - titleBarBounds.top);
        int yOffset = (isNearUpperSide ? (viewLocation[1] + view.getHeight() - titleBarBounds.top) : (titleBarBounds.bottom - viewLocation[1]));

        FileUtils.showToastResWithGravity(messageResId, Toast.LENGTH_SHORT, (isNearRightSide ? Gravity.RIGHT : Gravity.LEFT)
                                                                          | (isNearUpperSide ? Gravity.TOP : Gravity.BOTTOM), xOffset, yOffset);
    }

    /**
     * Values under 1000 are shown in bytes. Above that, each unit has three precisions. For
     * example, 1500 gives "1.46 KB", 10234 gives "9.99 KB", 10235 gives "10.0 KB" and 2,000,000
     * gives "1.91 MB". Values from 1000 to 1023 appear as "0.98 KB" through "1.00 KB".
     */
    static String formatSize(long bytes)
    {
        // Each step switches before rounding would add a digit (e.g. 9.995 KB would show as 10.00 KB).
        if (bytes < 1000)
            return formatBytes(bytes);

        if (bytes < 9.995 * 1024)
            return String.format(Locale.getDefault(), "%,.2f KB", (double)bytes / 1024);

        if (bytes < 99.95 * 1024)
            return String.format(Locale.getDefault(), "%,.1f KB", (double)bytes / 1024);

        if (bytes < 999.5 * 1024)
            return String.format(Locale.getDefault(), "%,.0f KB", (double)bytes / 1024);

        if (bytes < 9.995 * 1024 * 1024)
            return String.format(Locale.getDefault(), "%,.2f MB", (double)bytes / (1024 * 1024));

        if (bytes < 99.95 * 1024 * 1024)
            return String.format(Locale.getDefault(), "%,.1f MB", (double)bytes / (1024 * 1024));

        if (bytes < 999.5 * 1024 * 1024)
            return String.format(Locale.getDefault(), "%,.0f MB", (double)bytes / (1024 * 1024));

        if (bytes < 9.995 * 1024 * 1024 * 1024)
            return String.format(Locale.getDefault(), "%,.2f GB", (double)bytes / (1024 * 1024 * 1024));

        if (bytes < 99.95 * 1024 * 1024 * 1024)
            return String.format(Locale.getDefault(), "%,.1f GB", (double)bytes / (1024 * 1024 * 1024));

        return String.format(Locale.US, "%,.0f GB", (double)bytes / (1024 * 1024 * 1024));
    }

    /**
     * A settings flag chooses between the exact byte count with grouping separators and the scaled
     * form.
     */
    static String formatSizeAuto(long bytes)
    {
        return (ClientApplication.getInstance().getSettings().isDisplaySizesInBytes() ? formatBytes(bytes) : formatSize(bytes));
    }

    private static String formatBytes(long bytes)
    {
        return String.format(Locale.getDefault(), "%,d B", bytes);
    }

    /**
     * Opening without append truncates an existing local file, and under the tree a missing file
     * is created. Any open or close failure yields false.
     */
    static boolean isWritable(String path)
    {
        try
        {
            OutputStream stream = openOutputStream2(path, false);
            stream.close();
            return true;
        }
        catch (FileNotFoundException ignored)
        {
        }
        catch (IOException ignored)
        {
        }
        return false;
    }

    static String repeatString(String value, int count)
    {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++)
        {
            builder.append(value);
        }

        return builder.toString();
    }

    /**
     * Prepends padChar until the string reaches the target length, so ("7", '0', 3) gives "007".
     * Strings that are already long enough are returned unchanged.
     */
    static String padLeft(String value, char padChar, int length)
    {
        int padCount = length - value.length();
        if (padCount >= 1)
        {
            StringBuilder builder = new StringBuilder(length);
            for (int i = 0; i < padCount; i++)
            {
                builder.append(padChar);
            }
            value = builder.append(value).toString();
        }

        return value;
    }

    static boolean isMimeType(String value)
    {
        return MIME_TYPE_PATTERN.matcher(value).find();
    }

    static void playNotificationSound()
    {
        Ringtone ringtone = getNotificationRingtone();
        if (ringtone != null)
        {
            ringtone.play();
        }
    }

    /**
     * An empty setting means no sound, so this returns null and nothing plays.
     */
    private static Ringtone getNotificationRingtone()
    {
        Ringtone result = null;

        String uriString = ClientApplication.getInstance().getSettings().getNotificationRingtone();
        if (!uriString.equals(""))
        {
            result = RingtoneManager.getRingtone(ClientApplication.getInstance(), Uri.parse(uriString));
        }

        return result;
    }

    private static TypedArray getThemeAttributes(Activity activity, int attrResId)
    {
        return activity.getTheme().obtainStyledAttributes(new int[] {attrResId});
    }

    /**
     * Both directory types use the theme's folderIcon, and both file types use the icon of the app
     * that would open the name. Any other type throws.
     */
    static Drawable getFileIcon(Activity activity, FtpEntry entry)
    {
        Drawable icon;
        switch (entry.getType())
        {
            case DIRECTORY:
            case DIRECTORY_LINK:
                icon = getThemeDrawable(activity, R.attr.folderIcon);
                break;

            case FILE:
            case FILE_LINK:
                icon = getIconForFile(activity, entry.getName());
                break;

            default:
                throw new RuntimeException();
        }

        // Links draw the link icon layered over the base icon. The result is mutated so that its
        // state is not shared with other drawables.
        return (entry.isLink() ?
                (Drawable)new LayerDrawable(new Drawable[] {icon, getThemeDrawable(activity, R.attr.linkIcon)}).mutate() : icon);
    }

    /**
     * Requires the form type/subtype, each part starting with a letter or digit. For example,
     * "text/plain" matches, while "text/" or "text" do not.
     */
    private static final Pattern MIME_TYPE_PATTERN = Pattern.compile("^[a-zA-Z0-9][a-zA-Z0-9!#$&^_\\-.+]*/[a-zA-Z0-9][a-zA-Z0-9!#$&^_\\-.+]*$");

    /**
     * Returns -1, 0 or 1 as x is less than, equal to or greater than y.
     */
    public static int compareInts(int x, int y)
    {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    /**
     * Rejects the empty name, any name containing "/", and the names "." and "..".
     */
    public static boolean isValidFileName(String name)
    {
        return name.length() > 0 && !name.contains("/") && !name.equals(".") && !name.equals("..");
    }

    /**
     * Quotes the whole glob, then closes and reopens the quote around each wildcard. "?" becomes
     * any single character and "*" a lazy any-run, and empty \Q\E pairs are removed. For example,
     * "*.txt" gives "^.*?\Q.txt\E$".
     */
    static String globToRegex(String glob)
    {
        return "^" + Pattern.quote(glob).replace("?", "\\E.\\Q").replace("*", "\\E.*?\\Q").replace("\\Q\\E", "") + "$";
    }

    /**
     * Compares with equals, called on each array element from index onward, so those elements must
     * be non-null. Returns -1 when nothing matches.
     */
    public static <T> int indexOfFrom(T[] array, int index, T element)
    {
        for (int i = index; i < array.length; i++)
        {
            if (array[i].equals(element))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Matches by reference (==), not equals, and returns the first such position or -1.
     */
    public static int indexOfIdentity(List list, Object element)
    {
        for (int i = 0; i < list.size(); i++)
        {
            if (list.get(i) == element)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns a ConnectivityManager network type constant only when the active network is both
     * connected and available, and null otherwise.
     */
    static Integer getActiveNetworkType()
    {
        ConnectivityManager manager = (ConnectivityManager)ClientApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable())
        {
            return activeNetwork.getType();
        }

        return null;
    }

    static String getQuantityString2(int messageResId, int quantity, Object... formatParams)
    {
        return ClientApplication.getInstance().getResources().getQuantityString(messageResId, quantity, formatParams);
    }

    /**
     * Prefixes the app's package name and a dot, so "name" becomes "<package>.name".
     */
    static String qualifyWithPackage(String name)
    {
        return ClientApplication.getInstance().getPackageName() + "." + name;
    }

    static String getExternalStoragePath()
    {
            return Environment.getExternalStorageDirectory().getPath();
    }
}
