/*
 * Loads event categories and event channel lists, either from the cache in DatabaseHelper or from
 * a POST request queued on Volley, and hands them to a listener on the UI thread. Each public
 * fetch first asks ApiCaller.shallClearCache whether to refresh. A refresh saves the response to
 * the database and then reads the data back from the cache, so listeners always get the cached
 * form. Event data is turned into tabs only for keys that match a known category, so fetching
 * events may first trigger a category fetch. Failures are only logged, and in that case the
 * listener is not called.
 */
package com.lanlatia.tv.network;

import android.app.Activity;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lanlatia.tv.Constants;
import com.lanlatia.tv.DatabaseHelper;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.Utils;
import com.lanlatia.tv.VolleySingleton;
import com.lanlatia.tv.models.ChannelsModel;
import com.lanlatia.tv.models.GridModel;
import com.lanlatia.tv.models.TabsModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Events {
    private static final String TAG = "EventsTAG";
    /**
     * A fixed pool of at most two worker threads, created with each Events instance.
     */
    private final Executor backgroundExecutor = Executors.newFixedThreadPool(2);

    public void fetchCategories(Activity context, ApiCaller.OnSuccess<ArrayList<GridModel>> dataListener) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        // The network is used when the cache is to be cleared or nothing is cached under
        // "event_categories"; otherwise the stored categories are read directly.
        ApiCaller.shallClearCache(VolleySingleton.getmInstance(context), shouldClearCache -> {
            if (shouldClearCache || !databaseHelper.hasCachedData("event_categories")) {
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                        Request.Method.POST,
                        Constants.categoriesEvent,
                        Utils.getJsonBodyForApi("api-v2-eventcategories"),
                        response -> {
                            Log.d(TAG, "data: " + response.toString());

                            try {
                                JSONArray data = response.getJSONArray("data");
                                databaseHelper.saveEventCategories(data);
                                Log.d(TAG, "fetchCategories: " + data);
                                // The saved categories are read back and sorted through the cache,
                                // so fresh and cached results reach the listener the same way.
                                context.runOnUiThread(()->fetchCachedEventCats(dataListener));
                            } catch (JSONException e) {
                                // A response without a "data" array is logged, and the listener is
                                // not called.
                                Log.e(TAG, "fetchCategories: ", e);
                            }
                        },
                        error -> {
                            // On a network error the listener is never called, so callers get no
                            // failure signal.
                            Log.d(TAG, "Error fetching event categories: " + error.toString());
                        }
                );

                VolleySingleton.getmInstance(context).getRequestQueue().add(jsonObjectRequest);
            } else {
                context.runOnUiThread(()-> fetchCachedEventCats(dataListener));
            }
        });
    }

    public void fetch(final Activity context, String catName, final ApiCaller.OnSuccess<ArrayList<ChannelsModel>> dataListener) {

        // Builds on the grid-level fetch. The listener runs once for every grid whose name equals
        // catName, ignoring case. With no match it never runs, and with two matching grids it runs
        // twice.
        fetch(context, data -> {
            for (GridModel grid: data) {
                Log.d(TAG, "fetchCachedEvents: matching "+grid.getName()+" with "+catName);
                if (grid.getName().equalsIgnoreCase(catName)){
                    // The grid's object string is written under the shared Stash key "tmp_evts"
                    // and read back as a ChannelsModel list. Each match overwrites that key.
                    Stash.put("tmp_evts",grid.getObject());
                    ArrayList<ChannelsModel> evts = Stash.getArrayList("tmp_evts", ChannelsModel.class);
                    Log.d("TMPEVTSTAG", "fetch: matched channels are: "+evts);
                    context.runOnUiThread(()-> dataListener.success(evts));
                }
            }
        });
    }

    public void fetch(final Activity context, ApiCaller.OnSuccess<ArrayList<GridModel>> dataListener) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        ApiCaller.shallClearCache(VolleySingleton.getmInstance(context), shouldClearCache -> {
            // The cache check is the same as in fetchCategories, but keyed on "events_data".
            if (shouldClearCache || !databaseHelper.hasCachedData("events_data")) {
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                        Request.Method.POST,
                        Constants.event,
                        Utils.getJsonBodyForApi("api-v2-events"),
                        response -> {
                            Log.d(TAG, "data: " + response.toString());

                            try {
                                // Here "data" is a JSON object keyed by category name. Each value
                                // is that category's channel array.
                                JSONObject jsonObject = response.getJSONObject("data");
                                // Save the events data first
                                DatabaseHelper.getInstance().saveEventsData(jsonObject);

                                // Check if we have event categories
                                ArrayList<GridModel> evtTabs = DatabaseHelper.getInstance().getEventCategories();

                                // Tabs can only be built for keys that match a category, so with
                                // no stored categories all events would be dropped. The categories
                                // are fetched first in that case.
                                if (evtTabs == null || evtTabs.isEmpty()) {
                                    Log.d(TAG, "fetch: event tabs are empty");
                                    // Fetch categories if they don't exist, then process the channel data
                                    fetchCategories(context, categories -> {
                                        try {
                                            // Get the newly fetched categories and process
                                            ArrayList<GridModel> freshEvtTabs = DatabaseHelper.getInstance().getEventCategories();
                                            processChannelData(context, jsonObject, freshEvtTabs, dataListener);
                                        } catch (Exception e) {
                                            Log.e(TAG, "Error processing channel data after fetching categories", e);
                                        }
                                    });
                                } else {
                                    Log.d(TAG, "fetch: has event categories");
                                    // We already have categories, process the data directly
                                    processChannelData(context, jsonObject, evtTabs, dataListener);
                                }
                            } catch (JSONException e) {
                                Log.d(TAG, "fetchEvents: ",e);
                            }
                        },
                        error -> {
                            Log.d(TAG, "Error fetching events: " + error.toString());
                        }
                );

                VolleySingleton.getmInstance(context).getRequestQueue().add(jsonObjectRequest);
            } else {
                // On a cache hit the tabs saved earlier by processChannelData are returned,
                // without re-matching categories.
                context.runOnUiThread(()->fetchCachedEvents(dataListener));
            }
        });
    }

    /**
     * Joins the event JSON to the category list by case-insensitive name. The result is saved as
     * tabs, and the listener receives the cached grid tabs.
     */
    private void processChannelData(Activity context, JSONObject jsonObject,
                                   ArrayList<GridModel> evtTabs,
                                   ApiCaller.OnSuccess<ArrayList<GridModel>> dataListener) {
        try {
            // Prepare a list to store the channels by category
            ArrayList<TabsModel> evtsTabs = new ArrayList<>();

            // Iterate over each category and assign the correct channels
            Iterator<String> keys = jsonObject.keys();

            // Keys with no matching category are skipped. A key that matches two categories with
            // the same name yields two tabs.
            while (keys.hasNext()) {
                String evtGroup = keys.next();

                for (GridModel evtCat : evtTabs) {
                    // Example: data {"Football":[a,b,c],"Misc":[d]} with one category "football"
                    // (priority 1) gives one tab named "football" with priority 1 and object
                    // "[a,b,c]". "Misc" is dropped.
                    if (evtCat.getName().equalsIgnoreCase(evtGroup)) {
                        // Extract the channels for this specific category
                        JSONArray channelArray = jsonObject.getJSONArray(evtGroup);
                        Log.d(TAG, "processChannelData: tab="+evtCat.getName()+" cat="+evtGroup+"\n=======================================");
                        // Logging only; each channel entry is printed for inspection.
                        for (int i=0; i<channelArray.length(); i++){
                            Log.d(TAG, "processChannelData: channel="+channelArray.get(i));
                        }

                        // Create a tab with the category's name, priority and channel JSON
                        TabsModel category = new TabsModel();
                        category.setName(evtCat.getName());
                        category.setPriority(evtCat.getPriority());
                        // The channel array is stored as its JSON text. It is parsed again later,
                        // for example through Stash in fetch(context, catName, ...).
                        category.setObject(channelArray.toString());
                        category.setHidden(false);

                        // Add to the list of event tabs
                        evtsTabs.add(category);
                    }
                }
            }

            // Save the event tabs
            DatabaseHelper.getInstance().saveEventsTabs(evtsTabs);

            // Load the cached events to refresh UI
            context.runOnUiThread(() -> fetchCachedEvents(dataListener));
        }
        catch (Exception e) {
            // Any parse or database error stops processing here, before the save and the listener
            // call.
            Log.d(TAG, "processChannelData: "+e.getMessage());
        }
    }

    private void fetchCachedEvents(ApiCaller.OnSuccess<ArrayList<GridModel>> dataListener) {
        try {
            Log.d(TAG, "fetchCachedEvents: in fetch cached events");
            // If this returns null, channels.size() throws, the exception is caught below, and the
            // listener is not called.
            ArrayList<GridModel> channels = DatabaseHelper.getInstance().getEventsGridTabs();
            for (int i =0; i<channels.size(); i++)
                Log.d(TAG, "fetchCachedEvents: "+channels.get(i).getObject());
            dataListener.success(channels);
        } catch (Exception e) {
            Log.e(TAG, "fetchCachedChannels: ", e);
        }
    }


    private void fetchCachedEventCats(ApiCaller.OnSuccess<ArrayList<GridModel>> dataListener) {
        try {
            ArrayList<GridModel> eventCats = DatabaseHelper.getInstance().getEventCategories();
            // The categories are sorted in place, in ascending priority. Priorities 3, 1, 2 come
            // out as 1, 2, 3. Collections.sort is stable, so equal priorities keep their stored
            // order.
            Collections.sort(eventCats, new Comparator<GridModel>() {
                @Override
                public int compare(GridModel a, GridModel b) {
                    // Integer.compare is used rather than subtraction, so very large or very
                    // negative priorities cannot overflow the comparison.
                    return Integer.compare(a.getPriority(), b.getPriority());
                }
            });
            for(GridModel gm:eventCats){
                Log.d("VODCATTAG", "fetchCachedEventCats: "+gm.getName()+" p="+gm.getPriority());
            }
            dataListener.success(eventCats);
        } catch (Exception e) {
            Log.e(TAG, "fetchCachedEventCats: ", e);
        }
    }

    // Helper method to create a GridModel implementation
    private GridModel createGridModel(int id, String name, int priority, String imageUrl, ArrayList<ChannelsModel> channels) {
        // Ensure channels is never null
        final ArrayList<ChannelsModel> safeChannels = channels != null ? channels : new ArrayList<>();

        // Log the channel count for debugging
        Log.d(TAG, "createGridModel: Creating GridModel for " + name + " with " + safeChannels.size() + " channels");

        // An anonymous GridModel holding fixed values. getObject returns an empty string, so this
        // model carries its channels only as a list.
        return new GridModel() {
            @Override
            public int getId() {
                return id;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public int getPriority() {
                return priority;
            }

            @Override
            public String getImage_url() {
                return imageUrl;
            }

            @Override
            public String getObject() {
                return "";
            }

            @Override
            public ArrayList<ChannelsModel> getChannels() {
                return safeChannels;
            }

            @Override
            public ArrayList<ChannelsModel> filterChannelsByName(String searchQuery) {
                // A null or empty query returns the backing list itself, not a copy. Changes made
                // by the caller affect this model.
                if (searchQuery == null || searchQuery.isEmpty()) {
                    return safeChannels;
                }

                ArrayList<ChannelsModel> filteredList = new ArrayList<>();
                // Matching is a case-insensitive substring test using the default locale. The
                // query "bc" matches "ABC News".
                String lowerQuery = searchQuery.toLowerCase();

                for (ChannelsModel channel : safeChannels) {
                    // Channels with a null name are skipped rather than failing the filter.
                    if (channel.getName() != null &&
                        channel.getName().toLowerCase().contains(lowerQuery)) {
                        filteredList.add(channel);
                    }
                }
                return filteredList;
            }

            @Override
            public String toString() {
                return "GridModel{" +
                        "_id=" + id +
                        ", name='" + name + '\'' +
                        ", id='" + priority + '\'' +
                        ", channelsCount=" + (safeChannels != null ? safeChannels.size() : "null") +
                        '}';
            }
        };
    }
}
