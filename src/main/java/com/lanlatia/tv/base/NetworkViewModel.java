/*
 * Fetches channel tabs through ApiCaller's channel calls, orders and filters them against tab data
 * kept in DatabaseHelper, and pushes the results to listener fields that the UI assigns.
 * fetchTabsOnly feeds setTabsOnly and fetchTabsWithChannels feeds setAllTabsWithChannels, and both
 * setters run the list through filterAndSort. On the first run, filterAndSort saves a local tab
 * order; after that it applies the saved order and the hidden-tab list. Two boolean flags stop a
 * second fetch from starting while one is pending. Listeners must be set before a fetch returns,
 * or that result is stored but not delivered.
 */
package com.lanlatia.tv.base;

import android.app.Activity;
import android.util.Log;

import androidx.lifecycle.ViewModel;

import com.lanlatia.tv.DatabaseHelper;
import com.lanlatia.tv.fragments.AllChannelsTabedFragment;
import com.lanlatia.tv.models.ChannelsModel;
import com.lanlatia.tv.models.GridModel;
import com.lanlatia.tv.models.SearchResultSection;
import com.lanlatia.tv.models.TabLocal;
import com.lanlatia.tv.models.TabsModel;
import com.lanlatia.tv.network.ApiCaller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkViewModel extends ViewModel {
    private final String TAG = "NetworkViewModelTAG";

    public AllChannelsTabedFragment.ViewPagerAdapter adapter;
    public HashMap<String, Integer> countriesMap;
    public Runnable onCountriesLoaded;

    /**
     * Unfiltered copy of the last fetched tabs, including hidden tabs, empty tabs and tabs missing
     * from the local order; searchAllSavedChannels reads it.
     */
    private ArrayList<GridModel> rawTabsWithChannels = new ArrayList<>();
    /**
     * This same list object is cleared and refilled on each fetch, so a listener that keeps the
     * reference sees the newer contents later.
     */
    private ArrayList<ChannelsModel> allSavedChannels = new ArrayList<>();
    public OnAllSavedChannelsListener onAllSavedChannels;

    // Listener for the flat list of all saved channels
    public interface OnAllSavedChannelsListener {
        void onAllSavedChannels(ArrayList<ChannelsModel> channels);
    }

    private ArrayList<GridModel> tabsOnly;
    public OnListUpdate onTabsOnlyUpdate = null;
    private ArrayList<GridModel> allTabsWithChannels;
    public OnListUpdate onAllTabsWithChannelsUpdate = null;
    public OnAllChannels onAllChannels = null;
    private ArrayList<ChannelsModel> allChannelsOfAllTabs;
    /**
     * Set while a fetchTabsWithChannels request is pending and cleared when its callback arrives
     * or the call throws.
     */
    private boolean allChannelsRequested;
    /**
     * Same guard for fetchTabsOnly; setTabsOnly clears it when the result arrives.
     */
    private boolean tabsRequested;
    /**
     * After an update this points to the same list object as allTabsWithChannels.
     */
    private ArrayList<GridModel> currentTabs;

    String searchFilter = "";


    public NetworkViewModel() {
        // all tabs
        tabsOnly = new ArrayList<>();
        // temp var
        allTabsWithChannels = new ArrayList<>();
        allChannelsOfAllTabs = new ArrayList<>();
        // flag if request was done
        allChannelsRequested = false;
        // flag if request was done
        tabsRequested = false;
        currentTabs = new ArrayList<>();
    }

    public ArrayList<GridModel> getTabsOnly() {
        return tabsOnly;
    }

    /**
     * The list is always stored, but filterAndSort only runs, and the listener only hears of it,
     * when onTabsOnlyUpdate is set.
     */
    private void setTabsOnly(ArrayList<GridModel> allTabs) {
        tabsRequested = false;
        this.tabsOnly = allTabs;
        if (onTabsOnlyUpdate != null) {
            Log.d(TAG, "setTabsOnly: " + this.tabsOnly);
            ArrayList<GridModel> adjustedList = filterAndSort(allTabs);

            Log.d("LOCALTABTAG", "setTabsOnly: " + adjustedList.size());
            Log.d(TAG, "setTabsOnly: " + adjustedList);
            onTabsOnlyUpdate.onUpdate(adjustedList);

        }
    }

    public ArrayList<GridModel> getCurrentTabs() {
        return currentTabs;
    }

    public ArrayList<GridModel> getAllTabsWithChannels() {
        return allTabsWithChannels;
    }

    /**
     * Searches only the visible, ordered tabs, adding one section per tab with at least one match,
     * in display order; tabs with no match add nothing.
     */
    public ArrayList<SearchResultSection> getFilteredChannels(String searchQuery) {
        ArrayList<SearchResultSection> filteredResults = new ArrayList<>();
        Log.d(TAG, "Getting filtered channels for query: " + searchQuery);

        if (allTabsWithChannels != null) {
            for (GridModel tab : allTabsWithChannels) {
                ArrayList<ChannelsModel> matches = tab.filterChannelsByName(searchQuery);
                Log.d(TAG, "Tab: " + tab.getName() + " filtered size: " + (matches != null ? matches.size() : "null"));
                if (matches != null && !matches.isEmpty()) {
                    filteredResults.add(new SearchResultSection(tab.getName(), matches));
                }
            }
        }
        return filteredResults;
    }

    /**
     * The saved-channels listener is notified before filtering, so it gets channels from hidden
     * tabs too. The per-tab and visible-channel callbacks fire only when
     * onAllTabsWithChannelsUpdate is set; onAllChannels is never called without it.
     */
    private void setAllTabsWithChannels(ArrayList<GridModel> allTabsWithChannels) {
        Log.d("LOCALTABTAG", "setAllTabsWithChannels: list size = " + (allTabsWithChannels != null ? allTabsWithChannels.size() : "null"));
        // Keep an unfiltered copy of the fetched tabs
        rawTabsWithChannels.clear();
        if (allTabsWithChannels != null) rawTabsWithChannels.addAll(allTabsWithChannels);

        // Populate all saved channels (flat list)
        allSavedChannels.clear();
        for (GridModel tab : rawTabsWithChannels) {
            if (tab.getChannels() != null) allSavedChannels.addAll(tab.getChannels());
        }
        // Notify listener
        if (onAllSavedChannels != null) onAllSavedChannels.onAllSavedChannels(allSavedChannels);

        // filterAndSort runs here on every fetch, so on first use it is also the step that saves
        // the local tab order.
        this.allTabsWithChannels = filterAndSort(allTabsWithChannels);
        this.currentTabs = this.allTabsWithChannels;

        if (this.onAllTabsWithChannelsUpdate != null) {
            this.onAllTabsWithChannelsUpdate.onUpdate(this.allTabsWithChannels);
            ArrayList<ChannelsModel> visibleChannels = new ArrayList<>();
            for (GridModel tab : this.allTabsWithChannels) {
                if (tab.getChannels() != null) visibleChannels.addAll(tab.getChannels());
            }
            if (this.onAllChannels != null) this.onAllChannels.onAllChannels(visibleChannels);

        }
    }

    /**
     * Unlike getFilteredChannels, this also finds channels in hidden tabs and in tabs that the
     * saved order leaves out.
     */
    public ArrayList<SearchResultSection> searchAllSavedChannels(String query) {
        ArrayList<SearchResultSection> results = new ArrayList<>();
        if (rawTabsWithChannels == null || rawTabsWithChannels.isEmpty()) return results;
        for (GridModel tab : rawTabsWithChannels) {
            ArrayList<ChannelsModel> matches = tab.filterChannelsByName(query);
            if (matches != null && !matches.isEmpty()) results.add(new SearchResultSection(tab.getName(), matches));
        }
        return results;
    }

    public ArrayList<ChannelsModel> getAllChannelsOfAllTabs() {
        return allChannelsOfAllTabs;
    }

    public void fetchTabsOnly(Activity activity) {
        try {
            if (!tabsRequested) {
                tabsRequested = true;
                try {
                    ApiCaller.instance.getChannelCalls().fetch(activity, list -> {
                        Log.d("LOCALTABTAG", "fetchTabsOnly: " + list.size());
                        setTabsOnly(list);
                    });
                } catch (Exception e) {
                    Log.e(TAG, "fetchTabsOnly: ", e);
                    // No result will come to clear the flag, so a later call may request again.
                    tabsRequested = false;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "fetchTabsOnly: ", e);
            tabsRequested = false;
            fetchTabsOnly(activity);
        }
    }

    /**
     * Makes the same fetch call as fetchTabsOnly, but the result goes to setAllTabsWithChannels;
     * calls made while a request is pending are only logged.
     */
    public void fetchTabsWithChannels(Activity activity) {
        Log.d("UPDATETAG", "fetchTabsWithChannels: NVM");
        try {
            if (!allChannelsRequested) {
                allChannelsRequested = true;
                try {
                    Log.d("CATSTAG", "fetchTabsWithChannels: try fetch");
                    ApiCaller.instance.getChannelCalls().fetch(activity, list -> {
                        // api fetched
                        Log.d("CATSTAG", "fetchTabsWithChannels: ===> fetch Chnnels callback received");
                        // The flag is cleared before the result is applied, so a listener that
                        // starts another fetch from its callback is not skipped.
                        allChannelsRequested = false;
                        setAllTabsWithChannels(list);
                    });
                } catch (Exception e) {
                    Log.d("CATSTAG", "fetchTabsWithChannels: exception in fetch= " + e.getMessage());
                    Log.e(TAG, "getData: ", e);
                    // No result will come to clear the flag, so a later call may request again.
                    allChannelsRequested = false;
                }
            } else {
                Log.d("CATSTAG", "fetchTabsWithChannels: Already requested, skipping");
            }
        } catch (Exception e) {
            allChannelsRequested = false;
            Log.e("CATSTAG", "fetchTabsWithChannels: ", e);
            fetchTabsWithChannels(activity);
        }
    }

    public interface OnListUpdate {
        void onUpdate(ArrayList<GridModel> list);
    }

    public interface OnAllChannels {
        void onAllChannels(ArrayList<ChannelsModel> list);
    }


    /**
     * Fills the listener only when none is set; an existing listener is never replaced.
     */
    public void ensureCallbackIsSet(OnListUpdate callback) {
        if (onAllTabsWithChannelsUpdate == null) {
            Log.d(TAG, "ensureCallbackIsSet: Setting callback that was null");
            onAllTabsWithChannelsUpdate = callback;
        }
    }

    public void notifyCountriesLoaded() {
        if (onCountriesLoaded != null) {
            onCountriesLoaded.run();
        }
    }

    /**
     * Returns a new list of the tabs that have channels, ordered by the locally saved priority,
     * with hidden tabs removed; the saved order is written only when none exists yet.
     */
    public ArrayList<GridModel> filterAndSort(ArrayList<GridModel> tabs) {

        /*
        * Edge cases
        * 1- when opened for the first time, no local tabs saved
        * 2- tabs and channels loaded with cat, lang or country filter.
        *
        * case 1:
        * 1- if local tabs saved are empty
        * 4- save Local tabs for the first time
        *
        * both cases
        * - filter tabs from hidden
        * - filter tabs with channels
        * - compare tabs with local saved tabs
        *
        * */
        Log.d("LOCALTABTAG", "filterAndSort: nvm " + tabs.size());
        // 1- return if fetched tabs are empty, no need to fetch locals or any operation
        if (tabs.isEmpty()) {
            // Returning here skips the local tab order, so an empty fetch never saves an empty
            // order.
            return new ArrayList<>();
        }

        // 2- get local saved tabs and hidden tabs
        ArrayList<String> hiddenTabs = DatabaseHelper.getInstance().getHiddenChannelTabs();// all are upper case
        ArrayList<TabsModel> freshTabs = DatabaseHelper.getInstance().getChannelTabs();
        ArrayList<TabLocal> localTabs = DatabaseHelper.getInstance().getLocalTabs();

        Log.d("LOCALTABTAG", "filterAndSort: local tabs" + localTabs.size());


        // 5- filter tabs with channels inside,
        ArrayList<GridModel> tabsWithChannels = new ArrayList<>();
        for (GridModel tab : tabs) {
            if (tab.getChannels() != null && !tab.getChannels().isEmpty()) {
                tabsWithChannels.add(tab);
            }
        }
        // When every tab has channels, tabs stays the caller's own list, and the sort below
        // reorders that list in place.
        if (tabsWithChannels.size() < tabs.size()) {
            tabs = tabsWithChannels;
        }
        Log.d("LOCALTABTAG", "filterAndSort: Tabs with channels inside=" + tabs.size());
        // 6- sort based on priority needed for opening for the first time, when no local tabs are saved.
        Collections.sort(tabs, (c1, c2) -> Integer.compare(c1.getPriority(), c2.getPriority()));

        // case 1:
        if (localTabs.isEmpty()) {
            // 2- loop to compare, save to a list
            for (GridModel t : tabs) {
                // A fetched tab enters the first local order only if its name matches a stored
                // channel tab, ignoring case; it keeps the priority it was fetched with.
                for (TabsModel l : freshTabs) {
                    if (t.getName().equalsIgnoreCase(l.getName())) {
                        localTabs.add(new TabLocal(t.getId(), t.getName(), t.getPriority()));
                    }
                }
            }
            // 4- save locals with fresh fetch
            Log.d("LOCALTABTAG", "saving Fresh tabs NVM FILTERANDSORT size=" + localTabs.size());
            DatabaseHelper.getInstance().saveLocalTabs(localTabs);
        }

        // 1- sort tabs based on local saved priority
        Collections.sort(localTabs, (c1, c2) -> Integer.compare(c1.getPriority(), c2.getPriority()));

        // 2- restore the order
        ArrayList<GridModel> sortedTabs = new ArrayList<>();

        // Tabs are rebuilt in local order, so a fetched tab whose name has no local entry is
        // dropped. For example, fetched News (priority 2) and Sports (1) with saved Sports 5 and
        // News 1 come out as News, then Sports.
        for (TabLocal l : localTabs) {
            for (GridModel t : tabs) {
                Log.d("ADJUSTTAG", "filterAndSort: t=" + t.getName() + " l=" + l.getName());
                if (t.getName().equalsIgnoreCase(l.getName())) {
                    sortedTabs.add(t);
                }
            }
        }
        Log.d("ADJUSTTAG", "filterAndSort: adjusted=" + sortedTabs.size());


        // 3- filter tabs based on from hidden, do not save locally filtered, just filter again when it returns
        ArrayList<GridModel> visibleTabs = new ArrayList<>();
        for (GridModel t : sortedTabs) {
            // Names are upper-cased before the lookup because the hidden list holds upper-case
            // names, so the check ignores case.
            if (!hiddenTabs.contains(t.getName().toUpperCase())) {
                Log.d("HIDDENFILTERTAG", "filterAndSort: t=" + t.getName() + " is not hidden");
                visibleTabs.add(t);
            } else {
                Log.d("LOCALTABTAG", "filterAndSort: Tab " + t.getName() + " is hidden, filtering out");
            }
        }
        Log.d("HFTAG", "filterAndSort: Returning " + visibleTabs.size() + " tabs saved channels=" + DatabaseHelper.getInstance().getChannelsList().size());
        return visibleTabs;
    }

    /**
     * Returns the public countriesMap when it is already filled. Otherwise it builds a map that
     * numbers each distinct non-null country in order of first appearance; the new map is returned
     * without being stored in the field.
     */
    public Map<String, Integer> getCountryMapForChannels(List<ChannelsModel> channels) {
        if (countriesMap != null && !countriesMap.isEmpty()) {
            return countriesMap;
        }
        // Create country map
        Map<String, Integer> countriesMap = new HashMap<>();
        int countryPosition = 0;
        for (ChannelsModel channel : channels) {
            // For countries A, B, A, null, C this gives A=0, B=1, C=2, because repeats and nulls
            // do not advance the position.
            if (channel.getCountry() != null && !countriesMap.containsKey(channel.getCountry()))
                countriesMap.put(channel.getCountry(), countryPosition++);
        }
        return countriesMap;
    }

    // Set callback
    public void setOnAllSavedChannelsListener(OnAllSavedChannelsListener listener) {
        this.onAllSavedChannels = listener;
    }

    // Getter for the list
    public ArrayList<ChannelsModel> getAllSavedChannels() {
        return allSavedChannels;
    }

}
