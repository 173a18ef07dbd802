/*
 * Starts a loopback backend built from system-property settings, launches MainActivity under
 * Robolectric, can send one method call from the Dart side, then prints its outcome and the calls
 * the app sent on the others channel, and saves a PNG of the activity's window. The order matters:
 * the backend settings are filled in before BackendServer.fromSettings reads them. The API URL
 * property is set before the activity is built. The others channel is taken over before the
 * optional call, and its list is printed only after that call.
 */
package com.talrato.placey;

import android.graphics.Bitmap;
import android.view.View;
import io.flutter.plugin.common.MethodCall;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the backend replacement on loopback and points the app's
 * settings at it, then Robolectric launches MainActivity through the Flutter host stand-in, plays the Dart side for one method call given as system properties (start.channel,
 * start.method, start.args as JSON) and prints the answer, what the app sent to Dart, and where
 * the screenshot of the activity's window was saved. Not run with the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // A fresh random hex key on each run, unless one was passed with -D, because setDefault
        // leaves a value already given in place.
        setDefault("talrato.api.key", Long.toHexString(new java.security.SecureRandom().nextLong()));
        setDefault("talrato.api.tx_cipher", "Blowfish");
        setDefault("talrato.api.tx_transformation", "Blowfish/ECB/NoPadding");
        // Called only after the three defaults above, so fromSettings reads either the caller's
        // values or these.
        com.talrato.backend.BackendServer backend = com.talrato.backend.BackendServer.fromSettings();
        backend.start();
        // Set without setDefault, so the URL always matches the address this backend reports.
        System.setProperty("talrato.api.url", backend.baseUrl());
        System.out.println("backend replacement on " + backend.baseUrl());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide dart = new DartSide(activity.getFlutterEngine().getDartExecutor());
        // The list it returns is printed only after the optional call below.
        List<MethodCall> others = dart.handle("com.talrato.placey/others");
        System.out.println("MainActivity started; Flutter engine configured.");

        // An empty or absent start.channel skips the call, and start.method has no default.
        String channel = System.getProperty("start.channel", "");
        if (!channel.isEmpty()) {
            String method = System.getProperty("start.method");
            // start.args defaults to the JSON text null, which toJava turns into a Java null; for
            // example, {"a":[1]} becomes a Map whose key a maps to a List holding 1.
            Object arguments = toJava(new JSONTokener(System.getProperty("start.args", "null")).nextValue());
            DartSide.Reply reply = dart.call(channel, method, arguments);
            // The checks run in this order: no answer, not implemented, error code, and only then
            // the value.
            if (!reply.done) {
                System.out.println(channel + " " + method + " -> no answer within 10 s");
            } else if (reply.notImplemented) {
                System.out.println(channel + " " + method + " -> not implemented");
            } else if (reply.errorCode != null) {
                System.out.println(channel + " " + method + " -> error " + reply.errorCode);
            } else {
                System.out.println(channel + " " + method + " -> " + reply.value);
            }
        }
        for (MethodCall call : others) {
            System.out.println("sent to Dart on com.talrato.placey/others: " + call.method + " " + call.arguments);
        }

        // Measured and laid out by hand at exactly 1080 x 1920 px so the decor view has that size
        // to draw at, and the bitmap below has the same size.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // A relative path such as the default is resolved against the working directory, and its
        // folder has to exist already for the stream to open.
        File file = new File(System.getProperty("start.screenshot", "target/start-screenshot.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
        backend.stop();
    }

    /**
     * Fills in a property only when the caller left it unset, so values given on the command line
     * win.
     */
    private static void setDefault(String name, String value) {
        if (System.getProperty(name) == null) {
            System.setProperty(name, value);
        }
    }

    /**
     * Works recursively: a JSONObject becomes a LinkedHashMap that keeps key order, a JSONArray
     * becomes a List, JSONObject.NULL becomes null, and strings, numbers and booleans are returned
     * as they are.
     */
    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
