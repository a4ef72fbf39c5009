package com.lanlatia.tv.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlatia.tv.Constants;
import com.lanlatia.tv.DatabaseHelper;
import com.lanlatia.tv.FreshStores;
import com.lanlatia.tv.R;
import com.lanlatia.tv.activities.MainActivity;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.dialog.VideoPlayerDialog;
import com.lanlatia.tv.stub.ApiStub;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Last played: what was played, newest first; a tap plays it again. */
@RunWith(RobolectricTestRunner.class)
public class LastPlayedFragmentTest {

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Picks the first player offered for the stream and returns the url handed to it. */
    static String playedUrl(FragmentActivity activity) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof VideoPlayerDialog && ShadowDialog.getLatestDialog().isShowing());
        RecyclerView players = ShadowDialog.getLatestDialog().findViewById(R.id.players);
        waitFor(() -> players.getChildCount() > 0);
        players.getChildAt(0).performClick();
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) return i.getDataString();
        }
        return null;
    }

    private static List<String> names(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    @Test
    public void listsPlayedChannelsNewestFirstAndPlaysOnClick() throws Exception {
        ApiStub api = ApiStub.start();
        FreshStores.reset();
        Stash.put(Constants.SAVEDTOKEN, api.newToken());
        Stash.put("welcome_dialog_shown", true);
        DatabaseHelper db = DatabaseHelper.getInstance();
        db.saveChannels(new JSONArray("["
                + "{_id:'ch-news-es',name:'Noticias 24',category:'News',streamingLinks:[{_id:'ch-news-es-1',name:'Main',token:'lt-ch-news-es-1'}]},"
                + "{_id:'ch-kids-br',name:'Kids Brasil',category:'Kids',streamingLinks:[{_id:'ch-kids-br-1',name:'Main',token:'lt-ch-kids-br-1'}]}]"));
        db.addorUpdateLastPlayed(db.getChannel("ch-news-es"));
        Thread.sleep(20); // the play time is the real clock's
        db.addorUpdateLastPlayed(db.getChannel("ch-kids-br"));

        // Opened from the drawer, as the main screen does.
        ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = host.get();
        main.onNavigationItemSelected(main.binding.navView.getMenu().findItem(R.id.nav_last_played));
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LastPlayedFragment);
        RecyclerView grid = main.findViewById(R.id.lastPlayedRecycler);
        waitFor(() -> grid.getChildCount() == 2);
        assertEquals(List.of("Kids Brasil", "Noticias 24"), names(grid));

        grid.getChildAt(1).performClick();
        assertEquals(api.baseUrl() + "live/ch-news-es-1.m3u8", playedUrl(main));

        host.pause().resume();
        waitFor(() -> names(grid).equals(List.of("Noticias 24", "Kids Brasil")));
    }
}
