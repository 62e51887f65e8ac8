/*
 * Holds one stored queue row as immutable public fields: the transfer's position, kind and status,
 * the source item and target folder, and every connection and proxy setting needed to rebuild its
 * Site. QueueManager.add fills one from a new Transfer and passes it to insertQueueItem, and
 * QueueManager's Transfer constructor turns a loaded one back into a Transfer.
 */
package com.melvenia.ftpclientlibrary;

public final class QueueItem {

    /**
     * type, status and sourceType hold enum ordinals (QueueManager.Type, QueueManager.Status,
     * DirectoryItem.Type) that are read back with values()[n], so they keep their meaning only
     * while those enums keep their order; id is 0 in items built by add, which takes the real id
     * from insertQueueItem.
     */
    public final int id, position, type, status, sourceType;
    public final String sourceFolder, sourceName, targetFolder;
    public final String protocol, host;
    public final int port;
    public final String user, password, account;
    public final boolean passiveMode;
    /**
     * A Site.TransferSecurity ordinal, read back through Site.TransferSecurity.values().
     */
    public final int transferSecurity;
    public final boolean forceShowHiddenFiles;
    public final boolean forceList;
    public final String timeZone, characterEncoding;
    public final boolean compression;
    public final String privateKey, domain;
    public final boolean preserveFileModificationTime;
    /**
     * The ordinal of the TransferParams fileExistsAction value.
     */
    public final int fileExistsAction;
    public final boolean authFirst;
    public final int proxyType;
    public final String proxyHost;
    public final int proxyPort;
    public final String proxyUser, proxyPassword;

    /**
     * Boxed, so these may be null; they are copied from and back into the source DirectoryItem's
     * last-modified time and size.
     */
    public final Long sourceLastModified, sourceSize;

    public QueueItem(int id, int position, int type, int status, String sourceFolder, String sourceName, int sourceType, Long sourceLastModified, Long sourceSize, String targetFolder, String protocol, String host, int port, String user, String password, String account, boolean passiveMode, int transferSecurity, boolean forceShowHiddenFiles, boolean forceList, String timeZone, String characterEncoding, boolean compression, String privateKey, String domain, boolean preserveFileModificationTime, int fileExistsAction, boolean authFirst, int proxyType, String proxyHost, int proxyPort, String proxyUser, String proxyPassword) {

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
        this.fileExistsAction = fileExistsAction;
        this.authFirst = authFirst;
        this.proxyType = proxyType;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
    }
}
