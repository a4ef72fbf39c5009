package com.lanlatia.tv.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlatia.tv.Clicklistners;
import com.lanlatia.tv.DatabaseHelper;
import com.lanlatia.tv.R;
import com.lanlatia.tv.base.utils.ImageLoader;
import com.lanlatia.tv.dialog.LinkDialog;
import com.lanlatia.tv.models.ChannelsModel;

import java.util.ArrayList;

/**
 * A grid of channel cards (view type 0, light) or category tiles (view type 1, dark), each with
 * its image, name and a mark when it is a favourite. A tap passes the item to
 * {@link Clicklistners#click}; a long press passes it to {@link Clicklistners#favrouite} with the
 * favourite state it had before the press (true = it is a favourite now, so the listener removes
 * it). The list is kept by reference: callers change it and call notify.
 */
public class ChannelsAdapter extends RecyclerView.Adapter<ChannelsAdapter.ChannelVH> {
    Context context;
    ArrayList<ChannelsModel> list;
    Clicklistners clicklistners;
    int viewType;
    ImageLoader imageLoader;

    /**
     * The listener of a plain channel grid: a tap plays the channel ({@link LinkDialog#play}), a
     * long press adds or removes the favourite.
     */
    public static Clicklistners playing(Context context) {
        return new Clicklistners() {
            @Override
            public void click(ChannelsModel model) {
                LinkDialog.play(context, model);
            }

            @Override
            public void favrouite(ChannelsModel model, boolean fav) {
                if (fav) {
                    DatabaseHelper.getInstance().removeFavoriteChannel(model);
                } else {
                    DatabaseHelper.getInstance().addFavoriteChannel(model);
                }
            }
        };
    }

    public ChannelsAdapter(Context context, ArrayList<ChannelsModel> list, Clicklistners clicklistners, int viewType) {
        this.context = context;
        this.list = list;
        this.clicklistners = clicklistners;
        this.viewType = viewType;
        imageLoader = ImageLoader.getInstance(context);
    }

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    @NonNull
    @Override
    public ChannelVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new DarkChannelVH(LayoutInflater.from(context).inflate(R.layout.chanel_card_dark, parent, false));
        }
        return new LightChannelVH(LayoutInflater.from(context).inflate(R.layout.chanel_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelVH holder, int position) {
        ChannelsModel model = list.get(position);
        holder.name.setText(model.getName());
        imageLoader.loadImageForList(model.getImageUrl(), holder.image, position);
        showFavourite(holder, model);

        holder.itemView.setOnClickListener(v -> clicklistners.click(model));
        holder.itemView.setOnLongClickListener(v -> {
            clicklistners.favrouite(model, DatabaseHelper.getInstance().isChannelFavorite(model));
            showFavourite(holder, model);
            return true;
        });
    }

    private void showFavourite(ChannelVH holder, ChannelsModel model) {
        holder.favrt.setVisibility(DatabaseHelper.getInstance().isChannelFavorite(model) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    public static class ChannelVH extends RecyclerView.ViewHolder {
        ImageView image, favrt;
        TextView name;

        ChannelVH(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            favrt = itemView.findViewById(R.id.favrt);
            name = itemView.findViewById(R.id.name);
        }
    }

    public static class LightChannelVH extends ChannelVH {
        LightChannelVH(@NonNull View itemView) {
            super(itemView);
        }
    }

    public static class DarkChannelVH extends ChannelVH {
        DarkChannelVH(@NonNull View itemView) {
            super(itemView);
        }
    }
}
