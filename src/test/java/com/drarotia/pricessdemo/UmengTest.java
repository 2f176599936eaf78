package com.drarotia.pricessdemo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drarotia.pricessdemo.trace.TRACE_EVENT;
import com.drarotia.pricessdemo.trace.HOT_UPDATE_STEP;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Alone in its class: Umeng keeps the first application it was initialised with, and each test
 * class runs in a JVM of its own.
 */
public class UmengTest extends AppTestBase {
    @Test
    public void twoArgumentEventsReachUmeng() {
        grantPermissions();
        launch();
        waitUntil(() -> tracedHotUpdateStep(HOT_UPDATE_STEP.END));
        main.pause().stop(); // Umeng writes its events down when the app leaves the foreground
        File db = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "databases/ua.db");
        Set<String> events = new HashSet<>();
        waitUntil(() -> {
            events.clear();
            try (SQLiteDatabase ua = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor c = ua.rawQuery("select __e from __et", null)) {
                while (c.moveToNext()) events.add(c.getString(0));
            } catch (Exception notYet) {
            }
            return events.contains(TRACE_EVENT.OPEN_EGRET);
        });
        assertTrue(events.contains(TRACE_EVENT.HOT_UPDATE));
        assertFalse(events.contains(TRACE_EVENT.OPEN_GAME));
    }
}
