// Written by hand in the form view binding generates from res/layout/fragment_favourites.xml
// (without the ViewBinding interface: the viewbinding library is not in this build).
package com.lanlatia.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import com.lanlatia.tv.R;

/**
 * Holds the four views of fragment_favourites so callers reach them as fields instead of repeated
 * lookups; an instance is built only by bind, which fails fast when any of the three child ids is
 * absent.
 */
public final class FragmentFavouritesBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar indeterminateBar;

  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final TextView text;

  private FragmentFavouritesBinding(@NonNull FrameLayout rootView, @NonNull ProgressBar indeterminateBar, @NonNull RecyclerView recycler, @NonNull TextView text) {
    this.rootView = rootView;
    this.indeterminateBar = indeterminateBar;
    this.recycler = recycler;
    this.text = text;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFavouritesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is attached
    // to nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFavouritesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach; the parent is passed only so the root's layout params
    // fit it, and the view is added below. With attachToParent true the parent must not be null.
    View root = inflater.inflate(R.layout.fragment_favourites, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFavouritesBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block sends each failed lookup to the shared error path while id still holds the
    // id just tried; if recycler is missing, id is R.id.recycler and the message ends in its full
    // resource name, such as package:id/recycler.
    missingId: {
      id = R.id.indeterminateBar;
      ProgressBar indeterminateBar = rootView.findViewById(id);
      if (indeterminateBar == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerView recycler = rootView.findViewById(id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = rootView.findViewById(id);
      if (text == null) {
        break missingId;
      }

      // The layout's root must be a FrameLayout, or this cast throws ClassCastException.
      return new FragmentFavouritesBinding((FrameLayout) rootView, indeterminateBar, recycler, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
