/*
 * Shows channels grouped by country in a RecyclerView. A click on a channel opens a link chooser,
 * plays its only stream or shows a toast, and favourite toggles are written through the database
 * helper. onCreateView builds the view once, loads favourites and starts a background thread that
 * groups channelsList by country. The result is handed back on the UI thread. A rank map from the
 * parent, given through setCountriesMap, orders the groups: the grouping callback applies it if it
 * came first, otherwise setCountriesMap sorts at once. Every load or sort ends by building a fresh
 * adapter and hiding the loading bar.
 */
package com.lanlatia.tv.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.lanlatia.tv.Clicklistners;
import com.lanlatia.tv.DatabaseHelper;
import com.lanlatia.tv.adapters.CountriesWiseAdapter;
import com.lanlatia.tv.databinding.FragmentCommonBinding;
import com.lanlatia.tv.dialog.LinkDialog;
import com.lanlatia.tv.dialog.VideoPlayerDialog;
import com.lanlatia.tv.models.ChannelsModel;
import com.lanlatia.tv.models.CountriesChannelModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonFragment extends Fragment {

    FragmentCommonBinding binding;
    ArrayList<CountriesChannelModel> countriesChannel;
    ArrayList<ChannelsModel> channelsList;
    Context context;
    CountriesWiseAdapter adapter;
    private final String TAG = "CommonFragmentTAG";
    ArrayList<ChannelsModel> favrtList;

    /**
     * Obtained in onCreate and used by the click listener and onCreateView, so onCreate must run
     * before either.
     */
    private DatabaseHelper dbHelper;    ArrayList<String> newList = new ArrayList<>();
    /**
     * Set only at the end of onCreateView; together with a non-null countriesChannel it tells
     * setCountriesMap that it can sort straight away.
     */
    private boolean isViewCreated = false;
    /**
     * Maps a country name to its rank; countries missing from the map keep whatever id they
     * already had.
     */
    private Map<String, Integer> countriesMap;
    /**
     * The title is saved before the links are counted, so it is stored even when the channel has
     * no link. More than one link opens a chooser, none shows a toast, and exactly one plays link
     * 0 with its own token.
     */
    Clicklistners clicklistners = new Clicklistners() {
        @Override
        public void click(ChannelsModel model) {
            Log.d("BACKTAG", "click: model clicked backTag");
            //save current video title
            dbHelper.saveCurrentVideoTitle(model.getName());

            if (model.getStreamingLinks().size() > 1) {
                LinkDialog dialog = new LinkDialog(context, model);
                dialog.show();
            } else if (model.getStreamingLinks().size() == 0) {
                Toast.makeText(context, "No Streaming link found", Toast.LENGTH_SHORT).show();
            } else {
                new VideoPlayerDialog(context, model.getStreamingLinks().get(0), model, model.getStreamingLinks().get(0).getToken()).showStream();
            }

        }

        // Adds the channel to the stored favourites when isfvrt is true, and removes it otherwise.
        @Override
        public void favrouite(ChannelsModel model, boolean isfvrt) {
            if (isfvrt) {
                dbHelper.addFavoriteChannel(model);
            } else {
                dbHelper.removeFavoriteChannel(model);
            }
        }
    };
    /**
     * Passed unchanged to every adapter this fragment builds.
     */
    private int viewType;

    String title;

    public CommonFragment() {
    }
    public CommonFragment(String title) {
        this.title = title;
    }

    /**
     * Only this constructor sets channelsList, which the background grouping and getTabName read.
     */
    public CommonFragment(ArrayList<ChannelsModel> channels, int viewType) {
        channelsList = channels;
        this.viewType = viewType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = DatabaseHelper.getInstance();

    }

    // Method to receive country map from parent fragment
    public void setCountriesMap(Map<String, Integer> countriesMap) {
        Log.d("COUNTRYTAG", "setCountriesMap: received map with " +
              (countriesMap != null ? countriesMap.size() : 0) + " countries");

        // A null map is stored as is; applyCountrySort then returns at its first check without
        // sorting.
        this.countriesMap = countriesMap;

        // If view is already created, perform sorting immediately, also when the list is shown
        if (isViewCreated && countriesChannel != null) {
            Log.d("COUNTRYTAG", "setCountriesMap: sorting");
            applyCountrySort();
        }
    }

    /**
     * Follows the same path as setCountriesMap, including the deferred sort.
     */
    public void updateCountrySortOrder(Map<String, Integer> countriesMap) {
        setCountriesMap(countriesMap);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the fragment's view is recreated, the existing binding and adapter are reused, so the
        // grouping thread is not started again.
        if (binding != null) {
            return binding.getRoot();
        }

        binding = FragmentCommonBinding.inflate(inflater, container, false);
        View view = binding.getRoot();
        context = view.getContext();

        // Show loading indicator
        binding.indeterminateBar.setVisibility(View.VISIBLE);

        // Set up RecyclerView basics
        binding.recycler.setHasFixedSize(false);
        binding.recycler.setLayoutManager(new LinearLayoutManager(context));

        // Load favorites
        favrtList = dbHelper.getFavoriteChannels();
        // A null favourites result becomes an empty list so the list is never null.
        if (favrtList == null) {
            favrtList = new ArrayList<>();
        }

        // Process channels in background
        processChannelsInBackground();

        // The grouping result is posted to the UI thread, so it cannot run before this method
        // returns. The flag is therefore already true when countriesChannel is set.
        isViewCreated = true;
        return view;
    }

    private void processChannelsInBackground() {
        // Grouping happens off the UI thread; the view is touched only through runOnUiThread.
        new Thread(() -> {
            try {
                ArrayList<CountriesChannelModel> processedChannels = new ArrayList<>();
                Map<String, List<ChannelsModel>> countryGroups = new HashMap<>();

                // Group channels by country
                for (ChannelsModel channel : channelsList) {
                    String country = channel.getCountry();
                    // Each country gets one list, in input order: A(US), B(UK), C(US) gives US:[A,
                    // C] and UK:[B]. The groups then come out in HashMap order until they are
                    // sorted.
                    if (!countryGroups.containsKey(country)) {
                        countryGroups.put(country, new ArrayList<>());
                    }
                    countryGroups.get(country).add(channel);
                }

                // Convert groups to list
                for (Map.Entry<String, List<ChannelsModel>> entry : countryGroups.entrySet()) {
                    CountriesChannelModel model = new CountriesChannelModel(entry.getKey(), entry.getValue());
                    processedChannels.add(model);
                }

                // Prepare UI updates
                if (getActivity() != null && isAdded()) {
                    getActivity().runOnUiThread(() -> {
                        // Assigned on the UI thread, the same thread that setCountriesMap and
                        // applyCountrySort use, so both see one list.
                        countriesChannel = processedChannels;

                        // With no map yet, the groups are shown unsorted; a later setCountriesMap
                        // sorts them and rebuilds the adapter.
                        if (this.countriesMap != null) {
                            applyCountrySort();
                        } else {
                            setupAdapter();
                        }
                    });
                }

            } catch (Exception e) {
                Log.e(TAG, "Error processing channels", e);
                // On failure only the loading bar is hidden; countriesChannel stays null, so later
                // rank maps do not sort anything.
                if (getActivity() != null && isAdded()) {
                    getActivity().runOnUiThread(() -> binding.indeterminateBar.setVisibility(View.GONE));
                }
            }
        }).start();
    }

    private void setupAdapter() {
        if (binding != null && isAdded()) {
            // Each call builds a new adapter over the current list.
            adapter = new CountriesWiseAdapter(context, countriesChannel, clicklistners, viewType);
            binding.recycler.setAdapter(adapter);
            binding.indeterminateBar.setVisibility(View.GONE);
        }
    }

    private void applyCountrySort() {
        // The timing and start log run before the guard below, so a START line appears even when
        // nothing is sorted.
        long startTime = System.currentTimeMillis();
        Log.d("COUNTRY_PERF", "Tab '" + getTabName() + "': Country sort START");

        if (countriesMap == null || countriesChannel == null || !isAdded()) {
            return;
        }

        try {
            // Assign indexes to countries based on the received ranking
            for (CountriesChannelModel country : countriesChannel) {
                // The lookup is by country name. Example: with map {UK=1, US=2}, UK gets id 1 and
                // US gets id 2, and the sort puts UK first.
                Integer rank = countriesMap.get(country.getName());
                if (rank != null) {
                    country.setId(rank);
                }
            }

            // Sort countries by their assigned rank
            Collections.sort(countriesChannel, new Comparator<CountriesChannelModel>() {
                @Override
                public int compare(CountriesChannelModel country1, CountriesChannelModel country2) {
                    // Integer.compare gives the order without subtracting ids, so large or
                    // negative ids cannot overflow.
                    return Integer.compare(country1.getId(), country2.getId());
                }
            });

            // Update adapter
            setupAdapter();

            // Log completion time
            long sortTime = System.currentTimeMillis();
            Log.d("COUNTRY_PERF", "Tab '" + getTabName() + "': Country sort completed in " + (sortTime - startTime) + "ms with "
                  + countriesChannel.size() + " countries");

        } catch (Exception e) {
            Log.e("COUNTRY_PERF", "Country sort error for tab: " + getTabName(), e);
        }
    }

    /**
     * Used only for log lines: the category of the first channel, or "Unknown" when the list is
     * null or empty.
     */
    private String getTabName() {
        if (channelsList != null && !channelsList.isEmpty()) {
            return channelsList.get(0).getCategory();
        }
        return "Unknown";
    }

    @Override
    public void onResume() {
        Log.d("BACKTAG", "onResume: Common Fragement");
        super.onResume();
    }

    private void getSorting() {
        Log.d(TAG, "run: APP Flow: GetSorting: CommonFragment - Using parent fragment data");

        // Without a map, the loading bar is shown and stays until a map arrives and the sort
        // rebuilds the adapter.
        if (countriesMap == null) {
            // No country map yet, show loading state
            binding.indeterminateBar.setVisibility(View.VISIBLE);
        } else {
            // Use existing data from parent fragment
            applyCountrySort();
        }
    }

    /**
     * Recomputes grid span counts from the current screen with a 150 width argument, then rebinds
     * every row so row layouts match the new width.
     */
    public void updateColumnCount() {
        Log.d("ORIENTTAG", "updateColumnCount called for fragment: " + this.toString());

        // Only update if binding exists and is initialized
        if (binding != null && binding.recycler != null) {
            // Update nested RecyclerViews among the children
            for (int i = 0; i < binding.recycler.getChildCount(); i++) {
                View childView = binding.recycler.getChildAt(i);
                // Only item views that are themselves RecyclerViews with a GridLayoutManager are
                // updated; views nested deeper inside an item are not reached.
                if (childView instanceof androidx.recyclerview.widget.RecyclerView) {
                    androidx.recyclerview.widget.RecyclerView recycler = (androidx.recyclerview.widget.RecyclerView) childView;
                    if (recycler.getLayoutManager() instanceof androidx.recyclerview.widget.GridLayoutManager) {
                        int columnCount = CountriesWiseAdapter.calculateNoOfColumns(requireContext(), 150);
                        ((androidx.recyclerview.widget.GridLayoutManager) recycler.getLayoutManager()).setSpanCount(columnCount);
                        recycler.requestLayout();
                    }
                }
            }

            // Also update binding.recycler if it's a GridLayoutManager
            if (binding.recycler.getLayoutManager() instanceof androidx.recyclerview.widget.GridLayoutManager) {
                int columnCount = CountriesWiseAdapter.calculateNoOfColumns(requireContext(), 150);
                ((androidx.recyclerview.widget.GridLayoutManager) binding.recycler.getLayoutManager()).setSpanCount(columnCount);
                binding.recycler.requestLayout();
            }

            // Also update the adapter
            if (binding.recycler.getAdapter() != null) {
                // Rebinds all rows so adapter-built grids pick up the new column count.
                binding.recycler.getAdapter().notifyDataSetChanged();
            }
        }
        Log.d("ORIENTTAG", "updateColumnCount completed");
    }

    public void refreshAdapter() {
        Log.d("BACKTAG", "refreshAdapter: Common Fragment notifydatasetchanged");
        // Does nothing until the first adapter has been built by setupAdapter.
        if (adapter != null) {
            adapter.refreshFavoriteStatus();
        }
    }
}
