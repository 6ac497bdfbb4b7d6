/*
 * Binds the views of the wordbank_activity_vocabulary_review layout, whose root is a LinearLayout,
 * to typed fields. Both inflate methods end in bind, which looks up the seven required children in
 * a fixed order. If one is missing, bind throws a NullPointerException with that view's resource
 * name instead of building the object. The toolbar child uses an id from the other package's R
 * class and is exposed as a nested ToolbarBinding.
 */
package com.fennotra.news.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennotra.news.R;

public final class WordbankActivityVocabularyReviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView arrowLeft;

  @NonNull
  public final ImageView arrowRight;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final ScrollView scroll;

  /**
   * Wraps the included toolbar view; its own children are reached through this nested binding.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  @NonNull
  public final TextView wordsKnow;

  @NonNull
  public final TextView wordsNotKnow;

  private WordbankActivityVocabularyReviewBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView arrowLeft, @NonNull ImageView arrowRight, @NonNull FrameLayout container,
      @NonNull ScrollView scroll, @NonNull ToolbarBinding toolbar, @NonNull TextView wordsKnow,
      @NonNull TextView wordsNotKnow) {
    this.rootView = rootView;
    this.arrowLeft = arrowLeft;
    this.arrowRight = arrowRight;
    this.container = container;
    this.scroll = scroll;
    this.toolbar = toolbar;
    this.wordsKnow = wordsKnow;
    this.wordsNotKnow = wordsNotKnow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WordbankActivityVocabularyReviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WordbankActivityVocabularyReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is given only for layout params. Attachment happens below and needs a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.wordbank_activity_vocabulary_review, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WordbankActivityVocabularyReviewBinding bind(@NonNull View rootView) {
    // Holds the id of the current lookup, so the throw after the block reports the view that
    // failed.
    int id;
    missingId: {
      id = R.id.arrow_left;
      ImageView arrowLeft = ViewBindings.findChildViewById(rootView, id);
      if (arrowLeft == null) {
        break missingId;
      }

      id = R.id.arrow_right;
      ImageView arrowRight = ViewBindings.findChildViewById(rootView, id);
      if (arrowRight == null) {
        break missingId;
      }

      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.scroll;
      ScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      // Unlike the other ids here, this one comes from the other package's R class, so the
      // layout's toolbar must carry exactly that id.
      id = com.linguatec.android.R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      id = R.id.words_know;
      TextView wordsKnow = ViewBindings.findChildViewById(rootView, id);
      if (wordsKnow == null) {
        break missingId;
      }

      id = R.id.words_not_know;
      TextView wordsNotKnow = ViewBindings.findChildViewById(rootView, id);
      if (wordsNotKnow == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the bound root is not a LinearLayout; it runs only
      // after every lookup has succeeded.
      return new WordbankActivityVocabularyReviewBinding((LinearLayout) rootView, arrowLeft,
          arrowRight, container, scroll, binding_toolbar, wordsKnow, wordsNotKnow);
    }
    // Only reached by a break, so id is the first missing view in lookup order, turned into its
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
