/*
 * Full-screen Cast controller screen whose menu comes from R.menu.expanded_controller, with
 * media_route_menu_item wired as the Cast device button.
 */
package com.lanlatia.tv.activities;

import android.view.Menu;

import com.lanlatia.tv.R;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

public class ExpandedControlsActivity extends ExpandedControllerActivity {
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.expanded_controller, menu);
        CastButtonFactory.setUpMediaRouteButton(this,
                menu, R.id.media_route_menu_item);
        // Returning true makes the inflated menu display.
        return true;
    }
}
