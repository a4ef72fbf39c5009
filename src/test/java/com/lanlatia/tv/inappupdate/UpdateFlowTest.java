package com.lanlatia.tv.inappupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import com.lanlatia.tv.AppTest;
import com.lanlatia.tv.base.AdvertisementActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest extends AppTest {
    @Before
    public void setUp() throws Exception {
        saveNewToken();
        // checkUpdate runs once per process; each test here starts from an unchecked state.
        Field checked = AdvertisementActivity.class.getDeclaredField("updateChecked");
        checked.setAccessible(true);
        checked.set(null, false);
    }

    /** The intent AdvertisementActivity.checkUpdate starts for the version the backend serves. */
    private Intent servedUpdate() throws InterruptedException {
        launch(AdvertisementActivity.class, null);
        Intent intent = started(i -> true);
        assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2.2", intent.getStringExtra("KEY_VERSION"));
        return intent;
    }

    @Test
    public void downloadFetchesTheApkNotifiesAndHandsItToTheInstaller() throws Exception {
        UpdateActivity screen = launch(UpdateActivity.class, servedUpdate());
        screen.findViewById(com.lanlatia.tv.R.id.update_download).performClick();

        Intent install = started(i -> true);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.lanlatia.tv.provider", install.getData().getAuthority());

        File apk = new File(screen.getExternalFilesDir("Versions"), "lanlatia-tv-2.2.apk");
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/api/update.apk")), Files.readAllBytes(apk.toPath()));

        NotificationManager manager = screen.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("download_channel_id"));
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Download Complete", shadowOf(notification).getContentTitle().toString());
        assertEquals("Install", notification.actions[0].title.toString());
    }

    @Test
    public void urgentUpdateCannotBeLeft() throws Exception {
        Intent intent = servedUpdate().putExtra("KEY_URGENT", true);
        UpdateActivity screen = launch(UpdateActivity.class, intent);

        screen.getOnBackPressedDispatcher().onBackPressed();

        assertFalse(screen.isFinishing());
        assertEquals(View.GONE, screen.findViewById(com.lanlatia.tv.R.id.update_later).getVisibility());
    }
}
