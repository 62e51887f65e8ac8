/*
 * Immutable value with eleven instance fields, passed between Android components as a Parcel and
 * also marked Serializable. Two sets of accessors read the same fields under different names:
 * file-listing getters and protocol getters. writeToParcel stores the handler class by its name.
 * CREATOR reads the fields back in the same order and hands them to the private constructor, which
 * loads the class again with Class.forName.
 */
package com.melvenia.ftpclientlibrary;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Immutable protocol descriptor; the parcel order in writeToParcel must exactly match the argument
 * order in readFromParcel.
 */
public final class FileEntry implements Parcelable, Serializable
{
	private final String name;
	private final int size;
	private final int modified;
	private final Class<? extends RemoteClient> handlerClass;
	private final int iconId;
	private final boolean selectable;
	private final boolean readable;
	private final boolean file;
	private final boolean directory;
	private final boolean symlink;
	private final String owner;
	
	public FileEntry(
			String name,
			int size,
			int modified,
			Class<? extends RemoteClient> handlerClass,
			int iconId,
			boolean selectable,
			boolean readable,
			boolean file,
			boolean directory,
			boolean symlink,
			String owner
	)
	{
		this.name = name;
		this.size = size;
		this.modified = modified;
		this.handlerClass = handlerClass;
		this.iconId = iconId;
		this.selectable = selectable;
		this.readable = readable;
		this.file = file;
		this.directory = directory;
		this.symlink = symlink;
		this.owner = owner;
	}
	
	/**
	 * Called only from readFromParcel: takes the class as the name written by writeToParcel and
	 * throws ClassNotFoundException when no class of that name can be loaded.
	 */
	private FileEntry(
			String name,
			int size,
			int modified,
			String handlerClassName,
			int iconId,
			boolean selectable,
			boolean readable,
			boolean file,
			boolean directory,
			boolean symlink,
			String owner
	) throws ClassNotFoundException
	{
		this(
				name,
				size,
				modified,
				//an empty name stands for no handler class
				(Class<? extends RemoteClient>) (handlerClassName.isEmpty() ? null : Class.forName(handlerClassName)),
				iconId,
				selectable,
				readable,
				file,
				directory,
				symlink,
				owner
		);
	}
	
	Class<? extends RemoteClient> getHandlerClass()
	{
		return handlerClass;
	}
	
	int getIconId()
	{
		return iconId;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getSizeText()
	{
		return FileUtils.getResString(size);
	}
	
	String getOwner()
	{
		return owner;
	}
	
	String getModifiedText()
	{
		return FileUtils.getResString(modified);
	}
	
	/**
	 * False when the entry was built or unparceled without a handler class; an empty class name in
	 * the parcel maps back to null.
	 */
	public boolean hasHandler()
	{
		return handlerClass != null;
	}
	
	boolean isReadable()
	{
		return readable;
	}
	
	boolean isFile()
	{
		return file;
	}
	
	boolean isSymlink()
	{
		return symlink;
	}
	
	boolean isDirectory()
	{
		return directory;
	}
	
	// As a protocol descriptor (the table ClientApplication builds): name is the scheme, size and
	// modified the full and short name resources, iconId the default port, selectable secure,
	// readable "needs a user", file/directory/symlink "uses account/private key/domain", owner
	// the URI scheme.
	public String getScheme()
	{
		return name;
	}
	
	public String getDisplayName()
	{
		return getModifiedText();
	}
	
	public int getDefaultPort()
	{
		return iconId;
	}
	
	public boolean isSecure()
	{
		return selectable;
	}
	
	public Class<? extends RemoteClient> getClientClass()
	{
		return handlerClass;
	}
	
	public boolean requiresUser()
	{
		return readable;
	}
	
	public boolean hasAccount()
	{
		return file;
	}
	
	public boolean hasPrivateKey()
	{
		return directory;
	}
	
	public boolean hasDomain()
	{
		return symlink;
	}
	
	@Override
	public String toString()
	{
		return name;
	}
	
	@Override
	public int describeContents()
	{
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(name);
		dest.writeInt(size);
		dest.writeInt(modified);
		// A missing handler class is written as an empty string, which the private constructor
		// turns back into null; writing null here would make its isEmpty call fail.
		dest.writeString(handlerClass == null ? "" : handlerClass.getName());
		dest.writeInt(iconId);
		// Flags go out as ints 1 or 0; the reader treats any nonzero value as true.
		dest.writeInt(selectable ? 1 : 0);
		dest.writeInt(readable ? 1 : 0);
		dest.writeInt(file ? 1 : 0);
		dest.writeInt(directory ? 1 : 0);
		dest.writeInt(symlink ? 1 : 0);
		dest.writeString(owner);
	}
	
	/**
	 * Android looks up this static field by name to rebuild single entries and arrays of entries
	 * from a Parcel.
	 */
	public static final Creator<FileEntry> CREATOR = new Creator<FileEntry>()
	{
		@Override
		public FileEntry createFromParcel(Parcel in)
		{
			return readFromParcel(in);
		}
		
		@Override
		public FileEntry[] newArray(int size)
		{
			return newArrayOf(size);
		}
		
		// Java evaluates constructor arguments left to right, so these read calls consume the
		// parcel in exactly the sequence writeToParcel wrote it.
		public FileEntry readFromParcel(Parcel in)
		{
			try
			{
				return new FileEntry(
						in.readString(),
						in.readInt(),
						in.readInt(),
						in.readString(),
						in.readInt(),
						in.readInt() != 0,
						in.readInt() != 0,
						in.readInt() != 0,
						in.readInt() != 0,
						in.readInt() != 0,
						in.readString()
				);
			}
			catch (ClassNotFoundException e)
			{
				// A handler class that cannot be loaded on the receiving side ends unparceling
				// with an unchecked exception, since createFromParcel cannot throw a checked one.
				throw new RuntimeException();
			}
		}
		
		public FileEntry[] newArrayOf(int size)
		{
			return new FileEntry[size];
		}
	};
}
