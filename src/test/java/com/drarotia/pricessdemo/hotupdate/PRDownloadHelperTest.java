/*
 * Tests PRDownloadHelper, which downloads a group of files from the test server and reports to one
 * callback. Progress is reported as files finish, and success or failure comes once for the whole
 * group. A retry after a failure fetches only the files that did not complete.
 */
package com.drarotia.pricessdemo.hotupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarotia.pricessdemo.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PRDownloadHelperTest extends AppTestBase {
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final PRDownloadHelper.DownloadCallback callback = new PRDownloadHelper.DownloadCallback() {
        @Override
        public void onSuccess() {
            calls.add("success");
        }

        @Override
        public void onFail() {
            calls.add("fail");
        }

        @Override
        public void onPrgress(Integer max, Integer prgress) {
            calls.add(prgress + "/" + max);
        }
    };

    /**
     * Every task goes into the same cache folder "group"; resetTasks clears any tasks already
     * queued before the new ones are added.
     */
    private PRDownloadHelper group(String... names) {
        String base = "http://localhost:" + server.port() + "/files/";
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "group");
        PRDownloadHelper helper = new PRDownloadHelper();
        helper.resetTasks();
        for (String name : names) {
            helper.addTask(base + name, dir + "/" + name);
        }
        return helper;
    }

    @Test
    public void groupSucceedsOnceWithProgressAsFilesEnd() throws Exception {
        serve("files/a.js", "a");
        serve("files/b.js", "b");
        // A group with no tasks reports success at once, before startDownload returns, with no
        // progress.
        group().startDownload(callback);
        assertEquals("[success]", calls.toString());
        calls.clear();

        group("a.js", "b.js").startDownload(callback);
        waitUntil(() -> calls.contains("success"));
        // The pause and idle let any late callback arrive. Two files give a single "1/2", after
        // the first finishes, and then success with no "2/2".
        Thread.sleep(200);
        idle();
        assertEquals("[1/2, success]", calls.toString());
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "group");
        assertTrue(new File(dir, "a.js").isFile() && new File(dir, "b.js").isFile());
    }

    @Test
    public void oneFailureFailsTheGroupAndARetryFetchesOnlyWhatDidNotComplete() throws Exception {
        serve("files/a.js", "a");
        PRDownloadHelper helper = group("a.js", "b.js");
        helper.startDownload(callback);
        waitUntil(() -> calls.contains("fail"));
        // b.js is not served yet, so after a.js completes as 1/2 the group fails.
        assertEquals("[1/2, fail]", calls.toString());
        calls.clear();

        serve("files/b.js", "b");
        helper.startDownload(callback);
        waitUntil(() -> calls.contains("success"));
        // The retry requests b.js again but not a.js, which had already completed.
        assertEquals(1, requests.stream().filter("GET /files/a.js"::equals).count());
        assertEquals(2, requests.stream().filter("GET /files/b.js"::equals).count());
    }

    @Test
    public void aDestinationWithoutAFolderFailsTheGroup() throws Exception {
        serve("files/a.js", "a");
        PRDownloadHelper helper = group("a.js");
        // A destination that is a bare file name, with no folder, makes the whole group fail even
        // though a.js succeeds.
        helper.addTask("http://localhost:" + server.port() + "/files/b.js", "b.js");
        helper.startDownload(callback);
        waitUntil(() -> calls.contains("fail"));
    }
}
