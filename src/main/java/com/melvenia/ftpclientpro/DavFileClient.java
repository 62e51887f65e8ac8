/*
 * Implements a remote file client over WebDAV, using Commons HttpClient with Jackrabbit's WebDAV
 * request methods. open builds the shared HttpClient and records the starting directory, and must
 * run before any other operation, since every request goes through that client. Each operation
 * logs its command, turns a path into a URL through the subclass's resolvePath, runs one request,
 * logs the status line and reports success as false or null for a bad URL or a rejected request.
 * I/O failures instead become a thrown ConnectionLostException via handleException. Listings come
 * from PROPFIND multistatus replies parsed into FtpEntry objects, and transfers stream bodies
 * through a progress callback that can cancel them.
 */
package com.melvenia.ftpclientpro;

import com.melvenia.ftpclientlibrary.ClientApplication;
import com.melvenia.ftpclientlibrary.ConnectionLostException;
import com.melvenia.ftpclientlibrary.EntryFilter;
import com.melvenia.ftpclientlibrary.FileUtils;
import com.melvenia.ftpclientlibrary.FtpEntry;
import com.melvenia.ftpclientlibrary.LogEntry;
import com.melvenia.ftpclientlibrary.RemoteClient;
import com.melvenia.ftpclientlibrary.Site;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import org.w3c.dom.Node;

import org.apache.commons.httpclient.ConnectTimeoutException;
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
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.DavException;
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
import org.apache.jackrabbit.webdav.property.DefaultDavProperty;
import org.apache.jackrabbit.webdav.property.PropEntry;

abstract class DavFileClient extends RemoteClient {

	/**
	 * Matches a whole RFC 1123 style date such as "Tue, 15 Nov 1994 08:12:31 GMT": group 1 is the
	 * day, 2 the month abbreviation, 3 the year, 4 to 6 hour, minute and second, and 7 the zone
	 * name. The ^ and $ anchors make find() require a full match.
	 */
	private static final Pattern DATE_PATTERN = Pattern.compile("^[a-zA-Z]{3}, (\\d+) ([a-zA-Z]{3}) (\\d{4}) (\\d{2}):(\\d{2}):(\\d{2}) ([a-zA-Z]+)$");

	/**
	 * Created in open and shared by every request; it stays null until open has run.
	 */
	private HttpClient client;
	/**
	 * Starting directory from open, then the last path accepted by changeDirectory.
	 */
	private String currentPath;

	/**
	 * Maps the I/O failure to a user message and returns the exception built by reportError, so
	 * callers write "throw handleException(e)". Timeouts and a missing response share one message,
	 * and any other IOException falls back to the generic I/O error.
	 */
	private ConnectionLostException handleException(IOException exception) {
		logDebug(exception.toString());

		if (exception instanceof UnknownHostException) {
			return reportError(R.string.cannot_resolve_hostname);
		} else if (exception instanceof ConnectTimeoutException || exception instanceof NoHttpResponseException) {
			return reportError(R.string.cannot_connect_log);
		} else if (exception instanceof SSLHandshakeException) {
			return reportError(R.string.ssl_handshake_error);
		} else {
			return reportError(R.string.io_error);
		}
	}

	private String formatHttpDate(long timestamp) {
		return DavConstants.modificationDateFormat.format(new Date(timestamp));
	}

	/**
	 * Logs the reply as "code reason", for example "207 Multi-Status".
	 */
	private void logResponse(HttpMethodBase response) {
		StatusLine statusLine = response.getStatusLine();
		log(LogEntry.Type.REPLY, statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
	}

	private void logResponse(DavMethodBase method) {
		StatusLine statusLine = method.getStatusLine();
		log(LogEntry.Type.REPLY, statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
	}

	/**
	 * Returns false for a bad URL or when checkSuccess rejects the status, since that DavException
	 * is swallowed. I/O failures are thrown instead.
	 */
	private boolean propPatch(String path, ArrayList<PropEntry> propEntries) throws ConnectionLostException {
		boolean result = false;

		log(LogEntry.Type.COMMAND, "PROPPATCH " + path);

		String url = resolvePath(path);

		if (url == null) {

			reportBadUrl();

		} else {

			try {
				PropPatchMethod method = new PropPatchMethod(
						url,
						propEntries);

				try {
					client.executeMethod(method);
					logResponse(method);
					method.checkSuccess();
					// A 207 Multi-Status can still carry failed properties, so success means that
					// the first response lists at least one property under status 200. Any other
					// success status means that the whole patch was applied.
					if (method.getStatusCode() == 207) {
						result = method.getResponseBodyAsMultiStatus().getResponses()[0].getProperties(200).iterator().hasNext();
					} else {
						result = true;
					}
				} finally {
					// Runs on every path, including failures, so the pooled connection is handed
					// back.
					method.releaseConnection();
				}
			} catch (IOException e) {
				throw handleException(e);
			} catch (DavException ignore) {
			}
		}
		return result;
	}

	/**
	 * Buffer size comes from settings. Returns true only when the body has been read to its end.
	 */
	private boolean copyStream(GetMethod method, InputStream inputStream, OutputStream outputStream, ProgressCallback callback) {
		byte[] bytes = new byte[ClientApplication.getInstance().getSettings().getIoBufferSize()];
		int bytesRead;
		try {
			while ((bytesRead = inputStream.read(bytes)) != -1) {
				outputStream.write(bytes, 0, bytesRead);
				// A false return from the callback cancels the transfer; abort stops the GET so
				// the rest of the body is not read.
				if (!callback.onProgress(bytesRead)) {
					method.abort();
					return false;
				}
			}
			return true;
		} catch (IOException e) {
			method.abort();
			handleException((Exception) e);
			return false;
		}
	}

	/**
	 * Depth 1 lists the children and depth 0 asks only about the resource itself. Returns null for
	 * a bad URL or a rejected request, and an empty array for an empty collection. Entries
	 * rejected by the filter are dropped, and a null filter keeps them all.
	 */
	private FtpEntry[] propFind(String path, int depth, EntryFilter filter) throws ConnectionLostException {

		log(LogEntry.Type.COMMAND, "PROPFIND " + path);

		// The trailing slash makes the prefix stripped from each href end with "/", so child names
		// come out without a leading slash.
		path = FileUtils.addTrailingSlash(path);

		String url = resolvePath(path);

		if (url == null) {

			reportBadUrl();

		} else {

			PropFindMethod method;

			ArrayList<FtpEntry> entries = new ArrayList<>();

			try {

				try {
					// Request all properties
					method = new PropFindMethod(
							url,
							1,
							new DavPropertyNameSet(),
							depth);
				} catch (IllegalArgumentException e) {
					logMessage(e.getMessage());
					throw reportError(R.string.internal_error);
				}

				client.executeMethod(method);
				logResponse(method);
				method.checkSuccess();

				for (MultiStatusResponse multiStatusResponse : method.getResponseBodyAsMultiStatus().getResponses()) {

					// Names are found by cutting the requested path off the decoded href. For path
					// "/docs/", href "/docs/sub/" gives "sub/", and the slash is removed below;
					// href "/docs/" gives "".
					String name = decodeUrl(multiStatusResponse.getHref()).substring(path.length());

					if (name.endsWith("/")) {
						name = name.substring(0, name.length() - 1);
					}

					// An empty name is the requested collection itself
					if (!name.equals("")) {

						FtpEntry.EntryType type = FtpEntry.EntryType.FILE;
						Long modified = null;
						Long size = null;

						// Only properties the server returned with status 200 are read; any
						// property missing from that list leaves its field null, or the type at
						// FILE.
						DavPropertyIterator iterator = multiStatusResponse.getProperties(200).iterator();

						while (iterator.hasNext()) {
							DavProperty<?> davProperty = iterator.nextProperty();
							String propertyName = davProperty.getName().getName();
							Object value = davProperty.getValue();
							if (value != null) {
								// A collection resource type or this content type marks a directory.
								if (propertyName.equals("getcontenttype") && value.equals("httpd/unix-directory")) {
									type = FtpEntry.EntryType.DIRECTORY;
								} else if (propertyName.equals("resourcetype") && isCollection(value)) {
									type = FtpEntry.EntryType.DIRECTORY;
								} else if (propertyName.equals("getlastmodified")) {
									// Null when the date does not match DATE_PATTERN; an unknown
									// month name throws instead.
									modified = parseHttpDate((String) value);
								} else if (propertyName.equals("getcontentlength")) {
									size = Long.parseLong((String) value);
								}
							}
						}

						FtpEntry entry = new FtpEntry(
								type,
								name,
								modified,
								size,
								null,
								null,
								null
						);

						if (filter == null || filter.accept(entry)) {
							entries.add(entry);
						}
					}
				}
			} catch (IOException e) {
				throw handleException(e);
			} catch (DavException ignore) {
				// A non-success status yields null rather than an empty array, which lets
				// changeDirectory tell a missing path from an empty one.
				return null;
			}
			return entries.toArray(new FtpEntry[entries.size()]);
		}

		return null;
	}

	/**
	 * Every JVM supports UTF-8, so the checked exception is only rewrapped.
	 */
	private String decodeUrl(String url) {
		try {
			return URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Fields are set on a calendar already in the parsed zone, so the result is absolute epoch
	 * milliseconds. Java's TimeZone.getTimeZone falls back to GMT for a zone ID it does not know.
	 */
	private Long parseHttpDate(String dateString) throws ConnectionLostException {
		Matcher matcher = DATE_PATTERN.matcher(dateString);
		if (!matcher.find()) {
			return null;
		}
		GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone(matcher.group(7)));
		calendar.set(GregorianCalendar.YEAR, Integer.valueOf(matcher.group(3)));
		calendar.set(GregorianCalendar.MONTH, parseMonth(matcher.group(2)));
		calendar.set(GregorianCalendar.DAY_OF_MONTH, Integer.valueOf(matcher.group(1)));
		calendar.set(GregorianCalendar.HOUR_OF_DAY, Integer.valueOf(matcher.group(4)));
		calendar.set(GregorianCalendar.MINUTE, Integer.valueOf(matcher.group(5)));
		calendar.set(GregorianCalendar.SECOND, Integer.valueOf(matcher.group(6)));
		return calendar.getTimeInMillis();
	}

	/**
	 * Matching ignores case, so "NOV" and "nov" both map to NOVEMBER (value 10, because Calendar
	 * months count from 0). Any other text is treated as a malformed server reply.
	 */
	private int parseMonth(String monthString) throws ConnectionLostException {
		int month;
		if (monthString.equalsIgnoreCase("Jan")) {
			month = GregorianCalendar.JANUARY;
		} else if (monthString.equalsIgnoreCase("Feb")) {
			month = GregorianCalendar.FEBRUARY;
		} else if (monthString.equalsIgnoreCase("Mar")) {
			month = GregorianCalendar.MARCH;
		} else if (monthString.equalsIgnoreCase("Apr")) {
			month = GregorianCalendar.APRIL;
		} else if (monthString.equalsIgnoreCase("May")) {
			month = GregorianCalendar.MAY;
		} else if (monthString.equalsIgnoreCase("Jun")) {
			month = GregorianCalendar.JUNE;
		} else if (monthString.equalsIgnoreCase("Jul")) {
			month = GregorianCalendar.JULY;
		} else if (monthString.equalsIgnoreCase("Aug")) {
			month = GregorianCalendar.AUGUST;
		} else if (monthString.equalsIgnoreCase("Sep")) {
			month = GregorianCalendar.SEPTEMBER;
		} else if (monthString.equalsIgnoreCase("Oct")) {
			month = GregorianCalendar.OCTOBER;
		} else if (monthString.equalsIgnoreCase("Nov")) {
			month = GregorianCalendar.NOVEMBER;
		} else if (monthString.equalsIgnoreCase("Dec")) {
			month = GregorianCalendar.DECEMBER;
		} else {
			throw reportError(R.string.invalid_reply);
		}
		return month;
	}

	private void reportBadUrl() {
		logError(R.string.bad_url);
	}

	@Override
	public boolean upload(FileInputStream inputStream, String path, long offset, Long fileSize, Long lastModified, ProgressCallback callback)
			throws ConnectionLostException {
		// The channel position is recorded so that every transmission of the body starts from the
		// same byte.
		long position;
		try {
			position = inputStream.getChannel().position();
		} catch (IOException e) {
			throw reportError(R.string.internal_error);
		}
		long startPosition = position;
		log(LogEntry.Type.COMMAND, "PUT " + path);
		String url = resolvePath(path);
		boolean result;
		if (url == null) {
			reportBadUrl();
			result = false;
		} else {
			PutMethod method = new PutMethod(url);
			// Chunked encoding lets the body be sent without a length known in advance, and the
			// expect-continue parameter asks the server to accept the headers before the body is
			// sent.
			method.setContentChunked(true);
			method.getParams().setParameter("http.protocol.expect-continue", Boolean.valueOf(true));
			ProgressInputStream stream = new ProgressInputStream(inputStream, callback);
			result = false;
			try {
				// Resuming needs fileSize to be non-null. Offset 100 with fileSize 1000 sends
				// "bytes 100-999/1000", which asks the server to write from byte 100 to the last
				// byte.
				if (offset > 0L) {
					method.addRequestHeader("Content-Range", "bytes " + offset + "-" + (fileSize.longValue() - 1L) + "/" + fileSize);
				}
				// Declared repeatable so HttpClient may resend the body, for example after an
				// authentication challenge. writeRequest rewinds the channel first, so a resend
				// never starts mid-file.
				method.setRequestEntity(new InputStreamRequestEntity(stream, "application/octet-stream") {
					@Override
					public void writeRequest(OutputStream outputStream) throws IOException {
						// Start from the original position every time the body is written
						inputStream.getChannel().position(startPosition);
						super.writeRequest(outputStream);
					}

					@Override
					public boolean isRepeatable() {
						return true;
					}
				});
				client.executeMethod(method);
				logResponse(method);
				method.checkSuccess();
				// A cancel turns into early end of stream, so the PUT can finish with a short
				// body; cancelled keeps that case from counting as success.
				result = !stream.cancelled;
			} catch (IllegalStateException e) {
				// An IllegalStateException from the request is reported as a new connection
				// exception rather than an I/O error.
				throw newException();
			} catch (IOException e) {
				throw handleException(e);
			} catch (DavException ignore) {
			}
		}
		return result;
	}

	@Override
	public boolean setDirectoryModifiedTime(String path, long timestamp) throws ConnectionLostException {
		// The slash makes the PROPPATCH address the collection form of the path.
		return setFileModifiedTime(FileUtils.addTrailingSlash(path), timestamp);
	}

	/**
	 * Writes the resource to outputStream starting at offset; a positive offset sends an
	 * open-ended Range request. Returns false for a non-2xx status, and on a resume for a reply
	 * other than 206, as a server that ignores Range sends the whole file.
	 */
	@Override
	public boolean download(String path, FileOutputStream outputStream, long offset, ProgressCallback callback)
			throws ConnectionLostException {
		boolean result = false;
		log(LogEntry.Type.COMMAND, "GET " + path);
		String url = resolvePath(path);
		if (url == null) {
			reportBadUrl();
		} else {
			GetMethod method = new GetMethod(url);
			try {
				if (offset > 0L) {
					method.addRequestHeader("Range", "bytes=" + offset + "-");
				}
				client.executeMethod(method);
				try {
					logResponse(method);
					if (offset > 0L && method.getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT) {
						return false;
					}
					if (method.getStatusCode() >= 200 && method.getStatusCode() <= 299) {
						return copyStream(method, method.getResponseBodyAsStream(), outputStream, callback);
					}
				} finally {
					// Runs after copyStream returns as well, so the connection is freed once the
					// body has been copied or aborted.
					method.releaseConnection();
				}
			} catch (IOException e) {
				throw handleException(e);
			}
		}
		return result;
	}

	/**
	 * A resourcetype value may be a single DOM element or a collection of them, possibly nested,
	 * so collections are searched recursively. Only the local name is compared, so any namespace
	 * prefix on "collection" is accepted.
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

	@Override
	public boolean copyDirectory(String sourcePath, String targetPath) throws ConnectionLostException {
		// Collections are addressed with a trailing slash on both source and target.
		return copy(FileUtils.addTrailingSlash(sourcePath), FileUtils.addTrailingSlash(targetPath));
	}

	@Override
	public FtpEntry[] listFiles(String path, EntryFilter filter) throws ConnectionLostException {
		// Depth 1 returns the directory's children; the directory itself is skipped by name.
		return propFind(path, 1, filter);
	}

	@Override
	protected void open(Site site) throws ConnectionLostException {
		HostConfiguration hostConfiguration = new HostConfiguration();
		hostConfiguration.setHost(site.getHost(), site.getPort());
		int timeout = ClientApplication.getInstance().getSettings().getIoTimeout();
		client = new HttpClient();
		client.setHostConfiguration(hostConfiguration);
		// The same settings value sets both the connect timeout and the socket read timeout.
		client.getHttpConnectionManager().getParams().setConnectionTimeout(timeout);
		client.getHttpConnectionManager().getParams().setSoTimeout(timeout);
		// Preemptive authentication sends the credentials with the first request instead of
		// waiting for a 401 challenge.
		client.getParams().setAuthenticationPreemptive(true);
		if (!site.getUsername().equals("")) {
			// An empty password becomes null. AuthScope.ANY offers these credentials to any host,
			// port and realm.
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(site.getUsername(), site.getPassword().equals("") ? null : site.getPassword());
			client.getState().setCredentials(AuthScope.ANY, credentials);
		}
		currentPath = site.getRemoteDirectory();
		// An empty remote directory means the server root.
		if (currentPath.equals("")) {
			currentPath = "/";
		}
		String url = resolvePath(currentPath);
		if (url == null) {
			throw reportError(R.string.bad_url);
		}
		// An OPTIONS request checks that the host answers. An I/O failure is thrown, but a
		// rejected status is swallowed, so open still completes.
		OptionsMethod method = new OptionsMethod(url);
		try {
			client.executeMethod(method);
			method.checkSuccess();
		} catch (IOException e) {
			throw handleException(e);
		} catch (DavException ignore) {
		}
	}

	@Override
	public boolean supportsCopy() {
		return true;
	}

	@Override
	public boolean changeDirectory(String path) throws ConnectionLostException {
		boolean result = false;
		// A depth 0 listing of an existing path is an empty, non-null array, since the only
		// response is the resource itself. Only a failed request gives null, so only that refuses
		// the change.
		if (propFind(path, 0, null) != null) {
			// Stored as given, without a trailing slash being added.
			this.currentPath = path;
			result = true;
		}
		return result;
	}

	@Override
	public boolean setFileModifiedTime(String path, long timestamp) throws ConnectionLostException {
		ArrayList<PropEntry> propEntries = new ArrayList<>();
		// Sends DAV: getlastmodified as an HTTP date string, in the same format that parseHttpDate
		// reads back.
		propEntries.add(new DefaultDavProperty("getlastmodified", formatHttpDate(timestamp), DavConstants.NAMESPACE));
		return propPatch(path, propEntries);
	}

	@Override
	public boolean copy(String sourcePath, String targetPath) throws ConnectionLostException {
		boolean result = false;
		log(LogEntry.Type.COMMAND, "COPY " + sourcePath + " --> " + targetPath);
		String sourceUrl = resolvePath(sourcePath);
		String targetUrl = resolvePath(targetPath);
		if (sourceUrl != null && targetUrl != null) {
			// The false flag disables overwrite, so an existing target makes the request fail and
			// this returns false.
			CopyMethod method = new CopyMethod(sourceUrl, targetUrl, false);
			try {
				client.executeMethod(method);
				logResponse(method);
				method.checkSuccess();
				result = true;
			} catch (IOException e) {
				throw handleException(e);
			} catch (DavException ignore) {
			}
		} else {
			reportBadUrl();
		}
		return result;
	}

	@Override
	public boolean move(String sourcePath, String targetPath) throws ConnectionLostException {
		boolean result = false;
		log(LogEntry.Type.COMMAND, "MOVE " + sourcePath + " --> " + targetPath);
		String sourceUrl = resolvePath(sourcePath);
		String targetUrl = resolvePath(targetPath);
		if (sourceUrl != null && targetUrl != null) {
			// As with copy, overwrite is disabled, so an existing target makes the move fail.
			MoveMethod method = new MoveMethod(sourceUrl, targetUrl, false);
			try {
				client.executeMethod(method);
				logResponse(method);
				method.checkSuccess();
				result = true;
			} catch (IOException e) {
				throw handleException(e);
			} catch (DavException ignore) {
			}
		} else {
			reportBadUrl();
		}
		return result;
	}

	@Override
	public boolean moveDirectory(String sourcePath, String targetPath) throws ConnectionLostException {
		// Slash-terminated paths make both ends of the move refer to collections.
		return move(FileUtils.addTrailingSlash(sourcePath), FileUtils.addTrailingSlash(targetPath));
	}

	@Override
	public boolean supportsModifiedTime() {
		return true;
	}

	@Override
	public String getCurrentDirectory() {
		return currentPath;
	}

	@Override
	public boolean makeDirectory(String path) throws ConnectionLostException {
		boolean result = false;
		log(LogEntry.Type.COMMAND, "MKCOL " + FileUtils.addTrailingSlash(path));
		String url = resolvePath(path);
		if (url == null) {
			reportBadUrl();
		} else {
			MkColMethod method = new MkColMethod(url);
			try {
				client.executeMethod(method);
				logResponse(method);
				method.checkSuccess();
				result = true;
			} catch (IOException e) {
				throw handleException(e);
			} catch (DavException ignore) {
			}
		}
		return result;
	}

	@Override
	public boolean removeDirectory(String path) throws ConnectionLostException {
		// One DELETE handles both files and collections; the slash selects the collection form.
		return deleteFile(FileUtils.addTrailingSlash(path));
	}

	@Override
	public boolean deleteFile(String path) throws ConnectionLostException {
		boolean result = false;
		log(LogEntry.Type.COMMAND, "DELETE " + path);
		String url = resolvePath(path);
		if (url == null) {
			reportBadUrl();
		} else {
			DeleteMethod method = new DeleteMethod(url);
			try {
				client.executeMethod(method);
				logResponse(method);
				method.checkSuccess();
				result = true;
			} catch (IOException e) {
				throw handleException(e);
			} catch (DavException ignore) {
			}
		}
		return result;
	}

	// Builds the full URL for a remote path, or returns null if it cannot be built
	protected abstract String resolvePath(String path);

	@Override
	protected void closeConnection() {
		if (client != null) {
			// Closes the connection that the manager holds for the configured host; before open,
			// client is null and nothing happens.
			client.getHttpConnectionManager().getConnection(client.getHostConfiguration()).close();
		}
	}

	// Reports progress for every read and ends the stream when the callback cancels
	private class ProgressInputStream extends InputStream {
		/**
		 * Set when the callback cancels, and read by upload after the request ends.
		 */
		boolean cancelled;
		InputStream inputStream;
		final ProgressCallback callback;

		ProgressInputStream(InputStream inputStream, ProgressCallback callback) {
			this.inputStream = inputStream;
			this.callback = callback;
		}

		@Override
		public int available() throws IOException {
			return inputStream.available();
		}

		@Override
		public void close() throws IOException {
			inputStream.close();
		}

		@Override
		public int read() throws IOException {
			byte[] bytes = new byte[1];
			int bytesRead = read(bytes, 0, bytes.length);
			// Masking with 0xff returns the byte as 0 to 255, so -1 stays reserved for end of
			// stream.
			return bytesRead > 0 ? bytes[0] & 0xff : bytesRead;
		}

		@Override
		public int read(byte[] bytes) throws IOException {
			return read(bytes, 0, bytes.length);
		}

		@Override
		public int read(byte[] bytes, int offset, int length) throws IOException {
			int bytesRead = inputStream.read(bytes, offset, length);
			// A false callback result reports end of stream, so HttpClient stops writing the body
			// at that point.
			if (bytesRead > 0 && !callback.onProgress(bytesRead)) {
				cancelled = true;
				bytesRead = -1;
			}
			return bytesRead;
		}

		@Override
		public long skip(long count) throws IOException {
			return inputStream.skip(count);
		}
	}

}
