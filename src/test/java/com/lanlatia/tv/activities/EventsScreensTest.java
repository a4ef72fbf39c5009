/*
 * Robolectric tests of the VOD events screens in both layouts. In the grid layout a category tile
 * opens a per-category screen; the tab layout shows one page per category. Each test saves a fresh
 * token first. A helper finds the resumed per-category fragment's channel list, and the tests
 * check that an event with two links opens a LinkDialog while one with a single link plays at
 * once. Another test checks that recreating the grid screen leaves exactly one grid fragment.
 */
package com.lanlatia.tv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.lanlatia.tv.AppTest;
import com.lanlatia.tv.R;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.dialog.LinkDialog;
import com.lanlatia.tv.fragments.CommonEventCatFragment;
import com.lanlatia.tv.fragments.CommonEventPerCatFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** VOD events from the backend stand-in, in the grid and the tab layout, down to playing one. */
@RunWith(RobolectricTestRunner.class)
public class EventsScreensTest extends AppTest {
    @Before
    public void setUp() {
        saveNewToken();
    }

    /** The channels list the screen shows now (the current page's, when paged). */
    private static RecyclerView shownChannels(androidx.fragment.app.FragmentActivity screen) {
        // Only the resumed fragment counts, because a ViewPager keeps neighbouring pages created
        // but not resumed; the result is null until a page resumes.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof CommonEventPerCatFragment && f.isResumed()) return f.requireView().findViewById(R.id.eventChannelsRecycler);
        }
        return null;
    }

    private void playsEvents(RecyclerView channels) throws Exception {
        row(channels, R.id.name, "Cup Final Replay").performClick();
        // Cup Final Replay has two links, so a chooser dialog opens instead of a player.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LinkDialog);
        LinearLayout links = ShadowDialog.getLatestDialog().findViewById(R.id.linkList);
        assertEquals(2, links.getChildCount());
        // Dismissed so the next row is clicked with no dialog on top.
        ShadowDialog.getLatestDialog().dismiss();

        row(channels, R.id.name, "Derby Highlights").performClick();
        // Derby Highlights has a single link and goes straight to the first player.
        assertEquals(api.baseUrl() + "live/ev-derby-1.m3u8", playedWithFirstPlayer().getDataString());
    }

    @Test
    public void gridLayoutTileOpensTheCategorysEventsAndPlaysOne() throws Exception {
        Stash.put("legacy_view", false); // the grid layout, as picked on the first run
        EventsCatActivity cats = fromDrawer(R.id.nav_events, EventsCatActivity.class);
        RecyclerView grid = cats.findViewById(R.id.recycler);
        waitFor(() -> grid.getChildCount() == 3);
        assertEquals(List.of("Basketball", "Football", "Tennis"), texts(grid, R.id.name));

        row(grid, R.id.name, "Football").performClick();
        // The intent the tile started is launched to build the per-category screen.
        EventsPerCatActivity perCat = launch(EventsPerCatActivity.class, started(EventsPerCatActivity.class));
        waitFor(() -> shownChannels(perCat) != null && shownChannels(perCat).getChildCount() == 2);
        playsEvents(shownChannels(perCat));
    }

    @Test
    public void gridScreenRecreatedKeepsOneGrid() {
        ActivityController<EventsCatActivity> cats = Robolectric.buildActivity(EventsCatActivity.class).setup();
        // recreate restores the saved fragments; the count checks that the activity adds no second
        // grid on top of the restored one.
        cats.recreate();
        int grids = 0;
        for (Fragment f : cats.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof CommonEventCatFragment) grids++;
        }
        assertEquals(1, grids);
    }

    @Test
    public void tabLayoutShowsOneTabPerCategoryAndPlaysFromItsPage() throws Exception {
        EventsActivity events = fromDrawer(R.id.nav_events, EventsActivity.class); // tab layout, the default
        TabLayout tabs = events.findViewById(R.id.tablayout);
        waitFor(() -> tabs.getTabCount() == 3);
        assertEquals("Basketball", tabs.getTabAt(0).getText().toString());
        // The first tab, Basketball, holds one event.
        waitFor(() -> shownChannels(events) != null && shownChannels(events).getChildCount() == 1);

        // Selecting the second tab resumes its page, so shownChannels now returns Football's list.
        tabs.getTabAt(1).select();
        assertEquals("Football", tabs.getTabAt(1).getText().toString());
        waitFor(() -> shownChannels(events) != null && shownChannels(events).getChildCount() == 2);
        playsEvents(shownChannels(events));
    }
}
