// Stand-in for the google_sign_in Flutter plug-in (its Dart and native halves can't be had here): attaches
// to the engine and does nothing else.
package io.flutter.plugins.googlesignin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class GoogleSignInPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
