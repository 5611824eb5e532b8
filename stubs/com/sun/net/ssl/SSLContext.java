package com.sun.net.ssl;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Stand-in for the JDK's com.sun.net.ssl.SSLContext, gone from Java since 13.
 * Hands on to javax.net.ssl.SSLContext; a com.sun.net.ssl.X509TrustManager is handed on
 * as a javax.net.ssl.X509TrustManager that refuses a chain it does not trust.
 */
public class SSLContext {
	private javax.net.ssl.SSLContext context;

	private SSLContext(javax.net.ssl.SSLContext context) {
		this.context = context;
	}

	public static SSLContext getInstance(String protocol) throws GeneralSecurityException {
		return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
	}

	public static SSLContext getInstance(String protocol, String provider) throws GeneralSecurityException {
		return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol, provider));
	}

	public void init(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws GeneralSecurityException {
		TrustManager[] managers = tm;
		if (tm != null) {
			managers = new TrustManager[tm.length];
			for (int i = 0; i < tm.length; i++) {
				managers[i] = (tm[i] instanceof X509TrustManager) ? new Adapter((X509TrustManager) tm[i]) : tm[i];
			}
		}
		context.init(km, managers, random);
	}

	public SSLSocketFactory getSocketFactory() {
		return context.getSocketFactory();
	}

	/**
	 * Asks the old trust manager about each chain and refuses the chains it does not trust.
	 */
	private static class Adapter implements javax.net.ssl.X509TrustManager {
		private X509TrustManager manager;

		Adapter(X509TrustManager manager) {
			this.manager = manager;
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			if (!manager.isClientTrusted(chain)) {
				throw new CertificateException("Client certificate chain not trusted");
			}
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			if (!manager.isServerTrusted(chain)) {
				throw new CertificateException("Server certificate chain not trusted");
			}
		}

		public X509Certificate[] getAcceptedIssuers() {
			return manager.getAcceptedIssuers();
		}
	}
}
