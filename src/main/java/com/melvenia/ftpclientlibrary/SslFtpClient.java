/*
 * FTP connection over plain sockets that upgrades to TLS explicitly: the feature text is scanned
 * for AUTH mechanisms, authenticateTls sends AUTH and wraps the control socket, and data sockets
 * are wrapped when the data channel is secure. Before a secure data socket is wrapped its remote
 * address is saved and a session is cached for it; closing the data socket removes that session.
 */
package com.melvenia.ftpclientlibrary;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Pattern;

final class SslFtpClient extends SecureFtpConnection {

	/**
	 * Matches an AUTH feature line whose mechanism list has TLS first or after a semicolon,
	 * followed by a semicolon or whitespace, as in an AUTH SSL;TLS line.
	 */
	private static final Pattern TLS_AUTH_PATTERN = Pattern.compile("\n AUTH (TLS|.*?;TLS)(;|\\s)", Pattern.CASE_INSENSITIVE);
	private static final Pattern SSL_AUTH_PATTERN = Pattern.compile("\n AUTH (SSL|.*?;SSL)(;|\\s)", Pattern.CASE_INSENSITIVE);
	
	private Socket controlSocket;
	private Socket dataSocket;
	
	private boolean tlsRequired;
	private boolean sslRequired;
	
	private InetSocketAddress savedAddress;
	
	@Override
	protected void connectControlSocket(InetSocketAddress address) throws IOException {
		connectSocket(controlSocket, address);
	}

	@Override
	protected void setDataSocket(final Socket socket) throws IOException {
		if (socket == null) {
			dataSocket = null;
		} else {
			if (isDataChannelSecure()) {
				// Saved so closeDataSocket can drop the session cached for this address.
				savedAddress = getRemoteAddress(socket);
				cacheSession(savedAddress);
			}
			dataSocket = maybeStartSsl(socket);
		}
	}
	
	@Override
	protected void connectDataSocket(InetSocketAddress address) throws IOException {
		connectSocket(dataSocket, address);
		if (isDataChannelSecure()) {
			savedAddress = getRemoteAddress(dataSocket);
			cacheSession(savedAddress);
			dataSocket = startSsl(dataSocket);
		}
	}
	
	@Override
	protected void checkFeatures(final String text) {
		super.checkFeatures(text);

		tlsRequired = TLS_AUTH_PATTERN.matcher(text).find();
		sslRequired = SSL_AUTH_PATTERN.matcher(text).find();
	}

	@Override
	protected void closeControlSocket() {
		closeSocket(controlSocket);
	}

	@Override
	protected void closeDataSocket() {
		// The cached session is dropped before the socket closes, and the saved address is cleared
		// so it is removed only once.
		if (savedAddress != null) {
			removeCachedSession(savedAddress);
			savedAddress = null;
		}
		closeSocket(dataSocket);
	}

	@Override
	protected void createControlSocket() {
		controlSocket = new Socket();
	}

	@Override
	protected void createDataSocket() {
		dataSocket = new Socket();
	}
	
	@Override
	public Socket getControlSocket() {
		return controlSocket;
	}
	
	@Override
	public Socket getDataSocket() {
		return dataSocket;
	}
	
	@Override
	protected void authenticateTls() throws ConnectionLostException {
		// Advertised mechanisms are tried TLS before SSL; with none advertised both are tried in
		// that order; a reply category other than 2 counts as refusal.
		if (tlsRequired || sslRequired) {
			if (tlsRequired) {
				sendCommand("AUTH", "TLS");
				if (getLastReply().getCategory() != 2) {
					if (!sslRequired) {
						throw reportError(R.string.auth_not_supported);
					}
					sendCommand("AUTH", "SSL");
					if (getLastReply().getCategory() != 2) {
						throw reportError(R.string.auth_not_supported);
					}
				}
			} else {
				sendCommand("AUTH", "SSL");
				if (getLastReply().getCategory() != 2) {
					throw reportError(R.string.auth_not_supported);
				}
			}
		} else {
			sendCommand("AUTH", "TLS");
			if (getLastReply().getCategory() != 2) {
				sendCommand("AUTH", "SSL");
				if (getLastReply().getCategory() != 2) {
					throw reportError(R.string.auth_not_supported);
				}
			}
		}
		
		try {
			// Only reached after an accepted AUTH; an I/O failure during the upgrade is reported
			// as io_error.
			controlSocket = startSsl(controlSocket);
		} catch (IOException e) {
			throw reportError(R.string.io_error);
		}
	}
}
