// Written by hand in the form view binding generates for res/layout/activity_events_per_cat.xml.
package com.lanlatia.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import com.lanlatia.tv.R;

/**
 * Binds the per-category events screen: a toolbar, a progress bar, a FrameLayout and a TextView
 * under a LinearLayout root. A binding exists only after bind has found all four.
 */
public final class ActivityEventsPerCatBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found under R.id.evts_per_cats_no_data_txt. The field name is that id in camel case.
   */
  @NonNull
  public final TextView evtsPerCatsNoDataTxt;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final ProgressBar indeterminateBar;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so every instance comes from bind with all four views present.
   */
  private ActivityEventsPerCatBinding(@NonNull LinearLayout rootView, @NonNull TextView evtsPerCatsNoDataTxt, @NonNull FrameLayout fragmentContainer, @NonNull ProgressBar indeterminateBar, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.evtsPerCatsNoDataTxt = evtsPerCatsNoDataTxt;
    this.fragmentContainer = fragmentContainer;
    this.indeterminateBar = indeterminateBar;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent, so layout_ attributes on the root element are not applied.
   */
  @NonNull
  public static ActivityEventsPerCatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEventsPerCatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the layout root, not the parent, is returned and bound. Attaching,
    // when asked for, is done by addView and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_events_per_cat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEventsPerCatBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run in this order: evts_per_cats_no_data_txt, fragment_container, indeterminate_bar,
    // toolbar. The first null stops the search, and id then holds that view's id.
    missingId: {
      id = R.id.evts_per_cats_no_data_txt;
      TextView evtsPerCatsNoDataTxt = rootView.findViewById(id);
      if (evtsPerCatsNoDataTxt == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = rootView.findViewById(id);
      if (fragmentContainer == null) {
        break missingId;
      }

      // This layout uses the snake-case id indeterminate_bar, a separate R.id field from the
      // indeterminateBar used by ActivityChannelsBinding.
      id = R.id.indeterminate_bar;
      ProgressBar indeterminateBar = rootView.findViewById(id);
      if (indeterminateBar == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all four lookups succeed.
      return new ActivityEventsPerCatBinding((LinearLayout) rootView, evtsPerCatsNoDataTxt, fragmentContainer, indeterminateBar, toolbar);
    }
    // For example, with no toolbar, the message is Missing required view with ID:
    // com.lanlatia.tv:id/toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
