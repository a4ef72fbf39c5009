// Written by hand in the form view binding generates for res/layout/activity_live_events_cat.xml.
package com.lanlatia.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.lanlatia.tv.R;

/**
 * Binds the live event categories screen: a RecyclerView, a toolbar, a progress bar and two
 * TextViews under a LinearLayout root. Fields are public and final, and are set only by bind.
 */
public final class ActivityLiveEventsCatBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found under R.id.categories_recycler_view.
   */
  @NonNull
  public final RecyclerView categoriesRecyclerView;

  @NonNull
  public final TextView currentTimeText;

  @NonNull
  public final TextView noCategoriesText;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so every instance comes from bind with all five views present.
   */
  private ActivityLiveEventsCatBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView categoriesRecyclerView, @NonNull TextView currentTimeText, @NonNull TextView noCategoriesText, @NonNull ProgressBar progressBar, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.categoriesRecyclerView = categoriesRecyclerView;
    this.currentTimeText = currentTimeText;
    this.noCategoriesText = noCategoriesText;
    this.progressBar = progressBar;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLiveEventsCatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false so the layout root is what gets bound. When attachToParent is
   * true, the root is added to parent, which must be non-null.
   */
  @NonNull
  public static ActivityLiveEventsCatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_live_events_cat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLiveEventsCatBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run in the order categories_recycler_view, current_time_text, no_categories_text,
    // progress_bar, toolbar. The first one not found ends the search, with id left holding its id.
    missingId: {
      id = R.id.categories_recycler_view;
      RecyclerView categoriesRecyclerView = rootView.findViewById(id);
      if (categoriesRecyclerView == null) {
        break missingId;
      }

      id = R.id.current_time_text;
      TextView currentTimeText = rootView.findViewById(id);
      if (currentTimeText == null) {
        break missingId;
      }

      // no_categories_text is the id here, unlike the no_events_text used by the live events
      // layout.
      id = R.id.no_categories_text;
      TextView noCategoriesText = rootView.findViewById(id);
      if (noCategoriesText == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all five views are found, so a wrong root type
      // surfaces as ClassCastException only in a layout that has every view.
      return new ActivityLiveEventsCatBinding((LinearLayout) rootView, categoriesRecyclerView, currentTimeText, noCategoriesText, progressBar, toolbar);
    }
    // For example, with no no_categories_text, the message is Missing required view with ID:
    // com.lanlatia.tv:id/no_categories_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
