/*
 * Binds curriculum_fragment. inflate creates the layout and hands its root to bind, which finds
 * six required children by id in a fixed order and throws on the first one missing. The binding
 * also carries a Curriculum value: setCurriculum stores it and copies its name into the collapsing
 * toolbar title, and getCurriculum returns whatever was last set.
 */
package com.fennotra.news.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennotra.news.R;
import com.fennotra.news.model.Curriculum;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

/**
 * Holds the views of curriculum_fragment, rooted at a CoordinatorLayout, and its curriculum
 * variable. Each field is non-null once built, because bind throws rather than returning a
 * partial binding.
 */
public final class CurriculumFragmentBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout vAppBar;

  @NonNull
  public final View vBackButton;

  @NonNull
  public final ImageView vBackground;

  @NonNull
  public final CollapsingToolbarLayout vCollapsing;

  @NonNull
  public final RecyclerView vRecycler;

  @NonNull
  public final Toolbar vToolbar;

  /**
   * Stays null until setCurriculum is called, because bind never sets it.
   */
  @Nullable
  private Curriculum mCurriculum;

  private CurriculumFragmentBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout vAppBar, @NonNull View vBackButton, @NonNull ImageView vBackground,
      @NonNull CollapsingToolbarLayout vCollapsing, @NonNull RecyclerView vRecycler,
      @NonNull Toolbar vToolbar) {
    this.rootView = rootView;
    this.vAppBar = vAppBar;
    this.vBackButton = vBackButton;
    this.vBackground = vBackground;
    this.vCollapsing = vCollapsing;
    this.vRecycler = vRecycler;
    this.vToolbar = vToolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @Nullable
  public Curriculum getCurriculum() {
    return mCurriculum;
  }

  /**
   * Puts the course's name into the collapsing bar; null clears it.
   */
  public void setCurriculum(@Nullable Curriculum curriculum) {
    mCurriculum = curriculum;
    // The name is copied once, at set time, so later changes inside the same Curriculum object do
    // not reach the bar until setCurriculum runs again.
    vCollapsing.setTitle(curriculum == null ? "" : curriculum.getName());
  }

  @NonNull
  public static CurriculumFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CurriculumFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the root take its layout params from parent; it
    // is added only by the addView below when attachToParent is set.
    View root = inflater.inflate(R.layout.curriculum_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CurriculumFragmentBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup. When one fails and the block is left, the message after
    // it names that exact resource, for example vRecycler if the list is absent.
    missingId: {
      id = R.id.vAppBar;
      AppBarLayout vAppBar = ViewBindings.findChildViewById(rootView, id);
      if (vAppBar == null) {
        break missingId;
      }

      id = R.id.vBackButton;
      View vBackButton = ViewBindings.findChildViewById(rootView, id);
      if (vBackButton == null) {
        break missingId;
      }

      id = R.id.vBackground;
      ImageView vBackground = ViewBindings.findChildViewById(rootView, id);
      if (vBackground == null) {
        break missingId;
      }

      id = R.id.vCollapsing;
      CollapsingToolbarLayout vCollapsing = ViewBindings.findChildViewById(rootView, id);
      if (vCollapsing == null) {
        break missingId;
      }

      id = R.id.vRecycler;
      RecyclerView vRecycler = ViewBindings.findChildViewById(rootView, id);
      if (vRecycler == null) {
        break missingId;
      }

      id = R.id.vToolbar;
      Toolbar vToolbar = ViewBindings.findChildViewById(rootView, id);
      if (vToolbar == null) {
        break missingId;
      }

      // The root is cast to CoordinatorLayout, so a view tree with another root type throws
      // ClassCastException rather than the missing-view error.
      return new CurriculumFragmentBinding((CoordinatorLayout) rootView, vAppBar, vBackButton,
          vBackground, vCollapsing, vRecycler, vToolbar);
    }
    // getResourceName turns the numeric id into its package:type/name form for the error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
