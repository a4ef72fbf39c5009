/*
 * Shows one category's channels in a fragment, with a search field that offers suggestions, a
 * settings entry and a Cast button. After a deferred setup, onResume fetches the channels by
 * category name, a worker thread filters them by the current search text, and processCountries
 * then loads a country name-to-id map from the local database or, when that is empty, from the
 * server. Only when that map is ready is a new CommonFragment built from the filtered list and the
 * map and swapped into the container. The search callbacks, both back handlers and the fetch path
 * share searchFilter, listApplied, alreadyInView and searchedList, so clearing the filter and
 * calling getData again is how the full list comes back. Cast state lives on the application
 * object: it is attached during resume and, when not running on a TV, partly detached on pause.
 */
package com.lanlatia.tv.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lanlatia.tv.Constants;
import com.lanlatia.tv.DatabaseHelper;
import com.lanlatia.tv.MyApplication;
import com.lanlatia.tv.R;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.Utils;
import com.lanlatia.tv.VolleySingleton;
import com.lanlatia.tv.adapters.SuggestionsAdapter;
import com.lanlatia.tv.base.AdvertisementActivity;
import com.lanlatia.tv.base.NetworkViewModel;
import com.lanlatia.tv.databinding.ActivityChannelsBinding;
import com.lanlatia.tv.dialog.PasswordDialog;
import com.lanlatia.tv.fragments.CommonFragment;
import com.lanlatia.tv.models.ChannelsModel;
import com.lanlatia.tv.network.ApiCaller;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.material.navigation.NavigationView;
import com.ironsource.mediationsdk.IronSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends AdvertisementActivity, whose static counter is bumped on each settings tap. It is
 * registered as a navigation listener, but every item selection is reported as not handled.
 */
public class ChannelsActivity extends AdvertisementActivity implements NavigationView.OnNavigationItemSelectedListener {
    // region [Init]
    private static String TAG = "ChannelsActivityTAG";
    /**
     * Stays -1 when the launching intent has no category_id. It is only forwarded to
     * SearchResultsActivity; fetches use name instead.
     */
    private int category_id=-1;
    /**
     * Used both as the upper-cased toolbar title and as the key passed to fetchPerTab.
     * receiveExtra replaces this default with the intent extra.
     */
    private String name="";
    private ActivityChannelsBinding binding;


    /**
     * Passed to CastContext.getSharedInstance both in initializeCast and in the session lookup in
     * onResume.
     */
    private Executor localExecutor = Executors.newSingleThreadExecutor();
    public MenuItem mediaRouteMenuItem;
    private SuggestionsAdapter suggestionsAdapter;
    public SearchView searchView;
    MenuItem searchMenuItem;
    /**
     * Current search text, or null before the first text change. Close, collapse and back set it
     * to empty. getData keeps only channels whose name contains it, ignoring case.
     */
    private String searchFilter;
    /**
     * Becomes true once a non-empty channel list has been processed. Together with alreadyInView,
     * it lets getData skip work when the server returns identical data. Paths that clear an active
     * filter set it back to false so the next fetch rebuilds the fragment.
     */
    private boolean listApplied = false;
    /**
     * Unfiltered copy of the last processed server list, compared by toString with each fresh
     * result.
     */
    private ArrayList<ChannelsModel> alreadyInView = new ArrayList<>();
    private boolean isConfigChange = false;

    NetworkViewModel nvm;
    private boolean countriesDataLoaded = false;
    DatabaseHelper dbHelper = DatabaseHelper.getInstance();
    /**
     * Filtered list that processCountriesResponse hands to the new fragment. It is null until the
     * first fetch has been processed, and it is written on the main thread just before
     * processCountries runs.
     */
    ArrayList<ChannelsModel> searchedList = null;
    /**
     * Saved in the instance state, so a recreated activity does not fetch again in onResume.
     * forceDataReload clears it.
     */
    private boolean dataAlreadyLoaded = false;

    /**
     * Writes the extras under the same two keys that receiveExtra reads back.
     */
    public static void start(Context ctx,int id,String name){
        Log.d(TAG, "start: launching activity for "+name);
        Intent intent = new Intent(ctx, ChannelsActivity.class);
        intent.putExtra("category_id",id);
        intent.putExtra("category_name",name);
        ctx.startActivity(intent);
    }

    void receiveExtra(){
        category_id = getIntent().getIntExtra("category_id",-1);
        name = getIntent().getStringExtra("category_name");

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The action bar home item closes the activity outright.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // endregion

    // region [onCreate and UI Setup]
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: activity starting for "+getIntent().getStringExtra("category_name"));

        // Extract intent data first
        receiveExtra();
        super.onCreate(savedInstanceState);

        // Initialize view binding
        binding = ActivityChannelsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // receiveExtra has already run before super.onCreate, so name holds the intent extra
            // here rather than its empty default.
            actionBar.setTitle(name.toUpperCase());
        }
        // Show loading indicator immediately
        binding.indeterminateBar.setVisibility(View.VISIBLE);
        ColorStateList colorStateList =
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.blueViolet));
        binding.indeterminateBar.setIndeterminateTintList(colorStateList);
        // With the flag restored, onResume only hides the progress bar and refreshes whatever
        // CommonFragment is already in the container instead of fetching.
        if(savedInstanceState!=null){
            dataAlreadyLoaded=savedInstanceState.getBoolean("dataAlreadyLoaded",false);
        }
        Log.d(TAG, "onCreate: basic UI ready, deferring heavy initialization");
        // Posted to run after onCreate returns. nvm and suggestionsAdapter are null until then,
        // which is why most callers null-check the adapter.
        binding.getRoot().post(this::initializeUI);
    }

    /**
     * Creates nvm and installs a cast state listener on the application that only logs. It then
     * builds the suggestions adapter and registers the back callback. An exception is logged and
     * skips the remaining steps, leaving those fields null.
     */
    private void initializeUI() {
        Log.d(TAG, "initializeUI: starting deferred initialization");
        try {
            nvm = new NetworkViewModel();

            ((MyApplication) this.getApplication()).mCastStateListener = state -> {
                Log.d(TAG, "onCastStateChanged: " + state);
            };

            // Initialize suggestions adapter
            suggestionsAdapter = new SuggestionsAdapter(this,
                    new ArrayList<>(),
                    channel -> {
                        String searchText = channel.getName();
                        closeSearchView();
                        Intent intent = new Intent(this, SearchResultsActivity.class);
                        intent.putExtra("search_query", searchText);
                        intent.putExtra("category_id", category_id);
                        intent.putExtra("category_name", name);
                        startActivity(intent);
                    },1);



            // Setup back button
            setupBackButton();

            Log.d(TAG, "initializeUI: deferred initialization complete");

        } catch (Exception e) {
            Log.e(TAG, "initializeUI: error in deferred initialization", e);
        }
    }

    /**
     * Back while suggestions are visible clears the filter and refetches the unfiltered list.
     * Otherwise it finishes the activity. The toolbar navigation icon is routed here too.
     */
    private void setupBackButton() {
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (binding.suggestions.getVisibility() == View.VISIBLE) {
                    Log.d(TAG, "handleOnBackPressed: clear filter");
                    searchFilter = "";
                    listApplied = false;
                    // Setting listApplied to false just above makes getData rebuild the fragment
                    // with the full list even if the server data is unchanged.
                    getData();
                    binding.suggestions.setVisibility(View.GONE);
                } else {
                    Log.d(TAG, "handleOnBackPressed: go back");
                    finish();
                }
            }
        });
    }
    // endregion

    // region [Data Fetching]
    private void getData() {
        // Fetches channels for name. A worker thread then copies them, feeds the suggestions
        // adapter, records them in alreadyInView and applies searchFilter. The filtered result
        // reaches the screen through processCountries on the main thread. The spinner is hidden
        // here when the update is skipped or throws; otherwise processCountriesResponse hides it.
        Log.d(TAG, "getData: starting data fetch for "+name);

        try {
            // Show indeterminate progress bar (immediate feedback)
            binding.indeterminateBar.setVisibility(View.VISIBLE);
            ColorStateList colorStateList =
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.blueViolet));
            binding.indeterminateBar.setIndeterminateTintList(colorStateList);

            ApiCaller.instance.getChannelCalls().fetchPerTab(this,name, channels -> {
                Log.d(TAG, "getData: received " + channels.size() + " channels");

                // Equality rests on ChannelsModel's toString. Two fetches with the same content
                // give sameData true.
                boolean sameData = alreadyInView != null &&
                        alreadyInView.toString().equals(channels.toString());

                // Process data in background thread
                if (!isFinishing() && (!listApplied || !sameData)) {
                    // Runs when the activity is alive and either no non-empty list has been
                    // applied yet or the data changed. Example: a first fetch of 20 channels runs
                    // and sets listApplied to true, and an identical second fetch is skipped. An
                    // empty result leaves listApplied false, so the next fetch always runs.
                    new Thread(() -> {
                        try {
                            // Create defensive copy for thread safety
                            ArrayList<ChannelsModel> listCopy = new ArrayList<>(channels);

                            // Update adapter with copy
                            runOnUiThread(() -> {
                                if (suggestionsAdapter != null) {
                                    suggestionsAdapter.setFullList(listCopy);
                                }
                            });

                            // Recorded before filtering, so the next comparison is against the
                            // unfiltered server list whatever the search text is.
                            alreadyInView = new ArrayList<>(channels);
                            listApplied = !channels.isEmpty();

                            // Process search filter in background
                            ArrayList<ChannelsModel> filteredList = new ArrayList<>(channels);
                            // Case-insensitive substring match. With any filter set, channels with
                            // a null name are dropped. Example: filter "Sport" becomes "sport",
                            // which keeps "Kids Sports" and drops "News 24".
                            if (searchFilter != null && !searchFilter.isEmpty()) {
                                String searchText = searchFilter.toLowerCase();
                                java.util.Iterator<ChannelsModel> iterator = filteredList.iterator();
                                while (iterator.hasNext()) {
                                    ChannelsModel item = iterator.next();
                                    if (item.getName() == null ||
                                            !item.getName().toLowerCase().contains(searchText)) {
                                        iterator.remove();
                                    }
                                }
                            }

                            // UI updates on main thread
                            runOnUiThread(() -> {
                                // Assigned on the main thread, where processCountriesResponse also
                                // reads it, so the fragment gets this result.
                                searchedList = filteredList;
                                Log.d(TAG, "getData: filtered list size is " + searchedList.size());
                                // Countries are reloaded after every processed fetch, because the
                                // fragment is only built once the country map is ready.
                                processCountries();
                            });

                        } catch (Exception e) {
                            Log.e(TAG, "getData: error in background processing", e);
                            runOnUiThread(() -> binding.indeterminateBar.setVisibility(View.GONE));
                        }
                    }).start();
                } else {
                    // Skipped update: the current fragment stays as it is and only the spinner is
                    // hidden.
                    binding.indeterminateBar.setVisibility(View.GONE);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "getData: error", e);
            binding.indeterminateBar.setVisibility(View.GONE);
        }
    }


    /**
     * Uses the database copy when it holds at least one country. Otherwise it asks the server,
     * which also fills the database.
     */
    private void processCountries() {

        // Try to fetch and process countries data
        JSONArray countriesArray = dbHelper.getCountriesAsJsonArray();
        // An empty cached array serialises as "[]" and is treated like a missing cache.
        if (countriesArray != null && !countriesArray.toString().equals("[]")) {
            // Use local data if available
            processCountriesResponse(countriesArray);
        } else {
            // Fetch from server if no local data, with caching handling
            fetchCountriesFromServer();
        }
    }
    // endregion

    // region [Menu and Search Setup]
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the search, Cast and settings items. The toolbar navigation icon is sent through
        // the back dispatcher, so it follows the same suggestion-clearing logic as the back key.
        getMenuInflater().inflate(R.menu.navigation_setting, menu);

        binding.toolbar.setNavigationOnClickListener(v -> {
            getOnBackPressedDispatcher().onBackPressed();
        });

        MenuItem settingsItem = menu.findItem(R.id.nav_settings_top);

        // Setup search after basic menu is created
         searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        if (searchView != null) {
            searchView.setFocusable(true);
            searchView.setFocusableInTouchMode(true);

            // Apply TV-specific setup only on TV
            if (Utils.isRunningOnTV(this)) {
                // Posted to the main looper, so the TV focus and key wiring runs after this menu
                // setup returns.
                new Handler(Looper.getMainLooper()).post(this::setupTVSearch);
            }

            // Setup common search functionality
            setupSearchView();
        }

        // Setup Cast button
        mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(),
                menu, R.id.media_route_menu_item);

        // Settings click handler
        if (settingsItem != null) {
            // Every tap increments the shared advertisement counter before the lock is checked.
            // With lockState true, a PasswordDialog is shown instead of SettingsActivity.
            settingsItem.setOnMenuItemClickListener(item -> {
                AdvertisementActivity.counter.setValue(it -> it + 1);
                boolean locked = Stash.getBoolean("lockState", false);
                if (!locked) {
                    startActivity(new Intent(this, SettingsActivity.class));
                } else {
                    new PasswordDialog(this).show();
                }
                return true;
            });
        }

        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Expanding shows the keyboard, and collapsing or closing hides suggestions and clears the
     * filter. Typing filters the suggestions adapter, submitting opens SearchResultsActivity, and
     * D-pad down moves into the suggestion list. Returns at once if the menu item or its action
     * view is missing, and attaches the adapter only once initializeUI has built it.
     */
    private void setupSearchView() {
        if (searchMenuItem == null || searchView == null) return;

        // Set up search action expand listeners (common to both TV and phone)
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                showKeyboardForSearchView();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Unlike the close listener, collapsing neither resets listApplied nor refetches,
                // so the fragment keeps the list it was last built with.
                binding.suggestions.setVisibility(View.GONE);
                if (suggestionsAdapter != null) {
                    suggestionsAdapter.filter(null);
                }
                searchFilter = "";
                return true;
            }
        });

        // Close search listener
        searchView.setOnCloseListener(() -> {
            // listApplied is reset only when a filter was active, so getData rebuilds with the
            // full list. With no filter, an unchanged result is skipped.
            if (searchFilter != null && !searchFilter.isEmpty()) {
                listApplied = false;
            }
            if (suggestionsAdapter != null) {
                suggestionsAdapter.filter(null);
            }
            getData();
            searchFilter = "";
            binding.suggestions.setVisibility(View.GONE);
            // Returning false keeps SearchView's default close behaviour of clearing the text and
            // collapsing.
            return false;
        });

        // Connect the suggestions adapter to the RecyclerView
        if (suggestionsAdapter != null) {
            // Set here: the first commit's own androidx.recyclerview.R keeps its attribute ids, so
            // RecyclerView cannot read app:layoutManager from the layout.
            binding.suggestions.setLayoutManager(new LinearLayoutManager(this));
            binding.suggestions.setAdapter(suggestionsAdapter);
        }

        // Query text listener
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Intent intent = new Intent(ChannelsActivity.this, SearchResultsActivity.class);
                intent.putExtra("search_query", query);
                intent.putExtra("category_id", category_id);
                intent.putExtra("category_name", name);
                startActivity(intent);
                closeSearchView();
                // Returning true marks the submit as handled, so SearchView does not launch its
                // own search.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The typed text filters the suggestions adapter at once. The channel grid only
                // reflects searchFilter on the next getData.
                searchFilter = newText;

                if (newText != null && !newText.isEmpty()) {
                    binding.suggestions.setVisibility(View.VISIBLE);

                    if (suggestionsAdapter != null) {
                        suggestionsAdapter.filter(newText);
                    }

                    // Force layout to render properly
                    binding.suggestions.post(() -> {
                        // Runs on a later frame and requests layout only when at least one
                        // suggestion matches.
                        if (suggestionsAdapter != null && suggestionsAdapter.getItemCount() > 0) {
                            binding.suggestions.requestLayout();
                        }
                    });
                } else {
                    // Empty text hides the list but leaves the adapter's last filter in place.
                    binding.suggestions.setVisibility(View.GONE);
                }

                return true;
            }
        });

        // Common key listener for search view
        searchView.setOnKeyListener((v, keyCode, event) -> {
            // D-pad down moves focus to the first laid-out row. getChildAt(0) is the first visible
            // child, not necessarily adapter position 0 when the list is scrolled.
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {

                if (binding.suggestions.getVisibility() == View.VISIBLE &&
                        binding.suggestions.getChildCount() > 0) {

                    View firstItem = binding.suggestions.getChildAt(0);
                    if (firstItem != null) {
                        firstItem.requestFocus();
                        return true;
                    }
                }
            }
            // Other keys go on to SearchView's own handling.
            return false;
        });
    }
    // endregion

    // region [Cast and Media Controls]
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }

    private void initializeCast() {
        // Obtains the shared CastContext asynchronously and stores it on the application, then
        // attaches the application-held state and session listeners to it. A failure is only
        // logged, leaving mCastContext as it was.
        CastContext.getSharedInstance(this, localExecutor).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.d(TAG, "initializeCast: Cast initialized successfully");
                ((MyApplication) this.getApplication()).mCastContext = task.getResult();
                ((MyApplication) this.getApplication()).mCastContext.addCastStateListener(((MyApplication) this.getApplication()).mCastStateListener);
                ((MyApplication) this.getApplication()).mCastContext.getSessionManager().addSessionManagerListener(((MyApplication) this.getApplication()).mSessionManagerListener, CastSession.class);
            } else {
                Log.e(TAG, "initializeCast: Cast initialization failed", task.getException());
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume keys are offered to the CastContext first; if it does not consume them, normal
        // dispatch continues.
        if (((MyApplication) this.getApplication()).mCastContext != null) {
            return ((MyApplication) this.getApplication()).mCastContext.onDispatchVolumeKeyEventBeforeJellyBean(event)
                    || super.dispatchKeyEvent(event);
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    // endregion

    // region [Session Management]

    @Override
    protected void onResume() {
        // After super.onResume, the rest is posted 50 ms later: Cast setup, then the first channel
        // fetch or just hiding the spinner, then a refresh of any existing CommonFragment, then a
        // Cast session lookup and IronSource resume. An exception in that block is logged and
        // skips the later steps.
        Log.d(TAG, "onResume: starting");

        // Call super first
        super.onResume();

        // Delay heavy operations by 50ms
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                // Initialize Cast after the delay
                initializeCast();

                // The flag is set as soon as the fetch starts, not when data arrives, so a second
                // resume before the response does not start another fetch.
                if(!dataAlreadyLoaded){
                    getData();
                    dataAlreadyLoaded=true;

                }
                else{
                    binding.indeterminateBar.setVisibility(View.GONE);
                }
                Fragment fragment = getSupportFragmentManager().findFragmentById(binding.fragmentContainer.getId());
                if (fragment instanceof CommonFragment) {
                    ((CommonFragment) fragment).refreshAdapter();
                }

                // Reconnect Cast Session if needed
                if (((MyApplication) this.getApplication()).mCastSession == null) {
                    // Looks up a session only when the application has none. The result is null
                    // when nothing is casting.
                    CastContext.getSharedInstance(getApplicationContext(), localExecutor)
                            .addOnCompleteListener(task -> {
                                if (task.isSuccessful()) {
                                    ((MyApplication) this.getApplication()).mCastSession =
                                            task.getResult().getSessionManager().getCurrentCastSession();
                                }
                            });
                }


                // Resume IronSource
                IronSource.onResume(this);

            } catch (Exception e) {
                Log.e(TAG, "onResume: error", e);
            }
        }, 50);
    }

    /**
     * Refetches regardless of the saved flag. listApplied is left as it is, so an unchanged server
     * result is still skipped.
     */
    public void forceDataReload() {
        dataAlreadyLoaded = false;
        getData();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persisted so a recreated activity keeps skipping the automatic fetch in onResume.
        outState.putBoolean("dataAlreadyLoaded",dataAlreadyLoaded);
    }

    @Override
    protected void onPause() {
        // Clean up Cast listeners
        if (!Utils.isRunningOnTV(this)) {
            // Listeners are detached only when not running on a TV. If the shared CastContext is
            // null, requireNonNull throws and the catch logs it.
            try {
                Objects.requireNonNull(CastContext.getSharedInstance()).removeCastStateListener(((MyApplication) this.getApplication()).mCastStateListener);
                CastContext.getSharedInstance().getSessionManager().removeSessionManagerListener(((MyApplication) this.getApplication()).mSessionManagerListener, CastSession.class);
            } catch (Exception e) {
                Log.e(TAG, "onPause: error with cast cleanup", e);
            }
        }
        super.onPause();
        IronSource.onPause(this);
    }


    /**
     * Keeps the application's mCastSession in step with session start, resume and end, and
     * rebuilds the options menu for each. The remaining callbacks only log.
     */
    private class MySessionManagerListener implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionEnded(CastSession session, int error) {
            Log.d(TAG, "onSessionEnded");
            // Cleared only when the ending session is the one stored, so ending a different
            // session leaves it in place.
            if (session == ((MyApplication) getApplication()).mCastSession) {
                ((MyApplication) getApplication()).mCastSession = null;
            }
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            Log.d(TAG, "onSessionResumed");
            ((MyApplication) getApplication()).mCastSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            Log.d(TAG, "onSessionStarted");
            ((MyApplication) getApplication()).mCastSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionStarting(CastSession session) {
            Log.d(TAG, "onSessionStarting");
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            Log.d(TAG, "onSessionStartFailed");
        }

        @Override
        public void onSessionEnding(CastSession session) {
            Log.d(TAG, "onSessionEnding");
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
            Log.d(TAG, "onSessionResuming");
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
            Log.d(TAG, "onSessionResumeFailed");
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            Log.d(TAG, "onSessionSuspended");
        }
    }


    // endregion

    // region [Search View Management]

    private void closeSearchView() {
        // Drops focus and collapses the action item, which fires the collapse listener and clears
        // searchFilter. It then empties the query and hides suggestions. Does nothing before the
        // menu exists.
        if (searchView != null && searchMenuItem != null) {
            searchView.clearFocus();
            searchMenuItem.collapseActionView();
            // false: clearing the text must not submit it as a query.
            searchView.setQuery("", false);
            searchView.setIconified(true);
            binding.suggestions.setVisibility(View.GONE);

            if (suggestionsAdapter != null) {
                suggestionsAdapter.filter(null);
            }
        }
    }

    /**
     * Expands the search view and asks for the soft keyboard three times: at once, after 100 ms,
     * and after 200 ms. The last attempt also sets the window's soft-input mode to visible.
     * Returns early if the view or its text field is missing.
     */
    private void showKeyboardForSearchView() {
        if (searchView == null) return;

        // Make sure search view is expanded and focusable
        searchView.setIconified(false);
        searchView.requestFocusFromTouch();

        // Try to show keyboard immediately
        View editText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        if (editText == null) return;

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        editText.requestFocus();
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);

        // Use handler with small delay to ensure UI is ready
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            editText.requestFocus();
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }, 100);

        // One more time with longer delay as backup
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            editText.requestFocus();
            imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        }, 200);
    }

    /**
     * Looks up appcompat SearchView's inner edit frame and text field and makes both focusable. A
     * click, OK or Enter key, or focus on the frame then opens the keyboard through
     * showKeyboardForSearchView.
     */
    private void setupTVSearch() {
        if (searchView == null) return;

        View searchEditFrame = searchView.findViewById(androidx.appcompat.R.id.search_edit_frame);
        View searchSrc = searchView.findViewById(androidx.appcompat.R.id.search_src_text);

        if (searchEditFrame == null || searchSrc == null) return;

        // Make views focusable
        searchEditFrame.setFocusable(true);
        searchEditFrame.setFocusableInTouchMode(true);
        searchSrc.setFocusable(true);
        searchSrc.setFocusableInTouchMode(true);

        // Set click listeners to show keyboard
        View.OnClickListener showKeyboard = v -> showKeyboardForSearchView();
        searchEditFrame.setOnClickListener(showKeyboard);
        searchSrc.setOnClickListener(showKeyboard);

        // Set key listeners for D-pad center (OK button) and Enter
        searchEditFrame.setOnKeyListener((v, keyCode, event) -> {
            // Consuming the key stops it from also reaching the text field's default handling.
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                showKeyboardForSearchView();
                return true;
            }
            return false;
        });

        searchSrc.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                showKeyboardForSearchView();
                return true;
            }
            return false;
        });

        // Show keyboard when the edit frame gains focus
        searchEditFrame.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                showKeyboardForSearchView();
            }
        });
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with suggestions visible clears the query, filter and adapter filter and refocuses
        // the search field. Unlike the back callback, it does not refetch. Back with an expanded
        // search view closes it; any other back falls through.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (binding.suggestions.getVisibility() == View.VISIBLE) {
                binding.suggestions.setVisibility(View.GONE);
                searchView.setQuery("", false);  // Reset search text
                searchFilter = "";  // Clear stored filter
                if (suggestionsAdapter != null) {
                    suggestionsAdapter.filter(null);  // Reset adapter to show all items
                }
                searchView.requestFocus();
                return true;
            }

            if (searchView != null && !searchView.isIconified()) {
                closeSearchView();
                return true;
            }
        }

        // Up from the first suggestion row returns focus to the search field; from other rows
        // normal focus movement applies.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && binding.suggestions.hasFocus()) {
            View focusedChild = binding.suggestions.getFocusedChild();
            if (focusedChild != null && binding.suggestions.getChildAdapterPosition(focusedChild) == 0) {
                searchView.requestFocus();
                return true;
            }
        }

        // When pressing DOWN arrow key from search field
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN &&
                searchView != null &&
                !searchView.isIconified() &&
                binding.suggestions.getVisibility() == View.VISIBLE &&
                binding.suggestions.getChildCount() > 0) {


            // Focus goes to the list and then to its first laid-out child. The event is consumed
            // even when that child is null.
            binding.suggestions.requestFocus();
            if (binding.suggestions.getChildAt(0) != null) {
                binding.suggestions.getChildAt(0).requestFocus();

            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Called only for configuration changes the activity handles itself, so nothing is
        // recreated and the current fragment just recomputes its column count.
        super.onConfigurationChanged(newConfig);
        isConfigChange = true;

        // Update existing adapter's column count
        Fragment f = getSupportFragmentManager().findFragmentById(binding.fragmentContainer.getId());
        if (f instanceof CommonFragment) {
            ((CommonFragment) f).updateColumnCount();
        }
    }
    // endregion

    // region [Countries Management]
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Every navigation item is reported as not handled.
        return false;
    }

    private void processCountriesResponse(JSONArray countriesArray) {
        // Early return with minimal work. An empty array still shows the channels, unranked.
        if (countriesArray == null) {
            binding.indeterminateBar.setVisibility(View.GONE);
            return;
        }
        // Process in background thread to avoid UI lag
        new Thread(() -> {
            // Parses each entry's name and id into a map on a worker thread. A missing key or
            // wrong type throws, which hides the spinner and builds no fragment. Example: [{name
            // "Peru", id 7}] gives {Peru=7}, and a later entry with the same name overwrites the
            // earlier id.
            try {
                // Process data on background thread
                HashMap<String, Integer> countriesMap = new HashMap<>(countriesArray.length());

                for (int i = 0; i < countriesArray.length(); i++) {
                    JSONObject country = countriesArray.getJSONObject(i);
                    String name = country.getString("name");
                    int id = country.getInt("id");
                    countriesMap.put(name, id);
                }

                // Update UI on main thread
                runOnUiThread(() -> {
                    // When a map already exists, the same object is cleared and refilled rather
                    // than replaced.
                    try {
                        // Update ViewModel
                        if (nvm.countriesMap == null) {
                            nvm.countriesMap = countriesMap;
                        } else {
                            nvm.countriesMap.clear();
                            nvm.countriesMap.putAll(countriesMap);
                        }

                        countriesDataLoaded = true;
                        // Optional hook on nvm, run after the map is filled and before the
                        // fragment is rebuilt.
                        if (nvm.onCountriesLoaded != null) {
                            nvm.onCountriesLoaded.run();
                        }

                        // Early check to prevent unnecessary work
                        if (searchedList == null || searchedList.isEmpty()) {
                            // An empty filtered list leaves the current fragment in place. For
                            // example, a filter with no matches does not clear the grid.
                            binding.indeterminateBar.setVisibility(View.GONE);
                            return;
                        }

                        // Early exit if activity is finishing
                        if (isFinishing()) {
                            binding.indeterminateBar.setVisibility(View.GONE);
                            return;
                        }

                        // Create fragment
                        CommonFragment commonFragment = new CommonFragment(searchedList, 1);
                        commonFragment.setCountriesMap(nvm.countriesMap);

                        FragmentTransaction transaction =
                                getSupportFragmentManager().beginTransaction();
                        transaction.replace(binding.fragmentContainer.getId(), commonFragment);

                        try {
                            // commitNow applies the replacement synchronously. It throws if called
                            // after state has been saved, and the catch then just hides the
                            // spinner.
                            transaction.commitNow();

                            // Delay hiding the indeterminate bar by 300ms
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (binding != null) {
                                    binding.indeterminateBar.setVisibility(View.GONE);
                                }
                            }, 300);
                        } catch (Exception e) {
                            Log.w(TAG, "Error committing fragment transaction", e);
                            binding.indeterminateBar.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error in UI thread", e);
                        binding.indeterminateBar.setVisibility(View.GONE);
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "Error processing countries response", e);
                runOnUiThread(() -> binding.indeterminateBar.setVisibility(View.GONE));
            }
        }).start();
    }

    private void fetchCountriesFromServer() {
        // POSTs to the countries endpoint. On success, the data array is shown, saved to the
        // database, and its fetch time stored under countries_api_time in milliseconds. A response
        // without a data array continues with an empty array.
        JsonObjectRequest countriesRequest = new JsonObjectRequest(Request.Method.POST,
                Constants.countries,
                Utils.getJsonBodyForApi("api-v2-channelcountry"), response -> {
            try {
                JSONArray countriesArray = response.getJSONArray("data");

                // Process the data
                processCountriesResponse(countriesArray);

                // Cache the data for future use
                dbHelper.saveCountries(countriesArray);
                Stash.put("countries_api_time", Calendar.getInstance().getTimeInMillis());
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing countries data", e);
                processCountriesResponse(new JSONArray());
            }
        }, error -> {
            Log.e(TAG, "Error fetching countries: " + error.toString());
            // Try to use cached data as fallback, else show the channels without countries
            if (dbHelper.hasCachedData("countries")) {
                processCountriesCache();
            } else {
                processCountriesResponse(new JSONArray());
            }
        });

        // Set a longer timeout
        countriesRequest.setRetryPolicy(new DefaultRetryPolicy(
                15000, // 15 seconds
                2,     // max retries
                1.5f   // backoff multiplier
        ));

        // Use try-catch to prevent crashes if Volley instance is unavailable
        try {
            // With the policy above, Volley adds 1.5 times the current timeout on each retry, so
            // the three attempts wait 15 s, 37.5 s and 93.75 s before the error listener runs.
            VolleySingleton.getmInstance(this).getRequestQueue().add(countriesRequest);
        } catch (Exception e) {
            Log.e(TAG, "Error adding request to queue", e);
            // If queue fails, use cached data as last resort
            if (dbHelper.hasCachedData("countries")) {
                processCountriesCache();
            }
        }

    }
    // Helper method to process cached countries data
    private void processCountriesCache() {
        // Rereads the database copy and processes it. Only exceptions from the read, or from
        // starting processing, reach this catch, which then falls back to a server fetch. Parse
        // errors are handled inside processCountriesResponse.
        try {
            JSONArray cachedCountries = dbHelper.getCountriesAsJsonArray();
            processCountriesResponse(cachedCountries);
        } catch (Exception e) {
            Log.e(TAG, "Error processing cached countries data", e);
            fetchCountriesFromServer();
        }
    }

    // endregion
}
