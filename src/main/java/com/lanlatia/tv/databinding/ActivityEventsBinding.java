// Written by hand in the form view binding generates for res/layout/activity_events.xml.
package com.lanlatia.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import com.lanlatia.tv.R;

/**
 * Binds the events screen's toolbar, tab strip, ViewPager and progress bar under a LinearLayout
 * root.
 */
public final class ActivityEventsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar indeterminateBar;

  @NonNull
  public final TabLayout tablayout;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ViewPager viewpager;

  private ActivityEventsBinding(@NonNull LinearLayout rootView, @NonNull ProgressBar indeterminateBar,
      @NonNull TabLayout tablayout, @NonNull Toolbar toolbar, @NonNull ViewPager viewpager) {
    this.rootView = rootView;
    this.indeterminateBar = indeterminateBar;
    this.tablayout = tablayout;
    this.toolbar = toolbar;
    this.viewpager = viewpager;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEventsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is used only to build the root's layout params unless attachToParent is true. A true
   * flag needs a non-null parent.
   */
  @NonNull
  public static ActivityEventsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_events, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEventsBinding bind(@NonNull View rootView) {
    // The root is cast to LinearLayout as the first argument, so a root of another type throws
    // ClassCastException before any lookup. The four lookups then run left to right, and each
    // searches the root and all its descendants.
    return new ActivityEventsBinding((LinearLayout) rootView,
        rootView.findViewById(R.id.indeterminate_bar), rootView.findViewById(R.id.tablayout),
        rootView.findViewById(R.id.toolbar), rootView.findViewById(R.id.viewpager));
  }
}
