/*
 * Robolectric tests for the in-app update. AdvertisementActivity.checkUpdate asks the backend and
 * starts UpdateActivity with KEY_VERSION 2.2. UpdateActivity then downloads the APK, posts a
 * notification and starts the installer intent. setUp resets two pieces of static state by
 * reflection so each test starts fresh. The tests change the intent's extras (download URL, urgent
 * flag) to cover a chunked download, a failed one and an update that cannot be left.
 */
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

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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
        // The field is static, hence set(null, false).
        checked.set(null, false);
        // FileProvider keeps the roots it read first, and each test has its own files folder.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** The intent AdvertisementActivity.checkUpdate starts for the version the backend serves. */
    private Intent servedUpdate() throws InterruptedException {
        launch(AdvertisementActivity.class, null);
        // Takes whatever activity was started next, whichever it is.
        Intent intent = started(i -> true);
        assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2.2", intent.getStringExtra("KEY_VERSION"));
        return intent;
    }

    @Test
    public void downloadFetchesTheApkNotifiesAndHandsItToTheInstaller() throws Exception {
        // The served intent carries the backend's KEY_DOWNLOAD_URL unchanged.
        UpdateActivity screen = launch(UpdateActivity.class, servedUpdate());
        screen.findViewById(com.lanlatia.tv.R.id.update_download).performClick();

        // The install intent views the file through the app's FileProvider authority with the APK
        // MIME type.
        Intent install = started(i -> true);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.lanlatia.tv.provider", install.getData().getAuthority());

        File apk = new File(screen.getExternalFilesDir("Versions"), "lanlatia-tv-2.2.apk");
        // The file saved as lanlatia-tv-2.2.apk under Versions must match the served file byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/api/update.apk")), Files.readAllBytes(apk.toPath()));

        NotificationManager manager = screen.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("download_channel_id"));
        // Notification id 1 on download_channel_id ends as Download Complete with an Install
        // action.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Download Complete", shadowOf(notification).getContentTitle().toString());
        assertEquals("Install", notification.actions[0].title.toString());
    }

    @Test
    public void downloadServedWithoutALengthStillReachesTheInstaller() throws Exception {
        // Port 0 lets the OS pick a free port, read back through getAddress for the download URL.
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", exchange -> {
            // A length of 0 makes the server use chunked transfer, so the download runs with no
            // known total size.
            exchange.sendResponseHeaders(200, 0); // chunked: no Content-Length
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(Files.readAllBytes(Path.of("stubs/api/update.apk")));
            }
        });
        files.start();
        try {
            Intent intent = servedUpdate().putExtra("KEY_DOWNLOAD_URL", "http://127.0.0.1:" + files.getAddress().getPort() + "/lanlatia-tv-2.2.apk");
            UpdateActivity screen = launch(UpdateActivity.class, intent);
            screen.findViewById(com.lanlatia.tv.R.id.update_download).performClick();
            assertEquals(Intent.ACTION_VIEW, started(i -> true).getAction());
        } finally {
            files.stop(0);
        }
    }

    @Test
    public void failedDownloadIsNotReportedCompleteAndCanBeTriedAgain() throws Exception {
        // The backend does not serve this path, so the download fails.
        Intent intent = servedUpdate().putExtra("KEY_DOWNLOAD_URL", api.baseUrl() + "files/missing.apk");
        UpdateActivity screen = launch(UpdateActivity.class, intent);
        View download = screen.findViewById(com.lanlatia.tv.R.id.update_download);
        download.performClick();
        // Being re-enabled lets the button be clicked again; the same notification id now reads
        // Download Failed.
        waitFor(download::isEnabled);

        Notification notification = shadowOf(screen.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Download Failed", shadowOf(notification).getContentTitle().toString());
    }

    @Test
    public void urgentUpdateCannotBeLeft() throws Exception {
        Intent intent = servedUpdate().putExtra("KEY_URGENT", true);
        UpdateActivity screen = launch(UpdateActivity.class, intent);

        // With KEY_URGENT set, back through the dispatcher does not finish the screen, and the
        // later button is gone.
        screen.getOnBackPressedDispatcher().onBackPressed();

        assertFalse(screen.isFinishing());
        assertEquals(View.GONE, screen.findViewById(com.lanlatia.tv.R.id.update_later).getVisibility());
    }
}
