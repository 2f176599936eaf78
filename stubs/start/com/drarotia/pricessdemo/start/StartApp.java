/*
 * The start: plays the app in its host, Robolectric, as a device and the game would (see README).
 * It starts the stub server, taps the launcher (SplashActivity) and opens each activity that the
 * app starts, then plays a script file, one line a step:
 *   NAME payload   the game's JS sends payload to the native handler NAME
 *   wait MS        the app runs that long (main thread and background work)
 *   click ID       taps the view with that resource id in the app's windows
 *   grant / deny   answers the pending permission request
 *   back           presses the back key
 * It prints each message native sends to the game, each toast, dialog title and intent that leaves
 * the app, and the end of the process. Run: mvn -B -q test -Dtest=StartApp -Dstart.script=FILE
 */
package com.drarotia.pricessdemo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.drarotia.pricessdemo.SplashActivity;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final List<Activity> activities = new ArrayList<>();
    private final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();
    private Application app;
    private int toasts;
    private int dialogs;
    private List<String> overlays = new ArrayList<>();

    /** Thrown where the app ends its process. */
    private static class ProcessEnded extends SecurityException {
        final int status;

        ProcessEnded(int status) {
            this.status = status;
        }
    }

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the loading spinner animates for ever: frames run only as the clock is moved on
        ShadowChoreographer.setPaused(true);
        StubServer server = new StubServer(new File(System.getProperty("start.served", "stubs/served")), 8765, true);
        server.start();
        EgretNativeAndroid.gameSide = (name, message) -> System.out.println(name + " " + message);
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ProcessEnded(status);
            }
        });
        try {
            app.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(app, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            run(600);
            for (String line : Files.readAllLines(Paths.get(System.getProperty("start.script", "stubs/sample-start.txt")))) {
                play(line.trim());
            }
        } catch (ProcessEnded end) {
            System.out.println("process ended " + end.status);
        } finally {
            System.setSecurityManager(before);
            server.stop();
        }
    }

    private void play(String line) throws Exception {
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] step = line.split(" ", 2);
        String arg = step.length > 1 ? step[1] : "";
        switch (step[0]) {
            case "wait":
                run(Integer.parseInt(arg));
                return;
            case "click":
                find(arg).performClick();
                break;
            case "grant":
            case "deny":
                answerPermissions(step[0].equals("grant"));
                break;
            case "back":
                Activity top = top();
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            default:
                EgretNativeAndroid.current.sendToNative(step[0], arg);
        }
        run(17);
    }

    /** Lets the app run for ms: one frame at a time on the main thread, real time for the rest. */
    private void run(int ms) throws Exception {
        for (int t = 0; t < ms; t += 17) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            Thread.sleep(17);
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                open(intent);
            }
            report();
        }
    }

    /**
     * An activity of the app's is started as the device would; a permission request waits for
     * grant or deny; any other intent leaves the app.
     */
    private void open(Intent intent) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            System.out.println("permissions asked");
            return;
        }
        try {
            if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                System.out.println("activity " + type.getSimpleName());
                activities.add(Robolectric.buildActivity(type, intent).setup().get());
                return;
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("intent " + intent.getAction() + " " + intent.getDataString()
                + (intent.getType() == null ? "" : " " + intent.getType()));
    }

    /** Prints what appeared on the screen since the last frame. */
    private void report() throws Exception {
        List<String> overlays = new ArrayList<>();
        for (View root : windowRoots()) {
            if (!root.getClass().getSimpleName().equals("DecorView")) overlays.add(root.getClass().getSimpleName());
        }
        for (String overlay : overlays) {
            if (!this.overlays.remove(overlay)) System.out.println("window shown " + overlay);
        }
        for (String overlay : this.overlays) System.out.println("window removed " + overlay);
        this.overlays = overlays;
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        }
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (; dialogs < shown.size(); dialogs++) {
            Dialog dialog = shown.get(dialogs);
            CharSequence title = null;
            if (dialog instanceof AlertDialog) {
                title = shadowOf((AlertDialog) dialog).getTitle();
            } else {
                View view = dialog.findViewById(app.getResources().getIdentifier("alertTitle", "id", app.getPackageName()));
                if (view instanceof TextView) title = ((TextView) view).getText();
            }
            System.out.println("dialog " + title);
        }
    }

    private Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) return activities.get(i);
        }
        throw new IllegalStateException("no activity is showing");
    }

    /** The view with that resource id (the app's, else Android's) in the topmost window holding one. */
    private View find(String name) throws Exception {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        List<View> roots = windowRoots();
        Collections.reverse(roots);
        for (View root : roots) {
            View view = root.findViewById(id);
            if (view != null && view.isShown()) return view;
        }
        throw new IllegalStateException("no view " + name + " is showing");
    }

    /** The root views of the app's windows, the oldest first. */
    @SuppressWarnings("unchecked")
    public static List<View> windowRoots() {
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(global));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void answerPermissions(boolean grant) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request == null || !answered.add(request)) continue;
            if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            return;
        }
        throw new IllegalStateException("no permission request is pending");
    }
}
