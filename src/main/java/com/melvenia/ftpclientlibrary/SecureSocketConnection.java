/*
 * Supplies TLS sockets to SecureFtpConnection. The control socket is connected plainly and then
 * wrapped. On a protected data channel, each data socket's remote address is recorded and the
 * control session is cached under it before wrapping, and that entry is removed when the data
 * socket closes.
 */
package com.melvenia.ftpclientlibrary;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

final class SecureSocketConnection extends SecureFtpConnection {
	private Socket controlSocket;
	private Socket dataSocket;
	private InetSocketAddress remoteAddress;

	@Override
	protected void connectControlSocket(InetSocketAddress address) throws IOException {
		connectSocket(controlSocket,address);
		controlSocket=startSsl(controlSocket);
	}

	@Override
	protected void setDataSocket(Socket socket) throws IOException {
		// A null socket clears the data socket without touching the cache.
		if (socket==null) {
			dataSocket=null;
		} else {
			if (isDataChannelSecure()) {
				remoteAddress = getRemoteAddress(socket);
				cacheSession(remoteAddress);
			}
			dataSocket = maybeStartSsl(socket);
		}
	}

	@Override
	protected void connectDataSocket(InetSocketAddress address) throws IOException {
		connectSocket(dataSocket,address);
		if (isDataChannelSecure()) {
			remoteAddress=getRemoteAddress(dataSocket);
			cacheSession(remoteAddress);
			dataSocket=startSsl(dataSocket);
		}
	}

	@Override
	protected void closeControlSocket() {
		closeSocket(controlSocket);
	}

	@Override
	protected void closeDataSocket() {
		// The cache entry is removed once per data connection, and the address is cleared so a
		// second close skips it.
		if (remoteAddress!=null) {
			removeCachedSession(remoteAddress);
			remoteAddress=null;
		}
		closeSocket(dataSocket);
	}

	@Override
	protected void createControlSocket() {
		controlSocket=new Socket();
	}

	@Override
	protected void createDataSocket() {
		dataSocket=new Socket();
	}

	@Override
	protected Socket getControlSocket() {
		return controlSocket;
	}

	@Override
	protected Socket getDataSocket() {
		return dataSocket;
	}
}
