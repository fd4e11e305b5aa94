/*
 * Lists store items (courses, eBooks, packages, assessments or videos) as cards with a title, a
 * publisher or package info, a price button, ratings and a thumbnail, and loads more as the user
 * scrolls. When onBindViewHolder binds the last item while loadingMore is false, it calls
 * loadNextPage, which asks the owning activity to start a LoadItemsTask; addItems then appends the
 * results. onCreateViewHolder picks a layout from the activity's list type. It gives each holder a
 * StoreItemListener that opens detail screens, adds to the cart or checks out, and shows the
 * overflow menu. The static loadingMore flag is set here and never cleared in this class, and it
 * blocks further page requests while it is true.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import common.AppUtils;
import app.common.CartHelper;
import app.common.CheckoutHelper;
import app.common.SessionUtility;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.activity.StoreVideoDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.ProductVariantOld;
import com.galridex.reader.entities.ValidityVariantOld;
import com.spbmacademy.courses.R;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

public class StoreListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;
    private Context context;
    private RequestManager requestManager;
    private ArrayList<BookEntity> items;
    /**
     * Static, so it is shared by every adapter instance; onBindViewHolder requests no page while
     * it is true.
     */
    public static boolean loadingMore = false;
    /**
     * Compared without case to choose the card details and the screen opened on click; the layout
     * choice uses the activity's listType instead.
     */
    private String type;
    private boolean ratingsEnabled;
    private StoreEndLevelItemListActivity activity;
    private Drawable packageIcon;
    private String currency;
    /**
     * Uses the US locale, so discount strings are read with a dot as the decimal separator.
     */
    private NumberFormat priceFormat;
    private ApplicationLevel app;

    public StoreListAdapter(StoreEndLevelItemListActivity activity, ArrayList<BookEntity> items, String type) {
        this.inflater = LayoutInflater.from(activity);
        this.context = activity;
        this.activity = activity;
        this.type = type;
        this.requestManager = Glide.with(activity);
        this.items = items;
        this.app = ApplicationLevel.getInstance();
        packageIcon = this.context.getResources().getDrawable(R.drawable.ic_package_gray);
        SessionUtility session = SessionUtility.getInstance(this.context);
        this.ratingsEnabled = session.getBoolean("courseRatings");
        priceFormat = NumberFormat.getInstance(Locale.US);
        // Falls back to the currency_symbol string resource when the session holds an empty
        // symbol.
        currency = session.getCurrencySymbol();
        if(currency.isEmpty()) {
            currency = this.context.getResources().getString(R.string.currency_symbol);
        }
    }

    /**
     * Does nothing without an activity, or when the list holds fewer than startIndex + 12 items,
     * so a short final page stops further requests. For example, with startIndex 24 a list of 30
     * stops here, while a list of 36 goes on.
     */
    private void loadNextPage() {
        if (activity == null) {
            return;
        }

        if(items.size() < StoreEndLevelItemListActivity.startIndex + 12) {
            return;
        }

        // Set before the task starts, so rebinding the last row does not start a second load.
        loadingMore = true;
        // A running load task is cancelled first; either way a fresh LoadItemsTask is started with
        // true.
        if(activity.loadTask != null){
            activity.loadTask.cancel(true);
            activity.new LoadItemsTask(true).execute("");
        }
        else
            activity.new LoadItemsTask(true).execute("");
    }

    /**
     * True only for the final index; an empty list never matches.
     */
    private boolean isLastItem(int position) {
        return (items.size()-1 == position);
    }

    /**
     * Creates the list on first use, appends the new items in order and redraws all rows.
     */
    public void addItems(ArrayList<BookEntity> data) {
        if(items == null) {
            items = new ArrayList<>();
        }
        items.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StoreItemViewHolder itemViewHolder = (StoreItemViewHolder) holder;

        // Binding the last row is what triggers the next page.
        if(isLastItem(position) && !loadingMore) {
            loadNextPage();
        }

        BookEntity item = items.get(position);

        itemViewHolder.title.setText(item.getTitle());

        // Course packages show the package ribbon unless the item hides it, plus a course count
        // with the package icon in place of the publisher. The other course branch clears the icon
        // and the padding, because holders are reused between rows.
        if(type.equalsIgnoreCase("courses")) {

            if(item.getCourseType().equalsIgnoreCase("package")) {
                if(item.isHidePackageRibbon()) {
                    itemViewHolder.packageLabel.setVisibility(View.GONE);
                } else {
                    itemViewHolder.packageLabel.setVisibility(View.VISIBLE);
                }
                int coursesCount = item.getCoursesCountPackage();
                itemViewHolder.publisher.setText(app.getLocalizedFormat(R.string.course_count, "course_count",coursesCount));
                itemViewHolder.publisher.setCompoundDrawablesWithIntrinsicBounds(packageIcon, null, null, null);
                itemViewHolder.publisher.setCompoundDrawablePadding(5);
            } else {
                itemViewHolder.packageLabel.setVisibility(View.GONE);
                itemViewHolder.publisher.setText(item.getPublisher());
                itemViewHolder.publisher.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                itemViewHolder.publisher.setCompoundDrawablePadding(0);
            }
        } else {
            itemViewHolder.publisher.setText(item.getPublisher());
            itemViewHolder.packageLabel.setVisibility(View.GONE);
        }

        // Price listing
        double discountPercent = 0;
        // Parsed with a dot-decimal format. On ParseException the discount stays 0 and is
        // treated as none.
        try {
            discountPercent = priceFormat.parse(item.getDiscount()).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // When a price without tax exists, the button is always shown. Its label is "add" for a
        // zero price or MRP, and otherwise the tax-free price, with the MRP struck through only
        // when a discount is present.
        if(item.getPriceWithoutTax() != null){
            itemViewHolder.priceButton.setVisibility(View.VISIBLE);
            // Only the exact string "0" counts as zero, so a value such as "0.00" takes the priced
            // branches.
            if(item.getPrice().equals("0") || item.getMrp().equals("0")) {
                itemViewHolder.mrp.setText("");

                itemViewHolder.mrp.setPaintFlags( itemViewHolder.mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                itemViewHolder.discount.setText("");
                itemViewHolder.priceButton.setText(app.getLocalizedString(R.string.add, "add"));

            } else if(discountPercent > 0) {
                itemViewHolder.mrp.setText(currency + item.getMrp());
                itemViewHolder.mrp.setPaintFlags( itemViewHolder.mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                itemViewHolder.discount.setText("");
                itemViewHolder.priceButton.setText(app.getLocalizedFormat(R.string.buy_button_lable, "buy_button_lable", currency, item.getPriceWithoutTax()));

            } else {
                itemViewHolder.mrp.setText("");
                itemViewHolder.discount.setText("");
                itemViewHolder.priceButton.setText(app.getLocalizedFormat(R.string.buy_button_lable, "buy_button_lable", currency, item.getPriceWithoutTax()));

            }
        }else {

            // Without a tax-free price, a zero price or MRP shows "free". A discount shows the
            // struck-through MRP, the rounded percentage and the price; for example "12.6" becomes
            // "(13% off)". With no discount the MRP becomes the button price.
            if(item.getPrice().equals("0") || item.getMrp().equals("0")) {
                itemViewHolder.mrp.setText("");

                itemViewHolder.mrp.setPaintFlags( itemViewHolder.mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                itemViewHolder.discount.setText("");
                itemViewHolder.priceButton.setText(app.getLocalizedString(R.string.free, "free"));
            } else if(discountPercent > 0) {
                itemViewHolder.mrp.setText(currency + item.getMrp());
                itemViewHolder.mrp.setPaintFlags( itemViewHolder.mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                itemViewHolder.discount.setText("(" + Math.round(discountPercent) + "% off)");
                itemViewHolder.priceButton.setText(app.getLocalizedFormat(R.string.buy_button_lable, "buy_button_lable", currency, item.getPrice()));
            } else {
                itemViewHolder.mrp.setText("");
                itemViewHolder.mrp.setPaintFlags( itemViewHolder.mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                itemViewHolder.discount.setText("");
                itemViewHolder.priceButton.setText(app.getLocalizedFormat(R.string.buy_button_lable, "buy_button_lable", currency, item.getMrp()));
            }
        	// INVISIBLE rather than GONE, so the button keeps its space in the card when no
        	// pricing plan is added.
        	if (!item.isPricingPlanAdded()) {
        		itemViewHolder.priceButton.setVisibility(View.INVISIBLE);
        	} else {
        		itemViewHolder.priceButton.setVisibility(View.VISIBLE);
        	}
        }
        // End price listing

        // Ratings

        if(ratingsEnabled && item.isAllowReview() && item.getTotalRatings() > 0) {
            // Ratings appear only when the session enables them, the item allows reviews and it
            // has at least one rating; the rating string must parse as a float for the bar.
            itemViewHolder.ratingLabel.setText(app.getLocalizedFormat(R.string.rating_lable, "rating_lable",item.getRating(), item.getTotalRatings()));
            itemViewHolder.ratingBar.setRating(Float.parseFloat(item.getRating()));
            itemViewHolder.ratingsContainer.setVisibility(View.VISIBLE);
        } else {
            itemViewHolder.ratingsContainer.setVisibility(View.GONE);
        }

        // End ratings

        requestManager.load(item.getThumbnailUrl())
                .placeholder(R.drawable.bg_course_cover).transition(DrawableTransitionOptions.withCrossFade()).into(itemViewHolder.thumbnail);
        // Course cards with users show the user and discussion counts over the thumbnail. Other
        // cards show the title and a question count, or the publisher when the count is null or
        // empty.
        if (type.equalsIgnoreCase("courses") && item.getUserCount() > 0){
            itemViewHolder.thumbnailTitle.setText(String.valueOf(item.getUserCount()));
            itemViewHolder.thumbnailPublisher.setText(String.valueOf(item.getDiscussionCount()));
            itemViewHolder.userCountContainer.setVisibility(View.VISIBLE);
        } else {
            itemViewHolder.thumbnailTitle.setText(item.getTitle());
            if(item.getTotalQuestionCount() != null && item.getTotalQuestionCount().length() > 0) {
                itemViewHolder.thumbnailPublisher.setText(app.getLocalizedFormat(R.string.questionscount,"questionscount",item.getTotalQuestionCount()));
            } else {
                itemViewHolder.thumbnailPublisher.setText(item.getPublisher());
            }


        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // The layout comes from the activity's listType, not from the adapter's type. Courses use
        // the eBook-style card only when the show_ebooks_card_in_course_platform resource reads
        // "true", ignoring case.
        if (activity.listType.equals("videos")){
            view = inflater.inflate(R.layout.store_end_level_video_list_item,parent,false);
        }else if (activity.listType.equals("courses")){
            if (context.getString(R.string.show_ebooks_card_in_course_platform).equalsIgnoreCase("true")) {
                view = inflater.inflate(R.layout.store_end_level_course_list_item_ebookview,parent,false);
            }
            else {
                view = inflater.inflate(R.layout.store_end_level_course_list_item,parent,false);
            }
        }else {
            view = inflater.inflate(R.layout.store_end_level_list_view_item, parent, false);
        }

        // Each holder gets its own listener, which receives the holder's position at click time,
        // so it follows inserts and removals.
        return new StoreItemViewHolder(view, new StoreItemListener() {
            @Override
            public void onOpen(int position) {
                BookEntity item = items.get(position);
                Intent intent;
                // Each type opens its own detail screen: courses, eBooks, packages and videos pass
                // the web URL id, while assessments pass the whole entity. An unknown type returns
                // without starting anything.
                if(type.equalsIgnoreCase("courses")) {
                    intent = AppUtils.getCourseDetailIntent(context);
                    intent.putExtra("COURSE_WEB_URL", item.getWebUrlId());

                } else if(type.equalsIgnoreCase("eBooks")) {
                    intent = new Intent(context, StoreBookDetailActivity.class);
                    intent.putExtra("BOOK_WEB_URL", item.getWebUrlId());
                } else if(type.equalsIgnoreCase("packages")) {
                    intent = new Intent(context, StorePackageDetailActivity.class);
                    intent.putExtra("PACKAGE_URL", item.getWebUrlId());
                } else if(type.equalsIgnoreCase("assessments")) {
                    intent = new Intent(context, StoreAssessmentDetailActivity.class);
                    intent.putExtra("BOOK_Entity",item);
                } else if(type.equalsIgnoreCase("videos")) {
                    intent = new Intent(context, StoreVideoDetailActivity.class);
                    intent.putExtra("VIDEO_WEB_URL", item.getWebUrlId());

                } else return;
                context.startActivity(intent);
            }

            @Override
            public void onBuy(int position) {
                final BookEntity item = items.get(position);
                if(type.equalsIgnoreCase("courses")) {

                    // Courses with product variants go to the course detail screen with a flag to
                    // show the variant message, instead of being bought from the list.
                    if(item.isProductVariant()) {
                        Intent intent = AppUtils.getCourseDetailIntent(context);
                        intent.putExtra("COURSE_WEB_URL", item.getWebUrlId());
                        intent.putExtra("SHOW_PRODUCT_VARIANT_MESSAGE", true);
                        context.startActivity(intent);

                    } else {

                        // Single-click checkout applies only when both the price and the MRP are
                        // not "0"; otherwise the code falls through to addToCart.
                        if (item.isSingleClickCheckout()){
                            if (!item.getPrice().equals("0") && !item.getMrp().equals("0")) {

                                CheckoutHelper.handleCheckout(item, context, true);
                                return;
                            }
                        }
                        else {
                            // Recurring plans skip the cart and go straight to checkout. The plan
                            // type is read from the first validity variant of the first product
                            // variant, so both lists must be non-empty.
                            if (item.isHasPricingPlanV2()) {
                                if (((ValidityVariantOld) ((ProductVariantOld) item.getProductVariants().get(0))
                                        .getValidityVariants().get(0)).getPricingPlanType().equals("RECURRING")) {
                                    CartHelper.proceedToCheckout(context, item);
                                    return;
                                }
                            }
                        }

                        // Every other course ends here, with true as the third argument.
                        CartHelper.addToCart(item, context, true);
                    }
                } else {

                    // Non-course items are added with false, and the options menu is invalidated
                    // so that the activity rebuilds it.
                    CartHelper.addToCart(item, context,false);
                    activity.invalidateOptionsMenu();
                }
            }

            @Override
            public void onMenu(int position, View view) {
                final BookEntity item = items.get(position);
                // The overflow menu gets the clicked view as its anchor and the resolved currency
                // symbol.
                CartHelper.showOverflowMenu(item, context, false, view,currency);
            }
        });
    }

    private class StoreItemViewHolder extends RecyclerView.ViewHolder
    {
        private TextView mrp;
        private TextView publisher;
        private TextView discount;
        private Button priceButton;
        private TextView thumbnailTitle;
        private TextView title;
        private TextView packageLabel;
        private TextView thumbnailPublisher;
        private ImageView thumbnail;
        private LinearLayout userCountContainer;
        private LinearLayout ratingsContainer;
        private RatingBar ratingBar;
        private TextView ratingLabel;

        /**
         * Created by onCreateViewHolder; the holder only forwards clicks and adapter positions to
         * it.
         */
        public StoreListAdapter.StoreItemListener listener;

        public StoreItemViewHolder(View itemView, StoreListAdapter.StoreItemListener listener)
        {
            super(itemView);
            this.listener = listener;
            mrp = (TextView)itemView.findViewById(R.id.mrp_store_item);
            publisher = (TextView)itemView.findViewById(R.id.store_item_publisher);
            discount = (TextView)itemView.findViewById(R.id.discount_store_item);
            priceButton = (Button)itemView.findViewById(R.id.price_store_item);
            thumbnailTitle = (TextView)itemView.findViewById(R.id.thumbnail_title);
            title = (TextView)itemView.findViewById(R.id.store_item_title);
            packageLabel = (TextView) itemView.findViewById(R.id.package_label);
            thumbnailPublisher = (TextView)itemView.findViewById(R.id.thumbnail_publisher);
            thumbnail = (ImageView)itemView.findViewById(R.id.img_store_item);
            // Not kept as a field; it is wired once below and may be absent from some layouts,
            // hence the null check.
            ImageView menuButton = (ImageView)itemView.findViewById(R.id.store_item_overflow_menu);
            userCountContainer = (LinearLayout) itemView.findViewById(R.id.user_count_container);
            ratingsContainer= (LinearLayout)itemView.findViewById(R.id.ratings_container);
            ratingBar = (RatingBar)itemView.findViewById(R.id.avg_rating_bar);
            ratingLabel = (TextView)itemView.findViewById(R.id.rating_label);

            // Taps on the thumbnail and on the whole card both call onOpen, and the price button
            // calls onBuy.
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onThumbnailClick(view);
                }
            });
            priceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPriceClick(view);
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClick(view);
                }
            });

            if(menuButton!=null)
            {
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onOverflowClick(view);
                    }
                });
            }
        }

        /**
         * Clicks while the holder has no adapter position, such as after its item is removed, are
         * ignored, so the listener never indexes a stale position.
         */
        private void onThumbnailClick(View view)
        {
            if (getAdapterPosition() != RecyclerView.NO_POSITION) listener.onOpen(getAdapterPosition());
        }

        private void onPriceClick(View view)
        {
            if (getAdapterPosition() != RecyclerView.NO_POSITION) listener.onBuy(getAdapterPosition());
        }

        private void onItemClick(View view)
        {
            if (getAdapterPosition() != RecyclerView.NO_POSITION) listener.onOpen(getAdapterPosition());
        }

        private void onOverflowClick(View view)
        {
            if (getAdapterPosition() != RecyclerView.NO_POSITION) listener.onMenu(getAdapterPosition(),view);
        }
    }

    /**
     * Callbacks receive adapter positions, which the implementation uses as indexes into items.
     */
    public interface StoreItemListener
    {
        void onOpen(int position);

        void onBuy(int position);

        void onMenu(int position,View v);
    }

}
