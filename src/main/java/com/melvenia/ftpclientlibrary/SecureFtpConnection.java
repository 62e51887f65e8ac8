/*
 * Adds TLS to FtpConnection for subclasses that own the sockets. A certificate is accepted by
 * validity and host-name checks, by a stored SHA-1 fingerprint, or by asking the user through a
 * dialog while the connecting thread blocks. After login, data channel protection is negotiated
 * with PBSZ and PROT, and the result decides whether maybeStartSsl wraps data sockets. The control
 * connection's TLS session can be registered in, and later removed from, the platform session
 * cache under the data channel's address through reflection.
 */
package com.melvenia.ftpclientlibrary;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;

abstract class SecureFtpConnection extends FtpConnection {
	private boolean sslApproved;
	/**
	 * Marks a disconnect made from inside a certificate check, so closeConnection moves socket
	 * closing to another thread.
	 */
	private boolean refusedInHandshake;
	/**
	 * True once the server accepted PROT P; maybeStartSsl and isDataChannelSecure read it.
	 */
	private boolean secureDataChannel;

	private final SecureSocketFactory sslSocketFactory=new SecureSocketFactory(this);

	private boolean checkCertificateChain(X509Certificate[] chain) {
		try {
			for (X509Certificate cert: chain) {
				cert.checkValidity();
			}
		} catch (CertificateException e) {
			return false;
		}

		try {
			// The host name is matched against the leaf certificate, the first in the chain.
			new BrowserCompatHostnameVerifier().verify(getSettings().getHost(), chain[0]);
		} catch (SSLException e) {
			return false;
		}

		return true;
	}

	static InetSocketAddress getRemoteAddress(Socket socket) throws IOException {
		InetAddress host=socket.getInetAddress();
		int port=socket.getPort();
		// An unconnected socket reports a null address or port 0, either of which ends the call
		// with an IOException.
		if (host==null || port==0) {
			throw new IOException();
		}
		return new InetSocketAddress(host,port);
	}

	void verifyCertificate(X509Certificate[] chain, boolean hostnameChecked) throws CertificateException {
		// Fast path: a checked host name, the setting enabled and a passing chain check accept
		// without asking.
		if (hostnameChecked && ClientApplication.getInstance().getSettings().isAcceptValidAndTrustedCertificates() && checkCertificateChain(chain)) return;

		String newFingerprint = CryptoUtil.digestToHex(chain[0].getEncoded(), "SHA-1", ":");
		if (newFingerprint == null) newFingerprint = "";

		// Stored fingerprints are keyed by host and port; a case-insensitive match accepts at
		// once, and null here means none is stored.
		String knownFingerprint = ClientApplication.getInstance().getStore().getFingerprint(getSettings().getHost(), getSettings().getPort());
		if (newFingerprint.equalsIgnoreCase(knownFingerprint)) return;

		DialogController session = getSession();
		// Without a session no dialog can be shown, so the certificate is refused.
		if (session==null) throw new CertificateException();

		// ask the user and block until the dialog reports a decision
		createLatch();
		// The latch is made before the dialog is added so an early decision cannot release a latch
		// that does not exist yet, and the flag is reset so an earlier acceptance does not carry
		// over.
		sslApproved=false;
		session.addDialog(new CertificateDialog(chain, hostnameChecked, knownFingerprint != null, new CertificateDialog.CertificateDecision() {
			@Override
			public void decide(boolean accept) {
				sslApproved=accept;
				releaseLatch();
			}
		}));

		awaitReady();
		// A refusal sets the handshake flag before disconnecting, so closeConnection closes the
		// sockets off this thread.
		if (!sslApproved) {
			refusedInHandshake=true;
			disconnect();
			throw new CertificateException();
		}

		ClientApplication.getInstance().getStore().beginTransaction();
		try {
			// The first acceptance for this host and port inserts the fingerprint; a changed
			// certificate replaces it, both inside one store transaction.
			if (knownFingerprint==null) {
				ClientApplication.getInstance().getStore().insertFingerprint(getSettings().getHost(), getSettings().getPort(), newFingerprint);
			} else {
				ClientApplication.getInstance().getStore().updateFingerprint(getSettings().getHost(), getSettings().getPort(), newFingerprint);
			}
			ClientApplication.getInstance().getStore().setTransactionSuccessful();
		} finally {
			ClientApplication.getInstance().getStore().endTransaction();
		}
	}

	@Override protected void login(Site site) throws ConnectionLostException {
		Site.SecurityMode security=site.getSecurity();

		super.login(site);

		// Each branch treats category 2, a 2xx reply, as success, and sends PBSZ 0 before PROT.
		switch (security) {
			case PREFER_SECURE:
				sendCommand("PBSZ",new Object[]{"0"});
				if (getLastReply().getCategory()==2) {
					sendCommand("PROT",new Object[]{"P"});
					if (getLastReply().getCategory()==2) {
						secureDataChannel=true;
					}
				}
				break;
			// Asks for a clear data channel first and falls back to PROT P only when the server
			// refuses it.
			case PREFER_INSECURE:
				sendCommand("PBSZ",new Object[]{"0"});
				if (getLastReply().getCategory()==2) {
					sendCommand("PROT",new Object[]{"C"});
					if (getLastReply().getCategory()==2) {
						break;
					}
					sendCommand("PROT",new Object[]{"P"});
					if (getLastReply().getCategory()==2) {
						secureDataChannel=true;
					}
				}
				break;
			case REQUIRE_SECURE:
				sendCommand("PBSZ",new Object[]{"0"});
				if (getLastReply().getCategory()!=2) {
					throw reportError(R.string.cannot_pbsz);
				}
				sendCommand("PROT",new Object[]{"P"});
				if (getLastReply().getCategory()==2) {
					secureDataChannel=true;
				} else {
					throw reportError(R.string.cannot_set_data_channel_protection);
				}
				break;
		}
	}

	final SSLSocket startSsl(Socket socket) throws IOException {
		SSLSocket sslSocket=sslSocketFactory.wrapClientSocket(socket);
		sslSocket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
			@Override public void handshakeCompleted(HandshakeCompletedEvent event) {
				if (ClientApplication.getInstance().getSettings().isLogDebugMessages()) {
					log(LogEntry.Type.DEBUG,FileUtils.getString2(R.string.protocol_s,new Object[]{event.getSession().getProtocol()}));
					log(LogEntry.Type.DEBUG,FileUtils.getString2(R.string.cipher_suite_s,new Object[]{event.getSession().getCipherSuite()}));
				}
			}
		});
		return sslSocket;
	}

	void cacheSession(InetSocketAddress remoteAddress) {
		SSLSession session=((SSLSocket) getControlSocket()).getSession();

		// registers the control connection's session under the data channel's host and port
		// so the data connection can reuse it

		SSLSessionContext sessionContext=session.getSessionContext();
		Class sessionContextClass=sessionContext.getClass();
		try {
			// If the session class has a delegate field, the object inside it is stored instead;
			// when the field is absent the exception is ignored and the session is used as it is.
			Field delegate=Class.forName(session.getClass().getName()).getDeclaredField("delegate");
			delegate.setAccessible(true);
			session=(SSLSession) delegate.get(session);
		} catch (Exception ignored) {
		}
		try {
			// The key is the session context's nested HostAndPort type, built from the data
			// address's host name and port.
			Constructor hapConstructor=Class.forName(sessionContextClass.getName()+"$HostAndPort").getDeclaredConstructor(String.class, int.class);
			hapConstructor.setAccessible(true);
			Object hap=hapConstructor.newInstance(remoteAddress.getAddress().getHostName(),remoteAddress.getPort());
			Field sessionsByHostAndPort=sessionContextClass.getDeclaredField("sessionsByHostAndPort");
			sessionsByHostAndPort.setAccessible(true);
			// Newer Conscrypt keeps lists of its own native sessions there: a session object must not go in.
			if (sessionsByHostAndPort.getGenericType().toString().contains("List")) return;
			Object sbhap=sessionsByHostAndPort.get(sessionContext);
			Method put=sbhap.getClass().getDeclaredMethod("put",Object.class,Object.class);
			put.setAccessible(true);
			put.invoke(sbhap,hap,session);
		} catch (Exception e) {
			// Failures are logged only when debug logging is on, and the method returns normally
			// either way.
			if (ClientApplication.getInstance().getSettings().isLogDebugMessages()) {
				log(LogEntry.Type.DEBUG,"Unable to add to session cache: " + e.toString());
			}
		}
	}

	void removeCachedSession(InetSocketAddress remoteAddress) {
		SSLSessionContext sessionContext=((SSLSocket) getControlSocket()).getSession().getSessionContext();
		Class sessionContextClass=sessionContext.getClass();
		try {
			Constructor hapConstructor=Class.forName(sessionContextClass.getName()+"$HostAndPort").getDeclaredConstructor(String.class, int.class);
			hapConstructor.setAccessible(true);
			Object hap=hapConstructor.newInstance(remoteAddress.getAddress().getHostName(),remoteAddress.getPort());
			Field sessionsByHostAndPort=sessionContextClass.getDeclaredField("sessionsByHostAndPort");
			sessionsByHostAndPort.setAccessible(true);
			Object sbhap=sessionsByHostAndPort.get(sessionContext);
			Method remove=sbhap.getClass().getDeclaredMethod("remove",Object.class);
			remove.setAccessible(true);
			remove.invoke(sbhap,hap);
		} catch (Exception e) {
			if (ClientApplication.getInstance().getSettings().isLogDebugMessages()) {
				log(LogEntry.Type.DEBUG,"Unable to remove from session cache: " + e.toString());
			}
		}
	}

	Socket maybeStartSsl(Socket socket) {
		if (secureDataChannel) {
			try {
				socket = startSsl(socket);
			} catch (IOException e) {
				// A failed TLS wrap yields null instead of throwing, so callers must handle a null
				// socket.
				return null;
			}
		}
		return socket;
	}

	boolean isDataChannelSecure() {
		return secureDataChannel;
	}

	/**
	 * A refused certificate disconnects from inside the TLS handshake, where Conscrypt's close waits
	 * for that same handshake to end: the sockets are then closed on another thread.
	 */
	@Override
	protected void closeConnection() {
		if (!refusedInHandshake) {
			super.closeConnection();
			return;
		}
		// Clears the flag so only this close goes to a background thread; later closes run inline.
		refusedInHandshake=false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				SecureFtpConnection.super.closeConnection();
			}
		}).start();
	}
}
