/*
 * Binds the toolbar layout, whose root must itself be a Toolbar. inflate creates the view and
 * passes it to bind, which checks the type before wrapping it. CatalogActivityBinding also calls
 * bind on its included toolbar child.
 */
package com.fennotra.news.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.fennotra.news.R;

/**
 * Holds the root of the toolbar layout, which has no child views with ids.
 */
public final class ToolbarBinding implements ViewBinding {
  @NonNull
  private final Toolbar rootView;

  private ToolbarBinding(@NonNull Toolbar rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarBinding bind(@NonNull View rootView) {
    // The type is checked up front, so a wrong root fails with a clear message rather than with a
    // bare cast error in the constructor call.
    if (!(rootView instanceof Toolbar)) {
      throw new ClassCastException("The toolbar layout root is not a Toolbar");
    }
    return new ToolbarBinding((Toolbar) rootView);
  }
}
