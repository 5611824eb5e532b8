package com.sun.net.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;

/**
 * Stand-in for the JDK's com.sun.net.ssl.KeyManagerFactory, gone from Java since 13.
 * Hands on to javax.net.ssl.KeyManagerFactory.
 */
public class KeyManagerFactory {
	private javax.net.ssl.KeyManagerFactory factory;

	private KeyManagerFactory(javax.net.ssl.KeyManagerFactory factory) {
		this.factory = factory;
	}

	/**
	 * Declares GeneralSecurityException, whereas the JDK class's getInstance throws
	 * NoSuchAlgorithmException.
	 */
	public static KeyManagerFactory getInstance(String algorithm) throws GeneralSecurityException {
		return new KeyManagerFactory(javax.net.ssl.KeyManagerFactory.getInstance(algorithm));
	}

	public void init(KeyStore ks, char[] password) throws GeneralSecurityException {
		factory.init(ks, password);
	}

	public KeyManager[] getKeyManagers() {
		return factory.getKeyManagers();
	}
}
