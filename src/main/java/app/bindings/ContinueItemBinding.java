/*
 * Gives typed access to the views of an item row inflated from item_torvobex_continue_item.
 * inflate() creates the tree and hands it to bind(). bind() looks up eleven children in a fixed
 * order, throws on the first one missing, and passes them with the root to the private
 * constructor. getRoot() returns the root LinearLayout, which is also stored as rootContainer.
 */
package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.android.material.card.MaterialCardView;
import com.spbmacademy.courses.R;

/**
 * View binding for item_torvobex_continue_item. Every child is required; rootContainer is the root
 * itself, not a looked-up child.
 */
public final class ContinueItemBinding implements androidx.viewbinding.ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Looked up under R.id.cover. Several fields here are named differently from their ids
   * (coverImage, liveStatusText, progressBar), so search by id, not by field name, when the layout
   * changes.
   */
  @NonNull
  public final AppCompatImageView coverImage;

  @NonNull
  public final AppCompatTextView heading;

  @NonNull
  public final AppCompatTextView liveStatusText;

  @NonNull
  public final AppCompatTextView membershipLabel;

  @NonNull
  public final LinearLayoutCompat membershipLayout;

  /**
   * Looked up under R.id.progress and cast to the round-corner progress bar class, so the layout
   * must use that widget or bind() throws ClassCastException.
   */
  @NonNull
  public final RoundCornerProgressBar progressBar;

  @NonNull
  public final AppCompatTextView progressText;

  @NonNull
  public final MaterialCardView rootCard;

  @NonNull
  public final LinearLayout rootContainer;

  @NonNull
  public final AppCompatTextView subHeadingText;

  @NonNull
  public final LinearLayoutCompat textLayout;

  @NonNull
  public final LinearLayout watchingLayout;

  private ContinueItemBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView coverImage, @NonNull AppCompatTextView heading,
      @NonNull AppCompatTextView liveStatusText, @NonNull AppCompatTextView membershipLabel,
      @NonNull LinearLayoutCompat membershipLayout, @NonNull RoundCornerProgressBar progressBar,
      @NonNull AppCompatTextView progressText, @NonNull MaterialCardView rootCard,
      @NonNull LinearLayout rootContainer, @NonNull AppCompatTextView subHeadingText,
      @NonNull LinearLayoutCompat textLayout, @NonNull LinearLayout watchingLayout) {
    this.rootView = rootView;
    this.coverImage = coverImage;
    this.heading = heading;
    this.liveStatusText = liveStatusText;
    this.membershipLabel = membershipLabel;
    this.membershipLayout = membershipLayout;
    this.progressBar = progressBar;
    this.progressText = progressText;
    this.rootCard = rootCard;
    this.rootContainer = rootContainer;
    this.subHeadingText = subHeadingText;
    this.textLayout = textLayout;
    this.watchingLayout = watchingLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContinueItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the root gets layout params from parent without being attached.
    // With attachToParent true, parent must be non-null, since addView is called on it.
    View root = inflater.inflate(R.layout.item_torvobex_continue_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContinueItemBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup sets id first, so when a break leaves the block, id holds the failing view's
    // id. For example, if live_status is missing, cover and heading are found, the break fires at
    // live_status, and the eight later ids are not checked.
    missingId: {
      id = R.id.cover;
      AppCompatImageView coverImage = (AppCompatImageView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (coverImage == null) {
        break missingId;
      }

      id = R.id.heading;
      AppCompatTextView heading = (AppCompatTextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (heading == null) {
        break missingId;
      }

      id = R.id.live_status;
      AppCompatTextView liveStatusText = (AppCompatTextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (liveStatusText == null) {
        break missingId;
      }

      id = R.id.membership_label;
      AppCompatTextView membershipLabel = (AppCompatTextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (membershipLabel == null) {
        break missingId;
      }

      id = R.id.membership_layout;
      LinearLayoutCompat membershipLayout = (LinearLayoutCompat) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (membershipLayout == null) {
        break missingId;
      }

      id = R.id.progress;
      RoundCornerProgressBar progressBar = (RoundCornerProgressBar) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_text;
      AppCompatTextView progressText = (AppCompatTextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (progressText == null) {
        break missingId;
      }

      id = R.id.root_card;
      MaterialCardView rootCard = (MaterialCardView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (rootCard == null) {
        break missingId;
      }

      // The root is cast, not looked up, and id is not changed here. A wrong root type therefore
      // ends in ClassCastException, not in the missing-view message.
      LinearLayout rootContainer = (LinearLayout) rootView;

      id = R.id.sub_heading;
      AppCompatTextView subHeadingText = (AppCompatTextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (subHeadingText == null) {
        break missingId;
      }

      id = R.id.text_layout;
      LinearLayoutCompat textLayout = (LinearLayoutCompat) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (textLayout == null) {
        break missingId;
      }

      id = R.id.watching_layout;
      LinearLayout watchingLayout = (LinearLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (watchingLayout == null) {
        break missingId;
      }

      // rootView and rootContainer are the same object. Arguments are positional and several share
      // a type, so a swapped pair would compile and bind the wrong view.
      return new ContinueItemBinding((LinearLayout) rootView, coverImage, heading, liveStatusText,
          membershipLabel, membershipLayout, progressBar, progressText, rootCard, rootContainer,
          subHeadingText, textLayout, watchingLayout);
    }
    // The resource name is resolved only on failure, so the message carries the readable name of
    // the id left in id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
