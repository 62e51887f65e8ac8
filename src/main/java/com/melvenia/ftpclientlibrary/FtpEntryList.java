/*
 * An FtpEntry that also holds an ordered list of child entries, so a listing can be built as a
 * tree. addCopy wraps a copy of an entry as a new child node and returns it, so the caller can add
 * that node's own children.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressLint("ParcelCreator")
public final class FtpEntryList extends FtpEntry implements Serializable {

    private final ArrayList<FtpEntry> children = new ArrayList<>();

    public FtpEntryList() {
    }

    private FtpEntryList(FtpEntry other) {
        super(other);
    }

    FtpEntryList addCopy(FtpEntry entry) {
        final FtpEntryList result = new FtpEntryList(entry);
        children.add(result);
        return result;
    }

    void addEntry(FtpEntry entry) {
        children.add(entry);
    }

    /**
     * Returns a new array on each call; changing it does not change the children list.
     */
    public FtpEntry[] getEntries() {
        return children.toArray(new FtpEntry[children.size()]);
    }
}
