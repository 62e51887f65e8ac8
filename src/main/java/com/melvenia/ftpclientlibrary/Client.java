/*
 * Defines the common base for file transfer clients. Subclasses supply the protocol operations
 * (listing, navigation, transfers, removal, moves) and the connect and disconnect hooks, while
 * this class holds the site, logger and disconnected flag. connect must run first, because it
 * stores the site that logging, hostname resolution and proxy setup read. Optional features
 * default to unsupported answers, so a subclass overrides only what it offers, and getFileSize is
 * built from listDirectory. Sockets are opened through connectSocket, which dispatches to
 * Connector by the site's proxy type.
 */
package com.melvenia.ftpclientlibrary;

import android.support.annotation.Nullable;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public abstract class Client {
    /**
     * Fifteen seconds in milliseconds; Connector uses it both as the connect timeout and as the
     * socket read timeout.
     */
    public static final int NETWORK_TIMEOUT = 15 * 1000;
    public static final int IO_BUFFER_SIZE = 16 * 1024;
    public static final int MAX_NESTING_DEPTH = 30; ///< Depth limit of recursion.
    public static final long PROGRESS_UPDATE_INTERVAL = 1000L; ///< Milliseconds.

    /**
     * Listener for progress of uploading or downloading of a file.
     */
    public interface ProgressMonitor {
        boolean onProgress(long total);
    }

    private Site site;
    private MainFragment mainFragment;
    private Logger logger;
    /**
     * Set by disconnect and cleared by connect; subclasses read it through isDisconnected.
     */
    private boolean disconnected;

    public abstract String getCurrentDirectory();
    public abstract boolean changeDirectory(String path) throws ClientException;
    public abstract boolean makeDirectory(String path) throws ClientException;
    public abstract boolean removeFile(String path) throws ClientException;
    public abstract boolean removeDirectory(String path) throws ClientException;
    public abstract boolean moveFile(String srcPath, String dstPath) throws ClientException;
    public abstract boolean moveDirectory(String srcPath, String dstPath) throws ClientException;

    @Nullable
    public abstract DirectoryItem[] listDirectory(String dirPath, @Nullable DirectoryItemFilter filter) throws ClientException;

    public abstract boolean uploadFile(FileInputStream inputStream,
                                       String dstPath,
                                       long offset,
                                       Long dstLastModified,
                                       Long dstLastAccessed,
                                       ProgressMonitor progressMonitor)
            throws ClientException;

    public abstract boolean downloadFile(String srcPath,
                                         FileOutputStream outputStream,
                                         long offset,
                                         ProgressMonitor progressMonitor)
            throws ClientException;

    protected abstract void onConnect(Site site) throws ClientException;
    protected abstract void onDisconnect();

    /**
     * Stores the site first, since the connecting log message, resolveHostname and connectSocket
     * all read it.
     */
    public final void connect(Site site) throws ClientException {
        this.site = site;

        // A session marker reaches the logger before the connecting message, and only when a
        // logger is set.
        if (logger != null)
            logger.log(LogEntry.NEW_SESSION);
        log(R.string.connecting_s_s_d,
                site.getProtocol().getShortName(),
                site.getHost(), site.getPort());

        // Cleared before onConnect, so a client reused after disconnect no longer reports itself
        // as disconnected while connecting.
        disconnected = false;
        onConnect(site);
    }

    public void quit() throws ClientException {
        // empty method for derived classes to override
    }

    public void disconnect() {
        // Raised before onDisconnect runs, so subclass code that checks isDisconnected during
        // teardown already sees true.
        disconnected = true;
        onDisconnect();
    }

    /**
     * Capability defaults: chmod, chown and the other optional operations below return false, and
     * the can checks report the feature as unavailable; the one exception is canResume.
     */
    public boolean chmod(String path, int mode) throws ClientException {
        return false;
    }

    public boolean chown(String path, String user, String group) throws ClientException {
        return false;
    }

    public boolean canEditOwnerAndPermissions() {
        return false;
    }

    @Nullable
    public Long getFileSize(final String path) throws ClientException {
        // Lists the parent directory, keeping only entries whose name equals the path's file name;
        // for /a/b.txt it lists /a and keeps b.txt.
        DirectoryItem[] items = listDirectory(
                Utils.extractPath(path),
                new DirectoryItemFilter() {
                    @Override
                    public boolean matches(DirectoryItem item) {
                        return item.getName().equals(Utils.extractFilename(path));
                    }
                });
        // Returns a size only for exactly one match; a missing file, a null listing or several
        // matches give null.
        return items != null && items.length == 1 ? items[0].getSize() : null;
    }

    /**
     * Unlike the other capability checks, it allows resume for every path by default.
     */
    public boolean canResume(String path) {
        return true;
    }

    public boolean canSetModificationTime() {
        return false;
    }

    public boolean setDirectoryModificationTime(String dirPath, long mtime) throws ClientException {
        return false;
    }

    public boolean setFileModificationTime(String filePath, long mtime) throws ClientException {
        return false;
    }

    public boolean canCopy() {
        return false;
    }

    public boolean copyFile(String srcPath, String dstPath) throws ClientException {
        return false;
    }

    public boolean copyDirectory(String srcPath, String dstPath) throws ClientException {
        return false;
    }

    public boolean canSendRawCommand() {
        return false;
    }

    public String doUserCommand(String command) throws ClientException {
        return null;
    }

    /// Wrapper for ClientException constructor that enables to log a message using a string resource.
    public final ClientException exception(int resId) {
        // Logs the resource message and returns the exception, so a caller can write throw
        // exception(id).
        log(resId);
        return new ClientException();
    }

    public final ClientException exception() {
        return new ClientException();
    }

    public final Site getSite() {
        return site;
    }

    public final MainFragment getMainFragment() {
        return mainFragment;
    }

    public final void setMainFragment(MainFragment frag) {
        mainFragment = frag;
    }

    public final void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Every log overload drops the message when no logger is set.
     */
    public final void log(int resId) {
        if (logger != null)
            logger.log(new LogEntry(LogEntry.Type.GENERAL,
                    Utils.getString(resId)));
    }

    public final void log(int resId, Object... formatParams) {
        if (logger != null)
            logger.log(new LogEntry(LogEntry.Type.GENERAL,
                    Utils.formatString(resId, formatParams)));
    }

    public final void log(String message) {
        if (logger != null)
            logger.log(new LogEntry(LogEntry.Type.GENERAL, message));
    }

    public final void log(LogEntry.Type type, int resId) {
        if (logger != null)
            logger.log(new LogEntry(type, Utils.getString(resId)));
    }

    public final void log(LogEntry.Type type, String message) {
        if (logger != null)
            logger.log(new LogEntry(type, message));
    }

    /**
     * Maps the exception to one user-facing message. An IOException whose message contains ENOSPC
     * is reported as lack of space, other IOExceptions as an I/O error, and anything else as a
     * general error; the exception text itself is not logged.
     */
    public final void logException(Exception e) {
        if (e instanceof IOException) {
            String message = e.getMessage();
            if (message != null && message.contains("ENOSPC"))
                log(R.string.not_enough_space);
            else
                log(R.string.io_error);
        } else {
            log(R.string.error);
        }
    }

    protected boolean isDisconnected() {
        return disconnected;
    }

    protected InetAddress[] resolveHostname() throws UnknownHostException {
        // The host goes through Utils.decodeHostname before lookup, while the comparison and the
        // log below use the host as stored.
        InetAddress[] domainAddresses = InetAddress.getAllByName(Utils.decodeHostname(site.getHost()));
        String resolvedAddresses = null;
        for (InetAddress addr : domainAddresses) {
            // Skips addresses equal to the stored host, so a literal IP host that resolves only to
            // itself logs nothing.
            if (!addr.getHostAddress().equals(site.getHost())) {
                if (resolvedAddresses == null)
                    resolvedAddresses = addr.getHostAddress();
                else
                    resolvedAddresses += ", " + addr.getHostAddress();
            }
        }
        if (resolvedAddresses != null)
            log(Utils.formatString(R.string.resolved_s_s, site.getHost(), resolvedAddresses));
        // Returns every resolved address, including any that equals the host string.
        return domainAddresses;
    }

    public void connectSocket(Socket socket, InetSocketAddress remote) throws IOException {
        // Proxy types are 0 direct, 1 SOCKS4, 2 SOCKS5 and 3 HTTP CONNECT; any other value raises
        // AssertionError.
        int proxyType = site.getProxyType();
        switch (proxyType) {
            case 0: // no proxy
                Connector.connect(socket, remote);
                break;
            default: {
                log(R.string.connecting_to_proxy);

                // Building the address from a host name and port resolves the proxy host here,
                // before Connector contacts it.
                InetSocketAddress proxy = new InetSocketAddress(site.getProxyHost(), site.getProxyPort());
                String user = site.getProxyUser();
                String password = site.getProxyPassword();

                if (proxyType == 2) // SOCKS5
                    Connector.connectSocks5(socket, remote, proxy, user, password);
                else if (proxyType == 1) // SOCKS4
                    Connector.connectSocks4(socket, remote, proxy, user);
                else if (proxyType == 3) // HTTP CONNECT
                    Connector.connectHttpConnect(socket, remote, proxy, user, password);
                else
                    throw new AssertionError();
                break;
            }
        }
    }
}
