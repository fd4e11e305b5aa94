/*
 * Lists store items (books, videos or courses) in a RecyclerView and turns taps into cart,
 * checkout or detail actions. The row layout is chosen from the owning StoreItemsFragment's
 * itemType. Each row is filled by the view holder's bind, which sets the title, package ribbon,
 * price labels, ratings and thumbnail, and attaches click handlers that read the row position from
 * view tags. Binding the last row starts the next page through a new ItemsLoadTask on the
 * fragment, guarded by the static loadingMore flag, and appendBooks adds a loaded page and
 * redraws. The currency symbol, rating visibility and purchase switch come from SessionUtility.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;
import com.spbmacademy.courses.R;

import app.common.AppUtils;
import app.common.CartHelper;
import app.common.CheckoutHelper;
import app.common.SessionUtility;
import app.dialogs.StoreItemsFragment;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class StoreBookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Grows through appendBooks. getItemCount, bind and the click handlers all index into it by
     * adapter position.
     */
    private ArrayList<BookEntity> books;
    private final BookClickListener listener;
    private final RequestManager requestManager;
    private final ApplicationLevel app;
    private final Context context;
    /**
     * Supplies itemType, the page offset through getSkip and the running loadTask. Its activity's
     * options menu is rebuilt after a non-course item is added to the cart.
     */
    private final StoreItemsFragment fragment;

    /**
     * Static, so every StoreBookAdapter instance shares it. It is set to true when a page load
     * starts and checked before another is started.
     */
    static public boolean loadingMore = false;

    /**
     * Loaded once here and reused as the start drawable of every package row's publisher text.
     */
    private final Drawable packageIcon;
    private final boolean showRatings;
    private final NumberFormat discountFormat;

    /**
     * Taken from the session, or from the currency_symbol string resource when the session value
     * is empty. It prefixes the MRP and is passed into the buy label format.
     */
    private String currencySymbol;


    public StoreBookAdapter(Context context, ArrayList<BookEntity> books, StoreItemsFragment fragment, BookClickListener listener) {
        this.books = books;
        this.context = context;
        this.requestManager = Glide.with(context);
        this.fragment = fragment;
        this.listener = listener;
        this.app = ApplicationLevel.getInstance();
        packageIcon = context.getResources().getDrawable(R.drawable.ic_package_gray);
        SessionUtility sessionUtility = SessionUtility.getInstance(context);
        // Read once, so a change to the courseRatings setting shows only in adapters created
        // afterwards.
        showRatings = sessionUtility.getBoolean("courseRatings");
        // Discount strings use a dot as the decimal sign, whatever the device's locale.
        discountFormat = NumberFormat.getInstance(Locale.US);
        currencySymbol = sessionUtility.getCurrencySymbol();

        if (currencySymbol.isEmpty()) {
            currencySymbol = context.getResources().getString(R.string.currency_symbol);
        }
    }

    /**
     * Starts a page only when the list already holds at least skip + 12 items: with skip 12, 20
     * items returns early, while 24 proceeds. Any loadTask the fragment still holds is cancelled
     * before a new ItemsLoadTask is executed.
     */
    private void loadNextPageIfNeeded() {
        if (books.size() < (fragment.getSkip() + 12))
            return;
        loadingMore = true;
        if (fragment.loadTask != null) {
            fragment.loadTask.cancel(true);
        }
        fragment.new ItemsLoadTask().execute();
    }

    /**
     * There is no header row here, so the last row is at books.size() − 1.
     */
    private boolean isLastPosition(int position) {
        return books.size() - 1 == position;
    }

    /**
     * Creates the list on first use, then appends after the existing items and redraws all rows.
     * The loaded page is added to the list rather than replacing it.
     */
    public void appendBooks(ArrayList<BookEntity> entries) {
        if (books == null) {
            books = new ArrayList<>();
        }
        books.addAll(entries);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        StoreBookViewHolder viewHolder = (StoreBookViewHolder) holder;
        viewHolder.bind(books.get(position), position, listener);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view;
        // An exact, case-sensitive match on itemType chooses the layout. Any value other than
        // videos or courses uses the general list item.
        if (fragment.itemType.equals("videos")) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_end_level_video_list_item, parent, false);

        } else if (fragment.itemType.equals("courses")) {
            // Courses use the ebook-style card only when this string resource reads true, in any
            // letter case.
            String ebook = context.getString(R.string.show_ebooks_card_in_course_platform);
            if (ebook.equalsIgnoreCase("true")) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_end_level_course_list_item_ebookview, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_end_level_course_list_item, parent, false);
            }
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_end_level_list_view_item, parent, false);
        }
        return new StoreBookViewHolder(view);
    }

    private class StoreBookViewHolder extends RecyclerView.ViewHolder {

        private final ImageView thumbnailImage;
        private final TextView titleText;
        private final TextView publisherText;
        private final TextView thumbnailTitle;
        private final TextView thumbnailPublisher;
        private final Button priceButton;
        private final TextView mrpText, discountText;
        private final ImageView overflowMenu;
        private final TextView packageLabel;
        private final RatingBar ratingBar;
        private final LinearLayout userCountContainer, ratingsContainer;
        private final TextView ratingLabel;

        public StoreBookViewHolder(@NonNull View itemView) {
            super(itemView);

            mrpText = itemView.findViewById(R.id.mrp_store_item);
            publisherText = itemView.findViewById(R.id.store_item_publisher);
            discountText = itemView.findViewById(R.id.discount_store_item);
            priceButton = itemView.findViewById(R.id.price_store_item);
            thumbnailTitle = itemView.findViewById(R.id.thumbnail_title);
            packageLabel = itemView.findViewById(R.id.package_label);
            titleText = itemView.findViewById(R.id.store_item_title);
            thumbnailPublisher = itemView.findViewById(R.id.thumbnail_publisher);
            thumbnailImage = itemView.findViewById(R.id.img_store_item);
            overflowMenu = itemView.findViewById(R.id.store_item_overflow_menu);
            userCountContainer = itemView.findViewById(R.id.user_count_container);
            ratingsContainer = itemView.findViewById(R.id.ratings_container);
            ratingBar = itemView.findViewById(R.id.avg_rating_bar);
            ratingLabel = itemView.findViewById(R.id.rating_label);

        }

        /**
         * The tag is the position set in bind, so the menu acts on the item currently bound to
         * this row.
         */
        private void onOverflowClick(View view) {

            BookEntity entity = books.get((int) view.getTag());
            CartHelper.showOverflowMenu(entity, context, false, view, currencySymbol);
        }

        /**
         * A course row has four possible outcomes. A product variant opens the web intent flagged
         * to show the variant message. A non-single-click item whose first pricing plan is
         * RECURRING goes to CartHelper checkout. A paid single-click item goes straight to
         * CheckoutHelper. Everything else is added to the cart. Other item types are always added
         * to the cart.
         */
        private void onPriceClick(View view) {
            int position = (int) view.getTag();
            if (fragment.itemType.equalsIgnoreCase("courses")) {
                BookEntity entity = books.get(position);

                if(entity.isProductVariant()) {
                    Intent courseWebUrlIntent = AppUtils.getWebIntent(context);
                    courseWebUrlIntent.putExtra("COURSE_WEB_URL", entity.getWebUrlId());
                    courseWebUrlIntent.putExtra("SHOW_PRODUCT_VARIANT_MESSAGE", true);
                    context.startActivity(courseWebUrlIntent);
                }
                else {
                    // A single-click item whose price or MRP is "0" skips both returns and reaches
                    // addToCart. When isHasPricingPlanV2 is true, the first product variant needs
                    // at least one validity variant, because both are read with get(0).
                    if(!entity.isSingleClickCheckout()) {
                        // if subscription item then do proceed with check out
                        if (entity.isHasPricingPlanV2()
                                && entity.getProductVariants().get(0).getValidityVariants().get(0).getPricingPlanType().equals("RECURRING")) {
                            CartHelper.proceedToCheckout(context, entity);
                            return;
                        }
                    } else if (!entity.getPrice().equals("0") && !entity.getMrp().equals("0")) {
                        // single click checkout goes straight to check out for paid items
                        CheckoutHelper.handleCheckout(entity, context, true);
                        return;
                    }

                    CartHelper.addToCart(entity, context, true);
                }

            } else {
                CartHelper.addToCart(books.get(position), context, false);
                // Rebuilds the host activity's options menu after a non-course item is added to
                // the cart.
                fragment.getActivity().invalidateOptionsMenu();
            }
        }

        /**
         * Image taps and row taps both forward only the entity to the listener.
         */
        private static void onImageClick(BookClickListener listener, BookEntity entity, View view) {
            listener.onBookClick(entity);
        }

        private static void onItemClick(BookClickListener listener, BookEntity entity, View view) {
            listener.onBookClick(entity);
        }

        public void bind(BookEntity entity, int position, BookClickListener listener) {
            Log.d("dklsandlkndlkasn", "bind: ");

            // Binding the last row is what triggers paging, so the next page loads as the list is
            // scrolled to its end.
            if (isLastPosition(position) && !loadingMore) {
                loadNextPageIfNeeded();
            }

            // Attach tag to image view
            if (overflowMenu != null) {
                // The position tag lets onOverflowClick find the entity. The null check exists
                // because only some row layouts contain the overflow icon.
                overflowMenu.setTag(position);
                overflowMenu.setOnClickListener(this::onOverflowClick);
            }

            titleText.setText(entity.getTitle());

            // Only course rows can show the package ribbon and course count. Because holders are
            // reused, the other branches hide the ribbon, and plain courses also clear the icon
            // and its padding.
            if (fragment.itemType.equalsIgnoreCase("courses")) {
                if (entity.getCourseType().equalsIgnoreCase("package")) {
                    if (entity.isHidePackageRibbon()) packageLabel.setVisibility(View.GONE);
                    else packageLabel.setVisibility(View.VISIBLE);
                    publisherText.setText(app.getLocalizedFormat(R.string.course_count, "course_count", entity.getCoursesCountPackage()));
                    publisherText.setCompoundDrawablesWithIntrinsicBounds(packageIcon, null, null, null);
                    publisherText.setCompoundDrawablePadding(5);
                } else {
                    packageLabel.setVisibility(View.GONE);
                    publisherText.setText(entity.getPublisher());
                    publisherText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    publisherText.setCompoundDrawablePadding(0);

                }
            } else {
                publisherText.setText(entity.getPublisher());
                packageLabel.setVisibility(View.GONE);
            }

            // Parsed with the US format. A ParseException leaves 0.0, so an unparseable discount
            // is shown as no discount. For example, "12.5" gives 12.5, which is shown below as
            // (13% off) after Math.round.
            double discountValue = 0.0;
            try {
                Number discount = discountFormat.parse(entity.getDiscount());
                discountValue = Objects.requireNonNull(discount).doubleValue();

            } catch (ParseException e) {
                e.printStackTrace();
            }


            // With a price without tax, the button shows that amount and no percentage text.
            // Without it, the percentage is shown, and the buy amount is the price when discounted
            // and the MRP otherwise.
            if (entity.getPriceWithoutTax() != null) {
                priceButton.setVisibility(View.VISIBLE);

                // An item counts as paid only when neither price nor MRP is exactly "0". Price "0"
                // with MRP "499" therefore takes the add branch.
                if (!entity.getPrice().equals("0") && !entity.getMrp().equals("0")) {
                    if (discountValue > 0) {
                        mrpText.setText(currencySymbol + entity.getMrp());
                        // Strike-through is OR-ed onto the existing paint flags. Several other
                        // branches remove it with AND-NOT so a recycled row does not keep it.
                        mrpText.setPaintFlags(mrpText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        discountText.setText("");
                        priceButton.setText(app.getLocalizedFormat(R.string.buy_button_lable, "buy_button_lable", currencySymbol, entity.getPriceWithoutTax()));
                    } else {
                        mrpText.setText("");
                        discountText.setText("");
                        priceButton.setText(app.getLocalizedFormat(R.string.buy_button_lable, "buy_button_lable", currencySymbol, entity.getPriceWithoutTax()));
                    }
                } else {
                    mrpText.setText("");
                    mrpText.setPaintFlags(mrpText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    discountText.setText("");
                    priceButton.setText(app.getLocalizedString(R.string.add, "add"));
                }

            } else {
                // In this branch free items read "free" rather than "add".
                if (!entity.getPrice().equals("0") && !entity.getMrp().equals("0")) {
                    if (discountValue > 0) {
                        mrpText.setText(currencySymbol + entity.getMrp());
                        mrpText.setPaintFlags(mrpText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        discountText.setText("(" + Math.round(discountValue) + "% off)");
                        priceButton.setText(app.getLocalizedFormat(R.string.buy_button_lable, "buy_button_lable", currencySymbol, entity.getPrice()));
                    } else {
                        mrpText.setText("");
                        mrpText.setPaintFlags(mrpText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                        discountText.setText("");
                        priceButton.setText(app.getLocalizedFormat(R.string.buy_button_lable, "buy_button_lable", currencySymbol, entity.getMrp()));
                    }
                } else {
                    mrpText.setText("");
                    mrpText.setPaintFlags(mrpText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    discountText.setText("");
                    priceButton.setText(app.getLocalizedString(R.string.free, "free"));
                }

                // INVISIBLE keeps the button's space in the row. With a price without tax the
                // button is always shown.
                if(entity.isPricingPlanAdded()) priceButton.setVisibility(View.VISIBLE);
                else priceButton.setVisibility(View.INVISIBLE);
            }

            // Ratings show only when the session enables them, the item allows reviews and it has
            // at least one rating. getRating must be a numeric string for parseFloat.
            if(showRatings && entity.isAllowReview() && entity.getTotalRatings() > 0){
                ratingLabel.setText(app.getLocalizedFormat(R.string.rating_lable, "rating_lable", entity.getRating(), entity.getTotalRatings()));
                ratingBar.setRating(Float.parseFloat(entity.getRating()));
                ratingsContainer.setVisibility(View.VISIBLE);
            }
            else ratingsContainer.setVisibility(View.GONE);

            requestManager.load(entity.getThumbnailUrl())
                    .placeholder(R.drawable.bg_course_cover)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(thumbnailImage);

            // Course rows with users reuse the thumbnail title and publisher views for the user
            // and discussion counts. Other rows show the title, plus the question count, or the
            // publisher when that count is null or empty.
            if (fragment.itemType.equalsIgnoreCase("courses") && entity.getUserCount() > 0) {
                thumbnailTitle.setText(String.valueOf(entity.getUserCount()));
                thumbnailPublisher.setText(String.valueOf(entity.getDiscussionCount()));
                userCountContainer.setVisibility(View.VISIBLE);
            } else {
                userCountContainer.setVisibility(View.GONE);
                thumbnailTitle.setText(entity.getTitle());
                if (entity.getTotalQuestionCount() != null && entity.getTotalQuestionCount().length() > 0) {
                    thumbnailPublisher.setText(app.getLocalizedFormat(R.string.questionscount, "questionscount", entity.getTotalQuestionCount()));
                } else {
                    thumbnailPublisher.setText(entity.getPublisher());
                }
            }
            // onPriceClick reads this tag to find the item.
            priceButton.setTag(position);
            // Runs after the price logic above, so disabling purchases overrides any visibility
            // set there.
            if (!SessionUtility.getInstance(context).isPurchaseEnabled()) {
                priceButton.setVisibility(View.GONE);
                mrpText.setVisibility(View.GONE);
                discountText.setVisibility(View.GONE);
            }
            // Listeners are reattached on every bind so they use this bind's entity and listener.
            priceButton.setOnClickListener(this::onPriceClick);
            thumbnailImage.setOnClickListener(view -> onImageClick(listener, entity, view));
            itemView.setOnClickListener(view -> onItemClick(listener, entity, view));
        }
    }


    public interface BookClickListener {
        void onBookClick(BookEntity book);
    }
}
