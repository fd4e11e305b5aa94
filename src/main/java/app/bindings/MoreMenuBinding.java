/*
 * Abstract data-binding base for a layout, holding its buttons, image buttons, section layouts,
 * progress bar and text entries as public final fields. MoreMenuBindingImpl is the concrete
 * subclass. It maps the layout's views into an array and passes them to this constructor in
 * parameter order, turning two included views into IncludedRowBinding objects on the way.
 */
package app.bindings;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;

public abstract class MoreMenuBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton switchWebsiteButton;

  /**
   * Nullable, unlike the other fields: MoreMenuBindingImpl passes null when slot 13 of its view
   * array is empty, so callers must check before use.
   */
  @Nullable
  public final IncludedRowBinding contactUsDivider;

  /**
   * Follows the same rule as contactUsDivider, filled from slot 12.
   */
  @Nullable
  public final IncludedRowBinding faqDivider;

  /**
   * The five image buttons are filled from slots 20, 19, 23, 21 and 22 in declaration order, so
   * their order here does not follow slot order.
   */
  @NonNull
  public final AppCompatImageButton facebookButton;

  @NonNull
  public final AppCompatImageButton instaButton;

  @NonNull
  public final AppCompatImageButton linkedinButton;

  @NonNull
  public final AppCompatImageButton twitterButton;

  @NonNull
  public final AppCompatImageButton youtubeButton;

  /**
   * Seven section layouts are filled from slots 4, 5, 2, 7, 6, 3 and 8. The subclass clears the
   * tag on each of them after construction.
   */
  @NonNull
  public final LinearLayoutCompat accountLayout;

  @NonNull
  public final LinearLayoutCompat supportLayout;

  @NonNull
  public final LinearLayoutCompat socialLayout;

  @NonNull
  public final LinearLayoutCompat legalLayout;

  @NonNull
  public final LinearLayoutCompat helpLayout;

  @NonNull
  public final LinearLayoutCompat appLayout;

  @NonNull
  public final LinearLayoutCompat versionLayout;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final AppCompatTextView aboutUsText;

  @NonNull
  public final AppCompatTextView becomeAffiliateText;

  @NonNull
  public final AppCompatTextView blogText;

  @NonNull
  public final AppCompatTextView chatWithKakaoText;

  @NonNull
  public final AppCompatTextView chatWithUsText;

  @NonNull
  public final AppCompatTextView contactUsText;

  @NonNull
  public final AppCompatTextView customTabText;

  @NonNull
  public final AppCompatTextView faqText;

  @NonNull
  public final AppCompatTextView nameText;

  @NonNull
  public final AppCompatTextView rateUsText;

  @NonNull
  public final AppCompatTextView versionText;

  /**
   * Parameters of the same type sit next to each other, so a wrong argument order in the subclass
   * compiles but attaches views to the wrong fields. For example, swapping the first two
   * LinearLayoutCompat arguments would make accountLayout refer to the view in slot 5.
   */
  protected MoreMenuBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialButton switchWebsiteButton, IncludedRowBinding contactUsDivider,
      IncludedRowBinding faqDivider, AppCompatImageButton facebookButton,
      AppCompatImageButton instaButton, AppCompatImageButton linkedinButton,
      AppCompatImageButton twitterButton, AppCompatImageButton youtubeButton,
      LinearLayoutCompat accountLayout, LinearLayoutCompat supportLayout,
      LinearLayoutCompat socialLayout, LinearLayoutCompat legalLayout,
      LinearLayoutCompat helpLayout, LinearLayoutCompat appLayout,
      LinearLayoutCompat versionLayout, ProgressBar progressBar, AppCompatTextView aboutUsText,
      AppCompatTextView becomeAffiliateText, AppCompatTextView blogText,
      AppCompatTextView chatWithKakaoText, AppCompatTextView chatWithUsText,
      AppCompatTextView contactUsText, AppCompatTextView customTabText,
      AppCompatTextView faqText, AppCompatTextView nameText, AppCompatTextView rateUsText,
      AppCompatTextView versionText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.switchWebsiteButton = switchWebsiteButton;
    this.contactUsDivider = contactUsDivider;
    this.faqDivider = faqDivider;
    this.facebookButton = facebookButton;
    this.instaButton = instaButton;
    this.linkedinButton = linkedinButton;
    this.twitterButton = twitterButton;
    this.youtubeButton = youtubeButton;
    this.accountLayout = accountLayout;
    this.supportLayout = supportLayout;
    this.socialLayout = socialLayout;
    this.legalLayout = legalLayout;
    this.helpLayout = helpLayout;
    this.appLayout = appLayout;
    this.versionLayout = versionLayout;
    this.progressBar = progressBar;
    this.aboutUsText = aboutUsText;
    this.becomeAffiliateText = becomeAffiliateText;
    this.blogText = blogText;
    this.chatWithKakaoText = chatWithKakaoText;
    this.chatWithUsText = chatWithUsText;
    this.contactUsText = contactUsText;
    this.customTabText = customTabText;
    this.faqText = faqText;
    this.nameText = nameText;
    this.rateUsText = rateUsText;
    this.versionText = versionText;
  }
}
