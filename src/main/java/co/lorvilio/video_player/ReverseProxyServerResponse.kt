/*
 * Streams an HttpURLConnection's reply as a NanoHTTPD response, reusing its status, content type
 * (or the hint when absent) and length, and disconnects the connection when the response closes.
 */
package co.lorvilio.video_player

import android.os.Build
import fi.iki.elonen.NanoHTTPD
import java.io.IOException
import java.net.HttpURLConnection

internal class ReverseProxyServerResponse @Throws(IOException::class) constructor(
    private val connection: HttpURLConnection,
    mimeTypeHint: String
) : NanoHTTPD.Response(
    NanoHTTPD.Response.Status.lookup(connection.responseCode),
    connection.contentType ?: mimeTypeHint,
    connection.inputStream,
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) connection.contentLengthLong else connection.contentLength.toLong()
) {
    @Throws(IOException::class)
    override fun close() {
        super.close()
        connection.disconnect()
    }
}
