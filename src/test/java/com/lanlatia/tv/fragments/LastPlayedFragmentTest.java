/*
 * Robolectric test of LastPlayedFragment opened from MainActivity's drawer. Two channels are saved
 * and played with a short pause between, so the second has the newer play time. The list must show
 * newest first and play an item on tap. After the screen resumes, the channel just replayed must
 * move to the top.
 */
package com.lanlatia.tv.fragments;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlatia.tv.AppTest;
import com.lanlatia.tv.DatabaseHelper;
import com.lanlatia.tv.R;
import com.lanlatia.tv.activities.MainActivity;
import com.lanlatia.tv.Stash;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Last played: what was played, newest first; a tap plays it again. */
@RunWith(RobolectricTestRunner.class)
public class LastPlayedFragmentTest extends AppTest {

    @Test
    public void listsPlayedChannelsNewestFirstAndPlaysOnClick() throws Exception {
        saveNewToken();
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
        // The drawer entry swaps LastPlayedFragment into fragment_container.
        main.onNavigationItemSelected(main.binding.navView.getMenu().findItem(R.id.nav_last_played));
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LastPlayedFragment);
        RecyclerView grid = main.findViewById(R.id.lastPlayedRecycler);
        waitFor(() -> grid.getChildCount() == 2);
        assertEquals(List.of("Kids Brasil", "Noticias 24"), texts(grid, R.id.name));

        // Child 1 is Noticias 24; playing it gives it a fresh play time.
        grid.getChildAt(1).performClick();
        assertEquals(api.baseUrl() + "live/ch-news-es-1.m3u8", playedWithFirstPlayer().getDataString());

        // Pause and resume make the list reload, now with Noticias 24 as the newest.
        host.pause().resume();
        waitFor(() -> texts(grid, R.id.name).equals(List.of("Noticias 24", "Kids Brasil")));
    }
}
