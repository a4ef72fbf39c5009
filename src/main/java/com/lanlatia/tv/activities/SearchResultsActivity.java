/*
 * Lists the channels whose names match a search query, either across all saved tabs or inside one
 * category. onCreate reads the query and an optional category id and name from the intent. With a
 * category id, it fetches that category's channels through ApiCaller and groups the matches into
 * sections by country, sorted by name. Otherwise it sets performSearch as the NetworkViewModel's
 * tabs callback before starting the fetch, and the view model builds the sections. Both paths pass
 * the sections to a SearchResultsAdapter on a grid where headers span a full row; tapping a
 * channel opens the link chooser or the player, depending on how many links it has.
 */
package com.lanlatia.tv.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;

import com.lanlatia.tv.Clicklistners;
import com.lanlatia.tv.R;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.adapters.CountriesWiseAdapter;
import com.lanlatia.tv.adapters.SearchResultsAdapter;
import com.lanlatia.tv.base.AdvertisementActivity;
import com.lanlatia.tv.base.NetworkViewModel;
import com.lanlatia.tv.databinding.ActivitySearchResultsBinding;
import com.lanlatia.tv.dialog.LinkDialog;
import com.lanlatia.tv.dialog.VideoPlayerDialog;
import com.lanlatia.tv.models.ChannelsModel;
import com.lanlatia.tv.models.SearchResultSection;
import com.lanlatia.tv.models.StreamLinksModel;
import com.lanlatia.tv.network.ApiCaller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SearchResultsActivity extends AdvertisementActivity {
    String TAG = "SearchResultsActivityTAG";
    private ActivitySearchResultsBinding binding;
    private NetworkViewModel nvm;
    private SearchResultsAdapter adapter;
    private String searchQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySearchResultsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Log.d(TAG, "onCreate: "+Stash.getBoolean("legacy_view",true));
        // legacy_view defaults to true here, so the black background applies only when the flag is
        // stored as false.
        if (!Stash.getBoolean("legacy_view",true)){
            binding.lytRoot.setBackgroundColor(getResources().getColor(R.color.black));
        }
        searchQuery = getIntent().getStringExtra("search_query");
        // -1 marks a missing category id and selects the global search branch.
        int categoryId = getIntent().getIntExtra("category_id", -1);
        String categoryName = getIntent().getStringExtra("category_name");
        nvm = new ViewModelProvider(this).get(NetworkViewModel.class);

        setupRecyclerView();

        if (categoryId != -1) {
            // This is a category-specific search
            try {
                // A missing category name makes toUpperCase throw, and the catch turns that, like
                // any failure starting the fetch, into a toast.
                getSupportActionBar().setTitle("Search: '" + searchQuery + "' in " + categoryName.toUpperCase());
                performCategorySearch(categoryId, categoryName);
            }catch (Exception e){
                Log.e(TAG, "onCreate: Error performing category search", e );
                Toast.makeText(this, "Error performing search", Toast.LENGTH_SHORT).show();
            }
        } else {
            // This is a global search
            getSupportActionBar().setTitle("Search: '" + searchQuery + "'");
            // The callback is assigned before the fetch starts, so it is already in place when the
            // tabs arrive.
            nvm.onAllTabsWithChannelsUpdate = tabs -> performSearch();
            nvm.fetchTabsWithChannels(this);
        }
    }

    private void setupRecyclerView() {
        // The trailing argument passes 1 to the adapter when legacy_view is false and 0 otherwise.
        adapter = new SearchResultsAdapter(this, new Clicklistners() {
            @Override
            public void click(ChannelsModel channelsModel) {
                Stash.put("VIDEO_TITLE", channelsModel.getName());
                // More than one link opens the chooser; none shows a toast; exactly one is played
                // directly with that link's token.
                if (channelsModel.getStreamingLinks().size() > 1) {
                    new LinkDialog(SearchResultsActivity.this, channelsModel).show();
                } else if (channelsModel.getStreamingLinks().size() == 0) {
                    Toast.makeText(SearchResultsActivity.this, "No Streaming link found", Toast.LENGTH_SHORT).show();
                } else {
                    new VideoPlayerDialog(SearchResultsActivity.this, channelsModel.getStreamingLinks().get(0), channelsModel, channelsModel.getStreamingLinks().get(0).getToken()).showStream();
                }
            }

            @Override
            public void favrouite(ChannelsModel channel, boolean isFavourite) {
            }
        },!Stash.getBoolean("legacy_view",true)?1:0);

        // With, for example, 4 columns, a header takes span 4 and each channel span 1, giving four
        // channels per row under each header.
        int noOfColumns = CountriesWiseAdapter.calculateNoOfColumns(this, 150f);
        GridLayoutManager layoutManager = new GridLayoutManager(this, noOfColumns);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Section headers span the full row
                return (adapter.getItemViewType(position) == SearchResultsAdapter.TYPE_HEADER) ? noOfColumns : 1;
            }
        });

        binding.recyclerView.setLayoutManager(layoutManager);
        binding.recyclerView.setAdapter(adapter);
    }

    private void performSearch() {
        // This runs from the tabs callback, so the tabs have arrived; with none, or only hidden
        // ones, the search below still runs and shows its result.
        if (nvm.getAllTabsWithChannels() == null) {
            binding.indeterminateBar.setVisibility(View.VISIBLE);
            return;
        }

        ArrayList<SearchResultSection> resultSections = nvm.searchAllSavedChannels(searchQuery);

        // runOnUiThread keeps the view changes on the main thread, whichever thread delivered the
        // tabs.
        runOnUiThread(() -> {
            binding.indeterminateBar.setVisibility(View.GONE);
            if (resultSections.isEmpty()) {
                binding.noResults.setVisibility(View.VISIBLE);
                binding.recyclerView.setVisibility(View.GONE);
            } else {
                binding.noResults.setVisibility(View.GONE);
                binding.recyclerView.setVisibility(View.VISIBLE);
                adapter.setResults(resultSections);
            }
        });
    }

    /**
     * Matches are case-insensitive substrings of the channel name; a query of "news" matches
     * "World NEWS 24".
     */
    private void performCategorySearch(int categoryId, String categoryName) throws Exception {
        binding.indeterminateBar.setVisibility(View.VISIBLE);
        ApiCaller.instance.getChannelCalls().fetchPerTab(this, categoryName,categoryResult -> {
            ArrayList<SearchResultSection> sections = new ArrayList<>();
            Map<String, ArrayList<ChannelsModel>> groupedChannels = new HashMap<>();
            for (ChannelsModel channel : categoryResult) {
                if (channel.getName().toLowerCase().contains(searchQuery.toLowerCase())) {
                    String country = channel.getCountry();
                    if (!groupedChannels.containsKey(country)) {
                        groupedChannels.put(country, new ArrayList<>());
                    }
                    groupedChannels.get(country).add(channel);
                }
            }

            // Grouping runs inside the fetch callback, and only the view changes are moved to the
            // main thread.
            runOnUiThread(() -> {
                if (groupedChannels.isEmpty()) {
                    binding.noResults.setVisibility(View.VISIBLE);
                    binding.recyclerView.setVisibility(View.GONE);
                    binding.noResults.setTextColor(getResources().getColor(R.color.white));
                } else {
                    binding.noResults.setVisibility(View.GONE);
                    binding.recyclerView.setVisibility(View.VISIBLE);
                    ArrayList<SearchResultSection> countrySections = new ArrayList<>();
                    for (Map.Entry<String, ArrayList<ChannelsModel>> entry : groupedChannels.entrySet()) {
                        countrySections.add(new SearchResultSection(entry.getKey(), entry.getValue()));
                    }
                    // HashMap iteration has no fixed order, so sections are sorted by their
                    // country key to keep the list stable.
                    Collections.sort(countrySections, (s1, s2) -> s1.getTabName().compareTo(s2.getTabName()));
                    adapter.setResults(countrySections);
                }
                // The spinner is hidden after either branch, so empty and non-empty results both
                // end the loading state.
                binding.indeterminateBar.setVisibility(View.GONE);
            });
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * The lookup is replaced, not just the span count, because the old lookup captured the old
     * column count and would size headers to the previous width.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (binding != null && binding.recyclerView != null) {
            final int noOfColumns = CountriesWiseAdapter.calculateNoOfColumns(this, 150f);
            if (binding.recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                GridLayoutManager layoutManager = (GridLayoutManager) binding.recyclerView.getLayoutManager();
                layoutManager.setSpanCount(noOfColumns);
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return (adapter.getItemViewType(position) == SearchResultsAdapter.TYPE_HEADER) ? noOfColumns : 1;
                    }
                });
                // Forces a new layout pass so the changed span count takes effect at once.
                binding.recyclerView.requestLayout();
            }
        }
    }
}
