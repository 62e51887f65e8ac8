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
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

public final class SmbClient extends RemoteClient {

	/**
	 * Set by open and shared by every SmbFile this client creates.
	 */
	private NtlmPasswordAuthentication auth;
	/**
	 * Uses the resolved IP address rather than the host name; request paths are resolved relative
	 * to it.
	 */
	private String baseUrl;
	/**
	 * Starts as / or the normalized configured directory; changeDirectory replaces it with the
	 * name exactly as passed.
	 */
	private String currentDirectory;
	
	private void showSmbError(SmbException ex) {
		// Logs the server's NT status as a reply line instead of the exception text.
		log(LogEntry.Type.REPLY, ntStatusMessage(ex.getNtStatus()));
	}

	// Returns false when reading fails or the callback asks to stop
	private boolean copyStream(InputStream is, OutputStream os, ProgressCallback callback) {
		
		// The buffer size comes from the app settings and is read again on each transfer.
		byte[] buffer = new byte[ClientApplication.getInstance().getSettings().getIoBufferSize()];
		
		try {
		
			int len;
			
			// The loop stops at end of stream. The callback gets the byte count of each chunk:
			// with an 8192-byte buffer, a 10000-byte file reports 8192 and then 1808. Returning
			// false aborts after that chunk has been written.
			while ((len = is.read(buffer)) > 0) {
				os.write(buffer, 0, len);
				if (!callback.onProgress(len))
					return false;
			}
			
		} catch(IOException err) {
			// Read or write errors go to the shared handler and end the copy as a failure.
			handleException(err);
			return false;
		}
		
		return true;
	}
	
	// Maps NT status codes to readable messages
	private static String ntStatusMessage(int code) {
		
		// Known NT status codes map to localized strings. Any other code falls back to the error_x
		// message formatted with the number itself.
		switch (code) {
		case -1073741790:
			return FileUtils.getResString(R.string.access_denied);
		case -1073741819:
			return FileUtils.getResString(R.string.access_violation);
		case -1073741738:
			return FileUtils.getResString(R.string.delete_pending);
		case -1073741635:
			return FileUtils.getResString(R.string.duplicate_name);
		case -1073741638:
			return FileUtils.getResString(R.string.file_is_a_directory);
		case -1073741670:
			return FileUtils.getResString(R.string.insufficient_resources);
		case -1073741715:
			return FileUtils.getResString(R.string.logon_failure);
		case -1073741772:
			return FileUtils.getResString(R.string.object_name_not_found);
		case -1073741771:
			return FileUtils.getResString(R.string.object_name_collision);
		case -1073741766:
			return FileUtils.getResString(R.string.object_path_not_found);
		case 0:
			return FileUtils.getResString(R.string.ok);
		case -1073741822:
			return FileUtils.getResString(R.string.not_implemented);
		case -1073741823:
			return FileUtils.getResString(R.string.unsuccessful);
		case -1073741620:
			return FileUtils.getResString(R.string.bad_network_name);
		case -1073741535:
			return FileUtils.getResString(R.string.cannot_delete);
		case -1073741710:
			return FileUtils.getResString(R.string.account_disabled);
		case -1073741260:
			return FileUtils.getResString(R.string.account_locked_out);
		case -1073741714:
			return FileUtils.getResString(R.string.account_restriction);
		case -1073741534:
			return FileUtils.getResString(R.string.invalid_computer_name);
		case -1073741713:
			return FileUtils.getResString(R.string.invalid_logon_hours);
		case -1073741477:
			return FileUtils.getResString(R.string.logon_type_not_granted);
		case -1073741711:
			return FileUtils.getResString(R.string.password_expired);
		case -1073741276:
			return FileUtils.getResString(R.string.password_must_change);
		}
		
		return FileUtils.getString2(R.string.error_x, new Object[] { code });
	}
	
	private void logCommand(String command) {
		log(LogEntry.Type.COMMAND, command);
	}

	private void showGenericError() {
		logResource(LogEntry.Type.REPLY, R.string.error);
	}
	
	@Override
	public void closeConnection() {
		;
	}

	@Override
	public boolean upload(FileInputStream is, String remoteName, long offset, Long size, Long modified, ProgressCallback callback) {
		
		// A positive offset opens the remote file in append mode and adds the offset to the log
		// line: offset 4096 logs "put name 4096". Offset 0 overwrites the file.
		boolean append = offset > 0;
		
		logCommand("put " + remoteName + (append ? " " + offset : ""));
		
		OutputStream os;
		
		try {
			// Opening the stream contacts the server, so host, URL and SMB errors are reported
			// here before any data moves.
			os = new SmbFileOutputStream(new SmbFile(baseUrl, remoteName, auth), append);
		} catch (UnknownHostException e) {
			logError(R.string.unknown_host);
			return false;
		} catch (MalformedURLException e) {
			logError(R.string.io_error);
			return false;
		} catch (SmbException e) {
			showSmbError((SmbException)e);
			return false;
		}
		
		// The remote stream is closed even when the copy fails or is aborted. A close error is
		// ignored and does not change the result.
		try {
			if (!copyStream(is, os, callback))
				return false;

			logResource(LogEntry.Type.REPLY, R.string.ok);
			
		} finally {
			try {
				os.close();
			} catch(IOException err) {
				;
			}
		}

		return true;
	}

	@Override
	public boolean setDirectoryModifiedTime(String remoteName, long offset) {
		// Delegates to setFileModifiedTime, which issues the setLastModified command with the given value.
		return setFileModifiedTime(remoteName, offset);
	}

	@Override
	public boolean download(String remoteName, FileOutputStream os, long seekTo, ProgressCallback callback) {
		
		logCommand("get " +  remoteName + (seekTo > 0 ? " (offset=" + seekTo + ")" : ""));

		InputStream is;
		
		try {
			is = new SmbFileInputStream(new SmbFile(baseUrl, remoteName, auth));
			
			// Resuming skips the first seekTo bytes of the remote file before copying.
			if (seekTo > 0)
				is.skip(seekTo);

		} catch (MalformedURLException e) {
			logError(R.string.malformed_url);
			return false;
		} catch (SmbException e) {
			showSmbError((SmbException)e);
			return false;
		} catch (UnknownHostException e) {
			logError(R.string.unknown_host);
			return false;
		} catch (IOException e) {
			logError(R.string.io_error);
			return false;
		}
		
		try {
		
			if (!copyStream(is, os, callback))
				return false;
			
		} finally {
			// Closing the remote stream runs whatever the copy result, and its errors are ignored.
			// The local FileOutputStream is not closed here.
			try {
				is.close();
			} catch(IOException err) {
				;
			}
		}
		
		return true;
	}
	
	@Override
	public FtpEntry[] listFiles(String directory, EntryFilter filter) {

		logCommand("listFiles " + directory);
		
		SmbFile parent;
		
		try {
			// The trailing slash makes jcifs treat the URL as a directory, which listing requires.
			parent = new SmbFile(baseUrl, FileUtils.addTrailingSlash(directory), auth);
		} catch (MalformedURLException e) {
			logError(R.string.io_error);
			return null;
		}

		SmbFile[] files;

		try {
			// An SMB error from the listing returns null for the whole call, not an empty array.
			files = parent.listFiles();
		} catch (SmbException e) {
			showSmbError((SmbException)e);
			return null;
		}
		
		ArrayList<FtpEntry> list = new ArrayList<FtpEntry>();
		
		for (SmbFile f : files) {
            try {
				String name = f.getName();
				
				// jcifs returns directory names with a trailing slash, so "docs/" is trimmed to
				// "docs".
				if (name.endsWith("/"))
					name = name.substring(0, name.length() - 1);
				
				FtpEntry e = new FtpEntry(
						f.isDirectory() ? FtpEntry.EntryType.DIRECTORY : FtpEntry.EntryType.FILE,
						name, f.lastModified(), f.length(),
						null, null, null);
				
				// A null filter keeps every entry. An SMB error on any single entry returns null
				// for the whole listing.
				if (filter == null || filter.accept(e))
					list.add(e);
			} catch (SmbException e1) {
				showSmbError((SmbException)e1);
				return null;
			}
		}

		return list.toArray(new FtpEntry[list.size()]);
	}

	@Override
	public void open(Site settings) throws ConnectionLostException {

		InetAddress host;
		
		try {
			// Only the first resolved address is used. On a lookup failure, the message depends on
			// whether the client was closed meanwhile.
			InetAddress[] addresses = resolveAddresses();
			host = addresses[0];
		} catch (UnknownHostException e) {
			if (isClosed()) {
				throw reportError(R.string.disconnected);
			} else {
				throw reportError(R.string.cannot_resolve_hostname);
			}
		}
		
		// An empty username logs on as guest; the domain and password are passed as set.
		String username = settings.getUsername().equals("") ? "guest" : settings.getUsername();
		auth = new NtlmPasswordAuthentication(settings.getDomain(), username, settings.getPassword());
		
		baseUrl = "smb://" + host.getHostAddress() + ":" + settings.getPort();
		
		// An empty remote directory means the root, /.
		if (settings.getRemoteDirectory().equals(""))
			currentDirectory = "/";
		else
			currentDirectory = FileUtils.normalizePath(settings.getRemoteDirectory());
	}

	@Override
	public boolean changeDirectory(String name) {
		
		boolean success = false;
		
		logCommand("cd " + name);
		
		try {
			// The name is resolved against the base URL only; currentDirectory plays no part here.
			SmbFile folder = new SmbFile(baseUrl, name, auth);
			// If isDirectory is false, a generic error is logged and currentDirectory stays
			// unchanged.
			if (folder.isDirectory()) {
				currentDirectory = name;
				success = true;
			} else {
				showGenericError();
			}
		} catch (MalformedURLException e) {
			logError(R.string.malformed_url);
		} catch (SmbException e) {
			showSmbError((SmbException)e);
		}
		
		return success;
	}

	@Override
	public boolean setFileModifiedTime(String name, long timestamp) {
		
		boolean success = false;
		
		logCommand("setLastModified " + name + " " + timestamp);
		
		try {
			// Unlike most methods here, an SMB failure is logged as a plain I/O error without its
			// NT status.
			new SmbFile(baseUrl, name, auth).setLastModified(timestamp);
			success = true;
		} catch (SmbException e) {
			logError(R.string.io_error);
		} catch (MalformedURLException e) {
			logError(R.string.malformed_url);
		}
		
		return success;
	}

	@Override
	public boolean move(String source, String dest) {
		// Files and directories are both renamed through the same rename call.
		return moveDirectory(source, dest);
	}

	@Override
	public boolean moveDirectory(String source, String dest) {
		
		boolean success = false;
		
		logCommand("rename " + source + " " + dest);
		
		try {
			SmbFile src = new SmbFile(baseUrl, source, auth);
			SmbFile dst = new SmbFile(baseUrl, dest, auth);
			
			// Both paths are resolved against the same base URL and credential.
			src.renameTo(dst);

			success = true;
		} catch (SmbException e) {
			showSmbError((SmbException)e);
		} catch (MalformedURLException e) {
			logError(R.string.malformed_url);
		}
		
		return success;
	}

	@Override
	public boolean supportsModifiedTime() {
		return true;
	}

	@Override
	public String getCurrentDirectory() {
		return currentDirectory;
	}

	@Override
	public boolean makeDirectory(String name) {
		
		boolean success = false;
		
		logCommand("mkdir " + name);
		
		try {
			new SmbFile(baseUrl, name, auth).mkdir();
			success = true;
		} catch (SmbException e) {
			showSmbError((SmbException)e);
		} catch (MalformedURLException e) {
			logError(R.string.malformed_url);
		}
		
		return success;
	}

	@Override
	public boolean removeDirectory(String name) {
		
		boolean success = false;
		
		logCommand("delete " + name);
		
		try {
			// A trailing slash is added here. deleteFile passes the name unchanged.
			new SmbFile(baseUrl, FileUtils.addTrailingSlash(name), auth).delete();
			success = true;
		} catch (SmbException e) {
			showSmbError((SmbException)e);
		} catch (MalformedURLException e) {
			logError(R.string.malformed_url);
		}
		
		return success;
	}

	@Override
	public boolean deleteFile(String name) {
		
		boolean success = false;
		
		logCommand("delete " + name);
		
		try {
			new SmbFile(baseUrl, name, auth).delete();
			success = true;
		} catch (SmbException e) {
			showSmbError((SmbException)e);
		} catch (MalformedURLException e) {
			logError(R.string.malformed_url);
		}
		
		return success;
	}
}
