package com.sun.net.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;

/**
 * Stand-in for the JDK's com.sun.net.ssl.TrustManagerFactory, gone from Java since 13.
 * Hands on to javax.net.ssl.TrustManagerFactory.
 */
public class TrustManagerFactory {
	private javax.net.ssl.TrustManagerFactory factory;

	private TrustManagerFactory(javax.net.ssl.TrustManagerFactory factory) {
		this.factory = factory;
	}

	/**
	 * Declares GeneralSecurityException, whereas the JDK class's getInstance throws
	 * NoSuchAlgorithmException.
	 */
	public static TrustManagerFactory getInstance(String algorithm) throws GeneralSecurityException {
		return new TrustManagerFactory(javax.net.ssl.TrustManagerFactory.getInstance(algorithm));
	}

	public void init(KeyStore ks) throws GeneralSecurityException {
		factory.init(ks);
	}

	public TrustManager[] getTrustManagers() {
		return factory.getTrustManagers();
	}
}
