/*
 * Describes one directory entry, with its type, name, modification time, size, owner, group and
 * permission bits, and lets it pass between Android components as a Parcelable. The constructor
 * normalizes its input, and writeToParcel and CREATOR must handle the fields in the same order.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

public class DirectoryItem implements Parcelable {
	
	public enum Type { DIRECTORY, FILE, DIRECTORY_LINK, FILE_LINK }

	public static final Creator<DirectoryItem> CREATOR = new Creator<DirectoryItem>() {
        @Override
        @SuppressLint("ParcelClassLoader")
        public DirectoryItem createFromParcel(Parcel source) {
			// Reads the fields back in exactly the order writeToParcel wrote them; readValue
			// restores nulls for the boxed fields.
			return new DirectoryItem(Type.values()[source.readInt()],
                source.readString(),
                (Long)source.readValue(null),
                (Long)source.readValue(null),
                (String)source.readValue(null),
                (String)source.readValue(null),
                (Integer)source.readValue(null)
			);
        }

        @Override
        public DirectoryItem[] newArray(int size) {
            return new DirectoryItem[size];
        }
    };
	
	@Override
	public int describeContents() {
		return ((0));
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The type travels as its ordinal, so reordering Type changes how existing parcels decode.
		dest.writeInt(type.ordinal());
		dest.writeString(name);
		dest.writeValue(lastModified);
		dest.writeValue(size);
		dest.writeValue(owner);
		dest.writeValue(group);
		dest.writeValue(permissions);
	}
	
	private String group;
	
	private Long lastModified;
	private String owner;
	private Integer permissions;
	private Long size;
	
	private String name;
	private Type type;
	
	/**
	 * Leaves every field null, including type, so the is* checks need a type set before they are
	 * used.
	 */
	public DirectoryItem() {
	}
	
	public DirectoryItem(DirectoryItem item) {
		this(
			item.type,
			item.name,
			item.lastModified,
			item.size,
			item.owner,
			item.group,
			item.permissions
		);
	}
	
	public DirectoryItem(
			Type type,
			String name,
			Long lastModified,
			Long size,
			String owner,
			String group,
			Integer permissions) {
		this.type = type;
		this.name = name;
		if(lastModified != null) {
			// Truncates to whole seconds, e.g. 12345 becomes 12000, so times from different
			// sources compare equal at second precision.
			this.lastModified = lastModified / (1000) * (1000);
		}
		// Directories and directory links always keep a null size, whatever size is passed in.
		if(type.equals(Type.FILE) || type.equals(Type.FILE_LINK)) {
			this.size = size;
		}
		this.owner = owner;
		this.group = group;
        if(permissions != null) {
            // Keeps only the low 12 bits; e.g. 0x81A4 becomes 0x1A4.
            this.permissions = permissions & 0xFFF;
        }
	}

	@Nullable
	public static DirectoryItem find(DirectoryItem[] items, String name) {
		for(DirectoryItem item : items) {
			if(item.name.equals(name)) {
				return item;
			}
		}
		return null;
	}

	@Nullable
	public static DirectoryItem find(DirectoryItem[] items, String name, Type type) {
		for(DirectoryItem item : items) {
			if(item.type.equals(type) && item.name.equals(name)) {
				return item;
			}
		}
		return null;
	}

	public final String getGroup() {
		// getGroup and getOwner return an empty string instead of null; the other getters may
		// return null.
		return group != null ? group : "";
	}

	@Nullable
	public final Long getLastModified() {
		return lastModified;
	}

	public final String getName() {
		return name;
	}

	public final String getOwner() {
		return owner != null ? owner : "";
	}

	public final Integer getPermissions() {
		return permissions;
	}

	@Nullable
	public final Long getSize() {
		return size;
	}

	public final Type getType() {
		return type;
	}

	public final boolean isDirectory() {
		return type.equals(Type.DIRECTORY) || type.equals(Type.DIRECTORY_LINK);
	}

	public final boolean isFile() {
		return type.equals(Type.FILE) || type.equals(Type.FILE_LINK);
	}

	public final boolean isLink() {
		return type.equals(Type.DIRECTORY_LINK) || type.equals(Type.FILE_LINK);
	}
}
