/*
 * Immutable pair of a path string and an FtpEntry, both fixed at construction and exposed by
 * getters.
 */
package com.melvenia.ftpclientlibrary;

final class PathEntry {
    private final String path;
    private final FtpEntry entry;

    PathEntry(String path, FtpEntry entry) {
        this.path = path;
        this.entry = entry;
    }

    public String getPath() {
        return path;
    }

    public FtpEntry getEntry() {
        return entry;
    }
}
