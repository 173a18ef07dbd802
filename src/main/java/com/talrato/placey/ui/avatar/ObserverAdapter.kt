/*
 * Bridges an ApiCallback to a CompletionBarrier, completing the barrier whenever the call
 * completes, whatever its result.
 */
package com.talrato.placey.ui.avatar

import com.talrato.app.core.CompletionBarrier
import com.talrato.sdk.ApiCallback

private class ObserverAdapter(private val barrier: CompletionBarrier) : ApiCallback<Any>() {
    override fun onCompleted(source: Any) {
        barrier.complete()
    }
}
