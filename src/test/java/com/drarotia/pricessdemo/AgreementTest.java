/*
 * Drives the first-run agreement overlay and the permission request that follows it. Trace posts
 * confirm that the hot update reaches END whether the user agrees or disagrees and grants or
 * denies. These tests launch without granting permissions first, so both the overlay and grantor's
 * permission screen appear.
 */
package com.drarotia.pricessdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.drarotia.pricessdemo.trace.HOT_UPDATE_STEP;
import com.github.dfqin.grantor.PermissionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class AgreementTest extends AppTestBase {

    /**
     * Taps one overlay button once it shows, then checks that the agreement text has gone by the
     * next frame.
     */
    private void tapOnAgreement(int id) {
        launch();
        waitUntil(() -> findInWindows(id) != null);
        findInWindows(id).performClick();
        idle();
        assertNull(findInWindows(R.id.agreementText));
    }

    /** Answers grantor's permission screen, which the app started, as the user would. */
    private Activity answerPermissionScreen(boolean grant) {
        // The permission screen is only recorded as a started intent, so the test builds and sets
        // it up by hand to make it run.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), intent.getComponent().getClassName());
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE));
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // Granting in the shadow application first makes the app's later permission checks match
        // the granted result passed in.
        if (grant) grantPermissions();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
        return screen;
    }

    @Test
    public void agreeIsTracedPermissionsAskedAndTheUpdateGoesOn() {
        tapOnAgreement(R.id.btn_agree);
        waitUntil(() -> tracedHotUpdateStep(HOT_UPDATE_STEP.AGREEMENT_SUCCESSS));
        answerPermissionScreen(true);
        waitUntil(() -> tracedHotUpdateStep(HOT_UPDATE_STEP.PREMISION_SUCCESS));
        waitUntil(() -> tracedHotUpdateStep(HOT_UPDATE_STEP.END));
    }

    @Test
    public void disagreeAndDenyAreTracedAndTheUpdateStillGoesOn() {
        tapOnAgreement(R.id.btn_disagree);
        waitUntil(() -> tracedHotUpdateStep(HOT_UPDATE_STEP.AGREEMENT_FAIL));
        answerPermissionScreen(false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        waitUntil(() -> tracedHotUpdateStep(HOT_UPDATE_STEP.PREMISION_FAIL));
        waitUntil(() -> tracedHotUpdateStep(HOT_UPDATE_STEP.END));
    }

    @Test
    public void policyLinkOpensTheBrowser() {
        launch();
        waitUntil(() -> findInWindows(R.id.agreementText) != null);
        TextView text = findInWindows(R.id.agreementText);
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        // The agreement text holds two links; the first opens the privacy page through an
        // ACTION_VIEW intent.
        assertEquals(2, links.length);
        links[0].onClick(text);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://agreement.example/page/help/privacy", browser.getDataString());
    }
}
