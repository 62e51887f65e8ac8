/*
 * Single test that decides whether an entry passes.
 */
package com.melvenia.ftpclientlibrary;

public interface DirectoryItemFilter {

    public boolean matches(DirectoryItem item);
}
