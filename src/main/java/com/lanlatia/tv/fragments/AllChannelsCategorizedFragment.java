/*
 * Shows channel categories as a grid and opens ChannelsActivity for the tapped one. Each resume
 * waits 150 ms, and if the grid still has no list, setTabs is registered as nvm.onTabsOnlyUpdate
 * and nvm.fetchTabsOnly runs on a new thread. setTabs applies only a changed list and only while
 * the fragment is visible, installs the click listener and rebuilds the grid through setupUI.
 */
package com.lanlatia.tv.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;

import com.lanlatia.tv.Clicklistners;
import com.lanlatia.tv.activities.ChannelsActivity;
import com.lanlatia.tv.base.NetworkViewModel;
import com.lanlatia.tv.models.ChannelsModel;
import com.lanlatia.tv.models.GridModel;

import java.util.ArrayList;

public class AllChannelsCategorizedFragment extends GridFragment {
    private String TAG = "AllChannelsCategorizedFragmentTAG";

    /**
     * Set only by the one-argument constructor, which is the one AllChannelsFragment.start uses;
     * onResume needs it to register the callback and to start the fetch.
     */
    private NetworkViewModel nvm;

    public AllChannelsCategorizedFragment() {

    }

    public AllChannelsCategorizedFragment(NetworkViewModel nvm) {
        this.nvm = nvm;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    void setTabs(ArrayList<GridModel> list) {
        Log.d(TAG, "getTabs: origional size " + list.size());
        // Lists are compared by their toString form, so a repeat delivery of the same categories
        // leaves the grid untouched.
        if (this.list != null && list.toString().equals(this.list.toString())) {
            return;
        }
        // A list that arrives while the fragment is not visible is dropped rather than stored, so
        // if nothing was shown yet, the next resume fetches again.
        if(!isVisible()) return;
        super.setList(list);
        super.setClicklistners(new Clicklistners() {
            @Override
            public void click(ChannelsModel channel) {
                Log.d("DELAYTAG", "click: USER CLICKED - STARTING ACTIVITY");
                Intent intent = new Intent(context, ChannelsActivity.class);
                // The tapped item stands for a category here: its id and name travel as the
                // category_id and category_name extras.
                intent.putExtra("category_id", channel.getID());
                intent.putExtra("category_name", channel.getName());

                // Time how long startActivity takes
                long startTime = System.currentTimeMillis();
                context.startActivity(intent);
                long endTime = System.currentTimeMillis();
                Log.d("DELAYTAG", "click: startActivity() took " + (endTime - startTime) + "ms");
            }

            @Override
            public void favrouite(ChannelsModel channel, boolean isfvrt) {
                Log.d(TAG, "favrouite: " + channel.getID() + " is favourite " + isfvrt);
            }
        });
        setupUI();
        Log.d(TAG, "getTabs: progressbar dismissed");
    }


    @Override
    public void onResume() {
        super.onResume();

        // Check for data after a short delay
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The list is read when the delayed task runs, not at resume time, so data set during
            // the 150 ms wait skips the fetch.
            if (list == null || list.isEmpty()) {
                Log.d(TAG, "onResume: No data, fetching tabs");
                nvm.onTabsOnlyUpdate = this::setTabs;
                new Thread(() -> {
                    try {
                        // If the fragment is detached by the time this thread runs,
                        // requireActivity throws IllegalStateException, which the catch below only
                        // logs.
                        nvm.fetchTabsOnly(requireActivity());
                    } catch (Exception e) {
                        Log.e(TAG, "Error fetching tabs", e);
                    }
                }).start();
            }
        }, 150);
    }


    @Override
    public void onPause() {
        super.onPause();


    }

    public void onOrientationChanged() {
        Log.d("ORIENTTAG", "onOrientationChanged: ALLCHANNELS CATEG. FRAG ");

        // Update grid column count when orientation changes
        if (binding != null && binding.recycler != null) {
            if (binding.recycler.getLayoutManager() instanceof androidx.recyclerview.widget.GridLayoutManager) {
                androidx.recyclerview.widget.GridLayoutManager layoutManager =
                    (androidx.recyclerview.widget.GridLayoutManager) binding.recycler.getLayoutManager();
                layoutManager.setSpanCount(calculateNumberOfColumns(requireContext()));

                // Re-layout with the new span count
                binding.recycler.requestLayout();
            }
        }
    }

    /**
     * Calculates the number of columns based on screen width and item width
     */
    private int calculateNumberOfColumns(Context context) {
        // Rounds the screen width in dp divided by 150 to the nearest integer: 1080 px at density
        // 2.625 is about 411 dp, and 2.74 + 0.5 truncates to 3 columns; 2340 px at the same
        // density gives 5.94 + 0.5, so 6 columns. Widths under 75 dp give 0.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        int widthPixels = displayMetrics.widthPixels;

        // Assume each tab item is about 150dp wide
        int itemWidthDp = 150;

        // Screen width in dp divided by item width, rounded to the nearest whole number
        return (int) ((widthPixels / density / itemWidthDp) + 0.5);
    }
}
