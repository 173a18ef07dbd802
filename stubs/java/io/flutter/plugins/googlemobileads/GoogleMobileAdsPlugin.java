// Stand-in for the google_mobile_ads Flutter plug-in (an ad service, not rebuilt here): keeps the
// native-ad factories registered per engine, under their factory id.
package io.flutter.plugins.googlemobileads;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import io.flutter.embedding.engine.FlutterEngine;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class GoogleMobileAdsPlugin {
    private static final Map<FlutterEngine, Map<String, NativeAdFactory>> FACTORIES = new WeakHashMap<>();

    /**
     * Registration works for any engine here, while the real plug-in returns false unless
     * GoogleMobileAdsPlugin has been added to that engine.
     */
    public static boolean registerNativeAdFactory(FlutterEngine engine, String factoryId, NativeAdFactory factory) {
        Map<String, NativeAdFactory> factories = FACTORIES.computeIfAbsent(engine, e -> new HashMap<>());
        if (factories.containsKey(factoryId)) {
            return false;
        }
        factories.put(factoryId, factory);
        return true;
    }

    public static NativeAdFactory unregisterNativeAdFactory(FlutterEngine engine, String factoryId) {
        Map<String, NativeAdFactory> factories = FACTORIES.get(engine);
        return factories == null ? null : factories.remove(factoryId);
    }

    public static NativeAdFactory getNativeAdFactory(FlutterEngine engine, String factoryId) {
        Map<String, NativeAdFactory> factories = FACTORIES.get(engine);
        return factories == null ? null : factories.get(factoryId);
    }

    public interface NativeAdFactory {
        NativeAdView createNativeAd(NativeAd nativeAd, Map<String, Object> customOptions);
    }
}
