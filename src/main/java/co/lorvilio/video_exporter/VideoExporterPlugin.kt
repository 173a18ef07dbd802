/*
 * Connects the Dart-facing export API to a VideoExporter while the plug-in is attached. Attaching
 * creates the exporter and its event channel and then registers the handlers. Detaching removes
 * the handlers, cancels any running export and drops the exporter.
 */
package co.lorvilio.video_exporter

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel

/**
 * The video_exporter plug-in: answers Messages.VideoExporterApi with a VideoExporter whose
 * progress events ({status 1 progress, 2 completed, 3 failed, 4 canceled; progress}) go out on
 * "co.lorvilio/video_exporter/events".
 */
class VideoExporterPlugin : FlutterPlugin, Messages.VideoExporterApi {
    private var exporter: VideoExporter? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        exporter = VideoExporter(EventChannel(binding.binaryMessenger, "co.lorvilio/video_exporter/events"))
        Messages.VideoExporterApi.setup(binding.binaryMessenger, this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Messages.VideoExporterApi.setup(binding.binaryMessenger, null)
        exporter?.cancelExport()
        exporter = null
    }

    override fun exportVideo(options: Messages.ExportOptions) {
        // The !! needs an attached plug-in: a call with no exporter throws, and the message
        // handler reports that to Dart as an error.
        exporter!!.exportVideo(options)
    }

    override fun trimAndExportVideo(options: Messages.ExportOptions) {
        exporter!!.trimAndExportVideo(options)
    }

    override fun exportAndMergeVideos(options: List<Messages.ExportOptions>, mediaFormat: String?) {
        // A null media format falls back to the AVC MIME type.
        exporter!!.exportAndMergeVideos(options, mediaFormat ?: "video/avc")
    }

    override fun cancelExport() {
        exporter!!.cancelExport()
    }
}
