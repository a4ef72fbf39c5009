/*
 * Shows all channels as swipeable tabs, with one CommonFragment page per GridModel tab. On each
 * resume a new thread first loads countries into nvm.countriesMap, either from the DatabaseHelper
 * cache or by a Volley POST whose reply is also saved to the database. It then asks
 * nvm.fetchTabsWithChannels for tabs, which return through setTabs. setTabs builds a
 * ViewPagerAdapter on the UI thread, stores it in nvm.adapter, wires the TabLayout and counts each
 * tab selection in AdvertisementActivity.counter. Because the country request is asynchronous, the
 * tabs may be built first; processCountriesResponse then pushes the finished map into the pages
 * that already exist.
 */
package com.lanlatia.tv.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lanlatia.tv.Constants;
import com.lanlatia.tv.DatabaseHelper;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.Utils;
import com.lanlatia.tv.VolleySingleton;
import com.lanlatia.tv.activities.MainActivity;
import com.lanlatia.tv.base.AdvertisementActivity;
import com.lanlatia.tv.base.NetworkViewModel;
import com.lanlatia.tv.databinding.FragmentAllChannelsBinding;
import com.lanlatia.tv.models.GridModel;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllChannelsTabedFragment extends Fragment {

    private NetworkViewModel nvm;
    private final String TAG = "all-tabbed-frag";
    FragmentAllChannelsBinding binding;
    Activity activity;
    Context context;
    /**
     * Holds the string form of the last list turned into tabs; setTabs skips any list whose string
     * matches it.
     */
    private String alreadyInView = null;

    private DatabaseHelper dbHelper;

    // Flag to track if countries data is already loaded
    private boolean countriesDataLoaded = false;

    // Executor for background work
    private final Executor backgroundExecutor = Executors.newFixedThreadPool(2);

    private boolean freshDataAvailable = false;
    private ArrayList<GridModel> freshDataCache = null;


    /**
     * Set once fetchTabsWithChannels has returned, so later resumes reuse the tabs instead of
     * fetching them again.
     */
    private boolean dataAlreadyLoaded = false;

    public AllChannelsTabedFragment() {
    }

    public AllChannelsTabedFragment(NetworkViewModel nvm) {
        this.nvm = nvm;
        // The map is created here so it exists before any country data. Later loads clear and
        // refill this same object, so every holder of the reference sees the new entries.
        if (nvm.countriesMap == null) nvm.countriesMap = new HashMap<>();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A second onCreateView on the same instance returns the existing view, so tabs built
        // earlier are kept rather than inflated afresh.
        if (binding != null) {
            return binding.getRoot();
        }

        binding = FragmentAllChannelsBinding.inflate(inflater, container, false);
        View view = binding.getRoot();
        context = view.getContext();
        dbHelper = DatabaseHelper.getInstance();

        // Show progress bar by default while tabs load
        Log.d(TAG, "onCreateView: ");
        // Stays visible until setTabs hides it, whether it succeeds, skips or fails.
        binding.indeterminateBar.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void onViewCreated(View v, Bundle state) {
        super.onViewCreated(v, state);


        activity = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();


        activity = getActivity();
        if (activity == null) return;

        // Set the listener once
        nvm.onAllTabsWithChannelsUpdate = this::setTabs;

        // Use cached or fetch data on background thread
        new Thread(() -> {
            // Countries are requested first, but a server request only enqueues, so the tab fetch
            // below can finish before the map is filled; setTabs and processCountriesResponse both
            // handle either order.
            if (!countriesDataLoaded)
                fetchCountriesData();

            if (!dataAlreadyLoaded) {
                nvm.fetchTabsWithChannels(activity);
                dataAlreadyLoaded = true;
            }
        }).start();

    }


    private void fetchCountriesData() {
        if (activity == null) return;

        // When the database reports cached countries, no network call is made on this path.
        if (DatabaseHelper.getInstance().hasCachedData("countries")) {
            // Use cached countries data
            Log.d(TAG, "fetchCountriesData: process from cache");
            processCountriesCache();
        } else {
            // Fetch from server
            Log.d(TAG, "fetchCountriesData: empty db");
            fetchCountriesFromServer();
        }
    }

    /**
     * Refresh countries data in background
     */
    private void refreshCountriesData() {
        // Enqueues the same server request from a pool thread; the reply is handled exactly as in
        // fetchCountriesFromServer.
        backgroundExecutor.execute(this::fetchCountriesFromServer);
    }

    private void fetchCountriesFromServer() {
        if (activity == null) return; // Safety check

        JsonObjectRequest countriesRequest = new JsonObjectRequest(
                Request.Method.POST,
                Constants.countries,
                Utils.getJsonBodyForApi("api-v2-channelcountry"),
                response -> {
                    try {

                        Log.d(TAG, "fetchCountriesFromServer: apicall");
                        // The reply's data array holds objects with name and id fields, which
                        // processCountriesResponse reads.
                        JSONArray countriesData = response.getJSONArray("data");
                        // Save data to DB on background thread
                        backgroundExecutor.execute(() -> {
                            // Save to DB
                            try {
                                // The write runs on the pool and is not awaited, so the map is
                                // built from the reply even if saving fails.
                                dbHelper.saveCountries(countriesData);
                            } catch (Exception e) {
                                Log.e(TAG, "Error saving countries to DB", e);
                            }
                        });
                        // Records the time of this successful fetch in milliseconds.
                        Stash.put("countries_api_time", Calendar.getInstance().getTimeInMillis());
                        // Process countries data on UI thread
                        if (activity != null) {
                            activity.runOnUiThread(() -> processCountriesResponse(countriesData));
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing countries data", e);
                    }
                },
                error -> {
                    Log.e(TAG, "Error fetching countries: " + error.toString());
                    // Use cache as fallback
                    if (dbHelper.hasCachedData("countries")) {
                        processCountriesCache();
                    }
                }
        );

        // The timeout starts at 15 s and grows by 1.5 times itself on each of the 2 retries: 15 s,
        // then 37.5 s, then 93.75 s.
        countriesRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 2, 1.5f));

        try {
            // If enqueuing throws, the cache is the only fallback.
            VolleySingleton.getmInstance(activity).getRequestQueue().add(countriesRequest);
        } catch (Exception e) {
            Log.e(TAG, "Error adding request to queue", e);
            if (dbHelper.hasCachedData("countries")) {
                processCountriesCache();
            }
        }
    }

    private void processCountriesCache() {
        try {
            // If reading the database or posting to the UI thread throws, this falls back to the
            // server. With no activity, posting throws and the server fallback is skipped too.
            JSONArray countriesData = dbHelper.getCountriesAsJsonArray();
            // The map and the pages are used on the UI thread, as on the server path.
            activity.runOnUiThread(() -> processCountriesResponse(countriesData));
        } catch (Exception e) {
            Log.e(TAG, "Error processing cached countries data", e);
            // Try fetching from server as fallback
            if (activity != null) {
                Log.d(TAG, "processCountriesCache: fetch countries from server");
                fetchCountriesFromServer();
            }
        }
    }

    private void processCountriesResponse(JSONArray response) {

        try {
            if (nvm.countriesMap == null) {
                nvm.countriesMap = new HashMap<>();
            } else {
                nvm.countriesMap.clear();
            }

            // Names map to ids, and with a repeated name the last entry wins. A missing name or id
            // throws JSONException, which leaves the map partly filled and the loaded flag false.
            for (int i = 0; i < response.length(); i++) {
                JSONObject country = response.getJSONObject(i);
                nvm.countriesMap.put(country.getString("name"), country.getInt("id"));
            }

            // Mark data as loaded
            countriesDataLoaded = true;

            // Notify listener if needed
            if (nvm.onCountriesLoaded != null) {
                // Runs on the UI thread, after the map is complete.
                nvm.onCountriesLoaded.run();
            }
            // Pages are updated only once an adapter is attached to the pager. The pages it holds
            // are this fragment's children while it is added; getItem would build new ones.
            if (isAdded() && nvm.adapter != null && binding.viewpager.getAdapter() != null) {
                for (Fragment fragment : getChildFragmentManager().getFragments()) {
                    if (fragment instanceof CommonFragment) {
                        ((CommonFragment) fragment).updateCountrySortOrder(nvm.countriesMap);
                    }
                }

            }
        } catch (JSONException e) {
            Log.e(TAG, "Error processing countries response", e);
        }
    }

    private void setTabs(ArrayList<GridModel> list) {
        // Every view change past the checks below is posted to the UI thread.
        Log.d(TAG, "setTabs: list size = " + (list != null ? list.size() : "null"));

        // Early validation
        if (!isVisible() || list == null || list.isEmpty()) {
            // Always hide the progress bar if we can't set up tabs
            if (binding != null) binding.indeterminateBar.setVisibility(View.GONE);
            return;
        }

        // An identical list (same toString) means the tabs on screen are current, so only the
        // progress bar is hidden.
        if (alreadyInView != null && alreadyInView.equals(list.toString())) {
            if (binding != null) {
                binding.indeterminateBar.setVisibility(View.GONE);
            }
            return;
        }

        // Store the list string for comparison later
        alreadyInView = list.toString();

        // Always update UI on UI thread
        if (activity != null) {
            activity.runOnUiThread(() -> {
                try {
                    // Visibility is checked again because it can change between posting and
                    // running.
                    if (!isVisible()) {
                        // No tabs were built, so the same list must not be skipped next time.
                        alreadyInView = null;
                        if (binding != null) binding.indeterminateBar.setVisibility(View.GONE);
                        return;
                    }

                    // Clear existing adapter if needed
                    if (nvm.adapter != null && binding.viewpager.getAdapter() != null) {
                        binding.viewpager.setAdapter(null);
                    }

                    // Create new adapter
                    nvm.adapter = new ViewPagerAdapter(
                            getChildFragmentManager(),
                            nvm.countriesMap,
                            countriesDataLoaded  // Pass the flag about countries data loading
                    );

                    // Add all fragments to adapter
                    for (GridModel tab : list) {
                        // Every tab is added before setAdapter, so the pager reads the full count
                        // on attach; tabs added afterwards would need notifyDataSetChanged.
                        nvm.adapter.addFrag(tab, tab.getName());
                    }

                    // Set adapter and configure tabs
                    binding.viewpager.setAdapter(nvm.adapter);
                    // Keeps up to 10 pages on each side of the current one alive, so they stay
                    // child fragments that the country and orientation updates can reach.
                    binding.viewpager.setOffscreenPageLimit(10);
                    // Drops the previous build's listeners, so one selection counts once.
                    binding.tablayout.clearOnTabSelectedListeners();
                    // Tab titles come from getPageTitle, so the tab order follows the list order.
                    binding.tablayout.setupWithViewPager(binding.viewpager);
                    binding.tablayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {

                            // Each new selection adds one to the shared counter; reselecting the
                            // current tab does not count.
                            AdvertisementActivity.counter.setValue(c -> c + 1);

                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {

                        }

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {

                        }
                    });

                    // Hide progress bar AFTER view is set up
                    binding.indeterminateBar.setVisibility(View.GONE);
                    // Only a MainActivity host is told that loading finished, at 100.
                    if (activity instanceof MainActivity){
                        ((MainActivity) activity).updateLoadingProgress(100);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Error updating UI in setTabs", e);
                    if (binding != null) binding.indeterminateBar.setVisibility(View.GONE);
                }
            });
        }
    }


    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    /**
     * Wraps the iterator as an Iterable that hands back the same iterator each time, so it can be
     * looped over only once.
     */
    private <T> Iterable<T> iterate(final Iterator<T> i) {
        return () -> i;
    }



    public void onOrientationChanged() {
        Log.d("ORIENTTAG", "onOrientationChanged: ALLCHANNELS TABBED FRAG ");

        // Capture the current time before the operation
        long startTime = System.currentTimeMillis();

        // Asks each child CommonFragment that is added and visible to recompute its column count,
        // then lays out the pager again. It does nothing until an adapter has been built.
        if (binding != null && binding.viewpager != null && nvm != null && nvm.adapter != null) {
            Log.d("ORIENTTAG", "onOrientationChanged: not null");
            androidx.fragment.app.FragmentManager fragmentManager = getChildFragmentManager();
            List<Fragment> fragments = fragmentManager.getFragments();

            Log.d("ORIENTTAG", "Found " + fragments.size() + " attached fragments");

            // Update only the attached CommonFragments
            for (int i = 0; i < fragments.size(); i++) {
                Fragment fragment = fragments.get(i);
                Log.d("ORIENTTAG", "Fragment " + i + " added=" + fragment.isAdded() +
                        " visible=" + fragment.isVisible() +
                        " resumed=" + fragment.isResumed());

                // Check if fragment is actually attached and visible
                if (fragment instanceof CommonFragment && fragment.isAdded() && fragment.isVisible()) {
                    CommonFragment commonFragment = (CommonFragment) fragment;
                    Log.d("ORIENTTAG", "Updating ATTACHED CommonFragment " + i);
                    commonFragment.updateColumnCount();
                } else {
                    Log.d("ORIENTTAG", "Skipping fragment " + i + " - not attached/visible");
                }
            }

            // Force layout refresh for visible fragments only
            binding.viewpager.requestLayout();

            long endTime = System.currentTimeMillis();
            long duration = endTime - startTime;

            Log.d("ORIENTTTAG", "onOrientationChanged execution time: " + duration + " ms");
            Log.d("ORIENTTAG", "Orientation change completed for attached fragments");
        }
    }

    /**
     * Custom ViewPager adapter to handle tabs
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Tab data and titles live in two parallel lists that addFrag fills together, so index i
         * in both describes tab i.
         */
        private final List<GridModel> mDataList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();
        private final Map<String, Integer> countriesMap;
        private final boolean countriesDataLoaded;

        public ViewPagerAdapter(
                FragmentManager fm,
                Map<String, Integer> countriesMap,
                boolean countriesDataLoaded) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);  // Only the current fragment is resumed
            this.countriesMap = countriesMap;
            this.countriesDataLoaded = countriesDataLoaded;
        }

        @Override
        public Fragment getItem(int position) {
            GridModel data = mDataList.get(position);
            // Makes a new CommonFragment on each call; the pager calls this only for positions
            // that have no saved page.
            CommonFragment frag = new CommonFragment(data.filterChannelsByName(null), 0);

            // If countries are loaded, set them directly on the fragment
            if (countriesDataLoaded && countriesMap != null) {
                frag.setCountriesMap(countriesMap);
            }

            return frag;
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        public void addFrag(GridModel data, String title) {
            mDataList.add(data);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        public void clear() {
            mDataList.clear();
            mFragmentTitleList.clear();
            // Empties both lists and tells the pager that the count changed.
            notifyDataSetChanged();
        }
    }

}
