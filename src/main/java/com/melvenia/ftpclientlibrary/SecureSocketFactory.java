/*
 * Builds one TLS context whose trust manager runs the platform's default check on each server
 * chain and passes the chain and its outcome to the SecureFtpConnection, then uses that context to
 * layer TLS over plain sockets that are already connected. Failures to create or initialise the
 * context are rethrown as RuntimeException.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class SecureSocketFactory {

	private final SSLContext sslContext;

	SecureSocketFactory(final SecureFtpConnection connection) {
		try {
			sslContext = SSLContext.getInstance("TLS");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		
		// Server certificates are checked against the system trust store and
		// the result is handed to the connection for the final decision
		X509TrustManager trustManager = new X509TrustManager() {
			// Looks up the system trust store on each call and returns its first X509TrustManager,
			// throwing CertificateException if there is none or the factory cannot be built.
			private X509TrustManager loadDefaultTrustManager() throws CertificateException {
				try {
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					tmf.init((KeyStore)null);
					for (TrustManager trustManager : tmf.getTrustManagers()) {
						if (trustManager instanceof X509TrustManager) {
							return (X509TrustManager)trustManager;
						}
					}
				} catch (NoSuchAlgorithmException ex) {
				} catch (KeyStoreException ex) {
				}
				throw new CertificateException();
			}
			
			@SuppressLint("TrustAllX509TrustManager")
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				X509TrustManager defaultTrustManager = loadDefaultTrustManager();
				
				boolean verified = false;
				// A rejected chain is not rethrown; verified stays false and the chain still goes
				// to verifyCertificate.
				try {
					defaultTrustManager.checkServerTrusted(chain, authType);
					verified = true;
				} catch (CertificateException ex) {
					// An untrusted chain is reported below as not verified
				}
				connection.verifyCertificate(chain, verified);
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				try {
					// An empty issuer list is returned when the default trust manager cannot be
					// loaded.
					return loadDefaultTrustManager().getAcceptedIssuers();
				} catch (CertificateException ex) {
				}
				return new X509Certificate[] { };
			}
		};
		
		try {
			sslContext.init(null, new TrustManager[] { trustManager }, null);
		} catch (KeyManagementException e) {
			throw new RuntimeException(e);
		}
	}
	
	SSLSocket wrapClientSocket(final Socket socket) throws IOException {
		final InetSocketAddress address = SecureFtpConnection.getRemoteAddress(socket);
		// The peer host name and port identify the session for reuse, and autoClose true closes
		// the plain socket along with the SSL socket.
		return (SSLSocket)sslContext.getSocketFactory().createSocket(socket, address.getHostName(), address.getPort(), true);
	}
}
