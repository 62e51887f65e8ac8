/*
 * Single-method predicate deciding whether a given FtpEntry is accepted.
 */
package com.melvenia.ftpclientlibrary;

public interface EntryFilter {

    boolean accept(FtpEntry entry);
}
