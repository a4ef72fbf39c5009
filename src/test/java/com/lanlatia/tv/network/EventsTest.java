/*
 * Checks two paths of Events: fetch must give one tab per event category with its channels as JSON
 * array text, and fetchCategories must not call back when the categories reply has no data field.
 */
package com.lanlatia.tv.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.lanlatia.tv.AppTest;
import com.lanlatia.tv.Constants;
import com.lanlatia.tv.models.GridModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventsTest extends AppTest {
    @Test
    public void fetchGivesEventCategoriesAsTabsWithTheirChannelsInPriorityOrder() throws Exception {
        saveNewToken();
        Activity activity = launch(Activity.class, null);
        AtomicReference<ArrayList<GridModel>> got = new AtomicReference<>();

        new Events().fetch(activity, got::set);
        waitFor(() -> got.get() != null); // tabs from api-v2-events

        // Each tab becomes name:channel count:first channel name, so one assertion covers
        // grouping, counts and which channel leads.
        List<String> tabs = new ArrayList<>();
        for (GridModel tab : got.get()) {
            JSONArray channels = new JSONArray(tab.getObject());
            tabs.add(tab.getName() + ":" + channels.length() + ":" + channels.getJSONObject(0).getString("name"));
        }
        // List.equals compares order too, so tab order matters; for example, Football must hold
        // two channels with Cup Final Replay first.
        assertEquals(List.of("Basketball:1:Finals Game 7", "Football:2:Cup Final Replay", "Tennis:1:Open Final"), tabs);
    }

    @Test
    public void categoriesReplyWithoutDataIsNotDelivered() throws Exception {
        saveNewToken();
        reply(Constants.epCategoriesEvent, "{\"status\":\"error\"}");
        AtomicReference<ArrayList<GridModel>> got = new AtomicReference<>();

        new Events().fetchCategories(launch(Activity.class, null), got::set);
        // Waits for the reply rather than the callback, which must never run, so got is still null
        // when checked.
        waitForReply(Constants.epCategoriesEvent);
        assertNull(got.get());
    }
}
