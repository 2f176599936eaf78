/*
 * Runs the hot update against served version files and archives. It checks the outcome in the
 * app's cached game directory, the server's request log and the trace posts. The cases cover an
 * app already up to date, a newer base fetched as a full package, an enabled patch carrying the
 * release tag, and patches that fall back to the full package. They also cover corrupt archives
 * fetched twice, and cached versions cleared in favour of the bundled assets.
 */
package com.drarotia.pricessdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;

import net.lingala.zip4j.ZipFile;

import com.drarotia.pricessdemo.hotupdate.HotUpdate;
import com.drarotia.pricessdemo.trace.HOT_UPDATE_STEP;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class HotUpdateTest extends AppTestBase {
    @Before
    public void setUpServer() {
        grantPermissions();
    }

    private MainActivity launchAndWaitForUpdateEnd() {
        MainActivity activity = launch();
        waitUntil(() -> tracedHotUpdateStep(HOT_UPDATE_STEP.END));
        return activity;
    }

    /** A zip holding one file, name, with text. */
    private byte[] zipOf(String name, String text) throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        File zip = new File(dir, "out.zip");
        new ZipFile(zip).addFile(file);
        return Files.readAllBytes(zip.toPath());
    }

    /** Where the app keeps the game files it downloads for AppConfig.EGRET_BASE_URL. */
    private File cacheGameDir() {
        // The path includes the server's port, which changes with each test, so it is computed
        // from the running server.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "http/localhost#0A" + server.port() + "/game");
    }

    private String cached(String name) throws Exception {
        return new String(Files.readAllBytes(new File(cacheGameDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void upToDateEndsWithoutDownloadAndFillsTheHotUpdateStepOfTheOverlay() {
        MainActivity activity = launchAndWaitForUpdateEnd();
        idle();
        // A missing bbgDownload directory shows that nothing was downloaded.
        assertFalse(new File(activity.getCacheDir(), "bbgDownload").exists());
        ProgressBar bar = findInWindows(R.id.CircularBar);
        // The overlay's circular bar stands at 30 after an update that fetched nothing.
        assertEquals(30, bar.getProgress());
        assertTrue(tracedHotUpdateStep(HOT_UPDATE_STEP.LOCALVER));
    }

    @Test
    public void newerBaseVersionDownloadsAndUnzipsTheFullPackage() throws Exception {
        // The local version 1 is below the remote minimum 2, so no patch applies and v3.zip is
        // fetched in full.
        serve("hotupdate/version.json", "{\"basepackVer\":3,\"basepackMin\":2}");
        serve("hotupdate/package/v3.zip", zipOf("main.js", "full v3"));
        launchAndWaitForUpdateEnd();
        assertEquals("full v3", cached("main.js"));
        assertTrue(tracedHotUpdateStep(HOT_UPDATE_STEP.UNZIP));
    }

    @Test
    public void patchOfferedWithTheTagIsDownloadedAndUnzipped() throws Exception {
        // The local version 1 meets the minimum 1, so patch v1_v2 is looked up, and its tags
        // include release, the configured tag.
        serve("hotupdate/version.json", "{\"basepackVer\":2,\"basepackMin\":1}");
        serve("hotupdate/patch/v1_v2.json", "{\"enable\":true,\"tag\":\"release,beta\"}");
        serve("hotupdate/patch/v1_v2.zip", zipOf("main.js", "patched"));
        launchAndWaitForUpdateEnd();
        assertEquals("patched", cached("main.js"));
        assertTrue(tracedHotUpdateStep(HOT_UPDATE_STEP.UNZIP_PATCH));
    }

    private void patchFallsBackToTheFullPackage(String flagJson) throws Exception {
        serve("hotupdate/version.json", "{\"basepackVer\":2,\"basepackMin\":1}");
        serve("hotupdate/patch/v1_v2.json", flagJson);
        serve("hotupdate/patch/v1_v2.zip", zipOf("main.js", "patched"));
        serve("hotupdate/package/v2.zip", zipOf("main.js", "full v2"));
        launchAndWaitForUpdateEnd();
        assertEquals("full v2", cached("main.js"));
        // The fallback is decided from the patch JSON alone, so the patch zip is never requested.
        assertFalse(requests.contains("GET /hotupdate/patch/v1_v2.zip"));
    }

    @Test
    public void disabledPatchFallsBackToTheFullPackage() throws Exception {
        patchFallsBackToTheFullPackage("{\"enable\":false,\"tag\":\"release\"}");
    }

    @Test
    public void patchWithoutTheTagFallsBackToTheFullPackage() throws Exception {
        patchFallsBackToTheFullPackage("{\"enable\":true,\"tag\":\"beta\"}");
    }

    /** The first download of path is not a zip; once it is fetched, a good one is served. */
    private void corruptArchiveIsDownloadedAgain(String path, String downloadedStep) throws Exception {
        // The bad body is in place before launch, so the first download gets it. The good zip is
        // swapped in once the download step is traced, so the retry gets that.
        serve(path, "not a zip");
        launch();
        waitUntil(() -> tracedHotUpdateStep(downloadedStep));
        serve(path, zipOf("main.js", "good"));
        waitUntil(() -> tracedHotUpdateStep(HOT_UPDATE_STEP.END));
        assertEquals("good", cached("main.js"));
        // Exactly two GETs of the archive: the corrupt one and the retry.
        assertEquals(2, requests.stream().filter(("GET /" + path)::equals).count());
    }

    @Test
    public void corruptFullPackageIsDownloadedAgain() throws Exception {
        serve("hotupdate/version.json", "{\"basepackVer\":3,\"basepackMin\":2}");
        corruptArchiveIsDownloadedAgain("hotupdate/package/v3.zip", HOT_UPDATE_STEP.GET_ZIP);
    }

    @Test
    public void corruptPatchIsDownloadedAgain() throws Exception {
        serve("hotupdate/version.json", "{\"basepackVer\":2,\"basepackMin\":1}");
        serve("hotupdate/patch/v1_v2.json", "{\"enable\":true,\"tag\":\"release\"}");
        corruptArchiveIsDownloadedAgain("hotupdate/patch/v1_v2.zip", HOT_UPDATE_STEP.GET_PATCH);
    }

    private void cachedVersionIsClearedAndTheAssetsUsed(String cachedVersion) throws Exception {
        File cache = cacheGameDir();
        // A leftover script and a cached version.json look like an earlier update, and both must
        // be removed.
        new File(cache, "js").mkdirs();
        Files.write(new File(cache, "js/old.js").toPath(), new byte[]{1});
        Files.write(new File(cache, "version.json").toPath(), cachedVersion.getBytes());
        launchAndWaitForUpdateEnd();
        assertFalse(new File(cache, "js/old.js").exists());
        assertFalse(new File(cache, "version.json").exists());
        // After clearing, the version comes from the bundled assets, which is 1.
        assertEquals(1, HotUpdate.getFinalPackVer());
    }

    @Test
    public void cachedVersionOlderThanTheAssetsIsClearedAndTheAssetsUsed() throws Exception {
        cachedVersionIsClearedAndTheAssetsUsed("{\"basepackVer\":0,\"basepackMin\":0}");
    }

    @Test
    public void cachedVersionThatIsNotJsonIsClearedAndTheAssetsUsed() throws Exception {
        // Truncated JSON is handled like an older version rather than stopping the update.
        cachedVersionIsClearedAndTheAssetsUsed("{\"basepackVer\":");
    }
}
