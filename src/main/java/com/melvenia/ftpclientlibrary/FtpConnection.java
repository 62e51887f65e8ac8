/*
 * Runs an FTP session over a control socket and separate data sockets whose creation is left to
 * subclasses. open resolves the host, connects, reads the greeting, queries features, runs the TLS
 * hook, logs in and sets transfer type, encoding, compression and starting directory; it must
 * finish before any other command, since it sets the charset and server address they use. Each
 * command goes through sendCommand, which writes one line and reads the whole reply into
 * lastReply, so callers test that reply right after the call. Transfers and listings open a data
 * connection, send the command, copy the bytes, then close the data socket and read the final
 * reply.
 */
package com.melvenia.ftpclientlibrary;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLSocket;

/**
 * FTP protocol engine: control connection, replies, passive/active data connections, listings and
 * transfers. Subclasses supply the sockets (plain or TLS).
 */
abstract class FtpConnection extends RemoteClient {

	/**
	 * Takes the six numbers of a PASV reply; only the last two, the port bytes, are used.
	 */
	private static final Pattern PASV_PATTERN = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");
	/**
	 * Matches EPSV's "(|||6446|)" form: one non-digit delimiter three times, the port, then the
	 * same delimiter again.
	 */
	private static final Pattern EPSV_PATTERN = Pattern.compile("\\(([^\\d\\s])\\1\\1(\\d+)\\1\\)");
	/**
	 * The first quoted string in a PWD reply; a doubled quote inside stands for one quote, so
	 * "/a""b" becomes /a"b.
	 */
	private static final Pattern PWD_PATTERN = Pattern.compile("\"((?:[^\"]|\"\")*)\"");
	/**
	 * Groups: type letter, nine permission letters, owner, group, size, a date of month, day and
	 * either time or year, then everything after one space as the name, which may contain spaces.
	 * The link count is matched but not kept.
	 */
	private static final Pattern UNIX_LIST_PATTERN = Pattern.compile(
			"^([-dlbcps])([-rwxsStT]{9})\\S*\\s+\\d+\\s+(\\S+)\\s+(\\S+)\\s+(\\d+)\\s+(\\w{3}\\s+\\d{1,2}\\s+(?:\\d{1,2}:\\d{2}|\\d{4}))\\s(.*)$");
	/**
	 * Groups: date with 12-hour time, "<DIR>" or a byte size, then the name.
	 */
	private static final Pattern DOS_LIST_PATTERN = Pattern.compile(
			"^(\\d{2}-\\d{2}-\\d{2,4}\\s+\\d{1,2}:\\d{2}[AP]M)\\s+(<DIR>|\\d+)\\s+(.*)$");

	/**
	 * Set from the site's encoding in open and used for commands, reply lines and listings, so
	 * nothing can be sent before open.
	 */
	private Charset charset;
	/**
	 * Stays null until a control connection succeeds, which ends the address loop in open; passive
	 * data connections go to this address, and an IPv6 one selects EPSV over PASV.
	 */
	private InetAddress serverAddress;
	/**
	 * Overwritten by every reply read, including the final reply of a transfer.
	 */
	private FtpReply lastReply;
	private String currentDirectory;
	/**
	 * These four come from FEAT through checkFeatures and stay false when the server gives no FEAT
	 * reply.
	 */
	private boolean mlsdSupported;
	private boolean mfmtSupported;
	private boolean utf8Supported;
	private boolean modeZSupported;
	/**
	 * Set in open from the SITE HELP text.
	 */
	private boolean chmodSupported;
	/**
	 * True once MODE Z was accepted; the data streams are then inflated or deflated.
	 */
	private boolean compressing;

	protected abstract void createControlSocket() throws IOException;

	protected abstract void connectControlSocket(InetSocketAddress address) throws IOException;

	protected abstract void closeControlSocket();

	protected abstract Socket getControlSocket();

	protected abstract void createDataSocket() throws IOException;

	protected abstract void connectDataSocket(InetSocketAddress address) throws IOException;

	/**
	 * Active mode: takes the accepted data socket; null clears it.
	 */
	protected abstract void setDataSocket(Socket socket) throws IOException;

	protected abstract void closeDataSocket();

	protected abstract Socket getDataSocket();

	/**
	 * Receives the FEAT reply lines joined by "\n", each feature line keeping its leading space.
	 */
	protected void checkFeatures(String featText) {
		// Upper-casing makes the match case-blind, and the "\n " prefix matches only real feature
		// lines, not the opening "211-Features:" line. An MLST feature switches listings to MLSD.
		// Example: "211-Features:\n MLST type*;size*;\n UTF8\n211 End" sets only the MLSD and
		// UTF-8 flags.
		String features = featText.toUpperCase(Locale.US);
		mlsdSupported = features.contains("\n MLST");
		mfmtSupported = features.contains("\n MFMT");
		utf8Supported = features.contains("\n UTF8");
		modeZSupported = features.contains("\n MODE Z");
	}

	/**
	 * Empty here; open calls it before FEAT when the site has isAuthFirst set, and after FEAT
	 * otherwise.
	 */
	protected void authenticateTls() throws ConnectionLostException {
	}

	protected void login(Site site) throws ConnectionLostException {
		// An empty user logs in anonymously with the anonymous password from the settings.
		String user = site.getUsername().equals("") ? "anonymous" : site.getUsername();
		// The anonymous password replaces an empty one only for the anonymous user, which includes
		// an explicit "anonymous" user name.
		String password = site.getPassword().equals("") && user.equals("anonymous")
				? ClientApplication.getInstance().getSettings().getAnonymousPassword() : site.getPassword();
		// Each step goes on only while the reply is in category 3: a category-2 reply to USER
		// skips PASS and ACCT, and ACCT is sent only when PASS also asks for more. Anything but
		// category 2 at the end fails the login.
		sendCommand("USER", user);
		if (lastReply.getCategory() == 3) {
			sendCommand("PASS", password);
		}
		if (lastReply.getCategory() == 3) {
			sendCommand("ACCT", site.getAccount());
		}
		if (lastReply.getCategory() != 2) {
			throw reportError(R.string.login_failed);
		}
	}

	protected final void connectSocket(Socket socket, InetSocketAddress address) throws IOException {
		// Every socket connects through connectViaProxy, which receives the socket and target
		// address.
		connectViaProxy(socket, address);
	}

	protected final void closeSocket(Socket socket) {
		// Null is allowed and close errors are dropped, so cleanup paths can call it without
		// checks.
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Sends a command with its arguments separated by spaces and reads the reply into
	 * getLastReply(). A broken connection throws.
	 */
	protected final void sendCommand(String command, Object... args) throws ConnectionLostException {
		// Arguments are joined with single spaces and not quoted, so a path with spaces goes as
		// is.
		StringBuilder line = new StringBuilder(command);
		for (Object arg : args) {
			line.append(' ').append(arg);
		}
		// The password never reaches the log; only the command name is kept.
		log(LogEntry.Type.COMMAND, command.equals("PASS") ? "PASS ******" : line.toString());
		try {
			OutputStream output = getControlSocket().getOutputStream();
			output.write((line + "\r\n").getBytes(charset));
			output.flush();
			// The reply is read before returning, so lastReply always belongs to this command when
			// it comes back.
			receiveReply();
		} catch (IOException e) {
			// Any write or read failure, a malformed reply included, becomes a
			// ConnectionLostException.
			throw connectionError(e);
		}
	}

	protected final FtpReply getLastReply() {
		return lastReply;
	}

	private ConnectionLostException connectionError(IOException e) {
		// handleException runs first; if the connection is closed by then the error reads as
		// disconnected, otherwise newException builds it.
		handleException(e);
		return isClosed() ? reportError(R.string.disconnected) : newException();
	}

	private String readLine(InputStream input) throws IOException {
		// Reads one byte at a time up to LF and keeps no buffer between calls, so nothing past the
		// line is taken and the next reply stays in the socket. End of stream before LF throws
		// EOFException; the trailing CR is removed after decoding.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ((b = input.read()) != '\n') {
			if (b == -1) {
				throw new EOFException();
			}
			bytes.write(b);
		}
		String line = new String(bytes.toByteArray(), charset);
		return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
	}

	private FtpReply receiveReply() throws IOException {
		InputStream input = getControlSocket().getInputStream();
		String line = readLine(input);
		log(LogEntry.Type.REPLY, line);
		// The first line must be three digits followed by nothing, a space or a hyphen; anything
		// else throws ProtocolException, an IOException, so callers treat it as a lost connection.
		if (!line.matches("\\d{3}([ -].*)?")) {
			throw new ProtocolException(line);
		}
		StringBuilder text = new StringBuilder(line);
		// A multi-line reply ("123-") runs until a line starting with the same code and a space.
		if (line.length() > 3 && line.charAt(3) == '-') {
			// Example: "211-Features:" sets end to "211 ", so lines are gathered through "211 End"
			// and joined with "\n". The reply code is then parsed from the first three characters.
			String end = line.substring(0, 3) + " ";
			do {
				line = readLine(input);
				log(LogEntry.Type.REPLY, line);
				text.append('\n').append(line);
			} while (!line.startsWith(end));
		}
		lastReply = new FtpReply(Integer.parseInt(text.substring(0, 3)), text.toString());
		return lastReply;
	}

	private boolean runCommand(String command, Object... args) throws ConnectionLostException {
		// Success here means a category-2 reply.
		return sendCommandFor(2, command, args);
	}

	@Override
	protected void open(Site site) throws ConnectionLostException {
		// An unknown encoding name makes Charset.forName throw an unchecked exception before any
		// connect.
		charset = Charset.forName(site.getCharacterEncoding());
		InetAddress[] addresses;
		try {
			addresses = resolveAddresses();
		} catch (UnknownHostException e) {
			// A failed lookup reports disconnected when the connection was closed meanwhile,
			// otherwise an unresolvable host.
			throw reportError(isClosed() ? R.string.disconnected : R.string.cannot_resolve_hostname);
		}
		// Each resolved address is tried in turn; the last failure ends the connect.
		for (int i = 0; serverAddress == null; i++) {
			// A failed attempt closes its socket and moves to the next address, unless the
			// connection was closed or this was the last address.
			try {
				createControlSocket();
				connectControlSocket(new InetSocketAddress(addresses[i], site.getPort()));
				serverAddress = addresses[i];
			} catch (IOException e) {
				closeControlSocket();
				if (isClosed() || i == addresses.length - 1) {
					throw connectionError(e);
				}
			}
		}
		try {
			// Category-1 greetings are skipped until a final reply arrives; only category 2 lets
			// the session go on.
			while (receiveReply().getCategory() == 1) {
				// 120: the server is ready later
			}
		} catch (IOException e) {
			throw connectionError(e);
		}
		if (lastReply.getCategory() != 2) {
			throw newException();
		}
		// With isAuthFirst the TLS hook runs before FEAT, so the feature list is requested after
		// it; otherwise FEAT goes first.
		if (site.isAuthFirst()) {
			authenticateTls();
		}
		boolean featuresRead = runCommand("FEAT");
		if (featuresRead) {
			checkFeatures(lastReply.getText());
		}
		if (!site.isAuthFirst()) {
			authenticateTls();
		}
		login(site);
		// Some servers answer FEAT only after login.
		if (!featuresRead && runCommand("FEAT")) {
			checkFeatures(lastReply.getText());
		}
		boolean ascii = ClientApplication.getInstance().getSettings().getTransferType().equals(FileUtils.getResString(R.string.transfer_type_ascii));
		runCommand("TYPE", ascii ? "A" : "I");
		// UTF-8 is switched on only when the server offers it and the site's charset is UTF-8.
		if (utf8Supported && charset.name().equals("UTF-8")) {
			runCommand("OPTS", "UTF8", "ON");
		}
		// The && chain sends MODE Z only when the site wants compression and the server offered
		// it; a refusal leaves transfers uncompressed.
		compressing = site.isCompressTransfers() && modeZSupported && runCommand("MODE", "Z");
		// SITE CHMOD (and CHOWN) are offered only when the server's SITE HELP names CHMOD.
		chmodSupported = runCommand("SITE", "HELP") && lastReply.getText().toUpperCase(Locale.US).contains("CHMOD");
		// A failed CWD to the initial directory is ignored; PWD then reports wherever the server
		// left the session.
		if (!site.getInitialDirectory().equals("")) {
			runCommand("CWD", site.getInitialDirectory());
		}
		// "/" stays when PWD fails or its reply holds no quoted path.
		currentDirectory = "/";
		if (runCommand("PWD")) {
			Matcher matcher = PWD_PATTERN.matcher(lastReply.getText());
			if (matcher.find()) {
				currentDirectory = matcher.group(1).replace("\"\"", "\"");
			}
		}
	}

	@Override
	protected void closeConnection() {
		// The data socket is closed before the control socket.
		closeDataSocket();
		closeControlSocket();
	}

	/**
	 * Opens the data connection (passive or active per the site) and sends the transfer command,
	 * preceded by REST when restarting; false when the server refuses.
	 */
	private boolean openDataConnection(String command, String path, long restartOffset) throws ConnectionLostException {
		ServerSocket serverSocket = null;
		try {
			if (getSettings().isPassiveMode()) {
				// The data connection goes to the control connection's server address; only the
				// port is taken from the reply.
				int port;
				if (serverAddress instanceof Inet6Address) {
					// A refused EPSV or PASV, or a reply without a port, returns false before any
					// data socket exists.
					Matcher matcher = EPSV_PATTERN.matcher(runCommand("EPSV") ? lastReply.getText() : "");
					if (!matcher.find()) {
						return false;
					}
					port = Integer.parseInt(matcher.group(2));
				} else {
					Matcher matcher = PASV_PATTERN.matcher(runCommand("PASV") ? lastReply.getText() : "");
					if (!matcher.find()) {
						return false;
					}
					// Only the last two numbers count, e.g. 19,137 gives 19 * 256 + 137 = 5001.
					port = Integer.parseInt(matcher.group(5)) * 256 + Integer.parseInt(matcher.group(6));
				}
				createDataSocket();
				connectDataSocket(new InetSocketAddress(serverAddress, port));
				// The transfer command is sent after the connect; if it is refused the new data
				// socket is closed here.
				if (!sendTransferCommand(command, path, restartOffset)) {
					closeDataSocket();
					return false;
				}
			} else {
				InetAddress localAddress = getControlSocket().getLocalAddress();
				// Port 0 lets the system pick a free port on the control connection's local
				// address; a backlog of one fits the single connection the server makes, and the
				// timeout keeps accept from waiting forever.
				serverSocket = new ServerSocket(0, 1, localAddress);
				serverSocket.setSoTimeout(ClientApplication.getInstance().getSettings().getIoTimeout());
				int port = serverSocket.getLocalPort();
				// Example: local a.b.c.d with port 5001 sends PORT "a,b,c,d,19,137", the port
				// split into high and low byte; an IPv6 address goes as EPRT "|2|address|5001|".
				boolean accepted = localAddress instanceof Inet6Address
						? runCommand("EPRT", "|2|" + localAddress.getHostAddress() + "|" + port + "|")
						: runCommand("PORT", localAddress.getHostAddress().replace('.', ',') + "," + (port >> 8) + "," + (port & 255));
				if (!accepted || !sendTransferCommand(command, path, restartOffset)) {
					return false;
				}
				// accept runs only after the transfer command, since the server connects back only
				// then; a timeout throws and is handled as a lost connection.
				Socket socket = serverSocket.accept();
				socket.setSoTimeout(ClientApplication.getInstance().getSettings().getIoTimeout());
				setDataSocket(socket);
			}
			// Both branches must leave a data socket; if none is there, the plain IOException
			// takes the lost-connection path.
			if (getDataSocket() == null) {
				throw new IOException();
			}
			// Starts TLS at once so that an empty transfer still completes the handshake.
			if (getDataSocket() instanceof SSLSocket) {
				((SSLSocket) getDataSocket()).startHandshake();
			}
			return true;
		} catch (IOException e) {
			closeDataSocket();
			throw connectionError(e);
		} finally {
			// The listening socket is closed on every exit, whether or not a connection was
			// accepted.
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * REST goes right before the transfer command, as servers forget it after any other command.
	 * Uploads append instead where the server refuses REST.
	 */
	private boolean sendTransferCommand(String command, String path, long restartOffset) throws ConnectionLostException {
		// REST must get a category-3 reply. Example: offset 1000 sends "REST 1000"; if refused,
		// RETR returns false, while STOR is sent as APPE so the server appends to the partial
		// file. The transfer command itself must get a category-1 reply.
		if (restartOffset > 0 && !sendCommandFor(3, "REST", restartOffset)) {
			if (!command.equals("STOR")) {
				return false;
			}
			command = "APPE";
		}
		return sendCommandFor(1, command, path);
	}

	/**
	 * Closes the data connection and reads the transfer's final reply.
	 */
	private boolean finishTransfer() throws ConnectionLostException {
		// Closing first ends the data stream on the server's side, which an upload needs before
		// its final reply comes.
		closeDataSocket();
		try {
			receiveReply();
		} catch (IOException e) {
			throw connectionError(e);
		}
		return lastReply.getCategory() == 2;
	}

	/**
	 * Returns false when the callback asks to stop; the callback gets each chunk's byte count.
	 */
	private boolean copyStream(InputStream input, OutputStream output, ProgressCallback callback) throws IOException {
		// A false from the callback stops at once, with that chunk already written to output.
		byte[] buffer = new byte[ClientApplication.getInstance().getSettings().getIoBufferSize()];
		int length;
		while ((length = input.read(buffer)) != -1) {
			output.write(buffer, 0, length);
			if (callback != null && !callback.onProgress(length)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean download(String path, FileOutputStream output, long startOffset, ProgressCallback callback) throws ConnectionLostException {
		// A failed start returns without touching output.
		if (!openDataConnection("RETR", path, startOffset)) {
			return false;
		}
		boolean complete;
		try {
			InputStream input = getDataSocket().getInputStream();
			// With MODE Z on, the data stream is inflated before writing.
			complete = copyStream(compressing ? new InflaterInputStream(input) : input, output, callback);
		} catch (IOException e) {
			// A copy failure is recorded, yet the final reply is still read below, so the control
			// connection stays in step with the server.
			handleException(e);
			complete = false;
		}
		// True only when the copy finished and the final reply is category 2; finishTransfer is
		// called first, so it is never skipped.
		return finishTransfer() && complete;
	}

	@Override
	public boolean upload(FileInputStream input, String path, long startOffset, Long size, Long modified, ProgressCallback callback) throws ConnectionLostException {
		if (!openDataConnection("STOR", path, startOffset)) {
			return false;
		}
		boolean complete;
		try {
			OutputStream output = getDataSocket().getOutputStream();
			if (compressing) {
				// Wrapped only when MODE Z is on; finish() below must then run before the flush.
				output = new DeflaterOutputStream(output);
			}
			// size and modified are not used by this upload.
			complete = copyStream(input, output, callback);
			// finish() writes the last compressed bytes without closing the socket stream, which
			// finishTransfer closes.
			if (compressing) {
				((DeflaterOutputStream) output).finish();
			}
			output.flush();
		} catch (IOException e) {
			handleException(e);
			complete = false;
		}
		return finishTransfer() && complete;
	}

	private boolean sendCommandFor(int category, String command, Object... args) throws ConnectionLostException {
		// A reply outside the wanted category returns false; only a broken connection throws.
		sendCommand(command, args);
		return lastReply.getCategory() == category;
	}

	@Override
	public FtpEntry[] listFiles(String path, EntryFilter filter) throws ConnectionLostException {
		Site site = getSettings();
		// MLSD is used when the server offered MLST and the site does not force LIST; "LIST -a"
		// asks for hidden entries.
		boolean mlsd = mlsdSupported && !site.isForceList();
		if (!openDataConnection(mlsd ? "MLSD" : site.isForceShowHiddenFiles() ? "LIST -a" : "LIST", path, 0)) {
			// null, not an empty array, marks a failed listing.
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		boolean complete;
		try {
			InputStream input = getDataSocket().getInputStream();
			// The whole listing is buffered and parsed only after the transfer ends, because
			// resolving links sends CWD commands on the control connection.
			complete = copyStream(compressing ? new InflaterInputStream(input) : input, bytes, null);
		} catch (IOException e) {
			handleException(e);
			complete = false;
		}
		if (!finishTransfer() || !complete) {
			return null;
		}
		boolean logListing = ClientApplication.getInstance().getSettings().isLogDirectoryListings();
		// The site's time zone applies to LIST dates only; MLSD times are read as UTC.
		TimeZone timeZone = TimeZone.getTimeZone(site.getTimeZone());
		ArrayList<FtpEntry> entries = new ArrayList<>();
		LineReader reader = new LineReader(new String(bytes.toByteArray(), charset));
		String line;
		while ((line = reader.nextLine()) != null) {
			if (logListing) {
				log(LogEntry.Type.DEBUG_RAW, line);
			}
			// A line neither parser recognizes, such as a "total" line, gives null and is skipped,
			// as are "." and "..".
			FtpEntry entry = mlsd ? parseMlsdLine(path, line) : parseListLine(path, line, timeZone);
			if (entry != null && !entry.getName().equals(".") && !entry.getName().equals("..")
					&& (filter == null || filter.accept(entry))) {
				entries.add(entry);
			}
		}
		return entries.toArray(new FtpEntry[entries.size()]);
	}

	/**
	 * A link is a folder link when the server lets the client change into it.
	 */
	private FtpEntry.EntryType linkType(String directory, String name) throws ConnectionLostException {
		// Each link costs a CWD into it and, when that works, another back to currentDirectory.
		if (!runCommand("CWD", FileUtils.joinPath(directory, name))) {
			return FtpEntry.EntryType.FILE_LINK;
		}
		// Going back uses currentDirectory as stored; the reply is not checked.
		runCommand("CWD", currentDirectory);
		return FtpEntry.EntryType.DIRECTORY_LINK;
	}

	private FtpEntry parseMlsdLine(String directory, String line) throws ConnectionLostException {
		// The facts end at the first space; the rest, spaces included, is the name.
		int space = line.indexOf(' ');
		if (space < 0) {
			return null;
		}
		String name = line.substring(space + 1);
		FtpEntry.EntryType type = null;
		Long modified = null;
		Long size = null;
		String owner = null;
		String group = null;
		Integer permissions = null;
		// Example: "type=dir;unix.mode=0755; docs" gives a DIRECTORY named docs with permissions
		// octal 755, which is 493.
		for (String fact : line.substring(0, space).split(";")) {
			int equals = fact.indexOf('=');
			if (equals < 0) {
				continue;
			}
			// Fact names are compared ignoring case; a malformed size, time or mode leaves that
			// field null without dropping the entry.
			String key = fact.substring(0, equals).toLowerCase(Locale.US);
			String value = fact.substring(equals + 1);
			try {
				if (key.equals("type")) {
					String lower = value.toLowerCase(Locale.US);
					// Any type value containing "link" is resolved with linkType.
					type = lower.equals("file") ? FtpEntry.EntryType.FILE : lower.equals("dir") ? FtpEntry.EntryType.DIRECTORY
							: lower.contains("link") ? linkType(directory, name) : null;
				} else if (key.equals("size")) {
					size = Long.valueOf(value);
				} else if (key.equals("modify")) {
					// MLSD times are always UTC.
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
					format.setTimeZone(TimeZone.getTimeZone("UTC"));
					modified = format.parse(value).getTime();
				} else if (key.equals("unix.mode")) {
					// unix.mode is octal text.
					permissions = Integer.parseInt(value, 8);
				} else if (key.equals("unix.owner")) {
					owner = value;
				} else if (key.equals("unix.group")) {
					group = value;
				}
			} catch (NumberFormatException | ParseException ignored) {
			}
		}
		// cdir, pdir and unknown types are left out.
		return type == null ? null : new FtpEntry(type, name, modified, size, owner, group, permissions);
	}

	private FtpEntry parseListLine(String directory, String line, TimeZone timeZone) throws ConnectionLostException {
		Matcher matcher = UNIX_LIST_PATTERN.matcher(line);
		if (matcher.matches()) {
			String name = matcher.group(7);
			FtpEntry.EntryType type;
			// 'd' is a folder, 'l' a link, and every other type letter ('-', 'b', 'c', 'p', 's') a
			// file.
			switch (matcher.group(1).charAt(0)) {
				case 'd':
					type = FtpEntry.EntryType.DIRECTORY;
					break;
				case 'l':
					// "name -> target" keeps only the part before the arrow.
					int arrow = name.indexOf(" -> ");
					if (arrow >= 0) {
						name = name.substring(0, arrow);
					}
					type = linkType(directory, name);
					break;
				default:
					type = FtpEntry.EntryType.FILE;
			}
			// The size must fit a long; owner and group are kept as printed.
			return new FtpEntry(type, name, parseListDate(matcher.group(6), timeZone), Long.valueOf(matcher.group(5)),
					matcher.group(3), matcher.group(4), parsePermissions(matcher.group(2)));
		}
		matcher = DOS_LIST_PATTERN.matcher(line);
		if (matcher.matches()) {
			Long modified = null;
			try {
				// "yy" also takes a four-digit year as is.
				SimpleDateFormat format = new SimpleDateFormat("MM-dd-yy hh:mma", Locale.US);
				format.setTimeZone(timeZone);
				// Runs of spaces are collapsed to fit the format; an unparsable date leaves
				// modified null.
				modified = format.parse(matcher.group(1).replaceAll("\\s+", " ")).getTime();
			} catch (ParseException ignored) {
			}
			// A "<DIR>" entry has no size.
			boolean isDirectory = matcher.group(2).equals("<DIR>");
			return new FtpEntry(isDirectory ? FtpEntry.EntryType.DIRECTORY : FtpEntry.EntryType.FILE, matcher.group(3), modified,
					isDirectory ? null : Long.valueOf(matcher.group(2)), null, null, null);
		}
		return null;
	}

	/**
	 * "MMM d HH:mm" (this year, or last year when that would be in the future) or "MMM d yyyy".
	 */
	private static Long parseListDate(String text, TimeZone timeZone) {
		// Runs of spaces, as around a padded day number, become one.
		String date = text.replaceAll("\\s+", " ");
		try {
			if (date.contains(":")) {
				Calendar now = Calendar.getInstance(timeZone);
				SimpleDateFormat format = new SimpleDateFormat("MMM d HH:mm yyyy", Locale.US);
				format.setTimeZone(timeZone);
				// Example: in current year Y, "Jan 5 12:30" parses in Y; if that is more than a
				// day ahead of now, it is taken from Y - 1.
				Date parsed = format.parse(date + " " + now.get(Calendar.YEAR));
				if (parsed.getTime() > now.getTimeInMillis() + 24L * 3600 * 1000) {
					parsed = format.parse(date + " " + (now.get(Calendar.YEAR) - 1));
				}
				return parsed.getTime();
			}
			SimpleDateFormat format = new SimpleDateFormat("MMM d yyyy", Locale.US);
			format.setTimeZone(timeZone);
			// A ParseException from either form gives null.
			return format.parse(date).getTime();
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * "rwxr-sr-t" style text to mode bits, including setuid, setgid and sticky.
	 */
	private static int parsePermissions(String rights) {
		int mode = 0;
		// Example "rwxr-sr-t": the letters give 0755, the s in the group execute place adds setgid
		// and the t in the other execute place adds sticky, so the result is octal 03755.
		// Lowercase s and t also set execute; uppercase S and T set only the special bit.
		for (int i = 0; i < 9; i++) {
			char c = rights.charAt(i);
			if (c != '-' && c != 'S' && c != 'T') {
				mode |= 1 << (8 - i);
			}
			if (i % 3 == 2 && (c == 's' || c == 'S' || c == 't' || c == 'T')) {
				// Place 2 maps to setuid 04000, place 5 to setgid 02000, place 8 to sticky 01000.
				mode |= 1 << (11 - i / 3);
			}
		}
		return mode;
	}

	@Override
	public String getCurrentDirectory() {
		return currentDirectory;
	}

	@Override
	public boolean changeDirectory(String path) throws ConnectionLostException {
		// currentDirectory keeps the path as given, not as the server would report it, so later
		// linkType calls return to that text.
		if (!runCommand("CWD", path)) {
			return false;
		}
		currentDirectory = path;
		return true;
	}

	@Override
	public boolean makeDirectory(String path) throws ConnectionLostException {
		return runCommand("MKD", path);
	}

	@Override
	public boolean removeDirectory(String path) throws ConnectionLostException {
		return runCommand("RMD", path);
	}

	@Override
	public boolean deleteFile(String path) throws ConnectionLostException {
		return runCommand("DELE", path);
	}

	@Override
	public boolean move(String fromPath, String toPath) throws ConnectionLostException {
		// RNFR must get a category-3 reply before RNTO is sent; after a refused RNFR nothing more
		// goes out.
		return sendCommandFor(3, "RNFR", fromPath) && runCommand("RNTO", toPath);
	}

	@Override
	public boolean moveDirectory(String path, String name) throws ConnectionLostException {
		return move(path, name);
	}

	@Override
	public boolean supportsModifiedTime() {
		return mfmtSupported;
	}

	@Override
	public boolean setFileModifiedTime(String path, long pos) throws ConnectionLostException {
		// MFMT takes the time as UTC "yyyyMMddHHmmss" before the path.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return runCommand("MFMT", format.format(new Date(pos)), path);
	}

	@Override
	public boolean setDirectoryModifiedTime(String path, long timestamp) throws ConnectionLostException {
		return setFileModifiedTime(path, timestamp);
	}

	@Override
	public boolean supportsCommands() {
		return true;
	}

	@Override
	public String sendRawCommand(String path) throws ConnectionLostException {
		// The whole text goes as one command without arguments; the full reply text, every line of
		// a multi-line reply included, is returned.
		sendCommand(path);
		return lastReply.getText();
	}

	@Override
	public boolean supportsPermissions() {
		return chmodSupported;
	}

	@Override
	public boolean setPermissions(String path, int perms) throws ConnectionLostException {
		// The mode goes as octal text, e.g. 493 becomes "755".
		return runCommand("SITE CHMOD", Integer.toOctalString(perms), path);
	}

	@Override
	public boolean setOwner(String path, String owner, String group) throws ConnectionLostException {
		// CHGRP is skipped for an empty group and never sent when CHOWN fails.
		return runCommand("SITE CHOWN", owner, path) && (group.equals("") || runCommand("SITE CHGRP", group, path));
	}
}
