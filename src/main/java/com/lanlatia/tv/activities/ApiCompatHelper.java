/*
 * Thin static wrappers that each make one platform call for their callers: creating a notification
 * channel, setting a window's display-cutout mode, looking up a system service by class, and
 * asking whether a permission rationale should be shown. The private constructor keeps the class
 * from being instantiated.
 */
package com.lanlatia.tv.activities;

import android.app.NotificationChannel;
import android.view.WindowManager;

import com.lanlatia.tv.inappupdate.UpdateActivity;

public final class ApiCompatHelper {
    private ApiCompatHelper() {}

    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int mode) {
        layoutParams.layoutInDisplayCutoutMode = mode;
    }

    public static Object getSystemService(UpdateActivity activity, Class<?> service) {
        return activity.getSystemService(service);
    }

    static boolean shouldShowRequestPermissionRationale(MainActivity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
