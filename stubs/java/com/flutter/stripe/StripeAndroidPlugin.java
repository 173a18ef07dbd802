// Stand-in for the flutter_stripe Flutter plug-in (its Dart and native halves can't be had here): attaches
// to the engine and does nothing else.
package com.flutter.stripe;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class StripeAndroidPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
