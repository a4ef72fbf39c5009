/*
 * Application startup that initialises the database helper, Stash and OneSignal with the app
 * context, then turns on StrictMode logging for the main thread.
 */
package com.lanlatia.tv;

import android.app.Application;
import android.os.StrictMode;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.onesignal.OneSignal;

public class MyApplication extends Application {

    public CastContext mCastContext;
    public CastSession mCastSession;
    public SessionManagerListener<CastSession> mSessionManagerListener;
    public CastStateListener mCastStateListener;
    public static boolean iamShowing = false;
    private boolean isInAppMessageShowing = false;
    private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";



    @Override
    public void onCreate() {
        super.onCreate();
        // This runs before any activity is created, so the helpers set up here are ready when
        // screens first use them.
        DatabaseHelper.init(this);
        Stash.init(this);
        OneSignal.initWithContext(this, ONESIGNAL_APP_ID);

        // onCreate runs on the main thread, so this policy flags disk and network access there;
        // penaltyLog only writes to the log and does not stop the app.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .build());
    }
}
