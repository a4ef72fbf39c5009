package com.lanlatia.tv.activities;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.lanlatia.tv.Stash;
import com.lanlatia.tv.base.AdvertisementActivity;
import com.lanlatia.tv.databinding.ActivityEventsBinding;
import com.lanlatia.tv.fragments.CommonEventPerCatFragment;
import com.lanlatia.tv.models.ChannelsModel;
import com.lanlatia.tv.models.GridModel;
import com.lanlatia.tv.network.ApiCaller;

import java.util.ArrayList;

/**
 * Events screen of the tab layout: one tab per event category, each page that category's
 * channels, as the channel tabs show theirs.
 */
@SuppressWarnings("deprecation")
public class EventsActivity extends AdvertisementActivity {
    ActivityEventsBinding binding;
    private String inView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityEventsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        binding.toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApiCaller.instance.getEventCalls().fetch(this, this::setTabs);
    }

    private void setTabs(ArrayList<GridModel> tabs) {
        binding.indeterminateBar.setVisibility(View.GONE);
        // The pages are rebuilt only when the data differs from what is shown.
        if (tabs.toString().equals(inView)) return;
        inView = tabs.toString();
        binding.viewpager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // A tab read back from the database holds its channels only as JSON text.
                Stash.put("tmp_evts", tabs.get(position).getObject());
                return new CommonEventPerCatFragment(Stash.getArrayList("tmp_evts", ChannelsModel.class));
            }

            @Override
            public int getCount() {
                return tabs.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabs.get(position).getName();
            }
        });
        binding.tablayout.setupWithViewPager(binding.viewpager);
    }
}
