/*
 * Shows one row per event category, with a capitalised name, an image and a live or upcoming count
 * worked out from a shared list of events. The constructor fixes the events list and an initial
 * copy of the categories; updateCategories later swaps in a new category copy and redraws every
 * row. Each bind scans all events against the row's category. The bind also restarts or clears the
 * blinking count label, and attaches a click that hands the category to the listener.
 */
package com.lanlatia.tv.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.lanlatia.tv.R;
import com.lanlatia.tv.Utils;
import com.lanlatia.tv.models.CategoryModel;
import com.lanlatia.tv.models.EventModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for displaying event categories
 */
public class EventCategoriesAdapter extends RecyclerView.Adapter<EventCategoriesAdapter.CategoryViewHolder> {
    private static final String TAG = "EventCategoriesAdapter";
    
    private final Context context;
    /**
     * Holds the adapter's own list rather than the caller's, so the caller can change its list
     * without shifting rows until updateCategories is called.
     */
    private List<CategoryModel> categoriesList;
    /**
     * Kept as the caller's list reference, so events added to it later are counted on the next
     * bind; null becomes an empty list, which gives every row "No Live Events".
     */
    private  List<EventModel> allEvents;
    private final CategoryClickListener listener;
    
    public interface CategoryClickListener {
        void onCategoryClicked(CategoryModel category);
    }
    
    public EventCategoriesAdapter(Context context, List<CategoryModel> categoriesList, List<EventModel> allEvents, CategoryClickListener listener) {
        this.context = context;
        this.categoriesList = new ArrayList<>();
        if (categoriesList != null) {
            this.categoriesList.addAll(categoriesList);
        }
        this.allEvents = allEvents != null ? allEvents :new ArrayList<>();
        this.listener = listener;
        Log.d(TAG, "EventCategoriesAdapter: Created with " + this.categoriesList.size() + " categories");
    }
    
    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder: Creating new view holder");
        View view = LayoutInflater.from(context).inflate(R.layout.item_event_category, parent, false);
        return new CategoryViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder: Binding position " + position);
        // Guards against a position past the end of the current list; the row is then left showing
        // whatever it was last bound to.
        if (position >= categoriesList.size()) {
            Log.e(TAG, "onBindViewHolder: Position out of bounds: " + position + " vs " + categoriesList.size());
            return;
        }

        CategoryModel category = categoriesList.get(position);

        holder.categoryNameText.setText(capitalizeFirstLetter(category.getName()));

        Utils.applySelectedFont(context, holder.categoryNameText);

        // Event timestamps are compared in seconds, so the millisecond clock is divided by 1000.
        long currentTimestamp = System.currentTimeMillis() / 1000L;
        int currentEvents = 0;
        int upcomingEvents = 0;

        for (EventModel event : allEvents) {
            // Events match a category by type and name ignoring case, so "Football" counts for a
            // category named "football".
            if (event.getType().equalsIgnoreCase(category.getName())) {
                // Both bounds are inclusive. With now = 1000, an event from 900 to 1100 is live,
                // one starting at 1200 is upcoming, and one that ended at 950 counts as neither.
                if (currentTimestamp >= event.getStartTimestamp() && currentTimestamp <= event.getEndTimestamp()) {
                    currentEvents++;
                } else if (event.getStartTimestamp() > currentTimestamp) {
                    upcomingEvents++;
                }
            }
        }

        // Live wins over upcoming: 2 live and 5 upcoming shows "2 Live". Each branch sets the
        // flame, padding and blink itself, since a recycled row keeps what it showed before.
        if (currentEvents > 0) {
            holder.eventCountText.setPadding(0, 0, 0, 0);
            holder.eventCountText.setText(currentEvents + " Live");
            holder.lytFlame.setVisibility(View.VISIBLE);

            startBlinkingAnimation(holder.eventCountText);
        } else if (upcomingEvents > 0) {
            // Stops any blink left from when this recycled row last showed live events.
            holder.eventCountText.clearAnimation();
            holder.eventCountText.setPadding(20, 6, 20, 6);
            holder.eventCountText.setText(upcomingEvents + " Upcoming");
            holder.lytFlame.setVisibility(View.GONE);
        } else {
            holder.eventCountText.clearAnimation();
            holder.eventCountText.setPadding(0, 0, 0, 0);
            holder.eventCountText.setText("No Live Events");
        }

        // A non-empty URL is loaded by Glide, with the logo shown while loading and on failure.
        // Otherwise the row uses the category's icon resource, and when that id is 0 it falls back
        // to the logo.
        if (!category.getImageUrl().isEmpty()) {
            Glide.with(context)
                    .load(category.getImageUrl())
                    .placeholder(R.drawable.lanlatia_logo)
                    .error(R.drawable.lanlatia_logo)
                    .into(holder.categoryImage);
        } else {
            if (category.getIconResourceId() != 0) {
                holder.categoryImage.setImageResource(category.getIconResourceId());
            } else {
                holder.categoryImage.setImageResource(R.drawable.lanlatia_logo);
            }
        }

        // The lambda captures this bind's category, so a rebound row reports its new category.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCategoryClicked(category);
            }
        });
    }
    
    /**
     * Fades the text from full to half opacity over 600 ms and back again, so one full pulse takes
     * 1.2 s. It repeats until clearAnimation is called.
     */
    private void startBlinkingAnimation(TextView textView) {
        Animation blinkAnimation = new AlphaAnimation(1.0f, 0.5f);
        blinkAnimation.setDuration(600); // Duration for one blink
        blinkAnimation.setInterpolator(new LinearInterpolator());
        blinkAnimation.setRepeatMode(Animation.REVERSE); // Reverse the animation
        blinkAnimation.setRepeatCount(Animation.INFINITE); // Repeat infinitely
        textView.startAnimation(blinkAnimation);
    }

    /**
     * Upper-cases only the first character and leaves the rest as is, so "football" becomes
     * "Football" and "eSports" becomes "ESports". Null or empty input gives "".
     */
    private String capitalizeFirstLetter(String input) {
        if (input == null || input.isEmpty()) {
            return "";
        }
        if (input.length() == 1) {
            return input.toUpperCase();
        }
        return input.substring(0, 1).toUpperCase() + input.substring(1);
    }

    @Override
    public int getItemCount() {
        Log.d(TAG, "getItemCount: Returning " + categoriesList.size() + " categories");
        return categoriesList.size();
    }
    
    /**
     * Update the categories list with new data
     */
    @SuppressLint("NotifyDataSetChanged")
    public void updateCategories(List<CategoryModel> newCategories) {
        Log.d(TAG, "updateCategories: Updating with " + newCategories.size() + " categories");
        // Takes its own copy of the new list and rebinds every row. The events list stays the
        // same.
        this.categoriesList = new ArrayList<>(newCategories);
        notifyDataSetChanged();
    }
    
    /**
     * Looks up the row's views once per inflated layout, so binds reuse them. lytFlame is the
     * container shown only for live counts.
     */
    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        final ImageView categoryImage;
        final TextView categoryNameText;
        final TextView eventCountText;
        RelativeLayout lytFlame;
        
        CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            categoryImage = itemView.findViewById(R.id.categoryImage);
            categoryNameText = itemView.findViewById(R.id.categoryNameText);
            eventCountText = itemView.findViewById(R.id.eventCountText);
            lytFlame = itemView.findViewById(R.id.lyt_flame);
        }
    }
}
