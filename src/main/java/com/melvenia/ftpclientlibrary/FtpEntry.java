/*
 * Holds the attributes of one listing entry (a file, a directory or a link to either) and can be
 * passed between Android components as a Parcelable. The main constructor normalizes its inputs.
 * The copy constructor and the parcel reader both go through it, so their instances also get
 * second-precision times, sizes only for file kinds and 12-bit permissions. The static lookups
 * search arrays by name, ignoring case.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

public class FtpEntry implements Parcelable {

    private String name;
    private EntryType type;
    /**
     * Null for directories, directory links and any entry built without a size.
     */
    private Long size;
    private Long modified;
    private String path;
    private String rights;
    private Integer permissions;

    /**
     * Link kinds count as their target kind and also as links; see isDirectory, isFile and isLink.
     */
    public enum EntryType {
        DIRECTORY,
        FILE,
        DIRECTORY_LINK,
        FILE_LINK
    }

    public FtpEntry() {
    }

    public FtpEntry(EntryType type, String name, Long modified, Long size, String path, String rights, Integer permissions) {
        this.type = type;
        this.name = name;

        // Integer division drops the sub-second part, e.g. 1500999 becomes 1500000.
        if (modified != null) {
            this.modified = (modified / 1000) * 1000; // trim milliseconds
        }

        // Directory kinds and a null type leave size null, so a size passed for a directory is
        // discarded.
        if (type != null && (type.equals(EntryType.FILE) || type.equals(EntryType.FILE_LINK))) {
            this.size = size;
        }

        this.path = path;
        this.rights = rights;

        if (permissions != null) {
            // Keeps only the low 12 bits (read, write and execute for owner, group and others,
            // plus setuid, setgid and sticky); e.g. 0x81A4, octal 100644, becomes 0x1A4, octal
            // 644.
            this.permissions = permissions & 0xFFF;
        }
    }

    public FtpEntry(FtpEntry other) {
        // Passes the already normalized values back through the main constructor; trimming and
        // masking them again leaves them unchanged.
        this(other.type, other.name, other.modified, other.size, other.path, other.rights, other.permissions);
    }

    /**
     * Returns the first entry whose name matches ignoring case, or null when none does; every
     * entry in the array must have a non-null name.
     */
    public static FtpEntry findByName(FtpEntry[] entries, String name) {
        for (FtpEntry entry : entries) {
            if (entry.name.equalsIgnoreCase(name)) {
                return entry;
            }
        }
        return null;
    }

    public static FtpEntry findByNameAndType(FtpEntry[] entries, String name, EntryType type) {
        for (FtpEntry entry : entries) {
            // The type must match exactly, so searching for FILE does not find a FILE_LINK entry.
            if (entry.type.equals(type) && entry.name.equalsIgnoreCase(name)) {
                return entry;
            }
        }
        return null;
    }

    public final String getRights() {
        return this.rights;
    }

    public final Long getModified() {
        return this.modified;
    }

    public final String getName() {
        return this.name;
    }

    final String getPath() {
        return this.path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final Integer getPermissions() {
        return this.permissions;
    }

    public final Long getSize() {
        return this.size;
    }

    public final EntryType getType() {
        return this.type;
    }

    /**
     * Throws if type is null, as it is after the no-argument constructor; the same holds for
     * isFile and isLink.
     */
    public final boolean isDirectory() {
        return this.type.equals(EntryType.DIRECTORY) || this.type.equals(EntryType.DIRECTORY_LINK);
    }

    public final boolean isFile() {
        return this.type.equals(EntryType.FILE) || this.type.equals(EntryType.FILE_LINK);
    }

    public final boolean isLink() {
        return this.type.equals(EntryType.DIRECTORY_LINK) || this.type.equals(EntryType.FILE_LINK);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that readEntry reads back in the same order. The
        // type is stored as its ordinal, so it must be non-null, and reordering EntryType changes
        // what existing parcels decode to. writeValue keeps the nullable boxed fields null.
        dest.writeInt(type.ordinal());
        dest.writeString(name);
        dest.writeValue(modified);
        dest.writeValue(size);
        dest.writeValue(path);
        dest.writeValue(rights);
        dest.writeValue(permissions);
    }

    public static final Parcelable.Creator<FtpEntry> CREATOR = new Parcelable.Creator() {
        @SuppressLint("ParcelClassLoader")
        public FtpEntry readEntry(Parcel source) {
            // Rebuilding through the main constructor applies normalization again. A null class
            // loader is enough because only strings and boxed numbers are read.
            return new FtpEntry(
                    EntryType.values()[source.readInt()],
                    source.readString(),
                    (Long) source.readValue(null),
                    (Long) source.readValue(null),
                    (String) source.readValue(null),
                    (String) source.readValue(null),
                    (Integer) source.readValue(null)
            );
        }

        public FtpEntry[] newEntries(int size) {
            return new FtpEntry[size];
        }

        @Override
        @SuppressLint("ParcelClassLoader")
        public Object createFromParcel(Parcel source) {
            return readEntry(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newEntries(size);
        }
    };
}
