package com.talrato.sdk;

import com.talrato.app.base.ConsoleLog;

/**
 * A handler in a response pipeline; passes its result on to the next handler chained with then().
 * 
 * @param <T> response type expects to receive from onCompleted (result payload of message received from a server)
 */
public abstract class ApiCallback<T> {

	private static final String TAG = "ApiCallback"; 

    protected ResponsePipeline pipeline;
    private ApiCallback<?> next;
    private Object[] early;  // {value, error} that reached the end of the chain before a next handler was chained

	public ApiCallback() {}

	// to be invoked by pipeline.fireReadEvent
	// Note: an exception thrown here is passed to this handler's onError() by the pipeline
	public abstract void onCompleted(T v) throws Exception; 
	
	// to be invoked by user to complete the response
	public <R> void complete(R obj) {
		if(pipeline != null) {
			if (keep(obj, null)) return;
			pipeline.fireReadEvent((ApiCallback<R>) next, obj);
		} else {
			ConsoleLog.w(TAG, "No bound pipeline available to execute complete()");
        }
	}

	public void error(ResponseException e) {
		if(pipeline != null) {
			if (keep(null, e)) return;
			pipeline.fireExceptionCaught(next, e);
		} else {
			ConsoleLog.w(TAG, "No bound pipeline available to execute error()");
        }
	}

    public ResponsePipeline getPipeline() {
		return pipeline;
	}

	/**
	 * By default errors are forwarded unchanged to the next handler.
	 */
	public void onError(ResponseException e) {
		error(e);
	}

    public void setPipeline(ResponsePipeline pipeline) {
		this.pipeline = pipeline;
	}
	
    /**
     * Chains h after this handler and returns h itself (so a.then(b).then(c) chains, and a
     * statement a.then(object : ApiCallback<T>() {...}) needs no type arguments); a null h leaves
     * the chain as is. A bound pipeline is required.
     */
    @SuppressWarnings("unchecked")
    public <H extends ApiCallback<?>> H then(H h) {
        if (h == null) return (H) this;

        Object[] kept;
        synchronized (this) {
            next = h;
            h.pipeline = pipeline;
            pipeline.tailHandler = h;
            kept = early;
            early = null;
        }
        if (kept != null && !pipeline.getConnector().executor.isShutdown()) {
            // passed on again, now to h, on the connector's threads as the answer would have come
            pipeline.getConnector().executor.execute(() -> {
                if (kept[1] != null) error((ResponseException) kept[1]);
                else complete(kept[0]);
            });
        }
        return h;
    }

    /**
     * The request is sent before then() chains the caller's handlers, so an answer may reach this
     * handler first: with no next handler yet, it is kept for the one chained later. A pipeline
     * with no request (newExceptionResponseHandler) keeps nothing.
     */
    private synchronized boolean keep(Object value, ResponseException e) {
        if (next != null || pipeline.getRequest() == null) return false;
        early = new Object[] {value, e};
        return true;
    }

    /**
     * then(h) for a handler that completes with another type than it receives: the result is
     * typed by what h passes on.
     */
    @SuppressWarnings("unchecked")
    public <R> ApiCallback<R> into(ApiCallback<?> h) {
        return (ApiCallback<R>) then(h);
    }

    protected ApiCallback(ResponsePipeline pipeline) {
		this.pipeline = pipeline;
	}
}
