// Written by hand in the form view binding generates from res/layout/fragment_all_channels.xml
// (without the ViewBinding interface: the viewbinding library is not in this build).
package com.lanlatia.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import com.lanlatia.tv.R;

/**
 * Binds a layout with a progress bar, a tab strip and a ViewPager under a LinearLayout root. bind
 * fills all three or throws.
 */
public final class FragmentAllChannelsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar indeterminateBar;

  @NonNull
  public final TabLayout tablayout;

  @NonNull
  public final ViewPager viewpager;

  /**
   * Private, so every instance comes from bind with all three views present.
   */
  private FragmentAllChannelsBinding(@NonNull LinearLayout rootView, @NonNull ProgressBar indeterminateBar, @NonNull TabLayout tablayout, @NonNull ViewPager viewpager) {
    this.rootView = rootView;
    this.indeterminateBar = indeterminateBar;
    this.tablayout = tablayout;
    this.viewpager = viewpager;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAllChannelsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing a container lets LayoutInflater build the root's layout params from it even when
   * attachToParent is false. If the flag is true, the container must be non-null.
   */
  @NonNull
  public static FragmentAllChannelsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_all_channels, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAllChannelsBinding bind(@NonNull View rootView) {
    int id;
    // The views are tried in the order indeterminateBar, tablayout, viewpager. The first one
    // missing is reported, and the rest are not looked up.
    missingId: {
      id = R.id.indeterminateBar;
      ProgressBar indeterminateBar = rootView.findViewById(id);
      if (indeterminateBar == null) {
        break missingId;
      }

      id = R.id.tablayout;
      TabLayout tablayout = rootView.findViewById(id);
      if (tablayout == null) {
        break missingId;
      }

      // The id viewpager, without an underscore, is the same R.id field that ActivityEventsBinding
      // looks up, and differs from view_pager.
      id = R.id.viewpager;
      ViewPager viewpager = rootView.findViewById(id);
      if (viewpager == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all three lookups succeed.
      return new FragmentAllChannelsBinding((LinearLayout) rootView, indeterminateBar, tablayout, viewpager);
    }
    // For example, with no tablayout, the message is Missing required view with ID:
    // com.lanlatia.tv:id/tablayout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
