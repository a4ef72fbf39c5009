package com.lanlatia.tv.base.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;

import com.lanlatia.tv.R;

/**
 * First-run welcome. "Get started" reports onGetStartedClicked; closing it any other way
 * (back, outside tap) reports onDismissed. Exactly one of the two is reported.
 */
public class WelcomeDialog extends Dialog {

    public interface OnWelcomeDialogListener {
        void onGetStartedClicked();

        void onDismissed();
    }

    private final Activity activity;
    private boolean started = false;

    public WelcomeDialog(Activity activity, OnWelcomeDialogListener listener) {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_welcome);
        findViewById(R.id.welcomeGetStarted).setOnClickListener(v -> {
            started = true;
            listener.onGetStartedClicked();
            dismiss();
        });
        setOnDismissListener(d -> {
            if (!started) listener.onDismissed();
        });
    }

    @Override
    public void show() {
        super.show();
        onOrientationChanged();
    }

    /** Fits the width to the current orientation: most of a portrait screen, part of a wide one. */
    public void onOrientationChanged() {
        Window window = getWindow();
        if (window == null) return;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        boolean landscape = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        window.setLayout((int) (metrics.widthPixels * (landscape ? 0.6f : 0.9f)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
