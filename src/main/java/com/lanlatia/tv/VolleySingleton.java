/*
 * Lazily creates one holder for a Volley queue and returns that same holder on each later call.
 */
package com.lanlatia.tv;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/** One Volley RequestQueue for the process, built on first use from any thread. */
public class VolleySingleton {
    private static volatile VolleySingleton mInstance;
    private final RequestQueue requestQueue;

    private VolleySingleton(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack());
    }

    public static VolleySingleton getmInstance(Context context) {
        // Reading the volatile field once into a local lets calls after creation skip the lock.
        VolleySingleton instance = mInstance;
        if (instance == null) {
            synchronized (VolleySingleton.class) {
                // Read again under the lock, because another thread may have built the instance
                // while this one waited.
                instance = mInstance;
                if (instance == null) {
                    instance = new VolleySingleton(context);
                    mInstance = instance;
                }
            }
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
