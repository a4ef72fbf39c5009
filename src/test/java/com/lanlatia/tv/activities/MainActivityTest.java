/*
 * Robolectric tests that drive MainActivity through helpers inherited from AppTest (registered,
 * main, drawer, started, waitFor, idle). Each test first puts a token or Stash keys in place, then
 * builds the screen and checks the intents, toasts, dialogs and view visibility it produces. The
 * server-flag test changes the JSON data held by the shared ApiStub through reflection. It puts
 * the value back in a finally block, so later tests in the same process get the default flag
 * again.
 */
package com.lanlatia.tv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanlatia.tv.AppTest;
import com.lanlatia.tv.Constants;
import com.lanlatia.tv.R;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.base.utils.WelcomeDialog;
import com.lanlatia.tv.dialog.PasswordDialog;
import com.lanlatia.tv.fragments.AllChannelsCategorizedFragment;
import com.lanlatia.tv.stub.ApiStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The main screen: loading overlay, layout selector, drawer, server flags, back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    /** (The drawer's screens are opened in the channel, settings and events tests.) */
    @Test
    public void drawerLinksAndTheToolbarSettingsBehindTheLock() throws Exception {
        registered();
        MainActivity main = main();

        // Privacy starts an ACTION_VIEW intent whose data string is exactly the privacy_policy
        // resource.
        drawer(main, R.id.nav_privacy);
        Intent privacy = started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals(main.getString(R.string.privacy_policy), privacy.getDataString());
        drawer(main, R.id.nav_share);
        // Share wraps the real send intent in a chooser, so the message is read from the inner
        // intent under EXTRA_INTENT; it is share_message followed directly by download_url.
        Intent shared = started(i -> Intent.ACTION_CHOOSER.equals(i.getAction())).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.share_message) + main.getString(R.string.download_url),
                shared.getStringExtra(Intent.EXTRA_TEXT));
        // Telegram is not installed under Robolectric, so this entry ends in the install toast
        // rather than a started intent.
        drawer(main, R.id.nav_telegram);
        assertEquals("Please Install Telegram first", ShadowToast.getTextOfLatestToast());

        // With no lock the toolbar settings action opens SettingsActivity at once; once lockState
        // is true the same action shows a PasswordDialog instead.
        main.binding.toolbar.getMenu().performIdentifierAction(R.id.nav_settings_top, 0);
        assertNotNull(started(SettingsActivity.class));
        Stash.put("lockState", true);
        main.binding.toolbar.getMenu().performIdentifierAction(R.id.nav_settings_top, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PasswordDialog);
    }

    @Test
    public void firstRunShowsTheOverlayThenTheLayoutSelectorStoresTheChoice() throws Exception {
        // Only a token is saved, so is_first_time and legacy_view are unset and the first-run path
        // is taken.
        saveNewToken();
        // Only create() runs here, so the activity is still loading; the overlay, the hidden main
        // layout and the back-press toast can be checked before data arrives.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity main = controller.get();
        assertEquals(View.VISIBLE, main.binding.lytLoading.getVisibility());
        assertEquals(View.GONE, main.binding.lytMain.getVisibility());
        main.onBackPressed();
        assertEquals("Please wait for data to load", ShadowToast.getTextOfLatestToast());
        controller.start().resume().visible();

        waitFor(() -> main.binding.lytMain.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.binding.lytLoading.getVisibility());
        assertEquals("Loading data... (100%)", main.binding.loadingText.getText().toString());

        // The layout selector is a popup window, not a dialog, so it is found through the
        // application shadow.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.legacy_view_grid).performClick();
        // Both reads default to true, so they pass only if the grid choice actually wrote false to
        // legacy_view and is_first_time.
        assertFalse(Stash.getBoolean("legacy_view", true));
        assertFalse(Stash.getBoolean("is_first_time", true));
        // The screen is rebuilt as the category grid, and the welcome dialog follows.
        waitFor(() -> controller.get() != main && shown(controller.get()) instanceof AllChannelsCategorizedFragment);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof WelcomeDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.welcomeGetStarted).performClick();
        assertTrue(Stash.getBoolean(Constants.WELCOME_DIALOG_SHOWN, false));
    }

    @Test
    public void drawerEntriesFollowTheServerFlags() throws Exception {
        registered();
        JSONObject data = stubData();
        // Status 0 should hide the events entry while live events stays visible, and store 0 under
        // SHOW_VOD_IN_NAV; that read defaults to 1, so a missing write fails it.
        data.put("vod_event_status", 0);
        try {
            MainActivity main = main();
            // waitFor polls because the drawer menu changes after the screen is already shown.
            waitFor(() -> !main.binding.navView.getMenu().findItem(R.id.nav_events).isVisible());
            assertTrue(main.binding.navView.getMenu().findItem(R.id.nav_live_events).isVisible());
            assertEquals(0, Stash.getInt(Constants.SHOW_VOD_IN_NAV, 1));
        } finally {
            // stubData returns the live object the shared ApiStub serves, so without this reset a
            // status of 0 would carry over into later tests.
            data.put("vod_event_status", 1);
        }
    }

    @Test
    public void backAsksBeforeClosingTheApp() throws Exception {
        registered();
        MainActivity main = main();
        idle(3100); // the loading count-up that marks the data loaded
        // Once loading is done, back no longer toasts as in the first-run test but asks for
        // confirmation.
        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to close the App?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button closes the app; idle lets the work posted by the click run before
        // isFinishing is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(main.isFinishing());
    }

    /** The stand-in's data, changed for one test and put back after it. */
    private static JSONObject stubData() throws Exception {
        // Reads ApiStub's private data field from the api instance; puts on the returned
        // JSONObject change what later requests receive.
        Field data = ApiStub.class.getDeclaredField("data");
        data.setAccessible(true);
        return (JSONObject) data.get(api);
    }
}
