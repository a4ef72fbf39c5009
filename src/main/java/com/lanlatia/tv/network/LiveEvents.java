/*
 * Loads live sports events and passes them to an OnEventsLoadedListener, either from the local
 * database cache or from a POST request sent through the shared Volley queue.
 * fetchTimestampAndProceed runs first when no list is supplied. It compares the minutes since the
 * last server check, kept in Stash, with a delay the server supplies. When that delay has passed,
 * it asks the server whether data changed, records the check time, clears the live-event tables
 * and then calls fetchLiveEvents. fetchLiveEvents serves cached rows when the database reports
 * cached data. Otherwise it downloads, flattens, saves and parses the JSON into EventModel
 * objects. The static helpers treat timestamps as epoch seconds for formatting, countdowns and
 * live checks.
 */
package com.lanlatia.tv.network;

import android.app.Activity;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lanlatia.tv.Constants;
import com.lanlatia.tv.DatabaseHelper;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.Utils;
import com.lanlatia.tv.VolleySingleton;
import com.lanlatia.tv.models.EventModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveEvents {
    private static final String TAG = "EventsAPITAG";

    /**
     * For one network failure, onError runs first and onEventsLoaded may follow with cached
     * events, so an implementation can receive both calls.
     */
    public interface OnEventsLoadedListener {
        void onEventsLoaded(ArrayList<EventModel> events);

        void onError(String error);
    }

    /**
     * A non-null list skips the timing check and goes straight to fetchLiveEvents, which returns
     * that list only when the database already holds cached data; with no cache the list is
     * ignored and a network fetch runs instead.
     */
    public void fetchTimestampAndProceed(Activity context,ArrayList<EventModel> categores,OnEventsLoadedListener listener) {
        if(categores!=null){
            Log.d("LIVECATSTAG", "fetchTimestampAndProceed: categories size="+categores.size());
            fetchLiveEvents(context,categores,listener);
           return;
        }
        // Both keys default to 0, so on first run, or with no stored delay, minutes >= 0 holds and
        // the server check runs.
        long allowedUpdateTime = Stash.getLong("serverListenTimeDelayForLiveEvents", 0);
        long lastSaved = Stash.getLong("serverDataChangeLastCheckedForLiveEvents", 0);
        long now = Calendar.getInstance().getTimeInMillis();

        // Integer division floors the elapsed time: a gap of 179,999 ms gives 2 minutes, so with a
        // delay of 3 the server is not asked until 180,000 ms have passed.
        long minutes = (now - lastSaved) / (1000 * 60);
        boolean timeToCallServer = minutes >= allowedUpdateTime;
        Log.d(TAG, "fetchTimestampAndProceed: now =" + now + " already saved= " + lastSaved + " difference = " + minutes + " delay in minutes = " + allowedUpdateTime);

        if (timeToCallServer) {
            Log.d(TAG, "fetchTimestampAndProceed: time to load data from server");
            // Only a success callback is passed, and the rest of this branch, including
            // fetchLiveEvents, runs from inside it.
            ApiCaller.getHasDataChangedForLiveEvents(VolleySingleton.getmInstance(context), response -> {
                // The check time is stored before clearing, so calls within the delay window skip
                // the server check even while the reload is still in flight.
                Stash.put("serverDataChangeLastCheckedForLiveEvents", Calendar.getInstance().getTimeInMillis());
                // A reply of zero or fewer minutes keeps the previously stored delay.
                if (response.getMinutes() > 0) {
                    Log.d(TAG, "fetchTimestampAndProceed: save server delay =" + response.getMinutes());
                    Stash.put("serverListenTimeDelayForLiveEvents", response.getMinutes());
                }
                Log.d(TAG, "fetchTimestampAndProceed: clear events data from tables");
                // Clearing happens before fetchLiveEvents so that its cache check sees the emptied
                // tables and falls through to a fresh download.
                DatabaseHelper.getInstance().clearLiveEvetsTables();
                fetchLiveEvents(context,categores,listener);
            });
        } else {
            Log.d(TAG, "fetchTimestampAndProceed: no need to clear database");
            fetchLiveEvents(context,categores,listener);
        }
    }

    /**
     * Results arrive only through the listener, synchronously on the cache path and later from the
     * Volley callbacks on the network path.
     */
    public void fetchLiveEvents(Activity activity, ArrayList<EventModel> categoryEvents, OnEventsLoadedListener listener) {
        // First check if we have cached data
        if (DatabaseHelper.getInstance().hasCachedData("live_events")) {
            Log.d(TAG, "fetchLiveEvents: cache avaiable");
            // A null list is replaced with every upcoming event read from the database.
            if(categoryEvents==null){
                categoryEvents = DatabaseHelper.getInstance().getAllUpcomingEvents();
                Log.d("LIVEEVENTSTAG", "fetchLiveEvents: "+categoryEvents.size());
            }
            Log.d("LIVEEVENTSTAG", "fetchLiveEvents: "+categoryEvents);
            // If the cached list is empty, the method still returns here, so the listener gets no
            // callback and no request is made.
            if (categoryEvents != null && !categoryEvents.isEmpty()) {
                // Using cached data
                Log.d(TAG, "Using cached events data");
                listener.onEventsLoaded(categoryEvents);
            }
            return;
        }
        Log.d("LIVEEVETAG", "fetchLiveEvents: no cache="+Utils.getJsonBodyForApi("get_scarping_db"));
        // The request body comes from Utils.getJsonBodyForApi and the endpoint from
        // Constants.liveEvents; both callbacks below run when Volley delivers the response or
        // error.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Constants.liveEvents, Utils.getJsonBodyForApi("get_scarping_db"), response -> {
            try {
                Log.d(TAG, "Fetched live events: " + response.toString());
                ArrayList<EventModel> events = new ArrayList<>();

                // Flattens the nested shape. For example,
                // {"Live_events":{"d1":[...]},"Live_event_categories":{...}} becomes
                // {"Live_event_categories":{...},"d1":[...]}, and any other top-level keys are
                // dropped.
                if (response.has("Live_events")) {
                    try {
                        JSONObject liveEvents = response.getJSONObject("Live_events");

                        // Create a new structure that's compatible with our parser
                        JSONObject restructuredEvents = new JSONObject();

                        // Copy categories data if it exists at the top level
                        if (response.has("Live_event_categories")) {
                            restructuredEvents.put("Live_event_categories",
                                    response.getJSONObject("Live_event_categories"));
                        }

                        // For each key in Live_events (which should be date strings),
                        // add its data to our restructured object
                        Iterator<String> keys = liveEvents.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            restructuredEvents.put(key, liveEvents.getJSONArray(key));
                        }

                        // Replace the original response with our restructured version
                        response = restructuredEvents;
                    } catch (JSONException e) {
                        // The reassignment to response comes after the loop, so on failure the
                        // original unflattened object is saved and parsed instead.
                        Log.e(TAG, "Error processing Live_events structure: " + e.getMessage());
                    }
                }

                // Save the events data to local database
                try {
                    // A save failure is only logged, and the events are still parsed and
                    // delivered.
                    DatabaseHelper.getInstance().saveLiveEventsData(response);
                } catch (Exception e) {
                    Log.e(TAG, "Error saving events data: " + e.getMessage(), e);
                }

                // Get all dates
                Iterator<String> dateKeys = response.keys();

                // Loop through each date key
                while (dateKeys.hasNext()) {
                    String dateKey = dateKeys.next();

                    // Skip the Live_event_categories key
                    if (dateKey.equals("Live_event_categories")) {
                        continue;
                    }

                    // The try covers a whole date, so one malformed event stops the rest of that
                    // date, while events already added from it are kept.
                    try {
                        JSONArray eventsArray = response.getJSONArray(dateKey);

                        for (int i = 0; i < eventsArray.length(); i++) {
                            JSONObject eventObj = eventsArray.getJSONObject(i);
                            EventModel event = new EventModel();

                            // Set basic event info
                            event.setId(eventObj.getString("id"));
                            event.setTitle(eventObj.getString("title"));
                            event.setType(eventObj.getString("type"));
                            event.setCategory(eventObj.getString("category"));
                            event.setTime(eventObj.getString("time"));

                            // Set timestamps - handle potential parsing issues
                            try {
                                // Try to parse as long first
                                event.setStartTimestamp(eventObj.getLong("start"));
                            } catch (JSONException e) {
                                // If that fails, try to parse as string and convert
                                try {
                                    String startTimeStr = eventObj.getString("start");
                                    // Check if it's a numeric string
                                    if (startTimeStr.matches("\\d+")) {
                                        event.setStartTimestamp(Long.parseLong(startTimeStr));
                                    } else {
                                        // If it's not numeric, use current time as fallback
                                        Log.w(TAG, "Non-numeric start time: " + startTimeStr);
                                        event.setStartTimestamp(System.currentTimeMillis() / 1000);
                                    }
                                } catch (Exception ex) {
                                    // If all parsing fails, use current time as fallback
                                    Log.e(TAG, "Error parsing start timestamp", ex);
                                    event.setStartTimestamp(System.currentTimeMillis() / 1000);
                                }
                            }

                            // This must run after the start is set, because the fallback reads it:
                            // a start of 1,000,000 gives an end of 1,007,200, which is two hours
                            // later.
                            try {
                                // Try to parse as long first
                                event.setEndTimestamp(eventObj.getLong("end"));
                            } catch (JSONException e) {
                                // If that fails, try to parse as string and convert
                                try {
                                    String endTimeStr = eventObj.getString("end");
                                    // Check if it's a numeric string
                                    if (endTimeStr.matches("\\d+")) {
                                        event.setEndTimestamp(Long.parseLong(endTimeStr));
                                    } else {
                                        // If it's not numeric, use start time + 2 hours as fallback
                                        Log.w(TAG, "Non-numeric end time: " + endTimeStr);
                                        event.setEndTimestamp(event.getStartTimestamp() + 7200); // +2 hours
                                    }
                                } catch (Exception ex) {
                                    // If all parsing fails, use start time + 2 hours as fallback
                                    Log.e(TAG, "Error parsing end timestamp", ex);
                                    event.setEndTimestamp(event.getStartTimestamp() + 7200); // +2 hours
                                }
                            }

                            event.setStatus(eventObj.getString("status"));

                            // Parse channel list
                            ArrayList<EventModel.ChannelListItem> channelList = new ArrayList<>();
                            // Events without channel_list get an empty list rather than null, and
                            // channels without links are handled the same way.
                            if (eventObj.has("channel_list")) {
                                JSONArray channelArray = eventObj.getJSONArray("channel_list");

                                for (int j = 0; j < channelArray.length(); j++) {
                                    JSONObject channelObj = channelArray.getJSONObject(j);
                                    EventModel.ChannelListItem channel = new EventModel.ChannelListItem();
                                    channel.setcName(channelObj.getString("c_name"));

                                    // Parse links
                                    ArrayList<EventModel.LinkItem> links = new ArrayList<>();
                                    if (channelObj.has("links")) {
                                        JSONArray linksArray = channelObj.getJSONArray("links");

                                        for (int k = 0; k < linksArray.length(); k++) {
                                            JSONObject linkObj = linksArray.getJSONObject(k);
                                            EventModel.LinkItem link = new EventModel.LinkItem();

                                            // All seven link fields are required; one missing
                                            // field aborts the current event and the rest of its
                                            // date.
                                            link.setName(linkObj.getString("name"));
                                            link.setToken(linkObj.getString("token"));
                                            link.setUrl(linkObj.getString("url"));
                                            link.setPriority(linkObj.getString("priority"));
                                            link.setRequestHeader(linkObj.getString("request_header"));
                                            link.setPlayerHeader(linkObj.getString("player_header"));
                                            link.setPlayerCompatibility(linkObj.getString("player_compatibility"));

                                            links.add(link);
                                        }
                                    }

                                    channel.setLinks(links);
                                    channelList.add(channel);
                                }
                            }

                            event.setChannelList(channelList);
                            events.add(event);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing date key: " + dateKey, e);
                    }
                }

                // The cache path calls the listener without a null check, while both network
                // callbacks check it first.
                if (listener != null) {
                    Log.d(TAG, "fetchLiveEvents: loaded live events, count: " + events.size());
                    listener.onEventsLoaded(events);
                } else {
                    Log.d(TAG, "fetchLiveEvents: live listener is null");
                }
            } catch (Exception e) {
                Log.e(TAG, "Error parsing events data", e);
                if (listener != null) {
                    listener.onError("Error parsing events data: " + e.getMessage());
                }
            }
        }, error -> {
            // The error is reported first, then any cached upcoming events are offered as a
            // fallback.
            Log.e(TAG, "Error fetching events: " + error.toString());
            if (listener != null) {
                listener.onError("Error fetching events: " + error.getMessage());
            }

            // Try to return cached data on error if available
            ArrayList<EventModel> events = DatabaseHelper.getInstance().getAllUpcomingEvents();
            Log.d(TAG, "fetchLiveEvents: "+events);
            if (events != null && !events.isEmpty() && listener != null) {
                listener.onEventsLoaded(events);
            }
        });

        // Set a timeout for the request
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                15000, // 15 seconds timeout
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queuing returns immediately, so callers must wait for the listener rather than for this
        // method.
        VolleySingleton.getmInstance(activity).getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * The input is multiplied by 1000 because it holds seconds; the device's default locale and
     * time zone apply.
     */
    public static String formatDate(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        return sdf.format(new Date(timestamp * 1000));
    }

    /**
     * Uses a 12-hour clock with an AM/PM marker, for example "07:30 PM".
     */
    public static String formatTime(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        return sdf.format(new Date(timestamp * 1000));
    }

    /**
     * Both ends share one formatter, so for example 3,600 and 10,800 give two times two hours
     * apart joined by " - ".
     */
    public static String formatTimeRange(long startTimestamp, long endTimestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        String start = sdf.format(new Date(startTimestamp * 1000));
        String end = sdf.format(new Date(endTimestamp * 1000));
        return start + " - " + end;
    }

    /**
     * A start 3,725 seconds away gives "01:02:05". Hours are not capped at 24, so 90,000 seconds
     * gives "25:00:00". Any start at or before now, including an event that has already ended,
     * returns "Live Now!".
     */
    public static String getTimeUntilStart(long startTimestamp) {
        long currentTime = System.currentTimeMillis() / 1000;
        long diffSeconds = startTimestamp - currentTime;

        if (diffSeconds <= 0) {
            return "Live Now!";
        }

        long hours = diffSeconds / 3600;
        long minutes = (diffSeconds % 3600) / 60;
        long seconds = diffSeconds % 60;

        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Both bounds are inclusive and compared in seconds, so an event is live at exactly its start
     * and end seconds.
     */
    public static boolean isEventLive(long startTimestamp, long endTimestamp) {
        long currentTime = System.currentTimeMillis() / 1000;
        return currentTime >= startTimestamp && currentTime <= endTimestamp;
    }

    /**
     * Wraps the category in parentheses, so "Football" becomes "(Football)", and a null category
     * becomes "(null)" through string concatenation.
     */
    public static String getSportType(String category) {
        return "(" + category + ")";
    }
}
