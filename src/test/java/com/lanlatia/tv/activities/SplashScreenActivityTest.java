/*
 * Robolectric tests for SplashScreenActivity, each built by splash() through setup(). With a
 * network, the splash registers if no token is stored, then runs a data-change check and starts
 * MainActivity. The stored serverDataChangeTimeStamp and serverDataChangeLastChecked values decide
 * whether cached tables are cleared. With no network it shows a Disconnected dialog whose close
 * button finishes without registering.
 */
package com.lanlatia.tv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanlatia.tv.AppTest;
import com.lanlatia.tv.Constants;
import com.lanlatia.tv.DatabaseHelper;
import com.lanlatia.tv.Stash;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start: offline dialog, device registration, data-change check. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest extends AppTest {
    /**
     * The timestamp the backend reports; stored values are compared against it.
     */
    private static final long SERVER_TIMESTAMP = 1718000000L;

    private SplashScreenActivity splash() {
        return Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    }

    @Test
    public void registrationStoresTheTokenAndOpensTheMainScreen() throws Exception {
        SplashScreenActivity splash = splash();
        // No token was saved beforehand, so the splash registers first; the non-null SAVEDTOKEN
        // confirms it.
        assertNotNull(started(MainActivity.class));
        assertTrue(splash.isFinishing());
        assertNotNull(Stash.getString(Constants.SAVEDTOKEN, null));
        // The data-change check that followed was accepted with that token.
        assertEquals(SERVER_TIMESTAMP, Stash.getLong(Constants.serverDataChangeTimeStamp, 0));
    }

    @Test
    public void tablesAreClearedOnlyWhenTheServerTimestampChanged() throws Exception {
        saveNewToken();
        JSONArray countries = new JSONArray("[{id:1,name:'Spain'}]");

        // The saved countries table shows whether the cache was wiped.
        DatabaseHelper.getInstance().saveCountries(countries);
        Stash.put(Constants.serverDataChangeTimeStamp, SERVER_TIMESTAMP);
        // The stored timestamp equals the server's, so the check finds no change and countries
        // stay.
        splash();
        started(MainActivity.class);
        assertTrue(DatabaseHelper.getInstance().hasCachedData("countries"));

        // Within the server's delay (5 minutes) nothing is asked, even with another timestamp.
        Stash.put(Constants.serverDataChangeTimeStamp, 1L);
        splash();
        started(MainActivity.class);
        assertTrue(DatabaseHelper.getInstance().hasCachedData("countries"));

        // A last-checked time of 0 puts the previous check outside the delay, so the server is
        // asked. Its timestamp differs from the stored 1, so tables are cleared and the server
        // value is stored.
        Stash.put("serverDataChangeLastChecked", 0L);
        splash();
        started(MainActivity.class);
        assertFalse(DatabaseHelper.getInstance().hasCachedData("countries"));
        assertEquals(SERVER_TIMESTAMP, Stash.getLong(Constants.serverDataChangeTimeStamp, 0));
    }

    @Test
    public void withoutNetworkItSaysDisconnectedAndCloseFinishes() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashScreenActivity splash = splash();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Disconnected", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The negative button closes the app; finishing with no token saved shows registration
        // never ran.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertTrue(splash.isFinishing());
        assertNull(Stash.getString(Constants.SAVEDTOKEN, null));
    }
}
