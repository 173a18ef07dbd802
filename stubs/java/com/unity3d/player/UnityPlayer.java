// Stand-in for Unity's player view (com.unity3d.player, not served): a plain FrameLayout that keeps the
// player's life-cycle state, and UnitySendMessage, which hands each message to the scene set by setScene
// (a test or tool playing the Unity side) and keeps the last ones sent.
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    /** What the Unity side does with a message sent to one of its objects. */
    public interface Scene {
        void onMessage(String gameObject, String method, String argument);
    }

    private static volatile Scene scene;
    private static final List<String[]> sent = Collections.synchronizedList(new ArrayList<>());

    private final Bundle settings = new Bundle();
    private boolean initialized;
    private boolean running;
    private boolean destroyed;

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void setScene(Scene s) { scene = s; }

    /** Messages sent so far, each {gameObject, method, argument}. */
    public static List<String[]> sentMessages() { return sent; }

    public static void UnitySendMessage(String gameObject, String method, String argument) {
        sent.add(new String[]{gameObject, method, argument});
        Scene s = scene;
        if (s != null) s.onMessage(gameObject, method, argument);
    }

    public Bundle getSettings() { return settings; }

    public void init(int glesMode, boolean trueColor8888) {
        settings.putInt("gles_mode", glesMode);
        initialized = true;
    }

    public boolean isInitialized() { return initialized; }

    public boolean isRunning() { return running; }

    public void start() { }

    public void stop() { }

    public void resume() { if (!destroyed) running = true; }

    public void pause() { running = false; }

    public void destroy() {
        running = false;
        destroyed = true;
    }

    public void lowMemory() { }

    public void configurationChanged(Configuration newConfig) { }

    public void windowFocusChanged(boolean hasFocus) { }
}
