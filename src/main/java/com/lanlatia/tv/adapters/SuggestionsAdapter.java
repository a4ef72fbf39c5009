/*
 * Offers channel name suggestions by keeping a full channel list and a filtered list. Only the
 * filtered list is displayed, and a query matches when a name contains it, ignoring case. The
 * constructor fills both lists from the given channels, so every channel shows until filter is
 * first called. setFullList only swaps the source and does not refilter or redraw, so the new
 * source takes effect on the next filter call. Rows are focusable buttons: a click or D-pad center
 * hands the channel to OnSuggestionAction, and D-pad up and down move focus between rows, with up
 * on the first row jumping to the host activity's searchView.
 */
package com.lanlatia.tv.adapters;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlatia.tv.R;
import com.lanlatia.tv.activities.ChannelsActivity;
import com.lanlatia.tv.activities.MainActivity;
import com.lanlatia.tv.models.ChannelsModel;

import java.util.ArrayList;

public class SuggestionsAdapter extends RecyclerView.Adapter<SuggestionsAdapter.SessionsVH> {
    private final String TAG="SuggestionsAdapterTAG";
    private final Context context;
    /**
     * Adapter-owned copies. Later changes to the caller's list do not reach list unless
     * setFullList is called.
     */
    private final ArrayList<ChannelsModel> list = new ArrayList<>();
    private final ArrayList<ChannelsModel> filtered = new ArrayList<>();
    private final OnSuggestionAction onSuggestionAction;
    /**
     * 1 selects links_dark, and any other value selects links.
     */
    private int viewMode=1;
    public SuggestionsAdapter(Context mContext, ArrayList<ChannelsModel> channelsModelArrayList, OnSuggestionAction onSuggestionAction,int viewMode) {
        list.addAll(channelsModelArrayList);
        filtered.addAll(list);
        this.context = mContext;
        this.onSuggestionAction = onSuggestionAction;
        this.viewMode = viewMode;
        Log.d(TAG, "SuggestionsAdapter: constructed successfully");
    }
    public void setFullList(ArrayList<ChannelsModel> channelsModelArrayList){
        list.clear();
        list.addAll(channelsModelArrayList);
        Log.d(TAG, "setFullList: size shall be "+list.size());
    }
    /**
     * A null or empty query leaves filtered empty, so nothing is shown rather than the full list.
     * For example, with names "News One" and "Sports", the query "NEW" lowercases to "new" and
     * matches only "News One".
     */
    public void filter(String filter){
        filtered.clear();
        if(filter==null || filter.isEmpty()) {
            notifyDataSetChanged();
            return;
        }
        for(int index=0;index<list.size();index++){
            if(list.get(index).getName().toLowerCase().contains(filter.toLowerCase())) filtered.add(list.get(index));
        }
        Log.d(TAG, "filter: filtered list size shall be "+filtered.size()+ " actual list size is: "+list.size());
        notifyDataSetChanged();
    }
    @NonNull
    @Override
    public SessionsVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout;
        layout = this.viewMode == 1 ? R.layout.links_dark : R.layout.links;
        View v = LayoutInflater.from(context).inflate(layout, parent, false);
        // Makes the whole row reachable by D-pad focus as well as by touch.
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        v.setClickable(true);
        return new SessionsVH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull SessionsVH holder, int position) {
        holder.textView.setText(filtered.get(position).getName());
        ChannelsModel model = filtered.get(position);
        // The inner Button can take key focus but does not grab focus on the first touch.
        holder.textView.setFocusableInTouchMode(false);
        holder.textView.setFocusable(true);
        // Swaps the background on focus changes so the row selected by the D-pad is visible.
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.setBackgroundResource(R.drawable.focused_background); // Apply a focused background
            } else {
                v.setBackgroundResource(R.drawable.normal_background); // Revert to normal background
            }
        });

        holder.itemView.setOnClickListener(v -> {
            Log.d(TAG, "onBindViewHolder: clicked " + model.getName());
            onSuggestionAction.onClick(model);
        });


        // Handles only key-down events. Any key or case not handled below returns false, so the
        // system's default focus search still runs.
        holder.itemView.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    Log.d(TAG, "onKey: center pressed on " + filtered.get(position).getName());
                    onSuggestionAction.onClick(filtered.get(position));
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // findViewByPosition returns null for a row that is not laid out, for example
                    // one scrolled off screen. In that case the key is not consumed and default
                    // navigation takes over.
                    int nextPosition = position + 1;
                    if (nextPosition < getItemCount()) {
                        View nextView = ((RecyclerView) holder.itemView.getParent()).getLayoutManager().findViewByPosition(nextPosition);
                        if (nextView != null) {
                            nextView.requestFocus();
                            return true;
                        }
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    int prevPosition = position - 1;
                    if (prevPosition >= 0) {
                        View prevView = ((RecyclerView) holder.itemView.getParent()).getLayoutManager().findViewByPosition(prevPosition);
                        if (prevView != null) {
                            prevView.requestFocus();
                            return true;
                        }
                    } else {
                        // Jump to focus on the SearchView when top item is reached
                        SearchView searchView = null;
                        // The search box is reached only when context is a ChannelsActivity or a
                        // MainActivity. Otherwise searchView stays null and the key falls through
                        // as unhandled.
                        if (context instanceof ChannelsActivity) {
                            searchView = ((ChannelsActivity) context).searchView;
                        } else if (context instanceof MainActivity) {
                            searchView = ((MainActivity) context).searchView;
                        }

                        if (searchView != null) {
                            searchView.requestFocus();
                            return true;
                        }
                    }
                }
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return filtered.size();
    }

    class SessionsVH extends RecyclerView.ViewHolder {
        /**
         * Bound to linkText, which the code expects to be a Button in both links layouts.
         */
        Button textView;
        public SessionsVH(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.linkText);
        }
    }

    /**
     * Callback through which both a click and D-pad center report the chosen channel.
     */
    public interface OnSuggestionAction{
        void onClick(ChannelsModel model);
    }
}
