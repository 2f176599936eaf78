/*
 * Tests the loading overlay once launch has passed the end of the hot update. JS messages set the
 * text, map a step's progress onto the overall 0 to 100 bar and finally hide the overlay, while
 * progress or message input that is incomplete or not JSON leaves it unchanged. The last test
 * checks LoadViewStep's step ranges directly.
 */
package com.drarotia.pricessdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarotia.pricessdemo.JsBridge.JsEvent;
import com.drarotia.pricessdemo.loadview.LoadView;
import com.drarotia.pricessdemo.loadview.LoadViewStep;
import com.drarotia.pricessdemo.start.StartApp;
import com.drarotia.pricessdemo.trace.HOT_UPDATE_STEP;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LoadingOverlayTest extends AppTestBase {

    @Before
    public void launchPastHotUpdate() {
        grantPermissions();
        launch();
        waitUntil(() -> tracedHotUpdateStep(HOT_UPDATE_STEP.END));
        idle();
    }

    @Test
    public void jsSetsMessageAndOverallProgressThenHidesTheOverlay() {
        fromJs(JsEvent.J2N_LOADMESSAGE, "{\"msg\":\"加载资源\"}");
        assertEquals("加载资源", ((TextView) findInWindows(R.id.msgText)).getText().toString());

        fromJs(JsEvent.J2N_LOADPROGRESS, "{\"step\":\"EGRET_LOADRES\",\"current\":50,\"total\":200}");
        ProgressBar bar = findInWindows(R.id.CircularBar);
        assertEquals(100, bar.getMax());
        // EGRET_LOADRES at 50 of 200 shows 48, not 25: the bar holds the overall value that the
        // step range test below computes for the same input.
        assertEquals(48, bar.getProgress());

        fromJs(JsEvent.J2N_HIDE_LOADING, "");
        assertNull(findInWindows(R.id.CircularBar));
    }

    @Test
    public void progressWithoutCurrentOrTotalOrWithBadJsonLeavesTheOverlay() {
        // Without a step the bar still moves, to 33, not the 42-of-100-gives-42 pass-through that
        // an unknown step name gets below.
        fromJs(JsEvent.J2N_LOADPROGRESS, "{\"current\":30,\"total\":100}");
        ProgressBar bar = findInWindows(R.id.CircularBar);
        assertEquals(33, bar.getProgress());
        fromJs(JsEvent.J2N_LOADPROGRESS, "{\"step\":\"EGRET_SAVE\",\"total\":100}");
        fromJs(JsEvent.J2N_LOADPROGRESS, "{\"step\":\"EGRET_SAVE\",\"current\":100}");
        fromJs(JsEvent.J2N_LOADMESSAGE, "not json");
        // Neither progress message missing current or total nor the non-JSON message changes
        // anything: the bar stays at 33 and the text stays empty.
        assertEquals(33, bar.getProgress());
        assertEquals("", ((TextView) findInWindows(R.id.msgText)).getText().toString());
    }

    @Test
    public void aNewActivityShowsAnOverlayOfItsOwn() {
        main.pause().stop().destroy();
        // The activity is rebuilt from the same intent; the check requires a LoadView whose
        // context is the new activity, not the destroyed one.
        main = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        idle();
        assertTrue(StartApp.windowRoots().stream().anyMatch(v -> v instanceof LoadView && v.getContext() == main.get()));
    }

    @Test
    public void stepRangesMapOntoTheOverallBarRoundingDown() {
        new LoadViewStep();
        // Element 1 is the overall value, truncated: HOT_UPDATE 50 of 100 gives 15, EGRET_INIT 1
        // of 2 gives 35, EGRET_LOADRES 50 of 200 gives 48. An unknown step keeps its current
        // value, 42, and gives 100 as element 0.
        assertEquals(15, (int) LoadViewStep.getStepPrgress(LoadViewStep.HOT_UPDATE, 100, 50)[1]);
        assertEquals(35, (int) LoadViewStep.getStepPrgress(LoadViewStep.EGRET_INIT, 2, 1)[1]);
        assertEquals(48, (int) LoadViewStep.getStepPrgress(LoadViewStep.EGRET_LOADRES, 200, 50)[1]);
        assertEquals(100, (int) LoadViewStep.getStepPrgress(LoadViewStep.EGRET_SAVE, 100, 100)[1]);
        assertEquals(42, (int) LoadViewStep.getStepPrgress("UNKNOWN", 100, 42)[1]);
        assertEquals(100, (int) LoadViewStep.getStepPrgress("UNKNOWN", 100, 42)[0]);
    }
}
