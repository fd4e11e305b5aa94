/*
 * Abstract data-binding base that exposes twenty-two views of one layout as public final fields:
 * cards, buttons, icons, layouts, a seek bar and time labels. A concrete subclass supplies every
 * view through the constructor. The constructor first hands the binding component, root and
 * observed-field count to ViewDataBinding, then assigns each view once, and none of the fields
 * changes afterwards.
 */
package app.bindings;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public abstract class MediaPlayerBinding extends ViewDataBinding {
  @NonNull
  public final MaterialCardView mainCard;

  @NonNull
  public final MaterialButton primaryButton;

  @NonNull
  public final MaterialButton secondaryButton;

  /**
   * Typed as plain Button, unlike primaryButton and secondaryButton, so Material-specific methods
   * need a cast.
   */
  @NonNull
  public final Button skipButton;

  @NonNull
  public final AppCompatTextView titleText;

  @NonNull
  public final Button retryButton;

  /**
   * Six ImageView parameters in a row share one type, so swapping two arguments in a subclass
   * still compiles and points a field at the wrong icon.
   */
  @NonNull
  public final ImageView previousIcon;

  @NonNull
  public final ImageView playIcon;

  @NonNull
  public final ImageView nextIcon;

  @NonNull
  public final ImageView muteIcon;

  @NonNull
  public final ImageView fullscreenIcon;

  @NonNull
  public final ImageView closeIcon;

  @NonNull
  public final LinearLayoutCompat controlsLayout;

  @NonNull
  public final LinearLayoutCompat progressLayout;

  @NonNull
  public final AppCompatTextView timeText;

  @NonNull
  public final RelativeLayout overlayLayout;

  @NonNull
  public final MaterialCardView infoCard;

  @NonNull
  public final TextView infoText;

  @NonNull
  public final AppCompatSeekBar seekBar;

  @NonNull
  public final AppCompatTextView currentTimeText;

  @NonNull
  public final AppCompatTextView totalTimeText;

  @NonNull
  public final MaterialCardView bottomCard;

  /**
   * Views are matched by position, not by name, so a subclass must pass them in exactly this
   * order. The NonNull annotations sit on the fields, and the constructor performs no null check
   * of its own.
   */
  protected MediaPlayerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialCardView mainCard, MaterialButton primaryButton, MaterialButton secondaryButton,
      Button skipButton, AppCompatTextView titleText, Button retryButton, ImageView previousIcon,
      ImageView playIcon, ImageView nextIcon, ImageView muteIcon, ImageView fullscreenIcon,
      ImageView closeIcon, LinearLayoutCompat controlsLayout, LinearLayoutCompat progressLayout,
      AppCompatTextView timeText, RelativeLayout overlayLayout, MaterialCardView infoCard,
      TextView infoText, AppCompatSeekBar seekBar, AppCompatTextView currentTimeText,
      AppCompatTextView totalTimeText, MaterialCardView bottomCard) {
    super(_bindingComponent, _root, _localFieldCount);
    this.mainCard = mainCard;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.skipButton = skipButton;
    this.titleText = titleText;
    this.retryButton = retryButton;
    this.previousIcon = previousIcon;
    this.playIcon = playIcon;
    this.nextIcon = nextIcon;
    this.muteIcon = muteIcon;
    this.fullscreenIcon = fullscreenIcon;
    this.closeIcon = closeIcon;
    this.controlsLayout = controlsLayout;
    this.progressLayout = progressLayout;
    this.timeText = timeText;
    this.overlayLayout = overlayLayout;
    this.infoCard = infoCard;
    this.infoText = infoText;
    this.seekBar = seekBar;
    this.currentTimeText = currentTimeText;
    this.totalTimeText = totalTimeText;
    this.bottomCard = bottomCard;
  }
}
