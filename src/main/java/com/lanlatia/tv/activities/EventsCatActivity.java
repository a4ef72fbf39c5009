/*
 * Hosts one CommonEventCatFragment under a toolbar whose up button is enabled.
 */
package com.lanlatia.tv.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.lanlatia.tv.base.AdvertisementActivity;
import com.lanlatia.tv.databinding.ActivityEventsCatBinding;
import com.lanlatia.tv.fragments.CommonEventCatFragment;

@SuppressWarnings("deprecation")
public class EventsCatActivity extends AdvertisementActivity {
    ActivityEventsCatBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding= ActivityEventsCatBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        // getSupportActionBar() returns the toolbar's bar here only because setSupportActionBar
        // ran on the line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager restores the fragment already in the container.
        if (savedInstanceState != null) return;
        CommonEventCatFragment frag=new CommonEventCatFragment();
        final FragmentTransaction ft=getSupportFragmentManager()
                .beginTransaction();
        ft.add(binding.fragmentContainer.getId(), frag);
        ft.commit();
    }
}
