package com.sun.net.ssl;

import java.security.cert.X509Certificate;

/**
 * Stand-in for the JDK's com.sun.net.ssl.X509TrustManager, gone from Java since 13.
 * It is a javax.net.ssl.TrustManager, so it can be handed to SSLContext.init, which asks it
 * through isServerTrusted and isClientTrusted.
 */
public interface X509TrustManager extends javax.net.ssl.TrustManager {

	public boolean isClientTrusted(X509Certificate[] chain);

	public boolean isServerTrusted(X509Certificate[] chain);

	public X509Certificate[] getAcceptedIssuers();
}
