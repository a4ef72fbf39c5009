/*
 * Hosts the app's main screen: a navigation drawer that swaps channel, favourites and last-played
 * fragments into one container, a toolbar search with debounced suggestions, and the Cast and
 * IronSource lifecycle hooks. On a first launch a loading overlay hides the main layout until the
 * shared NetworkViewModel reports all channels, after which a layout picker appears and the choice
 * is stored in Stash. Settings from Stash and DatabaseHelper are snapshotted in static fields at
 * creation and compared on each resume, so the channels fragment and menu are rebuilt on resume
 * only when they changed. Fragments are often built on a small executor and committed on the UI
 * thread, while Cast listeners live in MyApplication, registered on resume and removed on pause.
 */
package com.lanlatia.tv.activities;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.lanlatia.tv.Constants;
import com.lanlatia.tv.DatabaseHelper;
import com.lanlatia.tv.MyApplication;
import com.lanlatia.tv.R;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.Utils;
import com.lanlatia.tv.adapters.SuggestionsAdapter;
import com.lanlatia.tv.base.AdvertisementActivity;
import com.lanlatia.tv.base.NetworkViewModel;
import com.lanlatia.tv.base.utils.WelcomeDialog;
import com.lanlatia.tv.databinding.ActivityMainBinding;
import com.lanlatia.tv.dialog.PasswordDialog;
import com.lanlatia.tv.fragments.AllChannelsCategorizedFragment;
import com.lanlatia.tv.fragments.AllChannelsFragment;
import com.lanlatia.tv.fragments.AllChannelsTabedFragment;
import com.lanlatia.tv.fragments.CommonFragment;
import com.lanlatia.tv.fragments.FavouritesFragment;
import com.lanlatia.tv.fragments.LastPlayedFragment;
import com.lanlatia.tv.models.TabLocal;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.material.navigation.NavigationView;
import com.ironsource.mediationsdk.IronSource;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("NonConstantResourceId")
public class MainActivity extends AdvertisementActivity implements NavigationView.OnNavigationItemSelectedListener {
    public ActivityMainBinding binding;
    MenuItem searchMenuItem;
    /**
     * Assigned in onCreateOptionsMenu, so it is null until the menu is built; closeSearchView
     * checks for that.
     */
    public SearchView searchView;
    private final String TAG = "main-activity";

    private MenuItem mediaRouteMenuItem;
    private SuggestionsAdapter suggestionsAdapter;
    private NetworkViewModel nvm;
    /**
     * Three worker threads used to build fragments, read settings on resume and hand Cast setup to
     * the Cast SDK; any view work from these tasks is posted back with runOnUiThread.
     */
    private final Executor localExecutor = Executors.newFixedThreadPool(3);

    /**
     * Static snapshots of the layout mode, hidden tabs and tab order, refreshed in onCreate and
     * compared in onResume to decide whether the channels fragment must be rebuilt; being static,
     * they are shared by every instance of this activity.
     */
    private static Boolean legacyView;
    private static ArrayList<String> prevHidden;
    private static ArrayList<String> prevTabOrder;

    /**
     * Set once by the loading animation when it reaches 100; until then the back key is refused
     * while legacy_view is true.
     */
    private boolean initialDataLoaded = false;
    /**
     * Running sum of the weights passed to updateLoadingProgress, which sets the progress bar to
     * this total.
     */
    private final AtomicInteger loadingProgress = new AtomicInteger(0);
    private boolean countriesLoaded = false;
    private boolean channelsLoaded = false;

    private static final int COUNTRIES_WEIGHT = 30;
    /**
     * A weight of 100 alone lets the loading animation reach 100 and reveal the main layout; see
     * updateLoadingProgress.
     */
    private static final int CHANNELS_WEIGHT = 100;


    private boolean isIAMCurrentlyShowing = false;

    /**
     * Non-null from the moment showWelcomeDialog builds the dialog until either of its callbacks
     * runs; onConfigurationChanged uses it to forward orientation changes.
     */
    private WelcomeDialog welcomeDialog = null;

    @Override
    protected void onStart() {
        // A new session listener is stored in MyApplication on every start, before onResume's
        // initializeCast registers it, so onPause removes the same object that was added.
        super.onStart();
        // Initialize the MySessionManagerListener
        ((MyApplication) getApplication()).mSessionManagerListener = new MySessionManagerListener();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops any stored search query from a previous session before the first fragment is
        // built.
        Stash.clear("search-query");

        Log.d(TAG, "onCreate: savedInstanceState == null: " + (savedInstanceState == null));

        // Scoped to this activity, so it survives configuration changes; the same instance is
        // handed to the channels and favourites fragments.
        nvm = new ViewModelProvider(this).get(NetworkViewModel.class);
        // Baseline snapshots for onResume's change check; hidden tabs and tab order are compared
        // there by value with equals.
        legacyView = Stash.getBoolean("legacy_view", true);
        prevHidden = DatabaseHelper.getInstance().getHiddenChannelTabs();
        prevTabOrder = tabOrder();

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);

        // Must follow setContentView, since it toggles views of the inflated binding.
        setupLoadingOverlay();

        // On Android 13 and later the notification permission is requested at launch with request
        // code 1; the task hops through the executor and back onto the UI thread before the
        // request is made.
        localExecutor.execute(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                runOnUiThread(() -> {
                    if (ApiCompatHelper.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS)) {
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                1);
                    } else {
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                1);
                    }
                });
            }
        });

        // The toggle ties the toolbar's navigation icon to the drawer; syncState runs after the
        // listener is attached so the icon matches the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, binding.drawLayout, binding.toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        binding.navView.setNavigationItemSelectedListener(this);
        binding.navView.setCheckedItem(R.id.nav_channels);
        binding.drawLayout.addDrawerListener(toggle);
        toggle.syncState();

        // Tapping a suggestion closes the search UI first, then opens SearchResultsActivity with
        // the category's name as the search_query extra, the same extra onQueryTextSubmit sends.
        suggestionsAdapter = new SuggestionsAdapter(this, new ArrayList<>(), category -> {
            String query = category.getName();

            closeSearchView();

            Intent intent = new Intent(MainActivity.this, SearchResultsActivity.class);
            intent.putExtra("search_query", query);
            startActivity(intent);
        }, 0);
        // Set here: the first commit's own androidx.recyclerview.R keeps its attribute ids, so
        // RecyclerView cannot read app:layoutManager from the layout.
        binding.suggestionsTabbed.setLayoutManager(new LinearLayoutManager(this));
        binding.suggestionsTabbed.setAdapter(suggestionsAdapter);

        // Fires when the view model has all channels; the progress update is posted to the UI
        // thread because it animates views, and adding CHANNELS_WEIGHT (100) is what lets the
        // overlay close.
        nvm.onAllChannels = data -> {
            Log.d(TAG, "onCreate: setting to recycler view");
            runOnUiThread(() -> {
                channelsLoaded = true;
                updateLoadingProgress(CHANNELS_WEIGHT);
            });
        };

        // Replaces the suggestion adapter's full list on the UI thread whenever saved channels
        // arrive.
        nvm.setOnAllSavedChannelsListener(data -> runOnUiThread(() -> suggestionsAdapter.setFullList(data)));

        // An open suggestion list is hidden before the drawer slides over the content.
        binding.toolbar.setNavigationOnClickListener(view -> {
            if (binding.suggestionsTabbed.getVisibility() == View.VISIBLE) {
                binding.suggestionsTabbed.setVisibility(View.GONE);
            }

            binding.drawLayout.openDrawer(GravityCompat.START);
        });

        nvm.onCountriesLoaded = () -> countriesLoaded = true;

        Log.d("PERFORMANCE", "MainActivity: Creating fragment immediately");
        // Created and committed directly on the UI thread, unlike the drawer's rebuilds, which
        // construct it on the executor; the ALL_CHANNELS tag lets the drawer and
        // updateFavoriteStatus find it.
        Fragment mainFragment = AllChannelsFragment.start(nvm);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, mainFragment, "ALL_CHANNELS")
                .commit();
        Log.d("PERFORMANCE", "MainActivity: Fragment creation completed");

        // Only stores the cast-state listener in MyApplication; initializeCast registers it on
        // resume and onPause removes it.
        localExecutor.execute(() -> ((MyApplication) getApplication()).mCastStateListener = state -> Log.d(TAG, "onCastStateChanged: " + state));

        // Skipped only when both flags still hold their defaults, a first launch in tab mode;
        // there the layout picker calls showWelcomeDialog itself once the tab layout is chosen.
        if (!Stash.getBoolean("legacy_view", true) || !Stash.getBoolean("is_first_time", true)) {
            Log.d("IAMTAG", "onCreate: show welcome");
            showWelcomeDialog();
        }
    }

    private void setupLoadingOverlay() {
        // On a first launch the main layout is hidden behind the loading overlay until
        // updateLoadingProgress reveals it; on later launches both are left as the layout file
        // sets them.
        boolean isFirstTime = Stash.getBoolean("is_first_time", true);

        if (isFirstTime) {
            binding.lytMain.setVisibility(View.GONE);
            binding.lytLoading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds weight to the running total, then animates a counter from 1 to weight over 3 seconds:
     * each frame sets the bar to the total and shows the counter as a percentage. Only when the
     * counter reaches 100, which needs a weight of at least 100, are the overlay swapped for the
     * main layout and layoutSelector called. Example: weight 100 counts 1 to 100 over 3 s, then
     * reveals; weight 30 would stop at 30% and reveal nothing.
     */
    public void updateLoadingProgress(int weight) {
        int currentProgress = loadingProgress.addAndGet(weight);

        // The text counts up visibly while the bar itself jumps straight to the total.
        ValueAnimator animator = ValueAnimator.ofInt(1, weight);
        animator.setDuration(3000);
        animator.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();

            binding.progressCircular.setProgress(currentProgress);
            if (value <= 100)
                binding.loadingText.setText("Loading data... (" + value + "%)");

            // initialDataLoaded keeps a later call from revealing the layout or opening the picker
            // a second time.
            if (value >= 100 && !initialDataLoaded) {
                initialDataLoaded = true;
                binding.lytLoading.setVisibility(View.GONE);
                binding.lytMain.setVisibility(View.VISIBLE);
                layoutSelector();
            }
        });
        animator.start();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs again after invalidateOptionsMenu in onResume, so the listeners below are
        // re-created and the search item's visibility follows the current legacy_view value.
        getMenuInflater().inflate(R.menu.navigation_setting, menu);

        MenuItem settingsMenuItem = menu.findItem(R.id.nav_settings_top);

        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setFocusable(true);
        searchView.setFocusableInTouchMode(true);

        // On TV the search setup is posted so it runs after this method returns; its expand
        // listener then replaces the one set below.
        if (Utils.isRunningOnTV(this)) {
            Log.d("TVTAG", "onCreateOptionsMenu: setting focus");
            new Handler(Looper.getMainLooper()).post(this::setupImprovedTVSearch);
        }

        // Expanding the search hides and resets any earlier suggestions; collapsing needs no extra
        // work here.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(@NonNull MenuItem item) {
                binding.suggestionsTabbed.setVisibility(View.GONE);
                suggestionsAdapter.filter(null);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(@NonNull MenuItem item) {
                return true;
            }
        });

        MenuItem menuItem = menu.findItem(R.id.action_search);
        if (Stash.getBoolean("legacy_view", true)) {
            menuItem.setVisible(true);
        } else {
            menuItem.setVisible(false);
        }

        // Closing the search clears the stored query and replaces the container with a fresh
        // channels fragment built on the executor; filtering is reset and the transaction
        // committed on the UI thread. Returning true keeps SearchView from doing its own clearing
        // and collapsing.
        searchView.setOnCloseListener(() -> {
            Stash.clear("search-query");
            localExecutor.execute(() -> {
                Fragment allChannels = AllChannelsFragment.start(nvm);

                runOnUiThread(() -> {
                    suggestionsAdapter.filter(null);
                    binding.suggestionsTabbed.setVisibility(View.GONE);

                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container, allChannels, "ALL_CHANNELS")
                            .commit();
                });
            });
            return true;
        });

        // A one-slot array lets the anonymous listener replace the pending runnable, since a
        // captured local must be effectively final; all debounced work runs on the main looper.
        final Handler searchHandler = new Handler(Looper.getMainLooper());
        final Runnable[] searchRunnable = new Runnable[1];

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Cancels a pending suggestion update so it cannot reopen the list after the
                // search closes.
                if (searchRunnable[0] != null) {
                    searchHandler.removeCallbacks(searchRunnable[0]);
                }

                closeSearchView();

                Intent intent = new Intent(MainActivity.this, SearchResultsActivity.class);
                intent.putExtra("search_query", query);
                startActivity(intent);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke cancels the previous pending update and schedules a new one, so
                // only text left unchanged for 300 ms is filtered. Example: typing b, bb, bbc
                // within 300 ms of each other filters only bbc.
                if (searchRunnable[0] != null) {
                    searchHandler.removeCallbacks(searchRunnable[0]);
                }

                searchRunnable[0] = () -> {
                    // Empty or cleared text hides the list without filtering.
                    if (newText == null || newText.isEmpty()) {
                        binding.suggestionsTabbed.setVisibility(View.GONE);
                    } else {
                        binding.suggestionsTabbed.setVisibility(View.VISIBLE);
                        suggestionsAdapter.filter(newText);

                        // Make sure RecyclerView is properly refreshed
                        binding.suggestionsTabbed.post(() -> {
                            if (suggestionsAdapter.getItemCount() > 0) {
                                binding.suggestionsTabbed.requestLayout();
                            }
                        });
                    }
                };

                // Debounce search input by 300ms
                searchHandler.postDelayed(searchRunnable[0], 300);

                return true;
            }
        });

        // D-pad down from the search field moves focus to the first visible suggestion row and
        // consumes the key; other keys fall through.
        searchView.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN &&
                        binding.suggestionsTabbed.getVisibility() == View.VISIBLE &&
                        binding.suggestionsTabbed.getChildCount() > 0 &&
                        binding.suggestionsTabbed.getChildAt(0) != null) {

                    binding.suggestionsTabbed.getChildAt(0).requestFocus();
                    return true;
                }
            }
            return false;
        });

        // Binds the Cast route button to the media_route_menu_item entry.
        mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);


        // Settings goes through PasswordDialog when lockState is set, otherwise straight to
        // SettingsActivity, the same rule as the drawer's settings entry; counter is bumped first
        // either way.
        settingsMenuItem.setOnMenuItemClickListener(item -> {
            counter.setValue(integer -> integer + 1);
            if (Stash.getBoolean("lockState", false)) {
                PasswordDialog passwordDialog = new PasswordDialog(MainActivity.this);
                passwordDialog.show();
            } else {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
            return true;
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each selection bumps counter, switches content or launches another screen, then closes the
     * drawer and returns true so the item shows as selected; only the channels branch can return
     * early.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        counter.setValue(integer -> integer + 1);

        int id = item.getItemId();

        if (id == R.id.nav_channels) {
            // While the ALL_CHANNELS fragment is attached nothing is rebuilt; the favourites and
            // last-played branches replace it without a tag, so after visiting them this lookup
            // fails and a new channels fragment is built.
            if (getSupportFragmentManager().findFragmentByTag("ALL_CHANNELS") != null) {
                binding.drawLayout.closeDrawer(GravityCompat.START);
                return true;
            }

            // Built on the executor, then committed back on the UI thread; the favourites and
            // last-played branches follow the same pattern.
            localExecutor.execute(() -> {
                Fragment allChannels = AllChannelsFragment.start(nvm);

                runOnUiThread(() -> getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, allChannels, "ALL_CHANNELS")
                        .commit());
            });
        }
        else if (id == R.id.nav_favourites) {

            localExecutor.execute(() -> {
                FavouritesFragment favouritesFragment = new FavouritesFragment(nvm);

                runOnUiThread(() -> getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, favouritesFragment)
                        .commit());
            });
        }
        else if (id == R.id.nav_last_played) {

            localExecutor.execute(() -> {
                LastPlayedFragment lastPlayedFragment = new LastPlayedFragment();

                runOnUiThread(() -> getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, lastPlayedFragment)
                        .commit());
            });
        }
        else if (id == R.id.nav_events) {
            // Both event entries open one of two screens chosen by the current legacy_view value.
            if (Stash.getBoolean("legacy_view", true)) {
                Intent intent = new Intent(MainActivity.this, EventsActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(MainActivity.this, EventsCatActivity.class);
                startActivity(intent);
            }
        }
        else if (id == R.id.nav_live_events) {
            if (Stash.getBoolean("legacy_view", true)) {
                Intent intent = new Intent(MainActivity.this, LiveEventsActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(MainActivity.this, LiveEventCatsActivity.class);
                startActivity(intent);
            }
        }
        else if (id == R.id.nav_settings) {
            if (Stash.getBoolean("lockState", false)) {
                PasswordDialog passwordDialog = new PasswordDialog(MainActivity.this);
                passwordDialog.show();
            } else {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        }
        else if (id == R.id.nav_privacy) {
            // Privacy and website links open through ACTION_VIEW with URLs taken from string
            // resources.
            Intent policyIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.privacy_policy)));
            startActivity(policyIntent);
        }
        else if (id == R.id.nav_website) {
            Intent websiteIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.website_url)));
            startActivity(websiteIntent);
        }
        else if (id == R.id.nav_telegram) {
            // Telegram's URL is opened only when the Telegram app is installed; otherwise a toast
            // is shown and nothing is launched.
            if (isPackageExisted("org.telegram.messenger")) {
                Intent telegramIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.telegram_url)));
                startActivity(telegramIntent);
            } else {
                Toast.makeText(MainActivity.this, "Please Install Telegram first", Toast.LENGTH_SHORT).show();
            }
        }
        else if (id == R.id.nav_feedback) {
            // ACTION_SENDTO with the mail_to_address resource as data; the chooser lists the apps
            // that can handle it.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(getString(R.string.mail_to_address)));
            intent.putExtra(Intent.EXTRA_SUBJECT, "FEEDBACK");
            startActivity(Intent.createChooser(intent, ""));
        }
        else if (id == R.id.nav_share) {
            String emailSubject = "Multi Streamz";
            // The share text is the share_message resource followed directly by download_url, with
            // no separator added here.
            String emailBody = getString(R.string.share_message) + getString(R.string.download_url);
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("text/plain");
            email.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            email.putExtra(Intent.EXTRA_TEXT, emailBody);
            startActivity(Intent.createChooser(email, "Share With"));
        }
        binding.drawLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Maps the container's fragment to its drawer item for onResume's checked-state sync; -1, for
     * null or any other type, means the check is left as it is.
     */
    private int getMenuIdForFragment(Fragment fragment) {
        if (fragment == null) {
            return -1;
        }

        if (fragment instanceof AllChannelsTabedFragment || fragment instanceof AllChannelsCategorizedFragment) {
            return R.id.nav_channels;
        } else if (fragment instanceof FavouritesFragment) {
            return R.id.nav_favourites;
        } else if (fragment instanceof LastPlayedFragment) {
            return R.id.nav_last_played;
        } else {
            return -1;
        }
    }

    /**
     * Runs only on a first launch; the picker appears 3 s after the main layout is revealed, and
     * its choice is written to legacy_view.
     */
    private void layoutSelector() {
        boolean firstTime = Stash.getBoolean("is_first_time", true);
        Log.d(TAG, "layoutSelector: first time  " + firstTime);
        if (!firstTime) return;

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popupView = inflater.inflate(R.layout.popup_view_selector_layout, null);

                PopupWindow popupWindow = new PopupWindow(
                        popupView,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        true
                );

                popupWindow.setElevation(16);
                popupWindow.setFocusable(true);
                popupWindow.setTouchable(true);

                View legacyViewGrid = popupView.findViewById(R.id.legacy_view_grid);
                // Choosing the grid stores legacy_view false and recreates the activity after 100
                // ms; since is_first_time is false by then, the new onCreate skips the overlay and
                // goes to showWelcomeDialog.
                legacyViewGrid.setOnClickListener(view -> {
                    Stash.put("legacy_view", false);
                    popupWindow.dismiss();
                    new Handler().postDelayed(() -> recreate(), 100);
                });

                View legacyViewTab = popupView.findViewById(R.id.legacy_view_tab);
                // Choosing tabs keeps legacy_view true, so nothing is rebuilt, and shows the
                // welcome dialog after 300 ms.
                legacyViewTab.setOnClickListener(view -> {
                    Stash.put("legacy_view", true);
                    popupWindow.dismiss();
                    new Handler().postDelayed(() -> {
                        showWelcomeDialog();
                    }, 300);
                });

                popupWindow.showAtLocation(binding.getRoot(), Gravity.CENTER, 0, 0);

                // is_first_time is cleared after the popup is shown and also on failure, so the
                // picker and the loading overlay do not come back on the next launch either way.
                Stash.put("is_first_time", false);
            } catch (Exception e) {
                Log.e(TAG, "Error showing layout selector", e);
                Stash.put("is_first_time", false);
            }
        }, 3000);
    }

    /**
     * A NameNotFoundException from the package manager means the package is not installed; any
     * successful lookup counts as installed.
     */
    private boolean isPackageExisted(String targetPackage) {
        PackageManager pm = getApplicationContext().getPackageManager();
        try {
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // SHOW_WELCOME is stored as the string false, not a boolean, on every back press, even one
        // that is then refused.
        Stash.put("SHOW_WELCOME", "false");

        handleBackPressLogic();
    }

    private void handleBackPressLogic() {
        // Back is refused until the loading animation has revealed the main layout, but only while
        // legacy_view is true; otherwise an open drawer is closed before the exit prompt is
        // offered.
        if (!initialDataLoaded && Stash.getBoolean("legacy_view", true)) {
            Toast.makeText(MainActivity.this, "Please wait for data to load", Toast.LENGTH_SHORT).show();
            return;
        }

        if (binding.drawLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawLayout.closeDrawer(GravityCompat.START);
        } else {
            showCloseAppDialog();
        }
    }

    private void showCloseAppDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String dialogText = "Do you want to close the App?";

        // Yes finishes the activity, while No, with a null listener, only closes the dialog.
        builder.setMessage(dialogText)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        finish();
                    }
                })
                .setNegativeButton("No", null);

        // Set cancelable to false to prevent dismissal when clicking outside
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();

        // Focus the positive button once the dialog is shown
        dialog.setOnShowListener(dialogInterface -> {
            // getButton can return null before the dialog is built, hence the null check and doing
            // this in the show listener.
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setSelected(true);
                positiveButton.setFocusable(true);
                positiveButton.setFocusableInTouchMode(true);
                positiveButton.requestFocus();
            }
        });

        dialog.show();
    }

    @Override
    protected void onResume() {
        Log.d("BACKTAG", "onResume: Main Activity");

        // The settings comparison and database reads run on the executor; super.onResume and
        // IronSource.onResume run straight after the task is queued, without waiting for it.
        localExecutor.execute(() -> {
            boolean newLegacyView = Stash.getBoolean("legacy_view", true);
            ArrayList<String> currentHidden = DatabaseHelper.getInstance().getHiddenChannelTabs();
            ArrayList<String> currentTabOrder = tabOrder();

            // Rebuilds the channels fragment, and the menu whose Search follows the layout, only
            // when the layout mode, the hidden-tab list or the tab order has changed. Otherwise
            // the current fragment and its state are kept.
            if (newLegacyView != legacyView || !currentHidden.equals(prevHidden) || !currentTabOrder.equals(prevTabOrder)) {
                Log.d(TAG, "onResume: Settings changed, reloading fragment");
                // The snapshots are updated before the rebuild is posted, so the next resume
                // compares against these new values.
                prevHidden = currentHidden;
                prevTabOrder = currentTabOrder;
                legacyView = newLegacyView;

                runOnUiThread(() -> {
                    Fragment mainFragment = AllChannelsFragment.start(nvm);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container, mainFragment, "ALL_CHANNELS")
                            .commit();
                    invalidateOptionsMenu();
                });
            } else {
                Log.d(TAG, "onResume: No changes, skipping fragment reload");
            }

            // Posted whether or not settings changed: syncs the drawer's checked item, applies the
            // two nav-visibility settings, registers Cast listeners and refreshes favourites.
            runOnUiThread(() -> {
                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                int menuId = getMenuIdForFragment(currentFragment);
                if (menuId != -1) {
                    binding.navView.setCheckedItem(menuId);
                }

                // Both visibility settings default to 1 (shown); only a stored 0 hides the
                // matching drawer entry.
                if (Stash.getInt(Constants.SHOW_CURRENT_LIVE_IN_NAV, 1) == 0) {
                    binding.navView.getMenu().findItem(R.id
                            .nav_live_events).setVisible(false);
                } else {
                    binding.navView.getMenu().findItem(R.id
                            .nav_live_events).setVisible(true);
                }

                if (Stash.getInt(Constants.SHOW_VOD_IN_NAV, 1) == 0) {
                    binding.navView.getMenu().findItem(R.id
                            .nav_events).setVisible(false);
                } else {
                    binding.navView.getMenu().findItem(R.id
                            .nav_events).setVisible(true);
                }

                initializeCast();
                updateFavoriteStatus();

                // Fills MyApplication's cached session only while none is held; a failed lookup
                // leaves it null, so the lookup runs again on the next resume.
                if (((MyApplication) getApplication()).mCastSession == null) {
                    CastContext.getSharedInstance(getApplicationContext(), localExecutor).addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            CastContext castContext = task.getResult();
                            ((MyApplication) getApplication()).mCastSession = castContext.getSessionManager().getCurrentCastSession();
                        }
                    });
                }
            });
        });

        super.onResume();
        IronSource.onResume(this);
    }

    /** The stored tab order, by name. */
    private static ArrayList<String> tabOrder() {
        // Order matters: onResume compares these lists with equals, so the same names in a new
        // order count as a change. Example: [A, B] against [B, A] triggers a rebuild.
        ArrayList<String> names = new ArrayList<>();
        for (TabLocal tab : DatabaseHelper.getInstance().getLocalTabs()) names.add(tab.getName());
        return names;
    }

    /**
     * Refreshes every CommonFragment page the channel tabs hold, so favourite changes made
     * elsewhere show on return. It does nothing before the adapter exists.
     */
    public void updateFavoriteStatus() {
        Log.d("BACKTAG", "updateFavoriteStatus: ");
        // The tag lookup finds the channels fragment only while it is attached; after the
        // favourites or last-played screens replace it, nothing is refreshed.
        Fragment tabs = getSupportFragmentManager().findFragmentByTag("ALL_CHANNELS");
        if (nvm != null && nvm.adapter != null && binding != null && tabs != null) {
            // The tab pages are children of the channels fragment, so they come from its child
            // fragment manager, not the activity's.
            for (Fragment fragment : tabs.getChildFragmentManager().getFragments()) {
                if (fragment instanceof CommonFragment) {
                    ((CommonFragment) fragment).refreshAdapter();
                }
            }
        }
    }

    /**
     * Removes the listeners that initializeCast adds on every resume, on TV devices too, so they
     * are not registered twice. Failures are logged so pausing still proceeds.
     */
    @Override
    protected void onPause() {
        try {
            // The listeners removed are the MyApplication fields, the same objects initializeCast
            // passed to add.
            if (CastContext.getSharedInstance() != null) {
                CastContext.getSharedInstance().removeCastStateListener(((MyApplication) getApplication()).mCastStateListener);
                CastContext.getSharedInstance().getSessionManager().removeSessionManagerListener(((MyApplication) getApplication()).mSessionManagerListener, CastSession.class);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in onPause with cast context", e);
        }

        super.onPause();
        IronSource.onPause(this);
    }

    /**
     * Asynchronous: the shared CastContext is obtained on localExecutor, then cached in
     * MyApplication and given the stored state and session listeners. A failed task or a thrown
     * exception is only logged, leaving Cast listeners unregistered for this resume.
     */
    private void initializeCast() {
        try {
            CastContext.getSharedInstance(MainActivity.this, localExecutor).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Log.d(TAG, "onComplete: initialized");
                    ((MyApplication) getApplication()).mCastContext = task.getResult();

                    ((MyApplication) getApplication()).mCastContext.addCastStateListener(((MyApplication) getApplication()).mCastStateListener);

                    ((MyApplication) getApplication()).mCastContext.getSessionManager().addSessionManagerListener(
                            ((MyApplication) getApplication()).mSessionManagerListener, CastSession.class);
                } else {
                    Log.e(TAG, "Cast initialization failed", task.getException());
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error initializing cast", e);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When a CastContext is cached it sees the key first, and if it handles the key super is
        // not called; any exception falls back to normal dispatch.
        try {
            if (((MyApplication) getApplication()).mCastContext != null) {
                return ((MyApplication) getApplication()).mCastContext.onDispatchVolumeKeyEventBeforeJellyBean(event) || super.dispatchKeyEvent(event);
            } else {
                Log.d("dispatchKeyEventTAG", "dispatchKeyEvent: " + event.getAction());
                return super.dispatchKeyEvent(event);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in dispatchKeyEvent", e);
            return super.dispatchKeyEvent(event);
        }
    }

    private void closeSearchView() {
        // No-op until onCreateOptionsMenu has set both the view and its menu item; the query is
        // emptied without submitting before the action view collapses and the list is hidden and
        // unfiltered.
        if (searchView != null && searchMenuItem != null) {
            searchView.clearFocus();

            searchView.setQuery("", false);

            searchMenuItem.collapseActionView();

            binding.suggestionsTabbed.setVisibility(View.GONE);
            suggestionsAdapter.filter(null);
        }
    }

    /**
     * Expands the search view, focuses its text field and asks for the soft keyboard, then repeats
     * the focus and keyboard request at 100 ms and 200 ms, the last also setting the window's
     * soft-input state to visible. Returns early if the view is missing or its text field cannot
     * be found.
     */
    private void showKeyboardForSearchView() {
        if (searchView == null) return;

        searchView.setIconified(false);
        searchView.requestFocusFromTouch();

        View searchEditText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        if (searchEditText == null) return;

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        searchEditText.requestFocus();
        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            searchEditText.requestFocus();
            imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
        }, 100);

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            searchEditText.requestFocus();
            imm.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);
        }, 200);
    }

    private void setupImprovedTVSearch() {
        // Looks up SearchView's inner frame and text field by their AppCompat ids; if either is
        // absent no TV handling is installed.
        View searchEditFrame = searchView.findViewById(androidx.appcompat.R.id.search_edit_frame);
        if (searchEditFrame == null) return;

        View searchEditText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        if (searchEditText == null) return;

        searchEditFrame.setFocusable(true);
        searchEditFrame.setFocusableInTouchMode(true);
        searchEditText.setFocusable(true);
        searchEditText.setFocusableInTouchMode(true);

        // A click, a D-pad centre or Enter key-down, or focus landing on the frame each open the
        // keyboard; the key listeners consume only that key-down.
        View.OnClickListener focusClickListener = v -> showKeyboardForSearchView();

        searchEditFrame.setOnClickListener(focusClickListener);
        searchEditText.setOnClickListener(focusClickListener);

        searchEditFrame.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                showKeyboardForSearchView();
                return true;
            }
            return false;
        });

        searchEditText.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                showKeyboardForSearchView();
                return true;
            }
            return false;
        });

        searchEditFrame.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                showKeyboardForSearchView();
            }
        });

        // Replaces the expand listener set in onCreateOptionsMenu: expanding opens the keyboard,
        // and collapsing hides it and clears the suggestions, which the earlier listener did on
        // expand instead.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                showKeyboardForSearchView();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (searchEditText != null) {
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                }
                binding.suggestionsTabbed.setVisibility(View.GONE);
                suggestionsAdapter.filter(null);
                return true;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open suggestion list, clearing the query and keeping focus on
        // search; a second back collapses the expanded search; only then does it fall through to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (binding.suggestionsTabbed.getVisibility() == View.VISIBLE) {
                binding.suggestionsTabbed.setVisibility(View.GONE);
                searchView.setQuery("", false);
                suggestionsAdapter.filter(null);
                searchView.requestFocus();
                return true;
            } else if (searchView != null && !searchView.isIconified()) {
                closeSearchView();
                return true;
            }
        }

        // D-pad up on the first suggestion row (adapter position 0) returns focus to the search
        // field instead of leaving the list.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && binding.suggestionsTabbed.hasFocus()) {
            View focusedItem = binding.suggestionsTabbed.getFocusedChild();
            if (focusedItem != null && binding.suggestionsTabbed.getChildAdapterPosition(focusedItem) == 0) {
                searchView.requestFocus();
                return true;
            }
        }

        // D-pad down while search is expanded and suggestions are shown moves focus into the list,
        // preferring its first child, and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN &&
                searchView != null &&
                !searchView.isIconified() &&
                binding.suggestionsTabbed.getVisibility() == View.VISIBLE &&
                binding.suggestionsTabbed.getChildCount() > 0) {

            binding.suggestionsTabbed.requestFocus();
            if (binding.suggestionsTabbed.getChildAt(0) != null) {
                binding.suggestionsTabbed.getChildAt(0).requestFocus();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void showWelcomeDialog() {
        // Shows the welcome dialog at most once across launches, since either callback sets
        // welcome_dialog_shown; the 100 ms delay and the finishing and destroyed checks keep it
        // off an activity that is going away.
        if (!Stash.getBoolean("welcome_dialog_shown", false)) {
            welcomeDialog = new WelcomeDialog(this, new WelcomeDialog.OnWelcomeDialogListener() {
                @Override
                public void onGetStartedClicked() {
                    Log.d("WELCOMETAG", "Welcome dialog: User clicked Get Started");
                    Stash.put("welcome_dialog_shown", true);
                    welcomeDialog = null;
                }

                @Override
                public void onDismissed() {
                    Log.d("WELCOMETAG", "Welcome dialog: User dismissed dialog");
                    Stash.put("welcome_dialog_shown", true);
                    welcomeDialog = null;
                }
            });

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!isFinishing() && !isDestroyed() && welcomeDialog != null) {
                    welcomeDialog.show();
                }
            }, 100);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged: ");

        // Forwarded only while the dialog is on screen; the current fragment gets the change only
        // when it is one of the four types checked below.
        if (welcomeDialog != null && welcomeDialog.isShowing()) {
            welcomeDialog.onOrientationChanged();
        }

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentFragment instanceof AllChannelsTabedFragment) {
            ((AllChannelsTabedFragment) currentFragment).onOrientationChanged();
        } else if (currentFragment instanceof AllChannelsCategorizedFragment) {
            ((AllChannelsCategorizedFragment) currentFragment).onOrientationChanged();
        } else if (currentFragment instanceof FavouritesFragment) {
            ((FavouritesFragment) currentFragment).onOrientationChanged();
        } else if (currentFragment instanceof LastPlayedFragment) {
            ((LastPlayedFragment) currentFragment).onOrientationChanged();
        }
    }

    /**
     * Exposes the activity-scoped view model, the same instance passed to the channels and
     * favourites fragments.
     */
    public NetworkViewModel getNetworkViewModel() {
        return nvm;
    }

    /**
     * Reads the cutout from the decor view's root insets on API 28 and later; older versions
     * report no cutout.
     */
    private boolean hasDisplayCutout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return getWindow().getDecorView().getRootWindowInsets().getDisplayCutout() != null;
        }
        return false;
    }

}
