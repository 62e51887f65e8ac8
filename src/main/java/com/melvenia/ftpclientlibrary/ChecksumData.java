/*
 * Pairs a file name with its raw checksum bytes.
 */
package com.melvenia.ftpclientlibrary;

/**
 * Checksum file metadata
 */
public final class ChecksumData {

    public byte[] checksum;
    public String filename;
}
