/*
 * Shows a tab's GridModel items as a grid of channel tiles and saves them in the database under
 * the tab title. The items come from the constructor, from setList, or from the database when the
 * list is still empty at view creation. setList and setupUI both turn the current list into
 * ChannelsModel tiles in mode 1, and taps go to the supplied listener. Both use binding and
 * context, so onCreateView must have run first.
 */
package com.lanlatia.tv.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;

import com.lanlatia.tv.Clicklistners;
import com.lanlatia.tv.DatabaseHelper;
import com.lanlatia.tv.adapters.ChannelsAdapter;
import com.lanlatia.tv.databinding.FragmentGridDarkBinding;
import com.lanlatia.tv.models.ChannelsModel;
import com.lanlatia.tv.models.GridModel;

import java.util.ArrayList;

public class GridFragment extends Fragment {
    private final String TAG = "grid-fragment";
    FragmentGridDarkBinding binding;
    Context context;
    ChannelsAdapter adapter;
    ArrayList<GridModel> list;
    Clicklistners clicklistners;
    String title;

    public GridFragment() {
    }

    public GridFragment(String title, ArrayList<GridModel> list, Clicklistners clicklistners) {
        this.title = title;
        this.list = list;
        this.clicklistners = clicklistners;
    }

    public ArrayList<GridModel> getList() {
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setList(ArrayList<GridModel> list) {
        Log.d(TAG, "setList " + list.size() + "\n list=" + list);
        this.list = list;
        // Saved under the title on the calling thread; onCreateView reads it back when the
        // fragment has no list.
        DatabaseHelper.getInstance().saveChannelsForTab(title, list);
        ChannelsAdapter newAdapter = getChannelsAdapter();
        requireActivity().runOnUiThread(() -> {
            adapter = newAdapter;
            binding.recycler.setAdapter(adapter);
            binding.indeterminateBar.setVisibility(View.GONE);
        });

    }

    private ChannelsAdapter getChannelsAdapter() {
        int count = calculateNoOfColumns(context.getApplicationContext(), 150);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(binding.recycler.getContext(), count);
        // Prefetches as many items as the list holds, and the layout manager is replaced on each
        // call.
        gridLayoutManager.setInitialPrefetchItemCount(this.list.size());
        binding.recycler.setLayoutManager(gridLayoutManager);

        ArrayList<ChannelsModel> channelsModels = new ArrayList<>();
        for (GridModel g : this.list) {
            // Each item keeps only its name, image URL and id; the other fields are null, false or
            // -1.
            channelsModels.add(new ChannelsModel(null, g.getName(), null
                    , null, g.getImage_url(), false, null, null,
                    g.getId(), -1));
        }


        return new ChannelsAdapter(context, channelsModels, clicklistners, 1);
    }

    public static int calculateNoOfColumns(Context context, float columnWidthDp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
        return (int) ((screenWidthDp / columnWidthDp) + 0.5);
    }

    public Clicklistners getClicklistners() {
        return clicklistners;
    }

    public void setClicklistners(Clicklistners clicklistners) {
        this.clicklistners = clicklistners;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        binding = FragmentGridDarkBinding.inflate(inflater, container, false);
        View view = binding.getRoot();
        context = view.getContext();
        // A null or empty list falls back to the database copy for this title, which setupUI then
        // shows.
        if (list == null || list.isEmpty()) {
            list = DatabaseHelper.getInstance().getChannelsForTab(this.title);
        }
        Log.d(TAG, "onCreateView: Ended");
        return view;
    }

    void setupUI() {
        if (!isAdded()) return;

        requireActivity().runOnUiThread(() -> {
            adapter = getChannelsAdapter();
            binding.recycler.setAdapter(adapter);
        });
    }

}
