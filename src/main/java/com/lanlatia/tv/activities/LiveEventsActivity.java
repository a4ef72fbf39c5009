/*
 * Shows event listings grouped by day, one swipeable ViewPager page per date with a tab strip
 * above, and starts playback when a stream link of a live event is tapped. Events come from
 * LiveEvents, seeded with any list passed in the Intent; on error the database cache is used
 * instead. Each load runs organizeEventsByDate and then setupViewPagerAndTabs, which rebuild
 * eventsByDate and sortedDateKeys, the two structures the pager adapter reads. Search, sort and
 * load paths all rewrite these fields and then rebuild or refresh the pager. A once-a-second timer
 * redraws the device clock. Cast state is kept on the MyApplication instance.
 */
package com.lanlatia.tv.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.lanlatia.tv.DatabaseHelper;
import com.lanlatia.tv.MyApplication;
import com.lanlatia.tv.R;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.adapters.LiveEventsAdapter;
import com.lanlatia.tv.base.AdvertisementActivity;
import com.lanlatia.tv.databinding.ActivityLiveEventsBinding;
import com.lanlatia.tv.dialog.LinkDialog;
import com.lanlatia.tv.dialog.VideoPlayerDialog;
import com.lanlatia.tv.models.ChannelsModel;
import com.lanlatia.tv.models.EventModel;
import com.lanlatia.tv.models.StreamLinksModel;
import com.lanlatia.tv.network.LiveEvents;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Implements the adapter's click callback, so every LiveEventsAdapter created per page reports
 * event and link taps back here.
 */
public class LiveEventsActivity extends AdvertisementActivity implements LiveEventsAdapter.EventClickListener {
    
    private ActivityLiveEventsBinding binding;
    private static final String TAG = "LiveEventsActivityTAG";
    /**
     * Intent extra keys, shared by start() when writing and onCreate() when reading.
     */
    private static final String EXTRA_EVENTS = "events";
    private static final String EXTRA_CATEGORY_NAME = "category_name";
    private LiveEventsAdapter eventsAdapter;
    /**
     * Created in startClockTimer and cancelled in onDestroy; its thread only posts work to the
     * main-thread handler.
     */
    private Timer clockTimer;
    private String categoryName;
    /**
     * Toggle state for the sort menu item: true after a by-type sort, reset to false whenever the
     * pager is rebuilt because that rebuild re-sorts by time.
     */
    private boolean isCategorySorted = false;
    
    // Search-related fields
    private String currentSearchQuery = "";
    /**
     * Snapshot of eventsByDate taken when search starts; filtering always reads from it, and an
     * empty map means no search snapshot exists yet.
     */
    private Map<String, ArrayList<EventModel>> originalEventsByDate = new HashMap<>();
    
    /**
     * Single background thread used for Cast setup callbacks and for the hop in onResume.
     */
    private Executor localExecutor = Executors.newSingleThreadExecutor();
    
    /**
     * Raw events from the last successful load, possibly with repeated ids; organizeEventsByDate
     * dedupes them.
     */
    private ArrayList<EventModel> allEvents = new ArrayList<>();
    private ArrayList<EventModel> filteredEvents = new ArrayList<>();
    /**
     * Date key in "dd-MM-yyyy" GMT form to that day's events; the pager pages read their lists
     * straight from here.
     */
    private Map<String, ArrayList<EventModel>> eventsByDate = new HashMap<>();
    /**
     * Bound to the main looper so timer ticks from the Timer thread can touch views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Events handed in through the Intent, or null when none were passed; forwarded to LiveEvents
     * as its starting data.
     */
    private ArrayList<EventModel> categoryEvents = null;
    private EventsPagerAdapter pagerAdapter;
    /**
     * Keys of eventsByDate in page order: page i shows eventsByDate.get(sortedDateKeys.get(i)) and
     * tab i shows its date.
     */
    private List<String> sortedDateKeys = new ArrayList<>();

    /**
     * Packs the category title and a parcelable event list into the Intent read back in onCreate.
     */
    public static void start(Context context, String categoryName, ArrayList<EventModel> events) {
        Intent intent = new Intent(context, LiveEventsActivity.class);
        intent.putExtra(EXTRA_CATEGORY_NAME, categoryName);
        intent.putParcelableArrayListExtra(EXTRA_EVENTS, events);

        Log.d("STARTTAG", "start: "+categoryName+" events="+events.size());
        context.startActivity(intent);
    }

    /**
     * Order matters here: the binding must exist before setupUI sets the toolbar, and loadEvents
     * needs categoryEvents read from the Intent first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityLiveEventsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        
        // Without a category extra the toolbar keeps its layout title and categoryName falls back
        // to "Events".
        if(getIntent().hasExtra(EXTRA_CATEGORY_NAME)){
            categoryName = getIntent().getStringExtra(EXTRA_CATEGORY_NAME);
            binding.toolbar.setTitle(categoryName);
        } else {
            categoryName = "Events";
        }

        if(getIntent().hasExtra(EXTRA_EVENTS)){
            categoryEvents = getIntent().getParcelableArrayListExtra(EXTRA_EVENTS);
        }

        setupUI();
        loadEvents();
        
        // Start clock timer to update current time
        startClockTimer();
    }

    /**
     * Held so onBackPressed can collapse an open search before leaving the screen.
     */
    MenuItem searchMenuItem;
    public MenuItem mediaRouteMenuItem;
    public SearchView searchView;

    /**
     * Builds the toolbar menu: a live search box that filters pages, a Cast route button, and a
     * sort item that toggles between by-type and by-time order.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.live_events_menu, menu); // Inflates the menu layout
        // The flag defaults to true, so the sort item is hidden only when "legacy_view" was
        // explicitly stored as false.
        if(!Stash.getBoolean("legacy_view", true)) {
            MenuItem sort =menu.findItem(R.id.action_sort);
            if (sort!=null){
                sort.setVisible(false);
            }

        }
        
        MenuItem sort =menu.findItem(R.id.action_sort);
        
        // Set up search functionality
        searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        
        if (searchView != null) {
            searchView.setQueryHint("Search events...");
            
            // Filtering happens on every keystroke, not on submit; the query is lowercased and
            // trimmed once here so eventMatchesQuery can compare with contains().
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit to the SearchView's default handling, since
                    // the list is already filtered.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    currentSearchQuery = newText.toLowerCase(Locale.getDefault()).trim();
                    filterEvents(currentSearchQuery);
                    return true;
                }
            });

            
            // Save original events and restore when search is collapsed
            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                // Returning true from both callbacks lets the search view actually expand and
                // collapse.
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Save original events when search is expanded
                    if (originalEventsByDate.isEmpty()) {
                        // Only taken when no snapshot exists, so reopening search after a collapse
                        // keeps the snapshot from the first expansion.
                        saveOriginalEvents();
                    }
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Restore original events when search is collapsed
                    if (!originalEventsByDate.isEmpty()) {
                        // Collapsing rebuilds the pager from the snapshot, bringing back the
                        // unfiltered dates and events.
                        restoreOriginalEvents();
                    }
                    return true;
                }
            });
        }
        
        // Adds the Cast route button bound to the menu item id; the returned item is exposed for
        // other code to reach.
        mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(),menu,R.id.media_route_menu_item);

        // Set a click listener for the sort MenuItem
        sort.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Each tap flips the order: by type first, then back to start time on the next
                // tap.
                sortEventsByCategory();

                // Returning false leaves the click unconsumed, so the menu framework may still
                // pass it on to onOptionsItemSelected.
                return false;
            }
        } );
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sorts every date's list in place by type, or by time if already sorted by type, then
     * refreshes the pager so all pages are recreated with the new order.
     */
    private void sortEventsByCategory() {
        if (isCategorySorted) {
            // If already sorted by category, sort by time
            sortEventsByTime();
            isCategorySorted = false;
            return;
        }
        
        for (Map.Entry<String, ArrayList<EventModel>> entry : eventsByDate.entrySet()) {
            ArrayList<EventModel> events = entry.getValue();
            if (events != null) {
                // Collections.sort is stable, and setupViewPagerAndTabs has already sorted by
                // start time, so events of the same type stay in time order within their group.
                Collections.sort(events, (e1, e2) -> e1.getType().compareToIgnoreCase(e2.getType()));
            }
        }
        
        // The adapter reports POSITION_NONE for every page, so this notify rebuilds all pages from
        // the re-sorted lists.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
        
        isCategorySorted = true;
        
    }
    
    /**
     * Orders each date's events by start timestamp, earliest first, in place; the lists are the
     * same objects the page adapters hold.
     */
    private void sortEventsByTime() {
        for (String date : eventsByDate.keySet()) {
            ArrayList<EventModel> events = eventsByDate.get(date);
            if (events != null) {
                Collections.sort(events, new Comparator<EventModel>() {
                    @Override
                    public int compare(EventModel e1, EventModel e2) {
                        return Long.compare(e1.getStartTimestamp(), e2.getStartTimestamp());
                    }
                });
            }
        }
        
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
        
    }
    
    
    private void sortEventsByStatus() {
        long currentTime = System.currentTimeMillis() / 1000;
        
        for (String date : eventsByDate.keySet()) {
            ArrayList<EventModel> events = eventsByDate.get(date);
            if (events != null) {
                Collections.sort(events, (e1, e2) -> {
                    return Comparator.comparingInt((EventModel e) -> getEventStatusValue(e, currentTime))
                            .compare(e1, e2);
                });
            }
        }
        
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
        
        Toast.makeText(this, "Sorted by status", Toast.LENGTH_SHORT).show();
    }
    
    // Helper method to get numeric value for event status
    private int getEventStatusValue(EventModel event, long currentTime) {
        if (currentTime >= event.getStartTimestamp() && currentTime <= event.getEndTimestamp()) {
            return 0; // Live events first
        } else if (currentTime < event.getStartTimestamp()) {
            return 1; // Upcoming events second
        } else {
            return 2; // Ended events last
        }
    }

    /**
     * Installs the binding's toolbar as the action bar so onCreateOptionsMenu's items appear in
     * it, and routes its navigation icon to onBackPressed.
     */
    private void setupUI() {
        setSupportActionBar(binding.toolbar);

        binding.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if(!Stash.getBoolean("legacy_view")) {
            binding.viewPager.setBackgroundColor(getResources().getColor(R.color.dark));
        } else {
            binding.viewPager.setBackgroundColor(getResources().getColor(R.color.dark));

        }

        // Update the current time display immediately
        updateCurrentTimeText();
        
        Log.d(TAG, "setupUI: UI initialized");
    }
    
    /**
     * Rebuilds the header text from the current device time each call; the timer calls it once a
     * second.
     */
    private void updateCurrentTimeText() {
        // Get device default timezone
        Calendar calendar = Calendar.getInstance();
        
        // Formats for the date and the time
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, yyyy", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a", Locale.getDefault());

        // getOffset includes daylight saving now in effect, and the minutes are kept: +5:30 is
        // shown as "+05:30", and -3:30 as "-03:30".
        int offset = calendar.getTimeZone().getOffset(calendar.getTimeInMillis());
        int hours = offset / (60 * 60 * 1000);
        String offsetSign = offset >= 0 ? "+" : "-";
        String timezoneDisplay = String.format(Locale.getDefault(), "%s%02d:%02d", 
                offsetSign, Math.abs(hours), Math.abs(offset / 60000 % 60));
        
        // Create formatted text
        String currentDateTime = "Current Device Time (GMT" + timezoneDisplay + ")\n" + 
                                dateFormat.format(calendar.getTime()) + 
                                " - " + 
                                timeFormat.format(calendar.getTime());
        
        binding.currentTimeText.setText(currentDateTime);
    }
    
    /**
     * The timer thread never touches views itself: each tick posts updateCurrentTimeText to the
     * main looper, starting at once (delay 0) and repeating every 1000 ms.
     */
    private void startClockTimer() {
        // Stop any existing timer
        if (clockTimer != null) {
            clockTimer.cancel();
        }
        
        // Create a new timer to update the clock every second
        clockTimer = new Timer();
        clockTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> updateCurrentTimeText());
            }
        }, 0, 1000); // Update every second
    }

    /**
     * Shows the spinner, then asks LiveEvents for events; success feeds organizeEventsByDate,
     * failure falls back to the local cache.
     */
    private void loadEvents() {
        binding.progressBar.setVisibility(View.VISIBLE);
        binding.noEventsText.setVisibility(View.GONE);

        
        Log.d(TAG, "loadEvents: Starting to fetch events");
        
        // Use LiveEvents class to fetch events
        LiveEvents liveEvents = new LiveEvents();
        // categoryEvents may be null when the Intent carried no list; LiveEvents receives it as
        // is.
        liveEvents.fetchTimestampAndProceed(this,categoryEvents, new LiveEvents.OnEventsLoadedListener() {
            @Override
            public void onEventsLoaded(ArrayList<EventModel> events) {
                Log.d("LIVEEVENTSTAG", "onEventsLoaded: Received " + (events != null ? events.size() : 0) + " events");
                
                // An empty or null result shows the message and returns early, so allEvents and
                // the pages keep whatever they held before.
                if (events == null || events.isEmpty()) {
                    Log.d("LIVEEVENTSTAG", "onEventsLoaded: No events received or empty list");
                    binding.progressBar.setVisibility(View.GONE);
                    binding.noEventsText.setVisibility(View.VISIBLE);

                    return;
                }
                
                // Store all events
                allEvents.clear();
                allEvents.addAll(events);
                
                // Organize events by date
                organizeEventsByDate();
            }
            
            @Override
            public void onError(String error) {
                Log.e(TAG, "onError: Error loading events: " + error);
                binding.progressBar.setVisibility(View.GONE);
               // The spinner is hidden first because the cache path below does not hide it on its
               // own.
               Toast.makeText(LiveEventsActivity.this, "Error loading events: " + error, Toast.LENGTH_SHORT).show();
                
                // Try to load from cache if network fetch fails
                loadEventsFromCache();
            }
        });
    }
    
    /**
     * Fallback for a failed fetch: reads all upcoming events from the database and runs them
     * through the same grouping as a network load.
     */
    private void loadEventsFromCache() {
        Log.d(TAG, "loadEventsFromCache: Attempting to load from cache");
        // Get cached events from database
        ArrayList<EventModel> cachedEvents = DatabaseHelper.getInstance().getAllUpcomingEvents();

        
        Log.d(TAG, "loadEventsFromCache: Got " + (cachedEvents != null ? cachedEvents.size() : 0) + " events from cache");
        
        // With nothing cached only the empty message is shown; the spinner was already hidden by
        // onError.
        if (cachedEvents == null || cachedEvents.isEmpty()) {
            binding.noEventsText.setVisibility(View.VISIBLE);

            return;
        }
        
        allEvents.clear();
        allEvents.addAll(cachedEvents);
        
        // Organize events by date
        organizeEventsByDate();
    }
    
    /**
     * Rebuilds eventsByDate from allEvents, dropping repeated ids, then drops any search snapshot
     * and rebuilds the pager and tabs.
     */
    private void organizeEventsByDate() {
        // Clear previous data
        eventsByDate.clear();
        
        // Format for date keys
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        // Keys use GMT, so two events share a page when they start on the same GMT calendar day,
        // whatever the device zone is.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        
        // Track processed IDs to avoid duplicates
        Set<String> processedIds = new HashSet<>();
        
        // Group events by date
        for (EventModel event : allEvents) {
            // Skip if already processed
            if (processedIds.contains(event.getId())) {
                // The first event with a given id wins; later duplicates are skipped even if their
                // times differ.
                continue;
            }
            
            processedIds.add(event.getId());
            
            // Convert timestamp to date string
            String dateKey = dateFormat.format(new Date(event.getStartTimestamp() * 1000));
            
            // Add to map
            if (!eventsByDate.containsKey(dateKey)) {
                // Lists are created on first use of a key, so every key in the map has at least
                // one event.
                eventsByDate.put(dateKey, new ArrayList<>());
            }
            eventsByDate.get(dateKey).add(event);
        }
        
        // Clear original events when new data is loaded
        originalEventsByDate.clear();
        
        // Set up viewpager with tabs
        setupViewPagerAndTabs();
    }
    
    /**
     * Rebuilds tabs, listeners and a new pager adapter from eventsByDate; called after each load,
     * search change and restore, and it also resets the list order to time order.
     */
    private void setupViewPagerAndTabs() {
        // Clear existing listeners and tabs to prevent accumulation
        binding.tablayout.removeAllTabs();
        // Removing listeners first stops every rebuild from stacking another pair of tab and page
        // listeners on the same views.
        binding.tablayout.clearOnTabSelectedListeners();
        binding.viewPager.clearOnPageChangeListeners();
        
        // If no events after grouping, show no events text
        if (eventsByDate.isEmpty()) {
            // When a filter or load leaves no dates, the tabs are already gone and only the
            // message is shown; the pager keeps its previous adapter.
            binding.progressBar.setVisibility(View.GONE);
            binding.noEventsText.setVisibility(View.VISIBLE);
            binding.noEventsText.setText("No events found");
            return;
        }
        
        // Sort date keys
        sortedDateKeys = new ArrayList<>(eventsByDate.keySet());
        // Keys are day-first, so plain text order would be wrong: the last day of one month would
        // sort after the first day of the next. Parsing to Date gives chronological order.
        Collections.sort(sortedDateKeys, new Comparator<String>() {
            private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            
            {
                dateFormat.setTimeZone(TimeZone.getDefault());
            }
            
            @Override
            public int compare(String date1, String date2) {
                try {
                    Date d1 = dateFormat.parse(date1);
                    Date d2 = dateFormat.parse(date2);
                    return d1.compareTo(d2);
                } catch (Exception e) {
                    // A key that fails to parse compares equal, leaving its place to the sort's
                    // stability.
                    return 0;
                }
            }
        });
        
        // Set up adapter with the date keys
        pagerAdapter = new EventsPagerAdapter();
        // A new adapter per rebuild makes the ViewPager drop old pages and read the new
        // sortedDateKeys.
        binding.viewPager.setAdapter(pagerAdapter);
        
        // Add tabs for each date
        SimpleDateFormat tabFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        tabFormat.setTimeZone(TimeZone.getDefault());
        
        for (String dateKey : sortedDateKeys) {
            try {
                // Tabs are added in sortedDateKeys order so tab i lines up with page i; the title
                // is the key re-parsed and re-formatted with the same pattern.
                Date date = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).parse(dateKey);
                String tabTitle = tabFormat.format(date);
                TabLayout.Tab tab = binding.tablayout.newTab();
                tab.setText(tabTitle);
                binding.tablayout.addTab(tab);
            } catch (Exception e) {
                Log.e(TAG, "Error parsing date: " + dateKey, e);
            }
        }
        
        // Set up ViewPager and TabLayout synchronization
        binding.viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(binding.tablayout));
        // Two-way link: swiping pages moves the tab indicator, and tapping a tab moves the pager.
        binding.tablayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(binding.viewPager));
        
        // Select first tab by default
        if (!sortedDateKeys.isEmpty()) {
            binding.viewPager.setCurrentItem(0);
        }
        
        binding.progressBar.setVisibility(View.GONE);
        binding.noEventsText.setVisibility(View.GONE);

        // Every rebuild ends in time order, so the next sort tap starts with the by-type order.
        sortEventsByTime();
        isCategorySorted = false;
    }

    @Override
    public void onEventClicked(EventModel event) {
        // Only logged; playback starts from link clicks
        Log.d(TAG, "onEventClicked: Event clicked: " + event.getTitle());
    }

    /**
     * Playback only starts while the event is live; the link is turned into a ChannelsModel and
     * its link count decides between a picker, playback or an error toast.
     */
    @Override
    public void onLinkClicked(EventModel event, EventModel.ChannelListItem channelItem, EventModel.LinkItem linkItem) {
        // Seconds, matching the units of the event timestamps.
        long currentTime = System.currentTimeMillis() / 1000L;

        
        // The live window is inclusive at both ends: with start 1000 and end 2000, a tap at 2000
        // plays and one at 2001 is refused.
        if (currentTime < event.getStartTimestamp() || currentTime > event.getEndTimestamp()) {
            // Event is not currently active
            Toast.makeText(this, "This event is not currently live", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // If we reach here, the event is active
        ChannelsModel channel = convertToChannelModel(event, channelItem, linkItem);
        
        if (channel != null && channel.getStreamingLinks() != null) {
            // Several links open LinkDialog so the user can choose; exactly one goes straight to
            // the player.
            if (channel.getStreamingLinks().size() > 1) {
                LinkDialog linkDialog = new LinkDialog(this, channel);
                linkDialog.show();
            } else if (channel.getStreamingLinks().size() == 0){
                Toast.makeText(this, "No streaming link found", Toast.LENGTH_SHORT).show();
            } else {
                    // The single link's own token is passed along with the link and channel.
                    VideoPlayerDialog videoPlayerDialog = new VideoPlayerDialog(this, channel.getStreamingLinks().get(0),channel ,channel.getStreamingLinks().get(0).getToken());
                videoPlayerDialog.showStream();
            }
        } else {
            Toast.makeText(this, "Error preparing stream", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a one-off ChannelsModel for the player dialogs: id is the event id, name is "title -
     * channel name", links come from the tapped link or from all of the channel's links. Returns
     * null when any step throws.
     */
    private ChannelsModel convertToChannelModel(EventModel event, EventModel.ChannelListItem channelItem, EventModel.LinkItem linkItem) {
        try {
            ChannelsModel channel = new ChannelsModel();
            channel.set_id(event.getId());
            channel.setName(event.getTitle() + " - " + channelItem.getcName());
            channel.setCategory(event.getCategory());
            
            // Convert LinkItem to StreamLinksModel
            ArrayList<StreamLinksModel> streamingLinks = new ArrayList<>();
            
            // A tapped link gives a one-item list; a null linkItem means the whole channel, and an
            // empty or null link list gives an empty list.
            if (linkItem != null) {
                // If a specific link was clicked, add only that link
                StreamLinksModel streamingLink = new StreamLinksModel();
                streamingLink.set_id(linkItem.getUrl());
                streamingLink.setName(linkItem.getName());
                streamingLink.setToken(linkItem.getToken());
                // Priority arrives as text: "2" becomes 2, while a non-numeric value throws, the
                // catch returns null and onLinkClicked shows "Error preparing stream".
                streamingLink.setPriority(Integer.parseInt(linkItem.getPriority()));
                streamingLink.setRequest_header(linkItem.getRequestHeader());
                streamingLink.setPlayer_header(linkItem.getPlayerHeader());
                streamingLink.setUrl(linkItem.getUrl());
                streamingLink.setPlayer_compatibility(linkItem.getPlayerCompatibility());
                
                streamingLinks.add(streamingLink);
            } else {
                // If no specific link was clicked, add all links
                if (channelItem.getLinks() != null && !channelItem.getLinks().isEmpty()) {
                    for (EventModel.LinkItem link : channelItem.getLinks()) {
                        StreamLinksModel streamingLink = new StreamLinksModel();
                        streamingLink.set_id(link.getUrl());
                        streamingLink.setName(link.getName());
                        streamingLink.setToken(link.getToken());
                        streamingLink.setPriority(Integer.parseInt(link.getPriority()));
                        streamingLink.setRequest_header(link.getRequestHeader());
                        streamingLink.setPlayer_header(link.getPlayerHeader());
                        streamingLink.setUrl(link.getUrl());
                        streamingLink.setPlayer_compatibility(link.getPlayerCompatibility());
                        
                        streamingLinks.add(streamingLink);
                    }
                }
            }
            
            channel.setStreamingLinks(streamingLinks);
            return channel;
            
        } catch (Exception e) {
            Log.e("LiveEventsActivity", "Error converting to channel model: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Sets up Cast once directly and again after a hop through localExecutor back to the UI
     * thread, then fills the app's stored session if none is held yet.
     */
    @Override
    protected void onResume() {
        initializeCast();
        localExecutor.execute(() -> {
            runOnUiThread(() -> {
                initializeCast();
                CastSession mCastSession = ((MyApplication) getApplication()).mCastSession;
                if(mCastSession==null){
                    // Only runs while MyApplication holds no session; on success it stores the
                    // session manager's current session, which may itself be null.
                    CastContext.getSharedInstance(getApplicationContext(),localExecutor).addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            ((MyApplication) getApplication()).mCastSession = task.getResult().getSessionManager().getCurrentCastSession();
                        }
                    });
                }
            });
        });
        super.onResume();
    }
    
    /**
     * Fetches the shared CastContext on localExecutor and, on success, stores it in MyApplication
     * and registers the app's cast-state and session listeners with it.
     */
    private void initializeCast() {
        CastContext.getSharedInstance(this,localExecutor).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.d(TAG, "onComplete: initialized");
                ((MyApplication) getApplication()).mCastContext = task.getResult();
                ((MyApplication) getApplication()).mCastContext.addCastStateListener(((MyApplication) getApplication()).mCastStateListener);
                ((MyApplication) getApplication()).mCastContext.getSessionManager().addSessionManagerListener(((MyApplication) getApplication()).mSessionManagerListener, CastSession.class);
            } else {
                Log.e(TAG, "Cast initialization failed", task.getException());
            }
        });
    }

    /**
     * The timer is cancelled so its thread stops posting clock updates after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Clean up timer
        if (clockTimer != null) {
            clockTimer.cancel();
            clockTimer = null;
        }
    }

    /**
     * When a CastContext exists, key events go to it first so volume keys can control the cast
     * device; anything it does not handle falls through to normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(((MyApplication) getApplication()).mCastContext != null) {
            return (((MyApplication)getApplication()).mCastContext.onDispatchVolumeKeyEventBeforeJellyBean(event)
                    || super.dispatchKeyEvent(event));
        } else {
            Log.d("dispatchKeyEventTAG", "dispatchKeyEvent: "+event.getAction());
            return super.dispatchKeyEvent(event);
        }
    }

    // ViewPager Adapter for events pages
    private class EventsPagerAdapter extends PagerAdapter {
        
        /**
         * Page count follows sortedDateKeys, so any change to that list must be followed by
         * notifyDataSetChanged or a new adapter.
         */
        @Override
        public int getCount() {
            return sortedDateKeys.size();
        }
        
        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
        
        /**
         * Inflates one page for the date at this position, with its own RecyclerView and
         * LiveEventsAdapter over that date's list from eventsByDate.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Inflate the layout for this page
            View view = LayoutInflater.from(LiveEventsActivity.this)
                    .inflate(R.layout.layout_events_page, container, false);
            
            // Get references to views
            RecyclerView recyclerView = view.findViewById(R.id.eventsRecyclerView);
            TextView noEventsText = view.findViewById(R.id.noEventsText);
            
            // Setup RecyclerView
            recyclerView.setLayoutManager(new LinearLayoutManager(LiveEventsActivity.this));
            
            String dateKey = sortedDateKeys.get(position);
            ArrayList<EventModel> eventsForDate = eventsByDate.get(dateKey);
            
            // Create adapter for this page
            LiveEventsAdapter adapter = new LiveEventsAdapter(LiveEventsActivity.this, eventsForDate, LiveEventsActivity.this);

            recyclerView.setAdapter(adapter);
           
            // Show/hide no events message
            if (eventsForDate.isEmpty()) {
                // Keys only exist for dates with events, so this branch shows only if a list was
                // emptied after the keys were taken.
                recyclerView.setVisibility(View.GONE);
                noEventsText.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                noEventsText.setVisibility(View.GONE);
            }
            
            container.addView(view);
            return view;
        }
        
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The page view itself is the key object, matching isViewFromObject's identity check.
            container.removeView((View) object);
        }
        
        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            try {
                String dateKey = sortedDateKeys.get(position);
                Date date = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).parse(dateKey);
                SimpleDateFormat tabFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                return tabFormat.format(date);
            } catch (Exception e) {
                return "Tab " + position;
            }
        }


        /**
         * Reporting every page as changed makes notifyDataSetChanged destroy and recreate all
         * pages, which is how sort and filter results reach the screen.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }
    }
    
    // Filter events based on search query
    private void filterEvents(String query) {
        // Clearing the search box puts back the snapshot rather than re-filtering.
        if (query.isEmpty()) {
            // If query is empty, restore original events
            if (!originalEventsByDate.isEmpty()) {
                restoreOriginalEvents();
            }
            return;
        }

        // Save original events if not already saved
        if (originalEventsByDate.isEmpty()) {
            // The first non-empty query takes the snapshot, so later queries always filter the
            // full set: narrowing "fo" to "foo" and widening back both work.
            saveOriginalEvents();
        }

        // Clear and rebuild events based on filter
        eventsByDate.clear();
        
        // Create filtered map
        for (Map.Entry<String, ArrayList<EventModel>> entry : originalEventsByDate.entrySet()) {
            String date = entry.getKey();
            ArrayList<EventModel> events = entry.getValue();
            ArrayList<EventModel> filteredEvents = new ArrayList<>();
            
            for (EventModel event : events) {
                if (eventMatchesQuery(event, query)) {
                    filteredEvents.add(event);
                }
            }
            
            // Dates with no matching events get no key, so only dates with hits get tabs.
            if (!filteredEvents.isEmpty()) {
                eventsByDate.put(date, filteredEvents);
            }
        }
        
        // Update the sorted date keys
        sortedDateKeys = new ArrayList<>(eventsByDate.keySet());
        
        // Update the pager adapter
        if (pagerAdapter != null) {
            // Refresh for the current adapter before setupViewPagerAndTabs sorts the keys and
            // replaces it.
            pagerAdapter.notifyDataSetChanged();
        }
        
        // Rebuild tabs
        setupViewPagerAndTabs();
    }
    
    /**
     * Copies each date's list into the snapshot, so later in-place sorts and filters of
     * eventsByDate do not reorder or shrink it; the events themselves are shared.
     */
    private void saveOriginalEvents() {
        originalEventsByDate.clear();
        // Store all current events for each date
        for (Map.Entry<String, ArrayList<EventModel>> entry : eventsByDate.entrySet()) {
            ArrayList<EventModel> eventsCopy = new ArrayList<>(entry.getValue());
            originalEventsByDate.put(entry.getKey(), eventsCopy);
        }
    }
    
    /**
     * Replaces eventsByDate with fresh copies of the snapshot lists, leaving the snapshot intact
     * for the next search, and rebuilds the pager.
     */
    private void restoreOriginalEvents() {
        // Clear the current eventsByDate map
        eventsByDate.clear();
        
        // Restore each date's events
        for (Map.Entry<String, ArrayList<EventModel>> entry : originalEventsByDate.entrySet()) {
            String date = entry.getKey();
            ArrayList<EventModel> originalEvents = new ArrayList<>(entry.getValue());
            eventsByDate.put(date, originalEvents);
        }

        
        // Update the sorted date keys
        sortedDateKeys = new ArrayList<>(eventsByDate.keySet());
        
        // Update the pager adapter
        if (pagerAdapter != null) {
            // The same refresh-then-rebuild order as filterEvents; the rebuild also re-sorts the
            // restored lists by time.
            pagerAdapter.notifyDataSetChanged();
        }
        
        // Rebuild tabs
        setupViewPagerAndTabs();
    }


    /**
     * Case-insensitive substring match: query must already be lowercased, as the search listener
     * does, and a hit in title, category or type is enough.
     */
    private boolean eventMatchesQuery(EventModel event, String query) {
        // Check if title, category or type contains the query
        return event.getTitle().toLowerCase(Locale.getDefault()).contains(query) ||
               event.getCategory().toLowerCase(Locale.getDefault()).contains(query) ||
               event.getType().toLowerCase(Locale.getDefault()).contains(query) ;
    }
    
    /**
     * Back first closes an open search, whose collapse listener restores all events; only a second
     * back leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        } else {
            super.onBackPressed();
        }
    }
}
