/*
 * Tests trace posting. JS trace events are filtered by event name, TraceModule's bbgEvent builds
 * the event body with defaults, and video session posts go out either once or repeatedly until
 * stopped. Posts are read back as "path body" strings. One test sets the test-build flag and
 * expects a device info toast.
 */
package com.drarotia.pricessdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.drarotia.pricessdemo.trace.TRACE_EVENT;
import com.drarotia.pricessdemo.trace.TraceModule;
import com.drarotia.pricessdemo.trace.VideoSessionState;
import com.drarotia.pricessdemo.trace.YmTraceModule;
import com.drarotia.pricessdemo.trace.HOT_UPDATE_STEP;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

public class TraceTest extends AppTestBase {

    private long count(String path, String part) {
        // Posts are kept as "path body", so the prefix check matches only the given path.
        return posts.stream().filter(p -> p.startsWith(path + " ") && p.contains(part)).count();
    }

    @Test
    public void jsTraceEventPostsListedKeysOnly() {
        grantPermissions();
        launch();
        waitUntil(() -> tracedHotUpdateStep(HOT_UPDATE_STEP.END));
        // Of the three events only videoAd_show is posted: levelUp is not a listed event and
        // HOT_PATCH is not posted either. The posted body adds appVersion "1.0.0_1" and gameVer
        // "1", with eventVal turned into the string jsonData.
        fromJs("J2N_TRACE_EVENT", "{\"eventKey\":\"levelUp\",\"userId\":\"u1\",\"eventVal\":{\"lv\":3}}");
        fromJs("J2N_TRACE_EVENT", "{\"eventKey\":\"HOT_PATCH\",\"userId\":\"u1\"}");
        fromJs("J2N_TRACE_EVENT", "{\"eventKey\":\"videoAd_show\",\"userId\":\"u1\",\"eventVal\":{\"lv\":3}}");
        waitUntil(() -> posted("/trace/event", "\"eventType\":\"videoAd_show\""));
        assertTrue(posted("/trace/event", "\"userId\":\"u1\",\"appVersion\":\"1.0.0_1\",\"gameVer\":\"1\""));
        assertTrue(posted("/trace/event", "\"jsonData\":\"{\\\"lv\\\":3}\""));
        assertFalse(posted("/trace/event", "levelUp"));
        assertFalse(posted("/trace/event", "HOT_PATCH"));
    }

    @Test
    public void eventNamesAndPayloadRules() {
        assertTrue(TRACE_EVENT.isBbgTraceEvent(TRACE_EVENT.OPEN_EGRET));
        assertTrue(TRACE_EVENT.isBbgTraceEvent("adDownload_start"));
        assertFalse(TRACE_EVENT.isBbgTraceEvent("levelUp"));

        TraceModule trace = BbgApplication.traceModule;
        // Called without a launch: appVersion is "_0" and gameVer is left out, a null user becomes
        // "unknown", and a null map with an empty payload gives jsonData "{}".
        trace.bbgEvent("videoAd_a", new HashMap<>(), "{\"x\":1}", null);
        trace.bbgEvent("videoAd_b", null, "", "u2");
        waitUntil(() -> posts.size() == 2);
        assertTrue(posted("/trace/event", "\"eventType\":\"videoAd_a\",\"version\":1,\"channelId\":\"1000\","
                + "\"packageId\":\"1001\",\"userId\":\"unknown\",\"appVersion\":\"_0\",\"jsonData\":\"{\\\"x\\\":1}\""));
        assertTrue(posted("/trace/event", "\"eventType\":\"videoAd_b\""));
        assertTrue(posted("/trace/event", "\"userId\":\"u2\",\"appVersion\":\"_0\",\"jsonData\":\"{}\""));
        assertFalse(posted("/trace/event", "gameVer"));
    }

    @Test
    public void testBuildShowsDeviceInfoToast() {
        // FLAG_TEST is static, so it is reset in finally to keep later tests on the normal path.
        AppConfig.FLAG_TEST = true;
        try {
            new YmTraceModule(RuntimeEnvironment.getApplication());
        } finally {
            AppConfig.FLAG_TEST = false;
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("{\"device_id\":"));
    }

    @Test
    public void videoSessionPostsOnceOrInALoopUntilStopped() throws Exception {
        TraceModule trace = BbgApplication.traceModule;
        trace.bbgVideoSessionEvent("s1", "u1", "code1", VideoSessionState.show);
        waitUntil(() -> posted("/trace/session", "\"sessionId\":\"s1\",\"userId\":\"u1\",\"videoAdCode\":\"code1\",\"state\":\"show\""));

        trace.bbgVideoSessionEventStart("s2", "u1", "code2", VideoSessionState.playing);
        // A second start for the same session does not replace its state: no post ever carries
        // "complete".
        trace.bbgVideoSessionEventStart("s2", "u1", "code2", VideoSessionState.complete);
        waitUntil(() -> count("/trace/session", "\"s2\"") >= 2);
        trace.bbgVideoSessionEventStop("s2");
        // The first pause lets a post already in flight land before counting; 1.5 s later the
        // count has not grown, so the loop has ended.
        Thread.sleep(300);
        long stopped = count("/trace/session", "\"s2\"");
        Thread.sleep(1500);
        assertEquals(stopped, count("/trace/session", "\"s2\""));
        assertFalse(posted("/trace/session", "complete"));
    }
}
