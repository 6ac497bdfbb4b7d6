/*
 * Binds the fifteen required child views of the wordbank_vocabulary_review_fragment layout, whose
 * root is a CardView, to typed fields. The inflate overloads create the view tree and delegate to
 * bind, and bind can also be called directly on a tree that is already inflated. bind checks each
 * child in a fixed order and either returns a fully populated binding or throws a
 * NullPointerException naming the first id it could not find, so no field is ever null. Every id
 * here comes from this package's own R class.
 */
package com.fennotra.news.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennotra.news.R;

public final class WordbankVocabularyReviewFragmentBinding implements ViewBinding {
  /**
   * Returned through getRoot typed as CardView, so callers get the card without a cast.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final FrameLayout buttonAudio;

  @NonNull
  public final Button buttonKnow;

  @NonNull
  public final Button buttonNotKnow;

  @NonNull
  public final TextView category;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final TextView definition;

  @NonNull
  public final TextView example;

  @NonNull
  public final LinearLayout exampleContainer;

  @NonNull
  public final ImageView imageExample;

  @NonNull
  public final LinearLayout mainPart;

  @NonNull
  public final LinearLayout secondPart;

  @NonNull
  public final TextView straight;

  @NonNull
  public final TextView tapToMore;

  @NonNull
  public final TextView views;

  @NonNull
  public final TextView word;

  /**
   * Private so that instances come only from bind, after every argument has been checked for null.
   */
  private WordbankVocabularyReviewFragmentBinding(@NonNull CardView rootView,
      @NonNull FrameLayout buttonAudio, @NonNull Button buttonKnow, @NonNull Button buttonNotKnow,
      @NonNull TextView category, @NonNull LinearLayout content, @NonNull TextView definition,
      @NonNull TextView example, @NonNull LinearLayout exampleContainer,
      @NonNull ImageView imageExample, @NonNull LinearLayout mainPart,
      @NonNull LinearLayout secondPart, @NonNull TextView straight, @NonNull TextView tapToMore,
      @NonNull TextView views, @NonNull TextView word) {
    this.rootView = rootView;
    this.buttonAudio = buttonAudio;
    this.buttonKnow = buttonKnow;
    this.buttonNotKnow = buttonNotKnow;
    this.category = category;
    this.content = content;
    this.definition = definition;
    this.example = example;
    this.exampleContainer = exampleContainer;
    this.imageExample = imageExample;
    this.mainPart = mainPart;
    this.secondPart = secondPart;
    this.straight = straight;
    this.tapToMore = tapToMore;
    this.views = views;
    this.word = word;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static WordbankVocabularyReviewFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without layout params from a container, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WordbankVocabularyReviewFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater may use parent to build the card's layout params, but attaching is done
    // separately below, so false is passed here.
    View root = inflater.inflate(R.layout.wordbank_vocabulary_review_fragment, parent, false);
    if (attachToParent) {
      // addView needs a non-null parent here; passing null with attachToParent true throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WordbankVocabularyReviewFragmentBinding bind(@NonNull View rootView) {
    // Tracks the id of the lookup in progress so that, after a break, the error names the right
    // view.
    int id;
    // Each failed lookup breaks out of this block to the throw; reaching the return means all
    // fifteen children were found.
    missingId: {
      id = R.id.button_audio;
      // Lookups run in this order, so if both example and word are missing, only example is
      // reported because it is checked first.
      FrameLayout buttonAudio = ViewBindings.findChildViewById(rootView, id);
      if (buttonAudio == null) {
        break missingId;
      }

      id = R.id.button_know;
      Button buttonKnow = ViewBindings.findChildViewById(rootView, id);
      if (buttonKnow == null) {
        break missingId;
      }

      id = R.id.button_not_know;
      Button buttonNotKnow = ViewBindings.findChildViewById(rootView, id);
      if (buttonNotKnow == null) {
        break missingId;
      }

      id = R.id.category;
      TextView category = ViewBindings.findChildViewById(rootView, id);
      if (category == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.definition;
      TextView definition = ViewBindings.findChildViewById(rootView, id);
      if (definition == null) {
        break missingId;
      }

      id = R.id.example;
      TextView example = ViewBindings.findChildViewById(rootView, id);
      if (example == null) {
        break missingId;
      }

      id = R.id.example_container;
      LinearLayout exampleContainer = ViewBindings.findChildViewById(rootView, id);
      if (exampleContainer == null) {
        break missingId;
      }

      id = R.id.image_example;
      ImageView imageExample = ViewBindings.findChildViewById(rootView, id);
      if (imageExample == null) {
        break missingId;
      }

      id = R.id.main_part;
      LinearLayout mainPart = ViewBindings.findChildViewById(rootView, id);
      if (mainPart == null) {
        break missingId;
      }

      id = R.id.second_part;
      LinearLayout secondPart = ViewBindings.findChildViewById(rootView, id);
      if (secondPart == null) {
        break missingId;
      }

      id = R.id.straight;
      TextView straight = ViewBindings.findChildViewById(rootView, id);
      if (straight == null) {
        break missingId;
      }

      id = R.id.tap_to_more;
      TextView tapToMore = ViewBindings.findChildViewById(rootView, id);
      if (tapToMore == null) {
        break missingId;
      }

      id = R.id.views;
      TextView views = ViewBindings.findChildViewById(rootView, id);
      if (views == null) {
        break missingId;
      }

      id = R.id.word;
      TextView word = ViewBindings.findChildViewById(rootView, id);
      if (word == null) {
        break missingId;
      }

      // The root is cast to CardView only after every child was found; a root of a different type
      // throws ClassCastException here.
      return new WordbankVocabularyReviewFragmentBinding((CardView) rootView, buttonAudio,
          buttonKnow, buttonNotKnow, category, content, definition, example, exampleContainer,
          imageExample, mainPart, secondPart, straight, tapToMore, views, word);
    }
    // getResourceName converts the numeric id to its full resource name for the message; it is
    // called only after a break, so id is always set.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException so that a layout lacking a required view fails at bind time
    // instead of leaving a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
