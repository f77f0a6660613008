/*
 * Builds an HTTPS socket factory for Apache HttpClient that routes all socket creation through its
 * own TLS SSLContext, set up with a custom trust manager. The static getSocketFactory makes one
 * over an empty key store and falls back to HttpClient's default factory if any step throws.
 */
package com.pelrinor.util;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HTTPS socket factory for AQuery that accepts the backend's self-signed certificate.
 */
public class SelfSignedCertsSSLSocketFactory extends SSLSocketFactory {
	/**
	 * Created at field initialisation, so a missing TLS provider surfaces as the constructor's
	 * checked exception.
	 */
	private final SSLContext sslContext = SSLContext.getInstance("TLS");

	public SelfSignedCertsSSLSocketFactory(KeyStore truststore) throws Exception {
		super(truststore);
		TrustManager trustAll = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		// Null key managers and a null random source leave the context's defaults in place.
		sslContext.init(null, new TrustManager[] { trustAll }, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// The layered form wraps an already connected plain socket, as HttpClient does for
		// tunnels.
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		// An unconnected socket that HttpClient connects itself.
		return sslContext.getSocketFactory().createSocket();
	}

	/** The factory PelrinorApplication hands to AQuery; the default one if it cannot be made. */
	public static SSLSocketFactory getSocketFactory() {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// A KeyStore must be loaded before use; loading from null makes it empty.
			trustStore.load(null, null);
			SSLSocketFactory factory = new SelfSignedCertsSSLSocketFactory(trustStore);
			factory.setHostnameVerifier(ALLOW_ALL_HOSTNAME_VERIFIER);
			return factory;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while building returns HttpClient's default factory instead.
			return SSLSocketFactory.getSocketFactory();
		}
	}
}
