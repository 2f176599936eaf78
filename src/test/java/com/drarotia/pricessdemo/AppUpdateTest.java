/*
 * Exercises the app-update messages the game sends after the hot update has finished: check,
 * download and install. The check looks up this build's versionName_versionCode_channel_sonChannel
 * key in the served version map, and the download fetches the APK named there. Install then starts
 * a package-installer view intent through the app's file provider.
 */
package com.drarotia.pricessdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.drarotia.pricessdemo.JsBridge.JsEvent;
import com.drarotia.pricessdemo.trace.HOT_UPDATE_STEP;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppUpdateTest extends AppTestBase {

    @Before
    public void launchPastHotUpdate() {
        grantPermissions();
        launch();
        waitUntil(() -> tracedHotUpdateStep(HOT_UPDATE_STEP.END));
        // Clears the activities started during launch, so the install check sees only the
        // installer intent.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    @Test
    public void newerAppIsFoundDownloadedAndHandedToTheInstaller() throws Exception {
        // The key is version 1.0.0, code 1, channel 1000 and son channel 1001, which matches this
        // build, so canUpdate is true.
        serve("app/appVer.json", "{\"1.0.0_1_1000_1001\":\"pricess_1.1.apk\"}");
        serve("app/pricess_1.1.apk", "apk bytes");
        fromJs(JsEvent.J2N_CHECK_UPDATE_APP, "");
        assertEquals("{\"canUpdate\":true,\"getErr\":false}", waitForJs(JsEvent.N2J_CHECK_UPDATE_APP));
        fromJs(JsEvent.J2N_DOWNLOAD_APP, "");
        assertEquals("{\"success\":true}", waitForJs(JsEvent.N2J_DOWNLOAD_APP));
        fromJs(JsEvent.J2N_INSTALL_APP, "");
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.drarotia.pricessdemo.BBGFileprovider/bbgDownload/pricess_1.1.apk", install.getDataString());
    }

    @Test
    public void noNewerAppOrAMissingApkAnswersNo() throws Exception {
        // With no appVer.json served, the answer is no and getErr is false. A key for another
        // version also gives no, while a body that is not JSON sets getErr.
        fromJs(JsEvent.J2N_CHECK_UPDATE_APP, "");
        assertEquals("{\"canUpdate\":false,\"getErr\":false}", waitForJs(JsEvent.N2J_CHECK_UPDATE_APP));
        serve("app/appVer.json", "{\"0.9.0_1_1000_1001\":\"old.apk\"}");
        fromJs(JsEvent.J2N_CHECK_UPDATE_APP, "");
        assertEquals("{\"canUpdate\":false,\"getErr\":false}", waitForJs(JsEvent.N2J_CHECK_UPDATE_APP));
        serve("app/appVer.json", "not json");
        fromJs(JsEvent.J2N_CHECK_UPDATE_APP, "");
        assertEquals("{\"canUpdate\":false,\"getErr\":true}", waitForJs(JsEvent.N2J_CHECK_UPDATE_APP));

        // A matching key whose APK the server lacks makes the download fail, and install then
        // starts nothing.
        serve("app/appVer.json", "{\"1.0.0_1_1000_1001\":\"missing.apk\"}");
        fromJs(JsEvent.J2N_CHECK_UPDATE_APP, "");
        waitForJs(JsEvent.N2J_CHECK_UPDATE_APP);
        fromJs(JsEvent.J2N_DOWNLOAD_APP, "");
        assertEquals("{\"success\":false}", waitForJs(JsEvent.N2J_DOWNLOAD_APP));
        fromJs(JsEvent.J2N_INSTALL_APP, "");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
