/*
 * Runs an SFTP session over JSch behind the library's Client operations, turning each remote
 * action into a logged command and a true/false result. onConnect resolves the host and tries each
 * address through connect, which builds the session, checks the host key, authenticates, opens the
 * sftp channel and sets the starting directory. The channel, session, socket and currentDirectory
 * fields are set up by connect and shared by every later operation, so the others assume a
 * connected channel. SFTP failures go through logFailure, which turns a closed channel into a
 * ClientException and otherwise logs the status text so the caller can return false or null.
 */
package com.melvenia.ftpclientpro;

import android.support.annotation.Nullable;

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
import com.melvenia.ftpclientlibrary.App;
import com.melvenia.ftpclientlibrary.Client;
import com.melvenia.ftpclientlibrary.ClientException;
import com.melvenia.ftpclientlibrary.Crypto;
import com.melvenia.ftpclientlibrary.DirectoryItem;
import com.melvenia.ftpclientlibrary.DirectoryItemFilter;
import com.melvenia.ftpclientlibrary.LogEntry;
import com.melvenia.ftpclientlibrary.Site;
import com.melvenia.ftpclientlibrary.Utils;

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

/**
 * Sftp implements SFTP protocol logic
 */
public final class Sftp extends Ssh {

    /**
     * Opened in connect after the session connects; every file operation and logFailure's closed
     * check use it.
     */
    private ChannelSftp channel;
    /**
     * Null until the first successful cd or pwd; shortenPath leaves paths unchanged while it is
     * null.
     */
    private String currentDirectory;
    private Session session;
    /**
     * Set by the socket factory when JSch opens the connection, so onDisconnect can still close it
     * if no session ever connected.
     */
    private Socket socket;

    @Override
    public boolean canEditOwnerAndPermissions() {
        return true;
    }

    @Override
    public boolean canSetModificationTime() {
        return true;
    }

    /**
     * Stores the path as passed, and only after the server accepts the cd, so a failed cd keeps
     * the previous directory.
     */
    @Override
    public boolean changeDirectory(String path) throws ClientException {
        log(LogEntry.Type.COMMAND, "cd " + shortenPath(path));
        try {
            channel.cd(path);
        } catch (SftpException e) {
            logFailure(e);
            return false;
        }
        currentDirectory = path;
        return true;
    }

    @Override
    public boolean chmod(String path, int chmod) throws ClientException {
        log(LogEntry.Type.COMMAND, "chown 0" + Integer.toOctalString(chmod) + " " + shortenPath(path));
        try {
            channel.chmod(chmod, path);
        } catch (SftpException e) {
            logFailure(e);
            return false;
        }
        return true;
    }

    /**
     * The owner is changed before the group, so a bad or rejected gid returns false with the owner
     * already changed; an empty gid skips chgrp entirely.
     */
    @Override
    public boolean chown(String path, String uid, String gid) throws ClientException {
        // user
        log(LogEntry.Type.COMMAND, "chown " + uid + " " + shortenPath(path));
        try {
            // Only numeric ids are accepted; a name such as "root" fails to parse and logs
            // invalid_uid without sending anything.
            channel.chown(Integer.parseInt(uid), path);
        } catch (NumberFormatException e) {
            log(R.string.invalid_uid);
            return false;
        } catch (SftpException e) {
            logFailure(e);
            return false;
        }

        // group
        if (!gid.equals("")) {
            log(LogEntry.Type.COMMAND, "chgrp " + gid + " " + shortenPath(path));
            try {
                channel.chgrp(Integer.parseInt(gid), path);
            } catch (NumberFormatException e) {
                log(R.string.invalid_gid);
                return false;
            } catch (SftpException e) {
                logFailure(e);
                return false;
            }
        }
        return true;
    }

    private void connect(Site site, InetAddress inetAddress) throws ClientException, JSchException {
        JSch jsch = new JSch();
        // The anonymous repository cannot throw ClientException out of check, so it parks the
        // failure in this one-slot array for the code after session.connect.
        final ClientException[] hostKeyFailure = new ClientException[1];
        jsch.setHostKeyRepository(new HostKeyRepository() {
            @Override
            public int check(String host, byte[] key) {
                try {
                    // Hands three digests of the raw key to checkHostKey; returning NOT_INCLUDED
                    // together with StrictHostKeyChecking=yes makes JSch abort the key exchange.
                    checkHostKey(
                            Crypto.getDigest(key, "MD5"),
                            Crypto.getDigest(key, "SHA-1"),
                            Crypto.getDigest(key, "SHA-256"));
                } catch (ClientException e) {
                    hostKeyFailure[0] = e;
                    return HostKeyRepository.NOT_INCLUDED;
                }
                return HostKeyRepository.OK;
            }

            // Accepted keys are never stored here; check alone decides on every connection.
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
                return "";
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
        try {
            session = jsch.getSession(site.getUser(), inetAddress.getHostAddress(), getSite().getPort());
            session.setConfig("StrictHostKeyChecking", "yes"); // the host key is checked by the repository above during key exchange
            if (site.getCompression()) {
                String compression = "zlib@openssh.com,zlib,none";
                session.setConfig("compression.s2c", compression);
                session.setConfig("compression.c2s", compression);
                session.setConfig("compression_level", "7");
            }
            session.setTimeout(15000);
            // An empty private key means password login; otherwise the site password is passed as
            // the key's passphrase and only publickey is offered.
            if (site.getPrivateKey().equals("")) {
                session.setPassword(site.getPassword());
                session.setConfig("PreferredAuthentications", "password,keyboard-interactive");
            } else {
                try {
                    jsch.addIdentity(site.getPrivateKey(), site.getPassword());
                } catch (JSchException e) {
                    // The JSchException is replaced so a bad key fails with its own message
                    // instead of reaching onConnect's per-address retry.
                    throw exception(R.string.cannot_load_private_key);
                }
                session.setConfig("PreferredAuthentications", "publickey");
            }
            session.setSocketFactory(new SocketFactory() {
                @Override
                public Socket createSocket(String host, int port) throws IOException {
                    // Kept in the field before connecting so a half-open socket can be closed by
                    // onDisconnect.
                    socket = new Socket();
                    connectSocket(socket, new InetSocketAddress(host, port));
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
                session.connect();
            } catch (JSchException e) {
                // A host key rejection surfaces from JSch as a JSchException; rethrowing the
                // stored ClientException lets it escape onConnect's loop, so no other address is
                // tried.
                if (hostKeyFailure[0] != null) {
                    throw hostKeyFailure[0];
                }
                throw e;
            }
            if (App.instance().getSettingsManager().getLogDebugMessages()) {
                log(LogEntry.Type.DEBUG, "Host key type: " + session.getHostKey().getType());
            }

            // channel must be set before changeDirectory or printWorkingDirectory run below, since
            // both use it.
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(15000);
            try {
                channel.setFilenameEncoding(site.getCharacterEncoding());
            } catch (SftpException e) {
                // A rejected encoding is only logged; the connection goes on with the channel's
                // default.
                log(R.string.cannot_set_character_encoding);
            }
            // With no configured remote directory, or one the server refuses, the server's own pwd
            // becomes the starting directory; if pwd also fails, connect throws.
            if (site.getRemoteDirectory().equals("")) {
                printWorkingDirectory();
            } else if (!changeDirectory(Utils.normalizeAbsolutePath(site.getRemoteDirectory()))) {
                printWorkingDirectory();
            }
        } catch (NullPointerException e) {
            throw exception(R.string.cannot_establish_session);
        }
    }

    @Override
    public boolean downloadFile(String source, FileOutputStream fos, long offset,
            Client.ProgressMonitor progressMonitor) throws ClientException {
        // The offset is appended only when resuming, e.g. "get a.txt 4096" for a download
        // continuing after 4096 bytes.
        String command = "get " + shortenPath(source) + ((offset > 0) ? " " + offset : "");
        log(LogEntry.Type.COMMAND, command);
        InputStream is;
        try {
            is = channel.get(source, null, offset);
        } catch (SftpException e) {
            logFailure(e);
            return false;
        }
        try {
            return transferFile(is, fos, progressMonitor);
        } finally {
            try {
                is.close();
            } catch (IOException | NullPointerException e) {
                // ignore
            }
        }
    }

    @Override
    public String getCurrentDirectory() {
        return currentDirectory;
    }

    /**
     * Codes 1 to 8 get their own text; anything else, such as 9, falls through to the generic
     * error_d string with the number filled in.
     */
    private static String getErrorMessage(int id) {
        // SSH_FX_... status codes
        if (id == 1) {
            return Utils.getString(R.string.end_of_file);
        } else if (id == 2) {
            return Utils.getString(R.string.no_such_file);
        } else if (id == 3) {
            return Utils.getString(R.string.permission_denied);
        } else if (id == 4) {
            return Utils.getString(R.string.failure);
        } else if (id == 5) {
            return Utils.getString(R.string.bad_message);
        } else if (id == 6) {
            return Utils.getString(R.string.no_connection);
        } else if (id == 7) {
            return Utils.getString(R.string.connection_lost);
        } else if (id == 8) {
            return Utils.getString(R.string.op_unsupported);
        } else {
            return Utils.formatString(R.string.error_d, id);
        }
    }

    @Nullable
    @SuppressWarnings("unchecked")
    @Override
    public DirectoryItem[] listDirectory(String directory, @Nullable DirectoryItemFilter filter)
            throws ClientException {
        log(LogEntry.Type.COMMAND, "ls " + shortenPath(directory));
        Vector<ChannelSftp.LsEntry> vector;
        try {
            vector = channel.ls(directory);
        } catch (SftpException e) {
            logFailure(e);
            return null;
        }

        SftpATTRS attrs;
        DirectoryItem.Type type;
        Long timestamp;
        Long size;
        int permissions;
        ArrayList<DirectoryItem> entries = new ArrayList<>();
        for (ChannelSftp.LsEntry entry : vector) {
            String item = entry.getFilename();
            // The self and parent entries are dropped so callers see only real children.
            if (item.equals(".") || item.equals("..")) {
                continue;
            }
            attrs = entry.getAttrs();
            // Owner, group and permissions come from the entry's own attributes, so for a link
            // they describe the link rather than its target.
            String ownerId = Integer.toString(attrs.getUId());
            String groupId = Integer.toString(attrs.getGId());
            timestamp = null;
            size = null;
            permissions = attrs.getPermissions();
            // For a link, stat follows it to the target; if that fails, a cd probe decides whether
            // it is a directory link, and timestamp and size stay null.
            if (attrs.isLink()) {
                String path = Utils.concatPaths(directory, item);
                attrs = stat(path);
                if (attrs == null) {
                    if (changeDirectory(path)) {
                        type = DirectoryItem.Type.DIRECTORY_LINK;
                    } else {
                        type = DirectoryItem.Type.FILE_LINK;
                    }
                } else {
                    // SFTP times are in seconds; multiplying gives milliseconds, e.g. 1,000 s
                    // becomes 1,000,000 ms.
                    timestamp = attrs.getMTime() * 1000L;
                    if (attrs.isDir()) {
                        type = DirectoryItem.Type.DIRECTORY_LINK;
                    } else {
                        type = DirectoryItem.Type.FILE_LINK;
                        // Size is only recorded for file types; directories and directory links
                        // keep null.
                        size = attrs.getSize();
                    }
                }
            } else {
                timestamp = attrs.getMTime() * 1000L;
                if (attrs.isDir()) {
                    type = DirectoryItem.Type.DIRECTORY;
                } else {
                    type = DirectoryItem.Type.FILE;
                    size = attrs.getSize();
                }
            }
            DirectoryItem i = new DirectoryItem(
                    type,
                    item,
                    timestamp,
                    size,
                    ownerId,
                    groupId,
                    permissions
            );
            // With no filter every remaining entry is returned; an SFTP failure on ls returns null
            // instead of an empty array.
            if (filter == null || filter.matches(i)) {
                entries.add(i);
            }
        }
        return entries.toArray(new DirectoryItem[entries.size()]);
    }

    /**
     * A closed channel means the connection is gone, so this throws instead of logging; callers
     * then return false only while the channel is still open.
     */
    private void logFailure(SftpException exception) throws ClientException {
        if (channel.isClosed()) {
            throw exception(R.string.connection_closed);
        }
        log(LogEntry.Type.REPLY, getErrorMessage(exception.id));
    }

    @Override
    public boolean makeDirectory(String directory) throws ClientException {
        log(LogEntry.Type.COMMAND, "mkdir " + shortenPath(directory));
        try {
            channel.mkdir(directory);
        } catch (SftpException e) {
            logFailure(e);
            return false;
        }
        return true;
    }

    @Override
    protected void onConnect(Site site) throws ClientException {
        InetAddress[] inetAddresses;
        try {
            inetAddresses = resolveHostname();
        } catch (UnknownHostException e) {
            if (isDisconnected()) {
                throw exception(R.string.disconnected);
            }
            throw exception(R.string.cannot_resolve_hostname);
        }
        // Addresses are tried in resolver order and the loop stops at the first that connects;
        // e.g. with two addresses a failure on index 0 continues and a failure on index 1 throws
        // cannot_connect_log. An empty array leaves the loop without connecting or throwing.
        for (int i = 0; i < inetAddresses.length; i++) {
            try {
                connect(site, inetAddresses[i]);
                break;
            } catch (JSchException e) {
                // A user disconnect during a try takes precedence over trying the next address.
                if (isDisconnected()) {
                    throw exception(R.string.disconnected);
                }
                if (i < inetAddresses.length - 1) {
                    continue;
                }
                throw exception(R.string.cannot_connect_log);
            }
        }
    }

    @Override
    public void onDisconnect() {
        try {
            // Disconnecting a connected session closes its socket; otherwise the raw socket from
            // the factory is closed directly.
            if (session != null && session.isConnected()) {
                session.disconnect();
            } else if (socket != null) {
                socket.close();
            }
        } catch (IOException | NullPointerException e) {
            // ignore
        }
    }

    /**
     * Used only during connect, so a failure here aborts the connection with cannot_pwd.
     */
    private void printWorkingDirectory() throws ClientException {
        log(LogEntry.Type.COMMAND, "pwd");
        try {
            currentDirectory = channel.pwd();
        } catch (SftpException e) {
            logFailure(e);
            throw exception(R.string.cannot_pwd);
        }
        log(LogEntry.Type.REPLY, currentDirectory);
    }

    @Override
    public boolean removeDirectory(String path) throws ClientException {
        log(LogEntry.Type.COMMAND, "rmdir " + shortenPath(path));
        try {
            channel.rmdir(path);
        } catch (SftpException e) {
            logFailure(e);
            return false;
        }
        return true;
    }

    @Override
    public boolean removeFile(String pathname) throws ClientException {
        log(LogEntry.Type.COMMAND, "rm " + shortenPath(pathname));
        try {
            channel.rm(pathname);
        } catch (com.jcraft.jsch.SftpException e) {
            logFailure(e);
            return false;
        }
        return true;
    }

    @Override
    public boolean moveDirectory(String oldPath, String newPath) throws ClientException {
        log(LogEntry.Type.COMMAND, "rename " + shortenPath(oldPath) + " " + shortenPath(newPath));
        try {
            channel.rename(oldPath, newPath);
        } catch (com.jcraft.jsch.SftpException e) {
            logFailure(e);
            return false;
        }
        return true;
    }

    @Override
    public boolean moveFile(String oldPath, String newPath) throws ClientException {
        // SFTP rename works the same for files and directories, so both moves share one request.
        return moveDirectory(oldPath, newPath);
    }

    @Override
    public boolean setDirectoryModificationTime(String path, long time) throws ClientException {
        return setFileModificationTime(path, time);
    }

    @Override
    public boolean setFileModificationTime(String path, long time) throws ClientException {
        // Milliseconds are truncated to whole seconds, e.g. 1,500 ms becomes 1.
        long value = time / 1000L;
        log(LogEntry.Type.COMMAND, "setMtime " + shortenPath(path) + " " + value);
        try {
            channel.setMtime(path, (int) value);
        } catch (SftpException e) {
            logFailure(e);
            return false;
        }
        return true;
    }

    /**
     * Only changes the logged text; when the shortened path equals the current directory it is
     * shown as ".".
     */
    private String shortenPath(String path) {
        if (currentDirectory != null) {
            path = Utils.shortenPath(currentDirectory, path);
            if (path.equals(currentDirectory)) {
                path = ".";
            }
        }
        return path;
    }

    @Nullable
    private SftpATTRS stat(String path) throws ClientException {
        try {
            log(LogEntry.Type.COMMAND, "stat " + shortenPath(path));
            return channel.stat(path);
        } catch (SftpException e) {
            logFailure(e);
        }
        return null;
    }

    // copies the stream until its end, returns false if the monitor cancels
    private boolean transferFile(InputStream is, OutputStream os,
            Client.ProgressMonitor progressMonitor) throws ClientException {
        // Copies in 16 KiB chunks and reports each chunk's byte count to the monitor.
        byte[] buffer = new byte[16384];
        int count;
        try {
            while (true) {
                count = is.read(buffer);
                // A read of -1 at end of stream, or of 0, ends the loop and counts as a finished
                // transfer.
                if (count > 0) {
                    os.write(buffer, 0, count);
                    if (!progressMonitor.onProgress(count)) {
                        // The caller's finally closes the stream, so a cancelled transfer leaves a
                        // partial remote or local file.
                        return false;
                    }
                } else {
                    break;
                }
            }
        } catch (IOException | NullPointerException e) {
            logException(e);
            // Any stream failure is logged and becomes a generic ClientException rather than a
            // false result.
            throw exception();
        }
        return true;
    }

    @Override
    public boolean uploadFile(FileInputStream fis, String target, long offset,
            Long size, Long lastModified, Client.ProgressMonitor progressMonitor)
            throws ClientException {
        String command = "put " + shortenPath(target) + ((offset > 0) ? " " + offset : "");
        log(LogEntry.Type.COMMAND, command);
        OutputStream outputStream;
        try {
            // A positive offset appends to the existing remote file; otherwise the file is
            // replaced from the start.
            outputStream = channel.put(target, (offset > 0) ? ChannelSftp.RESUME : ChannelSftp.OVERWRITE);
        } catch (com.jcraft.jsch.SftpException e) {
            logFailure(e);
            return false;
        }
        try {
            return transferFile(fis, outputStream, progressMonitor);
        } finally {
            // The remote stream is closed in every case, including after a cancelled or failed
            // copy.
            try {
                outputStream.close();
            } catch (IOException | NullPointerException e) {
                // ignore
            }
        }
    }
}
