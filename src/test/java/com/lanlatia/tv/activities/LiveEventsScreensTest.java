/*
 * Robolectric tests of the live events screens. They cover the category grid with its live and
 * upcoming counts and the screen that splits events into day tabs keyed by GMT date. They also
 * check row states (live, ended, counting down), expanding a row into its link rows, search, sort,
 * and falling back on cached events when no categories are served. Helpers read the tab titles,
 * collect rows by title from every page the pager holds, and expand a row. Expected day tabs are
 * computed from minute offsets relative to the current time.
 */
package com.lanlatia.tv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanlatia.tv.AppTest;
import com.lanlatia.tv.Constants;
import com.lanlatia.tv.DatabaseHelper;
import com.lanlatia.tv.R;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.dialog.LinkDialog;
import com.lanlatia.tv.models.EventModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

/**
 * Live events from the backend stand-in (stubs/api/data.json: Football le-1 live, le-2 upcoming,
 * le-3 ended; Tennis le-4 live without links; Motorsport le-5 in 25 hours).
 */
// tall enough for every event row of a day page
@Config(qualifiers = "h1600dp")
@RunWith(RobolectricTestRunner.class)
public class LiveEventsScreensTest extends AppTest {
    @Before
    public void setUp() {
        saveNewToken();
    }

    /** The GMT days, in order, of events starting these minutes from now. */
    private static List<String> days(long... startMinutes) {
        // The TreeSet sorts the dates and drops duplicates, so events on the same day give one
        // tab; offsets of -30, 90 and -300 can give one or two dates depending on the hour.
        TreeSet<LocalDate> days = new TreeSet<>();
        // UTC is used so the expected days match tabs keyed by GMT date.
        for (long m : startMinutes) days.add(Instant.now().plusSeconds(m * 60).atZone(ZoneOffset.UTC).toLocalDate());
        List<String> out = new ArrayList<>();
        // The pattern matches the format of the tab titles.
        for (LocalDate d : days) out.add(d.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));
        return out;
    }

    private static List<String> tabs(Activity live) {
        TabLayout tabs = live.findViewById(R.id.tablayout);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) out.add(tabs.getTabAt(i).getText().toString());
        return out;
    }

    /** The event rows of every day page the pager holds, by title. */
    private static Map<String, View> rows(Activity live) {
        ViewPager pager = live.findViewById(R.id.view_pager);
        Map<String, View> out = new LinkedHashMap<>();
        // Only pages the pager has created are read; the LinkedHashMap keeps page then row order,
        // and a repeated title keeps the later row.
        for (int p = 0; p < pager.getChildCount(); p++) {
            RecyclerView list = pager.getChildAt(p).findViewById(R.id.eventsRecyclerView);
            for (int i = 0; i < list.getChildCount(); i++) {
                // Titles are the two team names on separate lines, such as "Lions\nEagles".
                out.put(((TextView) list.getChildAt(i).findViewById(R.id.eventTitleText)).getText().toString(), list.getChildAt(i));
            }
        }
        return out;
    }

    private static String status(View row) {
        return ((TextView) row.findViewById(R.id.timeUntilStartText)).getText().toString();
    }

    /** Expands the event row and returns its channel rows. */
    private static RecyclerView expand(View row) throws InterruptedException {
        row.performClick();
        RecyclerView channels = row.findViewById(R.id.channelsRecyclerView);
        // The channel list fills after the click, hence the wait for it to be both visible and
        // non-empty.
        waitFor(() -> channels.getVisibility() == View.VISIBLE && channels.getChildCount() > 0);
        return channels;
    }

    private static Menu menu(Activity screen) throws InterruptedException {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The toolbar menu is built after layout, so this waits for the search item.
        waitFor(() -> toolbar.getMenu().findItem(R.id.action_search) != null);
        return toolbar.getMenu();
    }

    @Test
    public void categoriesWithCountsOpenTheirDayTabsAndPlayALiveLink() throws Exception {
        Stash.put("legacy_view", false); // the grid layout, as picked on the first run
        LiveEventCatsActivity cats = fromDrawer(R.id.nav_live_events, LiveEventCatsActivity.class);
        RecyclerView grid = cats.findViewById(R.id.categories_recycler_view);
        waitFor(() -> grid.getChildCount() == 3);
        assertEquals(List.of("Football", "Tennis", "Motorsport"), texts(grid, R.id.categoryNameText));
        // Football and Tennis each have a live event; Motorsport has only an upcoming one.
        assertEquals(List.of("1 Live", "1 Live", "1 Upcoming"), texts(grid, R.id.eventCountText));
        assertTrue(((TextView) cats.findViewById(R.id.current_time_text)).getText().toString().startsWith("Current Device Time (GMT"));
        // A row recycled from a live category to an upcoming one stops blinking, and back shows its flame.
        RecyclerView.Adapter adapter = grid.getAdapter();
        // One holder is bound to position 0 (live), then 2 (upcoming), then 0 again, as recycling
        // would do, to check that each bind resets state left by the one before.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, 0);
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 2);
        assertNull(holder.itemView.findViewById(R.id.eventCountText).getAnimation());
        adapter.bindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.lyt_flame).getVisibility());

        row(grid, R.id.categoryNameText, "Football").performClick();
        Activity live = launch(LiveEventsActivity.class, started(LiveEventsActivity.class));
        waitFor(() -> rows(live).size() == 3);
        // Football's three events start 30 minutes ago, in 90 minutes and 300 minutes ago, which
        // gives these day tabs.
        assertEquals(days(-30, 90, -300), tabs(live));
        assertEquals("Football", ((Toolbar) live.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Live Now!", status(rows(live).get("Lions\nEagles")));
        assertEquals("Ended", status(rows(live).get("City\nUnited")));
        // The regex accepts 01:29 or 01:30 because seconds pass between loading and this check.
        assertTrue(status(rows(live).get("Harbour\nRovers")).matches("Starts in 01:(29|30):\\d\\d"));

        rows(live).get("City\nUnited").performClick();
        // An ended event shows a toast instead of expanding.
        assertEquals("This event has ended", ShadowToast.getTextOfLatestToast());

        RecyclerView channels = expand(rows(live).get("Lions\nEagles"));
        assertEquals(List.of("Watch on Sport One", "Watch on Sport Two"), texts(channels, R.id.linkNameText));
        // The first link opens a chooser with two streams; the second plays at once.
        channels.getChildAt(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LinkDialog);
        assertEquals(2, ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.linkList)).getChildCount());
        ShadowDialog.getLatestDialog().dismiss();
        channels.getChildAt(1).performClick();
        assertEquals(api.baseUrl() + "live/le-1-1-1.m3u8", playedWithFirstPlayer().getDataString());

        expand(rows(live).get("Harbour\nRovers")).getChildAt(0).performClick();
        // A link of an event not yet live shows a toast instead of playing.
        assertEquals("This event is not currently live", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void allEventsScreenSearchesAndRestores() throws Exception {
        Activity live = fromDrawer(R.id.nav_live_events, LiveEventsActivity.class); // tab layout, the default
        waitFor(() -> tabs(live).size() > 0);
        // The all-events screen spans every category, so all five offsets feed the tabs,
        // Motorsport's 1500 minutes being 25 hours ahead.
        assertEquals(days(-30, 90, -300, -10, 1500), tabs(live));
        Menu menu = menu(live);
        // The tab layout is the default one (legacy_view unset), and sort is offered there.
        assertTrue(menu.findItem(R.id.action_sort).isVisible());

        MenuItem search = menu.findItem(R.id.action_search);
        // Search matches whatever the case, and the tabs shrink to the matching event's day.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("TENNIS", false);
        waitFor(() -> rows(live).size() == 1);
        assertEquals(days(-10), tabs(live));
        rows(live).get("Open Semi-final: Court 1").performClick();
        // The Tennis event has no links, so clicking its row only shows a toast.
        assertEquals("No Streaming links found", ShadowToast.getTextOfLatestToast());

        search.collapseActionView();
        // Collapsing the search restores every day tab.
        waitFor(() -> tabs(live).size() == days(-30, 90, -300, -10, 1500).size());
    }

    /**
     * Builds a one-hour event whose title joins type and id, so events can share an id but differ
     * in type.
     */
    private static EventModel event(String id, String type, long start) {
        EventModel e = new EventModel();
        e.setId(id);
        e.setTitle(type + " " + id);
        e.setType(type);
        e.setStartTimestamp(start);
        e.setEndTimestamp(start + 3600);
        return e;
    }

    /** An event as get_scarping_db serves it. */
    private static String served(String id, String type, long start, long end) {
        // org.json accepts single-quoted values and unquoted keys, so this reads as a JSON object.
        return String.format("{id:'%s',title:'T',type:'%s',category:'C',time:'',start:%d,end:%d,status:'',channel_list:[]}", id, type, start, end);
    }

    @Test
    public void dayPageDropsRepeatedIdsAndSortTogglesTypeAndTimeOrder() throws Exception {
        // events are cached, as after the categories screen, so the category's own list is shown
        DatabaseHelper.getInstance().saveLiveEventsData(new JSONObject("{d:[" + served("x", "Golf", 0, 1) + "]}"));
        // Midnight GMT today; events 10, 11, 12 and 13 hours later all fall on today's page.
        long day = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        // The Golf event repeats id "a", so the page must drop it and keep the first one, Tennis.
        ArrayList<EventModel> events = new ArrayList<>(List.of(event("a", "Tennis", day + 36000),
                event("b", "Football", day + 39600), event("c", "Athletics", day + 43200), event("a", "Golf", day + 46800)));
        Activity host = launch(Activity.class, null);
        // start is called from a plain host activity, and the intent it starts is then launched.
        LiveEventsActivity.start(host, "Mixed", events);
        Activity live = launch(LiveEventsActivity.class, started(LiveEventsActivity.class));
        ViewPager pager = live.findViewById(R.id.view_pager);
        // Before any sort, rows keep the order they were given.
        waitFor(() -> pager.getChildCount() == 1 && types(pager).equals(List.of("(Tennis)", "(Football)", "(Athletics)")));

        Menu menu = menu(live);
        // The first sort orders rows by type name; the second returns them to start-time order.
        menu.performIdentifierAction(R.id.action_sort, 0);
        waitFor(() -> types(pager).equals(List.of("(Athletics)", "(Football)", "(Tennis)")));
        menu.performIdentifierAction(R.id.action_sort, 0);
        waitFor(() -> types(pager).equals(List.of("(Tennis)", "(Football)", "(Athletics)")));
    }

    @Test
    public void searchOpenedAgainOnceTheEventsArriveKeepsEachPageOnItsTabsDay() throws Exception {
        JSONObject byDay = new JSONObject();
        for (int d = 2; d <= 5; d++) { // days whose keys hash in the reverse of their order
            // Each day's event starts 36000 seconds (10 hours) after midnight GMT and lasts an
            // hour.
            long start = LocalDate.of(2030, 1, d).atStartOfDay(ZoneOffset.UTC).toEpochSecond() + 36000;
            byDay.put("0" + d + "-01-2030", new JSONArray(String.format(
                    "[{id:'d%d',title:'Day %d',type:'Golf',category:'C',time:'',start:%d,end:%d,status:'',channel_list:[]}]", d, d, start, start + 3600)));
        }
        // reply sets the body, and hold then delays it, so the search opens and closes before the
        // events arrive.
        reply(Constants.epLiveEvents, new JSONObject().put("Live_events", byDay).toString());
        CountDownLatch events = hold(Constants.epLiveEvents);
        Activity live = launch(LiveEventsActivity.class, null);
        MenuItem search = menu(live).findItem(R.id.action_search);
        search.expandActionView(); // while the events load
        // Collapsing before the data arrives must leave the screen showing every day once it
        // loads.
        search.collapseActionView();
        events.countDown();
        waitFor(() -> tabs(live).size() == 4);
        // Tabs follow date order whatever the order of the JSON keys.
        assertEquals(List.of("02-01-2030", "03-01-2030", "04-01-2030", "05-01-2030"), tabs(live));

        search.expandActionView();
        ((ViewPager) live.findViewById(R.id.view_pager)).setCurrentItem(3, false);
        // With search open, the pager shows index 3 and keeps its neighbour at index 2, so the
        // rows must be Day 4 and Day 5, each page keeping its own tab's day.
        waitFor(() -> rows(live).keySet().equals(Set.of("Day 4", "Day 5")));
    }

    private static List<String> types(ViewPager pager) {
        // Reads the first created page only; an empty pager gives an empty list.
        return pager.getChildCount() == 0 ? List.of() : texts(pager.getChildAt(0).findViewById(R.id.eventsRecyclerView), R.id.eventCategoryText);
    }

    @Test
    public void withoutServedCategoriesTheCachedEventsGiveTheCategoriesLiveNow() throws Exception {
        // Epoch seconds, the unit of the served start and end.
        long now = System.currentTimeMillis() / 1000;
        DatabaseHelper.getInstance().saveLiveEventsData(new JSONObject("{d:[" + served("x", "Rugby", now - 60, now + 3600) + ","
                + served("y", "Rugby", now - 60, now + 3600) + "," + served("z", "Golf", now + 3600, now + 7200) + "]}"));
        // the server's data-change check was just made, so the cache is read as it is
        Stash.put("serverListenTimeDelayForLiveEvents", 10L);
        Stash.put("serverDataChangeLastCheckedForLiveEvents", System.currentTimeMillis());

        LiveEventCatsActivity cats = launch(LiveEventCatsActivity.class, null);
        RecyclerView grid = cats.findViewById(R.id.categories_recycler_view);
        // Only Rugby has events live now, so Golf's later event makes no tile, and its two live
        // events give "2 Live".
        waitFor(() -> grid.getChildCount() == 1);
        assertEquals(List.of("Rugby"), texts(grid, R.id.categoryNameText));
        assertEquals(List.of("2 Live"), texts(grid, R.id.eventCountText));
    }
}
