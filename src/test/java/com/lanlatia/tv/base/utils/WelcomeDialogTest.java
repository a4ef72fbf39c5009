package com.lanlatia.tv.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanlatia.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** "Get started" and a dismissal each report once, to their own listener method. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeDialogTest {

    @Test
    public void getStartedAndDismissalReachTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> heard = new ArrayList<>();
        WelcomeDialog.OnWelcomeDialogListener listener = new WelcomeDialog.OnWelcomeDialogListener() {
            @Override public void onGetStartedClicked() { heard.add("started"); }
            @Override public void onDismissed() { heard.add("dismissed"); }
        };

        WelcomeDialog dialog = new WelcomeDialog(activity, listener);
        dialog.show();
        dialog.findViewById(R.id.welcomeGetStarted).performClick();
        assertFalse(dialog.isShowing());

        WelcomeDialog again = new WelcomeDialog(activity, listener);
        again.show();
        again.onBackPressed();
        assertFalse(again.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("started", "dismissed"), heard);
    }
}
