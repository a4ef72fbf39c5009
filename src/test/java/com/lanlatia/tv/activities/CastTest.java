/*
 * Robolectric test that drives a Cast session end to end. It waits for the application's cast
 * context to appear after the main screen resumes, then starts a session through that context's
 * SessionManager. It plays a channel from a tab page and checks that the remote media client got
 * the channel's stream URL and that the play was saved as last played. It also checks that the
 * expanded controls screen carries a Cast button. The SessionManager is kept in a field so the
 * @After method can end any session a failed assertion left open.
 */
package com.lanlatia.tv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.lanlatia.tv.AppTest;
import com.lanlatia.tv.DatabaseHelper;
import com.lanlatia.tv.MyApplication;
import com.lanlatia.tv.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Cast: the toolbar's Cast button, a session picked and left, a channel played to it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // tall enough to lay out every row
public class CastTest extends AppTest {
    /**
     * Set only once the cast context exists; stays null when the test fails before that, so
     * leaveSession skips the call.
     */
    private SessionManager sessions;

    @After
    public void leaveSession() {
        if (sessions != null) sessions.endCurrentSession(true); // the cast context outlives the test
    }

    @Test
    public void channelPlayedDuringASessionGoesToTheDeviceAndTheExpandedControls() throws Exception {
        registered();
        MainActivity main = main();
        assertNotNull(main.binding.toolbar.getMenu().findItem(R.id.media_route_menu_item));
        MyApplication app = (MyApplication) main.getApplication();
        // mCastContext is filled later, so getSessionManager cannot be reached before this wait
        // returns.
        waitFor(() -> app.mCastContext != null); // onResume registered the session listener
        sessions = app.mCastContext.getSessionManager();

        sessions.startSession(new Intent()); // a device picked from the Cast button
        CastSession session = sessions.getCurrentCastSession();
        // assertSame checks that the application's listener stored the very session the manager
        // started.
        assertSame(session, app.mCastSession);

        waitFor(() -> page(main) != null && hasCard(page(main), "Sport Plus FR"));
        card(page(main), "Sport Plus FR").performClick();
        Intent controls = started(ExpandedControlsActivity.class);
        // The content id is the test server's base URL followed by the channel's live path.
        assertEquals(api.baseUrl() + "live/ch-sports-fr-1.m3u8", session.getRemoteMediaClient().getMediaInfo().getContentId());
        assertEquals("Sport Plus FR", DatabaseHelper.getInstance().getLastPlayedChannels().get(0).getName());
        ExpandedControlsActivity expanded = launch(ExpandedControlsActivity.class, controls);
        ViewGroup content = expanded.findViewById(android.R.id.content);
        // Takes the first child of the content frame and then its first child; a change in that
        // layout breaks this cast.
        Toolbar bar = (Toolbar) ((ViewGroup) content.getChildAt(0)).getChildAt(0); // the stand-in's toolbar
        assertNotNull(bar.getMenu().findItem(R.id.media_route_menu_item));

        sessions.endCurrentSession(true);
        // Ending the session must clear the application's reference through its listener.
        assertNull(app.mCastSession);
    }
}
