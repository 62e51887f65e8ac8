package com.melvenia.ftpclientlibrary;

/**
 * Plain holder for one transfer's type, source, host, path, conflict policy and connection.
 */
final class TransferRecord {

	public TransferQueue.Type type;
	public RemoteSource source;

	String host;
	String path;
	ConflictPolicy options;
	FtpEntry connection;

}
