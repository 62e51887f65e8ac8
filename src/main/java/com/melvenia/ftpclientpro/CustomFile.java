/*
 * A File whose length and last-modified time are fixed when it is constructed rather than read
 * from disk; a null value becomes 0.
 */
package com.melvenia.ftpclientpro;

import java.io.File;

public final class CustomFile extends File
{
	private final long length, lastModified;

	public CustomFile(String filename, Long length, Long lastModified)
	{
		super(filename);
		this.length = length != null ? length.longValue() : 0;
		this.lastModified = lastModified != null ? lastModified.longValue() : 0;
	}

	// override: File

	@Override
	public long lastModified()
	{
		return lastModified;
	}

	@Override
	public long length()
	{
		return length;
	}
}
