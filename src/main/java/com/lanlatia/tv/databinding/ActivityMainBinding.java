// Written by hand in the form view binding generates from res/layout/activity_main.xml
// (without the ViewBinding interface: the viewbinding library is not in this build).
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
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.navigation.NavigationView;
import com.lanlatia.tv.R;

/**
 * Binds the main screen, whose root is a DrawerLayout holding a NavigationView, a toolbar, a
 * FrameLayout, a RecyclerView, two LinearLayouts, a ProgressBar and a TextView. bind fills every
 * field or throws.
 */
public final class ActivityMainBinding {
  /**
   * Typed as DrawerLayout, so getRoot returns a DrawerLayout rather than a LinearLayout as in the
   * other bindings here.
   */
  @NonNull
  private final DrawerLayout rootView;

  /**
   * The same object as rootView: bind casts the root itself rather than looking up an id, so no
   * separate drawer id is checked.
   */
  @NonNull
  public final DrawerLayout drawLayout;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final LinearLayout lytLoading;

  @NonNull
  public final LinearLayout lytMain;

  @NonNull
  public final NavigationView navView;

  @NonNull
  public final ProgressBar progressCircular;

  @NonNull
  public final RecyclerView suggestionsTabbed;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so every instance comes from bind. It receives the root twice, as rootView and
   * drawLayout.
   */
  private ActivityMainBinding(@NonNull DrawerLayout rootView, @NonNull DrawerLayout drawLayout, @NonNull FrameLayout fragmentContainer, @NonNull TextView loadingText, @NonNull LinearLayout lytLoading, @NonNull LinearLayout lytMain, @NonNull NavigationView navView, @NonNull ProgressBar progressCircular, @NonNull RecyclerView suggestionsTabbed, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.drawLayout = drawLayout;
    this.fragmentContainer = fragmentContainer;
    this.loadingText = loadingText;
    this.lytLoading = lytLoading;
    this.lytMain = lytMain;
    this.navView = navView;
    this.progressCircular = progressCircular;
    this.suggestionsTabbed = suggestionsTabbed;
    this.toolbar = toolbar;
  }

  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching so the returned view is the DrawerLayout root. Passing
   * attachToParent true with a null parent throws NullPointerException at addView.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // Each id is set before its lookup so that, after a break, id names the first missing view.
    // Later lookups are skipped once one fails.
    missingId: {
      // This cast runs before any lookup, so a root that is not a DrawerLayout fails with
      // ClassCastException before any missing view is checked.
      DrawerLayout drawLayout = (DrawerLayout) rootView;

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = rootView.findViewById(id);
      if (fragmentContainer == null) {
        break missingId;
      }

      // The ids in this layout are camel case, such as loadingText and lytLoading, and are
      // separate R.id fields from similarly named snake-case ids.
      id = R.id.loadingText;
      TextView loadingText = rootView.findViewById(id);
      if (loadingText == null) {
        break missingId;
      }

      id = R.id.lytLoading;
      LinearLayout lytLoading = rootView.findViewById(id);
      if (lytLoading == null) {
        break missingId;
      }

      id = R.id.lytMain;
      LinearLayout lytMain = rootView.findViewById(id);
      if (lytMain == null) {
        break missingId;
      }

      id = R.id.navView;
      NavigationView navView = rootView.findViewById(id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.progressCircular;
      ProgressBar progressCircular = rootView.findViewById(id);
      if (progressCircular == null) {
        break missingId;
      }

      id = R.id.suggestionsTabbed;
      RecyclerView suggestionsTabbed = rootView.findViewById(id);
      if (suggestionsTabbed == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // drawLayout and the casted root are the same object, so the binding's drawLayout field and
      // getRoot return one view.
      return new ActivityMainBinding((DrawerLayout) rootView, drawLayout, fragmentContainer, loadingText, lytLoading, lytMain, navView, progressCircular, suggestionsTabbed, toolbar);
    }
    // For example, if navView is absent, the exception reads Missing required view with ID:
    // com.lanlatia.tv:id/navView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
