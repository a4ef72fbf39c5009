// Stand-in for the OneSignal push SDK's entry point (com.onesignal.OneSignal): initialising keeps
// the app id; no push service is reachable here, so nothing is ever delivered.
package com.onesignal;

import android.content.Context;

public class OneSignal {
    private static String appId;

    private OneSignal() {
    }

    public static void initWithContext(Context context, String appId) {
        OneSignal.appId = appId;
    }
}
