package com.lanlatia.tv.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlatia.tv.Clicklistners;
import com.lanlatia.tv.R;
import com.lanlatia.tv.fragments.GridFragment;
import com.lanlatia.tv.models.ChannelsModel;
import com.lanlatia.tv.models.CountriesChannelModel;

import java.util.ArrayList;

/**
 * One row per country, in the order of the given list: the country name, then its channels in a
 * grid of cards about 150dp wide (view type 0 light, 1 dark). Taps go to the caller's
 * {@link Clicklistners#click}; a long press on a card goes to {@link Clicklistners#favrouite}
 * with the state the channel is to have (true = add it), which is what CommonFragment reads.
 */
public class CountriesWiseAdapter extends RecyclerView.Adapter<CountriesWiseAdapter.CountryVH> {
    Context context;
    ArrayList<CountriesChannelModel> list;
    Clicklistners clicklistners;
    int viewType;
    private final RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();

    /** The cards report the state before the toggle; the caller is given the state after it. */
    private final Clicklistners cardListener = new Clicklistners() {
        @Override
        public void click(ChannelsModel item) {
            clicklistners.click(item);
        }

        @Override
        public void favrouite(ChannelsModel item, boolean wasFavourite) {
            clicklistners.favrouite(item, !wasFavourite);
        }
    };

    public CountriesWiseAdapter(Context context, ArrayList<CountriesChannelModel> list, Clicklistners clicklistners, int viewType) {
        this.context = context;
        this.list = list;
        this.clicklistners = clicklistners;
        this.viewType = viewType;
    }

    @NonNull
    @Override
    public CountryVH onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        int layout = viewType == 1 ? R.layout.countries_wise_dark : R.layout.countries_wise;
        return new CountryVH(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CountryVH holder, int position) {
        CountriesChannelModel model = list.get(position);
        holder.name.setText(model.getName());
        // The span count is recomputed on every bind, so a rebind after rotation applies the new
        // width.
        holder.recycler.setLayoutManager(new GridLayoutManager(holder.recycler.getContext(),
                calculateNoOfColumns(context, 150)));
        holder.recycler.setRecycledViewPool(viewPool);
        holder.recycler.setAdapter(new ChannelsAdapter(context, new ArrayList<>(model.getChannels()), cardListener, viewType));
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    /** Rebinds every row, so each card reads its favourite state again. */
    public void refreshFavoriteStatus() {
        notifyDataSetChanged();
    }

    /** Screen width in dp over the column width, rounded to the nearest whole column. */
    public static int calculateNoOfColumns(Context context, float columnWidthDp) {
        return GridFragment.calculateNoOfColumns(context, columnWidthDp);
    }

    static class CountryVH extends RecyclerView.ViewHolder {
        TextView name;
        RecyclerView recycler;

        CountryVH(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            recycler = itemView.findViewById(R.id.recycler);
        }
    }
}
