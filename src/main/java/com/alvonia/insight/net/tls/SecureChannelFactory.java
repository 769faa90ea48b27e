/*
 * Wraps socket channels in client-mode SecureChannel objects that share one TLS SSLContext, built
 * lazily on first use. The context trusts certificate chains through the platform's default trust
 * managers. Each call to create gets its own ChannelConfig.
 */
package com.alvonia.insight.net.tls;

import com.alvonia.insight.net.channel.ChannelConfig;
import com.alvonia.insight.net.channel.SecureChannel;

import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public abstract class SecureChannelFactory {

	static boolean initialized = false;
	static TrustManager[] trustManagers;
	static SSLContext sslContext;

	public static SecureChannel create(SocketChannel channel) throws KeyManagementException,
			NoSuchAlgorithmException, SSLException {
		// The unlocked check avoids taking the class lock on every call; initialize checks again
		// under the lock.
		if (!initialized)
			initialize();

		ChannelConfig config = new ChannelConfig();
		config.setSslContext(sslContext);
		config.setClientMode(true);
		config.setAutoClose(false);
		SecureChannel secureChannel = new SecureChannel(channel);
		secureChannel.setConfig(config);
		return secureChannel;
	}

	/**
	 * Synchronized, with a second check, so concurrent first calls build the context only once.
	 * initialized is set only after both steps succeed, so an exception leaves it false and the
	 * next create tries again.
	 */
	static synchronized void initialize() throws KeyManagementException, NoSuchAlgorithmException {
		if (initialized)
			return;

		// Use the platform's default trust managers to validate certificate chains
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		try {
			// A null KeyStore makes the factory use the platform's default trusted certificate
			// store.
			trustManagerFactory.init((KeyStore) null);
		} catch (KeyStoreException e) {
			// Wrapped so callers only handle the exceptions this method declares.
			throw new KeyManagementException(e);
		}
		trustManagers = trustManagerFactory.getTrustManagers();

		sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, trustManagers, new SecureRandom());
		
		initialized = true;
	}
}
