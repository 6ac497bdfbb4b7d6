/*
 * Binds catalog_activity. inflate creates the layout and hands its root to bind, which looks up
 * each required child by id in a fixed order and builds the binding only if all are found. The
 * toolbar child is passed on to ToolbarBinding.bind, which checks that it is a Toolbar. The id
 * variable always holds the id being looked up, so when a lookup fails the labelled block is left
 * and the error names that exact resource.
 */
package com.fennotra.news.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennotra.news.R;
import com.fennotra.news.view.custom.LoadingView;
import com.fennotra.news.view.custom.NonSwipeableViewPager;
import com.google.android.material.tabs.TabLayout;

/**
 * Holds the views of catalog_activity, rooted at a DrawerLayout. Each field is non-null once
 * built, because bind throws rather than returning a partial binding.
 */
public final class CatalogActivityBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final ToolbarBinding toolbar;

  @NonNull
  public final LoadingView vLoading;

  @NonNull
  public final TabLayout vSlidingTabs;

  @NonNull
  public final NonSwipeableViewPager vViewPager;

  private CatalogActivityBinding(@NonNull DrawerLayout rootView, @NonNull ToolbarBinding toolbar,
      @NonNull LoadingView vLoading, @NonNull TabLayout vSlidingTabs,
      @NonNull NonSwipeableViewPager vViewPager) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.vLoading = vLoading;
    this.vSlidingTabs = vSlidingTabs;
    this.vViewPager = vViewPager;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CatalogActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CatalogActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the root take its layout params from parent;
    // the view is added only by the explicit addView below.
    View root = inflater.inflate(R.layout.catalog_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CatalogActivityBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id still set to the missing view's id. The
    // block cannot end any other way, because its last step returns.
    missingId: {
      id = com.linguatec.android.R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      id = R.id.vLoading;
      LoadingView vLoading = ViewBindings.findChildViewById(rootView, id);
      if (vLoading == null) {
        break missingId;
      }

      id = R.id.vSlidingTabs;
      TabLayout vSlidingTabs = ViewBindings.findChildViewById(rootView, id);
      if (vSlidingTabs == null) {
        break missingId;
      }

      id = R.id.vViewPager;
      NonSwipeableViewPager vViewPager = ViewBindings.findChildViewById(rootView, id);
      if (vViewPager == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a DrawerLayout, so a root of another type throws
      // ClassCastException here instead of the missing-view error.
      return new CatalogActivityBinding((DrawerLayout) rootView, binding_toolbar, vLoading,
          vSlidingTabs, vViewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
