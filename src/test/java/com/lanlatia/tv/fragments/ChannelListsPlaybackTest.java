/*
 * Robolectric tests for CommonFragment, a tab page of channels, and GridFragment, the category
 * tiles, hosted in a plain FragmentActivity. setUp saves a token and fetches channel data over
 * HTTP from Constants.baseUrl with the app's own request body. It stores the Sports channels in
 * DatabaseHelper so clicks and long presses can look them up by id. Each test builds a page from
 * that data and checks country grouping, player intents, the link dialog, favourites or tile ids.
 */
package com.lanlatia.tv.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanlatia.tv.AppTest;
import com.lanlatia.tv.Clicklistners;
import com.lanlatia.tv.Constants;
import com.lanlatia.tv.DatabaseHelper;
import com.lanlatia.tv.R;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.Utils;
import com.lanlatia.tv.dialog.LinkDialog;
import com.lanlatia.tv.models.ChannelsModel;
import com.lanlatia.tv.models.GridModel;
import com.lanlatia.tv.models.TabsModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Channel tab pages, category tiles and playback, fed by the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChannelListsPlaybackTest extends AppTest {
    private FragmentActivity activity;
    private JSONObject channelsByTab;

    @Before
    public void setUp() throws Exception {
        saveNewToken();
        // data maps each tab name to its channel array; only Sports is written to the database.
        channelsByTab = post(Constants.epChannel).getJSONObject("data");
        DatabaseHelper.getInstance().saveChannels(channelsByTab.getJSONArray("Sports"));
        activity = launch(FragmentActivity.class, null);
    }

    private static JSONObject post(String endpoint) throws Exception {
        // Posts the body Utils.getJsonBodyForApi builds for the endpoint and parses the reply;
        // HttpURLConnection throws from getInputStream on an error status, so a failed request
        // ends the test.
        HttpURLConnection c = (HttpURLConnection) new URL(Constants.baseUrl + endpoint).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(Utils.getJsonBodyForApi(endpoint).toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private void host(Fragment fragment) {
        // commitNow attaches the fragment synchronously, so its views exist when host returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    /** The Sports tab page, as the tabbed screen builds it: channels, then the served country ranks. */
    private CommonFragment sportsPage() throws Exception {
        // Gson turns the Sports array into the ChannelsModel list that CommonFragment takes.
        ArrayList<ChannelsModel> sports = new Gson().fromJson(channelsByTab.getJSONArray("Sports").toString(),
                new TypeToken<ArrayList<ChannelsModel>>() {}.getType());
        Map<String, Integer> ranks = new HashMap<>();
        JSONArray countries = post(Constants.epCountries).getJSONArray("data");
        for (int i = 0; i < countries.length(); i++) {
            // Each country name maps to its served id, and the ids act as ranks, so groups follow
            // the countries' served order and not the order of the channels.
            ranks.put(countries.getJSONObject(i).getString("name"), countries.getJSONObject(i).getInt("id"));
        }
        CommonFragment page = new CommonFragment(sports, 0);
        page.setCountriesMap(ranks);
        host(page);
        // Three rows, one per country group.
        waitFor(() -> page.binding.recycler.getChildCount() == 3);
        return page;
    }

    @Test
    public void tabPageGroupsChannelsByCountryInServedOrder() throws Exception {
        CommonFragment page = sportsPage();
        // Top-level rows are the country headers; a channel card is found within its group.
        assertEquals(List.of("Spain", "France", "Brazil"), texts(page.binding.recycler, R.id.name));
        assertNotNull(card(page.binding.recycler, "Sport Plus FR"));
    }

    @Test
    public void channelWithOneLinkHandsResolvedUrlToPlayerAndIsRecorded() throws Exception {
        CommonFragment page = sportsPage();
        card(page.binding.recycler, "Sport Plus FR").performClick();
        // A single link is played at once: its URL sits under the api base, VLC's package is the
        // target, and title and Referer/User-Agent headers go with it. Player id 1 and a
        // last-played record are stored along the way.
        Intent played = playedWithFirstPlayer();

        assertEquals(api.baseUrl() + "live/ch-sports-fr-1.m3u8", played.getDataString());
        assertEquals("org.videolan.vlc", played.getPackage());
        assertEquals("Sport Plus FR", played.getStringExtra("title"));
        assertArrayEquals(new String[]{"Referer", api.baseUrl(), "User-Agent", "LanlatiaTV"}, played.getStringArrayExtra("headers"));
        assertEquals(1, Stash.getInt("last_selected_player_id", -1));
        assertEquals("Sport Plus FR", DatabaseHelper.getInstance().getLastPlayedChannels().get(0).getName());
    }

    @Test
    public void channelWithSeveralLinksOpensLinkListAndPlaysTheChosenOne() throws Exception {
        CommonFragment page = sportsPage();
        card(page.binding.recycler, "Deportes Uno").performClick();
        // Several links open a LinkDialog with one row each; row 1 is SD and clicking it plays the
        // second link.
        Dialog links = ShadowDialog.getLatestDialog();
        assertTrue(links instanceof LinkDialog);
        LinearLayout list = links.findViewById(R.id.linkList);
        assertEquals(3, list.getChildCount());
        Button sd = list.getChildAt(1).findViewById(R.id.linkText);
        assertEquals("SD", sd.getText().toString());

        sd.performClick();
        assertEquals(api.baseUrl() + "live/ch-sports-es-2.m3u8", playedWithFirstPlayer().getDataString());
    }

    @Test
    public void channelWithoutLinkSaysSo() throws Exception {
        CommonFragment page = sportsPage();
        card(page.binding.recycler, "Esporte Brasil").performClick();
        assertEquals("No Streaming link found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressTogglesTheFavourite() throws Exception {
        CommonFragment page = sportsPage();
        ChannelsModel fr = DatabaseHelper.getInstance().getChannel("ch-sports-fr");

        // Each long press flips the favourite in the database and the icon between VISIBLE and
        // INVISIBLE, so the second press undoes the first.
        card(page.binding.recycler, "Sport Plus FR").performLongClick();
        assertTrue(DatabaseHelper.getInstance().isChannelFavorite(fr));
        assertEquals(View.VISIBLE, card(page.binding.recycler, "Sport Plus FR").findViewById(R.id.favrt).getVisibility());

        card(page.binding.recycler, "Sport Plus FR").performLongClick();
        assertFalse(DatabaseHelper.getInstance().isChannelFavorite(fr));
        assertEquals(View.INVISIBLE, card(page.binding.recycler, "Sport Plus FR").findViewById(R.id.favrt).getVisibility());
    }

    @Test
    public void categoryTileOpensWithItsTabId() throws Exception {
        ArrayList<GridModel> tabs = new ArrayList<>();
        JSONArray cats = post(Constants.epCategories).getJSONArray("data");
        for (int i = 0; i < cats.length(); i++) {
            JSONObject c = cats.getJSONObject(i);
            // Each tile is built from the category's _id, name and image_url.
            tabs.add(new TabsModel(c.getInt("_id"), c.getString("name"), c.getString("image_url"), null));
        }
        AtomicReference<ChannelsModel> opened = new AtomicReference<>();
        GridFragment grid = new GridFragment();
        host(grid);
        grid.setList(tabs);
        // The listener only records the clicked item; the grid test never uses the favourite
        // callback.
        grid.setClicklistners(new Clicklistners() {
            @Override public void click(ChannelsModel item) { opened.set(item); }
            @Override public void favrouite(ChannelsModel item, boolean fav) { }
        });
        // setupUI runs after setList and the listener are set, so the adapter is built with both.
        grid.setupUI();
        waitFor(() -> grid.binding.recycler.getChildCount() == 4);

        View news = grid.binding.recycler.getChildAt(1);
        assertEquals("News", ((TextView) news.findViewById(R.id.name)).getText().toString());
        news.performClick();
        // The click passes a ChannelsModel whose ID is the category's _id, 12 for News, not its
        // local id 2.
        assertEquals(12, opened.get().getID());
    }
}
