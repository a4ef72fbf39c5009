/*
 * Robolectric tests of channel browsing, each starting from a registered account. They cover tab
 * titles filtered by hidden categories and ordered by saved local tabs, country grouping on a
 * page, the category grid, favourites and last played reached from the drawer, and search with its
 * suggestions and results. Some tests hold back or replace a single endpoint reply to exercise
 * late or missing data. Clicks and long clicks are confirmed by reading channel state straight
 * from DatabaseHelper.
 */
package com.lanlatia.tv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlatia.tv.AppTest;
import com.lanlatia.tv.Constants;
import com.lanlatia.tv.DatabaseHelper;
import com.lanlatia.tv.R;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.fragments.FavouritesFragment;
import com.lanlatia.tv.fragments.LastPlayedFragment;
import com.lanlatia.tv.models.ChannelsModel;
import com.lanlatia.tv.models.TabLocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Channel tabs, category grid, favourites, last played and search, reached from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // tall enough to lay out every row
public class ChannelScreensTest extends AppTest {

    /**
     * Looks up a channel by the id the test server serves, so it can be passed to
     * isChannelFavorite.
     */
    private static ChannelsModel channel(String id) {
        return DatabaseHelper.getInstance().getChannel(id);
    }

    @Test
    public void tabsShowVisibleCategoriesInTheUsersOrderWithChannelsByCountry() throws Exception {
        registered();
        // Hiding the KIDS category keeps it out of the tab titles expected below.
        DatabaseHelper.getInstance().saveHiddenChannels(List.of("KIDS"));
        // A saved local tab with id 12 at position 0 puts News first.
        DatabaseHelper.getInstance().saveLocalTabs(new ArrayList<>(List.of(new TabLocal(12, "News", 0))));
        MainActivity main = main();
        assertEquals(List.of("News", "Sports", "Archive"), tabTitles(main));

        // Waits for both country headings of the first page; in these tests names with false
        // yields section headings and with true yields channel names.
        waitFor(() -> page(main) != null && names(page(main), false).size() == 2);
        assertEquals(List.of("Spain", "France"), names(page(main), false));
        assertTrue(hasCard(page(main), "Info Direct"));
    }

    @Test
    public void countriesArrivingAfterTheTabsOrderTheShownPage() throws Exception {
        registered();
        // The countries reply is held until the latch counts down, so the tabs and page load
        // first.
        CountDownLatch countries = hold(Constants.epCountries);
        MainActivity main = main();
        // Three headings are shown before the countries are known.
        waitFor(() -> page(main) != null && names(page(main), false).size() == 3);
        countries.countDown();
        // Once the countries arrive, the page already shown is reordered to Spain, France, Brazil.
        waitFor(() -> names(page(main), false).equals(List.of("Spain", "France", "Brazil")));
    }

    @Test
    public void categoryScreenShowsItsChannelsWhenTheCountriesCannotBeHad() throws Exception {
        registered();
        // With the countries endpoint answered with null, the screen must still list both News
        // channels.
        reply(Constants.epCountries, null);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChannelsActivity.class)
                .putExtra("category_id", 12).putExtra("category_name", "News");
        View list = launch(ChannelsActivity.class, open).findViewById(R.id.fragment_container);
        waitFor(() -> hasCard(list, "Info Direct") && hasCard(list, "Noticias 24"));
    }

    @Test
    public void categoryTileOpensThatCategorysChannels() throws Exception {
        registered();
        // false selects the grid of category tiles.
        Stash.put("legacy_view", false);
        MainActivity main = launch(MainActivity.class, null);
        waitFor(() -> hasCard(main.binding.fragmentContainer, "News"));
        card(main.binding.fragmentContainer, "News").performClick();

        Intent open = started(ChannelsActivity.class);
        // The tile passes category id 12 in the intent; -1 would mean it is missing.
        assertEquals(12, open.getIntExtra("category_id", -1));
        ChannelsActivity news = launch(ChannelsActivity.class, open);
        // The title is shown upper-cased, though the intent carries "News".
        assertEquals("NEWS", news.getSupportActionBar().getTitle());
        View list = news.findViewById(R.id.fragment_container);
        waitFor(() -> names(list, false).size() == 2);
        assertEquals(List.of("Spain", "France"), names(list, false));
        assertTrue(hasCard(list, "Info Direct"));
    }

    @Test
    public void channelPlayedFromATabIsListedUnderLastPlayed() throws Exception {
        registered();
        MainActivity main = main();
        waitFor(() -> page(main) != null && hasCard(page(main), "Sport Plus FR"));
        card(page(main), "Sport Plus FR").performClick();
        // The channel plays at once in the first player, with the base URL plus its live path.
        assertEquals(api.baseUrl() + "live/ch-sports-fr-1.m3u8", playedWithFirstPlayer().getDataString());

        drawer(main, R.id.nav_last_played);
        waitFor(() -> shown(main) instanceof LastPlayedFragment && hasCard(shown(main).getView(), "Sport Plus FR"));
    }

    @Test
    public void favouriteMarkedInATabIsPlayedAndRemovedOnTheFavouritesScreen() throws Exception {
        registered();
        MainActivity main = main();
        waitFor(() -> page(main) != null && hasCard(page(main), "Sport Plus FR"));
        // A long click on a tab card marks the favourite directly, with no dialog.
        card(page(main), "Sport Plus FR").performLongClick();
        assertTrue(DatabaseHelper.getInstance().isChannelFavorite(channel("ch-sports-fr")));

        drawer(main, R.id.nav_favourites);
        waitFor(() -> shown(main) instanceof FavouritesFragment && hasCard(shown(main).getView(), "Sport Plus FR"));
        View favourites = shown(main).getView();
        card(favourites, "Sport Plus FR").performClick();
        assertEquals(api.baseUrl() + "live/ch-sports-fr-1.m3u8", playedWithFirstPlayer().getDataString());

        card(favourites, "Sport Plus FR").performLongClick();
        // Removing the only favourite brings up the empty-state text.
        waitFor(() -> favourites.findViewById(R.id.text).getVisibility() == View.VISIBLE);
        assertFalse(DatabaseHelper.getInstance().isChannelFavorite(channel("ch-sports-fr")));
    }

    @Test
    public void searchSuggestsChannelsAndItsResultsPlayAndTakeFavourites() throws Exception {
        registered();
        MainActivity main = main();
        main.binding.toolbar.getMenu().findItem(R.id.action_search).expandActionView();
        main.searchView.setQuery("sport", false);
        // Advances 300 ms so the typed query has time to produce suggestions.
        idle(300);
        assertEquals(View.VISIBLE, main.binding.suggestionsTabbed.getVisibility());
        waitFor(() -> main.binding.suggestionsTabbed.getChildCount() == 2);
        // The first suggestion opens results for that channel's full name.
        main.binding.suggestionsTabbed.getChildAt(0).performClick();
        Intent search = started(SearchResultsActivity.class);
        assertEquals("Sport Plus FR", search.getStringExtra("search_query"));

        // The query is replaced with the broader "sport" before the results screen is launched.
        search.putExtra("search_query", "sport");
        SearchResultsActivity results = launch(SearchResultsActivity.class, search);
        View list = results.findViewById(R.id.recyclerView);
        waitFor(() -> names(list, true).size() == 2);
        // Results come under the category heading, with channels in name order.
        assertEquals(List.of("Sports"), names(list, false));
        assertEquals(List.of("Esporte Brasil", "Sport Plus FR"), names(list, true));

        card(list, "Sport Plus FR").performClick();
        assertEquals(api.baseUrl() + "live/ch-sports-fr-1.m3u8", playedWithFirstPlayer().getDataString());
        // On the results screen a long click asks for confirmation, and the positive button saves
        // the favourite.
        card(list, "Esporte Brasil").performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the save finish before the database is checked.
        idle(10);
        assertTrue(DatabaseHelper.getInstance().isChannelFavorite(channel("ch-sports-br")));

        // Back on the main screen, the tab page shows the new favourite.
        mainScreen.pause().resume();
        waitFor(() -> card(page(main), "Esporte Brasil").findViewById(R.id.favrt).getVisibility() == View.VISIBLE);
    }

    @Test
    public void searchInACategoryGivesItsMatchesByCountry() throws Exception {
        registered();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChannelsActivity.class)
                .putExtra("category_id", 11).putExtra("category_name", "Sports");
        ChannelsActivity sports = launch(ChannelsActivity.class, open);
        // The search view exists only once the menu is built, so the wait covers both it and the
        // first card.
        waitFor(() -> sports.searchView != null && hasCard(sports.findViewById(R.id.fragment_container), "Deportes Uno"));
        SearchView searchView = sports.searchView;
        // Inside a category, "deport" suggests its single matching channel.
        searchView.setQuery("deport", false);
        RecyclerView suggestions = sports.findViewById(R.id.suggestions);
        waitFor(() -> suggestions.getChildCount() == 1);
        // Submitting "s" opens results that carry the category name.
        searchView.setQuery("s", true);
        Intent search = started(SearchResultsActivity.class);
        assertEquals("Sports", search.getStringExtra("category_name"));

        View list = launch(SearchResultsActivity.class, search).findViewById(R.id.recyclerView);
        waitFor(() -> names(list, true).size() == 3);
        // Results inside a category are grouped by country in name order.
        assertEquals(List.of("Brazil", "France", "Spain"), names(list, false));

        // A query that matches nothing shows the no-results view.
        View none = launch(SearchResultsActivity.class, search.putExtra("search_query", "zzz")).findViewById(R.id.noResults);
        waitFor(() -> none.getVisibility() == View.VISIBLE);
    }
}
