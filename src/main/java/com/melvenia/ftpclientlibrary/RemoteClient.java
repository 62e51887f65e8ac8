/*
 * Base class for protocol clients. Subclasses implement the file operations plus open and
 * closeConnection, and inherit logging, error reporting, address resolution, proxy connection and
 * a ready latch. connect stores the Site, logs a new-session entry and the target, clears the
 * closed flag and calls open. disconnect closes at most once per connect and wakes any thread
 * blocked in awaitReady. Optional features default to unsupported, canResume defaults to true, and
 * getSize is built on listFiles. All log output goes through one LogListener and is dropped while
 * none is set.
 */
package com.melvenia.ftpclientlibrary;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLException;

public abstract class RemoteClient {

    /**
     * Receives every log entry; while it is null, logging calls do nothing.
     */
    private LogListener listener;
    /**
     * Guards disconnect so closeConnection runs only once until the next connect resets the flag.
     */
    private boolean closed;
    private DialogController session;
    private Site settings;
    /**
     * Null when no wait is pending; createLatch sets it and releaseLatch clears it.
     */
    private CountDownLatch connectedLatch;

    public interface ProgressCallback {

        boolean onProgress(long amount);

    }

    /**
     * Operations report success as a boolean; when the connection is gone they throw the
     * ConnectionLostException built by newException, reportError or failWithError.
     */
    public abstract boolean removeDirectory(String path) throws ConnectionLostException;

    public abstract boolean makeDirectory(String path) throws ConnectionLostException;

    public abstract boolean deleteFile(String path) throws ConnectionLostException;

    public abstract boolean changeDirectory(String path) throws ConnectionLostException;

    public abstract boolean move(String fromPath, String toPath) throws ConnectionLostException;

    public abstract boolean moveDirectory(String path, String name) throws ConnectionLostException;

    /**
     * size and modifiedTime are boxed and may be null, unlike startOffset.
     */
    public abstract boolean upload(FileInputStream input, String path, long startOffset, Long size, Long modifiedTime, ProgressCallback progressCallback) throws ConnectionLostException;

    public abstract boolean download(String path, FileOutputStream output, long startOffset, ProgressCallback progressCallback) throws ConnectionLostException;

    public abstract FtpEntry[] listFiles(String path, EntryFilter filter) throws ConnectionLostException;

    public abstract String getCurrentDirectory();

    /**
     * The capability defaults report unsupported; a subclass overrides a check together with the
     * matching operation.
     */
    public boolean supportsModifiedTime() {
        return false;
    }

    public boolean supportsCopy() {
        return false;
    }

    /**
     * Resuming is allowed by default for every path.
     */
    public boolean canResume(String path) {
        return true;
    }

    protected abstract void open(Site settings) throws ConnectionLostException;

    protected abstract void closeConnection();

    public boolean supportsCommands() {
        return false;
    }

    public boolean supportsPermissions() {
        return false;
    }

    public boolean setDirectoryModifiedTime(String path, long timestamp) throws ConnectionLostException {
        return false;
    }

    public boolean setPermissions(String path, int perms) throws ConnectionLostException {
        return false;
    }

    public boolean setOwner(String path, String owner, String group) throws ConnectionLostException {
        return false;
    }

    /**
     * Resolves the host after FileUtils.toAsciiHost, then logs every resolved address whose text
     * differs from the host as entered. A host given as an IP that resolves to itself logs
     * nothing, while a name resolving to two addresses logs both, separated by a comma.
     */
    protected InetAddress[] resolveAddresses() throws UnknownHostException {
        InetAddress[] addresses = InetAddress.getAllByName(FileUtils.toAsciiHost(settings.getHost()));
        String otherAddresses = null;
        for (InetAddress address : addresses) {
            if (!address.getHostAddress().equals(settings.getHost())) {
                if (otherAddresses == null) {
                    otherAddresses = address.getHostAddress();
                } else {
                    otherAddresses += ", " + address.getHostAddress();
                }
            }
        }
        if (otherAddresses != null) {
            logMessage(FileUtils.getString2(R.string.resolved_s_s, settings.getHost(), otherAddresses));
        }
        return addresses;
    }

    protected final void handleException(Exception e) {
        logDebug(e.toString());
        // SSLException is tested first because it is a subclass of IOException and would otherwise
        // get the generic I/O message.
        if (e instanceof SSLException) {
            logError(R.string.ssl_error);
        } else if (e instanceof IOException) {
            logError(R.string.io_error);
        } else {
            logError(R.string.error);
        }
    }

    /**
     * Creates the latch that awaitReady() waits on.
     */
    protected void createLatch() {
        connectedLatch = new CountDownLatch(1);
    }

    /**
     * Releases threads waiting in awaitReady().
     */
    public void releaseLatch() {
        CountDownLatch latch = connectedLatch;
        if (latch != null) {
            latch.countDown();
            // Clearing the field makes later releaseLatch calls no-ops; an awaitReady that starts
            // after the release finds no latch and returns at once.
            connectedLatch = null;
        }
    }

    public final void logResource(LogEntry.Type type, int resId) {
        if (listener != null) {
            listener.onLogEntry(new LogEntry(type, FileUtils.getResString(resId)));
        }
    }

    /**
     * Logs the message and returns the exception rather than throwing it, so callers write throw
     * reportError(id).
     */
    public final ConnectionLostException reportError(int resId) {
        logError(resId);
        return newException();
    }

    public final void logError(int resId) {
        if (listener != null) {
            listener.onLogEntry(new LogEntry(LogEntry.Type.GENERAL, FileUtils.getResString(resId)));
        }
    }

    public final void logMessage(String message) {
        if (listener != null) {
            listener.onLogEntry(new LogEntry(LogEntry.Type.GENERAL, message));
        }
    }

    public final void logFormatted(int resId, Object... args) {
        if (listener != null) {
            listener.onLogEntry(new LogEntry(LogEntry.Type.GENERAL, FileUtils.getString2(resId, args)));
        }
    }

    /**
     * The exception text goes only to the debug log, while the user sees the resource message.
     */
    public final ConnectionLostException failWithError(int resId, Exception e) {
        logDebug(e.toString());
        return reportError(resId);
    }

    public final void log(LogEntry.Type type, String message) {
        if (listener != null) {
            listener.onLogEntry(new LogEntry(type, message));
        }
    }

    public final void disconnect() {
        // The closed check makes repeated calls harmless, and releaseLatch wakes any thread still
        // waiting in awaitReady.
        if (!closed) {
            closed = true;
            closeConnection();
            releaseLatch();
        }
    }

    public final ConnectionLostException newException() {
        return new ConnectionLostException();
    }

    public final DialogController getSession() {
        return session;
    }

    final void setSession(DialogController session) {
        this.session = session;
    }

    /**
     * Waits until releaseLatch() is called.
     */
    protected void awaitReady() {
        // The field is read once into a local so that a releaseLatch clearing it meanwhile cannot
        // leave a null to await on; interruption is rethrown unchecked.
        CountDownLatch latch = connectedLatch;
        try {
            if (latch != null) {
                latch.await();
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public final Site getSettings() {
        return settings;
    }

    public final void connect(Site settings) throws ConnectionLostException {
        // settings must be stored before open, because resolveAddresses, buildUri and
        // connectViaProxy read it.
        this.settings = settings;
        if (listener != null) {
            listener.onLogEntry(LogEntry.NEW_SESSION_ENTRY);
        }
        logFormatted(R.string.connecting_s_s_d, settings.getProtocol().getDisplayName(), settings.getHost(), settings.getPort());
        // closed is reset before open, so a disconnect during or after open still reaches
        // closeConnection.
        closed = false;
        open(settings);
    }

    protected final void logDebug(String message) {
        // Debug entries are logged only when the app setting enables debug messages.
        if (ClientApplication.getInstance().getSettings().isLogDebugMessages()) {
            log(LogEntry.Type.DEBUG, message);
        }
    }

    protected final boolean isClosed() {
        return closed;
    }

    public final void setListener(LogListener listener) {
        this.listener = listener;
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void checkConnection() throws ConnectionLostException {
    }

    /**
     * @param path path of the file or directory
     * @return size of the single matching entry in the parent's listing, or
     * null if there is no single match.
     */
    public Long getSize(final String path) throws ConnectionLostException {
        // Lists the parent folder, keeping only entries with the path's file name; for a path
        // "/a/b.txt" whose parent is "/a", it keeps entries named "b.txt".
        FtpEntry[] entries = listFiles(FileUtils.getParentPath(path), new EntryFilter() {
            @Override
            public boolean accept(FtpEntry entry) {
                return entry.getName().equals(FileUtils.getFileName(path));
            }
        });
        // A null listing also gives null, just like no match or several matches.
        return entries != null && entries.length == 1 ? entries[0].getSize() : null;
    }

    public boolean setFileModifiedTime(String path, long pos) throws ConnectionLostException {
        return false;
    }

    public boolean copy(String path, String outPath) throws ConnectionLostException {
        return false;
    }

    public boolean copyDirectory(String originalPath, String path) throws ConnectionLostException {
        return false;
    }

    public String sendRawCommand(String path) throws ConnectionLostException {
        return null;
    }

    /**
     * Uses the username as user info unless it is empty. The port is dropped (-1) when it equals
     * the protocol's default, so a site on its protocol's default port gets a URI with no port
     * part.
     */
    final String buildUri(String path) {
        try {
            // The URI scheme (ftpes, http, https), not the protocol id, so the program can open the link.
            return new URI(settings.getProtocol().getOwner(),
                    settings.getUsername().equals("") ? null : settings.getUsername(),
                    settings.getHost(), settings.getPort() == settings.getProtocol().getDefaultPort() ? -1 : settings.getPort(),
                    path, null, null).toString();
        } catch (URISyntaxException e) {
            // A URISyntaxException from malformed parts is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    protected final void connectViaProxy(Socket socket, InetSocketAddress address) throws IOException {
        // Proxy type codes are 0 direct, 1 SOCKS4, 2 SOCKS5 and 3 HTTP CONNECT; any other value
        // throws RuntimeException.
        int type = settings.getProxyType();
        if (type != 0) {
            logError(R.string.connecting_to_proxy);
            // The InetSocketAddress constructor resolves the proxy host here, while the target
            // address arrives already resolved; SOCKS4 is given no password.
            InetSocketAddress proxyAddress = new InetSocketAddress(settings.getProxyHost(), settings.getProxyPort());
            String proxyUsername = settings.getProxyUsername();
            String proxyPassword = settings.getProxyPassword();
            if (type == 2) {
                ProxyConnector.connectSocks5(socket, address, proxyAddress, proxyUsername, proxyPassword);
            } else if (type == 1) {
                ProxyConnector.connectSocks4(socket, address, proxyAddress, proxyUsername);
            } else if (type == 3) {
                ProxyConnector.connectHttpProxy(socket, address, proxyAddress, proxyUsername, proxyPassword);
            } else {
                throw new RuntimeException();
            }
        } else {
            ProxyConnector.connectDirect(socket, address);
        }
    }

}
