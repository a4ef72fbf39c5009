/*
 * Shows a grid of live-event categories under a clock that ticks every second. onCreate builds the
 * grid and adapter, then loadEvents fetches events through LiveEvents; after an error it falls
 * back to the DatabaseHelper cache. Either source fills allEvents, and processCategories turns
 * those events into CategoryModel entries with counts, which updateUI hands to the adapter.
 * Tapping a category opens LiveEventsActivity with that category's events. A Timer posts a clock
 * refresh to the main thread every second until onDestroy cancels it.
 */
package com.lanlatia.tv.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;

import com.lanlatia.tv.DatabaseHelper;
import com.lanlatia.tv.R;
import com.lanlatia.tv.adapters.EventCategoriesAdapter;
import com.lanlatia.tv.databinding.ActivityLiveEventsCatBinding;
import com.lanlatia.tv.models.CategoryModel;
import com.lanlatia.tv.models.EventModel;
import com.lanlatia.tv.network.LiveEvents;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class LiveEventCatsActivity extends AppCompatActivity implements EventCategoriesAdapter.CategoryClickListener {

    private static final String TAG = "EventCatsActivityTAG";
    private ActivityLiveEventsCatBinding binding;
    
    private EventCategoriesAdapter categoriesAdapter;
    /**
     * Events from the last successful load. The same list object goes to the adapter in setupUI,
     * so it is cleared and refilled in place, never reassigned.
     */
    private ArrayList<EventModel> allEvents = new ArrayList<>();
    /**
     * Categories currently shown; also refilled in place, and passed to the adapter both at
     * creation and through updateCategories.
     */
    private ArrayList<CategoryModel> categories = new ArrayList<>();
    /**
     * Timer tasks run on the timer's own thread, not the main thread, which is why each tick posts
     * to handler.
     */
    private Timer clockTimer;
    /**
     * Bound to the main looper so clock updates touch views on the UI thread.
     */
    private android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityLiveEventsCatBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        setupUI();
        loadEvents();
        startClockTimer();
    }
    
    private void setupUI() {
        // Toolbar
        binding.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // Setup RecyclerView with responsive span count
        int spanCount = getSpanCount();
        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        binding.categoriesRecyclerView.setLayoutManager(layoutManager);
        categoriesAdapter = new EventCategoriesAdapter(this, categories, allEvents, this);
        binding.categoriesRecyclerView.setAdapter(categoriesAdapter);

        // Initial clock update
        updateCurrentTimeText();
        
        android.util.Log.d(TAG, "setupUI: RecyclerView initialized with adapter");
    }

    private void updateCurrentTimeText() {
        // Get current time in the device's default timezone
        Calendar calendar = Calendar.getInstance();
        // Date format
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, yyyy", Locale.getDefault());
        // 12-hour time with seconds and AM/PM
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a", Locale.getDefault());
        
        // Get the GMT offset now in effect, daylight saving included
        int offset = calendar.getTimeZone().getOffset(calendar.getTimeInMillis());
        // Integer division truncates toward zero: -3:30 is -12,600,000 ms, giving -3 hours, and
        // -12,600,000/60000 % 60 = -210 % 60 = -30 minutes; the sign is printed separately and
        // both parts go through Math.abs.
        int hourOffset = offset / (3600 * 1000);
        // Hours and minutes are both kept: +5:30 gives "GMT+05:30", and -3:30 gives "GMT-03:30".
        String gmtOffset = String.format(Locale.US, "GMT%s%02d:%02d", 
                offset >= 0 ? "+" : "-", Math.abs(hourOffset), Math.abs(offset / 60000 % 60));
        
        String currentTimeText = "Current Device Time (" + gmtOffset + ")\n" +
                dateFormat.format(calendar.getTime()) + " - " + 
                timeFormat.format(calendar.getTime());
        binding.currentTimeText.setText(currentTimeText);
    }
    
    /**
     * Cancels any earlier timer first, so calling this twice does not leave two timers ticking.
     */
    private void startClockTimer() {
        // Cancel existing timer if any
        if (clockTimer != null) {
            clockTimer.cancel();
        }
        
        // Update clock every second
        clockTimer = new Timer();
        // An initial delay of 0 shows the time at once; fixed rate schedules each run from the
        // first, so a late tick is followed by quicker ones rather than drifting.
        clockTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> updateCurrentTimeText());
            }
        }, 0, 1000); // Update every second
    }

    /**
     * Shows the spinner and hides the empty text before the request. Every callback path below
     * hides the spinner again, either directly or through updateUI.
     */
    private void loadEvents() {
        binding.progressBar.setVisibility(View.VISIBLE);
        binding.noCategoriesText.setVisibility(View.GONE);
        
        android.util.Log.d(TAG, "loadEvents: Starting to fetch events");
        LiveEvents liveEvents = new LiveEvents();
        liveEvents.fetchTimestampAndProceed(this, null, new LiveEvents.OnEventsLoadedListener() {
            @Override
            public void onEventsLoaded(ArrayList<EventModel> events) {
                android.util.Log.d("LIVEEVENTSTAG", "onEventsLoaded: Received " + (events != null ? events.size() : 0) + " events");
                // A null or empty success result only shows the empty text; the cache is consulted
                // only from onError.
                if (events != null && !events.isEmpty()) {
                    allEvents.clear();
                    allEvents.addAll(events);
                    processCategories();
                } else {
                    android.util.Log.d(TAG, "onEventsLoaded: No events received or empty list");
                    binding.progressBar.setVisibility(View.GONE);
                    binding.noCategoriesText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String error) {
                android.util.Log.e(TAG, "onError: Error loading events: " + error);
                binding.progressBar.setVisibility(View.GONE);
                Toast.makeText(LiveEventCatsActivity.this, "Error loading events: " + error, Toast.LENGTH_SHORT).show();
                // Try to load from cache as fallback
                loadEventsFromCache();
            }
        });
    }

    /**
     * Fallback after a failed fetch that reads upcoming events from DatabaseHelper. On an empty
     * result it only shows the empty text, because onError has already hidden the spinner.
     */
    private void loadEventsFromCache() {
        android.util.Log.d(TAG, "loadEventsFromCache: Attempting to load from cache");
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        ArrayList<EventModel> cachedEvents = databaseHelper.getAllUpcomingEvents();
        
        android.util.Log.d(TAG, "loadEventsFromCache: Got " + (cachedEvents != null ? cachedEvents.size() : 0) + " events from cache");
        if (cachedEvents != null && !cachedEvents.isEmpty()) {
            allEvents.clear();
            allEvents.addAll(cachedEvents);
            processCategories();
            
        } else {
            binding.noCategoriesText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the API categories when that list is non-empty, otherwise builds categories from event
     * types. In the API path every loaded event counts, whatever its time. For example, types
     * "Football", "football" and "Tennis" give football=2 and tennis=1, so an API category
     * "Cricket" is dropped. Kept categories follow the API list's order.
     */
    private void processCategories() {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        
        // Get categories from API data using the DatabaseHelper method
        ArrayList<CategoryModel> apiCategories = databaseHelper.getLiveEventCategories();



        //print name and priority
        for(int i=0;i<apiCategories.size();i++){
            android.util.Log.d("CATSTAG", "name=" + apiCategories.get(i).getName() + " Priority= "+apiCategories.get(i).getPriority());
        }
        
        android.util.Log.d(TAG, "processCategories: API categories count: " + (apiCategories != null ? apiCategories.size() : 0));
        
        if (apiCategories != null && !apiCategories.isEmpty()) {
            android.util.Log.d(TAG, "processCategories: Using " + apiCategories.size() + " categories from API");
            // Clearing happens here for the API path and inside extractCategoriesFromEvents for
            // the fallback, so each path starts from an empty list.
            categories.clear();

            Map<String, Integer> eventCounts = new HashMap<>();
            for (EventModel event : allEvents) {
                String type = event.getType().toLowerCase();
                if (type != null && !type.isEmpty()) {
                    if (eventCounts.containsKey(type)) {
                        eventCounts.put(type, eventCounts.get(type) + 1);
                    } else {
                        eventCounts.put(type, 1);
                    }
                }
            }
            // Add event counts to categories and add to our list
            for (CategoryModel category : apiCategories) {
                String catName = category.getName().toLowerCase();
                if (eventCounts.containsKey(catName)) {
                    // Sets the count on the API's own CategoryModel object, which is then shown
                    // directly.
                    category.setEventCount(eventCounts.get(catName));
                    categories.add(category);
                    android.util.Log.d(TAG, "Added category: " + catName + " with " + eventCounts.get(catName) + " events");
                }
            }
        } else {
            android.util.Log.d(TAG, "processCategories: No API categories, extracting from events");
            // Fallback to extracting categories from events
            extractCategoriesFromEvents();
        }
        
        android.util.Log.d(TAG, "processCategories: Final category count: " + categories.size());
        updateUI();
    }
    /**
     * Unlike the count in processCategories, only events running now are counted: the current time
     * in seconds must lie between the event's start and end timestamps, both ends included.
     */
    private Map<String, Integer> countEventsPerCategory() {
        Map<String, Integer> eventCounts = new HashMap<>();
        long currentTimestamp = System.currentTimeMillis() / 1000;
        
        for (EventModel event : allEvents) {
            String type = event.getType().toLowerCase();
            if (type != null && !type.isEmpty()) {
                // Only count live events
                if (currentTimestamp >= event.getStartTimestamp() && currentTimestamp <= event.getEndTimestamp()) {
                    if (eventCounts.containsKey(type)) {
                        eventCounts.put(type, eventCounts.get(type) + 1);
                    } else {
                        eventCounts.put(type, 1);
                    }
                }
            }
        }
        
        return eventCounts;
    }
    /**
     * Builds one CategoryModel per lower-cased type that has a live event. Each is named by that
     * lower-cased type and given the app logo as its icon. The order follows HashMap iteration and
     * is not specified.
     */
    private void extractCategoriesFromEvents() {
        Set<String> uniqueTypes = new HashSet<>();
        Map<String, Integer> eventCounts = countEventsPerCategory();
        categories.clear();
        
        // Convert event counts to CategoryModel objects
        for (Map.Entry<String, Integer> entry : eventCounts.entrySet()) {
            String type = entry.getKey();
            int count = entry.getValue();
            
            // Only add categories with at least one live event
            if (count > 0) {
                CategoryModel category = new CategoryModel();
                category.setName(type);
                category.setEventCount(count);
                category.setIconResourceId(R.drawable.lanlatia_logo); // Default icon
                categories.add(category);
            }
        }
    }

    /**
     * Ends the loading state for every outcome. The adapter is refreshed only when there is
     * something to show, so an empty result hides the list but leaves its previous items in the
     * adapter.
     */
    private void updateUI() {
        if (categories.isEmpty()) {
            binding.noCategoriesText.setVisibility(View.VISIBLE);
            binding.categoriesRecyclerView.setVisibility(View.GONE);
        } else {
            binding.noCategoriesText.setVisibility(View.GONE);
            binding.categoriesRecyclerView.setVisibility(View.VISIBLE);
            categoriesAdapter.updateCategories(categories);
        }
        binding.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onCategoryClicked(CategoryModel category) {
        // Open events filtered by this category
        Log.d("STARTTAG", "onCategoryClicked: "+category.getName());
        LiveEventsActivity.start(this, category.getName(), getEventsForCategory(category.getName()));
    }
    
    /**
     * Matches types to the category name ignoring case, so it works whether the name keeps the
     * API's case or is a lower-cased type. There is no time filter, so the list can include events
     * that are not live now.
     */
    private ArrayList<EventModel> getEventsForCategory(String categoryName) {
        ArrayList<EventModel> filteredEvents = new ArrayList<>();
        for (EventModel event : allEvents) {
            if (event.getType().equalsIgnoreCase(categoryName)) {
                filteredEvents.add(event);
            }
        }
        return filteredEvents;
    }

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
     * Landscape takes the TV branch as well. A 411 dp portrait phone gives 3 columns; a 960 dp
     * landscape screen gives 6, capped to 5.
     */
    private int getSpanCount() {
        boolean isTv = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) || 
                      ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION);
        
        // Calculate number of columns based on screen width
        int columns = calculateNumberOfColumns(this);
        
        // For TV or landscape, use at most 5 columns
        // For phones in portrait, use at least 3 columns
        if (isTv) {
            return Math.min(columns, 5); // TV: at most 5 columns
        } else {
            return Math.max(columns, 3); // Phone portrait: minimum 3 columns
        }
    }
    
    // Calculate number of columns based on screen width using dp
    private int calculateNumberOfColumns(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float screenWidthInDp = displayMetrics.widthPixels / displayMetrics.density;
        
        float itemWidthInDp = 150; // Standard item width
        
        // Calculate columns based on available width
        int columns = (int)((screenWidthInDp / itemWidthInDp) + 0.5);
        
        return columns;
    }
    
    /**
     * Android calls this only for configuration changes the activity declares it handles. For any
     * other change the activity is recreated, and setupUI computes the span afresh.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Update number of columns when configuration changes (e.g., screen size or orientation)
        GridLayoutManager layoutManager = (GridLayoutManager) binding.categoriesRecyclerView.getLayoutManager();
        layoutManager.setSpanCount(getSpanCount());
        
        // Force RecyclerView to recalculate item sizes
        binding.categoriesRecyclerView.requestLayout();
    }


}
