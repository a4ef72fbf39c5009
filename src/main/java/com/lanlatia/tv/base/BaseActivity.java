/*
 * Colours the status and navigation bars of every activity that extends this class, as soon as the
 * activity is created. Both bars take the same colour resource. On API 27 and later, the light
 * navigation bar flag is cleared from the decor view.
 */
package com.lanlatia.tv.base;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.lanlatia.tv.R;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupNavigationBar();
    }
    private void setupNavigationBar() {
        Window w = getWindow();
        // setStatusBarColor and setNavigationBarColor only take effect when the window draws the
        // system bar backgrounds and the translucent flags are cleared.
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        w.setNavigationBarColor(getResources().getColor(R.color.status_bar_color));
        w.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
        // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR exists only from API 27. Clearing it keeps
        // navigation icons in their default style over the bar colour and leaves other visibility
        // flags unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            int flags = w.getDecorView().getSystemUiVisibility();
            flags = flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            w.getDecorView().setSystemUiVisibility(flags);
        }
    }
}
