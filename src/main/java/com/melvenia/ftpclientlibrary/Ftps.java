/*
 * Implicit-TLS FTP client: the control socket is wrapped in TLS as soon as it connects, before any
 * command, and data sockets are wrapped too when the inherited protection setting asks for it.
 * Each data address registered in the session cache is kept in dataAddress, so closeDataSocket can
 * remove it.
 */
package com.melvenia.ftpclientlibrary;

import android.support.annotation.Nullable;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class Ftps extends FtpSecure {

	private Socket controlSocket;
	private InetSocketAddress dataAddress;
	private Socket dataSocket;

	protected void closeControlSocket() {
		closeSocket(controlSocket);
	}

	protected void closeDataSocket() {
		// remove data socket address from session cache
		if (dataAddress != null) {
			// Removed before closing and then cleared, so a repeated close does not remove it
			// again.
			removeFromSessionCache(dataAddress);
			dataAddress = null;
		}

		closeSocket(dataSocket);
	}

	protected void connectControlSocket(InetSocketAddress address) throws IOException {
		// Needs createControlSocket to have run first; the plain socket is connected and then
		// replaced by its TLS wrapper.
		connectSocket(controlSocket, address);

		// we now have a secure control socket
		controlSocket = createSSLSocket(controlSocket);
	}

	protected void connectDataSocket(InetSocketAddress address) throws IOException {
		connectSocket(dataSocket, address);

		// add data socket address to session cache
		if (getUseSecureDataChannel()) {
			// Registered before wrapping, using the connected peer's address and port.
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

	protected Socket getControlSocket() {
		return controlSocket;
	}

	protected Socket getDataSocket() {
		return dataSocket;
	}
}
