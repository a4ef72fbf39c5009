/*
 * Binds the two required views of fragment_grid_dark, a progress bar and a RecyclerView, under a
 * FrameLayout root. Both inflate overloads inflate without attaching and then pass the root to
 * bind. bind looks the views up by id in order and builds the binding only when both are found. It
 * leaves id holding the last id tried, so the NullPointerException names the missing view; a
 * missing indeterminateBar is reported before recycler is ever looked up.
 */
package com.lanlatia.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlatia.tv.R;

/** View binding for layout/fragment_grid_dark.xml, written in the form view binding generates. */
public final class FragmentGridDarkBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar indeterminateBar;

  @NonNull
  public final RecyclerView recycler;

  private FragmentGridDarkBinding(@NonNull FrameLayout rootView, @NonNull ProgressBar indeterminateBar,
      @NonNull RecyclerView recycler) {
    this.rootView = rootView;
    this.indeterminateBar = indeterminateBar;
    this.recycler = recycler;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGridDarkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGridDarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_grid_dark, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGridDarkBinding bind(@NonNull View rootView) {
    int id = R.id.indeterminateBar;
    ProgressBar indeterminateBar = rootView.findViewById(id);
    if (indeterminateBar != null) {
      id = R.id.recycler;
      RecyclerView recycler = rootView.findViewById(id);
      if (recycler != null) {
        // The root must be a FrameLayout, or the cast throws.
        return new FragmentGridDarkBinding((FrameLayout) rootView, indeterminateBar, recycler);
      }
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
