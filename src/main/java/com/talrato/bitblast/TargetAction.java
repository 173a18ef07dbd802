/*
 * Delivers a load result or a failure to a Target, which it holds strongly, so the target stays
 * reachable as long as the action does. After a successful delivery, it checks that the target
 * left a Bitmap result unrecycled and throws otherwise.
 */
package com.talrato.bitblast;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.talrato.app.base.ConsoleLog;
import com.google.common.base.Preconditions;

public class TargetAction<Result> extends Action<Target, Result> {

	private final Target target;

	/**
	 * Construct a new {@link TargetAction}.
	 *
	 * @param loader {@link ImageLoader} instance for this action.
	 * @param target {@link Target} to notify.
	 * @param request   {@link ImageRequest} to fulfil.
	 */
	public TargetAction(ImageLoader loader, Target target, ImageRequest request) {
		super(loader, request);
		this.target = target;
	}

	@Override
	void perform() {
		Target target = getTarget();
		if (target != null) {
			// A nonzero errorRes is resolved to a Drawable through the loader's context and wins
			// over errorDrawable. With neither set, onFailed receives null.
			Drawable errorDrawable = request.errorRes != 0
					? ContextCompat.getDrawable(loader.context, request.errorRes) : request.errorDrawable;
			target.onFailed(errorDrawable);
		}
	}

	@Override
	protected void complete(Result result, ImageLoader.LoadedFrom from) {
		Preconditions.checkNotNull(result, "Attempted to complete action with no result: %s", this);

		Target target = getTarget();

		if (ImageLoader.DEBUG) {
			ConsoleLog.d(ImageLoader.TAG, "complete { from: " + request.from + ", to: " + request.to + ", target: " + target + " }");
		}

		if (target != null) {
			target.onLoaded(result, from);

			// The check runs after onLoaded returns, so the exception is raised on the calling
			// thread, whose name is added to the message.
			if (result instanceof Bitmap) {
				Bitmap bitmap = (Bitmap)result;
	        	if (bitmap.isRecycled()) {
	        		throw new IllegalStateException("Target callback must not recycle bitmap. thread=" + Thread.currentThread().getName());
	        	}
			}
		}
	}

	@Override
	public Target getTarget() {
		return target;
	}
}
