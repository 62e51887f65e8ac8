/*
 * Carries out remote file operations over SFTP using the JSch library. open resolves the host to
 * its addresses and calls connect on each until one succeeds. connect builds a session whose host
 * key is judged by verifyHostKey, authenticates by password or private key, dials through
 * connectViaProxy, opens the sftp channel and settles the starting directory. Each operation logs
 * a shell-like command, calls the channel, and on an SftpException goes through handleError, which
 * throws if the channel has closed and otherwise logs the reason so the method can return false or
 * null. closeConnection tears down the channel, then the session or the bare socket.
 */
package com.melvenia.ftpclientpro;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SocketFactory;
import com.jcraft.jsch.UserInfo;
import com.melvenia.ftpclientlibrary.ClientApplication;
import com.melvenia.ftpclientlibrary.ConnectionLostException;
import com.melvenia.ftpclientlibrary.CryptoUtil;
import com.melvenia.ftpclientlibrary.EntryFilter;
import com.melvenia.ftpclientlibrary.FileUtils;
import com.melvenia.ftpclientlibrary.FtpEntry;
import com.melvenia.ftpclientlibrary.LogEntry;
import com.melvenia.ftpclientlibrary.RemoteClient.ProgressCallback;
import com.melvenia.ftpclientlibrary.Site;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Vector;

public final class SftpClient extends HostKeyChecker {

    /**
     * Set by pwd and by each successful cd. It feeds getCurrentDirectory and shortens the paths
     * shown in the log; operations themselves pass their paths to the channel unchanged.
     */
    private String currentDir;
    private Session session2;
    /**
     * Assigned by the socket factory during connect, so closeConnection can still close it when no
     * connected session exists.
     */
    private Socket socket;
    private ChannelSftp sftpChannel;
    /**
     * Carries a host key rejection out of the repository callback, which can only return a status
     * code. It is reset before every connect so a stale error is never rethrown.
     */
    private ConnectionLostException hostKeyError;

    /**
     * A closed channel turns any failure into a fatal connection error. Otherwise the SFTP status
     * text is logged and control returns to the caller, which reports the failure through its own
     * return value.
     */
    private void handleError(SftpException e) throws ConnectionLostException {
        if (this.sftpChannel.isClosed()) {
            throw reportError(R.string.connection_closed);
        } else {
            this.log(LogEntry.Type.REPLY, errorMessage(e.id));
        }
    }

    /**
     * Builds one session for a single resolved address. A JSchException propagates so open can try
     * the next address, while host key and private key problems surface as ConnectionLostException
     * and stop the attempt outright.
     */
    private void connect(Site site, InetAddress inetAddress) throws JSchException, ConnectionLostException {
        JSch jSch = new JSch();
        try {
            this.session2 = jSch.getSession(site.getUsername(), inetAddress.getHostAddress(), this.getSettings().getPort());

            this.hostKeyError = null;
            // With strict checking, JSch consults the repository below for every host key and
            // aborts the connection when check reports anything but OK.
            this.session2.setConfig("StrictHostKeyChecking", "yes");
            this.session2.setHostKeyRepository(new HostKeyRepository() {
                @Override
                public int check(String host, byte[] key) {
                    try {
                        // verifyHostKey receives the key's MD5, SHA-1 and SHA-256 digests. If it
                        // throws, the exception is stored and CHANGED is returned, which makes
                        // session.connect fail; the failure is then replaced by the stored error
                        // further down.
                        verifyHostKey(CryptoUtil.digest2(key, "MD5"),
                                CryptoUtil.digest2(key, "SHA-1"),
                                CryptoUtil.digest2(key, "SHA-256"));
                        return HostKeyRepository.OK;
                    } catch (ConnectionLostException e) {
                        hostKeyError = e;
                        return HostKeyRepository.CHANGED;
                    }
                }

                // Accepted keys are never stored here, so check decides afresh on every
                // connection.
                @Override
                public void add(HostKey hostkey, UserInfo ui) {
                }

                @Override
                public void remove(String host, String type) {
                }

                @Override
                public void remove(String host, String type, byte[] key) {
                }

                @Override
                public String getKnownHostsRepositoryID() {
                    return null;
                }

                @Override
                public HostKey[] getHostKey() {
                    return new HostKey[0];
                }

                @Override
                public HostKey[] getHostKey(String host, String type) {
                    return new HostKey[0];
                }
            });
            if (site.isCompressTransfers()) {
                this.session2.setConfig("compression.s2c", "zlib@openssh.com,zlib,none");
                this.session2.setConfig("compression.c2s", "zlib@openssh.com,zlib,none");
                this.session2.setConfig("compression_level", "7");
            }
            this.session2.setTimeout(ClientApplication.getInstance().getSettings().getIoTimeout());
            // An empty private key selects password and keyboard-interactive login. Otherwise the
            // key is loaded with the site password as its passphrase, and only public key
            // authentication is offered.
            if (site.getPrivateKey().equals("")) {
                this.session2.setPassword(site.getPassword());
                this.session2.setConfig("PreferredAuthentications", "password,keyboard-interactive");
            } else {
                try {
                    jSch.addIdentity(site.getPrivateKey(), site.getPassword());
                } catch (JSchException e) {
                    throw reportError(R.string.cannot_load_private_key);
                }
                this.session2.setConfig("PreferredAuthentications", "publickey");
            }
            // JSch opens its connection through this factory, which routes it through
            // connectViaProxy and keeps the socket so closeConnection can close it.
            this.session2.setSocketFactory(new SocketFactory() {
                @Override
                public Socket createSocket(String host, int port) throws IOException {
                    socket = new Socket();
                    connectViaProxy(socket, new InetSocketAddress(host, port));
                    return socket;
                }

                @Override
                public InputStream getInputStream(Socket socket) throws IOException {
                    return socket.getInputStream();
                }

                @Override
                public OutputStream getOutputStream(Socket socket) throws IOException {
                    return socket.getOutputStream();
                }
            });
            try {
                this.session2.connect();
            } catch (JSchException e) {
                // Prefers the recorded host key rejection over JSch's generic failure, so the user
                // sees why the server was refused.
                if (this.hostKeyError != null) {
                    throw this.hostKeyError;
                }
                throw e;
            }

            if (ClientApplication.getInstance().getSettings().isLogDebugMessages()) {
                this.log(LogEntry.Type.DEBUG, "Host key type: " + this.session2.getHostKey().getType());
            }

            // The channel connect uses the same configured I/O timeout as the session.
            this.sftpChannel = (ChannelSftp) this.session2.openChannel("sftp");
            this.sftpChannel.connect(ClientApplication.getInstance().getSettings().getIoTimeout());
            try {
                // An unsupported filename encoding is logged but does not abort the connection.
                this.sftpChannel.setFilenameEncoding(site.getCharacterEncoding());
            } catch (SftpException e) {
                this.logError(R.string.cannot_set_character_encoding);
            }
            // With no configured remote directory, the server's working directory is used. A
            // configured one is normalized and entered, and pwd serves as the fallback when cd
            // fails.
            if (site.getRemoteDirectory().equals("")) {
                fetchWorkingDir();
            } else {
                final String resolvedIntialDir = FileUtils.normalizePath(site.getRemoteDirectory());
                if (!changeDirectory(resolvedIntialDir)) {
                    fetchWorkingDir();
                }
            }
        } catch (NullPointerException e) {
            // A NullPointerException anywhere in session setup is reported as a failure to
            // establish the session.
            throw reportError(R.string.cannot_establish_session);
        }
    }

    /**
     * Copies chunks sized by the configured buffer until read returns zero or less (−1 at end of
     * stream). Returning false from the callback stops the copy and makes the method return false,
     * while an I/O error is passed to handleException and then thrown as a new exception.
     */
    private boolean transfer(InputStream inputStream, OutputStream outputStream, ProgressCallback progressCallback) throws ConnectionLostException {
        int read;
        final byte[] buffer = new byte[ClientApplication.getInstance().getSettings().getIoBufferSize()];
        try {
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
                if (!progressCallback.onProgress(read)) {
                    return false;
                }
            }
            return true;
        } catch (IOException | NullPointerException e) {
            handleException(e);
            throw newException();
        }
    }

    /**
     * Maps the SFTP status codes 1 to 8 to localized messages. Any other code is formatted with
     * its number, so 9 produces the error_d string filled with 9.
     */
    private static String errorMessage(int errorCode) {
        if (errorCode == 1) {
            return FileUtils.getResString(R.string.end_of_file);
        }
        if (errorCode == 2) {
            return FileUtils.getResString(R.string.no_such_file);
        }
        if (errorCode == 3) {
            return FileUtils.getResString(R.string.permission_denied);
        }
        if (errorCode == 4) {
            return FileUtils.getResString(R.string.failure);
        }
        if (errorCode == 5) {
            return FileUtils.getResString(R.string.bad_message);
        }
        if (errorCode == 6) {
            return FileUtils.getResString(R.string.no_connection);
        }
        if (errorCode == 7) {
            return FileUtils.getResString(R.string.connection_lost);
        }
        if (errorCode == 8) {
            return FileUtils.getResString(R.string.op_unsupported);
        }
        return FileUtils.getString2(R.string.error_d, Integer.valueOf(errorCode));
    }

    /**
     * Used only to build log lines. When currentDir is known the path is rewritten relative to it,
     * and a result still equal to currentDir is shown as "."; before the first pwd or cd the path
     * is logged unchanged.
     */
    private String resolvePath(String path) {
        if (this.currentDir != null) {
            path = FileUtils.relativePath(this.currentDir, path);
            if (path.equals(this.currentDir)) {
                path = ".";
            }
        }
        return path;
    }

    private SftpATTRS statPath(String path) throws ConnectionLostException {
        SftpATTRS sftpATTRS = null;
        try {
            log(LogEntry.Type.COMMAND, "stat " + resolvePath(path));
            // stat follows symbolic links, which is what lets listFiles read a link target's type,
            // size and time.
            sftpATTRS = this.sftpChannel.stat(path);
        } catch (SftpException e) {
            // Returns null when stat fails but the channel is still open, and throws if the
            // channel has closed.
            handleError(e);
        }
        return sftpATTRS;
    }

    /**
     * Unlike most operations here, a failed pwd is fatal: the reason is logged and then a
     * cannot_pwd error is thrown.
     */
    private void fetchWorkingDir() throws ConnectionLostException {
        this.log(LogEntry.Type.COMMAND, "pwd");
        try {
            this.currentDir = this.sftpChannel.pwd();
        } catch (SftpException e) {
            this.handleError(e);
            throw this.reportError(R.string.cannot_pwd);
        }
        this.log(LogEntry.Type.REPLY, this.currentDir);
    }

    @Override
    public boolean upload(FileInputStream fileInputStream, String dstFile, long resume, Long size, Long modifiedTime, ProgressCallback progressCallback) throws ConnectionLostException {
        OutputStream originPath;
        log(LogEntry.Type.COMMAND, "put " + resolvePath(dstFile) + (resume > 0 ? " " + resume : ""));
        try {
            // Mode 1 asks JSch to resume and 0 to overwrite. The numeric resume offset appears
            // only in the log line above.
            originPath = this.sftpChannel.put(dstFile, resume > 0 ? 1 : 0);
        } catch (SftpException e) {
            this.handleError(e);
            return false;
        }
        try {
            boolean transfer = this.transfer(fileInputStream, originPath, progressCallback);
            return transfer;
        } finally {
            try {
                originPath.close();
            } catch (IOException | NullPointerException ignored) {
            }
        }
    }

    @Override
    public boolean setPermissions(String remoteFile, int permissions) throws ConnectionLostException {
        // Permissions are printed in octal with a leading zero, so 493 is logged as "chmod 0755".
        this.log(LogEntry.Type.COMMAND, "chmod 0" + Integer.toOctalString(permissions) + " " + this.resolvePath(remoteFile));
        try {
            this.sftpChannel.chmod(permissions, remoteFile);
            return true;
        } catch (SftpException e) {
            this.handleError(e);
            return false;
        }
    }

    @Override
    public boolean setDirectoryModifiedTime(String remoteFile, long modifiedTime) throws ConnectionLostException {
        return this.setFileModifiedTime(remoteFile, modifiedTime);
    }

    @Override
    public boolean download(String srcFile, FileOutputStream outputStream, long resume, ProgressCallback progressCallback) throws ConnectionLostException {
        InputStream inputStream;
        this.log(LogEntry.Type.COMMAND, "get " + this.resolvePath(srcFile) + (resume > 0 ? " " + resume : ""));
        try {
            // JSch skips the first resume bytes of the remote file, so appending from that offset
            // continues a partial download.
            inputStream = this.sftpChannel.get(srcFile, null, resume);
        } catch (SftpException e) {
            this.handleError(e);
            return false;
        }
        try {
            boolean transfer = this.transfer(inputStream, outputStream, progressCallback);
            return transfer;
        } finally {
            try {
                inputStream.close();
            } catch (IOException | NullPointerException ignored) {
            }
        }
    }

    /**
     * Owner and group must be numeric ids. For example, "1000" works, while "root" logs
     * invalid_uid and returns false. An empty group skips chgrp. Because chown runs before the
     * group is parsed, a bad group returns false after the owner has already changed.
     */
    @Override
    public boolean setOwner(String remotePath, String owner, String group) throws ConnectionLostException {
        int id;
        this.log(LogEntry.Type.COMMAND, "chown " + owner + " " + this.resolvePath(remotePath));
        try {
            id = Integer.parseInt(owner);
        } catch (NumberFormatException e) {
            this.logError(R.string.invalid_uid);
            return false;
        }
        try {
            this.sftpChannel.chown(id, remotePath);
        } catch (SftpException e) {
            this.handleError(e);
            return false;
        }
        if (!group.equals("")) {
            this.log(LogEntry.Type.COMMAND, "chgrp " + group + " " + this.resolvePath(remotePath));
            try {
                id = Integer.parseInt(group);
            } catch (NumberFormatException e) {
                this.logError(R.string.invalid_gid);
                return false;
            }
            try {
                this.sftpChannel.chgrp(id, remotePath);
            } catch (SftpException e) {
                this.handleError(e);
                return false;
            }
        }
        return true;
    }

    @Override
    public FtpEntry[] listFiles(String directory, EntryFilter entryFilter) throws ConnectionLostException {
        FtpEntry.EntryType entryType;
        this.log(LogEntry.Type.COMMAND, "ls " + this.resolvePath(directory));
        Vector vector;
        try {
            vector = this.sftpChannel.ls(directory);
        } catch (SftpException e) {
            this.handleError(e);
            return null;
        }
        final ArrayList<FtpEntry> arrayList = new ArrayList<>();
        for (Object lsEntry : vector) {
            ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) lsEntry;
            final String fileName = entry.getFilename();
            // The "." and ".." entries are dropped so callers see only real children.
            if (!fileName.equals(".")) {
                if (fileName.equals("..")) continue;
                SftpATTRS attrs = entry.getAttrs();
                Long size;
                Long timestamp;
                String group = Integer.toString(attrs.getUId());
                String username = Integer.toString(attrs.getGId());
                int permissions = attrs.getPermissions();
                if (attrs.isLink()) {
                    String absolutePath = FileUtils.joinPath(directory, fileName);
                    SftpATTRS linkAttrs = this.statPath(absolutePath);
                    // When the link target cannot be stat'ed, the directory probe runs a real cd.
                    // If it succeeds, the channel and currentDir move to the link target.
                    if (linkAttrs == null) {
                        // Target cannot be stat'ed: probe whether it is a directory by changing into it
                        entryType = this.changeDirectory(absolutePath) ? FtpEntry.EntryType.DIRECTORY_LINK : FtpEntry.EntryType.FILE_LINK;
                        size = null;
                        timestamp = null;
                    } else {
                        // SFTP times are in seconds and FtpEntry expects milliseconds, so 60
                        // becomes 60000.
                        timestamp = linkAttrs.getMTime() * 1000L;
                        if (linkAttrs.isDir()) {
                            entryType = FtpEntry.EntryType.DIRECTORY_LINK;
                            size = null;
                        } else {
                            entryType = FtpEntry.EntryType.FILE_LINK;
                            size = linkAttrs.getSize();
                        }
                    }
                } else {
                    timestamp = attrs.getMTime() * 1000L;
                    if (attrs.isDir()) {
                        entryType = FtpEntry.EntryType.DIRECTORY;
                        size = null;
                    } else {
                        entryType = FtpEntry.EntryType.FILE;
                        size = attrs.getSize();
                    }
                }
                FtpEntry ftpEntry = new FtpEntry(entryType, fileName, timestamp, size, group, username, permissions);
                // A null filter accepts every entry, and a rejected entry is dropped only after it
                // has been fully built.
                if (entryFilter != null && !entryFilter.accept(ftpEntry)) continue;
                arrayList.add(ftpEntry);
            }
        }
        FtpEntry[] entries = new FtpEntry[arrayList.size()];
        return arrayList.toArray(entries);
    }

    @Override
    protected void open(Site site) throws ConnectionLostException {
        // Each address is tried in order. A JSchException on any address but the last moves on to
        // the next one silently, while the last failure is logged and reported. A
        // ConnectionLostException from connect, such as a host key rejection, ends the loop at
        // once.
        final InetAddress[] resolveAddresses;
        try {
            resolveAddresses = resolveAddresses();
        } catch (UnknownHostException e) {
            // Once the client has been closed, any lookup or connect failure is reported as a
            // disconnect rather than a network error.
            if (isClosed()) {
                throw reportError(R.string.disconnected);
            }
            this.logDebug(e.toString());
            throw reportError(R.string.cannot_resolve_hostname);
        }
        for (int i = 0; i < resolveAddresses.length; i++) {
            try {
                this.connect(site, resolveAddresses[i]);
                return;
            } catch (JSchException e2) {
                if (isClosed()) {
                    throw reportError(R.string.disconnected);
                }
                if (i >= resolveAddresses.length - 1) {
                    this.logDebug(e2.toString());
                    throw reportError(R.string.cannot_connect_log);
                }
            }
        }
    }

    @Override
    public boolean changeDirectory(String path) throws ConnectionLostException {
        log(LogEntry.Type.COMMAND, "cd " + resolvePath(path));
        try {
            this.sftpChannel.cd(path);
        } catch (SftpException e) {
            handleError(e);
            return false;
        }
        // Stores the path exactly as given, so a relative argument leaves currentDir relative.
        this.currentDir = path;
        return true;
    }

    @Override
    public boolean setFileModifiedTime(String filePath, long lastModifiedServerTimeUtc) throws ConnectionLostException {
        // Milliseconds are truncated to whole seconds and then cast to int for JSch, so 1500
        // becomes 1.
        final long seconds = lastModifiedServerTimeUtc / 1000L;
        log(LogEntry.Type.COMMAND, "setMtime " + resolvePath(filePath) + " " + seconds);
        try {
            this.sftpChannel.setMtime(filePath, (int) seconds);
            return true;
        } catch (SftpException e) {
            handleError(e);
            return false;
        }
    }

    @Override
    public boolean supportsPermissions() {
        return true;
    }

    @Override
    public boolean move(String path, String newPath) throws ConnectionLostException {
        // SFTP rename handles files and directories alike, so both moves share one call.
        return moveDirectory(path, newPath);
    }

    @Override
    public boolean moveDirectory(String path, String newPath) throws ConnectionLostException {
        log(LogEntry.Type.COMMAND, "rename " + resolvePath(path) + " " + resolvePath(newPath));
        try {
            this.sftpChannel.rename(path, newPath);
            return true;
        } catch (SftpException e) {
            handleError(e);
            return false;
        }
    }

    @Override
    public boolean supportsModifiedTime() {
        return true;
    }

    @Override
    public String getCurrentDirectory() {
        return this.currentDir;
    }

    @Override
    public boolean makeDirectory(String dirName) throws ConnectionLostException {
        log(LogEntry.Type.COMMAND, "mkdir " + resolvePath(dirName));
        try {
            this.sftpChannel.mkdir(dirName);
            return true;
        } catch (SftpException e) {
            handleError(e);
            return false;
        }
    }

    @Override
    public boolean removeDirectory(String dirName) throws ConnectionLostException {
        log(LogEntry.Type.COMMAND, "rmdir " + resolvePath(dirName));
        try {
            this.sftpChannel.rmdir(dirName);
            return true;
        } catch (SftpException e) {
            handleError(e);
            return false;
        }
    }

    @Override
    public boolean deleteFile(String path) throws ConnectionLostException {
        log(LogEntry.Type.COMMAND, "rm " + resolvePath(path));
        try {
            this.sftpChannel.rm(path);
            return true;
        } catch (SftpException e) {
            handleError(e);
            return false;
        }
    }

    /**
     * The channel is closed first. The session is then disconnected, or, when no connected session
     * exists, only the raw socket from the factory is closed.
     */
    @Override
    public void closeConnection() {
        try {
            if (this.sftpChannel != null && this.sftpChannel.isConnected()) {
                this.sftpChannel.disconnect();
            }
        } catch (Throwable t) {
            // The session or socket is closed even when the channel fails to disconnect
            try {
                if (this.session2 != null && this.session2.isConnected()) {
                    this.session2.disconnect();
                } else if (this.socket != null) {
                    this.socket.close();
                }
                // After that cleanup the channel's throwable is rethrown. An unchecked one other
                // than NullPointerException leaves the method, and a NullPointerException here
                // ends it quietly.
                throw t;
            } catch (IOException | NullPointerException ignored) {
                return;
            }
        }
        try {
            if (this.session2 != null && this.session2.isConnected()) {
                this.session2.disconnect();
            } else if (this.socket != null) {
                this.socket.close();
            }
        } catch (IOException | NullPointerException ignored) {
        }
    }

}
