/*
 * Lists the channels an event can be watched on, each row reading "Watch on " followed by the
 * channel name. A click only acts when a listener is set. It then increments the shared
 * AdvertisementActivity counter and passes the channel to the listener with a null link. The first
 * row also points D-pad up navigation at the live event root view.
 */
package com.lanlatia.tv.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlatia.tv.R;
import com.lanlatia.tv.base.AdvertisementActivity;
import com.lanlatia.tv.models.EventModel;

import java.util.List;

/**
 * Adapter for displaying the channels an event can be watched on
 */
public class EventChannelsAdapter extends RecyclerView.Adapter<EventChannelsAdapter.ChannelViewHolder> {
    private final Context context;
    /**
     * Stored as passed, so the row count follows the caller's list; the caller must notify the
     * adapter after changing it.
     */
    private final List<EventModel.ChannelListItem> channelsList;
    private final ChannelLinkClickListener listener;
    
    public interface ChannelLinkClickListener {
        void onLinkClicked(EventModel.ChannelListItem channel, EventModel.LinkItem link);
    }
    
    public EventChannelsAdapter(Context context, 
                             List<EventModel.ChannelListItem> channelsList,
                            ChannelLinkClickListener listener) {
        this.context = context;
        this.channelsList = channelsList;
        this.listener = listener;
    }
    
    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_event_link, parent, false);
        return new ChannelViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
        EventModel.ChannelListItem channel = channelsList.get(position);

        holder.channelNameText.setText("Watch on " + channel.getcName());

        // Only the top row sends focus up to the live event view. Other rows are reset to NO_ID,
        // since a recycled row may still carry the first row's setting.
        if (position == 0) {
            holder.itemView.setNextFocusUpId(R.id.lyt_root_live_event);
        } else {
            holder.itemView.setNextFocusUpId(View.NO_ID);
        }

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // The counter is given a function that adds one to its current value, once per
                // click and before the listener runs.
                AdvertisementActivity.counter.setValue(val -> val + 1);
                // This adapter never chooses a link, so the listener must accept null and resolve
                // a link from the channel itself.
                listener.onLinkClicked(channel, null);
            }
        });
    }
    
    @Override
    public int getItemCount() {
        return channelsList.size();
    }
    
    static class ChannelViewHolder extends RecyclerView.ViewHolder {
        final TextView channelNameText;
        
        ChannelViewHolder(@NonNull View itemView) {
            super(itemView);
            channelNameText = itemView.findViewById(R.id.linkNameText);
        }
    }
}
