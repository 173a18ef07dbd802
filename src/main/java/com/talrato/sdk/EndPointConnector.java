/*
 * Holds the connection state for one endpoint: an access token, a secret key, a dedicated looper
 * thread with its Handler, and a fixed thread pool sized to the CPU count. Each ApiRequest built
 * by request() is given this connector. setSecretKey and setAccessToken change the credentials,
 * reset() restores the key captured at construction and clears the token, and shutdown() stops
 * both the looper thread and the pool.
 */
package com.talrato.sdk;

import android.os.Handler;
import android.os.HandlerThread;

import com.talrato.sdk.handlers.ExceptionResponseHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EndPointConnector {

	public static final String TAG = "EndPointConnector";
	public static final boolean DEBUG = false;

	String accessToken;
	String secretKey;
    final String defaultSecretKey;
    private final HandlerThread handlerThread;
	final Handler handler;
	final ExecutorService executor;

    /**
     * The thread is started before the Handler is built because getLooper() needs a running
     * thread. The key is stored twice so that reset() can restore it after setSecretKey. The pool
     * size equals availableProcessors, so a 4-core device gets 4 worker threads.
     */
    private EndPointConnector(String name, String key) {
		secretKey = key;
		defaultSecretKey = key;
		handlerThread = new HandlerThread(name);
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
		int cpuNum = Runtime.getRuntime().availableProcessors();
		executor = Executors.newFixedThreadPool(cpuNum);
	}

    private ApiErrorHandler apiErrorHandler;
	
	public interface ApiErrorHandler {
        void onError(ApiError event);
	}
	
	public static EndPointConnector create(String name) {
		return new EndPointConnector(name, AppLib.getRestApiKey());
	}
	
	/**
	 * Returns a handler that wraps e in a ResponseException. It is given a pipeline with no
	 * request and is completed with null before it is returned.
	 */
	public static <T> ApiCallback<T> newExceptionResponseHandler(Throwable e) {
		ApiCallback<T> handler = new ExceptionResponseHandler<T>(e);
		ResponsePipeline pipeline = new ResponsePipeline(null);
		handler.setPipeline(pipeline);
		handler.complete(null);

		return handler;
	}
	
	public ApiErrorHandler getApiErrorHandler() {
		return apiErrorHandler;
	}

    public String getName() {
		return handlerThread.getName();
	}

    public ApiRequest request(String endPoint) {
		return new ApiRequest(this, endPoint);
	}

    public ApiRequest request(String endPoint, String payload) {
		return new ApiRequest(this, endPoint, payload);
	}

	/**
	 * The token becomes an empty string, not null.
	 */
	public void reset() {
		secretKey = defaultSecretKey;
		accessToken = "";
	}

	public void setAccessToken(String v) {
		accessToken = v;
	}

    public void setApiErrorHandler(ApiErrorHandler v) {
		apiErrorHandler = v;
	}

	public void setSecretKey(String v) {
		secretKey = v;
	}

	/**
	 * quit() drops messages still pending on the handler thread, while executor.shutdown() lets
	 * queued tasks finish but refuses new ones.
	 */
	public void shutdown() {
		handlerThread.quit();
		executor.shutdown();
	}
}
