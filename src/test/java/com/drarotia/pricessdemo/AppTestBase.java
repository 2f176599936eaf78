package com.drarotia.pricessdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.drarotia.pricessdemo.hotupdate.HotUpdate;
import com.drarotia.pricessdemo.hotupdate.HotUpdateStep;
import com.drarotia.pricessdemo.start.StartApp;
import com.drarotia.pricessdemo.start.StubServer;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs the app from its launcher activity against a local HTTP server standing in for the game's
 * servers (AppConfig's addresses point at it), and plays the game's side of the JS bridge.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;
    protected File serverRoot;
    /** "path body" of each POST the server got. */
    protected List<String> posts;
    /** "METHOD path" of each request the server got. */
    protected List<String> requests;
    /** "NAME payload" of each message native sent to the game. */
    protected final List<String> toJs = new CopyOnWriteArrayList<>();
    protected ActivityController<MainActivity> main;

    @Before
    public void startServer() throws Exception {
        serverRoot = Files.createTempDirectory("served").toFile();
        server = new StubServer(serverRoot, 0, false);
        posts = server.posts;
        requests = server.requests;
        server.start();
        String base = "http://localhost:" + server.port() + "/";
        for (Field f : AppConfig.class.getFields()) {
            if (f.get(null) instanceof String && ((String) f.get(null)).startsWith("http://localhost:")) {
                f.set(null, ((String) f.get(null)).replaceFirst("http://localhost:\\d+/", base));
            }
        }
        serve("hotupdate/version.json", "{\"basepackVer\":1,\"basepackMin\":1}");
        resetHotUpdate();
        EgretNativeAndroid.gameSide = (name, message) -> toJs.add(name + " " + message);
        // the loading spinner animates for ever: frames run only as the clock is moved on
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void stopServer() throws Exception {
        // ends a hot update loop that still waits, so it can't reach the next test
        setHotUpdateField("hotUpdateGetNecessaryPermision", true);
        setHotUpdateField("mHotUpdateStep", HotUpdateStep.END);
        Thread.sleep(400);
        server.stop();
    }

    private static void setHotUpdateField(String name, Object value) throws Exception {
        Field f = HotUpdate.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** HotUpdate keeps its state in static fields, which outlive one launch. */
    private static void resetHotUpdate() throws Exception {
        for (Field f : HotUpdate.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            Class<?> t = f.getType();
            if (t == boolean.class || t == Boolean.class) f.set(null, false);
            else if (t == HotUpdateStep.class) f.set(null, HotUpdateStep.GET_GAMEVER);
            else if (t == JSONObject.class || t == File.class || f.getName().startsWith("prDownload")) f.set(null, null);
            else if (f.getName().equals("h5ReloadVersion")) f.set(null, "");
        }
    }

    protected void serve(String path, byte[] content) throws Exception {
        File file = new File(serverRoot, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    protected void serve(String path, String content) throws Exception {
        serve(path, content.getBytes(StandardCharsets.UTF_8));
    }

    protected void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A launcher tap: SplashActivity, then the MainActivity it starts. */
    protected MainActivity launch() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertTrue(splash.get().isFinishing());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle();
        return main.get();
    }

    /** Runs the main thread for one frame (views are laid out on the frame after they change). */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
    }

    /** Runs the main thread and lets background work go on until cond holds (10 s at most). */
    protected void waitUntil(BooleanSupplier cond) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The game's JS sends a message to native. */
    protected void fromJs(String name, String payload) {
        EgretNativeAndroid.current.sendToNative(name, payload);
        idle();
    }

    /** Waits for native's next message to the game under name, and returns its payload. */
    protected String waitForJs(String name) {
        waitUntil(() -> toJs.stream().anyMatch(m -> m.startsWith(name + " ")));
        String m = toJs.stream().filter(s -> s.startsWith(name + " ")).findFirst().get();
        toJs.remove(m);
        return m.substring(name.length() + 1);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findInWindows(int id) {
        for (View root : StartApp.windowRoots()) {
            View found = root.findViewById(id);
            if (found != null) return (T) found;
        }
        return null;
    }

    /** Whether the app has posted the HOT_UPDATE trace of that step. */
    protected boolean tracedHotUpdateStep(String step) {
        return posted("/trace/event", "\\\"STEP\\\":\\\"" + step + "\\\"");
    }

    protected boolean posted(String path, String part) {
        return posts.stream().anyMatch(p -> p.startsWith(path + " ") && p.contains(part));
    }
}
