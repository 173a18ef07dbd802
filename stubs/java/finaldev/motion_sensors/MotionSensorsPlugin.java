// Stand-in for the motion_sensors Flutter plug-in (its Dart and native halves can't be had here): attaches
// to the engine and does nothing else.
package finaldev.motion_sensors;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class MotionSensorsPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
