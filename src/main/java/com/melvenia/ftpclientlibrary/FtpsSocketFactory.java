/*
 * Builds one TLS context whose trust manager first asks the platform's default trust store about
 * the server chain. It then hands that result to the owning client's checkCertificate, which makes
 * the final accept or reject decision. createSocket layers TLS from this context over a socket
 * that is already connected.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;

import java.io.IOException;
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

public final class FtpsSocketFactory {

	private SSLContext sslContext;

	public FtpsSocketFactory(final FtpSecure client) {
		try {
			// A missing TLS algorithm or a failed init is rethrown unchecked, so constructing the
			// factory fails outright.
			sslContext = SSLContext.getInstance("TLS");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}

		javax.net.ssl.TrustManager tm = new X509TrustManager() {
			@SuppressLint("TrustAllX509TrustManager")
			@Override
			public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
			}

			@Override
			public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
				X509TrustManager defaultTrustManager = getDefaultTrustManager();
				// Rejection by the default store only clears the trusted flag and does not end the
				// check, so an untrusted chain can still be accepted by the client; exceptions
				// from getDefaultTrustManager itself propagate.
				boolean trusted = true;
				try {
					defaultTrustManager.checkServerTrusted(chain, authType);
				} catch (CertificateException e) {
					trusted = false;
				}
				client.checkCertificate(chain, trusted);
			}

			@Override
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				// If no default trust manager can be obtained, an empty issuer list is returned.
				try {
					X509TrustManager defaultTrustManager = getDefaultTrustManager();
					return defaultTrustManager.getAcceptedIssuers();
				} catch (CertificateException e) {
					return new java.security.cert.X509Certificate[] {};
				}
			}

			// Built anew on each call: init with a null KeyStore selects the platform default
			// trust store, and the first X509 manager found is returned.
			private X509TrustManager getDefaultTrustManager() throws CertificateException {
				TrustManagerFactory tmf;
				try {
					tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					tmf.init((KeyStore)null);
				} catch (NoSuchAlgorithmException | KeyStoreException e) {
					throw new CertificateException();
				}
				for (javax.net.ssl.TrustManager tm : tmf.getTrustManagers()) {
					if (tm instanceof X509TrustManager)
						return (X509TrustManager) tm;
				}
				throw new CertificateException();
			}
		};

		try {
			sslContext.init(null, new TrustManager[] { tm }, null);
		} catch (KeyManagementException e) {
			throw new RuntimeException(e);
		}

	}

	public SSLSocket createSocket(Socket socket) throws IOException {
		// Passes the socket's host name and port to the TLS layer, with autoClose true so that
		// closing the TLS socket also closes the underlying one.
		return (SSLSocket)sslContext.getSocketFactory().createSocket(socket, socket.getInetAddress().getHostName(), socket.getPort(), true);
	}
}
