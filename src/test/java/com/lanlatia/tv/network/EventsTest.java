package com.lanlatia.tv.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanlatia.tv.Constants;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.models.GridModel;
import com.lanlatia.tv.stub.ApiStub;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private static ApiStub api;

    @BeforeClass
    public static void startBackend() {
        api = ApiStub.start();
    }

    @Test
    public void fetchGivesEventCategoriesAsTabsWithTheirChannelsInPriorityOrder() throws Exception {
        Stash.put(Constants.SAVEDTOKEN, api.newToken());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<ArrayList<GridModel>> got = new AtomicReference<>();

        new Events().fetch(activity, got::set);
        for (int i = 0; i < 200 && got.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no tabs from api-v2-events", got.get());

        List<String> tabs = new ArrayList<>();
        for (GridModel tab : got.get()) {
            JSONArray channels = new JSONArray(tab.getObject());
            tabs.add(tab.getName() + ":" + channels.length() + ":" + channels.getJSONObject(0).getString("name"));
        }
        assertEquals(List.of("Basketball:1:Finals Game 7", "Football:2:Cup Final Replay", "Tennis:1:Open Final"), tabs);
    }
}
