package com.lanlatia.tv.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.lanlatia.tv.Constants;
import com.lanlatia.tv.FreshStores;
import com.lanlatia.tv.R;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.dialog.VideoPlayerDialog;
import com.lanlatia.tv.stub.ApiStub;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Backend, waits and looks shared by the events and live-events screen tests. */
final class Screens {
    /** The stand-in, empty stores and a registered device, as after the splash. */
    static ApiStub backend() throws Exception {
        ApiStub api = ApiStub.start();
        FreshStores.reset();
        Stash.put(Constants.SAVEDTOKEN, api.newToken());
        return api;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The text of view id in each row of the list. */
    static List<String> texts(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    static View row(RecyclerView list, int id, String text) {
        return list.getChildAt(texts(list, id).indexOf(text));
    }

    /** The next activity started of that class, passing over others (the update screen). */
    static Intent started(Activity from, Class<?> screen) {
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        }
        throw new AssertionError("not started: " + screen.getSimpleName());
    }

    /** Picks the main screen's drawer entry and returns the screen it starts, set up. */
    static <T extends Activity> T fromDrawer(int entry, Class<T> screen) {
        Stash.put("is_first_time", false); // past the first-run layout picker
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((NavigationView) main.findViewById(R.id.navView)).getMenu().performIdentifierAction(entry, 0);
        return Robolectric.buildActivity(screen, started(main, screen)).setup().get();
    }

    /** Picks the first player the player dialog offers and returns the url handed to it. */
    static String played(Activity from) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof VideoPlayerDialog && ShadowDialog.getLatestDialog().isShowing());
        RecyclerView players = ShadowDialog.getLatestDialog().findViewById(R.id.players);
        waitFor(() -> players.getChildCount() > 0);
        players.getChildAt(0).performClick();
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) return i.getDataString();
        }
        throw new AssertionError("nothing handed to a player");
    }
}
