// Stand-in for the firebase_remote_config Flutter plug-in (its Dart and native halves can't be had here): attaches
// to the engine and does nothing else.
package io.flutter.plugins.firebase.firebaseremoteconfig;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class FirebaseRemoteConfigPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
