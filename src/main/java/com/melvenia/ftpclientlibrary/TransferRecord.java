/*
 * Mutable holder grouping a transfer's type, site, host, path, conflict policy and entry.
 */
package com.melvenia.ftpclientlibrary;

final class TransferRecord {

	public TransferQueue.RemoteSource type;
	public Site site;

	String host;
	String path;
	ConflictPolicy overwriteMode;
	FtpEntry entry;

}
