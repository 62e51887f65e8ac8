/*
 * Presents a file path whose length and lastModified return values fixed at construction, with
 * null inputs becoming zero, instead of reading them from the filesystem.
 */
package com.melvenia.ftpclientpro;

import java.io.File;

final class SizedFile extends File {

    private final long fileLength;
    private final long modifiedTime;

    SizedFile(String pathname, Long fileLength, Long modifiedTime) {
        super(pathname);
        this.fileLength = fileLength != null ? fileLength : 0;
        this.modifiedTime = modifiedTime != null ? modifiedTime : 0;
    }

    @Override
    public long lastModified() {
        return modifiedTime;
    }

    @Override
    public long length() {
        return fileLength;
    }

}
