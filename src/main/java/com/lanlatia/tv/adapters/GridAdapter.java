/*
 * Shows a list of GridModel items as a channel grid nested inside a one-row RecyclerView.
 * getItemCount gives that single row whenever the list has items. Binding the row gives its inner
 * RecyclerView two things: a GridLayoutManager whose column count comes from calculateNoOfColumns
 * with 150 dp columns, and a ChannelsAdapter that getChannelsAdapter builds from the whole list.
 * Clicks reach the Clicklistners that is passed on to ChannelsAdapter.
 */
package com.lanlatia.tv.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlatia.tv.Clicklistners;
import com.lanlatia.tv.R;
import com.lanlatia.tv.models.ChannelsModel;
import com.lanlatia.tv.models.GridModel;

import java.util.ArrayList;

/**
 * The outer list has a single row, which holds a nested grid of the whole list.
 */
public class GridAdapter extends RecyclerView.Adapter<GridAdapter.GridVH>{
    Context context;
    ArrayList<GridModel> list;
    Clicklistners clicklistners;

    /**
     * Set on every inner RecyclerView this adapter binds, so their item views are drawn from one
     * shared pool.
     */
    private RecyclerView.RecycledViewPool viewPool =
            new RecyclerView.RecycledViewPool();

    public GridAdapter(Context context, ArrayList<GridModel> list, Clicklistners clicklistners) {
        this.context = context;
        this.list = list;
        this.clicklistners = clicklistners;
    }

    @NonNull
    @Override
    public GridVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_grid_dark, parent, false);
        return new GridVH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GridVH holder, int position) {
        // The application context's display metrics set the column count, so the grid's columns
        // follow the full screen width rather than this row's width.
        int numberOfColumns = calculateNoOfColumns(context.getApplicationContext(), 150);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(holder.recyclerView.getContext(), numberOfColumns);
        // Prefetch asks for every item in the list, since the nested grid shows all of them.
        gridLayoutManager.setInitialPrefetchItemCount(list.size());

        // A new ChannelsAdapter is built on each bind, so the grid reflects the list's contents at
        // bind time.
        ChannelsAdapter channelsAdapter = getChannelsAdapter();
        holder.recyclerView.setLayoutManager(gridLayoutManager);
        holder.recyclerView.setAdapter(channelsAdapter);
        holder.recyclerView.setRecycledViewPool(viewPool);
    }

    /**
     * Converts each GridModel, in list order, into a ChannelsModel that carries its name, image
     * URL and id in the constructor slots shown. The other slots get null, false or -1.
     */
    private ChannelsAdapter getChannelsAdapter() {
        ArrayList<ChannelsModel> finalList = new ArrayList<>();
        for (GridModel model : list) {
            finalList.add(new ChannelsModel(
                    null,
                    model.getName(),
                    null,
                    null,
                    model.getImage_url(),
                    false,
                    null,
                    null,
                    model.getId(),
                    -1
            ));
        }

        return new ChannelsAdapter(context, finalList, clicklistners, 1);
    }


    /**
     * Divides the screen width in dp by the column width and rounds to the nearest whole number.
     * Example: 1920 px at density 2.0 is 960 dp; 960 / 150 = 6.4, plus 0.5 gives 6.9, which the
     * cast turns into 6 columns.
     */
    public static int calculateNoOfColumns(Context context, float columnWidthDp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
        return (int) ((screenWidthDp / columnWidthDp) + 0.5);
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty. One row holds the whole grid.
        if (list != null && !list.isEmpty()) {
            return 1;
        }
        return 0;
    }

    public class GridVH extends RecyclerView.ViewHolder {
        RecyclerView recyclerView;
        public GridVH(@NonNull View itemView) {
            super(itemView);

            // The inflated fragment_grid_dark layout must contain a RecyclerView with id recycler,
            // which becomes the nested grid.
            recyclerView = itemView.findViewById(R.id.recycler);
        }
    }
}
