/*
 * Adds the TLS handling shared by the implicit and explicit FTP clients. Plain sockets are wrapped
 * in TLS through a factory bound to this client, and that factory's trust manager calls
 * checkCertificate during each handshake, which may block that thread until the user answers a
 * dialog. onConnect sets useSecureDataChannel after negotiating protection, and selectDataSocket
 * and the subclasses read it when opening data connections. addToSessionCache and
 * removeFromSessionCache cast the control socket to SSLSocket, so it must already be wrapped when
 * they are called.
 */
package com.melvenia.ftpclientlibrary;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;

public abstract class FtpSecure extends FtpBase {

	/**
	 * Answer from the certificate dialog or the destroy action; it is written before the latch
	 * counts down and read after the latch is awaited.
	 */
	private boolean certificateAccepted;
	/**
	 * Built with this client so that its trust manager can call back into checkCertificate.
	 */
	private final FtpsSocketFactory socketFactory = new FtpsSocketFactory(this);
	/**
	 * Set only in onConnect once the server accepts PROT P; while it is false, data sockets stay
	 * plain.
	 */
	private boolean useSecureDataChannel;

	/**
	 * Returns true only when every certificate in the chain is within its validity dates and the
	 * first (server) certificate matches the site's host name; either failure gives false rather
	 * than an exception.
	 */
	private boolean isValidCertificate(X509Certificate[] chain) {
		// verify validity
		try {
			for (X509Certificate certificate : chain)
				certificate.checkValidity();
		} catch (CertificateException e) {
			return false;
		}

		// verify that the host name matches the server's certificate
		try {
			new BrowserCompatHostnameVerifier().verify(getSite().getHost(), chain[0]);
		} catch (SSLException e) {
			return false;
		}

		return true;
	}

	/**
	 * Called during the TLS handshake with the server chain and whether the platform's default
	 * trust store accepted it; returning normally accepts, and throwing CertificateException
	 * aborts the handshake. A trusted, valid chain that settings allow passes at once. Otherwise
	 * the chain passes if its SHA-1 fingerprint matches the one stored for this host and port, or
	 * if the user accepts it in a dialog, after which the stored fingerprint is added or replaced.
	 */
	public void checkCertificate(X509Certificate[] chain, boolean trusted) throws CertificateException {
		// if the certificate is valid, trusted and acceptValidAndTrustedCertificates, we accept it
		if (trusted && App.instance().getSettingsManager().getAcceptValidAndTrustedCertificates() && isValidCertificate(chain))
			return;

		// get the certificate's fingerprint
		String fingerprint = Crypto.getFingerprint(chain[0].getEncoded(), "SHA-1", ":");
		if (fingerprint == null)
			fingerprint = "";

		// get the stored fingerprint
		String storedFingerprint = App.instance().getDbManager().getFingerprint(getSite().getHost(), getSite().getPort());

		// if the fingerprints doesn't match, we display a dialog asking the user to either accept or reject the certificate
		if (!fingerprint.equalsIgnoreCase(storedFingerprint)) {
			// create countdown latch that we can wait on
			final CountDownLatch latch = new CountDownLatch(1);

			// wait
			getMainFragment().setDestroyAction(new Runnable() {
				@Override
				public void run() {
					// If the fragment is destroyed while the dialog is open, this releases the
					// waiting thread with a rejection instead of leaving it blocked.
					certificateAccepted = false;
					latch.countDown();
				}
			});
			try {
				UnknownCertificateDialogWrapper dialog = new UnknownCertificateDialogWrapper(chain, trusted, (storedFingerprint != null), new UnknownCertificateDialogWrapper.OnCheckListener() {
					@Override
					public void onChecked(boolean accepted) {
						certificateAccepted = accepted;
						latch.countDown();
					}
				});
				getMainFragment().showDialog(dialog);

				try {
					// Blocks the handshake thread until one of the two callbacks counts down.
					latch.await();
				} catch (InterruptedException e) {
					// An interrupted wait counts as a rejection.
					throw new CertificateException();
				}
			} finally {
				// Cleared in every case, so a later destroy does not touch this finished check.
				getMainFragment().setDestroyAction(null);
			}

			// if the certificate was accepted, we update the database
			if (certificateAccepted) {
				// With no stored row the fingerprint is inserted; a stored but different
				// fingerprint is replaced.
				if (storedFingerprint == null)
					App.instance().getDbManager().insertFingerprint(getSite().getHost(), getSite().getPort(), fingerprint);
				else
					App.instance().getDbManager().updateFingerprint(getSite().getHost(), getSite().getPort(), fingerprint);
			} else
				throw new CertificateException();
		}
	}

	/**
	 * Layers TLS over an existing connected socket. The listener logs completion and, when debug
	 * logging is on, the negotiated protocol and cipher suite.
	 */
	protected final SSLSocket createSSLSocket(Socket fromSocket) throws IOException {
		SSLSocket socket = socketFactory.createSocket(fromSocket);

		socket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
			@Override
			public void handshakeCompleted(HandshakeCompletedEvent event) {
				log(R.string.ssl_handshake_completed);
				if (App.instance().getSettingsManager().getLogDebugMessages()) {
					log(LogEntry.Type.DEBUG, Utils.formatString(R.string.protocol_s, event.getSession().getProtocol()));
					log(LogEntry.Type.DEBUG, Utils.formatString(R.string.cipher_suite_s, event.getSession().getCipherSuite()));
				}
			}
		});
		return socket;
	}

	protected boolean getUseSecureDataChannel() {
		return useSecureDataChannel;
	}

	/**
	 * Wraps an accepted data socket in TLS when protection is on; otherwise the socket is returned
	 * unchanged.
	 */
	protected Socket selectDataSocket(Socket socket) {
		if (useSecureDataChannel) {
			Socket secureDataSocket = null;
			try {
				secureDataSocket = createSSLSocket(socket);
			} catch (IOException e) {
			}
			return secureDataSocket;
		} else
			return socket;
	}

	@Override
	protected void onConnect(Site site) throws ClientException {
		Site.TransferSecurity transferSecurity = site.getTransferSecurity();

		super.onConnect(site);

		// send PBSZ and PROT commands
		switch (transferSecurity) {
		// PBSZ 0 must succeed before PROT is tried. A refusal at either step leaves the data
		// channel plain without failing the connection.
		case PREFER_SECURE:
			sendCommand("PBSZ", "0");
			if (receiveReply().getStatus() == 2) {
				sendCommand("PROT", "P");
				if (receiveReply().getStatus() == 2)
					useSecureDataChannel = true;
			}
			break;
		// Asks for a clear data channel first and falls back to PROT P only if the server refuses
		// it, so a server that refuses PROT C but accepts PROT P ends up with a secure channel.
		case PREFER_INSECURE:
			sendCommand("PBSZ", "0");
			if (receiveReply().getStatus() == 2) {
				sendCommand("PROT", "C");
				if (receiveReply().getStatus() != 2) {
					sendCommand("PROT", "P");
					if (receiveReply().getStatus() == 2)
						useSecureDataChannel = true;
				}
			}
			break;
		// Any refusal here aborts the connection with an exception, so a required secure channel
		// is never silently dropped.
		case REQUIRE_SECURE:
			sendCommand("PBSZ", "0");
			if (receiveReply().getStatus() == 2) {
				sendCommand("PROT", "P");
				if (receiveReply().getStatus() == 2)
					useSecureDataChannel = true;
				else
					throw exception(R.string.cannot_set_data_channel_protection);
			} else
				throw exception(R.string.cannot_pbsz);
			break;
		// Any other setting sends neither command and leaves the data channel plain.
		default:
		}
	}

	/**
	 * Adds session to secure socket session cache
	 */
	protected void addToSessionCache(InetSocketAddress address) {
		// The cast needs the control socket to be TLS already; it sits outside the try blocks.
		SSLSocket controlConnection = (SSLSocket)getControlSocket();
		SSLSession session = controlConnection.getSession();
		SSLSessionContext sessionContext = session.getSessionContext();
		Class<?> sessionContextClass = sessionContext.getClass();

		// get session
		try {
			// If the session object holds another session in a field named delegate, the inner
			// session is used; when there is no such field, the exception is ignored and the outer
			// session is kept.
			Class<?> sessionClass = Class.forName(session.getClass().getName());
			Field delegateField = sessionClass.getDeclaredField("delegate");
			delegateField.setAccessible(true);
			session = (SSLSession)delegateField.get(session);
		} catch (Exception e) {
		}

		// add to session cache
		try {
			// Builds the context's host-and-port key by reflection from the address's host name
			// and port. It then puts the control session into the context's sessionsByHostAndPort
			// map under that key, so the data address maps to the control connection's session.
			Class<?> hostAndPortClass = Class.forName(sessionContextClass.getName() + "$HostAndPort");
			Constructor<?> hostAndPortConstructor = hostAndPortClass.getDeclaredConstructor(String.class, int.class);
			hostAndPortConstructor.setAccessible(true);
			Object hostAndPort = hostAndPortConstructor.newInstance(address.getAddress().getHostName(), address.getPort());

			Field sessionsByHostAndPortField = sessionContextClass.getDeclaredField("sessionsByHostAndPort");
			sessionsByHostAndPortField.setAccessible(true);
			Object sessionsByHostAndPort = sessionsByHostAndPortField.get(sessionContext);

			Method sessionsByHostAndPort_put = sessionsByHostAndPort.getClass().getDeclaredMethod("put", Object.class, Object.class);
			sessionsByHostAndPort_put.setAccessible(true);
			sessionsByHostAndPort_put.invoke(sessionsByHostAndPort, hostAndPort, session);
		} catch (Exception e) {
			// Any reflection failure is only logged, and only in debug mode; the caller carries on
			// either way.
			if (App.instance().getSettingsManager().getLogDebugMessages())
				log(LogEntry.Type.DEBUG, "Unable to add to session cache: " + e.toString());
		}
	}

	/**
	 * Undoes addToSessionCache by building the same key and removing its entry from the context's
	 * map; failures here are likewise only logged in debug mode.
	 */
	protected void removeFromSessionCache(InetSocketAddress address) {
		SSLSocket controlConnection = (SSLSocket)getControlSocket();
		SSLSession session = controlConnection.getSession();
		SSLSessionContext sessionContext = session.getSessionContext();
		Class<?> sessionContextClass = sessionContext.getClass();

		// remove from session cache
		try {
			Class<?> hostAndPortClass = Class.forName(sessionContextClass.getName() + "$HostAndPort");
			Constructor<?> hostAndPortConstructor = hostAndPortClass.getDeclaredConstructor(String.class, int.class);
			hostAndPortConstructor.setAccessible(true);
			Object hostAndPort = hostAndPortConstructor.newInstance(address.getAddress().getHostName(), address.getPort());

			Field sessionsByHostAndPortField = sessionContextClass.getDeclaredField("sessionsByHostAndPort");
			sessionsByHostAndPortField.setAccessible(true);
			Object sessionsByHostAndPort = sessionsByHostAndPortField.get(sessionContext);

			Method sessionsByHostAndPort_remove = sessionsByHostAndPort.getClass().getDeclaredMethod("remove", Object.class);
			sessionsByHostAndPort_remove.setAccessible(true);
			sessionsByHostAndPort_remove.invoke(sessionsByHostAndPort, hostAndPort);
		} catch (Exception e) {
			if (App.instance().getSettingsManager().getLogDebugMessages())
				log(LogEntry.Type.DEBUG, "Unable to remove from session cache: " + e.toString());
		}
	}
}
