/*
 * Shows one category's events in tabs, one tab per GMT calendar day, under a clock of the device
 * time that refreshes every second. onCreate reads the category name and the optional event list
 * from the intent, then loadEvents passes that list to LiveEvents. Its success callback, or on
 * error the database cache, fills allEvents, which organizeEventsByDate groups by day key and
 * setupViewPagerAndTabs orders into sortedDateKeys. The pager adapter and the tabs both read
 * sortedDateKeys and eventsByDate, so both are rebuilt before the adapter is set. Link taps from
 * the list adapter arrive in onLinkClicked, which plays an event only while the current time is
 * inside its start–end window.
 */
package com.lanlatia.tv.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.lanlatia.tv.DatabaseHelper;
import com.lanlatia.tv.R;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.adapters.LiveEventsAdapter;
import com.lanlatia.tv.databinding.ActivityCategoryEventsBinding;
import com.lanlatia.tv.dialog.LinkDialog;
import com.lanlatia.tv.dialog.VideoPlayerDialog;
import com.lanlatia.tv.models.ChannelsModel;
import com.lanlatia.tv.models.EventModel;
import com.lanlatia.tv.models.StreamLinksModel;
import com.lanlatia.tv.network.LiveEvents;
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
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class LiveEventsPerCatActivity extends AppCompatActivity implements LiveEventsAdapter.EventClickListener {
    private static final String TAG = "CatEventsActivityAG";
    /**
     * Intent keys written by start and read back in onCreate; the two must stay identical.
     */
    private static final String EXTRA_EVENTS = "events";
    private static final String EXTRA_CATEGORY_NAME = "category_name";

    private ActivityCategoryEventsBinding binding;
    /**
     * Raw loaded list; it may repeat an event id, and organizeEventsByDate keeps only the first
     * occurrence.
     */
    private ArrayList<EventModel> allEvents = new ArrayList<>();
    private ArrayList<EventModel> filteredEvents = new ArrayList<>();
    /**
     * Keys are "dd-MM-yyyy" strings of the event start in GMT; each list keeps the order of
     * allEvents.
     */
    private Map<String, ArrayList<EventModel>> eventsByDate = new HashMap<>();
    private LiveEventsAdapter eventsAdapter;
    private EventsPagerAdapter pagerAdapter;
    private String categoryName;
    private Timer clockTimer;
    /**
     * Bound to the main looper so the clock timer's background thread can hand view updates back
     * to the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stays null when the intent carries no events extra, and is then passed to LiveEvents as
     * null.
     */
    private ArrayList<EventModel> categoryEvents = null;
    /**
     * Chronological day keys; page i of the pager and tab i both stand for sortedDateKeys.get(i).
     */
    private List<String> sortedDateKeys = new ArrayList<>();

    /**
     * events must be non-null, since its size is logged before the activity is started.
     */
    public static void start(Context context, String categoryName, ArrayList<EventModel> events) {
        Intent intent = new Intent(context, LiveEventsPerCatActivity.class);
        intent.putExtra(EXTRA_CATEGORY_NAME, categoryName);
        intent.putParcelableArrayListExtra(EXTRA_EVENTS, events);
        Log.d("STARTTAG", "start: "+categoryName+" events="+events.size());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityCategoryEventsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Without the extra, the title view keeps its layout text and "Events" is only stored in
        // the field.
        if (getIntent().hasExtra(EXTRA_CATEGORY_NAME)) {
            categoryName = getIntent().getStringExtra(EXTRA_CATEGORY_NAME);
            binding.titleText.setText(categoryName);
        } else {
            categoryName = "Events";
        }
        if (getIntent().hasExtra(EXTRA_EVENTS)) {
            categoryEvents = getIntent().getParcelableArrayListExtra(EXTRA_EVENTS);
        }

        // setupUI writes the clock text once at once; the timer started last then refreshes it
        // every second.
        setupUI();
        loadEvents();
        startClockTimer();
    }

    private void setupUI() {
        binding.backButton.setOnClickListener(v -> onBackPressed());
        if (!Stash.getBoolean("legacy_view")) {
            binding.viewPager.setBackgroundColor(getResources().getColor(R.color.dark));
        } else {
            binding.viewPager.setBackgroundColor(getResources().getColor(R.color.dark));
        }
        updateCurrentTimeText();
        Log.d(TAG, "setupUI: UI initialized");
    }

    /**
     * Worked example: at GMT+5:30 the offset is 19800000 ms, so hours = 5 and 19800000/60000 % 60
     * = 30, giving "GMT+05:30"; at -3:30 both parts come out negative and Math.abs turns them into
     * "GMT-03:30".
     */
    private void updateCurrentTimeText() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, yyyy", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a", Locale.getDefault());
        // The offset now in effect, daylight saving included, in hours and minutes
        int offset = calendar.getTimeZone().getOffset(calendar.getTimeInMillis());
        int offsetInHours = offset / 3600000;
        // The sign comes from the whole offset, not the hours, so -30 minutes shows as "GMT-00:30"
        // even though offsetInHours is 0.
        String sign = offset >= 0 ? "+" : "-";
        String gmtOffset = String.format(Locale.getDefault(), "GMT%s%02d:%02d", sign, Math.abs(offsetInHours), Math.abs(offset / 60000 % 60));
        String currentTime = "Current Device Time (" + gmtOffset + ")\n" +
                dateFormat.format(calendar.getTime()) +
                " - " +
                timeFormat.format(calendar.getTime());
        binding.currentTimeText.setText(currentTime);
    }

    /**
     * Cancelling any earlier timer first keeps a single clock running; the first tick fires at
     * once and then every 1000 ms.
     */
    private void startClockTimer() {
        if (clockTimer != null) {
            clockTimer.cancel();
        }
        clockTimer = new Timer();
        clockTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // TimerTask.run executes on the Timer's own thread, so the view update is posted
                // to the main-thread handler.
                handler.post(() -> updateCurrentTimeText());
            }
        }, 0, 1000);
    }

    private void loadEvents() {
        binding.progressBar.setVisibility(View.VISIBLE);
        binding.noEventsText.setVisibility(View.GONE);
        Log.d(TAG, "loadEvents: Starting to fetch events");
        LiveEvents liveEvents = new LiveEvents();
        liveEvents.fetchTimestampAndProceed(this, categoryEvents, new LiveEvents.OnEventsLoadedListener() {
            @Override
            public void onEventsLoaded(ArrayList<EventModel> events) {
                Log.d("LIVEEVENTSTAG", "onEventsLoaded: Received " + (events != null ? events.size() : 0) + " events");
                // An empty or null result only shows the empty message; the cache is consulted
                // only from onError.
                if (events == null || events.isEmpty()) {
                    Log.d("LIVEEVENTSTAG", "onEventsLoaded: No events received or empty list");
                    binding.progressBar.setVisibility(View.GONE);
                    binding.noEventsText.setVisibility(View.VISIBLE);
                    return;
                }
                allEvents.clear();
                allEvents.addAll(events);
                organizeEventsByDate();
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "onError: Error loading events: " + error);
                binding.progressBar.setVisibility(View.GONE);
                Toast.makeText(LiveEventsPerCatActivity.this, "Error loading events: " + error, Toast.LENGTH_SHORT).show();
                // The progress bar is already hidden here, so the cache path only has to show data
                // or the empty message.
                loadEventsFromCache();
            }
        });
    }

    private void loadEventsFromCache() {
        Log.d(TAG, "loadEventsFromCache: Attempting to load from cache");
        ArrayList<EventModel> cachedEvents = DatabaseHelper.getInstance().getAllUpcomingEvents();
        Log.d(TAG, "loadEventsFromCache: Got " + (cachedEvents != null ? cachedEvents.size() : 0) + " events from cache");
        // On an empty cache the progress bar stays hidden, because onError already hid it.
        if (cachedEvents == null || cachedEvents.isEmpty()) {
            binding.noEventsText.setVisibility(View.VISIBLE);
            return;
        }
        allEvents.clear();
        allEvents.addAll(cachedEvents);
        organizeEventsByDate();
    }

    /**
     * Rebuilds eventsByDate from allEvents and then the tabs, so it is run after every full
     * replacement of allEvents.
     */
    private void organizeEventsByDate() {
        eventsByDate.clear();
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        // Keys use GMT, so an event starting at 23:30 GMT falls under that GMT day even where the
        // device clock already shows the next day.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        HashSet<String> uniqueIds = new HashSet<>();
        for (EventModel event : allEvents) {
            // A repeated id is skipped, so the first event with that id in allEvents wins.
            if (uniqueIds.contains(event.getId())) {
                continue;
            }
            uniqueIds.add(event.getId());
            // Start timestamps are seconds; multiplying by 1000L converts them to milliseconds in
            // long arithmetic.
            String dateKey = formatter.format(new Date(event.getStartTimestamp() * 1000L));
            if (!eventsByDate.containsKey(dateKey)) {
                eventsByDate.put(dateKey, new ArrayList<>());
            }
            eventsByDate.get(dateKey).add(event);
        }
        Log.d(TAG, "organizeEventsByDate: Organized events into " + eventsByDate.size() + " dates");
        setupViewPagerAndTabs();
    }

    private void setupViewPagerAndTabs() {
        // Tabs are cleared first so a second load does not append a duplicate set.
        binding.tablayout.removeAllTabs();
        sortedDateKeys = new ArrayList<>(eventsByDate.keySet());
        // Keys are parsed back to dates before comparing, because comparing the strings would put
        // "01-02-…" ahead of "31-01-…"; a key that fails to parse compares as equal.
        Collections.sort(sortedDateKeys, new Comparator<String>() {
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            @Override
            public int compare(String date1, String date2) {
                try {
                    Date d1 = format.parse(date1);
                    Date d2 = format.parse(date2);
                    return d1.compareTo(d2);
                } catch (Exception e) {
                    return 0;
                }
            }
        });
        // The adapter is created after sortedDateKeys is replaced, because getCount and
        // instantiateItem read that field.
        pagerAdapter = new EventsPagerAdapter();
        binding.viewPager.setAdapter(pagerAdapter);
        SimpleDateFormat displayFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        // Tabs are added in the same sorted order as the pages so tab and page positions match.
        for (String dateKey : sortedDateKeys) {
            try {
                SimpleDateFormat keyFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                Date date = keyFormat.parse(dateKey);
                String displayDate = displayFormat.format(date);
                TabLayout.Tab tab = binding.tablayout.newTab();
                tab.setText(displayDate);
                binding.tablayout.addTab(tab);
                Log.d(TAG, "setupViewPagerAndTabs: Added tab for date " + displayDate + " with " + eventsByDate.get(dateKey).size() + " events");
            } catch (Exception e) {
                Log.e(TAG, "Error parsing date: " + dateKey, e);
            }
        }
        // These two listeners link pager and tabs in both directions: swiping selects the tab, and
        // tapping a tab moves the pager.
        binding.viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(binding.tablayout));
        binding.tablayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(binding.viewPager));
        if (!sortedDateKeys.isEmpty()) {
            // Opens on the earliest day.
            binding.viewPager.setCurrentItem(0);
        }
        binding.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onEventClicked(EventModel event) {
        Log.d(TAG, "onEventClicked: Event clicked: " + event.getTitle());
    }

    @Override
    public void onLinkClicked(EventModel event, EventModel.ChannelListItem channelItem, EventModel.LinkItem linkItem) {
        // Both ends of the window are inclusive and measured in seconds: with start 1000 and end
        // 2000, now = 2000 plays, while now = 2001 shows the "not live" toast.
        long currentTimestamp = System.currentTimeMillis() / 1000;
        boolean isEventLive = currentTimestamp >= event.getStartTimestamp() && currentTimestamp <= event.getEndTimestamp();
        if (!isEventLive) {
            Toast.makeText(this, "This event is not currently live", Toast.LENGTH_SHORT).show();
            return;
        }
        ChannelsModel streamingChannel = convertToChannelModel(event, channelItem, linkItem);
        // convertToChannelModel returns null when building the model throws.
        if (streamingChannel == null || streamingChannel.getStreamingLinks() == null) {
            Toast.makeText(this, "Error preparing stream", Toast.LENGTH_SHORT).show();
            return;
        }
        // Several links open the chooser dialog; exactly one is played directly with its own
        // token; none shows a toast.
        if (streamingChannel.getStreamingLinks().size() > 1) {
            new LinkDialog(this, streamingChannel).show();
        } else if (streamingChannel.getStreamingLinks().size() == 0) {
            Toast.makeText(this, "No streaming link found", Toast.LENGTH_SHORT).show();
        } else {
            new VideoPlayerDialog(this, streamingChannel.getStreamingLinks().get(0), streamingChannel, streamingChannel.getStreamingLinks().get(0).getToken()).showStream();
        }
    }

    /**
     * Copies only linkItem when one is given, otherwise every link of channelItem, otherwise
     * leaves an empty list. The link URL fills both _id and url. A non-numeric priority makes
     * Integer.parseInt throw, and the catch then returns null instead of a model.
     */
    private ChannelsModel convertToChannelModel(EventModel event, EventModel.ChannelListItem channelItem, EventModel.LinkItem linkItem) {
        try {
            ChannelsModel channel = new ChannelsModel();
            channel.set_id(event.getId());
            channel.setName(event.getTitle() + " - " + channelItem.getcName());
            channel.setCategory(event.getCategory());
            ArrayList<StreamLinksModel> streamingLinks = new ArrayList<>();
            if (linkItem != null) {
                StreamLinksModel link = new StreamLinksModel();
                link.set_id(linkItem.getUrl());
                link.setName(linkItem.getName());
                link.setToken(linkItem.getToken());
                link.setPriority(Integer.parseInt(linkItem.getPriority()));
                link.setRequest_header(linkItem.getRequestHeader());
                link.setPlayer_header(linkItem.getPlayerHeader());
                link.setUrl(linkItem.getUrl());
                link.setPlayer_compatibility(linkItem.getPlayerCompatibility());
                streamingLinks.add(link);
            } else if (channelItem.getLinks() != null && !channelItem.getLinks().isEmpty()) {
                for (EventModel.LinkItem sourceLink : channelItem.getLinks()) {
                    StreamLinksModel link = new StreamLinksModel();
                    link.set_id(sourceLink.getUrl());
                    link.setName(sourceLink.getName());
                    link.setToken(sourceLink.getToken());
                    link.setPriority(Integer.parseInt(sourceLink.getPriority()));
                    link.setRequest_header(sourceLink.getRequestHeader());
                    link.setPlayer_header(sourceLink.getPlayerHeader());
                    link.setUrl(sourceLink.getUrl());
                    link.setPlayer_compatibility(sourceLink.getPlayerCompatibility());
                    streamingLinks.add(link);
                }
            }
            channel.setStreamingLinks(streamingLinks);
            return channel;
        } catch (Exception e) {
            Log.e("LiveEventsActivity", "Error converting to channel model: " + e.getMessage(), e);
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops further ticks from posting clock updates once the activity is
        // destroyed.
        if (clockTimer != null) {
            clockTimer.cancel();
            clockTimer = null;
        }
    }

    /**
     * Builds each day page on demand: a fresh RecyclerView bound to that day's list from
     * eventsByDate, with the activity as click listener.
     */
    private class EventsPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return sortedDateKeys.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(LiveEventsPerCatActivity.this)
                    .inflate(R.layout.layout_events_page, container, false);
            RecyclerView recyclerView = view.findViewById(R.id.eventsRecyclerView);
            TextView noEventsText = view.findViewById(R.id.noEventsText);
            recyclerView.setLayoutManager(new LinearLayoutManager(LiveEventsPerCatActivity.this));
            String dateKey = sortedDateKeys.get(position);
            ArrayList<EventModel> eventsForDate = eventsByDate.get(dateKey);
            recyclerView.setAdapter(new LiveEventsAdapter(LiveEventsPerCatActivity.this, eventsForDate, LiveEventsPerCatActivity.this));
            if (eventsForDate.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                noEventsText.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                noEventsText.setVisibility(View.GONE);
            }
            // The inflated page is attached here and returned as its own key, which
            // isViewFromObject relies on through its identity check.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Parses the key and formats it back in the same pattern, so the title reads like the
            // key; a parse failure yields "Tab " plus the position.
            try {
                String dateKey = sortedDateKeys.get(position);
                SimpleDateFormat keyFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                SimpleDateFormat displayFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                Date date = keyFormat.parse(dateKey);
                return displayFormat.format(date);
            } catch (Exception e) {
                return "Tab " + position;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
