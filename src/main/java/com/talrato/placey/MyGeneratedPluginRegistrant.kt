package com.talrato.placey

import co.lorvilio.video_exporter.VideoExporterPlugin
import co.lorvilio.video_player.VideoPlayerPlugin
import io.flutter.embedding.engine.FlutterEngine

/**
 * Registers the app's own Flutter plug-ins with the engine; the others are added on demand
 * through the plugins channel.
 */
object MyGeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(VideoPlayerPlugin())
        flutterEngine.plugins.add(VideoExporterPlugin())
    }
}
