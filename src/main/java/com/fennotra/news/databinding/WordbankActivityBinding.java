/*
 * Connects the views of the wordbank_activity layout to typed fields so an activity can reach them
 * without doing its own lookups. Callers either inflate the layout through one of the two inflate
 * methods or pass an already inflated tree to bind. Both paths end in bind, which finds each
 * required child by id and then builds the object through the private constructor. A missing child
 * stops binding with a NullPointerException naming the first absent id, so a layout that drops or
 * renames a view fails at bind time instead of later. The root must be a DrawerLayout, and the
 * toolbar is exposed as its own nested binding.
 */
package com.fennotra.news.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennotra.news.R;
import com.fennotra.news.view.custom.FiltersView;
import com.fennotra.news.view.wordbank.FilterTextView;

public final class WordbankActivityBinding implements ViewBinding {
  /**
   * Same object as vDrawer: bind casts the root view to DrawerLayout for both fields.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final FilterTextView adjectives;

  @NonNull
  public final FilterTextView adverbs;

  @NonNull
  public final FilterTextView excellent;

  @NonNull
  public final FilterTextView good;

  @NonNull
  public final FilterTextView nouns;

  @NonNull
  public final FilterTextView phrases;

  @NonNull
  public final RelativeLayout pronunciationPractice;

  @NonNull
  public final ImageView pronunciationPracticeIcon;

  @NonNull
  public final SwipeRefreshLayout refresher;

  @NonNull
  public final FilterTextView starred;

  @NonNull
  public final FilterTextView strong;

  /**
   * Nested binding built from the included toolbar view, so the toolbar's children are reached
   * through this object rather than as fields here.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  @NonNull
  public final TextView totalWords;

  @NonNull
  public final DrawerLayout vDrawer;

  @NonNull
  public final LinearLayout vEmptyContent;

  @NonNull
  public final FiltersView vFilters;

  @NonNull
  public final RelativeLayout vHeaderContainer;

  @NonNull
  public final FilterTextView verbs;

  @NonNull
  public final RelativeLayout vocabularyReview;

  @NonNull
  public final ImageView vocabularyReviewIcon;

  @NonNull
  public final FilterTextView weak;

  @NonNull
  public final ImageButton wordbankFilter;

  @NonNull
  public final RecyclerView wordsRecycler;

  /**
   * Private so that instances come only from bind, after bind has checked every argument for null.
   */
  private WordbankActivityBinding(@NonNull DrawerLayout rootView, @NonNull FilterTextView adjectives,
      @NonNull FilterTextView adverbs, @NonNull FilterTextView excellent, @NonNull FilterTextView good,
      @NonNull FilterTextView nouns, @NonNull FilterTextView phrases,
      @NonNull RelativeLayout pronunciationPractice, @NonNull ImageView pronunciationPracticeIcon,
      @NonNull SwipeRefreshLayout refresher, @NonNull FilterTextView starred,
      @NonNull FilterTextView strong, @NonNull ToolbarBinding toolbar,
      @NonNull TextView totalWords, @NonNull DrawerLayout vDrawer,
      @NonNull LinearLayout vEmptyContent, @NonNull FiltersView vFilters,
      @NonNull RelativeLayout vHeaderContainer, @NonNull FilterTextView verbs,
      @NonNull RelativeLayout vocabularyReview, @NonNull ImageView vocabularyReviewIcon,
      @NonNull FilterTextView weak, @NonNull ImageButton wordbankFilter,
      @NonNull RecyclerView wordsRecycler) {
    this.rootView = rootView;
    this.adjectives = adjectives;
    this.adverbs = adverbs;
    this.excellent = excellent;
    this.good = good;
    this.nouns = nouns;
    this.phrases = phrases;
    this.pronunciationPractice = pronunciationPractice;
    this.pronunciationPracticeIcon = pronunciationPracticeIcon;
    this.refresher = refresher;
    this.starred = starred;
    this.strong = strong;
    this.toolbar = toolbar;
    this.totalWords = totalWords;
    this.vDrawer = vDrawer;
    this.vEmptyContent = vEmptyContent;
    this.vFilters = vFilters;
    this.vHeaderContainer = vHeaderContainer;
    this.verbs = verbs;
    this.vocabularyReview = vocabularyReview;
    this.vocabularyReviewIcon = vocabularyReviewIcon;
    this.weak = weak;
    this.wordbankFilter = wordbankFilter;
    this.wordsRecycler = wordsRecycler;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    // This is the view to hand to setContentView or attach elsewhere; it is the same object as
    // vDrawer.
    return rootView;
  }

  @NonNull
  public static WordbankActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WordbankActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent only so the inflater can build layout params for the root; attaching is always
    // left to the step below, which is why false is passed here.
    View root = inflater.inflate(R.layout.wordbank_activity, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WordbankActivityBinding bind(@NonNull View rootView) {
    // Holds the id being looked up at each step, so after a break it still names the view that was
    // missing.
    int id;
    // Any failed lookup breaks out of this labelled block straight to the throw at the end; only a
    // run in which every lookup succeeds reaches the return.
    missingId: {
      id = R.id.adjectives;
      // Lookups run in this fixed order, so when several views are missing, only the first one in
      // this sequence is reported.
      FilterTextView adjectives = ViewBindings.findChildViewById(rootView, id);
      if (adjectives == null) {
        break missingId;
      }

      id = R.id.adverbs;
      FilterTextView adverbs = ViewBindings.findChildViewById(rootView, id);
      if (adverbs == null) {
        break missingId;
      }

      id = R.id.excellent;
      FilterTextView excellent = ViewBindings.findChildViewById(rootView, id);
      if (excellent == null) {
        break missingId;
      }

      id = R.id.good;
      FilterTextView good = ViewBindings.findChildViewById(rootView, id);
      if (good == null) {
        break missingId;
      }

      id = R.id.nouns;
      FilterTextView nouns = ViewBindings.findChildViewById(rootView, id);
      if (nouns == null) {
        break missingId;
      }

      id = R.id.phrases;
      FilterTextView phrases = ViewBindings.findChildViewById(rootView, id);
      if (phrases == null) {
        break missingId;
      }

      id = R.id.pronunciation_practice;
      RelativeLayout pronunciationPractice = ViewBindings.findChildViewById(rootView, id);
      if (pronunciationPractice == null) {
        break missingId;
      }

      id = R.id.pronunciation_practice_icon;
      ImageView pronunciationPracticeIcon = ViewBindings.findChildViewById(rootView, id);
      if (pronunciationPracticeIcon == null) {
        break missingId;
      }

      id = R.id.refresher;
      SwipeRefreshLayout refresher = ViewBindings.findChildViewById(rootView, id);
      if (refresher == null) {
        break missingId;
      }

      id = R.id.starred;
      FilterTextView starred = ViewBindings.findChildViewById(rootView, id);
      if (starred == null) {
        break missingId;
      }

      id = R.id.strong;
      FilterTextView strong = ViewBindings.findChildViewById(rootView, id);
      if (strong == null) {
        break missingId;
      }

      // The toolbar id is also taken from the other package's R class, like the three ids further
      // down, so the layout's toolbar must carry exactly that id.
      id = com.linguatec.android.R.id.toolbar;
      // Looked up as a plain View because it is wrapped in ToolbarBinding next; the field keeps
      // the nested binding, not this view.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      id = R.id.total_words;
      TextView totalWords = ViewBindings.findChildViewById(rootView, id);
      if (totalWords == null) {
        break missingId;
      }

      // No lookup here because the root itself is the drawer. The cast throws ClassCastException
      // if the layout's root is some other type, but it is only reached once every earlier lookup
      // has succeeded.
      DrawerLayout vDrawer = (DrawerLayout) rootView;

      // This id and the two after it come from the other package's R class, not com.fennotra.news.R.
      // The layout must use exactly those ids.
      id = com.linguatec.android.R.id.vEmptyContent;
      // The result is typed by the assignment, so the view carrying this id must be a LinearLayout
      // or a subclass, or a ClassCastException is thrown here.
      LinearLayout vEmptyContent = ViewBindings.findChildViewById(rootView, id);
      if (vEmptyContent == null) {
        break missingId;
      }

      id = com.linguatec.android.R.id.vFilters;
      FiltersView vFilters = ViewBindings.findChildViewById(rootView, id);
      if (vFilters == null) {
        break missingId;
      }

      id = com.linguatec.android.R.id.vHeaderContainer;
      RelativeLayout vHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (vHeaderContainer == null) {
        break missingId;
      }

      id = R.id.verbs;
      FilterTextView verbs = ViewBindings.findChildViewById(rootView, id);
      if (verbs == null) {
        break missingId;
      }

      id = R.id.vocabulary_review;
      RelativeLayout vocabularyReview = ViewBindings.findChildViewById(rootView, id);
      if (vocabularyReview == null) {
        break missingId;
      }

      id = R.id.vocabulary_review_icon;
      ImageView vocabularyReviewIcon = ViewBindings.findChildViewById(rootView, id);
      if (vocabularyReviewIcon == null) {
        break missingId;
      }

      id = R.id.weak;
      FilterTextView weak = ViewBindings.findChildViewById(rootView, id);
      if (weak == null) {
        break missingId;
      }

      id = R.id.wordbank_filter;
      ImageButton wordbankFilter = ViewBindings.findChildViewById(rootView, id);
      if (wordbankFilter == null) {
        break missingId;
      }

      id = R.id.words_recycler;
      RecyclerView wordsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (wordsRecycler == null) {
        break missingId;
      }

      // The root is cast again for rootView, so rootView and vDrawer end up as the same
      // DrawerLayout.
      return new WordbankActivityBinding((DrawerLayout) rootView, adjectives, adverbs, excellent,
          good, nouns, phrases, pronunciationPractice, pronunciationPracticeIcon, refresher,
          starred, strong, binding_toolbar, totalWords, vDrawer, vEmptyContent, vFilters,
          vHeaderContainer, verbs, vocabularyReview, vocabularyReviewIcon, weak, wordbankFilter,
          wordsRecycler);
    }
    // Reached only after a break, so id is the first id not found; getResourceName turns that
    // number into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly bound object with
    // null fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
