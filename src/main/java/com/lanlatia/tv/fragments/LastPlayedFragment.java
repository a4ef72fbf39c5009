package com.lanlatia.tv.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlatia.tv.DatabaseHelper;
import com.lanlatia.tv.R;
import com.lanlatia.tv.adapters.ChannelsAdapter;
import com.lanlatia.tv.models.ChannelsModel;

import java.util.ArrayList;

/**
 * The channels the user played, newest first (DatabaseHelper.getLastPlayedChannels), in a grid
 * like the favourites screen. The list is read again on every resume, so a channel played from
 * here moves to the front when the screen comes back.
 */
public class LastPlayedFragment extends Fragment {
    private RecyclerView recycler;
    private TextView emptyText;
    private ChannelsAdapter adapter;
    private final ArrayList<ChannelsModel> channelsList = new ArrayList<>();

    public LastPlayedFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_last_played, container, false);
        recycler = view.findViewById(R.id.lastPlayedRecycler);
        emptyText = view.findViewById(R.id.lastPlayedEmpty);
        recycler.setLayoutManager(new GridLayoutManager(requireContext(), GridFragment.calculateNoOfColumns(requireContext(), 150)));
        adapter = new ChannelsAdapter(requireContext(), channelsList, ChannelsAdapter.playing(requireContext()), 0);
        recycler.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        channelsList.clear();
        channelsList.addAll(DatabaseHelper.getInstance().getLastPlayedChannels());
        adapter.notifyDataSetChanged();
        recycler.setVisibility(channelsList.isEmpty() ? View.GONE : View.VISIBLE);
        emptyText.setVisibility(channelsList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Fits the column count to the new width, keeping the list. */
    public void onOrientationChanged() {
        if (recycler != null && recycler.getLayoutManager() instanceof GridLayoutManager) {
            ((GridLayoutManager) recycler.getLayoutManager())
                    .setSpanCount(GridFragment.calculateNoOfColumns(requireContext(), 150));
            recycler.requestLayout();
        }
    }

}
