/*
 * Checks that Channels.fetch still calls back after the categories request gets a null reply, and
 * that it delivers an empty tab list because no tabs were saved before.
 */
package com.lanlatia.tv.network;

import static org.junit.Assert.assertEquals;

import com.lanlatia.tv.AppTest;
import com.lanlatia.tv.Constants;
import com.lanlatia.tv.models.GridModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest extends AppTest {
    @Test
    public void fetchAnswersWithTheSavedTabsWhenTheCategoriesRequestFails() throws Exception {
        saveNewToken();
        reply(Constants.epCategories, null);
        AtomicReference<ArrayList<GridModel>> got = new AtomicReference<>();

        new Channels().fetch(launch(android.app.Activity.class, null), got::set);
        waitFor(() -> got.get() != null); // none are saved yet
        // List.of() equals any empty List, so an empty ArrayList passes.
        assertEquals(List.of(), got.get());
    }
}
