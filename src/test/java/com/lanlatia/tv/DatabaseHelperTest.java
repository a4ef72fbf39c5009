/*
 * Checks the local store through the same calls the jobs make, with Robolectric supplying the
 * Android runtime. Each test starts from the empty store that AppTest's @Before resets. It then
 * seeds that store with JSON built by the channel and tab helpers, writes through the save methods
 * and asserts on the model lists read back, mostly by their names. The order assertions rest on
 * two sortings the store applies: by a rank or priority value, and by insertion time, which tick
 * keeps distinct.
 */
package com.lanlatia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanlatia.tv.models.CategoryModel;
import com.lanlatia.tv.models.ChannelsModel;
import com.lanlatia.tv.models.EventModel;
import com.lanlatia.tv.models.GridModel;
import com.lanlatia.tv.models.TabLocal;
import com.lanlatia.tv.models.TabsModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The local store as the jobs use it: favourites, last played, channel tabs, events. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseHelperTest extends AppTest {
    /**
     * Reassigned before every test, because AppTest replaces the helper's single instance each
     * time.
     */
    private DatabaseHelper db;

    @Before
    public void setUp() {
        db = DatabaseHelper.getInstance();
    }

    /**
     * Builds a channel with the server's keys. Link priority counts down from the number of ids,
     * so the first id listed gets the highest priority; passing no ids gives an empty
     * streamingLinks array.
     */
    private static JSONObject channel(String id, String name, String category, String country, String... linkIds) throws Exception {
        JSONArray links = new JSONArray();
        for (int i = 0; i < linkIds.length; i++) {
            links.put(new JSONObject().put("_id", linkIds[i]).put("name", "Link " + linkIds[i])
                    .put("token", "tok-" + linkIds[i]).put("priority", linkIds.length - i)
                    .put("url", "").put("request_header", "{}").put("player_header", "{}")
                    .put("player_compatibility", "all"));
        }
        return new JSONObject().put("_id", id).put("name", name).put("category", category)
                .put("country", country).put("imageUrl", "img/" + id).put("streamingLinks", links);
    }

    /**
     * The tab's own id goes under "_id" and its rank under "id", so tab(7, 2, "Sports") is tab 7
     * ranked second.
     */
    private static JSONObject tab(int id, int priority, String name) throws Exception {
        return new JSONObject().put("_id", id).put("id", priority).put("name", name).put("image_url", "tab/" + id);
    }

    private void saveChannelData() throws Exception {
        // Sports is saved first but has rank 2, so reading back by rank must put News (rank 1)
        // ahead of it.
        db.saveCategories(new JSONArray().put(tab(7, 2, "Sports")).put(tab(3, 1, "News")));
        // Each JSON array is one category's channels, matched by position with the name list: the
        // first array is Sports and the second is News. c3 is given no links.
        db.saveAllChannelsBatch(
                new ArrayList<>(Arrays.asList(
                        new JSONArray().put(channel("c1", "Sky Sport", "Sports", "UK", "l1", "l2")),
                        new JSONArray().put(channel("c2", "World News", "News", "US", "l3"))
                                .put(channel("c3", "Local News", "News", "UK")))),
                new ArrayList<>(Arrays.asList("Sports", "News")));
    }

    /**
     * Maps mixed model lists to their shown names, using titles for events; objects of any other
     * type are dropped, so the result can be shorter than the input.
     */
    private static List<String> names(List<? extends Object> items) {
        List<String> out = new ArrayList<>();
        for (Object o : items) {
            if (o instanceof ChannelsModel) out.add(((ChannelsModel) o).getName());
            else if (o instanceof GridModel) out.add(((GridModel) o).getName());
            else if (o instanceof TabLocal) out.add(((TabLocal) o).getName());
            else if (o instanceof EventModel) out.add(((EventModel) o).getTitle());
            else if (o instanceof CategoryModel) out.add(((CategoryModel) o).getName());
        }
        return out;
    }

    /** Rows are ordered by System.currentTimeMillis(), which runs on the real clock here. */
    private static void tick() throws InterruptedException {
        // Five real milliseconds stop two inserts from sharing a timestamp, which would leave the
        // newest-first order undecided.
        Thread.sleep(5);
    }

    @Test
    public void channelsAndTabsAreSavedAndReadBackByCategory() throws Exception {
        saveChannelData();

        // Ranked by the "id" key: News is 1 and Sports is 2.
        assertEquals(Arrays.asList("News", "Sports"), names(db.getChannelTabs()));
        assertTrue(db.hasCachedData(DatabaseHelper.TABLE_CHANNELS));

        Map<String, ArrayList<ChannelsModel>> byCategory = db.getAllChannelsByCategory();
        // World News was saved before Local News, yet Local News comes first, so a category's
        // channels read back in name order.
        assertEquals(Arrays.asList("Local News", "World News"), names(byCategory.get("News")));
        ChannelsModel sky = byCategory.get("Sports").get(0);
        assertEquals("UK", sky.getCountry());
        // Links come in ascending priority: l2 has priority 1, l1 priority 2.
        assertEquals("l2", sky.getStreamingLinks().get(0).get_id());
        assertEquals("tok-l1", sky.getStreamingLinks().get(1).getToken());
        // Local News is first by name and was saved without links, so its list is empty rather
        // than null.
        assertTrue(byCategory.get("News").get(0).getStreamingLinks().isEmpty());

        // The order returned by this call is not checked, hence the sort before comparing.
        List<String> news = names(db.getChannelsByCategory("News"));
        Collections.sort(news);
        assertEquals(Arrays.asList("Local News", "World News"), news);
    }

    @Test
    public void favouritesAreAddedCheckedListedNewestFirstAndRemoved() throws Exception {
        saveChannelData();
        ChannelsModel sky = db.getChannelsByCategory("Sports").get(0);
        ChannelsModel news = db.getChannelsByCategory("News").get(0);

        db.addFavoriteChannel(sky);
        tick();
        // Saved after the pause, so it is the newest favourite and is listed first.
        db.addFavoriteChannel(news);

        assertTrue(db.isChannelFavorite(sky));
        List<ChannelsModel> favs = db.getFavoriteChannels();
        assertEquals(Arrays.asList(news.getName(), "Sky Sport"), names(favs));
        // Favourites come back with their channel's stored links, so Sky Sport keeps both of its
        // links.
        assertEquals(2, favs.get(1).getStreamingLinks().size());

        // Returns true only when a row was removed; the repeat two lines down returns false
        // because nothing is left to remove.
        assertTrue(db.removeFavoriteChannel(sky));
        assertFalse(db.isChannelFavorite(sky));
        assertFalse(db.removeFavoriteChannel(sky));
        assertEquals(Collections.singletonList(news.getName()), names(db.getFavoriteChannels()));
    }

    @Test
    public void dataChangeClearKeepsFavouritesAndLocalTabs() throws Exception {
        saveChannelData();
        db.addFavoriteChannel(db.getChannelsByCategory("News").get(0));

        // Drops the downloaded channels and category tabs but leaves favourites and the two local
        // tabs built from the categories.
        db.clearAllTables();

        assertFalse(db.hasCachedData(DatabaseHelper.TABLE_CHANNELS));
        assertTrue(db.getChannelTabs().isEmpty());
        assertTrue(db.hasCachedData(DatabaseHelper.TABLE_FAVORITES));
        assertEquals(2, db.getLocalTabs().size());
        // The favourite's channel is gone until the next download, so it is not listed.
        assertTrue(db.getFavoriteChannels().isEmpty());
    }

    @Test
    public void lastPlayedListsMostRecentFirstWithoutDuplicates() throws Exception {
        saveChannelData();
        ChannelsModel sky = db.getChannelsByCategory("Sports").get(0);
        ChannelsModel news = db.getChannelsByCategory("News").get(0);

        db.addorUpdateLastPlayed(sky);
        tick();
        db.addorUpdateLastPlayed(news);
        tick();
        // Playing Sky Sport again moves it back to the front instead of adding a second row.
        db.addorUpdateLastPlayed(sky);

        assertEquals(Arrays.asList("Sky Sport", news.getName()), names(db.getLastPlayedChannels()));
    }

    @Test
    public void localTabOrderSurvivesServerRefreshAndHiddenTabsAreReplaced() throws Exception {
        saveChannelData();
        // Local tabs start out in the server's rank order.
        assertEquals(Arrays.asList("News", "Sports"), names(db.getLocalTabs()));

        // Settings stores a new order; a later server download renames but does not reorder.
        db.updateLocalTabs(new ArrayList<>(Arrays.asList(new TabLocal(7, "Sports", 0), new TabLocal(3, "News", 1))));
        // Tab 7 is renamed "Sport" and a new tab 9 arrives: the stored local order is kept, the
        // new name is taken, and the new tab is appended last.
        db.saveCategories(new JSONArray().put(tab(7, 2, "Sport")).put(tab(3, 1, "News")).put(tab(9, 3, "Movies")));
        assertEquals(Arrays.asList("Sport", "News", "Movies"), names(db.getLocalTabs()));

        // Hidden tab names are upper case; the second save replaces the first set rather than
        // adding to it, which leaves only MOVIES.
        db.saveHiddenChannels(Arrays.asList("NEWS", "MOVIES"));
        db.saveHiddenChannels(Collections.singletonList("MOVIES"));
        assertEquals(Collections.singletonList("MOVIES"), db.getHiddenChannelTabs());
    }

    @Test
    public void liveEventsAreSavedAndReadBackAsUpcomingEvents() throws Exception {
        // Event start and end times are in epoch seconds.
        long now = System.currentTimeMillis() / 1000;
        JSONObject link = new JSONObject().put("name", "HD").put("token", "t1").put("url", "").put("priority", "1")
                .put("request_header", "{}").put("player_header", "{}").put("player_compatibility", "all");
        JSONObject later = new JSONObject().put("id", "e2").put("title", "Final").put("type", "football")
                .put("category", "Cup").put("time", "20:00").put("start", now + 7200).put("end", now + 14400)
                .put("status", "upcoming");
        JSONObject live = new JSONObject().put("id", "e1").put("title", "Semi").put("type", "football")
                .put("category", "Cup").put("time", "18:00").put("start", now - 600).put("end", now + 3000)
                .put("status", "live").put("channel_list", new JSONArray()
                        .put(new JSONObject().put("c_name", "Sky").put("links", new JSONArray().put(link))));
        // Apart from the categories key, each key is a date holding that day's events; Final is
        // deliberately listed before Semi.
        JSONObject response = new JSONObject()
                .put("Live_event_categories", new JSONObject().put("category", new JSONArray()
                        .put(new JSONObject().put("name", "tennis").put("image", "t.png").put("priority", 2))
                        .put(new JSONObject().put("name", "football").put("image", "f.png").put("priority", 1))))
                .put("2030-01-01", new JSONArray().put(later).put(live));

        db.saveLiveEventsData(response);

        List<EventModel> events = db.getAllUpcomingEvents();
        // Semi started 600 s ago and Final starts in 7200 s, so events come back earliest start
        // first, whatever their listing order.
        assertEquals(Arrays.asList("Semi", "Final"), names(events));
        EventModel semi = events.get(0);
        assertEquals(now - 600, semi.getStartTimestamp());
        assertEquals("Sky", semi.getChannelList().get(0).getcName());
        assertEquals("t1", semi.getChannelList().get(0).getLinks().get(0).getToken());
        // Final had no channel_list key and still reads back with an empty list.
        assertTrue(events.get(1).getChannelList().isEmpty());
        // Categories sort by their priority, football 1 and tennis 2, even though tennis was
        // listed first.
        assertEquals(Arrays.asList("football", "tennis"), names(db.getLiveEventCategories()));
        assertEquals("f.png", db.getLiveEventCategories().get(0).getImageUrl());

        // Empties the live-event tables, so neither the cached-data check nor the upcoming list
        // finds anything afterwards.
        db.clearLiveEvetsTables();
        assertFalse(db.hasCachedData(DatabaseHelper.TABLE_LIVE_EVENTS));
        assertTrue(db.getAllUpcomingEvents().isEmpty());
    }

    @Test
    public void eventsDataTabsAndCategoriesAreSavedAndAFavouriteEventChannelIsFound() throws Exception {
        // Events data maps a category name to an array of channels in the same shape as the
        // channel download.
        JSONArray football = new JSONArray().put(channel("ev1", "Match TV", "Football", "UK", "x1"));
        db.saveEventsData(new JSONObject().put("Football", football));
        db.saveEventCategories(new JSONArray()
                .put(new JSONObject().put("_id", 11).put("id", 2).put("name", "Tennis").put("image_url", "t"))
                .put(new JSONObject().put("_id", 12).put("id", 1).put("name", "Football").put("image_url", "f")));
        TabsModel tab = new TabsModel(12, 1, "Football", "f", football.toString(), null, false);
        db.saveEventsTabs(new ArrayList<>(Collections.singletonList(tab)));

        // The saved JSON comes back unchanged, compared as text.
        assertEquals(football.toString(), db.getEventsData().getJSONArray("Football").toString());
        // Ordered by the "id" key: Football is 1 and Tennis is 2.
        assertEquals(Arrays.asList("Football", "Tennis"), names(db.getEventCategories()));
        List<GridModel> tabs = db.getEventsGridTabs();
        assertEquals("Football", tabs.get(0).getName());
        // A grid tab keeps the raw channel JSON string it was saved with.
        assertEquals(football.toString(), tabs.get(0).getObject());

        ChannelsModel match = new ChannelsModel();
        match.set_id("ev1");
        match.setName("Match TV");
        // ev1 exists only in the events data and not in the channel tables.
        db.addFavoriteChannel(match);
        ChannelsModel fav = db.getFavoriteChannels().get(0);
        // The favourite is resolved from the events data and picks up the Football category there,
        // but the x1 link is not attached to it.
        assertEquals("Football", fav.getCategory());
        assertTrue(fav.getStreamingLinks().isEmpty());
        // An unknown id gives null rather than throwing.
        assertNull(db.getEventChannel("missing"));
    }
}
