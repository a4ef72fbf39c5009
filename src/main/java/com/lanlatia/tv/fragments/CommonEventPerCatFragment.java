/*
 * The list handed to the constructor is kept by reference and given to the adapter in
 * onCreateView, so the grid shows that list as it stands when the view is created. The column
 * count comes from GridFragment.calculateNoOfColumns with 150 as its second argument.
 */
package com.lanlatia.tv.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlatia.tv.R;
import com.lanlatia.tv.adapters.ChannelsAdapter;
import com.lanlatia.tv.models.ChannelsModel;

import java.util.ArrayList;

/**
 * One event category's channels in a grid. A tap plays the channel the way CommonFragment does:
 * a link chooser for several links, the player for exactly one.
 */
public class CommonEventPerCatFragment extends Fragment {
    private ArrayList<ChannelsModel> channels = new ArrayList<>();
    private RecyclerView recycler;

    /**
     * The framework recreates fragments through the no-argument constructor; such an instance
     * keeps the empty list and shows an empty grid.
     */
    public CommonEventPerCatFragment() {
    }

    public CommonEventPerCatFragment(ArrayList<ChannelsModel> channels) {
        this.channels = channels;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_per_cat, container, false);
        recycler = view.findViewById(R.id.eventChannelsRecycler);
        recycler.setLayoutManager(new GridLayoutManager(requireContext(), GridFragment.calculateNoOfColumns(requireContext(), 150)));
        recycler.setAdapter(new ChannelsAdapter(requireContext(), channels, ChannelsAdapter.playing(requireContext()), 1));
        return view;
    }
}
