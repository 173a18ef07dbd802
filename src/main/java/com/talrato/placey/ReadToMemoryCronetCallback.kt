/*
 * Reads a Cronet response body entirely into memory and passes it to subclasses, together with how
 * long the request took. Redirects are followed. onResponseStarted allocates one 64 KiB direct
 * buffer and issues the first read. Each onReadCompleted copies the chunk into bytesReceived and
 * reads again with the same buffer until Cronet calls onSucceeded. Both the body stream and the
 * start time belong to one instance, so each request needs its own callback.
 */
package com.talrato.placey

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.WritableByteChannel
import org.chromium.net.CronetException
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo

internal abstract class ReadToMemoryCronetCallback : UrlRequest.Callback() {
    /**
     * Accumulates the bytes of the response's body as they are read.
     */
    private val bytesReceived = ByteArrayOutputStream()

    /*
    * WritableByteChannel used to write data to bytesReceived.
  */
    private val receiveChannel: WritableByteChannel = Channels.newChannel(bytesReceived)
    /**
     * This is taken when the callback is constructed, so the reported latency also counts any
     * delay before the request is started.
     */
    private val startTimeNanos = System.nanoTime()

    override fun onRedirectReceived(
        request: UrlRequest,
        info: UrlResponseInfo,
        newLocationUrl: String
    ) {
        Log.i(TAG, "****** onRedirectReceived ******")
        // Every redirect is followed without checking newLocationUrl.
        request.followRedirect()
    }

    override fun onResponseStarted(request: UrlRequest, info: UrlResponseInfo) {
        Log.i(TAG, "****** Response Started ******")
        Log.i(TAG, "*** Headers Are *** " + info.getAllHeaders())
        // This direct buffer is the only one allocated, and every later read reuses it.
        request.read(ByteBuffer.allocateDirect(BYTE_BUFFER_CAPACITY_BYTES))
    }

    override fun onReadCompleted(
        request: UrlRequest, info: UrlResponseInfo, byteBuffer: ByteBuffer
    ) {
        Log.i(TAG, "****** onReadCompleted ******$byteBuffer")

        // Flip sets the limit to the number of bytes Cronet wrote and the position to zero, so the
        // write copies exactly that chunk. For example, 500 bytes read gives a limit of 500.
        byteBuffer.flip()
        try {
            receiveChannel.write(byteBuffer)
        } catch (e: IOException) {
            Log.i(TAG,
                "IOException during ByteBuffer read. Details: ",
                e
            )
        }
        // Clear restores position 0 and limit 65536, so Cronet can fill the whole buffer on the
        // next read.
        byteBuffer.clear()
        request.read(byteBuffer)
    }

    override fun onSucceeded(
        request: UrlRequest, info: UrlResponseInfo
    ) {
        val latencyNanos = System.nanoTime() - startTimeNanos
        Log.i(TAG,
            "****** Cronet Request Completed, the latency is $latencyNanos nanoseconds. "
                    + getWasCachedMessage(info)
        )
        Log.i(TAG, "****** Cronet Negotiated protocol:  " + info.negotiatedProtocol)
        Log.i(TAG,
            ("****** Cronet Request Completed, status code is " + info.httpStatusCode
                    + ", total received bytes is " + info.receivedByteCount)
        )

        // toByteArray copies out everything accumulated across all reads as one array.
        onSucceeded(request, info, bytesReceived.toByteArray(), latencyNanos)
    }

    override fun onFailed(
        request: UrlRequest,
        info: UrlResponseInfo?,
        error: CronetException
    ) {
        // Subclasses get no callback on failure, and the error is only logged.
        Log.i(TAG, "****** onFailed, error is: " + error.message)
    }

    abstract fun onSucceeded(
        request: UrlRequest,
        info: UrlResponseInfo,
        bodyBytes: ByteArray,
        latencyNanos: Long
    )

    companion object {
        private const val TAG = "ReadToMemoryCronetCallback"

        // size of a direct ByteBuffer, ideally a power of 2.
        private const val BYTE_BUFFER_CAPACITY_BYTES = 1024 * 64

        // An uncached response yields an empty string, so the latency log line carries no extra
        // text.
        private fun getWasCachedMessage(responseInfo: UrlResponseInfo): String {
            return if (responseInfo.wasCached()) "The request was cached." else ""
        }
    }
}
