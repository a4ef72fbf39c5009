/*
 * Shows the user's favourite channels as a grid, first from the local database and then from
 * network data. onResume loads the stored favourites on a worker thread and, after 300 ms,
 * registers processChannelData as the view model's update callback and starts
 * fetchTabsWithChannels on a background thread. processChannelData flattens every tab's channels
 * into apiChannelsList and then calls fetchEvents, which fetches events and categories and parses
 * the matching events' JSON into apiEventsList. validateFavorites compares the stored favourites
 * with those two lists. The static activeInstance, set while the fragment is resumed, lets other
 * code call notifyItemRemoved to drop a tile.
 */
package com.lanlatia.tv.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;

import com.lanlatia.tv.Clicklistners;
import com.lanlatia.tv.DatabaseHelper;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.activities.MainActivity;
import com.lanlatia.tv.adapters.ChannelsAdapter;
import com.lanlatia.tv.base.NetworkViewModel;
import com.lanlatia.tv.databinding.FragmentFavouritesBinding;
import com.lanlatia.tv.dialog.LinkDialog;
import com.lanlatia.tv.dialog.VideoPlayerDialog;
import com.lanlatia.tv.models.ChannelsModel;
import com.lanlatia.tv.models.GridModel;
import com.lanlatia.tv.models.StreamLinksModel;
import com.lanlatia.tv.models.TabsModel;
import com.lanlatia.tv.network.ApiCaller;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouritesFragment extends Fragment {
    private static final String TAG = "FavouritesFragmentTAG";
    /**
     * The fragment that is currently resumed. onPause clears it only if it still points to itself,
     * so a newer instance that has already resumed is not unset by an older one pausing.
     */
    private static FavouritesFragment activeInstance = null;
    FragmentFavouritesBinding binding;
    Context context;
    ChannelsAdapter adapter;
    /**
     * Backs the adapter and is changed in place (clear, addAll, remove), so the adapter sees the
     * same list and only needs notify calls.
     */
    ArrayList<ChannelsModel> channelsList = new ArrayList<>();
    /**
     * Result of the latest database read; it is replaced on each load rather than changed in
     * place.
     */
    ArrayList<ChannelsModel> favrtList = new ArrayList<>();
    /**
     * Signature "Tabs:N_Channels:M" of the last network update that was processed. It is reset to
     * null whenever a favourite is toggled.
     */
    private String alreadyInView = null;
    /**
     * Filled by processChannelData and fetchEvents; validateFavorites matches stored favourites
     * against these two lists.
     */
    private ArrayList<ChannelsModel> apiChannelsList = new ArrayList<>();
    private ArrayList<ChannelsModel> apiEventsList = new ArrayList<>();
    private boolean isChannelsLoaded = false;
    private boolean isEventsLoaded = false;

    private NetworkViewModel nvm;

    public FavouritesFragment() {
    }

    /**
     * When the no-argument constructor is used, nvm stays null and onResume looks it up from
     * MainActivity instead.
     */
    public FavouritesFragment(NetworkViewModel networkViewModel) {
        this.nvm = networkViewModel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        binding = FragmentFavouritesBinding.inflate(inflater, container, false);
        View view = binding.getRoot();
        // Toasts and the column calculation use this context, so they depend on onCreateView
        // having run.
        context = view.getContext();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        activeInstance = this;

        // Immediately load cached favorites to show them
        loadCachedFavorites();

        // Fetch tabs with channels after a short delay
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Runs on the main looper 300 ms after resume. If the fragment has been detached by
            // then, requireActivity throws and the outer catch only logs it.
            try {
                FragmentActivity activity = requireActivity();

                // Set up the nvm
                if (nvm != null) {
                    // The callback is set before the fetch starts, so an update that arrives
                    // quickly is not missed. It replaces any callback already set on the view
                    // model.
                    nvm.onAllTabsWithChannelsUpdate = this::processChannelData;

                    // Start this on a background thread
                    new Thread(() -> {
                        try {
                            // Network work stays off the main thread; a failure here is only
                            // logged, and favourites from the database stay on screen.
                            nvm.fetchTabsWithChannels(activity);
                        } catch (Exception e) {
                            Log.e(TAG, "Error fetching tabs with channels", e);
                        }
                    }).start();
                }
                // Only access MainActivity if the fragment is attached to MainActivity
                else if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    // Fallback for the no-argument constructor: the activity's view model is used
                    // and kept for later resumes.
                    nvm = mainActivity.getNetworkViewModel();

                    if (nvm != null) {
                        nvm.onAllTabsWithChannelsUpdate = this::processChannelData;

                        // Start this on a background thread
                        new Thread(() -> {
                            try {
                                nvm.fetchTabsWithChannels(activity);
                            } catch (Exception e) {
                                Log.e(TAG, "Error fetching tabs with channels", e);
                            }
                        }).start();
                    } else {
                        // Neither source supplied a view model, so only the stored favourites are
                        // shown.
                        Toast.makeText(context, "Error: Unable to check for channel updates",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "onResume error: ", e);
            }
        }, 300);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (activeInstance == this) {
            activeInstance = null;
        }
    }

    // Load cached favorites from database
    private void loadCachedFavorites() {
        // Run on a background thread
        new Thread(() -> {
            try {
                // Database read on a worker thread; the UI is touched only inside runOnUiThread
                // below.
                ArrayList<ChannelsModel> tempFavrtList = DatabaseHelper.getInstance().getFavoriteChannels();
                // Checked before posting, because getActivity returns null once the fragment is
                // detached.
                if (getActivity() == null || !isAdded()) {
                    return; // Fragment is not attached anymore
                }

                getActivity().runOnUiThread(() -> {
                    if (binding == null) return;

                    // Cleared before refilling so that favourites from an earlier load are not
                    // shown twice.
                    channelsList.clear();

                    // A null result from the database is treated the same as no favourites, which
                    // shows the empty-state text.
                    if (tempFavrtList == null) {
                        // Use an empty ArrayList instead of null
                        favrtList = new ArrayList<>();
                    } else {
                        favrtList = tempFavrtList;
                    }

                    // If no cached favorites, show empty state
                    if (favrtList.isEmpty()) {
                        binding.recycler.setVisibility(View.GONE);
                        binding.text.setVisibility(View.VISIBLE);
                    } else {
                        binding.recycler.setVisibility(View.VISIBLE);
                        binding.text.setVisibility(View.GONE);
                        channelsList.addAll(favrtList);

                        // Column count from a 150 dp tile width, for example a 1080 px wide screen
                        // at density 2.625 is about 411 dp, 411/150 = 2.74, plus 0.5 gives 3
                        // columns.
                        int count = calculateNoOfColumns(context.getApplicationContext(), 150);
                        binding.recycler.setLayoutManager(new GridLayoutManager(requireContext(), count));
                        // A new adapter is built on each load. It passes mode 0, while
                        // GridFragment passes 1.
                        adapter = new ChannelsAdapter(requireContext(), channelsList, clicklistners, 0);
                        binding.recycler.setAdapter(adapter);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Error loading favorites", e);
            }
        }).start();
    }

    // Process the channel data from network update
    private void processChannelData(ArrayList<GridModel> allTabsWithChannels) {
        // Post to the current thread's looper
        new Handler(Looper.myLooper()).post(() -> {
            // Posted to the looper of whichever thread invokes the callback. Updates that arrive
            // while the fragment is hidden are dropped.
            if (!isVisible()) return; // Skip if fragment is not visible

            // Rebuilt from scratch on each update; tabs whose channel list is null are skipped.
            apiChannelsList.clear();
            int totalChannels = 0;

            for (GridModel tab : allTabsWithChannels) {
                if (tab.getChannels() != null) {
                    int channelCount = tab.getChannels().size();
                    totalChannels += channelCount;
                    apiChannelsList.addAll(tab.getChannels());
                }
            }

            isChannelsLoaded = true;

            // For example, two tabs with 5 and 3 channels give "Tabs:2_Channels:8".
            String updateInfo = "Tabs:" + allTabsWithChannels.size() + "_Channels:" + totalChannels;

            // Events are fetched whether or not the signature matches; only a changed signature is
            // stored.
            if (alreadyInView != null && alreadyInView.equals(updateInfo)) {
                fetchEvents();
                return;
            }

            alreadyInView = updateInfo;
            fetchEvents();
        });
    }

    private void fetchEvents() {
        try {
            // requireActivity throws instead of returning null when the fragment is detached; the
            // catch at the end handles that.
            FragmentActivity activity = requireActivity();
            if (activity != null) {
                // Events are fetched first and categories inside their callback, so apiEventsList
                // is rebuilt only after both have arrived.
                ApiCaller.instance.getEventCalls().fetch(activity, eventsList -> {
                    ApiCaller.instance.getEventCalls().fetchCategories(activity, categories -> {
                        apiEventsList.clear();

                        // Each event is paired with the first category whose name matches it
                        // ignoring case. The break stops the search after that match, and an event
                        // with no matching category adds nothing.
                        for (GridModel event : eventsList) {
                            for (GridModel category : categories) {
                                if (category.getName().equalsIgnoreCase(event.getName())) {
                                    // The event's object string is parsed as a JSON array of
                                    // channel entries; an empty or null string adds no channels.
                                    String object = ((TabsModel) event).getObject();
                                    if (object != null && !object.isEmpty()) {
                                        // getString, getInt and getBoolean throw on a missing key.
                                        // A bad entry therefore stops the rest of this event's
                                        // array, while entries parsed before it stay in the list.
                                        try {
                                            JSONArray jsonArray = new JSONArray(object);
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                                ChannelsModel channel = new ChannelsModel();
                                                channel.set_id(jsonObject.getString("_id"));
                                                channel.setName(jsonObject.getString("name"));
                                                channel.setCategory(jsonObject.getString("category"));
                                                channel.setImage(jsonObject.getString("image"));
                                                channel.setImageUrl(jsonObject.getString("imageUrl"));
                                                channel.setHide(jsonObject.getBoolean("hide"));
                                                channel.setCountry(jsonObject.getString("country"));
                                                channel.setID(jsonObject.getInt("ID"));
                                                channel.set__v(jsonObject.getInt("__v"));

                                                // Parse the streamingLinks array
                                                if (jsonObject.has("streamingLinks")) {
                                                    JSONArray streamingLinksList = jsonObject.getJSONArray("streamingLinks");
                                                    ArrayList<StreamLinksModel> links = new ArrayList<>();

                                                    for (int j = 0; j < streamingLinksList.length(); j++) {
                                                        JSONObject linkObject = streamingLinksList.getJSONObject(j);
                                                        StreamLinksModel streamingLink = new StreamLinksModel();
                                                        streamingLink.set_id(linkObject.getString("_id"));
                                                        streamingLink.setName(linkObject.getString("name"));
                                                        streamingLink.setToken(linkObject.getString("token"));
                                                        streamingLink.setPriority(linkObject.getInt("priority"));
                                                        streamingLink.setRequest_header(linkObject.getString("request_header"));
                                                        streamingLink.setPlayer_header(linkObject.getString("player_header"));
                                                        streamingLink.setUrl(linkObject.getString("url"));
                                                        streamingLink.setPlayer_compatibility(linkObject.getString("player_compatibility"));
                                                        links.add(streamingLink);
                                                    }
                                                    channel.setStreamingLinks(links);
                                                } else {
                                                    // If there are no streaming links, set an empty list
                                                    channel.setStreamingLinks(new ArrayList<>());
                                                }

                                                apiEventsList.add(channel);
                                            }
                                        } catch (JSONException e) {
                                            Log.e(TAG, "Error parsing event JSON: " + e.getMessage());
                                        }
                                    }
                                    break;
                                }
                            }
                        }

                        // Mark as loaded
                        isEventsLoaded = true;
                    });
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "fetchEvents error: ", e);
        }
    }

    // Validate the favorites against the fetched channels and events
    private void validateFavorites() {
        // Progress bar shown while matching; every exit path below hides it again.
        if (binding == null || !isAdded()) return;

        requireActivity().runOnUiThread(() -> {
            if (binding.indeterminateBar != null) {
                binding.indeterminateBar.setVisibility(View.VISIBLE);
            }
        });

        // Get all favorite channels
        List<ChannelsModel> allFavoritedChannels = DatabaseHelper.getInstance().getFavoriteChannels();

        if (allFavoritedChannels == null) {
            allFavoritedChannels = new ArrayList<>();
        }

        // With no channels or events from the network, the stored favourites are left as they are.
        boolean useOfflineData = apiChannelsList.isEmpty() && apiEventsList.isEmpty();

        // If no API data available at all, keep the favorites as they are
        if (useOfflineData && apiChannelsList.isEmpty() && apiEventsList.isEmpty()) {
            requireActivity().runOnUiThread(() -> {
                if (binding.indeterminateBar != null) {
                    binding.indeterminateBar.setVisibility(View.GONE);
                }
            });
            return;
        }

        // Filter favorites to currently valid channels and events
        List<ChannelsModel> validFavorites = new ArrayList<>();
        List<ChannelsModel> invalidFavorites = new ArrayList<>();

        // A favourite matches when both _id and name are equal. API channels are checked before
        // events, and the fresh API object replaces the stored one in the display.
        for (ChannelsModel favorite : allFavoritedChannels) {
            boolean foundMatch = false;

            // Check if this favorite exists in current API channels
            for (ChannelsModel apiChannel : apiChannelsList) {
                if (apiChannel.get_id().equals(favorite.get_id()) &&
                        apiChannel.getName().equals(favorite.getName())) {
                    foundMatch = true;
                    validFavorites.add(apiChannel); // Use the fresh API data
                    break;
                }
            }

            if (!foundMatch && !apiEventsList.isEmpty()) {
                for (ChannelsModel apiEvent : apiEventsList) {
                    if (apiEvent.get_id().equals(favorite.get_id()) &&
                            apiEvent.getName().equals(favorite.getName())) {
                        foundMatch = true;
                        validFavorites.add(apiEvent);
                        break;
                    }
                }
            }

            // Keep unmatched event-like favorites only when no events were fetched
            if (!foundMatch && isLikelyEvent(favorite) && apiEventsList.isEmpty()) {
                validFavorites.add(favorite);
            } else if (!foundMatch) {
                invalidFavorites.add(favorite);
            }
        }

        requireActivity().runOnUiThread(() -> {
            // A copy is passed because updateFavoritesUI clears channelsList and then refills it.
            updateFavoritesUI(new ArrayList<>(validFavorites));

            if (binding.indeterminateBar != null) {
                binding.indeterminateBar.setVisibility(View.GONE);
            }
        });
    }

    private boolean isLikelyEvent(ChannelsModel item) {
        if (item == null) return false;

        String name = item.getName() != null ? item.getName().toLowerCase() : "";
        String category = item.getCategory() != null ? item.getCategory().toLowerCase() : "";

        // Lowercase substring test, so "India vs England" or the category "Live Events" both count
        // as events.
        return name.contains("vs") ||
                name.contains("match") ||
                name.contains("game") ||
                name.contains("test") ||
                name.contains("series") ||
                name.contains("t20") ||
                name.contains("odi") ||
                category.contains("event");
    }

    private void updateFavoritesUI(ArrayList<ChannelsModel> validFavorites) {
        if (binding == null) return;

        // An existing adapter is reused and notified; otherwise a grid and an adapter are created
        // as in loadCachedFavorites.
        if (validFavorites.isEmpty()) {
            binding.recycler.setVisibility(View.GONE);
            binding.text.setVisibility(View.VISIBLE);
        } else {
            binding.recycler.setVisibility(View.VISIBLE);
            binding.text.setVisibility(View.GONE);
            channelsList.clear();
            channelsList.addAll(validFavorites);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                int count = calculateNoOfColumns(context.getApplicationContext(), 150);
                binding.recycler.setLayoutManager(new GridLayoutManager(requireContext(), count));
                adapter = new ChannelsAdapter(requireContext(), channelsList, clicklistners, 0);
                binding.recycler.setAdapter(adapter);
            }
        }
    }

    public static int calculateNoOfColumns(Context context, float columnWidthDp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
        // Adding 0.5 before the int cast rounds to the nearest whole number, so 2.4 gives 2 and
        // 2.6 gives 3 columns.
        return (int) ((screenWidthDp / columnWidthDp) + 0.5);
    }

    /**
     * click stores the title in Stash first, then opens the link chooser for more than one link,
     * shows a toast for none, or plays the only link.
     */
    Clicklistners clicklistners = new Clicklistners() {
        @Override
        public void click(ChannelsModel model) {
            Stash.put("VIDEO_TITLE", model.getName());
            if (model.getStreamingLinks().size() > 1) {
                linkDialog(model);
            } else if (model.getStreamingLinks().size() == 0) {
                Toast.makeText(context, "No Streaming link found", Toast.LENGTH_SHORT).show();
            } else {
                videoPlayerDialog(model);
            }
        }

        @Override
        public void favrouite(ChannelsModel model, boolean isfvrt) {
            // isfvrt is the tile's current state, so this toggles it. The signature reset and
            // reload then rebuild the grid from the database.
            if (!isfvrt) {
                DatabaseHelper.getInstance().addFavoriteChannel(model);
                Toast.makeText(context, "Added to favorites", Toast.LENGTH_SHORT).show();
            } else {
                DatabaseHelper.getInstance().removeFavoriteChannel(model);
                Toast.makeText(context, "Removed from favorites", Toast.LENGTH_SHORT).show();
            }
            alreadyInView = null;
            loadCachedFavorites();
        }
    };

    public void linkDialog(ChannelsModel model) {
        new LinkDialog(requireContext(), model).show();
    }

    /**
     * Plays the first streaming link with its own token; click calls this only when exactly one
     * link exists.
     */
    private void videoPlayerDialog(ChannelsModel model) {
        new VideoPlayerDialog(requireContext(),
                model.getStreamingLinks().get(0),
                model,
                model.getStreamingLinks().get(0).getToken()).showStream();
    }

    /**
     * Only a GridLayoutManager gets the new span count, worked out with the same 150 dp rounding.
     */
    public void onOrientationChanged() {
        if (binding != null && binding.recycler != null) {
            if (binding.recycler.getLayoutManager() instanceof GridLayoutManager) {
                GridLayoutManager layoutManager = (GridLayoutManager) binding.recycler.getLayoutManager();
                layoutManager.setSpanCount(calculateNumberOfColumns(requireContext()));
                binding.recycler.requestLayout();
            }
        }
    }

    private int calculateNumberOfColumns(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
        int columnWidthDp = 150;
        return (int) ((screenWidthDp / columnWidthDp) + 0.5);
    }

    /**
     * Removes only the first tile whose id matches, with an item-level notify, and shows the empty
     * text once the list is empty.
     */
    public void removeItem(String itemId) {
        for (int i = 0; i < channelsList.size(); i++) {
            if (channelsList.get(i).get_id().equals(itemId)) {
                channelsList.remove(i);
                adapter.notifyItemRemoved(i);
                if (channelsList.isEmpty()) {
                    binding.recycler.setVisibility(View.GONE);
                    binding.text.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }

    /**
     * Does nothing when no instance is resumed.
     */
    public static void notifyItemRemoved(String itemId) {
        if (activeInstance != null) {
            activeInstance.removeItem(itemId);
        }
    }
}
