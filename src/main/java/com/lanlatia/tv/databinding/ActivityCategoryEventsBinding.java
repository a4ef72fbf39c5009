// Written by hand in the form view binding generates for res/layout/activity_category_events.xml.
package com.lanlatia.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import com.lanlatia.tv.R;

/**
 * Holds direct references to the views of the category events screen, so callers read them as
 * fields instead of repeating findViewById. Instances come only from the static factories, and
 * every one passes through bind.
 */
public final class ActivityCategoryEventsBinding {
  /**
   * The outermost view of the layout, exposed through getRoot. bind casts it to LinearLayout, so a
   * layout whose root is another type fails with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button backButton;

  @NonNull
  public final TextView currentTimeText;

  @NonNull
  public final TextView noEventsText;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TabLayout tablayout;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ViewPager viewPager;

  /**
   * Private, so that every instance has passed the missing-view checks in bind. It only stores
   * what it is given.
   */
  private ActivityCategoryEventsBinding(@NonNull LinearLayout rootView, @NonNull Button backButton, @NonNull TextView currentTimeText, @NonNull TextView noEventsText, @NonNull ProgressBar progressBar, @NonNull TabLayout tablayout, @NonNull TextView titleText, @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.currentTimeText = currentTimeText;
    this.noEventsText = noEventsText;
    this.progressBar = progressBar;
    this.tablayout = tablayout;
    this.titleText = titleText;
    this.viewPager = viewPager;
  }

  /**
   * Returns the same object bind was given, which is the view inflate produced. This is the view
   * to place on screen.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCategoryEventsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, LayoutInflater has no container to build layout params from, so layout_
    // attributes on the root element are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCategoryEventsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so inflate returns the layout's own root rather than the
    // parent. The parent is still used to build the root's layout params, and attaching is done
    // separately below.
    View root = inflater.inflate(R.layout.activity_category_events, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCategoryEventsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each step sets id before its lookup, so when a lookup returns null and the break leaves this
    // block, id still holds the missing view's id. Lookups run in a fixed order, and only the
    // first missing view is reported.
    missingId: {
      id = R.id.back_button;
      Button backButton = rootView.findViewById(id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.current_time_text;
      TextView currentTimeText = rootView.findViewById(id);
      if (currentTimeText == null) {
        break missingId;
      }

      id = R.id.no_events_text;
      TextView noEventsText = rootView.findViewById(id);
      if (noEventsText == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tablayout;
      TabLayout tablayout = rootView.findViewById(id);
      if (tablayout == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = rootView.findViewById(id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ViewPager viewPager = rootView.findViewById(id);
      if (viewPager == null) {
        break missingId;
      }

      return new ActivityCategoryEventsBinding((LinearLayout) rootView, backButton, currentTimeText, noEventsText, progressBar, tablayout, titleText, viewPager);
    }
    // getResourceName turns the number back into its full name. For example, with no
    // current_time_text in the layout, the message ends in com.lanlatia.tv:id/current_time_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
