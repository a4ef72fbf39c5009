/*
 * Loads channel categories (tabs) and their channels, using the local database when
 * ApiCaller.shallClearCache reports that the cache may be kept and posting to the server through
 * the Volley queue otherwise. fetchCategories saves the category array and two navigation flags,
 * then reads the tabs back through getCachedCategories. fetch posts for channels, and
 * processChannelData matches each category key to a saved tab, hands the GridModels to the caller
 * on the UI thread, and then saves to the database on a two-thread pool. When channel requests or
 * parsing fail, the code rebuilds tabs from the database through fetchCachedChannels, which itself
 * goes through fetchCategories. filterAndSort applies the user's stored tab order and hidden-tab
 * list.
 */
package com.lanlatia.tv.network;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lanlatia.tv.Constants;
import com.lanlatia.tv.DatabaseHelper;
import com.lanlatia.tv.R;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.Utils;
import com.lanlatia.tv.VolleySingleton;
import com.lanlatia.tv.activities.MainActivity;
import com.lanlatia.tv.models.ChannelsModel;
import com.lanlatia.tv.models.GridModel;
import com.lanlatia.tv.models.StreamLinksModel;
import com.lanlatia.tv.models.TabLocal;
import com.lanlatia.tv.models.TabsModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Channels {
    private static final String TAG = "ChannelsTAG";
    /**
     * Every method and both background save tasks share this one database helper instance.
     */
    DatabaseHelper dbHelper = DatabaseHelper.getInstance();
    /**
     * Each Channels instance owns its own pool of two threads, so the two save tasks queued by
     * processChannelData can run at the same time, with no order between them.
     */
    private final Executor backgroundExecutor = Executors.newFixedThreadPool(2);
    /**
     * The callback can be reached three ways: directly from the cache path on the thread that
     * delivers the shallClearCache result, or through runOnUiThread after a server response or a
     * network error. The fallback paths always pass what getCachedCategories returns, which may be
     * empty.
     */
    public void fetchCategories(Activity context, ApiCaller.OnSuccess<ArrayList<GridModel>> onSuccess) throws Exception {
        Log.d("CATSTAG", "fetchCategories: Started fetchCategories in Channels.java");

        ApiCaller.shallClearCache(VolleySingleton.getmInstance(context), (shallClear) -> {
            Log.d("CATSTAG", "fetchCategories: shallClear = " + shallClear);

            // The cache is reused only when shallClearCache says false and the tabs table holds
            // data; otherwise the code falls through to the server request below.
            if (!shallClear && dbHelper.hasCachedData("tabs")) {

                Log.d("CATSTAG", "fetchCategories: cache of TABLE TABS exist");

                // With a null context the cached tabs are not read at all, and control falls
                // through to the server request.
                if(context != null){

                ArrayList<GridModel> cachedTabs = getCachedCategories();

                    // An empty result from the database is not returned to the caller; the server
                    // is asked instead.
                    if (!cachedTabs.isEmpty()) {
                        Log.d("CATSTAG", "fetchCategories: Executing callback with cached data tabs= " + cachedTabs.size());
                        onSuccess.success(cachedTabs);

                        Log.d("CATSTAG", "Here in Else");

                        return;
                    }else{
                        Log.d("CATSTAG", "fetchCategories: Cache is empty");
                    }
                }
            }

            // Make server request
            Log.d("CATSTAG", "fetchCategories: Fetching from server");

            // The response must hold a "data" array and the integer fields "live_event_status" and
            // "vod_event_status"; the request body comes from Utils.getJsonBodyForApi.
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    Constants.categories,
                    Utils.getJsonBodyForApi("api-v2-channelcategories"),
                    response -> {
                        try {
                            JSONArray jsonArray = response.getJSONArray("data");

                            Log.d("TABBSTAG", "fetched Categories: from api " + jsonArray.length());
                            // The tabs handed to the callback are read back from the database
                            // after this save, not built from jsonArray, so callers always see the
                            // stored form of the categories.
                            dbHelper.saveCategories(jsonArray);

                            // getInt throws if either flag is missing; the categories are already
                            // saved by then, and the catch hands them on.
                            Stash.put(Constants.SHOW_CURRENT_LIVE_IN_NAV,response.getInt("live_event_status"));
                            Stash.put(Constants.SHOW_VOD_IN_NAV,response.getInt("vod_event_status"));

                            // For each flag, a stored value of 0 hides the matching navigation
                            // item and any other value shows it; the default of 1 only matters
                            // when the key is absent.
                            if(context instanceof MainActivity){
                                if(Stash.getInt(Constants.SHOW_CURRENT_LIVE_IN_NAV, 1) == 0) {
                                    ((MainActivity)context).binding.navView.getMenu().findItem(R.id.nav_live_events).setVisible(false);
                                }else{
                                    ((MainActivity)context).binding.navView.getMenu().findItem(R.id.nav_live_events).setVisible(true);
                                }

                                if(Stash.getInt(Constants.SHOW_VOD_IN_NAV, 1) == 0) {
                                    ((MainActivity)context).binding.navView.getMenu().findItem(R.id.nav_events).setVisible(false);
                                }else{
                                    ((MainActivity)context).binding.navView.getMenu().findItem(R.id.nav_events).setVisible(true);
                                }
                            }


                            Log.d(TAG, "fetchCategories: ");
                            ArrayList<GridModel> cachedTabsFromDb = getCachedCategories();

                            Log.d("TABBSTAG", "fetchCategories: from saved cache=" + cachedTabsFromDb.size());

                            Log.d(TAG, "fetchCategories: ");

                            // The callback is posted to the UI thread only when the database
                            // returns at least one tab and a context exists.
                            if (!cachedTabsFromDb.isEmpty() && context!=null) {
                                context.runOnUiThread(() -> {
                                    if (onSuccess != null) {

                                        Log.d(TAG, "fetchCategories: " + cachedTabsFromDb);

                                        onSuccess.success(cachedTabsFromDb);
                                    }
                                });
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Callers wait for the tabs, so they get whatever is saved.
                            context.runOnUiThread(() -> onSuccess.success(getCachedCategories()));
                        }
                    },
                    error -> {
                        // On a network error the callback gets whatever tabs are saved.
                        Log.e(TAG, "Error in fetchCategories POST request: " + error.toString());
                        context.runOnUiThread(() -> onSuccess.success(getCachedCategories()));
                    }
            );

            // The request is queued inside the shallClearCache callback, so nothing is sent until
            // that check has answered.
            VolleySingleton.getmInstance(context).getRequestQueue().add(request);
        });
    }

    /**
     * Builds one GridModel per saved tab, in the order getChannelTabs returns, each holding that
     * tab's channels. The bulk map from getAllChannelsByCategory is tried first; the per-tab
     * queries below run when that map is empty or when loading it throws. For example, with tabs
     * "News" and "Sports" and a map holding only "News", the Sports model gets an empty channel
     * list.
     */
    public ArrayList<GridModel> getCachedCategories() {
        long startTime = System.currentTimeMillis();
        Log.d("SAFE_LOAD", "getCachedCategories: START - Using hybrid approach");

        ArrayList<TabsModel> savedTabs = dbHelper.getChannelTabs();
        ArrayList<GridModel> cachedTabsFromDb = new ArrayList<>();

        // With no saved tabs the channel tables are not queried and an empty list is returned.
        if (savedTabs.isEmpty()) {
            Log.e("SAFE_LOAD", "No tabs found in database");
            return cachedTabsFromDb;
        }

        try {
            // Use the optimized bulk loading method
            Map<String, ArrayList<ChannelsModel>> allChannelsByCategory = dbHelper.getAllChannelsByCategory();

            // An empty map, such as when no channels are saved yet, also leads to the per-tab
            // path, not just an exception.
            if (!allChannelsByCategory.isEmpty()) {
                Log.d("SAFE_LOAD", "Using optimized bulk loading");

                for (TabsModel tab : savedTabs) {
                    // The lookup uses the exact tab name as the key; a tab with no entry gets an
                    // empty list rather than null.
                    ArrayList<ChannelsModel> tabChannels = allChannelsByCategory.get(tab.getName());
                    if (tabChannels == null) {
                        tabChannels = new ArrayList<>();
                    }

                    GridModel gridModel = createGridModel(
                            tab.getId(),
                            tab.getName(),
                            tab.getPriority(),
                            tab.getImage_url(),
                            tabChannels
                    );

                    cachedTabsFromDb.add(gridModel);
                }

                long endTime = System.currentTimeMillis();
                Log.d("SAFE_LOAD", "Optimized loading completed in " + (endTime - startTime) + "ms");
                return cachedTabsFromDb;
            }
        } catch (Exception e) {
            // The exception is logged and swallowed so the caller still gets a list from the
            // per-tab path.
            Log.e("SAFE_LOAD", "Optimized loading failed, falling back to original method", e);
        }

        // Fallback to original method if optimized fails
        Log.d("SAFE_LOAD", "Using original per-tab loading as fallback");
        for (TabsModel tab : savedTabs) {
            // Each tab costs one database query here; createGridModel turns a null result into an
            // empty list.
            ArrayList<ChannelsModel> tabChannels = DatabaseHelper.getInstance().getChannelsByCategory(tab.getName());
            GridModel gridModel = createGridModel(
                    tab.getId(),
                    tab.getName(),
                    tab.getPriority(),
                    tab.getImage_url(),
                    tabChannels
            );
            cachedTabsFromDb.add(gridModel);
        }

        long endTime = System.currentTimeMillis();
        Log.d("SAFE_LOAD", "Fallback loading completed in " + (endTime - startTime) + "ms");
        return cachedTabsFromDb;
    }
    /**
     * Returns the tabs in the user's stored order, without hidden tabs, and sorts the caller's
     * list by id in place as a side effect. On the first call, when no local order exists, an
     * order is made from the id-sorted tabs and saved. For example, tabs with ids 3 "B" and 1 "A"
     * and no stored order give the saved order A, B and the result [A, B].
     */
    public ArrayList<GridModel> filterAndSort(ArrayList<GridModel> tabs) {

        Log.d("TABBSTAG", "filterAndSort: channels " + (tabs == null ? 0 : tabs.size()));

        // A null or empty input returns a new empty list without reading or saving any local
        // order.
        if (tabs == null || tabs.isEmpty()) {
            return new ArrayList<>();
        }

        ArrayList<String> hiddenTabs = dbHelper.getHiddenChannelTabs();
        ArrayList<TabLocal> tabLocals = dbHelper.getLocalTabs();

        Log.d(TAG, "filterAndSort: Hidden channels = " + hiddenTabs.size() + ", tabLocals = " + tabLocals.size());

        // Pre-array for filtered tabs
        ArrayList<GridModel> filteredTabs = new ArrayList<>(tabs.size());

        // If stored order doesn't exist, create it
        if (tabLocals.isEmpty()) {
            // Sort by ID once
            Collections.sort(tabs, (t1, t2) -> Integer.compare(t1.getId(), t2.getId()));

            tabLocals = new ArrayList<>(tabs.size());
            for (int i = 0; i < tabs.size(); i++) {
                // The first argument is the tab's index in id order, so a fresh order lists the
                // tabs by ascending id.
                tabLocals.add(new TabLocal(i, tabs.get(i).getName(), tabs.get(i).getPriority()));
            }

            Log.d("LOCALTABTAG", " saving from adjust tabs oncreate size=" + tabLocals.size());

            // Saving here means later calls take the else branch and reuse this order.
            dbHelper.saveLocalTabs(tabLocals);

            Log.d(TAG, "filterAndSort: Created and saved new tabLocals");
        } else {
            // Output order comes from tabLocals, so this sort only decides which of two tabs with
            // the same lower-cased name wins in tabsByName (the one with the higher id) and leaves
            // the caller's list sorted.
            Collections.sort(tabs, (t1, t2) -> Integer.compare(t1.getId(), t2.getId()));
        }

        // Map to store tabs by lowercase name for quick lookups
        Map<String, GridModel> tabsByName = new HashMap<>(tabs.size());
        for (GridModel tab : tabs) {
            // Names are keyed in lower case; when two tabs share a lower-cased name, the later one
            // in id order replaces the earlier.
            tabsByName.put(tab.getName().toLowerCase(), tab);
        }

        // Create a set of hidden tabs for O(1) lookup
        Set<String> hiddenSet = new HashSet<>(hiddenTabs.size());
        for (String tabName : hiddenTabs) {
            // Hidden names are compared in lower case, so hiding "sports" also hides "Sports".
            hiddenSet.add(tabName.toLowerCase());
        }

        // Build the final list in the correct order
        for (TabLocal localTab : tabLocals) {
            GridModel tab = tabsByName.get(localTab.getName().toLowerCase());
            if (tab != null && !hiddenSet.contains(tab.getName().toLowerCase())) {
                filteredTabs.add(tab);
            }
        }

        Log.d("APITAG", "filterAndSort: Returning " + filteredTabs.size() + " tabs");
        return filteredTabs;
    }





    /**
     * Loads the full channel list and keeps the channels whose category equals tabName, ignoring
     * case; channels with a null category are skipped.
     */
    private ArrayList<ChannelsModel> getChannelsForTab(String tabName) {
        Log.d(TAG, "getChannelsForTab: Fetching channels for " + tabName);

        // Get channels from database that match this tab
        ArrayList<ChannelsModel> channels = dbHelper.getChannelsList();
        ArrayList<ChannelsModel> tabChannels = new ArrayList<>();

        for (ChannelsModel channel : channels) {
            if (channel.getCategory() != null && channel.getCategory().equalsIgnoreCase(tabName)) {
                Log.d("UPDATETAG", "getChannelsForTab: " + channel.getCategory() + " = " + tabName);
                tabChannels.add(channel);
            }
        }

        Log.d(TAG, "getChannelsForTab: Found " + tabChannels.size() + " channels for tab " + tabName);
        return tabChannels;
    }

    // Builds a GridModel backed by the given tab data and channels
    private GridModel createGridModel(int id, String name, int priority, String imageUrl, ArrayList<ChannelsModel> channels) {
        // Never hand out a null channel list
        final ArrayList<ChannelsModel> safeChannels = channels != null ? channels : new ArrayList<>();

        Log.d(TAG, "createGridModel: Creating GridModel for " + name + " with " + safeChannels.size() + " channels");

        // Each getter returns the values captured from the parameters; getObject always returns an
        // empty string, whatever the tab held.
        return new GridModel() {
            @Override public int getId() { return id; }
            @Override public String getName() { return name; }
            @Override public int getPriority() { return priority; }
            @Override public String getImage_url() { return imageUrl; }
            @Override public String getObject() { return ""; }
            @Override public ArrayList<ChannelsModel> getChannels() { return safeChannels; }

            @Override
            public ArrayList<ChannelsModel> filterChannelsByName(String query) {
                // A null or empty query returns the backing list itself, not a copy.
                if (query == null || query.isEmpty()) {
                    return safeChannels;
                }

                ArrayList<ChannelsModel> filtered = new ArrayList<>();
                // Matching is a case-insensitive substring test that skips channels with a null
                // name; for example, the query "SPO" keeps "Sports HD" but not "News".
                String lowerQuery = query.toLowerCase();

                for (ChannelsModel channel : safeChannels) {
                    if (channel.getName() != null &&
                            channel.getName().toLowerCase().contains(lowerQuery)) {
                        filtered.add(channel);
                    }
                }
                return filtered;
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

    /**
     * Runs the full fetch, then for each returned model whose name equals name (ignoring case),
     * saves that single model for search and passes its channels to onSuccess. If no model
     * matches, onSuccess is never called; if several match, it is called once for each.
     */
    public void fetchPerTab(Activity context,String name, ApiCaller.OnSuccess<ArrayList<ChannelsModel>> onSuccess) throws Exception {
        Log.d("APITAG", "fetch per Started");
        Log.d("UPDATETAG", "fetch per Started in Channe;s");

        fetch(context,(arrayModels -> {
            // Loop to check which category channels tabs to refresh
            for (GridModel model : arrayModels) {
                if (model.getName().equalsIgnoreCase(name)) {
                    Log.d("APITAG", "fetch: "+model.getChannels());

                    ArrayList<GridModel> arrayModelsSet = new ArrayList<>();
                    arrayModelsSet.add(model);

                    dbHelper.saveSearchableChannels(arrayModelsSet);

                    onSuccess.success(model.getChannels());

                }
            }
        }));
    }

    /**
     * Hands the caller a GridModel per tab with its channels. Cached data is used when the
     * channels table has data and shallClearCache says false; otherwise the progress bar is shown
     * and a channels request is posted. Server failures fall back to fetchCachedChannels.
     */
    public void fetch(Activity context, ApiCaller.OnSuccess<ArrayList<GridModel>> onSuccess) throws Exception {
        Log.d(TAG, "fetch: Starting fetch operation");
        long startTime = System.currentTimeMillis();

        ApiCaller.shallClearCache(VolleySingleton.getmInstance(context), (shallClear) -> {
            if (dbHelper.hasCachedData("channels") && !shallClear) {
                Log.d("TABBSTAG", "fetch: Using cached data from database");

                try {
                    fetchCachedChannels(context, onSuccess);
                } catch (Exception e) {
                    Log.e("TABBSTAG", "Error fetching cached data: " + e.getMessage());
                    // The cache path never shows the progress bar, so it is only hidden here when
                    // reading the cache fails.
                    hideProgressBar(context);
                }
            } else {
                // Need to get fresh data from server
                Log.d("TABBSTAG", "fetch: Need to get fresh data from server");

                // The progress bar is shown on the UI thread before the request is queued, and
                // each failure branch below hides it.
                context.runOnUiThread(() -> {
                    ProgressBar progressBar = context.findViewById(R.id.indeterminateBar);
                    if (progressBar != null) {
                        progressBar.setIndeterminateTintList(ColorStateList.valueOf(
                                ContextCompat.getColor(context, R.color.blueViolet)));
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });

                JsonObjectRequest postRequest = new JsonObjectRequest(
                        Request.Method.POST,
                        Constants.channel,
                        Utils.getJsonBodyForApi("api-v2-channels"),
                        response -> {
                            try {
                                Log.d("TABBSTAG", "fetch: API response received in " + (System.currentTimeMillis() - startTime) + "ms");

                                // A missing flag makes getInt throw JSONException before "data" is
                                // read, so the response falls back to cached channels.
                                Stash.put(Constants.SHOW_CURRENT_LIVE_IN_NAV,response.getInt("live_event_status"));
                                Stash.put(Constants.SHOW_VOD_IN_NAV,response.getInt("vod_event_status"));

                                if(context instanceof MainActivity){
                                    // Unlike fetchCategories, the menu change is posted to the UI
                                    // thread here.
                                    context.runOnUiThread(() -> {
                                        if(Stash.getInt(Constants.SHOW_CURRENT_LIVE_IN_NAV, 1) == 0) {
                                            ((MainActivity)context).binding.navView.getMenu().findItem(R.id.nav_live_events).setVisible(false);
                                        }else{
                                            ((MainActivity)context).binding.navView.getMenu().findItem(R.id.nav_live_events).setVisible(true);
                                        }

                                        if(Stash.getInt(Constants.SHOW_VOD_IN_NAV, 1) == 0) {
                                            ((MainActivity)context).binding.navView.getMenu().findItem(R.id.nav_events).setVisible(false);
                                        }else{
                                            ((MainActivity)context).binding.navView.getMenu().findItem(R.id.nav_events).setVisible(true);
                                        }
                                    });

                                }

                                // "data" is an object whose keys are category names and whose
                                // values are arrays of channel objects.
                                JSONObject data = response.getJSONObject("data");
                                ArrayList<TabsModel> sortedTabs = dbHelper.getChannelTabs();

                                Log.d("TABBSTAG", "fetch(): tabsize=" + sortedTabs.size());

                                // With no saved tabs, categories are loaded first; the tabs handed
                                // to that callback are ignored, and the database is read again so
                                // that processChannelData sees the freshly saved tabs.
                                if (sortedTabs == null || sortedTabs.isEmpty()) {
                                    Log.e(TAG, "fetch: No tabs found in database, might need to run fetchCategories first");
                                    // Load the categories first, then process the channel data with them
                                    fetchCategories(context, (tabsSuccess) -> {
                                        try {
                                            processChannelData(context, data, dbHelper.getChannelTabs(), onSuccess);
                                        } catch (Exception ex) {
                                            Log.e(TAG, "Error processing channel data after fetching categories", ex);
                                        }
                                    });
                                } else {
                                    processChannelData(context, data, sortedTabs, onSuccess);
                                }

                            } catch (JSONException e) {
                                // Malformed JSON falls back to the tabs and channels already in
                                // the database, then hides the progress bar.
                                Log.e(TAG, "fetch: JSONException " + e.getMessage());
                                try {
                                    fetchCachedChannels(context, onSuccess);
                                } catch (Exception ex) {
                                    Log.e(TAG, "Error fetching cached channels", ex);
                                }
                                hideProgressBar(context);
                            } catch (Exception e) {
                                // Any other exception only hides the progress bar; onSuccess is
                                // not called on this path.
                                Log.e(TAG, "fetch: Exception " + e.getMessage());
                                hideProgressBar(context);
                            }
                        },
                        error -> {
                            Log.e(TAG, "fetch: Volley error: " + error.toString());
                            try {
                                fetchCachedChannels(context, onSuccess);
                            } catch (Exception e) {
                                Log.e(TAG, "Error fetching cached channels after network error", e);
                            }
                            hideProgressBar(context);
                        });

                // The timeout is 10000 ms per attempt, with Volley's default retry count and
                // backoff multiplier; setShouldCache lets Volley keep the response in its own HTTP
                // cache.
                postRequest.setShouldCache(true);
                postRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                VolleySingleton.getmInstance(context).getRequestQueue().add(postRequest);
            }
        });
    }

    // Process the data after getting it from the API
    private void processChannelData(Activity context, JSONObject data, ArrayList<TabsModel> sortedTabs,
                                    ApiCaller.OnSuccess<ArrayList<GridModel>> onSuccess) {
        // Turns the server's category-to-channels object into GridModels for the tabs already
        // saved, hands them to the caller, and then saves everything in the background. The result
        // follows the JSON key order, not the tab order.
        long startTime = System.currentTimeMillis();
        ArrayList<GridModel> channelsInTabs = new ArrayList<>();
        ArrayList<TabsModel> tabsToSave = new ArrayList<>();

        // Prepare batch save data
        ArrayList<JSONArray> jsonArraysToSave = new ArrayList<>();
        ArrayList<String> categoryNamesToSave = new ArrayList<>();

        try {
            // Process each category
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String cat = keys.next();
                // Each value must be an array; otherwise getJSONArray throws, and no result is
                // delivered from this data.
                JSONArray channels = data.getJSONArray(cat);

                // Store for batch save
                jsonArraysToSave.add(channels);
                // Every category is queued for the batch save, even one with no matching tab.
                categoryNamesToSave.add(cat);

                // Match this category with a tab in our sorted tabs
                for (TabsModel tab : sortedTabs) {
                    // The first saved tab whose name equals the key (ignoring case) wins; break
                    // stops looking, so a key yields at most one model.
                    if (tab.getName().equalsIgnoreCase(cat)) {
                        // Parse channels array to ArrayList<ChannelsModel>
                        ArrayList<ChannelsModel> channelList = parseChannelsArray(channels);

                        // Create a new GridModel with all the data
                        GridModel gridModel = createGridModel(
                                tab.getId(),
                                tab.getName(),
                                tab.getPriority(),
                                tab.getImage_url(),
                                channelList
                        );

                        channelsInTabs.add(gridModel);

                        // Keep JSON for tabs storage
                        tab.setObject(channels.toString());
                        tabsToSave.add(tab);
                        break;
                    }
                }
            }

            // Start UI with visible tabs immediately
            Log.d("BATCH_SAVE", "Collected " + jsonArraysToSave.size() + " categories for batch saving");

            // The callback is posted before the saves are queued, so code that reads the database
            // right after it may still see the old channels.
            context.runOnUiThread(() -> {
                onSuccess.success(channelsInTabs);
            });

            // Background save
            // 1. Batch save all channels at once
            backgroundExecutor.execute(() -> {
                try {
                    dbHelper.saveAllChannelsBatch(jsonArraysToSave, categoryNamesToSave);
                } catch (Exception e) {
                    Log.e(TAG, "Error in batch save", e);
                }
            });

            // 2. Save tab metadata to database and searchable channels in a single background operation
            backgroundExecutor.execute(() -> {
                try {
                    // Save tabs to database
                    dbHelper.saveChannelTabs(tabsToSave);

                    // Save for search
                    dbHelper.saveSearchableChannels(channelsInTabs);

                    Log.d(TAG, "Background tabs save complete");
                } catch (Exception e) {
                    Log.e(TAG, "Error saving tabs", e);
                }
            });

            Log.d(TAG, "processChannelData: Completed processing in " + (System.currentTimeMillis() - startTime) + "ms");

        } catch (Exception e) {
            Log.e(TAG, "Error processing channel data", e);
            // An exception while parsing means no partial list is delivered; the caller gets the
            // database contents instead.
            try {
                fetchCachedChannels(context, onSuccess);
            } catch (Exception ex) {
                Log.e(TAG, "Error fetching cached channels", ex);
            }
        }
    }

    // Parses a JSON array of channels into channel models
    private ArrayList<ChannelsModel> parseChannelsArray(JSONArray jsonArray) throws JSONException {
        // "_id" and "name" are required on each channel and link: getString throws JSONException,
        // and that aborts the whole array. Every other field is optional with a default, such as
        // an empty string, false or 0.
        ArrayList<ChannelsModel> channelsList = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject channelObj = jsonArray.getJSONObject(i);
            ChannelsModel channel = new ChannelsModel();

            // Direct field mapping
            channel.set_id(channelObj.getString("_id"));
            channel.setName(channelObj.getString("name"));
            channel.setCategory(channelObj.optString("category", ""));
            channel.setImage(channelObj.optString("image", ""));
            channel.setImageUrl(channelObj.optString("imageUrl", ""));
            channel.setHide(channelObj.optBoolean("hide", false));
            channel.setCountry(channelObj.optString("country", ""));
            channel.set__v(channelObj.optInt("__v",0));

            // Parse streaming links if present
            if (channelObj.has("streamingLinks")) {
                ArrayList<StreamLinksModel> links = new ArrayList<>();
                JSONArray linksArray = channelObj.getJSONArray("streamingLinks");

                for (int j = 0; j < linksArray.length(); j++) {
                    JSONObject linkObj = linksArray.getJSONObject(j);
                    StreamLinksModel link = new StreamLinksModel();

                    link.set_id(linkObj.getString("_id"));
                    link.setName(linkObj.getString("name"));
                    link.setToken(linkObj.optString("token", ""));
                    link.setPriority(linkObj.optInt("priority", 0));
                    link.setRequest_header(linkObj.optString("request_header", ""));
                    link.setPlayer_header(linkObj.optString("player_header", ""));
                    link.setUrl(linkObj.optString("url", ""));
                    link.setPlayer_compatibility(linkObj.optString("player_compatibility", ""));

                    links.add(link);
                }

                channel.setStreamingLinks(links);
            }

            channelsList.add(channel);
        }

        return channelsList;
    }

    /**
     * Rebuilds the result from stored data by going through fetchCategories, which itself posts to
     * the server when shallClearCache says true. Each returned model is paired with every saved
     * tab whose name matches it (ignoring case), using that tab's id, priority and image with the
     * model's channels. So a model matched by two saved tabs appears twice.
     */
    private void fetchCachedChannels(Activity context, ApiCaller.OnSuccess<ArrayList<GridModel>> onSuccess) throws Exception {

             Log.d("TABBSTAG", "fetchCachedChannels: fetching from cached channels");
             // This catch only covers exceptions thrown while starting fetchCategories; exceptions
             // inside the callback are not caught here.
             try {

                  fetchCategories(context, arrayModels -> {
                        ArrayList<TabsModel> savedTabs = dbHelper.getChannelTabs();
                        ArrayList<GridModel> channelsWithTabs = new ArrayList<>();

                        for (GridModel gridModel : arrayModels) {
                            ArrayList<ChannelsModel> tabChannels = gridModel.getChannels();
                            for (TabsModel savedTab : savedTabs) {
                                if (savedTab.getName().equalsIgnoreCase(gridModel.getName())) {

                                    GridModel cachedGridModel = createGridModel(
                                            savedTab.getId(),
                                            savedTab.getName(),
                                            savedTab.getPriority(),
                                            savedTab.getImage_url(),
                                            tabChannels
                                    );

                                    Log.d(TAG, "fetchCachedChannels: Created GridModel for " +
                                            cachedGridModel.getName() + " with " +
                                            (cachedGridModel.getChannels() != null ?
                                                    cachedGridModel.getChannels().size() : "null") +
                                            " channels");

                                    channelsWithTabs.add(cachedGridModel);
                                }
                            }
                        }

                        // Update UI on the main thread
                        context.runOnUiThread(() -> {

                            Log.d("APITAG", "fetchCachedChannels: success");

                            for (int i = 0; i < channelsWithTabs.size(); i++) {
                                Log.d("SORTEDTABSTAG", "fetchTabsOnly: name=" + channelsWithTabs.get(i).getName() + " p=" + channelsWithTabs.get(i).getPriority());
                            }
                            onSuccess.success(channelsWithTabs);
                        });
                    });

            } catch (Exception e) {
                Log.d("APITAG", "fetchCachedChannels: "+ e.getMessage());
                Log.e(TAG, "fetchCachedChannels: Error", e);
            }

    }

    // Helper method to hide progress bar
    private void hideProgressBar(Activity context ) {
        // A null context is ignored, and nothing is scheduled.
        if (context != null) {
            context.runOnUiThread(() -> {
                ProgressBar progressBar = context.findViewById(R.id.indeterminateBar);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

}
