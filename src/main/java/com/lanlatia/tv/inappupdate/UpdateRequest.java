/*
 * Checks a server for the newest app release, then downloads and installs its package. check posts
 * a JSON body to the version endpoint through a shared Volley queue and passes a
 * CheckUpdateResponse, built from the first entry of the reply's data array, to the caller's
 * SuccessListener. downloadWithProgress runs a DownloadFileTask that streams the file into the
 * app's external Versions folder and reports the percentage to a notification, an
 * OnDownloadProgress callback and UpdateActivity.progress. The task records the saved path in the
 * MyPrefs preferences, and ApkInstaller opens a saved package through a FileProvider URI.
 */
package com.lanlatia.tv.inappupdate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lanlatia.tv.Constants;
import com.lanlatia.tv.R;
import com.lanlatia.tv.Utils;
import com.lanlatia.tv.VolleySingleton;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateRequest {
    private final String TAG = "check-update";
    /**
     * Set to true once the download notification is posted; progress updates change the
     * notification only while it is true. Being static and package-private, it is shared by every
     * task and can be read or changed by other classes in the package.
     */
    static boolean notified;

    public UpdateRequest() {
    }

    /**
     * Returns at once, and the callback runs later only if the reply parses into a usable version
     * entry. Network errors and malformed replies are only logged and never reach successListener,
     * so a caller gets no signal for a failed check.
     */
    public void check(Context context, UpdateRequest.SuccessListener successListener) {
        Log.d(TAG, "check: checking update");
        Log.d(TAG, "check: " + Utils.getJsonBodyForApi("api-v2-version"));

        // The thread only builds the request and adds it to the queue; the request itself runs
        // later on the queue.
        Thread httpRequest = new Thread(() -> {
            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.POST,
                    Constants.latest,
                    Utils.getJsonBodyForApi("api-v2-version"),
                    response -> {
                        try {
                            // Print the entire response for debugging
                            Log.d(TAG, "Full API response: " + response.toString());

                            // Check if the expected field exists
                            if (!response.has("data")) {
                                Log.e(TAG, "Response doesn't contain 'data' field");
                                return;
                            }

                            // Only the first element of data is used. If data is not an array,
                            // getJSONArray throws JSONException, which the catch below logs.
                            JSONArray dataArray = response.getJSONArray("data");
                            if (dataArray.length() == 0) {
                                Log.d(TAG, "No updates available (empty data array)");
                                return;
                            }

                            // Only downloadUrl and versionNumber are checked. _id is read with
                            // getString, so an entry without it throws JSONException and the
                            // listener is not called. Missing optional fields become an empty
                            // string, or false for urgent.
                            JSONObject data = dataArray.getJSONObject(0);

                            // Verify required fields exist
                            if (!data.has("downloadUrl") || !data.has("versionNumber")) {
                                Log.e(TAG, "Missing required fields in version data");
                                return;
                            }

                            Log.i(TAG, "Latest version found: " + data.getString("versionNumber"));
                            Log.i(TAG, "Download URL: " + data.getString("downloadUrl"));

                            // Build the response object
                            CheckUpdateResponse checkUpdateResponse = new CheckUpdateResponse(
                                    data.getString("_id"),
                                    data.getString("versionNumber"),
                                    data.optString("releaseDate", ""), // Use optString for optional fields
                                    data.optString("description", ""),
                                    data.optBoolean("urgent", false),
                                    data.getString("downloadUrl"),
                                    data.optString("createdAt", ""),
                                    data.optString("updatedAt", "")
                            );

                            Log.d(TAG, "check:updated response " + checkUpdateResponse.toString());
                            successListener.onSuccess(checkUpdateResponse);

                        } catch (JSONException e) {
                            Log.e(TAG, "JSON parsing error: " + e.getMessage());
                            Log.e(TAG, "Response that caused error: " + (response != null ? response.toString() : "null"));
                        }
                    },
                    error -> {
                        // Failures such as timeouts or non-2xx replies are only logged; when the
                        // server sent a body, its status code and its text decoded as UTF-8 are
                        // logged as well.
                        Log.e(TAG, "Volley error: " + (error != null ? error.getMessage() : "null"));
                        if (error != null) {
                            error.printStackTrace();
                            if (error.networkResponse != null) {
                                Log.e(TAG, "Status code: " + error.networkResponse.statusCode);
                                try {
                                    Log.e(TAG, "Error response: " + new String(error.networkResponse.data, "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
            );

            VolleySingleton.getmInstance(context).getRequestQueue().add(req);
        });

        httpRequest.start();
    }

    /**
     * A new task is made on each call because an AsyncTask instance can run only once. execute is
     * meant to be called from the main thread, where onPreExecute posts the notification.
     */
    public void downloadWithProgress(Context context, String url, OnDownloadSuccess onDownloadSuccess, OnDownloadProgress onProgress){
        DownloadFileTask downloadFileTask = new DownloadFileTask(context,onDownloadSuccess,onProgress);
        downloadFileTask.execute(url);
    }

    interface OnDownloadSuccess {
        void onSuccess();
    }

    /**
     * progress runs from 0 to 100, and outputFile is the file still being written, so it is
     * incomplete until 100.
     */
    interface OnDownloadProgress {
        void onProgress(Integer progress, File outputFile);
    }

    private class DownloadFileTask extends AsyncTask<String, Integer, String> {
        private Context context;
        private OnDownloadSuccess onDownloadSuccess;
        private OnDownloadProgress onProgress;
        SharedPreferences sharedPreferences;
        private NotificationCompat.Builder notificationBuilder;
        private NotificationManager notificationManager;
        /**
         * Used as the id of the single download notification and as the request code of both
         * PendingIntents, so a new download replaces the previous notification.
         */
        private int notificationId = 1; // Unique notification ID
        private File downloadFile;

        public DownloadFileTask(Context context, OnDownloadSuccess onDownloadSuccess, OnDownloadProgress onProgress) {
            this.context = context;
            this.onDownloadSuccess = onDownloadSuccess;
            this.onProgress = onProgress;
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        @Override
        protected void onPreExecute() {
            // Loaded before doInBackground starts because the background step writes the result
            // into it.
            sharedPreferences = context.getSharedPreferences("MyPrefs",Context.MODE_PRIVATE);
            Intent intent = new Intent(context, OnCancelBroadcastReceiver.class);
            // Fires OnCancelBroadcastReceiver when the user dismisses the notification.
            PendingIntent deleteIntent = PendingIntent.getBroadcast(context,notificationId,intent, PendingIntent.FLAG_IMMUTABLE);
            // Initialize notification
            notificationBuilder = new NotificationCompat.Builder(context, "download_channel_id")
                    .setSmallIcon(R.drawable.lanlatia_logo)
                    .setContentTitle("Downloading...")
                    .setProgress(100, 0, false)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setContentText("0%")
                    .setDeleteIntent(deleteIntent)
                    .setPriority(Notification.PRIORITY_LOW);

            // On Android 8 and later, the notification appears only if a channel with the id
            // download_channel_id exists. setOnlyAlertOnce keeps the frequent progress updates
            // from alerting again.
            notificationManager.notify(notificationId, notificationBuilder.build());
            notified=true;
        }

        @Override
        protected String doInBackground(String... urls) {
            String urlStr = urls[0];
            try {
                URL url = new URL(urlStr);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoOutput(false);
                connection.connect();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // getContentLength returns -1 when the server sends no length. The loop below
                    // handles that case.
                    int fileSize = connection.getContentLength();
                    InputStream input = new BufferedInputStream(connection.getInputStream());
                    // The file takes its name from the last path segment, so a URL ending in
                    // /files/tv.apk saves as tv.apk. split drops trailing empty strings, so a URL
                    // ending in / uses the segment before the slash.
                    String[] uri = urlStr.split("/");

                    // Save file under the app's external "Versions" directory, named after the last URL segment
                    downloadFile = new File(context.getExternalFilesDir("Versions"), uri[uri.length-1]);
                    // An existing file is kept here and then truncated by FileOutputStream, so an
                    // earlier download with the same name is overwritten.
                    if (!downloadFile.exists()) {
                        downloadFile.createNewFile();
                    }

                    FileOutputStream output = new FileOutputStream(downloadFile);

                    byte[] buffer = new byte[1024];
                    int total = 0;
                    int count;
                    // The percentage uses long arithmetic so that total * 100 cannot overflow int
                    // on files larger than about 21 MB. For example, 3,000,000 of 12,000,000 bytes
                    // gives 25. A value is published for every 1024-byte chunk, even when the
                    // percentage has not changed.
                    while ((count = input.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                        total += count;
                        // Without a content length (-1) the share is unknown until the end.
                        if (fileSize > 0) publishProgress((int) (total * 100L / fileSize));
                    }
                    // With no content length, 100 is published once at the end, so the Install
                    // action is still added.
                    if (fileSize <= 0) publishProgress(100);

                    output.close();
                    input.close();

                    // Written only after a complete 200 response; a failure leaves any earlier
                    // values in place.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("fileDownloaded",true);
                    editor.putString("filePath",downloadFile.getPath());
                    editor.apply();

                    // onPostExecute compares its result with this exact text to tell success from
                    // failure, so the two strings must change together.
                    return "Downloaded successfully!";
                } else {
                    // Any status other than 200, including other 2xx codes, counts as a failure,
                    // and no file is created.
                    return "Failed to download. Server returned HTTP code: " + connection.getResponseCode();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An I/O error ends the task with this message and writes no preferences; any
                // bytes already written stay in the file.
                return "Error: " + e.getMessage();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Update notification with the progress
            int progress = values[0];
            onProgress.onProgress(values[0],downloadFile);
            UpdateActivity.progress=progress;
            if(notified){
                notificationBuilder.setProgress(100, progress, false)
                        .setContentTitle("Downloading... " + progress + " %")
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setContentText(progress + " %");
                // At 100 the notification becomes dismissible and gains an Install action. This
                // happens when the bytes read reach the content length or when no length was sent.
                if(progress==100){
                    notificationBuilder.setOngoing(false);
                    notificationBuilder.setAutoCancel(true);
                    // Create an intent for the action
                    PendingIntent installIntent = createInstallIntent();
                    // Add the action to the notification
                    notificationBuilder.addAction(R.drawable.ic_install,"Install", installIntent);

                }
                notificationManager.notify(notificationId,notificationBuilder.build());
            }
        }

        /**
         * The request code matches the delete intent, but the receiver class differs, so the two
         * PendingIntents stay distinct.
         */
        private PendingIntent createInstallIntent() {
            Intent  intent= new Intent(context, OnDownloadCompleteBroadcastReceiver.class);
            return  PendingIntent.getBroadcast(context, notificationId, intent,PendingIntent.FLAG_IMMUTABLE);
        }

        @Override
        protected void onPostExecute(String result) {
            // Update notification when the download is over; the result names a failure
            boolean downloaded = "Downloaded successfully!".equals(result);
            // setProgress(0, 0, false) removes the bar, and an Install action added at 100 stays
            // on the notification.
            notificationBuilder.setContentTitle(downloaded ? "Download Complete" : "Download Failed").setProgress(0, 0, false).setOngoing(false);
            notificationManager.notify(notificationId, notificationBuilder.build());

            // Runs for both outcomes, so the listener must not assume a file was saved.
            onDownloadSuccess.onSuccess();

            // Show toast message
            Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
        }
    }

    public static class ApkInstaller {
        /**
         * The authority, which is the package name plus .provider, must match a FileProvider
         * declared in the manifest, or getUriForFile throws IllegalArgumentException. The read
         * grant lets the installer open the content URI, and FLAG_ACTIVITY_NEW_TASK lets this
         * start from a context that is not an activity.
         */
        public static void installApk(Context context, String apkPath) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(apkPath));
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }



    public interface SuccessListener {
        void onSuccess(CheckUpdateResponse checkUpdateResponse);
    }
}
