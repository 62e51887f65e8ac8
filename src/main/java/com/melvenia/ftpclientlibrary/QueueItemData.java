/*
 * Holds the data for one queue item: where the source is and what it is, the target folder, and
 * the connection settings used to reach the host. All 27 public fields are set directly by the
 * constructor, one per argument in declaration order. No value is checked or converted, and
 * nothing links one field to another.
 */
package com.melvenia.ftpclientlibrary;

/**
 * Contains information about a queue item.
 */
public class QueueItemData {
	public int id;
	public int position;
	public int type;
	public int status;
	public String sourceFolder;
	public String sourceName;
	public int sourceType;
	/**
	 * These two are boxed Longs, so unlike the int fields they can hold null.
	 */
	public Long sourceLastModified;
	public Long sourceSize;
	public String targetFolder;
	public String protocol;
	public String host;
	/**
	 * Stored as given; no range is enforced.
	 */
	public int port;
	public String user;
	public String password;
	public String account;
	public boolean passiveMode;
	public int transferSecurity;
	public boolean forceShowHiddenFiles;
	public boolean forceList;
	public String timeZone;
	public String characterEncoding;
	public boolean compression;
	public String privateKey;
	public String domain;
	public boolean preserveFileModificationTime;
	public boolean reuseSession;
	
	public QueueItemData(int id,
			int position,
			int type,
			int status,
			String sourceFolder,
			String sourceName,
			int sourceType,
			Long sourceLastModified,
			Long sourceSize,
			String targetFolder,
			String protocol,
			String host,
			int port,
			String user,
			String password,
			String account,
			boolean passiveMode,
			int transferSecurity,
			boolean forceShowHiddenFiles,
			boolean forceList,
			String timeZone,
			String characterEncoding,
			boolean compression,
			String privateKey,
			String domain,
			boolean preserveFileModificationTime,
			boolean reuseSession) {
		this.id = id;
		this.position = position;
		this.type = type;
		this.status = status;
		this.sourceFolder = sourceFolder;
		this.sourceName = sourceName;
		this.sourceType = sourceType;
		this.sourceLastModified = sourceLastModified;
		this.sourceSize = sourceSize;
		this.targetFolder = targetFolder;
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.account = account;
		this.passiveMode = passiveMode;
		this.transferSecurity = transferSecurity;
		this.forceShowHiddenFiles = forceShowHiddenFiles;
		this.forceList = forceList;
		this.timeZone = timeZone;
		this.characterEncoding = characterEncoding;
		this.compression = compression;
		this.privateKey = privateKey;
		this.domain = domain;
		this.preserveFileModificationTime = preserveFileModificationTime;
		this.reuseSession = reuseSession;
	}
}
