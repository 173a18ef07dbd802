package co.lorvilio.video_player

/**
 * @param getFileFromCache call Flutter method channel to get the download file
 * The callback parameter contains filePath of Flutter
 */
interface ReverseProxyServerDelegate {
    fun getFileFromCache(key: String, callback: (String?) -> Unit )

}
