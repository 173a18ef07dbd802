/*
 * Holds one OkHttpClient built when the class loads, with fixed timeouts and TLS using the
 * platform's default X509 trust manager, and runs requests through it synchronously or
 * asynchronously.
 */
package com.talrato.app.base;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpManager {
	private static OkHttpClient client;

	static {
		try {
			client = createOkHttpClient();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static OkHttpClient createOkHttpClient() {
		try {
			X509TrustManager trustManager = createTrustManager();
			SSLSocketFactory sslSocketFactory = createSSLSocketFactory(trustManager);

			// Timeouts: 10 s to connect, and 60 s and 90 s for individual socket reads and writes.
			return new OkHttpClient.Builder()
					.connectTimeout(10, TimeUnit.SECONDS)
					.readTimeout(60, TimeUnit.SECONDS)
					.writeTimeout(90, TimeUnit.SECONDS)
					.sslSocketFactory(sslSocketFactory, trustManager)
					.build();
		} catch (Exception e) {
			e.printStackTrace();
			// Callers get null instead of an exception when trust-manager or SSL setup throws.
			return null;
		}
	}

	public static SSLSocketFactory createSSLSocketFactory(X509TrustManager trustManager) throws Exception {
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered; a null SecureRandom selects the
		// default source.
		sslContext.init(null, new TrustManager[]{trustManager}, null);
		return sslContext.getSocketFactory();
	}

	public static X509TrustManager createTrustManager() {
		// Use the platform's default trust store
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			// The first X509TrustManager the factory offers is used; if there is none,
			// IllegalStateException is raised.
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
			throw new IllegalStateException("No X509TrustManager available");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Response execute(Request request) throws IOException {
		// Blocks the calling thread until the response arrives; the caller must close the returned
		// Response.
		return client.newCall(request).execute();
	}

	public static void execute(Request request, Callback callback) {
		// Enqueues on OkHttp's dispatcher and returns at once; the callback runs on a background
		// thread.
		client.newCall(request).enqueue(callback);
	}
}
