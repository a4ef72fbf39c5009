package com.lanlatia.tv.inappupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanlatia.tv.Constants;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.stub.ApiStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateRequestTest {
    private static ApiStub api;

    @BeforeClass
    public static void startBackend() {
        api = ApiStub.start();
    }

    @Test
    public void checkDeliversTheLatestVersionAndItsDownload() throws Exception {
        Stash.put(Constants.SAVEDTOKEN, api.newToken());
        AtomicReference<CheckUpdateResponse> got = new AtomicReference<>();

        new UpdateRequest().check(RuntimeEnvironment.getApplication(), got::set);
        for (int i = 0; i < 200 && got.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no answer from api-v2-version", got.get());

        JSONObject version = new JSONObject(Files.readString(Path.of("stubs/api/data.json"))).getJSONObject("version");
        assertEquals(version.getString("versionNumber"), got.get().getVersionNumber());
        assertEquals(api.baseUrl() + "files/" + version.getString("apk"), got.get().getDownloadUrl());
    }
}
