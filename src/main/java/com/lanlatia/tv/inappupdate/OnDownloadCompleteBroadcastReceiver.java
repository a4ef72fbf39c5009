package com.lanlatia.tv.inappupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The download notification's Install action: installs the file the download task recorded in
 * "MyPrefs".
 */
public class OnDownloadCompleteBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        String filePath = prefs.getString("filePath", null);
        if (prefs.getBoolean("fileDownloaded", false) && filePath != null) {
            UpdateRequest.ApkInstaller.installApk(context, filePath);
        }
    }
}
