// Stands in for the device: starts the backend stand-in on loopback, launches the app from its
// launcher activity under Robolectric, lets the splash run on to the main screen, then prints
// what the main screen shows and saves it as target/main-screen.png.
// Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.lanlatia.tv.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;
import com.lanlatia.tv.activities.SplashScreenActivity;
import com.lanlatia.tv.stub.ApiStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiStub.start();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Robolectric only records the activities the splash starts instead of opening them. The
        // intent is therefore polled from the shadow, and the main activity is built here from its
        // component name. No intent after the wait fails the run.
        Intent next = waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null)
                ? shadowOf(splash).getNextStartedActivity() : null;
        if (next == null) throw new AssertionError("the splash did not open the main screen");
        @SuppressWarnings("unchecked")
        Class<? extends AppCompatActivity> mainClass =
                (Class<? extends AppCompatActivity>) Class.forName(next.getComponent().getClassName());
        AppCompatActivity main = Robolectric.buildActivity(mainClass, next).setup().get();
        View root = main.getWindow().getDecorView();
        waitFor(() -> tabCount(root) > 0);
        StringBuilder shown = new StringBuilder();
        collect(root, shown);
        System.out.println("== main screen ==\n" + shown);
        // The decor view is measured, laid out and drawn here at a fixed 1080 by 1920 pixels for
        // the snapshot.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/main-screen.png");
    }

    /** Runs the main looper (and the clock) until the condition holds, for at most 20 s. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return false;
    }

    private static int tabCount(View view) {
        if (view instanceof TabLayout) return ((TabLayout) view).getTabCount();
        int count = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += tabCount(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }

    private static void collect(View view, StringBuilder shown) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
