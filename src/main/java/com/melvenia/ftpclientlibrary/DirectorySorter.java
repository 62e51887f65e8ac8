/*
 * Orders directory entries for display using settings read once in the constructor, so a new
 * instance is needed to pick up later settings changes. compare can first put folders ahead of
 * files, then applies the chosen size or date order, and falls back to an ascending name
 * comparison when those values tie. Name-descending mode returns the reversed name comparison
 * directly.
 */
package com.melvenia.ftpclientlibrary;

import java.text.Collator;
import java.util.Comparator;

public final class DirectorySorter implements Comparator<DirectoryItem> {
	
	private final boolean foldersBeforeFiles;
	private final boolean sortByLastModifiedAsc;
	private final boolean sortByLastModifiedDesc;
	private final boolean naturalSorting;
	private final boolean sortByNameDesc;
	private final boolean sortBySizeAsc;
	private final boolean sortBySizeDesc;

    public DirectorySorter() {
		final SettingsManager settings = App.instance().getSettingsManager();
		
		foldersBeforeFiles = settings.getSortFoldersBeforeFiles();
		final String sortingMode = settings.getSortingMode();
		
		// Each flag is true only for its exact mode string; any other mode, including ascending
		// name, falls through to the plain name comparison.
		sortByNameDesc = sortingMode.equals(SettingsManager.SORTING_MODE_NAME_DESC);
		sortBySizeAsc = sortingMode.equals(SettingsManager.SORTING_MODE_SIZE_ASC);
		sortBySizeDesc = sortingMode.equals(SettingsManager.SORTING_MODE_SIZE_DESC);
		sortByLastModifiedAsc = sortingMode.equals(SettingsManager.SORTING_MODE_LAST_MODIFIED_ASC);
		sortByLastModifiedDesc = sortingMode.equals(SettingsManager.SORTING_MODE_LAST_MODIFIED_DESC);
		naturalSorting = settings.getNaturalSorting();
	}

    @Override
    public int compare(DirectoryItem item1, DirectoryItem item2) {

        // Folders before files?
        if (item1.isDirectory()) {
            if (item2.isFile() && foldersBeforeFiles) {
                return -(1);
            }
        } else {
            if (item2.isDirectory() && foldersBeforeFiles) {
                return (1);
            }
        }

        int compare;
        if (sortBySizeAsc) {
            compare = compareSize(item1, item2);
            if (compare != 0) {
                return compare;
            }
        } else {
            // Descending negates the result, e.g. sizes 10 and 20 give a negative value, which is
            // flipped so the 20 sorts first; ties still fall back to ascending name order.
            if (sortBySizeDesc) {
                compare = compareSize(item1, item2);
                if (compare != 0) {
                    return -compare;
                }
            } else {
                if (sortByLastModifiedAsc) {
                    compare = compareLastModified(item1, item2);
                    if (compare != 0) {
                        return compare;
                    }
                } else if (sortByLastModifiedDesc) {
                    compare = compareLastModified(item1, item2);
                    if (compare != 0) {
                        return -compare;
                    }
                } else if (sortByNameDesc) {
                    return -compareName(item1, item2);
                }
            }
        }

        // Compare name
        return compareName(item1, item2);
    }

	/**
	 * A null timestamp sorts before any value, so it comes first in ascending mode and last in
	 * descending mode.
	 */
	private int compareLastModified(DirectoryItem item1, DirectoryItem item2) {
		Long lastModified1 = item1.getLastModified();
		Long lastModified2 = item2.getLastModified();
		
		if(lastModified1 == null && lastModified2 == null) {
			return ((0));
		} else {
			if(lastModified1 == null) {
				return -(1);
			} else {
				if(lastModified2 == null) {
					return (1);
				}
			}
		}
		
		return lastModified1.compareTo(lastModified2);
	}

    /**
     * Without natural sorting it uses the default-locale Collator.
     */
    private int compareName(DirectoryItem item1, DirectoryItem item2) {
        return naturalSorting
                ? NatStringComparator.compareStrings(item1.getName(), item2.getName())
                : Collator.getInstance().compare(item1.getName(), item2.getName());
    }

	/**
	 * Directories always have a null size, so when folders are not grouped they sort before files
	 * in ascending size mode.
	 */
	private int compareSize(DirectoryItem item1, DirectoryItem item2) {
		Long size1 = item1.getSize();
		Long size2 = item2.getSize();
		
		if(size1 == null && size2 == null) {
			return ((0));
		} else {
			if(size1 == null) {
				return -(1);
			} else {
				if(size2 == null) {
					return (1);
				}
			}
		}
		
		return size1.compareTo(size2);
	}
}
