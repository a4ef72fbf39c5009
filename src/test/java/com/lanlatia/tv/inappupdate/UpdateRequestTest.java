/*
 * Runs UpdateRequest.check and compares its answer with the version entry of stubs/api/data.json:
 * the same version number, and a download URL made of api's base URL, then "files/", then the
 * entry's apk name.
 */
package com.lanlatia.tv.inappupdate;

import static org.junit.Assert.assertEquals;

import com.lanlatia.tv.AppTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateRequestTest extends AppTest {
    @Test
    public void checkDeliversTheLatestVersionAndItsDownload() throws Exception {
        saveNewToken();
        // The callback may run off the test thread, so the AtomicReference hands its answer over;
        // null means no answer yet.
        AtomicReference<CheckUpdateResponse> got = new AtomicReference<>();

        new UpdateRequest().check(RuntimeEnvironment.getApplication(), got::set);
        waitFor(() -> got.get() != null); // an answer from api-v2-version

        JSONObject version = new JSONObject(Files.readString(Path.of("stubs/api/data.json"))).getJSONObject("version");
        assertEquals(version.getString("versionNumber"), got.get().getVersionNumber());
        assertEquals(api.baseUrl() + "files/" + version.getString("apk"), got.get().getDownloadUrl());
    }
}
