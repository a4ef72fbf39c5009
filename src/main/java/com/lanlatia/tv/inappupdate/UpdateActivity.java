package com.lanlatia.tv.inappupdate;

import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.lanlatia.tv.R;
import com.lanlatia.tv.activities.ApiCompatHelper;

import java.io.File;

/**
 * Shows a newer version (started by AdvertisementActivity.checkUpdate with KEY_VERSION,
 * KEY_DESCRIPTION, KEY_DOWNLOAD_URL and KEY_URGENT). Download fetches the APK with a progress bar
 * and the progress notification, then hands the file to the installer. An urgent update has no
 * Later button and ignores Back.
 */
public class UpdateActivity extends AppCompatActivity {
    /** Percent of the running download, written by UpdateRequest's download task. */
    public static int progress;

    private ProgressBar progressBar;
    private Button downloadButton;
    private File downloadedFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        boolean urgent = getIntent().getBooleanExtra("KEY_URGENT", false);
        String downloadUrl = getIntent().getStringExtra("KEY_DOWNLOAD_URL");

        ((TextView) findViewById(R.id.update_version)).setText(
                getString(R.string.update_version, getIntent().getStringExtra("KEY_VERSION")));
        ((TextView) findViewById(R.id.update_description)).setText(getIntent().getStringExtra("KEY_DESCRIPTION"));
        progressBar = findViewById(R.id.update_progress);
        progressBar.setProgress(progress);
        downloadButton = findViewById(R.id.update_download);
        downloadButton.setOnClickListener(v -> download(downloadUrl));

        Button later = findViewById(R.id.update_later);
        if (urgent) {
            later.setVisibility(View.GONE);
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // An urgent update cannot be skipped.
                }
            });
        } else {
            later.setOnClickListener(v -> finish());
        }
        createDownloadChannel();
    }

    /** The channel UpdateRequest's progress notification is posted on. */
    private void createDownloadChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) ApiCompatHelper.getSystemService(this, NotificationManager.class);
            manager.createNotificationChannel(ApiCompatHelper.createNotificationChannel("download_channel_id",
                    getString(R.string.download_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    private void download(String url) {
        downloadButton.setEnabled(false);
        progress = 0;
        progressBar.setProgress(0);
        new UpdateRequest().downloadWithProgress(this, url, () -> {
            // Called after failures too: install only a file that arrived whole.
            if (progress == 100 && downloadedFile != null) {
                UpdateRequest.ApkInstaller.installApk(this, downloadedFile.getPath());
            } else {
                downloadButton.setEnabled(true);
            }
        }, (value, outputFile) -> {
            downloadedFile = outputFile;
            progressBar.setProgress(value);
        });
    }
}
