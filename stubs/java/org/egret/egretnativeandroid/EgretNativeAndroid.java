/*
 * Stand-in for the Egret native runtime (a game engine that can't be had here; see README). It
 * renders nothing: it keeps the handlers given to setExternalInterface, hands the game's messages
 * to them, hands every callExternalInterface message to the game's side, and once initialize has
 * loaded the game it reports @onState "starting" then "running", as the runtime does.
 */
package org.egret.egretnativeandroid;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.HashMap;
import java.util.Map;

public class EgretNativeAndroid {
    private static final String TAG = "EgretNativeAndroid";

    /** The game's side of the bridge: gets each message that native sends to JS. */
    public interface GameSide {
        void onMessage(String name, String message);
    }

    /** Set by the host (the start runner, tests) to play the game's side. */
    public static GameSide gameSide;
    /** The runtime most recently created. */
    public static EgretNativeAndroid current;

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public boolean immersiveMode;
        public boolean useCutout;
        public String preloadPath;
    }

    public final Config config = new Config();
    private final Map<String, INativePlayer.INativeInterface> handlers = new HashMap<>();
    private final FrameLayout rootFrameLayout;
    private boolean paused;

    public EgretNativeAndroid(Activity activity) {
        rootFrameLayout = new FrameLayout(activity);
        current = this;
    }

    public boolean checkGlEsVersion() {
        return true;
    }

    public boolean initialize(String url) {
        Log.i(TAG, "initialize|" + url + "|preload:" + config.preloadPath);
        new Handler(Looper.getMainLooper()).post(() -> {
            sendToNative("@onState", "{\"state\":\"starting\"}");
            sendToNative("@onState", "{\"state\":\"running\"}");
        });
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    public void pause() {
        paused = true;
        Log.i(TAG, "pause");
    }

    public void resume() {
        paused = false;
        Log.i(TAG, "resume");
    }

    public boolean isPaused() {
        return paused;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface handler) {
        handlers.put(name, handler);
    }

    public boolean hasExternalInterface(String name) {
        return handlers.containsKey(name);
    }

    /** Native to JS. */
    public void callExternalInterface(String name, String message) {
        Log.i(TAG, "callExternalInterface|" + name + "|" + message);
        GameSide side = gameSide;
        if (side != null) {
            side.onMessage(name, message);
        }
    }

    /** JS to native, as the game's JS does: the handler registered under name gets message. */
    public void sendToNative(String name, String message) {
        INativePlayer.INativeInterface handler = handlers.get(name);
        if (handler == null) {
            Log.w(TAG, "no handler for " + name);
            return;
        }
        handler.callback(message);
    }
}
