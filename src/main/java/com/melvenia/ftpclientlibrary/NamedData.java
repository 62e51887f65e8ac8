/*
 * Plain holder pairing a name with a byte array, both public and mutable.
 */
package com.melvenia.ftpclientlibrary;

public final class NamedData {
    
    public String name;
    public byte[] content;
}
