// Written by hand in the form view binding generates from res/layout/activity_search_results.xml
// (without the ViewBinding interface: the viewbinding library is not in this build).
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
 * Binds the search results screen: a toolbar, a progress bar, a RecyclerView and a TextView under
 * a LinearLayout root, which is also exposed as lytRoot.
 */
public final class ActivitySearchResultsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar indeterminateBar;

  /**
   * The same object as rootView, taken by casting the root rather than by an id lookup.
   */
  @NonNull
  public final LinearLayout lytRoot;

  @NonNull
  public final TextView noResults;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so every instance comes from bind. It receives the root twice, as rootView and
   * lytRoot.
   */
  private ActivitySearchResultsBinding(@NonNull LinearLayout rootView, @NonNull ProgressBar indeterminateBar, @NonNull LinearLayout lytRoot, @NonNull TextView noResults, @NonNull RecyclerView recyclerView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.indeterminateBar = indeterminateBar;
    this.lytRoot = lytRoot;
    this.noResults = noResults;
    this.recyclerView = recyclerView;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySearchResultsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates detached so the layout root is returned and bound. When attachToParent is true,
   * parent must be non-null for addView.
   */
  @NonNull
  public static ActivitySearchResultsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_search_results, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySearchResultsBinding bind(@NonNull View rootView) {
    int id;
    // A break leaves id at the view that could not be found. indeterminateBar, noResults,
    // recyclerView and toolbar are tried in that order.
    missingId: {
      id = R.id.indeterminateBar;
      ProgressBar indeterminateBar = rootView.findViewById(id);
      if (indeterminateBar == null) {
        break missingId;
      }

      // This cast sits after the indeterminateBar check, so a missing progress bar is reported
      // before a root of the wrong type raises ClassCastException.
      LinearLayout lytRoot = (LinearLayout) rootView;

      id = R.id.noResults;
      TextView noResults = rootView.findViewById(id);
      if (noResults == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast a second time here. Both casts yield the object held as lytRoot.
      return new ActivitySearchResultsBinding((LinearLayout) rootView, indeterminateBar, lytRoot, noResults, recyclerView, toolbar);
    }
    // For example, with no recyclerView, the message is Missing required view with ID:
    // com.lanlatia.tv:id/recyclerView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
