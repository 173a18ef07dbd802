package co.lorvilio.video_player

import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

private const val originUrlKey = "origin_url"
private const val filepathKey = "filepath"

/**
 * A local httpServer that act as a reverse proxy that interpretes a videoUrl into downloadedCached videoUrl
 */
internal class ReverseProxyServer @Throws(IOException::class) constructor(port: Int, private var delegate: ReverseProxyServerDelegate?): NanoHTTPD(port) {
    override fun serve(session: IHTTPSession?): Response {
        if(session != null){
            val originUrlString = session.parameters[originUrlKey]
            if(originUrlString != null) {
                //Pick cache
                val cacheFilePathString: String? = session.parameters[filepathKey]?.firstOrNull()
                if(cacheFilePathString!= null){
                    val cachedFile = File(cacheFilePathString)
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
                    setRequestProperty("range", "bytes=0-")
                    connect()

                    return ReverseProxyServerResponse(this, (session.headers["accept"] ?: "*/*"))
                }
            }

        }
        return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "__PARAM ERROR__" )
    }

}
