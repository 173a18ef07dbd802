/*
 * Runs a local HTTP server that sits between a video player and remote HLS or MP4 sources. serve
 * tries handlePlaylist, then handleSegment, and falls back to handleOrigin when neither claims the
 * request. The playlist and segment routes fetch the address in the origin_url query parameter,
 * while handleOrigin requires that parameter but fetches the x-real-host address. Playlists are
 * read from a cached file or fetched, then each URI in them is rewritten by reverseProxyPlaylist,
 * so the player requests it from this server again with the remote address attached. Segments come
 * from a cached copy when one exists, otherwise they are streamed from the origin over
 * HttpURLConnection.
 */
package co.lorvilio.video_player

import android.util.Log
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.Status
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.apache.commons.io.FilenameUtils
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.net.URLEncoder

/**
 * Query parameter names read by handleOrigin. handlePlaylist and handleSegment spell the same
 * names as literals.
 */
private const val originUrlKey = "origin_url"
private const val filepathKey = "filepath"

/**
 * port is both the listening port and the port written into rewritten playlist URIs. cacheDir
 * limits which files a filepath parameter can name.
 */
class ReverseProxyServer(private val port: Int, private val delegate: ReverseProxyServerDelegate, private val cacheDir: File) : NanoHTTPD(port) {
    /**
     * Each pattern must match the whole request path. NanoHTTPD's uri excludes the query string,
     * so "/v/a.ts?origin_url=..." matches segmentUriPattern.
     */
    private val playlistUriPattern = "^.*\\.m3u8$".toRegex()
    private val segmentUriPattern = "^.*\\.(mp4|m4s|ts)$".toRegex()
    /**
     * The groups are the text up to and including URI=", then the URI, then the closing quote and
     * the rest. For #EXT-X-KEY:METHOD=AES-128,URI="key.bin", group 2 is key.bin.
     */
    private val uriPattern = """(#.*URI=")(.*)(".*)""".toRegex()

    override fun serve(session: IHTTPSession?): Response {
        session?.let {
            // return@let only leaves the let block. When both handlers return null, or the session
            // is null, control falls through to handleOrigin.
            val response = handlePlaylist(session) ?: handleSegment(session) ?: return@let
            return response
        }
        return handleOrigin(session)
    }

    /** A filepath parameter names a file of the app's cache folder only; any other path is none. */
    private fun cachedFile(path: String?): File? =
        path?.let { File(it).canonicalFile }?.takeIf { it.path.startsWith(cacheDir.canonicalPath + File.separator) }

    /**
     * Any other request with an origin_url: a cached file given by filepath is served (honouring
     * Range), else the origin behind the x-real-host header is fetched.
     */
    private fun handleOrigin(session: IHTTPSession?): Response {
        if(session != null){
            val originUrlString = session.parameters[originUrlKey]
            if(originUrlString != null) {
                //Pick cache
                val cachedFile: File? = cachedFile(session.parameters[filepathKey]?.firstOrNull())
                if(cachedFile != null){
                    if(cachedFile.exists()){
                        val headerValue = session.headers["range"]
                        return createMergingResponse(headerValue, FileInputStream(cachedFile), cachedFile.length())
                    }
                }

                //Prevent query parameter twice
                val oldBaseUrl = session.headers["x-real-host"]!!
                val finalUrlString = if((session.queryParameterString?.isNotEmpty()) == true){
                    val truncatedBaseUrlString = oldBaseUrl.substringBeforeLast("?")
                    "$truncatedBaseUrlString?${session.queryParameterString}"
                }else {
                    oldBaseUrl
                }
                with(URL(finalUrlString).openConnection() as HttpURLConnection) {
                    doInput = true
                    requestMethod = "GET"
                    // The request always starts at byte 0, whatever Range the client sent.
                    setRequestProperty("range", "bytes=0-")
                    connect()

                    return ReverseProxyServerResponse(this, (session.headers["accept"] ?: "*/*"))
                }
            }

        }
        // Reached when there is no session or no origin_url.
        return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "__PARAM ERROR__" )
    }

    /** The whole stream, or the part a "bytes=start-[end]" range asks for (206). */
    private fun createMergingResponse(range: String?, stream: InputStream, length: Long): Response {
        // "bytes=100-199" with length 1000 gives start 100 and end 199, which sends 100 bytes with
        // Content-Range "bytes 100-199/1000". "bytes=500-" gives end 999. With no header, or with
        // a suffix range such as "bytes=-500" whose start is not a number, the whole stream is
        // sent with status 200.
        val bounds = range?.removePrefix("bytes=")?.split("-")
        val start = bounds?.getOrNull(0)?.toLongOrNull() ?: return newFixedLengthResponse(Status.OK, "video/mp4", stream, length)
        // An end past the file is clamped to the last byte.
        val end = bounds.getOrNull(1)?.toLongOrNull()?.coerceAtMost(length - 1) ?: (length - 1)
        stream.skip(start)
        return newFixedLengthResponse(Status.PARTIAL_CONTENT, "video/mp4", stream, end - start + 1).apply {
            addHeader("Content-Range", "bytes $start-$end/$length")
            addHeader("Accept-Ranges", "bytes")
        }
    }

    /**
     * Returns null, so serve moves on, for non-GET requests and paths not ending in .m3u8. Once a
     * request is claimed, every outcome is a response.
     */
    private fun handlePlaylist(session: IHTTPSession): Response? {
        if (session.method != Method.GET) return null
        if (!playlistUriPattern.matches(session.uri)) return null

        val localIpAddress = if (session.remoteIpAddress == "127.0.0.1") "127.0.0.1" else getLocalIpAddress() ?: "127.0.0.1"
        val originUrlString = session.parameters["origin_url"]?.firstOrNull() ?: return newFixedLengthResponse(Status.BAD_REQUEST, null, null)
        val filepath = session.parameters["filepath"]?.firstOrNull()
        val originUrl = URL(originUrlString)
        // Declared outside openConnection so the finally block can disconnect whatever connection
        // was opened.
        var connection: HttpURLConnection? = null
        // A non-200 upstream status is passed back with an empty body. A 200 body is read whole as
        // text and rewritten against originUrl.
        fun openConnection(): Response? {
            Log.d("", "ReverseProxyServer openConnection url: $originUrl")
            connection = originUrl.openConnection() as HttpURLConnection
            connection?.connect()
            connection?.let {
                if (it.responseCode != Status.OK.requestStatus) {
                    return newFixedLengthResponse(Status.lookup(it.responseCode), null, null)
                }
                Log.d("", "ReverseProxyServer readText A filepath: $filepath")
                val content = InputStreamReader(it.inputStream).use { reader -> reverseProxyPlaylist(localIpAddress, reader.readText(), originUrl) }
                return newFixedLengthResponse(Status.OK, "application/vnd.apple.mpegurl", content)
            }
            return null
        }

        // Sources are checked in this order: an existing file named by filepath inside cacheDir;
        // the origin, when that file is missing; the delegate, when filepath is absent or outside
        // cacheDir.
        return try {
            val file = cachedFile(filepath)
            if (file != null) {
                if (file.exists()) {
                    Log.d("", "ReverseProxyServer readText B filepath: $filepath")
                    val content = InputStreamReader(FileInputStream(file)).use { reader -> reverseProxyPlaylist(localIpAddress, reader.readText(), originUrl) }
                    return newFixedLengthResponse(Status.OK, "application/vnd.apple.mpegurl", content)
                } else {
                    openConnection()
                }
            } else {
                // runBlocking holds this server thread until the delegate invokes the callback, so
                // a callback that never runs leaves the request waiting. The delegate's path is
                // used as given, with no cacheDir check.
                runBlocking {
                    val deferred = CompletableDeferred<String?>()
                    delegate.getFileFromCache(originUrlString) { filepath ->
                        deferred.complete(filepath)
                    }
                    val cacheFile = deferred.await()
                    if (cacheFile == null) {
                        openConnection()
                    } else {
                        val file = File(cacheFile)
                        if (file.exists()) {
                            Log.d("", "ReverseProxyServer readText C cacheFile: $cacheFile")
                            val content = InputStreamReader(FileInputStream(file)).use { reader -> reverseProxyPlaylist(localIpAddress, reader.readText(), originUrl) }
                            val response = newFixedLengthResponse(Status.OK, "application/vnd.apple.mpegurl", content)
                            return@runBlocking response
                        } else {
                            return@runBlocking openConnection()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception, including a malformed origin_url, becomes a 400 response carrying the
            // message. The finally block still disconnects.
            Log.d("", "ReverseProxyServer e: $e")
            newFixedLengthResponse(Status.BAD_REQUEST, "text/plain", e.message)
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Like handlePlaylist, but claims GET requests whose path ends in .mp4, .m4s or .ts.
     */
    private fun handleSegment(session: IHTTPSession): Response? {
        if (session.method != Method.GET) return null
        if (!segmentUriPattern.matches(session.uri)) return null

        val originUrlString = session.parameters["origin_url"]?.firstOrNull() ?: return newFixedLengthResponse(Status.BAD_REQUEST, null, null)
        val url = URL(originUrlString)
        // The MIME type comes from the origin_url suffix, so a query string after the extension
        // yields "".
        val mimeType = when {
            originUrlString.endsWith(".mp4") -> "video/mp4"
            originUrlString.endsWith(".m4s") -> "video/iso.segment"
            originUrlString.endsWith(".ts") -> "video/mp2t"
            else -> ""
        }
        var connection: HttpURLConnection? = null

        // On a 200, the open connection is handed to ReverseProxyServerResponse and is not
        // disconnected here. A non-200 disconnects first.
        fun openConnection(): Response? {
            Log.d("", "ReverseProxyServer openConnection url: $url")
            connection = url.openConnection() as HttpURLConnection
            connection?.connect()
            connection?.let {
                if (it.responseCode != Status.OK.requestStatus) {
                    val status = Status.lookup(it.responseCode)
                    it.disconnect()
                    return newFixedLengthResponse(status, null, null)
                }
                return ReverseProxyServerResponse(it, mimeType)
            }
            return null
        }

        // Unlike handlePlaylist, there is no filepath parameter, so the cache lookup always goes
        // through the delegate.
        return try {
            runBlocking {
                val deferred = CompletableDeferred<String?>()
                delegate.getFileFromCache(originUrlString) { filepath ->
                    deferred.complete(filepath)
                }
                val cacheFile = deferred.await()
                if (cacheFile == null) {
                    openConnection()
                } else {
                    val file = File(cacheFile)
                    if (file.exists()) {
                        Log.d("", "ReverseProxyServer readBytes cacheFile: $cacheFile")
                        val stream = FileInputStream(file)
                        // The whole cached file is sent with status 200, ignoring any Range
                        // header, and its length is taken from available().
                        return@runBlocking newFixedLengthResponse(Status.OK, mimeType, stream, stream.available().toLong())
                    } else {
                        return@runBlocking openConnection()
                    }
                }
            }
        } catch (e: Exception) {
            Log.d("", "ReverseProxyServer e: $e")
            // Only the error path disconnects, because on success the connection belongs to the
            // response.
            connection?.disconnect()
            newFixedLengthResponse(Status.BAD_REQUEST, "text/plain", e.message)
        }
    }

    /**
     * Splits on "\n" and rejoins, so the line count and blank lines are kept. Each line is
     * rewritten on its own.
     */
    internal fun reverseProxyPlaylist(localIpAddress: String, playlist: String, originUrl: URL): String {
        return playlist.split("\n").joinToString("\n") { processPlaylistLine(localIpAddress, it, originUrl) }
    }

    private fun processPlaylistLine(localIpAddress: String, line: String, originUrl: URL): String {
        if (line.isEmpty()) return line
        // Tag lines are rewritten only where they carry URI="...". Every other non-empty line is
        // treated as a URI.
        if (line.startsWith("#")) {
            return lineByReplacingUri(localIpAddress, line, originUrl)
        }
        return absoluteUrl(line, originUrl)?.let {
            // Only lines ending in .m3u8 or .mp4, or in .m4s or .ts after a digit from 0 to 5, are
            // routed through the proxy. For example, seg15.ts is proxied, while seg17.ts is made
            // absolute but still points at the origin.
            if (line.endsWith(".m3u8")
                || line.endsWith(".mp4")
                || line.endsWith("0.m4s")
                || line.endsWith("0.ts")
                || line.endsWith("1.m4s")
                || line.endsWith("1.ts")
                || line.endsWith("2.m4s")
                || line.endsWith("2.ts")
                || line.endsWith("3.m4s")
                || line.endsWith("3.ts")
                || line.endsWith("4.m4s")
                || line.endsWith("4.ts")
                || line.endsWith("5.m4s")
                || line.endsWith("5.ts")
            ) {
                reverseProxyUrl(localIpAddress, it).toString()
            } else {
                it.toString()
            }
        } ?: line
    }

    private fun lineByReplacingUri(localIpAddress: String, line: String, originUrl: URL): String {
        // Unlike plain lines, a tag's URI is always proxied, whatever its extension.
        if (!uriPattern.matches(line)) return line

        // The whole line matches, so replacing it with $2 leaves just the URI.
        val components = uriPattern.replace(line, "$2")
        return absoluteUrl(components, originUrl)?.let{
            val reversedProxyUrl = reverseProxyUrl(localIpAddress, it)
            uriPattern.replace(line, "$1$reversedProxyUrl$3")
        } ?: line
    }

    /**
     * Returns null when the origin path's extension is outside the list, such as .php, and callers
     * then leave the line unchanged. The empty string admits paths with no extension.
     */
    private fun absoluteUrl(line: String, originUrl: URL): URL? {
        val scheme = originUrl.protocol
        val host = originUrl.host

        val supportedExtensions = listOf("m3u8", "mp4", "m4s", "ts", "")
        if (!supportedExtensions.contains(FilenameUtils.getExtension(originUrl.path))) {
            return null
        }

        // The "http" prefix covers https too. Such lines are parsed as given.
        return if (line.startsWith("http") || line.startsWith("https")) {
            URL(line)
        } else {
            // Root-relative lines take the origin's scheme, host and port. The port is -1 when the
            // origin has none, which URL treats as the default port.
            val absolutePath = if (line.startsWith("/")) {
                line
            } else {
                val baseUrl = URL(FilenameUtils.getFullPathNoEndSeparator(originUrl.toString()) + "/" + line)
                baseUrl.path
            }
            URL(scheme, host, originUrl.port, absolutePath)
        }
    }

    private fun reverseProxyUrl(localIpAddress: String, absoluteUrl: URL): URL {
        // Uses & when the target already has a query, so origin_url is added as one more
        // parameter.
        val separator = if (absoluteUrl.query == null) "?origin_url=" else "&origin_url="
        val path = absoluteUrl.file + separator + URLEncoder.encode(absoluteUrl.toString(), "UTF-8")
        return URL("http", localIpAddress, port, path)
    }

    /**
     * Returns the first non-loopback IPv4 address in enumeration order, or null if there is none
     * or the enumeration throws.
     */
    private fun getLocalIpAddress(): String? {
        try {
            for (networkInterface in java.util.Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (inetAddress in java.util.Collections.list(networkInterface.inetAddresses)) {
                    if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                        return inetAddress.hostAddress
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }
}
