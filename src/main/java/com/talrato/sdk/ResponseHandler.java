package com.talrato.sdk;

import com.talrato.app.base.ConsoleLog;

/**
 * A handler in a response pipeline; passes its result on to the next handler chained with then().
 * 
 * @param <T> response type expects to receive from onCompleted (result payload of message received from a server)
 */
public abstract class ResponseHandler<T> {

	private static final String TAG = "ResponseHandler"; 

    protected ResponsePipeline pipeline;
    private ResponseHandler<?> next;

	public ResponseHandler() {}

	// to be invoked by pipeline.fireReadEvent
	// Note: an exception thrown here is passed to this handler's onError() by the pipeline
	public abstract void onCompleted(T v) throws Exception; 
	
	// to be invoked by user to complete the response
	public <R> void complete(R obj) {
		if(pipeline != null) {
			pipeline.fireReadEvent((ResponseHandler<R>) next, obj);
		} else {
			ConsoleLog.w(TAG, "No bound pipeline available to execute complete()");
        }
	}

	public void error(ResponseException e) {
		if(pipeline != null) {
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
     * Returns h so calls chain as a.then(b).then(c); a null h leaves the chain as is. A bound
     * pipeline is required.
     */
    public <R, P> ResponseHandler<R> then(ResponseHandler<P> h) {
        if (h == null) return (ResponseHandler<R>) this;

        next = h;
        h.pipeline = pipeline;
        pipeline.tailHandler = h;
        return (ResponseHandler<R>) h;
    }

    protected ResponseHandler(ResponsePipeline pipeline) {
		this.pipeline = pipeline;
	}
}
