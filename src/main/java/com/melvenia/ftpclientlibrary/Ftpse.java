/*
 * Explicit-TLS FTP client: the control connection starts plain and is switched to TLS in prelogin
 * after an AUTH command succeeds. parseFeatOutput records whether the server's FEAT reply lists
 * AUTH TLS or AUTH SSL, which sets the order in which prelogin tries them. Data sockets, the
 * session cache and dataAddress are handled as in the implicit client.
 */
package com.melvenia.ftpclientlibrary;

import android.support.annotation.Nullable;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Pattern;

public final class Ftpse extends FtpSecure {

	/**
	 * Matches an indented FEAT line that lists TLS as the first or a later semicolon-separated
	 * AUTH mechanism; for example, the line AUTH TLS;SSL matches because TLS is followed by a
	 * semicolon.
	 */
	private static final Pattern AUTH_TLS_PATTERN = Pattern.compile("\n AUTH (TLS|.*?;TLS)(;|\\s)", Pattern.CASE_INSENSITIVE);
	/**
	 * Same rule for SSL: the line AUTH TLS;SSL matches through the lazy .*?;SSL branch followed by
	 * the line break.
	 */
	private static final Pattern AUTH_SSL_PATTERN = Pattern.compile("\n AUTH (SSL|.*?;SSL)(;|\\s)", Pattern.CASE_INSENSITIVE);

	private Socket controlSocket;
	private InetSocketAddress dataAddress;
	private Socket dataSocket;
	private boolean supportsAuthSsl;
	private boolean supportsAuthTls;

	protected void closeControlSocket() {
		closeSocket(controlSocket);
	}

	protected void closeDataSocket() {
		// remove data socket address from session cache
		if (dataAddress != null) {
			removeFromSessionCache(dataAddress);
			dataAddress = null;
		}

		closeSocket(dataSocket);
	}

	protected void connectControlSocket(InetSocketAddress address) throws IOException {
		// Connects plain; the TLS wrapper is added later in prelogin.
		connectSocket(controlSocket, address);
	}

	protected void connectDataSocket(InetSocketAddress address) throws IOException {
		connectSocket(dataSocket, address);

		// add data socket address to session cache
		if (getUseSecureDataChannel()) {
			dataAddress = new InetSocketAddress(dataSocket.getInetAddress(), dataSocket.getPort());
			addToSessionCache(dataAddress);
			dataSocket = createSSLSocket(dataSocket);
		}
	}

	protected void createControlSocket() throws IOException {
		controlSocket = new Socket();
	}

	protected void createDataSocket() throws IOException {
		dataSocket = new Socket();
	}

	protected void dataConnectionAccepted(@Nullable Socket socket) {
		if (socket == null)
			dataSocket = null;
		else {
			// add socket address to session cache
			if (getUseSecureDataChannel()) {
				dataAddress = new InetSocketAddress(socket.getInetAddress(), socket.getPort());
				addToSessionCache(dataAddress);
			}

			dataSocket = selectDataSocket(socket);
		}
	}

	@Override
	public Socket getDataSocket() {
		return dataSocket;
	}

	@Override
	public Socket getControlSocket() {
		return controlSocket;
	}

	@Override
	protected void parseFeatOutput(String output) {
		super.parseFeatOutput(output);

		// Both flags are recomputed from each FEAT output.
		supportsAuthTls = AUTH_TLS_PATTERN.matcher(output).find();
		supportsAuthSsl = AUTH_SSL_PATTERN.matcher(output).find();
	}

	@Override
	protected void prelogin() throws ClientException {
		// send AUTH command
		if (supportsAuthTls || supportsAuthSsl) {
			if (supportsAuthTls) {
				sendCommand("AUTH", "TLS");
				if (receiveReply().getStatus() != 2) {
					if (supportsAuthSsl) {
						sendCommand("AUTH", "SSL");
						if (receiveReply().getStatus() != 2)
							throw exception(R.string.auth_not_supported);
					} else
						throw exception(R.string.auth_not_supported);
				}
			} else {
				sendCommand("AUTH", "SSL");
				if (receiveReply().getStatus() != 2)
					throw exception(R.string.auth_not_supported);
			}
		} else {
			sendCommand("AUTH", "TLS");
			if (receiveReply().getStatus() != 2) {
				sendCommand("AUTH", "SSL");
				if (receiveReply().getStatus() != 2)
					throw exception(R.string.auth_not_supported);
			}
		}

		// we now have a secure control socket
		try {
			// The plain control socket is replaced by its TLS wrapper only after the server
			// accepts AUTH; a wrapping failure is reported as an I/O error.
			controlSocket = createSSLSocket(controlSocket);
		} catch (IOException e) {
			throw exception(R.string.io_error);
		}
	}
}
