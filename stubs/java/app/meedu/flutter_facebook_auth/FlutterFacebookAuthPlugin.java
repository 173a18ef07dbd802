// Stand-in for the flutter_facebook_auth Flutter plug-in (its Dart and native halves can't be had here): attaches
// to the engine and does nothing else.
package app.meedu.flutter_facebook_auth;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class FlutterFacebookAuthPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
