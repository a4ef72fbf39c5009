package com.lanlatia.tv.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.lanlatia.tv.Constants;
import com.lanlatia.tv.FreshStores;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.network.ApiCaller;
import com.lanlatia.tv.stub.ApiStub;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Shared steps of the start, main-screen and channel-screen tests, run against the backend stand-in. */
abstract class ShellTest {
    static ApiStub api;

    @BeforeClass
    public static void startBackend() {
        api = ApiStub.start();
    }

    @Before
    public void freshStores() throws Exception {
        FreshStores.reset();
        // Its Channels caller keeps the DatabaseHelper of the test that first used it.
        ApiCaller.instance = new ApiCaller();
    }

    /** Idles the main looper (its clock too) while the stand-in and worker threads answer. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < 1000 && !ok; i++) { // up to ~10 s of real time
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
            ok = done.getAsBoolean();
        }
        assertTrue("timed out", ok);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The next activity started that matches, skipping others (such as the update screen). */
    static Intent started(Predicate<Intent> wanted) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (wanted.test(i)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static Intent started(Class<?> cls) throws InterruptedException {
        return started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()));
    }

    /** A registered device past its first run, as the splash leaves it. */
    static void registered() {
        Stash.put(Constants.SAVEDTOKEN, api.newToken());
        Stash.put("is_first_time", false);
        Stash.put("welcome_dialog_shown", true);
    }

    static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
