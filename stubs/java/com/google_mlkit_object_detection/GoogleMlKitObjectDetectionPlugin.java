// Stand-in for the google_mlkit_object_detection Flutter plug-in (its Dart and native halves can't be had here): attaches
// to the engine and does nothing else.
package com.google_mlkit_object_detection;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class GoogleMlKitObjectDetectionPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
