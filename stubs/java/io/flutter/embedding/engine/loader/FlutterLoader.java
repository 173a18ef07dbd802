// Stand-in for Flutter's FlutterLoader (the Flutter host can't be had here): names a Dart asset's
// path among the app's assets, as Flutter lays them out.
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    public String getLookupKeyForAsset(String asset) {
        return "flutter_assets/" + asset;
    }

    public String getLookupKeyForAsset(String asset, String packageName) {
        return getLookupKeyForAsset("packages/" + packageName + "/" + asset);
    }
}
