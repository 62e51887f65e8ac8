/*
 * Supplies unencrypted control and data sockets to FtpConnection, keeping one of each in fields
 * that the create methods replace and the connect, close and get methods read. A create call must
 * come before the matching connect, which works on whatever socket the field holds.
 */
package com.melvenia.ftpclientlibrary;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

final class PlainDataConnection extends FtpConnection {
	private Socket controlSocket;
	private Socket dataSocket;

	@Override
	protected void connectControlSocket(InetSocketAddress address) throws IOException {
		connectSocket(controlSocket, address);
	}

	@Override
	protected void setDataSocket(Socket socket) {
		dataSocket=socket;
	}

	@Override
	protected void connectDataSocket(InetSocketAddress address) throws IOException {
		connectSocket(dataSocket, address);
	}

	@Override
	protected void closeControlSocket() {
		closeSocket(controlSocket);
	}

	@Override
	protected void closeDataSocket() {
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
