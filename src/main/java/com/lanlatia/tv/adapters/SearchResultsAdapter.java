/*
 * Shows search results as one RecyclerView list in which each section adds its tab name as a
 * String header, followed by its ChannelsModel entries. The view type of each row comes from the
 * runtime type of its element. A constructor value of 1 selects the layouts whose names end in
 * _dark, and any other value selects the plain ones. Channel rows read their favourite state from
 * DatabaseHelper on every bind. A click hands the channel to Clicklistners, and a long press opens
 * a Yes/No dialog that toggles the favourite and tells FavouritesFragment when one is removed.
 * Nothing is shown until setResults is called, because items starts empty.
 */
package com.lanlatia.tv.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlatia.tv.Clicklistners;
import com.lanlatia.tv.DatabaseHelper;
import com.lanlatia.tv.R;
import com.lanlatia.tv.base.AdvertisementActivity;
import com.lanlatia.tv.base.utils.ImageLoader;
import com.lanlatia.tv.fragments.FavouritesFragment;
import com.lanlatia.tv.models.ChannelsModel;
import com.lanlatia.tv.models.SearchResultSection;

import java.util.ArrayList;

public class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String TAG="search-results-adapter";
    public static final int TYPE_HEADER = 0;
    private static final int TYPE_CHANNEL = 1;

    private Context context;
    /**
     * Holds a mix of String headers and ChannelsModel entries, and the code relies on that split:
     * any element that is not a String is treated as a channel and cast to ChannelsModel on bind.
     */
    private ArrayList<Object> items = new ArrayList<>();
    private Clicklistners clicklistners;
    /**
     * Set only in the constructor and separate from the viewType parameter of onCreateViewHolder:
     * 1 picks the _dark layouts.
     */
    private int viewType;
    private ArrayList<ChannelsModel> favrtList;
    private ImageLoader imageLoader;

    public SearchResultsAdapter(Context context, Clicklistners clicklistners, int viewType) {
        this.context = context;
        this.clicklistners = clicklistners;
        this.viewType = viewType;
        imageLoader = ImageLoader.getInstance(context);
    }

    /**
     * Replaces the whole list, then redraws everything. For example, section A with channels c1
     * and c2 plus section B with c3 gives [A, c1, c2, B, c3], so positions 0 and 3 are headers. A
     * section with no channels still adds its header.
     */
    public void setResults(ArrayList<SearchResultSection> results) {
        items.clear();
        for (SearchResultSection section : results) {
            items.add(section.getTabName()); // Header
            items.addAll(section.getChannels()); // Channels
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof String ? TYPE_HEADER : TYPE_CHANNEL;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Compares the row type passed in, while the field this.viewType only chooses between the
        // dark and plain layout.
        if (viewType == TYPE_HEADER) {
            int layout;
            layout = this.viewType == 1 ? R.layout.countries_wise_dark : R.layout.countries_wise;
            View v = LayoutInflater.from(context).inflate(layout, parent, false);
            return new HeaderViewHolder(v);
        } else {
            int layout;
            layout = this.viewType == 1 ? R.layout.chanel_card_dark : R.layout.chanel_card;
            View v = LayoutInflater.from(context).inflate(layout, parent, false);
            return new ChannelViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == TYPE_HEADER) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            String headerText = (String) items.get(position);
            headerHolder.name.setText(headerText);
        } else {
            ChannelViewHolder channelHolder = (ChannelViewHolder) holder;
            ChannelsModel model = (ChannelsModel) items.get(position);
            this.imageLoader.loadImageForList(model.getImageUrl(), channelHolder.image, position);
            channelHolder.name.setText(model.getName());
            // Rechecked on each bind because holders are reused across rows. isfvrt and msg are
            // reset here so a reused holder does not keep the previous channel's state or dialog
            // text.
            if(DatabaseHelper.getInstance().isChannelFavorite(model)) {
                channelHolder.favrt.setVisibility(View.VISIBLE);
                channelHolder.isfvrt = true;
                channelHolder.msg = "Do you want to remove it favourite?";
            }
            else {
                channelHolder.favrt.setVisibility(View.INVISIBLE);
                channelHolder.isfvrt = false;
                channelHolder.msg = "Do you want to favourite it?";
            }
            channelHolder.itemView.setOnClickListener(v -> {
                // Passes a function that adds one to the advertisement counter before forwarding
                // the channel to the listener.
                AdvertisementActivity.counter.setValue((integer) -> integer+1);
                clicklistners.click(model);
            });
            channelHolder.itemView.setOnLongClickListener(v->{
                AdvertisementActivity.counter.setValue((integer) -> integer+1); //advertisement counter
                // The dialog text is read from msg when the dialog is shown, and the Yes branch
                // checks isfvrt at that time. Each branch flips the marker, the flag and the
                // message, so the next long press offers the opposite action without a rebind.
                new AlertDialog.Builder(context).setMessage(channelHolder.msg).setPositiveButton("Yes", (dialog, which) -> {
                    if(!channelHolder.isfvrt) {
                        Toast.makeText(context, "Channel added successfully to favourite", Toast.LENGTH_SHORT).show();
                        channelHolder.favrt.setVisibility(View.VISIBLE);
                        channelHolder.isfvrt=true;
                        channelHolder.msg = "Do you want to remove it favourite?";
                        DatabaseHelper.getInstance().addFavoriteChannel(model);
                    }else {
                        Toast.makeText(context, "Channel removed successfully from favourite", Toast.LENGTH_SHORT).show();
                        DatabaseHelper.getInstance().removeFavoriteChannel(model);
                        channelHolder.favrt.setVisibility(View.INVISIBLE);
                        // Passes the channel id so FavouritesFragment can drop that entry from its
                        // own list.
                        FavouritesFragment.notifyItemRemoved(model.get_id());
                        channelHolder.isfvrt = false;
                        channelHolder.msg = "Do you want to favourite it?";
                    }
                }).setNegativeButton("No", (dialog, which) -> dialog.dismiss()).show();
                // Returning true consumes the long press, so the plain click listener does not
                // also fire.
                return true;
            });
            holder.itemView.setOnKeyListener((v, keyCode, event) -> {
                // Expects the row's parent to be a RecyclerView with a GridLayoutManager. position
                // counts header entries too, so with 3 spans and a header at 0, the channels at
                // positions 1 and 2 count as the first row.
                int spanCount = ((GridLayoutManager) ((RecyclerView) v.getParent()).getLayoutManager()).getSpanCount();
                boolean firstRow = position < spanCount;

                // Reacts only to the key-down of D-pad up. In every other case it returns false,
                // which leaves normal focus movement to the system.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (firstRow) {
                        // Requires context to be an Activity. If no toolbar is found, the key is
                        // not consumed.
                        View toolbar = ((Activity) context).findViewById(R.id.toolbar);
                        if (toolbar != null) {
                            toolbar.requestFocus();
                            return true;
                        }
                    }
                }
                return false;
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
        }
    }

    /**
     * isfvrt and msg are per-holder state that both onBindViewHolder and the long-press dialog
     * change.
     */
    class ChannelViewHolder extends RecyclerView.ViewHolder {
        ImageView image,favrt;
        TextView name;
        boolean isfvrt;
        String msg;
        ChannelViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            favrt=itemView.findViewById(R.id.favrt);
            name = itemView.findViewById(R.id.name);
            isfvrt = false;
            msg = "Do you want to favourite it?";
        }
    }
    /**
     * Clears the channel image when a row is recycled, so a reused row does not briefly show the
     * previous channel's image.
     */
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof ChannelViewHolder) {
            ((ChannelViewHolder) holder).image.setImageDrawable(null);
        } else if (holder instanceof ChannelsAdapter.DarkChannelVH) {
            ((ChannelsAdapter.DarkChannelVH) holder).image.setImageDrawable(null);
        }
    }

}
