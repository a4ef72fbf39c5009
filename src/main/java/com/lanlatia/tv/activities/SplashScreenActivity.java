/*
 * Runs the launch screen: after a 1.5-second delay it checks for a network connection, then either
 * registers the device to get a token or reuses the stored one, and finally opens MainActivity and
 * finishes itself. Registration encrypts the collected device info and posts it, then stores the
 * returned token under "SAVEDTOKEN". Before leaving, fetchTimestampAndProceed may ask the server
 * whether its data changed and clear the local database if it did. The steps share state through
 * Stash keys for the token, the check interval in minutes, the last check time and the last server
 * timestamp.
 */
package com.lanlatia.tv.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lanlatia.tv.Constants;
import com.lanlatia.tv.DatabaseHelper;
import com.lanlatia.tv.R;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.Utils;
import com.lanlatia.tv.VolleySingleton;
import com.lanlatia.tv.base.utils.AesUtils;
import com.lanlatia.tv.base.utils.DeviceInfoFactory;
import com.lanlatia.tv.network.ApiCaller;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {

    private final String TAG = "SplashScreenActivityTAG";
    public RequestQueue requestQueue;
    ProgressBar progressBar;
    /**
     * Stays null until the device-info callback builds it, and registerDevice does nothing while
     * it is null.
     */
    JSONObject encryptedDeviceInfo=null;
    DeviceInfoFactory deviceInfoFactory;
    /**
     * Configured once in onCreate and used to create the disconnected dialog when the delayed
     * check finds no network.
     */
    AlertDialog.Builder builder;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: onCreate");

        setContentView(R.layout.activity_splash_screen);
        progressBar=findViewById(R.id.progressBar);

        builder = new AlertDialog.Builder(this);
        builder.setMessage("Please make sure you have internet connection and try again");
        builder.setTitle("Disconnected");
        // Not cancelable, so the only way out is Close, which finishes the activity.
        builder.setCancelable(false);
        builder.setNegativeButton(
                "Close",
                (dialog, which) -> {
                    finish();
                    dialog.cancel();
                });


      // Cleared on every launch before any network or token step runs.
      Stash.clear("PLAYERCACHE");

        // Runs once after 1500 ms and takes exactly one of three branches: no network, no stored
        // token, or stored token.
        new Handler().postDelayed(() -> {
            // With no connection only the dialog appears; nothing retries, so the user has to
            // close and relaunch.
            if (!Utils.isNetworkConnected(this)){
                AlertDialog alert = builder.create();
                alert.show();
            }
            else if(Stash.getString("SAVEDTOKEN", null)==null){
                Log.d(TAG, "onCreate: Token not found or null");
               deviceInfoFactory= new DeviceInfoFactory();
               DeviceInfoFactory.getDeviceInfoAsync(this, new DeviceInfoFactory.DeviceInfoCallback() {

                   @Override
                   public void onDeviceInfoRetrieved(JSONObject deviceInfo) {
                       encryptedDeviceInfo= new JSONObject();
                       try {
                           // The whole device-info object is turned into one string, encrypted,
                           // and sent as the single "device_info" field.
                           encryptedDeviceInfo.put("device_info", AesUtils.encryptUuid(deviceInfo.toString()));
                           Log.d(TAG, "onDeviceInfoRetrieved: "+encryptedDeviceInfo);
                           registerDevice(encryptedDeviceInfo);

                           // Device info is ready
                       } catch (JSONException e) {
                           throw new RuntimeException(e);
                       }
                   }

                   @Override
                   public void onError(Exception e) {
                       // On failure the bar is hidden and a toast is shown, but nothing navigates
                       // or retries, so the splash stays open.
                       progressBar.setVisibility(View.GONE);

                       // Handle errors
                       Log.e(TAG, "Error retrieving device info", e);
                       Toast.makeText(SplashScreenActivity.this, "Something went wrong!", Toast.LENGTH_SHORT).show();

                   }
               });

            }
            else{
            Log.d(TAG, "onCreate: Token Found");
                fetchTimestampAndProceed();

            }


        }, 1500);


    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    /**
     * Builds the POST on a new thread and adds it to the shared Volley queue. Only a "success"
     * status stores the token and moves on; any other status just hides the progress bar and
     * leaves the splash screen showing.
     */
    private void registerDevice(JSONObject encryptedDeviceInfo) {
        if (encryptedDeviceInfo!=null){
            new Thread(() -> {
                try {
                    String url = Constants.registerDevice;
                    requestQueue= VolleySingleton.getmInstance(this).getRequestQueue();
                    JsonObjectRequest encypedjsonObjectRequest= new JsonObjectRequest(Request.Method.POST,url,encryptedDeviceInfo,
                            response -> {

                                try {
                                    progressBar.setVisibility(View.GONE);

                                    // getString throws JSONException when "status" or "token" is
                                    // missing, and the catch below rethrows it as a
                                    // RuntimeException.
                                    String status=response.getString("status");
                                    Log.d(TAG, "registerDevice: status "+status);
                                    if (status.equals("success")){
                                        String token=response.getString("token");
                                        Stash.put("SAVEDTOKEN", token);
                                        fetchTimestampAndProceed();
                                    }


                                } catch (JSONException e) {
                                    progressBar.setVisibility(View.GONE);

                                    throw new RuntimeException(e);
                                }
                            }, e -> {
                        // Network errors are only logged and hide the bar; the app does not
                        // proceed to MainActivity.
                        Log.e(TAG, e.toString());
                        progressBar.setVisibility(View.GONE);

                    });
                    requestQueue.add(encypedjsonObjectRequest);
                } catch (Exception e) {
                    Log.d(TAG, "registerDevice: " + e.getMessage());
                    e.printStackTrace();
                }
            }).start();
        }


    }
    //once the server listen delay has passed, fetch the server timestamp and compare it with the saved one
    //if they differ the local database is cleared, then main activity is opened
    private void fetchTimestampAndProceed() {
        Log.d("CHNNTAG", "fetch: api-v2-channelcategories==>" + Utils.getJsonBodyForApi("api-v2-channelcategories"));

        // The interval is in minutes, and both values default to 0, so the first launch always
        // queries the server.
        long delay = Stash.getLong("serverListenTimeDelay", 0);
        long lastSavedTimestamp = Stash.getLong("serverDataChangeLastChecked", 0);
        // Whole minutes since the last check must exceed the interval. With delay 5 and a check 7
        // minutes ago, 7 > 5 and the server is queried; at 5 minutes 59 seconds the division gives
        // 5, which is not greater, so the query is skipped.
        if ((Calendar.getInstance().getTimeInMillis()-lastSavedTimestamp)/(60*1000)>delay){
            Log.d(TAG, "fetchTimestampAndProceed: time to load data from server");
            ApiCaller.getHasDataChangedForSplash(VolleySingleton.getmInstance(SplashScreenActivity.this), response -> {
                // The check time is saved before the comparison, so the next launch within the
                // interval skips the query.
                Stash.put("serverDataChangeLastChecked", Calendar.getInstance().getTimeInMillis());
                // Only a positive minute value replaces the stored interval, so 0 or a negative
                // value keeps the previous one.
                if(response.getMinutes()>0){
                    Log.d(TAG, "fetchTimestampAndProceed: save server delay ="+response.getMinutes());
                    Stash.put("serverListenTimeDelay", response.getMinutes());
                }
                long savedTimestamp = Stash.getLong(Constants.serverDataChangeTimeStamp, 0);
                // Any mismatch clears every table, including the first run, where the saved value
                // defaults to 0 and the server sends a different timestamp.
                if (savedTimestamp != response.getTimestamp()) {
                    Log.d(TAG, "fetchTimestampAndProceed: clear database");
                    DatabaseHelper.getInstance().clearAllTables();
                }
                Stash.put(Constants.serverDataChangeTimeStamp, response.getTimestamp());
                goToMainActivity();
            });

        } else {
            // Within the interval the app goes straight to MainActivity without contacting the
            // server.
            goToMainActivity();
            Log.d(TAG, "fetchTimestampAndProceed: no need to clear database");
        }


    }

    private boolean copyTables() {
        // Copies four tables into temp tables; && stops at the first copy that returns false and
        // skips the rest.
        return DatabaseHelper.getInstance().copyTable("channels", "temp_channels") &&
                DatabaseHelper.getInstance().copyTable("channel_stream_links", "temp_stream_links") &&
                DatabaseHelper.getInstance().copyTable("tabs", "temp_tabs") &&
                DatabaseHelper.getInstance().copyTable("channel_stream_links", "temp_channel_stream_links");
    }

    private void goToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Finishing the splash means Back from MainActivity does not return to it.
        finish();

    }


}
