/*
 * Holds the app's network calls and the time-based throttling for two "has server data changed"
 * checks, splash and live events. Each check runs on a new thread and compares the minutes elapsed
 * since its last successful fetch, saved in Stash, with a delay in minutes the server sent back.
 * Inside the delay it answers from a timestamp already in Stash. Otherwise it posts a Volley
 * request, and on success it stores the new delay and the check time before calling back. Event
 * and channel call groups hang off a shared instance.
 */
package com.lanlatia.tv.network;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lanlatia.tv.Constants;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.Utils;
import com.lanlatia.tv.VolleySingleton;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;

/**
 * This class shall call different http requests and keep all network calls functions keep it here
 * this will help us to keep things in synch
 */
public class ApiCaller {

    /**
     * Created eagerly when the class loads, so every caller shares one Events and one Channels
     * object through the getters.
     */
    public static ApiCaller instance = new ApiCaller();
    private static String TAG = "API_CALLER";
    private final Events events = new Events();
    private final Channels channels = new Channels();

    /**
     * Wraps an iterator so it can be used in a for-each loop; each call to iterator() hands back
     * the same object, so the result can be traversed only once.
     */
    static <T> Iterable<T> iterate(final Iterator<T> i) {
        return () -> i;
    }

    /**
     * Answers synchronously on the caller's thread and always reports false; the queue argument is
     * not used.
     */
    public static void shallClearCache(VolleySingleton volly, OnSuccess<Boolean> onResult) {
        onResult.success(false);
    }

    /**
     * Neither path calls back on a network error or a JSONException; those are only logged.
     */
    public static void getHasDataChangedForSplash(VolleySingleton volly, OnSuccess<ServerDataChangeTimeResponse> onSuccess) {
        new Thread(() -> {
            final ServerDataChangeTimeResponse serverDataChangeTimeResponse = new ServerDataChangeTimeResponse();
            final long minutes = Stash.getLong("serverListenTimeDelay", 0);
            final long apiTime = getApiTime("serverDataChangeLastChecked");
            // A check that was never stored reads as 0, so the difference is the full epoch time
            // and a fetch always happens on first run.
            final long diffInMillis = Calendar.getInstance().getTimeInMillis() - apiTime;
            // Integer division rounds down: with a stored delay of 5, a gap of 5 min 59 s gives 5,
            // and 5 > 5 is false, so the cache is used; at 6 minutes it refetches.
            final long diffInMin = diffInMillis / (60 * 1000L);
            // only ask the server again once the delay it gave last time has passed
            final boolean shallRefetchFromServer = diffInMin > minutes;
            Log.d(TAG, "getHasDataChanged: diffInMin " + diffInMin + " minutes  , " + minutes + " , shallRefetchFromServer " + shallRefetchFromServer);
            if (!shallRefetchFromServer) {
                Log.d(TAG, "run: APP Flow: don't fetch timestamp from server: ApiCaller");
                // Only the timestamp is filled here, so status stays null and minutes stays 0 in
                // the cached answer.
                serverDataChangeTimeResponse.timestamp = Stash.getLong(Constants.serverDataChangeTimeStamp, 0);
                if (onSuccess != null) {
                    onSuccess.success(serverDataChangeTimeResponse);
                }
                return;
            }
            final JsonObjectRequest request =
                    new JsonObjectRequest(Request.Method.POST, Constants.serverDataChangeTimeStamp, Utils.getJsonBodyForApi("api-v2-currentTime"), response -> {
                        final ServerDataChangeTimeResponse fetched = new ServerDataChangeTimeResponse();
                        try {
                            Log.d(TAG, "getHasDataChanged: fetched from server= "+response);
                            fetched.status = response.getString("status");
                            fetched.timestamp = Long.parseLong(response.getString("timestamp"));
                            fetched.minutes = Long.parseLong(response.getString("minutes"));
                            // The delay and check time are written before the callback, so the
                            // next call within that many minutes skips the request.
                            Stash.put("serverListenTimeDelay", fetched.minutes);
                            storeApiTime("serverDataChangeLastChecked");
                            if (onSuccess != null) {
                                onSuccess.success(fetched);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "getHasDataChanged: ", e);
                        }
                    }, error -> Log.e(TAG, "getHasDataChanged: ", error));
            // Only queues the request; the response lambda runs later through Volley, after this
            // thread has ended.
            volly.getRequestQueue().add(request);
        }).start();
    }

    /**
     * Same flow as the splash check, but with its own Stash keys for delay, last check and cached
     * timestamp, so the two throttles never affect each other.
     */
    public static void getHasDataChangedForLiveEvents(VolleySingleton volly, OnSuccess<ServerDataChangeTimeResponse> onSuccess) {
        new Thread(() -> {
            final ServerDataChangeTimeResponse serverDataChangeTimeResponse = new ServerDataChangeTimeResponse();
            final long minutes = Stash.getLong("serverListenTimeDelayForLiveEvents", 0);
            final long apiTime = getApiTime("serverDataChangeLastCheckedForLiveEvents");
            final long diffInMillis = Calendar.getInstance().getTimeInMillis() - apiTime;
            final long diffInMin = diffInMillis / (60 * 1000L);
            // only ask the server again once the delay it gave last time has passed
            final boolean shallRefetchFromServer = diffInMin > minutes;
            Log.d(TAG, "getHasDataChanged: diffInMin " + diffInMin + " minutes  , " + minutes + " , shallRefetchFromServer " + shallRefetchFromServer);
            if (!shallRefetchFromServer) {
                Log.d(TAG, "run: APP Flow: don't fetch timestamp from server: ApiCaller");
                // Reads the live-event timestamp key, which this method never writes, so it
                // returns whatever other code last stored there, or 0.
                serverDataChangeTimeResponse.timestamp = Stash.getLong("localTimeStampForLiveEvents", 0);
                if (onSuccess != null) {
                    onSuccess.success(serverDataChangeTimeResponse);
                }
                return;
            }
            final JsonObjectRequest request =
                    new JsonObjectRequest(Request.Method.POST, Constants.serverTimeStampForLiveEvents, Utils.getJsonBodyForApi("api-v2-live-event-currentTime"), response -> {
                        final ServerDataChangeTimeResponse fetched = new ServerDataChangeTimeResponse();
                        try {
                            Log.d(TAG, "getHasDataChanged: fetched from server= "+response);
                            fetched.status = response.getString("status");
                            fetched.timestamp = Long.parseLong(response.getString("timestamp"));
                            fetched.minutes = Long.parseLong(response.getString("minutes"));
                            // Saves the delay under the live-event key, separate from the splash
                            // delay.
                            Stash.put("serverListenTimeDelayForLiveEvents", fetched.minutes);
                            storeApiTime("serverDataChangeLastCheckedForLiveEvents");
                            if (onSuccess != null) {
                                onSuccess.success(fetched);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "getHasDataChanged: ", e);
                        }
                    }, error -> Log.e(TAG, "getHasDataChanged: ", error));
            volly.getRequestQueue().add(request);
        }).start();
    }

    /**
     * Saves the current wall-clock time in milliseconds under the given name; getApiTime reads it
     * back, defaulting to 0 when absent.
     */
    public static void storeApiTime(@ApiName String apiName) {
        Stash.put(apiName, Calendar.getInstance().getTimeInMillis());
    }

    public static long getApiTime(@ApiName String apiName) {
        return Stash.getLong(apiName, 0L);
    }

    public Events getEventCalls() {
        return events;
    }

    public Channels getChannelCalls() {
        return channels;
    }

    public interface OnSuccess<T> {
        void success(T value);
    }

    /**
     * Marks parameters that are used as Stash keys for API check times; it declares no members.
     */
    public @interface ApiName {
    }

    /**
     * Fields are set directly by the enclosing class's callbacks; outside code can only read them.
     */
    public final static class ServerDataChangeTimeResponse {
        private String status;
        private long timestamp;
        private long minutes;

        public String getStatus() {
            return status;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public long getMinutes() {
            return minutes;
        }

        @Override
        public String toString() {
            // Reflection lists every declared field, so a newly added field shows up in the
            // output; private fields can be read because the access happens inside the class
            // itself.
            Field[] declaredFields = ServerDataChangeTimeResponse.class.getDeclaredFields();
            StringBuilder sb = new StringBuilder("{\n");
            for (Field declaredField : declaredFields) {
                try {
                    // Yields lines such as "timestamp: 0," with a trailing comma after the last
                    // field.
                    sb.append(declaredField.getName()).append(": ").append(declaredField.get(this)).append(",\n");
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            sb.append("}");
            return sb.toString();
        }
    }
}
