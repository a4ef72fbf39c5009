package com.lanlatia.tv.inappupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The download notification's delete intent: once the user has dismissed it, the download task
 * stops posting progress to it.
 */
public class OnCancelBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UpdateRequest.notified = false;
    }
}
