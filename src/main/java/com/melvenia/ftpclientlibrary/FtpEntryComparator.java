/*
 * Orders FtpEntry values for display according to user settings. It can group folders before
 * files, then sorts by size, modification time or name, and breaks ties by ascending name. The
 * settings are read only once, when the instance is created, so a new comparator is needed to pick
 * up changed preferences.
 */
package com.melvenia.ftpclientlibrary;

import java.text.Collator;
import java.util.Comparator;

final class FtpEntryComparator implements Comparator {
    /**
     * The sorting mode is matched against these resource strings; a mode equal to none of them,
     * name ascending included, falls back to ascending name order.
     */
    private final static String sortByNameDesc = FileUtils.getResString(R.string.sorting_mode_name_desc);
    private final static String sortBySizeAsc = FileUtils.getResString(R.string.sorting_mode_size_asc);
    private final static String sortBySizeDesc = FileUtils.getResString(R.string.sorting_mode_size_desc);
    private final static String sortByModifiedAsc = FileUtils.getResString(R.string.sorting_mode_last_modified_asc);
    private final static String sortByModifiedDesc = FileUtils.getResString(R.string.sorting_mode_last_modified_desc);

    private final boolean byNameDesc;
    private final boolean bySizeAsc;
    private final boolean bySizeDesc;
    private final boolean byModifiedAsc;
    private final boolean byModifiedDesc;
    private final boolean naturalOrder;
    private final boolean foldersFirst = ClientApplication.getInstance().getSettings().isSortFoldersBeforeFiles();

    FtpEntryComparator() {
        final String sortingMode = ClientApplication.getInstance().getSettings().getSortingMode();

        byNameDesc = sortingMode.equals(sortByNameDesc);
        bySizeAsc = sortingMode.equals(sortBySizeAsc);
        bySizeDesc = sortingMode.equals(sortBySizeDesc);
        byModifiedAsc = sortingMode.equals(sortByModifiedAsc);
        byModifiedDesc = sortingMode.equals(sortByModifiedDesc);
        naturalOrder = ClientApplication.getInstance().getSettings().isNaturalSorting();
    }

    /**
     * A missing time sorts before any known time in ascending order; two missing times compare
     * equal, so the name tie-break decides.
     */
    private int compareModified(FtpEntry entry1, FtpEntry entry2) {
        if (entry1.getModified() == null && entry2.getModified() == null) {
            return 0;
        }
        if (entry1.getModified() == null) {
            return -1;
        }
        if (entry2.getModified() == null) {
            return 1;
        }
        return entry1.getModified().compareTo(entry2.getModified());
    }

    /**
     * Without natural ordering, names are compared with the default-locale Collator, fetched on
     * each call.
     */
    private int compareName(FtpEntry entry1, FtpEntry entry2) {
        return naturalOrder ?
                NaturalOrderComparator.compareNatural(entry1.getName(), entry2.getName()) :
                Collator.getInstance().compare(entry1.getName(), entry2.getName());
    }

    /**
     * Directories have null sizes (see FtpEntry's constructor), so with folders-first off they
     * come before every file in size-ascending order.
     */
    private int compareSize(FtpEntry entry1, FtpEntry entry2) {
        if (entry1.getSize() == null && entry2.getSize() == null) {
            return 0;
        }
        if (entry1.getSize() == null) {
            return -1;
        }
        if (entry2.getSize() == null) {
            return 1;
        }
        return entry1.getSize().compareTo(entry2.getSize());
    }

    public int compareEntries(FtpEntry entry1, FtpEntry entry2) {
        // Only a directory-versus-file pair is decided here; two directories or two files fall
        // through to the chosen key. E.g. with foldersFirst set, (file, directory) returns 1, so
        // the directory comes first.
        if (entry1.isDirectory()) {
            if (entry2.isFile() && foldersFirst) {
                return -1;
            }
        } else if (entry2.isDirectory() && foldersFirst) {
            return 1;
        }

        if (bySizeAsc) {
            final int result = compareSize(entry1, entry2);
            if (result != 0) {
                return result;
            }
        } else if (bySizeDesc) {
            final int result = compareSize(entry1, entry2);
            if (result != 0) {
                return -result;
            }
        } else if (byModifiedAsc) {
            final int result = compareModified(entry1, entry2);
            if (result != 0) {
                return result;
            }
        } else if (byModifiedDesc) {
            final int result = compareModified(entry1, entry2);
            if (result != 0) {
                return -result;
            }
        } else if (byNameDesc) {
            // Name descending returns directly, with no further tie-break.
            return -compareName(entry1, entry2);
        }
        return compareName(entry1, entry2);
    }

    @Override
    public int compare(Object object1, Object object2) {
        // The raw Comparator needs both arguments to be FtpEntry instances; anything else throws
        // ClassCastException.
        return compareEntries((FtpEntry) object1, (FtpEntry) object2);
    }
}
