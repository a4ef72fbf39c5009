/*
 * Lists live events as rows that can each expand to show a nested list of channels and their
 * links, and keeps each row's countdown current. A main-thread timer, started in the constructor,
 * sends an "UPDATE_TIMER" payload to every row each second. Clicking a row moves the single
 * expandedPosition and sends "UPDATE_EXPAND_STATE" to the old and new rows. The payload-aware
 * onBindViewHolder applies these partial updates and otherwise falls back to the full bind. Link
 * clicks from the nested EventChannelsAdapter reach the EventClickListener, and stopTimer, also
 * called on detach, ends the timer loop.
 */
package com.lanlatia.tv.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlatia.tv.R;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.Utils;
import com.lanlatia.tv.base.AdvertisementActivity;
import com.lanlatia.tv.models.EventModel;
import com.lanlatia.tv.network.LiveEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveEventsAdapter extends RecyclerView.Adapter<LiveEventsAdapter.EventViewHolder> {

    private static final String TAG = "LiveEventsAdapter";

    private final Context context;
    private List<EventModel> eventsList;
    private final EventClickListener listener;
    private final Map<String, Boolean> expandedStates = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Position of the one expanded row, or -1 when no row is open; a click can only move it, so at
     * most one row is expanded at a time.
     */
    private int expandedPosition = -1;
    private String expandedId = null;

    /**
     * Runs on the main looper, so the timer's notifyItemChanged calls happen on the UI thread.
     */
    private Handler timerHandler = new Handler(Looper.getMainLooper());
    private Runnable timerRunnable;

    /**
     * The events are copied into a new list, so later changes to the caller's list do not reach
     * the adapter, and a null list gives an empty adapter. The timer starts here, before any
     * RecyclerView is attached.
     */
    public LiveEventsAdapter(Context context, List<EventModel> eventsList, EventClickListener listener) {
        this.context = context;
        this.eventsList = new ArrayList<>();
        if (eventsList != null) {
            this.eventsList.addAll(eventsList);
        }
        this.listener = listener;
        Log.d(TAG, "LiveEventsAdapter: Created with " + this.eventsList.size() + " events");
        startTimer();
    }

    @NonNull
    @Override
    public EventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder: Creating new view holder");
        View view = LayoutInflater.from(context).inflate(R.layout.item_live_event, parent, false);
        return new EventViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EventViewHolder holder, int position) {
        // A bind for a position past the end of eventsList leaves the row untouched.
        if (position >= eventsList.size()) {
            Log.e(TAG, "onBindViewHolder: Position out of bounds: " + position + " vs " + eventsList.size());
            return;
        }

        // Rows alternate backgrounds by position: even positions get the light drawable and odd
        // positions the dark one.
        if (position % 2 == 0){
            holder.lytRootLiveEvent.setBackground(context.getResources().getDrawable(R.drawable.live_event_bg_light));
        }else{
            holder.lytRootLiveEvent.setBackground(context.getResources().getDrawable(R.drawable.live_event_bg_dark));
        }

        Log.d(TAG, "onBindViewHolder: Binding position " + position);
        EventModel event = eventsList.get(position);

        // In the tab layout ("legacy_view", true unless the grid was picked) the title is shown unchanged.
        boolean legacyView = Stash.getBoolean("legacy_view", true);
        if (legacyView) {
            holder.eventTitleText.setText(event.getTitle());
            Utils.applySelectedFont(context, holder.eventTitleText);
        } else {
            // In the grid layout the title is split onto two lines at a colon. indexOf returning
            // -1 for a missing first, second or third colon decides which branch runs.
            String eventTitle = event.getTitle();

            int indexOfFirstColon = eventTitle.indexOf(":");
            int indexOfSecondColon = eventTitle.indexOf(":", indexOfFirstColon + 1);
            int indexOfThirdColon = eventTitle.indexOf(":", indexOfSecondColon + 1);

            // With no colon, the title is shown unchanged.
            if (indexOfFirstColon == -1) {
                holder.eventTitleText.setText(eventTitle);
                Utils.applySelectedFont(context, holder.eventTitleText);

            } else if (indexOfSecondColon == -1) {
                // With one colon, "A: B" becomes "A" over "B", and the space after the colon is
                // trimmed away.
                String firstPart = eventTitle.substring(0, indexOfFirstColon);
                String secondPart = eventTitle.substring(indexOfFirstColon + 1).trim();
                String newTitle = firstPart + "\n" + secondPart;

                holder.eventTitleText.setText(newTitle);
                Utils.applySelectedFont(context, holder.eventTitleText);

            } else if (indexOfThirdColon == -1) {
                // With two colons the split is at the first one, so "A: B: C" becomes "A" over "B:
                // C".
                String firstPart = eventTitle.substring(0, indexOfFirstColon);
                String remaining = eventTitle.substring(indexOfFirstColon + 1).trim();
                String newTitle = firstPart + "\n" + remaining;
                holder.eventTitleText.setText(newTitle);
                Utils.applySelectedFont(context, holder.eventTitleText);

            } else {
                // With three or more colons the split is at the second one, so "A:B:C:D" becomes
                // "A:B" over "C:D".
                String firstPart = eventTitle.substring(0, indexOfSecondColon);
                String secondPart = eventTitle.substring(indexOfSecondColon + 1).trim();
                String newTitle = firstPart + "\n" + secondPart;

                holder.eventTitleText.setText(newTitle);
                Utils.applySelectedFont(context, holder.eventTitleText);
            }
        }





        holder.eventCategoryText.setText(LiveEvents.getSportType(event.getType()));

        holder.eventTimeText.setText(LiveEvents.formatTimeRange(event.getStartTimestamp(),event.getEndTimestamp()));

        // Sets the status line now; after that, the timer payload refreshes it every second.
        updateTimeUntilStart(holder, event);

        // Expansion is recomputed from expandedPosition on every full bind, so a recycled holder
        // never keeps another row's open state.
        boolean isExpanded = position == expandedPosition;
        holder.channelsRecyclerView.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        holder.expandIcon.setImageResource(isExpanded ? R.drawable.ic_up : R.drawable.ic_down);

        if (isExpanded) {
            setupChannelsRecyclerView(holder, event);
        }
        // Pressing D-pad down on an expanded row moves focus to the first child of its visible
        // channel list and consumes the key. Every other key or state returns false, so default
        // focus handling runs.
        holder.itemView.setOnKeyListener((v, keyCode, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                Log.d("KEYDOWNTAG", "onBindViewHolder: key down in liveeventadapter");
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && position == expandedPosition && holder.channelsRecyclerView.getVisibility() == View.VISIBLE && holder.channelsRecyclerView.getChildCount() > 0)
                {
                    View first = holder.channelsRecyclerView.getChildAt(0);
                    if (first != null) {
                        first.requestFocus();
                        return true;
                    }
                }
            }
            return false;
        });

        holder.itemView.setOnClickListener(v -> {
            // The counter goes up on every click, before the ended and no-links checks.
            AdvertisementActivity.counter.setValue(prev -> prev + 1);
            // Event timestamps are in seconds, so the current time is divided by 1000 before
            // comparing. An event past its end shows a toast and never expands.
            long currentTime = System.currentTimeMillis()/1000;
            if (currentTime > event.getEndTimestamp()) {
                Toast.makeText(context, "This event has ended", Toast.LENGTH_SHORT).show();
                return;
            }

            // The row toggles only if some channel has at least one link. The first such channel
            // returns from the listener, so the toggle runs once per click.
            for (EventModel.ChannelListItem channelItem : event.getChannelList()) {
                if (channelItem.getLinks().size() > 0) {
                    int previousExpandedPosition = expandedPosition;

                    // Clicking the open row closes it, and clicking any other row opens it and
                    // closes the old one. Example: with row 2 open, clicking row 5 sets
                    // expandedPosition to 5 and notifies rows 2 and 5; clicking row 5 again sets
                    // it to -1 and notifies only row 5.
                    if (previousExpandedPosition == position) {
                        expandedPosition = -1;
                        expandedId = null;
                    } else {
                        expandedPosition = position;
                        expandedId = event.getId();
                    }

                    if (previousExpandedPosition != -1 && previousExpandedPosition != position) {
                        notifyItemChanged(previousExpandedPosition, "UPDATE_EXPAND_STATE");
                    }

                    notifyItemChanged(position, "UPDATE_EXPAND_STATE");
                    // The listener is told of both opening and closing clicks.
                    listener.onEventClicked(event);
                    return;
                }
            }

            // Reached when no channel has a link, including when the channel list is empty.
            Toast.makeText(context, "No Streaming links found", Toast.LENGTH_SHORT).show();
        });
    }

    private RecyclerView findParentRecyclerView(View view) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent instanceof RecyclerView) {
                return (RecyclerView) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }


    /**
     * Builds a fresh EventChannelsAdapter each time the row is shown expanded, and forwards its
     * link clicks to the listener together with this event. A null or empty channel list leaves
     * the nested list as it was.
     */
    private void setupChannelsRecyclerView(EventViewHolder holder, EventModel event) {
        List<EventModel.ChannelListItem> channelsList = event.getChannelList();
        if (channelsList != null && !channelsList.isEmpty()) {
            EventChannelsAdapter adapter = new EventChannelsAdapter(context, channelsList,
                    (channelItem, linkItem) -> listener.onLinkClicked(event, channelItem, linkItem));
            holder.channelsRecyclerView.setAdapter(adapter);
            holder.channelsRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        }
    }

    /**
     * Compares the current time in seconds with the event's start and end. Example: with start
     * 1000 and end 4600, at 999 the row shows "Starts in" plus LiveEvents.getTimeUntilStart(1000).
     * From 1000 through 4600 inclusive it shows "Live Now!" with green time text, and from 4601 on
     * it shows "Ended" in grey.
     */
    private void updateTimeUntilStart(EventViewHolder holder, EventModel event) {
        long currentTime = System.currentTimeMillis()/1000;
        long startTime = event.getStartTimestamp();
        long endTime = event.getEndTimestamp();
        if (currentTime < startTime) {
            holder.timeUntilStartText.setText("Starts in " + LiveEvents.getTimeUntilStart(startTime));
            holder.timeUntilStartText.setTextColor(context.getResources().getColor(R.color.color_primary));
            holder.eventTimeText.setTextColor(context.getResources().getColor(android.R.color.white));
        } else if (currentTime <= endTime) {
            holder.timeUntilStartText.setText("Live Now!");
            holder.timeUntilStartText.setTextColor(context.getResources().getColor(android.R.color.holo_red_light));
            holder.eventTimeText.setTextColor(context.getResources().getColor(android.R.color.holo_green_light));
        } else {
            holder.timeUntilStartText.setText("Ended");
            holder.timeUntilStartText.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
            holder.eventTimeText.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
        }
    }

    @Override
    public int getItemCount() {
        Log.d(TAG, "getItemCount: Returning " + eventsList.size() + " events");
        return eventsList.size();
    }

    /**
     * Calls stopTimer first so a repeated start never leaves two loops posting. Each run notifies
     * every row with the timer payload and reposts itself one second later, until stopTimer
     * removes it.
     */
    private void startTimer() {
        stopTimer();

        timerRunnable = new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < getItemCount(); i++) {
                    notifyItemChanged(i, "UPDATE_TIMER");
                }
                timerHandler.postDelayed(this, 1000);
            }
        };

        timerHandler.post(timerRunnable);
    }

    /**
     * Removes the pending run and clears timerRunnable, so a second call does nothing and
     * startTimer can begin a new loop.
     */
    public void stopTimer() {
        if (timerHandler != null && timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
            timerRunnable = null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull EventViewHolder holder, int position, @NonNull List<Object> payloads) {
        // The first recognised payload in the list is applied before returning, and a timer update
        // also lets a merged expand payload through. Any other payload list goes to super, which
        // does a full bind.
        if (!payloads.isEmpty()) {
            // Non-String payloads are skipped by this loop.
            for (Object payload : payloads) {
                if (payload instanceof String) {
                    String stringPayload = (String) payload;
                    if ("UPDATE_TIMER".equals(stringPayload)) {
                        Log.d("EVEADAPTAG", "onBindViewHolder: Update timer");
                        if (position < eventsList.size()) {
                            updateTimeUntilStart(holder, eventsList.get(position));
                        }
                        // Example: merged payloads ["UPDATE_TIMER", "UPDATE_EXPAND_STATE"] refresh
                        // the countdown, and then the loop goes on to apply the expand payload.
                        if (!payloads.contains("UPDATE_EXPAND_STATE")) return;
                    }
                    else if ("UPDATE_EXPAND_STATE".equals(stringPayload)) {
                        Log.d("EVEADAPTAG", "onBindViewHolder: Update Expand State");
                        if (position < eventsList.size()) {
                            boolean isExpanded = position == expandedPosition;
                            holder.channelsRecyclerView.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
                            holder.expandIcon.setImageResource(isExpanded ? R.drawable.ic_up : R.drawable.ic_down);

                            if (isExpanded) {
                                setupChannelsRecyclerView(holder, eventsList.get(position));
                            }
                        }
                        // Returns right after the expand update, so any payloads after it in the
                        // list are not applied.
                        return;
                    }
                }
            }
        }


        // The library's three-argument bind calls the two-argument onBindViewHolder, so this path
        // is a full bind.
        super.onBindViewHolder(holder, position, payloads);
    }

    /**
     * Stops the one-second loop once the adapter leaves its RecyclerView, so rows are no longer
     * notified.
     */
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        Log.d("KEYDOWNTAG", "onDetachedFromRecyclerView: in liveeventsadapter");
        super.onDetachedFromRecyclerView(recyclerView);
        stopTimer();
    }


    /**
     * Replaces the contents with newEvents and clears the expanded row, because positions may now
     * point to different events. A null argument leaves everything unchanged.
     */
    public void updateEvents(List<EventModel> newEvents) {
        if (newEvents != null) {
            eventsList.clear();
            eventsList.addAll(newEvents);
            notifyDataSetChanged();
            expandedPosition = -1;
            expandedId = null;
        }
    }

    /**
     * onEventClicked fires on every expand or collapse click, and onLinkClicked fires from the
     * nested channel list with the owning event.
     */
    public interface EventClickListener {
        void onEventClicked(EventModel event);
        void onLinkClicked(EventModel event, EventModel.ChannelListItem channelItem, EventModel.LinkItem linkItem);
    }

    /**
     * Holds the views of item_live_event, looked up once when the holder is created.
     */
    static class EventViewHolder extends RecyclerView.ViewHolder {
        final TextView eventTitleText;
        final TextView eventCategoryText;
        final TextView eventTimeText;
        final TextView timeUntilStartText;
        final ImageView expandIcon;
        final LinearLayout eventInfoContainer;
        final RecyclerView channelsRecyclerView;

        final RelativeLayout lytRootLiveEvent;

        EventViewHolder(@NonNull View itemView) {
            super(itemView);
            lytRootLiveEvent = itemView.findViewById(R.id.lyt_root_live_event);
            eventTitleText = itemView.findViewById(R.id.eventTitleText);
            eventCategoryText = itemView.findViewById(R.id.eventCategoryText);
            eventTimeText = itemView.findViewById(R.id.eventTimeText);
            timeUntilStartText = itemView.findViewById(R.id.timeUntilStartText);
            expandIcon = itemView.findViewById(R.id.expandIcon);
            eventInfoContainer = itemView.findViewById(R.id.eventInfoContainer);
            channelsRecyclerView = itemView.findViewById(R.id.channelsRecyclerView);
        }
    }
}
