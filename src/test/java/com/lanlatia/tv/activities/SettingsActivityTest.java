/*
 * Robolectric tests for SettingsActivity: each control is clicked, and the result is checked where
 * its reader looks. Tab order and visibility are read from DatabaseHelper and from
 * NetworkViewModel.filterAndSort, which the channel screens use. The layout is read through
 * AllChannelsFragment.start, the font through Utils.applySelectedFont, and the lock through
 * MainActivity's drawer and PasswordDialog. setUp saves three categories before launching the
 * settings screen, so its tab rows exist, and every test shares that screen through the settings
 * field. Tests that involve the main screen pause and resume mainScreen so it reads the settings
 * again.
 */
package com.lanlatia.tv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlatia.tv.AppTest;
import com.lanlatia.tv.DatabaseHelper;
import com.lanlatia.tv.R;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.Utils;
import com.lanlatia.tv.base.NetworkViewModel;
import com.lanlatia.tv.dialog.PasswordDialog;
import com.lanlatia.tv.fragments.AllChannelsCategorizedFragment;
import com.lanlatia.tv.fragments.AllChannelsFragment;
import com.lanlatia.tv.models.ChannelsModel;
import com.lanlatia.tv.models.GridModel;
import com.lanlatia.tv.models.TabLocal;
import com.lanlatia.tv.models.TabsModel;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Each setting is stored where its reader looks; the lock lets in only its password. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends AppTest {
    /**
     * Tab names in server order; their positions match the category ids 1..3 saved in setUp and
     * the ids shownTabs builds.
     */
    private static final String[] TABS = {"Sports", "News", "Kids"};
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        // The server's categories, saved as the channel fetch saves them (local order = "id").
        DatabaseHelper.getInstance().saveCategories(new JSONArray(
                "[{_id:11,id:1,name:'Sports'},{_id:12,id:2,name:'News'},{_id:13,id:3,name:'Kids'}]"));
        // Launched after the categories are saved, because the tab rows are built from them.
        settings = launch(SettingsActivity.class, null);
    }

    /**
     * Row i of tabsContainer in the current stored order; each row holds the tabVisible toggle,
     * whose text is the tab name, and the tabDown button.
     */
    private View tabRow(int i) {
        return ((LinearLayout) settings.findViewById(R.id.tabsContainer)).getChildAt(i);
    }

    /** The fetched tabs through the filter the channel screens use, by name. */
    private static List<String> shownTabs() {
        // Each tab gets _id 11+i and local id i+1 as in setUp, e.g. Sports gets 11 and 1, plus one
        // channel named after it such as "Sports 1".
        ArrayList<GridModel> fetched = new ArrayList<>();
        for (int i = 0; i < TABS.length; i++) {
            ChannelsModel channel = new ChannelsModel();
            channel.setName(TABS[i] + " 1");
            ArrayList<ChannelsModel> channels = new ArrayList<>(List.of(channel));
            fetched.add(new TabsModel(11 + i, i + 1, TABS[i], null, null, channels, false));
        }
        List<String> names = new ArrayList<>();
        // The assertions that use this list expect filterAndSort to leave out hidden tabs and
        // follow the order stored from the settings screen.
        for (GridModel tab : new NetworkViewModel().filterAndSort(fetched)) names.add(tab.getName());
        return names;
    }

    @Test
    public void untickedTabIsHiddenFromTheChannelTabs() {
        // Unticking row 1 (News) stores the name upper-cased as NEWS in the hidden list; ticking
        // it again brings back all three tabs.
        tabRow(1).findViewById(R.id.tabVisible).performClick();
        assertEquals(List.of("NEWS"), DatabaseHelper.getInstance().getHiddenChannelTabs());
        assertEquals(List.of("Sports", "Kids"), shownTabs());

        tabRow(1).findViewById(R.id.tabVisible).performClick();
        assertEquals(List.of("Sports", "News", "Kids"), shownTabs());
    }

    @Test
    public void movedTabComesBackInItsNewPlace() {
        // Moving row 0 down swaps Sports and News; the stored order, the filtered order and the
        // row now at index 1 must all agree.
        tabRow(0).findViewById(R.id.tabDown).performClick();
        List<String> stored = new ArrayList<>();
        for (TabLocal tab : DatabaseHelper.getInstance().getLocalTabs()) stored.add(tab.getName());
        assertEquals(List.of("News", "Sports", "Kids"), stored);
        assertEquals(stored, shownTabs());
        assertEquals("Sports", ((TextView) tabRow(1).findViewById(R.id.tabVisible)).getText().toString());
    }

    private static boolean searchShown(MainActivity main) {
        return main.binding.toolbar.getMenu().findItem(R.id.action_search).isVisible();
    }

    @Test
    public void mainScreenShowsTheNewTabOrderAndTheLayoutsSearchOnReturn() throws Exception {
        registered();
        MainActivity main = main();
        assertEquals(List.of(TABS), tabTitles(main));
        tabRow(0).findViewById(R.id.tabDown).performClick();
        // The pause and resume make the main screen read the stored order again; the new order
        // shows up only after waitFor.
        mainScreen.pause().resume();
        waitFor(() -> tabTitles(main).equals(List.of("News", "Sports", "Kids")));
        assertTrue(searchShown(main));

        // The grid layout swaps in AllChannelsCategorizedFragment and hides search; going back to
        // tabs shows search again with all three tabs.
        settings.findViewById(R.id.layoutGrid).performClick();
        mainScreen.pause().resume();
        waitFor(() -> shown(main) instanceof AllChannelsCategorizedFragment && !searchShown(main));
        settings.findViewById(R.id.layoutTabs).performClick();
        mainScreen.pause().resume();
        waitFor(() -> searchShown(main) && tabTitles(main).size() == TABS.length);
    }

    @Test
    public void layoutAndFontAreStoredForTheirReaders() {
        settings.findViewById(R.id.layoutGrid).performClick();
        // With the grid stored, AllChannelsFragment.start returns the categorized fragment.
        assertTrue(AllChannelsFragment.start(new NetworkViewModel()) instanceof AllChannelsCategorizedFragment);

        settings.findViewById(R.id.fontSerif).performClick();
        TextView text = new TextView(settings);
        // A fresh TextView takes on the serif typeface once applySelectedFont reads the stored
        // choice.
        Utils.applySelectedFont(settings, text);
        assertEquals(Typeface.create("serif", Typeface.NORMAL), text.getTypeface());
    }

    /** Drains the activities the screen started; true when the settings were among them. */
    private static boolean openedSettings(Activity screen) {
        boolean opened = false;
        // Pulls started intents until none are left, so intents from earlier steps can't affect
        // the next check; the |= keeps true once any of them opened settings.
        for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; ) {
            opened |= opens(SettingsActivity.class).test(i);
        }
        return opened;
    }

    @Test
    public void lockPutsTheDrawerSettingsBehindItsPassword() {
        saveNewToken();
        Stash.put("welcome_dialog_shown", true);
        MainActivity main = launch(MainActivity.class, null);
        MenuItem drawerSettings = main.binding.navView.getMenu().findItem(R.id.nav_settings);
        main.onNavigationItemSelected(drawerSettings);
        // Without a lock the drawer settings entry starts SettingsActivity directly.
        assertTrue(openedSettings(main));

        ((EditText) settings.findViewById(R.id.lockPassword)).setText("4711");
        // lockSet stores 4711 and turns the lock on; the same drawer entry then shows a
        // PasswordDialog and starts nothing.
        settings.findViewById(R.id.lockSet).performClick();
        main.onNavigationItemSelected(drawerSettings);
        assertFalse(openedSettings(main));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PasswordDialog);

        TextView error = dialog.findViewById(R.id.passwordError);
        // An empty input and a wrong one each set an error text and leave the dialog open without
        // opening settings; only 4711 closes it and opens settings.
        dialog.findViewById(R.id.passwordOpen).performClick();
        assertEquals("Please enter the password.", error.getText().toString());
        ((EditText) dialog.findViewById(R.id.passwordInput)).setText("1234");
        dialog.findViewById(R.id.passwordOpen).performClick();
        assertEquals("Wrong password.", error.getText().toString());
        assertTrue(dialog.isShowing());
        assertFalse(openedSettings(main));

        ((EditText) dialog.findViewById(R.id.passwordInput)).setText("4711");
        dialog.findViewById(R.id.passwordOpen).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(openedSettings(main));

        // The read defaults to true, so it passes only if lockClear wrote false to lockState.
        settings.findViewById(R.id.lockClear).performClick();
        assertFalse(Stash.getBoolean("lockState", true));
    }
}
