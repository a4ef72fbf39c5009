/*
 * Shows the events of one category, whose name comes in as an intent extra set by start().
 * onCreate only reads the extra and inflates the layout. Each onResume asks ApiCaller for that
 * category's events. The callback swaps a new CommonEventPerCatFragment into the container,
 * toggles the no-data text and hides the progress bar. The string form of the last list shown is
 * kept so that a repeated fetch returning equal data leaves the current fragment in place.
 */
package com.lanlatia.tv.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.lanlatia.tv.base.AdvertisementActivity;
import com.lanlatia.tv.databinding.ActivityEventsPerCatBinding;
import com.lanlatia.tv.fragments.CommonEventPerCatFragment;
import com.lanlatia.tv.network.ApiCaller;

@SuppressWarnings("deprecation")

public class EventsPerCatActivity extends AdvertisementActivity {
    ActivityEventsPerCatBinding binding;
    /**
     * String form of the list last handed to a fragment; null until the first callback, so the
     * first result always builds a fragment.
     */
    private String inView;
    private static final String TAG = "CommonEventPerCatAct";
    /**
     * Extra key shared by start() and extractExtras(); both must use the same key.
     */
    private static final String STR_CAT_NAME="STR_NAME";
    private String catName;
    private Handler apiCaller;
    private Runnable apiUpdate;
    /**
     * Opens this screen with the category name stored under STR_CAT_NAME; an intent built without
     * it leaves catName null.
     */
    public static void start(Context context,String strCatName){
        final Intent intent=new Intent(context,EventsPerCatActivity.class);
        intent.putExtra(STR_CAT_NAME,strCatName);
        Log.d(TAG, "start: setting catname "+strCatName);
        context.startActivity(intent);
    }
    private void extractExtras(){
        this.catName =getIntent().getStringExtra(STR_CAT_NAME);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extractExtras();
        binding=ActivityEventsPerCatBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);

        Log.i(TAG, "onCreate: ");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    @Override
    protected void onResume() {
        super.onResume();
        setupData();
    }

    private void setupData() {
        // Runs on every resume, so coming back to this screen fetches again; the string comparison
        // below decides whether the view actually changes.
        ApiCaller.instance.getEventCalls().fetch(this, catName, eventModels -> {
            // Skip rebuilding the fragment when the data hasn't changed
            if(inView!=null && inView.equals(eventModels.toString()))
                return;
            inView =eventModels.toString();
            binding.evtsPerCatsNoDataTxt.setVisibility(eventModels.isEmpty()?View.VISIBLE:View.GONE);
            Log.d(TAG, "onCreate: fetched data is "+eventModels);
            CommonEventPerCatFragment frag=new CommonEventPerCatFragment(eventModels);
            final FragmentTransaction ft=getSupportFragmentManager()
                    .beginTransaction();
            // replace removes the fragment that an earlier fetch put in the container before
            // adding the new one.
            ft.replace(binding.fragmentContainer.getId(), frag);
            ft.commit();
            binding.indeterminateBar.setVisibility(View.GONE);
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

    }
}
