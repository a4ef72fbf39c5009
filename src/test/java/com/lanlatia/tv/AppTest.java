package com.lanlatia.tv;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.lanlatia.tv.activities.MainActivity;
import com.lanlatia.tv.dialog.VideoPlayerDialog;
import com.lanlatia.tv.fragments.CommonFragment;
import com.lanlatia.tv.network.ApiCaller;
import com.lanlatia.tv.stub.ApiStub;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Base of every test: the backend stand-in, empty stores for each test, and the waits, launches and
 * looks the tests share.
 */
public abstract class AppTest {
    protected static ApiStub api;

    @BeforeClass
    public static void startBackend() {
        api = ApiStub.start();
    }

    /**
     * Robolectric keeps static fields from test to test, so DatabaseHelper and Stash would still point
     * at an earlier test's application. This points both at the current one, empty, and sends the
     * app's requests through the backend queue with nothing held or replaced.
     */
    @Before
    public void freshStores() throws Exception {
        Field db = DatabaseHelper.class.getDeclaredField("instance");
        db.setAccessible(true);
        if (db.get(null) != null) ((DatabaseHelper) db.get(null)).close();
        db.set(null, null);
        Field prefs = Stash.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        DatabaseHelper.init(RuntimeEnvironment.getApplication());
        Stash.init(RuntimeEnvironment.getApplication());
        // Its Channels caller keeps the DatabaseHelper of the test that first used it.
        ApiCaller.instance = new ApiCaller();
        holds.values().forEach(CountDownLatch::countDown);
        holds.clear();
        replies.clear();
        handled.clear();
        RequestQueue queue = VolleySingleton.getmInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
        if (queue != backend) {
            queue.stop();
            if (backend == null) {
                backend = Volley.newRequestQueue(RuntimeEnvironment.getApplication(), new Backend());
                backend.addRequestFinishedListener(request -> handled.add(endpoint(request)));
            }
            Field field = VolleySingleton.class.getDeclaredField("requestQueue");
            field.setAccessible(true);
            field.set(VolleySingleton.getmInstance(null), backend);
        }
    }

    /** The app's request queue, whose requests reach the stand-in unless a test holds or answers them. */
    private static RequestQueue backend;
    private static final Map<String, CountDownLatch> holds = new ConcurrentHashMap<>();
    private static final Map<String, String> replies = new ConcurrentHashMap<>();
    private static final Set<String> handled = ConcurrentHashMap.newKeySet();

    private static String endpoint(Request<?> request) {
        return request.getUrl().substring(request.getUrl().lastIndexOf('/') + 1);
    }

    /** Waits until the app's listener has taken a reply from the endpoint. */
    protected static void waitForReply(String endpoint) throws InterruptedException {
        waitFor(() -> handled.contains(endpoint));
    }

    /** Requests to the endpoint wait until the returned latch is counted down. */
    protected static CountDownLatch hold(String endpoint) {
        return holds.computeIfAbsent(endpoint, e -> new CountDownLatch(1));
    }

    /** Requests to the endpoint get this reply (HTTP 200) in place of the stand-in's; null: HTTP 500. */
    protected static void reply(String endpoint, String body) {
        replies.put(endpoint, body == null ? "" : body);
    }

    private static final class Backend extends HurlStack {
        @Override
        public HttpResponse executeRequest(Request<?> request, Map<String, String> headers) throws IOException, AuthFailureError {
            String endpoint = endpoint(request);
            CountDownLatch hold = holds.get(endpoint);
            try {
                if (hold != null) hold.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            String body = replies.get(endpoint);
            if (body == null) return super.executeRequest(request, headers);
            return new HttpResponse(body.isEmpty() ? 500 : 200, new ArrayList<>(), body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A token the stand-in issued, stored as the splash's registration stores it. */
    protected static void saveNewToken() {
        Stash.put(Constants.SAVEDTOKEN, api.newToken());
    }

    /** A registered device past its first run, as the splash leaves it. */
    protected static void registered() {
        saveNewToken();
        Stash.put("is_first_time", false);
        Stash.put("welcome_dialog_shown", true);
    }

    /** Idles the main looper (its clock too) while the stand-in and worker threads answer. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < 200 && !ok; i++) { // up to ~4 s of real time, 10 s of the looper clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            ok = done.getAsBoolean();
        }
        assertTrue("timed out", ok);
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Matches an intent that opens that screen. */
    protected static Predicate<Intent> opens(Class<?> screen) {
        return i -> i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName());
    }

    /** The next activity started so far that matches, passing over others; null when none. */
    private static Intent nextStarted(Predicate<Intent> wanted) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (wanted.test(i)) return i;
        }
        return null;
    }

    /** Waits for the next activity started that matches, skipping others (such as the update screen). */
    protected static Intent started(Predicate<Intent> wanted) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = nextStarted(wanted)) != null);
        return found[0];
    }

    protected static Intent started(Class<?> screen) throws InterruptedException {
        return started(opens(screen));
    }

    protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Picks the first player the player dialog offers and returns the intent handed to it. */
    protected static Intent playedWithFirstPlayer() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof VideoPlayerDialog && ShadowDialog.getLatestDialog().isShowing());
        RecyclerView players = ShadowDialog.getLatestDialog().findViewById(R.id.players);
        waitFor(() -> players.getChildCount() > 0);
        players.getChildAt(0).performClick();
        Intent played = nextStarted(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertNotNull("nothing handed to a player", played);
        return played;
    }

    /** The text of view id in each row of the list. */
    protected static List<String> texts(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    protected static View row(RecyclerView list, int id, String text) {
        return list.getChildAt(texts(list, id).indexOf(text));
    }

    /** The main screen's controller, kept by main() for tests that pause and resume it. */
    protected static ActivityController<MainActivity> mainScreen;

    /** The main screen once the channel tabs are in place. */
    protected static MainActivity main() throws InterruptedException {
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        waitFor(() -> ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter() != null);
        return main;
    }

    /** The main screen's tab titles; empty while its tabs are being rebuilt. */
    protected static List<String> tabTitles(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; pager != null && pager.getAdapter() != null && i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        return titles;
    }

    protected static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected static void drawer(MainActivity main, int item) {
        main.binding.navView.getMenu().performIdentifierAction(item, 0);
        idle(100);
    }

    /** Picks the main screen's drawer entry and returns the screen it starts, set up. */
    protected static <T extends Activity> T fromDrawer(int entry, Class<T> screen) throws InterruptedException {
        Stash.put("is_first_time", false); // past the first-run layout picker
        drawer(launch(MainActivity.class, null), entry);
        return launch(screen, started(screen));
    }

    /** The tab page on screen. */
    protected static View page(MainActivity main) {
        Fragment tabs = main.getSupportFragmentManager().findFragmentByTag("ALL_CHANNELS");
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (f instanceof CommonFragment && f.isResumed()) return f.getView();
        }
        return null;
    }

    private static void collect(View v, Predicate<View> want, List<View> out) {
        if (want.test(v)) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), want, out);
        }
    }

    /** A name label heads a country row (which holds a grid) or names a card. */
    private static boolean onCard(View name) {
        return ((View) name.getParent()).findViewById(R.id.recycler) == null;
    }

    /** Texts of the card names, or of the row headers, in view order. */
    protected static List<String> names(View root, boolean cards) {
        List<View> found = new ArrayList<>();
        collect(root, v -> v.getId() == R.id.name && onCard(v) == cards, found);
        List<String> texts = new ArrayList<>();
        for (View v : found) texts.add(((TextView) v).getText().toString());
        return texts;
    }

    protected static View card(View root, String name) {
        List<View> found = new ArrayList<>();
        collect(root, v -> v.getId() == R.id.name && ((TextView) v).getText().toString().equals(name) && onCard(v), found);
        if (found.isEmpty()) throw new AssertionError("no card " + name);
        return (View) found.get(0).getParent();
    }

    protected static boolean hasCard(View root, String name) {
        return names(root, true).contains(name);
    }
}
