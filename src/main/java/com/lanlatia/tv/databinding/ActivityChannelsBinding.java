// Written by hand in the form view binding generates from res/layout/activity_channels.xml
// (without the ViewBinding interface: the viewbinding library is not in this build).
package com.lanlatia.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.lanlatia.tv.R;

/**
 * Binds the channels screen: a toolbar, a progress bar, a RecyclerView and a FrameLayout, all
 * found under one LinearLayout root. Fields are public and final, and all are set once by bind.
 */
public final class ActivityChannelsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final ProgressBar indeterminateBar;

  @NonNull
  public final RecyclerView suggestions;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Reachable only through bind, so every field it sets is non-null.
   */
  private ActivityChannelsBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout fragmentContainer, @NonNull ProgressBar indeterminateBar, @NonNull RecyclerView suggestions, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
    this.indeterminateBar = indeterminateBar;
    this.suggestions = suggestions;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChannelsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching, so the returned view is the layout root, then adds it to parent
   * itself when asked. A true flag with a null parent throws NullPointerException at addView.
   */
  @NonNull
  public static ActivityChannelsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_channels, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChannelsBinding bind(@NonNull View rootView) {
    int id;
    // Labelled block: any null lookup breaks out with id left at the failing view's id. Reaching
    // the return means all four views were found.
    missingId: {
      id = R.id.fragment_container;
      FrameLayout fragmentContainer = rootView.findViewById(id);
      if (fragmentContainer == null) {
        break missingId;
      }

      // This layout uses the camel-case id indeterminateBar, while ActivityEventsPerCatBinding
      // looks up indeterminate_bar. They are separate R.id fields.
      id = R.id.indeterminateBar;
      ProgressBar indeterminateBar = rootView.findViewById(id);
      if (indeterminateBar == null) {
        break missingId;
      }

      id = R.id.suggestions;
      RecyclerView suggestions = rootView.findViewById(id);
      if (suggestions == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast only after every lookup succeeds, so a missing view is reported before a
      // wrong root type.
      return new ActivityChannelsBinding((LinearLayout) rootView, fragmentContainer, indeterminateBar, suggestions, toolbar);
    }
    // For example, if suggestions is absent, the exception reads Missing required view with ID:
    // com.lanlatia.tv:id/suggestions.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
