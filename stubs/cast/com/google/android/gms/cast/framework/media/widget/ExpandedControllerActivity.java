// Stand-in for the Google Cast framework's ExpandedControllerActivity: the full-screen controller
// of the media playing on the receiver. Here a screen with just its toolbar (holding the options
// menu subclasses add) and the content id of the media the current session plays.
package com.google.android.gms.cast.framework.media.widget;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

public class ExpandedControllerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        root.addView(toolbar);
        TextView playing = new TextView(this);
        CastContext context = CastContext.getSharedInstance();
        CastSession session = context == null ? null : context.getSessionManager().getCurrentCastSession();
        playing.setText(session != null && session.getRemoteMediaClient() != null
                && session.getRemoteMediaClient().getMediaInfo() != null
                ? session.getRemoteMediaClient().getMediaInfo().getContentId() : "Nothing playing");
        root.addView(playing);
        setContentView(root);
        setSupportActionBar(toolbar);
    }
}
