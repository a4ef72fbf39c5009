/*
 * Builds a JSON description of the device on a new thread per call and answers through a
 * two-method callback. Each call posts exactly one of the result or the caught exception.
 */
package com.lanlatia.tv.base.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;

/**
 * Describes the device for registration: its Android id and the Build facts. The facts are
 * gathered on a worker thread; the callback answers on the main thread.
 */
public class DeviceInfoFactory {

    public interface DeviceInfoCallback {
        void onDeviceInfoRetrieved(JSONObject deviceInfo);

        void onError(Exception e);
    }

    public DeviceInfoFactory() {
    }

    public static void getDeviceInfoAsync(Context context, DeviceInfoCallback callback) {
        final Context appContext = context.getApplicationContext();
        // Bound to the main looper, so both callbacks run on the main thread whatever thread
        // called this.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                JSONObject info = new JSONObject();
                info.put("device_id", Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
                info.put("manufacturer", Build.MANUFACTURER);
                info.put("brand", Build.BRAND);
                info.put("model", Build.MODEL);
                info.put("device", Build.DEVICE);
                info.put("product", Build.PRODUCT);
                info.put("os_version", Build.VERSION.RELEASE);
                info.put("sdk_int", Build.VERSION.SDK_INT);
                info.put("package_name", appContext.getPackageName());
                mainHandler.post(() -> callback.onDeviceInfoRetrieved(info));
            } catch (Exception e) {
                // Any failure while filling the object goes to onError instead of ending the
                // worker thread unhandled.
                mainHandler.post(() -> callback.onError(e));
            }
        }, "device-info").start();
    }
}
