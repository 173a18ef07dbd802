/*
 * Pass-through callback that completes with the raw string it receives; ResponsePipeline uses one
 * as its initial head and tail.
 */
package com.talrato.sdk.handlers;

import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.ResponsePipeline;

public class DefaultResponseHandler extends ApiCallback<String> {

	public DefaultResponseHandler(ResponsePipeline pipeline) {
		super(pipeline);
	}

	@Override
	public void onCompleted(String v) {
		complete(v);
	}
}
