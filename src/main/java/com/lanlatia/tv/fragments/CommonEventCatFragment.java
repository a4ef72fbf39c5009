/*
 * Shows event categories as a grid and opens EventsPerCatActivity for the tapped one. Each resume
 * calls the event API twice in sequence: fetch delivers the main category list, and only then does
 * fetchCategories deliver the full models. The models whose names match a main category, ignoring
 * case, become the grid unless they equal the list already shown.
 */
package com.lanlatia.tv.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.lanlatia.tv.Clicklistners;
import com.lanlatia.tv.activities.EventsPerCatActivity;
import com.lanlatia.tv.models.ChannelsModel;
import com.lanlatia.tv.models.GridModel;
import com.lanlatia.tv.network.ApiCaller;

import java.util.ArrayList;

public class CommonEventCatFragment extends GridFragment {
    private static final String TAG = "EventCatFragmentTAG";

    public CommonEventCatFragment() {

    }

    public static CommonEventCatFragment newInstance(String eventResponse) {
        Bundle args = new Bundle();
        args.putString("eventResponse", eventResponse);
        CommonEventCatFragment fragment = new CommonEventCatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "OK  onViewCreated");

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the fragment fetches both lists again.
        setupData(requireActivity());
    }

    private void setupData(@NonNull Activity activity) {
        Log.d(TAG, "setupData: setting up data");
        // requireActivity in the inner call throws if the fragment was detached while the first
        // fetch ran.
        ApiCaller.instance.getEventCalls().fetch(activity,mainCatList -> ApiCaller.instance.getEventCalls().fetchCategories(requireActivity(), modellist->{
            ArrayList<GridModel> filtered = new ArrayList<>();
            // The output follows main-list order: main [Football, Tennis] with models [tennis,
            // Golf, football] gives [football, tennis]. Every matching model is kept, so duplicate
            // names appear more than once.
            for (GridModel cat : mainCatList){
                for (GridModel model : modellist){
                    if(model.getName().equalsIgnoreCase(cat.getName())){
                        filtered.add(model);
                    }
                }
            }


            // An empty result never matches, so it is always applied and clears the grid.
            if(this.list!= null && !filtered.isEmpty() && filtered.toString().equals(this.list.toString())){
                Log.d(TAG, "setupData: current and incomming lists are matching so no refresh");
                return;
            }
            setList(filtered);
            setClicklistners(clicklistners);
            setupUI();

        }));

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    Clicklistners clicklistners = new Clicklistners() {
        @Override
        public void click(ChannelsModel channel) {
            // The tapped item's name is passed as the event category; favourite taps do nothing.
            EventsPerCatActivity.start(requireContext(),channel.getName());
        }

        @Override
        public void favrouite(ChannelsModel channel, boolean isfvrt) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

}
