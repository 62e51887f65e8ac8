/*
 * Implements the library's remote-file client over WebDAV, using Apache Commons HttpClient and
 * Jackrabbit's DAV request classes; subclasses only map a path to a request URL. onConnect builds
 * the shared HttpClient with host, timeouts and credentials, and it must run before any other
 * operation because every request goes through that client. Most operations log the WebDAV verb as
 * a command, execute one request, log the reply status and turn a non-success status into a false
 * or null result, while network failures become ClientExceptions through ioException. Listing and
 * changing directory both go through propfind; downloads and uploads stream bytes in chunks and
 * report each chunk to a ProgressMonitor that can cancel the transfer.
 */
package com.melvenia.ftpclientpro;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvenia.ftpclientlibrary.Client;
import com.melvenia.ftpclientlibrary.ClientException;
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
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import org.w3c.dom.Node;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NoHttpResponseException;
import org.apache.commons.httpclient.StatusLine;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.DavServletResponse;
import org.apache.jackrabbit.webdav.MultiStatus;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.client.methods.CopyMethod;
import org.apache.jackrabbit.webdav.client.methods.DavMethodBase;
import org.apache.jackrabbit.webdav.client.methods.DeleteMethod;
import org.apache.jackrabbit.webdav.client.methods.MkColMethod;
import org.apache.jackrabbit.webdav.client.methods.MoveMethod;
import org.apache.jackrabbit.webdav.client.methods.OptionsMethod;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;
import org.apache.jackrabbit.webdav.client.methods.PropPatchMethod;
import org.apache.jackrabbit.webdav.client.methods.PutMethod;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyIterator;
import org.apache.jackrabbit.webdav.property.DavPropertyNameSet;
import org.apache.jackrabbit.webdav.property.DavPropertySet;
import org.apache.jackrabbit.webdav.property.DefaultDavProperty;
import org.apache.jackrabbit.webdav.property.PropEntry;

public abstract class WebDavBase extends Client {

    /**
     * Matches a getlastmodified value of the form "Day, D Mon YYYY HH:MM:SS ZONE". The groups are
     * 1 day of month, 2 month abbreviation, 3 year, 4 to 6 hour, minute and second, and 7 the zone
     * name. The pattern is anchored at both ends, so any other layout does not match.
     */
    private static final Pattern GETLASTMODIFIED_PATTERN = Pattern.compile("^[a-zA-Z]{3}, (\\d+) ([a-zA-Z]{3}) (\\d{4}) (\\d{2}):(\\d{2}):(\\d{2}) ([a-zA-Z]+)$");
    /**
     * Created in onConnect; every request method dereferences it, so calling any of them before
     * connecting fails.
     */
    private HttpClient client;
    /**
     * Set by onConnect, falling back to "/" when the site's remote directory is empty, and
     * replaced only by a successful changeDirectory.
     */
    private String currentDirectory;

    @Override
    public boolean canCopy() {
        return true;
    }

    @Override
    public boolean canSetModificationTime() {
        return true;
    }

    @Override
    public boolean changeDirectory(String directory) throws ClientException {
        boolean result = false;
        // A depth-0 PROPFIND asks only about the directory itself. On success propfind returns an
        // array, which may be empty because the directory's own entry has an empty name and is
        // dropped, and only a failed request gives null. So a non-null result proves the directory
        // exists, and on failure the current directory is left as it was.
        if (propfind(directory, DavConstants.DEPTH_0, null) != null) {
            currentDirectory = directory;
            result = true;
        }
        return result;
    }

    @Override
    public boolean copyDirectory(String from, String to) throws ClientException {
        // The trailing slashes make both URLs address collections, so the same COPY request used
        // for files copies a whole directory.
        return copyFile(Utils.ensurePathEndsWithSlash(from),
                Utils.ensurePathEndsWithSlash(to));
    }

    @Override
    public boolean copyFile(String from, String to) throws ClientException {
        boolean result = false;
        log(LogEntry.Type.COMMAND, "COPY " + from + " --> " + to);

        // The false argument is Jackrabbit's overwrite flag, so the server is asked not to replace
        // an existing target and reports a conflict instead, which ends up as a false result.
        CopyMethod method = new CopyMethod(getUrl(from), getUrl(to), false);
        try {
            client.executeMethod(method);
            logStatus(method);
            // checkSuccess throws DavException for a non-success status. That case is caught below
            // and leaves result false, while network errors are rethrown as ClientException.
            method.checkSuccess();
            result = true;
        } catch (IOException e) {
            throw ioException(e);
        } catch (DavException ignore) {
            // request was not successful
        }
        return result;
    }

    /**
     * Turns percent-escapes in a PROPFIND href back into characters, for example "a%20b.txt" into
     * "a b.txt", so that names match what the user sees.
     */
    private String decodeUrl(String url) {
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e); // UTF-8 is supported
        }
    }

    @Override
    public boolean downloadFile(String filename, FileOutputStream target, long offset,
                                ProgressMonitor progressMonitor) throws ClientException {
        log(LogEntry.Type.COMMAND, "GET " + filename);
        String url = getUrl(filename);
        GetMethod method = new GetMethod(url);
        try {
            // The Range header asks for the rest of the file from offset onward; a server that
            // ignores it and answers 200 sends the whole file, so that reply is treated as a
            // failed download.
            if (offset > 0) {
                 method.addRequestHeader("Range", "bytes=" + offset + "-");
            }
            client.executeMethod(method);
            try {
                logStatus(method);
                // Any status outside 2xx means the file could not be read and nothing is written
                // to the target.
                if (method.getStatusCode() < 200 || method.getStatusCode() > 299) {
                    return false;
                }
                if (offset > 0 && method.getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT) {
                    return false;
                }
                InputStream inputStream = method.getResponseBodyAsStream();
                return transferFile(method, inputStream, target, progressMonitor);
            } finally {
                // Runs on every exit, early returns included, so the connection is handed back to
                // HttpClient even when the body is never read.
                method.releaseConnection();
            }
        } catch (IOException e) {
            throw ioException(e);
        }
    }

    @Override
    public String getCurrentDirectory() {
        return currentDirectory;
    }

    /**
     * Logs the reply as code and reason phrase, for example "207 Multi-Status"; the HttpMethodBase
     * overload below does the same for the plain GET request.
     */
    private void logStatus(DavMethodBase method) {
        StatusLine statusLine = method.getStatusLine();
        log(LogEntry.Type.REPLY, statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
    }

    private void logStatus(HttpMethodBase method) {
        StatusLine statusLine = method.getStatusLine();
        log(LogEntry.Type.REPLY, statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
    }

    @Override
    @Nullable
    public DirectoryItem[] listDirectory(String directory,
            @Nullable DirectoryItemFilter filter) throws ClientException {
        // Depth 1 returns the directory and its direct children; propfind drops the directory's
        // own entry, so only the children remain.
        return propfind(directory, DavConstants.DEPTH_1, filter);
    }

    /**
     * Sends PROPFIND for all properties at the given depth and builds a DirectoryItem for each
     * response entry whose relative name is not empty. It returns null when the server reports
     * failure, an array (possibly empty) otherwise, and throws ClientException on network errors.
     */
    @Nullable
    private DirectoryItem[] propfind(String directory, int depth, @Nullable DirectoryItemFilter filter) throws ClientException {
        // The slash is needed both for the collection URL and for the prefix length used to cut
        // names out of each href.
        directory = Utils.ensurePathEndsWithSlash(directory);
        log(LogEntry.Type.COMMAND, "PROPFIND " + directory);

        DirectoryItem[] result = null;
        ArrayList<DirectoryItem> directoryItems = new ArrayList<>();
        try {
            String url = getUrl(directory);

            PropFindMethod method;
            try {
                method = new PropFindMethod(url, DavConstants.PROPFIND_ALL_PROP, new DavPropertyNameSet(), depth);
            } catch (IllegalArgumentException e) {
                log(e.getMessage());
                throw exception(R.string.internal_error);
            }

            client.executeMethod(method);
            logStatus(method);
            method.checkSuccess();

            MultiStatus ms = method.getResponseBodyAsMultiStatus();

            MultiStatusResponse[] responses = ms.getResponses();
            for (MultiStatusResponse response : responses) {
                // Removes the requested directory's path from the front of the decoded href.
                // Example: directory "/docs/", href "/docs/sub/" gives "sub/", which the next step
                // trims to "sub", and href "/docs/" gives "", which is skipped below as the
                // directory itself.
                String name = decodeUrl(response.getHref()).substring(directory.length());

                if (name.endsWith("/")) {
                    name = name.substring(0, name.length() - 1);
                }

                if (!name.equals("")) {
                    // Entries count as files unless a property below marks them as directories;
                    // date and size stay null when the server does not send them.
                    DirectoryItem.Type type = DirectoryItem.Type.FILE;
                    Long lastModified = null;
                    Long size = null;

                    // Only properties the server returned with status 200 are read; properties it
                    // could not supply do not appear here.
                    DavPropertySet properties = response.getProperties(200);
                    DavPropertyIterator nextProperty = properties.iterator();
                    while (nextProperty.hasNext()) {
                        DavProperty<?> next = nextProperty.nextProperty();

                        String key = next.getName().getName();
                        Object value = next.getValue();
                        if (value != null) {
                            // A collection resource type or this content type marks a
                            // directory.
                            if (key.equals("getcontenttype") && value.equals("httpd/unix-directory")) {
                                type = DirectoryItem.Type.DIRECTORY;
                            } else if (key.equals("resourcetype") && isCollection(value)) {
                                type = DirectoryItem.Type.DIRECTORY;
                            } else if (key.equals("getlastmodified")) {
                                value = (String) value;
                                lastModified = parseGetlastmodified((String) value);
                            } else if (key.equals("getcontentlength")) {
                                // The content length arrives as a decimal string.
                                size = Long.parseLong((String) value);
                            }
                        }
                    }

                    DirectoryItem item = new DirectoryItem(type, name, lastModified, size,
                            null, null, null);
                    // A null filter keeps every entry.
                    if (filter == null || filter.matches(item)) {
                        directoryItems.add(item);
                    }
                }
            }
        } catch (IOException e) {
            throw ioException(e);
        } catch (DavException ignore) {
            // request was not successful
            return result;
        }

        result = directoryItems.toArray(new DirectoryItem[directoryItems.size()]);
        return result;
    }

    /**
     * The resourcetype value may be a single DOM node or a collection of nodes, so this recurses
     * until it finds an element whose local name is "collection". Comparing the local name ignores
     * any namespace prefix the server uses.
     */
    private boolean isCollection(Object value) {
        if (value instanceof Node) {
            return "collection".equals(((Node) value).getLocalName());
        }
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (isCollection(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Nullable
    private Long parseGetlastmodified(String getlastmodified) throws ClientException {
        Matcher m = GETLASTMODIFIED_PATTERN.matcher(getlastmodified);
        if (m.find()) {
            // The zone name is passed straight to TimeZone.getTimeZone, which falls back to GMT
            // for an ID it does not know.
            GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone(m.group(7))); // time zone
            calendar.set(Calendar.YEAR, Integer.valueOf(m.group(3)));
            // Calendar months start at zero, so "Mar" becomes 2 here.
            calendar.set(Calendar.MONTH, parseMonth(m.group(2)));
            calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(m.group(1)));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(m.group(4)));
            calendar.set(Calendar.MINUTE, Integer.valueOf(m.group(5)));
            calendar.set(Calendar.SECOND, Integer.valueOf(m.group(6)));

            return calendar.getTimeInMillis();
        } else {
            // A value in another format does not fail the listing; the item simply has no
            // modification time.
            return null;
        }
    }

    /**
     * Maps an English month abbreviation, in any letter case, to its zero-based Calendar index,
     * for example "jan" to 0 and "Dec" to 11. Any other text throws invalid_reply, which aborts
     * the whole listing that contains the date.
     */
    private int parseMonth(String month) throws ClientException {
        if (month.equalsIgnoreCase("Jan")) {
            return 0;
        } else if (month.equalsIgnoreCase("Feb")) {
            return 1;
        } else if (month.equalsIgnoreCase("Mar")) {
            return 2;
        } else if (month.equalsIgnoreCase("Apr")) {
            return 3;
        } else if (month.equalsIgnoreCase("May")) {
            return 4;
        } else if (month.equalsIgnoreCase("Jun")) {
            return 5;
        } else if (month.equalsIgnoreCase("Jul")) {
            return 6;
        } else if (month.equalsIgnoreCase("Aug")) {
            return 7;
        } else if (month.equalsIgnoreCase("Sep")) {
            return 8;
        } else if (month.equalsIgnoreCase("Oct")) {
            return 9;
        } else if (month.equalsIgnoreCase("Nov")) {
            return 10;
        } else if (month.equalsIgnoreCase("Dec")) {
            return 11;
        } else {
            throw exception(R.string.invalid_reply);
        }
    }

    @Override
    public boolean makeDirectory(String directory) throws ClientException {
        log(LogEntry.Type.COMMAND, "MKCOL " + Utils.ensurePathEndsWithSlash(directory));
        MkColMethod method = new MkColMethod(getUrl(directory));

        boolean result = false;
        try {
            client.executeMethod(method);
            logStatus(method);
            // A server that refuses to create the collection, for example because it already
            // exists, gives a non-success status and so a false result.
            method.checkSuccess();
            result = true;
        } catch (IOException e) {
            throw ioException(e);
        } catch (DavException ignore) {
            // request was not successful
        }
        return result;
    }

    /**
     * Builds the full request URL for a remote path; every request in this class, including the
     * OPTIONS check in onConnect, takes its URL from here.
     */
    protected abstract String getUrl(String path);

    @Override
    protected void onConnect(Site site) throws ClientException {

        HostConfiguration hostConfig = new HostConfiguration();
        hostConfig.setHost(site.getHost(), site.getPort());

        client = new HttpClient();
        client.setHostConfiguration(hostConfig);
        // Both the connect timeout and the socket read timeout are 15000 ms, that is 15 seconds.
        client.getHttpConnectionManager().getParams().setConnectionTimeout(15000);
        client.getHttpConnectionManager().getParams().setSoTimeout(15000);
        // Preemptive authentication sends the credentials with the first request instead of
        // waiting for a 401 challenge.
        client.getParams().setAuthenticationPreemptive(true);

        // With an empty user name no credentials are set and requests go out anonymously; an empty
        // password is passed as null.
        if (!site.getUser().equals("")) {
            Credentials credentials = new UsernamePasswordCredentials(site.getUser(),
                    site.getPassword().equals("") ? null : site.getPassword());

            // AuthScope.ANY offers these credentials to any host, port and realm that challenges.
            client.getState().setCredentials(AuthScope.ANY, credentials);
        }

        currentDirectory = site.getRemoteDirectory();
        if (currentDirectory.equals("")) {
            currentDirectory = "/";
        }

        // check connectivity
        OptionsMethod optionsMethod = new OptionsMethod(getUrl(currentDirectory));
        try {
            client.executeMethod(optionsMethod);
            optionsMethod.checkSuccess();
        } catch (IOException e) {
            throw ioException(e);
        } catch (DavException ignore) {
            // request was not successful
        }
    }

    @Override
    protected void onDisconnect() {
        if (client != null) {
            // Closes the connection the manager holds for this host; the null check covers a
            // disconnect without a prior successful onConnect.
            client.getHttpConnectionManager().getConnection(client.getHostConfiguration()).close();
        }
    }

    @Override
    public boolean removeDirectory(String directory) throws ClientException {
        // DELETE on the collection URL removes the directory together with its contents on a
        // WebDAV server.
        return removeFile(Utils.ensurePathEndsWithSlash(directory));
    }

    @Override
    public boolean removeFile(String filename) throws ClientException {
        log(LogEntry.Type.COMMAND, "DELETE " + filename);
        DeleteMethod method = new DeleteMethod(getUrl(filename));

        boolean result = false;
        try {
            client.executeMethod(method);
            logStatus(method);
            method.checkSuccess();
            result = true;
        } catch (IOException e) {
            throw ioException(e);
        } catch (DavException ignore) {
            // request was not successful
        }
        return result;
    }

    /**
     * Chooses the user-facing message by exception type: hostname lookup failures, connect
     * timeouts or missing replies, SSL handshake failures, and a generic I/O error for every other
     * IOException.
     */
    private ClientException ioException(IOException e) {
        if (e instanceof UnknownHostException) {
            return exception(R.string.cannot_resolve_hostname);
        } else if (e instanceof ConnectTimeoutException || e instanceof NoHttpResponseException) {
            return exception(R.string.cannot_connect_log);
        } else if (e instanceof SSLHandshakeException) {
            return exception(R.string.ssl_handshake_error);
        } else {
            return exception(R.string.io_error);
        }
    }

    @Override
    public boolean moveDirectory(String from, String to) throws ClientException {
        return moveFile(Utils.ensurePathEndsWithSlash(from),
                        Utils.ensurePathEndsWithSlash(to));
    }

    @Override
    public boolean moveFile(String from, String to) throws ClientException {
        boolean result = false;
        log(LogEntry.Type.COMMAND, "MOVE " + from + " --> " + to);

        // As with COPY, overwrite is false, so an existing target makes the move fail instead of
        // replacing it.
        MoveMethod method = new MoveMethod(getUrl(from), getUrl(to), false);
        try {
            client.executeMethod(method);
            logStatus(method);
            method.checkSuccess();
            result = true;
        } catch (IOException e) {
            throw ioException(e);
        } catch (DavException ignore) {
            // request was not successful
        }
        return result;
    }

    private String formatDateTime(long msec) {
        // Uses Jackrabbit's formatter for WebDAV modification dates, which is the form servers
        // expect in getlastmodified.
        return DavConstants.modificationDateFormat.format(new Date(msec));
    }

    @Override
    public boolean setDirectoryModificationTime(String directory, long lastModified) throws
            ClientException {
        return setFileModificationTime(Utils.ensurePathEndsWithSlash(directory), lastModified);
    }

    @Override
    public boolean setFileModificationTime(String filename, long lastModified) throws
            ClientException {
        ArrayList<PropEntry> list = new ArrayList<>();
        // Sets getlastmodified in the DAV: namespace through a single PROPPATCH.
        list.add(new DefaultDavProperty(DavConstants.PROPERTY_GETLASTMODIFIED, formatDateTime(lastModified), DavConstants.NAMESPACE));
        return propPatch(filename, list);
    }

    /**
     * Sends a PROPPATCH for the given properties and reports whether the server took them. A 207
     * reply counts as success only if the first response lists at least one property with status
     * 200; any other success status counts as success, and a DavException means failure.
     */
    private boolean propPatch(String name, ArrayList<PropEntry> list) throws ClientException {
        log(LogEntry.Type.COMMAND, "PROPPATCH " + name);

        try {
            PropPatchMethod method = new PropPatchMethod(getUrl(name), list);
            try {
                client.executeMethod(method);
                logStatus(method);
                method.checkSuccess();

                if (method.getStatusCode() == DavServletResponse.SC_MULTI_STATUS) {
                    MultiStatus ms = method.getResponseBodyAsMultiStatus();

                    // Only the first response is read, since the request names a single resource.
                    DavPropertySet properties = ms.getResponses()[0].getProperties(200);
                    DavPropertyIterator nextProperty = properties.iterator();
                    return nextProperty.hasNext();
                } else {
                    return true;
                }
            } finally {
                // Frees the connection whether or not the body was read.
                method.releaseConnection();
            }
        } catch (IOException e) {
            throw ioException(e);
        } catch (DavException e) {
            return false;
        }
    }

    /**
     * Copies the response body to the target in 16384-byte chunks and reports each chunk's length
     * to the monitor. It returns true only when end of stream is reached. If the monitor returns
     * false the loop stops early and the request is aborted, so the rest of the body is not read.
     * I/O errors are logged and give false instead of throwing.
     */
    private boolean transferFile(GetMethod method, InputStream inputStream, OutputStream outputStream, ProgressMonitor progressMonitor) {
        boolean result = false;
        byte[] buffer = new byte[16384];
        try {
            int len;
            do {
                len = inputStream.read(buffer);
                if (len == -1) {
                    result = true;
                    break;
                }
                outputStream.write(buffer, 0, len);
            } while (progressMonitor.onProgress(len));
            if (!result) {
                method.abort();
            }
        } catch (IOException e) {
            method.abort();
            logException(e);
        }
        return result;
    }

    @Override
    public boolean uploadFile(final FileInputStream source, String targetFilename, long offset,
                              Long fileLength, Long lastModified, ProgressMonitor progressMonitor)
                              throws ClientException
    {
        final long initialPosition;
        try {
            // The start position is stored so that the entity below can rewind to it if HttpClient
            // sends the body more than once.
            initialPosition = source.getChannel().position();
        } catch (IOException e1) {
            throw exception(R.string.internal_error);
        }
        log(LogEntry.Type.COMMAND, "PUT " + targetFilename);
        PutMethod method = new PutMethod(getUrl(targetFilename));

        // The body is sent chunked because no content length is given. Expect: 100-continue lets
        // the server refuse, for example with an authentication challenge, before any file data is
        // sent.
        method.setContentChunked(true);
        method.getParams().setParameter(HttpMethodParams.USE_EXPECT_CONTINUE, true);

        UploadInputStream uploadInputStream = new UploadInputStream(source, progressMonitor);
        boolean result = false;
        try {
            if (offset > 0) {
                // Resuming from an offset needs fileLength, which is unboxed here. Example: offset
                // 100 and fileLength 1000 give "bytes 100-999/1000".
                method.addRequestHeader("Content-Range", "bytes " + offset + "-" + (fileLength - 1) + "/" + fileLength);
            }

            InputStreamRequestEntity entity = new InputStreamRequestEntity(uploadInputStream, "application/octet-stream") {

                @Override
                public void writeRequest(OutputStream output) throws IOException {
                    // Rewinding the file channel makes each resend start from the same byte, and
                    // isRepeatable allows HttpClient to resend the body at all.
                    source.getChannel().position(initialPosition);
                    super.writeRequest(output);
                }

                @Override
                public boolean isRepeatable() {
                    return true;
                }
            };
            method.setRequestEntity(entity);

            client.executeMethod(method);
            logStatus(method);

            method.checkSuccess();

            // A successful status still counts as failure if the user canceled, because cancelling
            // only ends the stream early and the server accepts the partial body.
            result = !uploadInputStream.canceled;
        } catch (IllegalStateException e) {
            // HttpClient can throw IllegalStateException while sending the request; it becomes a
            // plain ClientException with no message chosen here.
            throw new ClientException();
        } catch (IOException e) {
            throw ioException(e);
        } catch (DavException ignore) {
            // request was not successful
        }
        return result;
    }

    /**
     * Wraps the upload source so that every read reports its byte count to the progress monitor.
     * When the monitor answers false, the read returns end of stream and sets canceled, which ends
     * the PUT body early.
     */
    private class UploadInputStream extends InputStream {

        final Client.ProgressMonitor progressMonitor;
        InputStream source;
        boolean canceled;

        UploadInputStream(InputStream source, Client.ProgressMonitor progressMonitor) {
            this.source = source;
            this.progressMonitor = progressMonitor;
        }

        @Override
        public int available() throws IOException {
            return source.available();
        }

        @Override
        public void close() throws IOException {
            source.close();
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            int len = read(b, 0, b.length);
            // Masking turns the signed byte into 0 to 255, for example byte -1 into 255, so a data
            // byte is never mistaken for the -1 end-of-stream marker; 0 or -1 from the bulk read
            // is passed through.
            return len > 0 ? b[0] & 0xFF : len;
        }

        @Override
        public int read(@NonNull byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        @Override
        public int read(@NonNull byte[] b, int off, int len) throws IOException {
            // All reads funnel through here, so every byte passes the progress check once; reads
            // of 0 or -1 are not reported.
            int read = source.read(b, off, len);
            if (read > 0) {
                if (!progressMonitor.onProgress(read)) {
                    canceled = true;
                    // The bytes just read are discarded and end of stream is reported instead, so
                    // HttpClient finishes the chunked body without them.
                    read = -1;
                }
            }
            return read;
        }

        @Override
        public long skip(long n) throws IOException {
            // Skipped bytes bypass the progress monitor and are not counted.
            return source.skip(n);
        }
    };
}
