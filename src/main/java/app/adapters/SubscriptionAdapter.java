/*
 * Shows a list of subscriptions in a RecyclerView, each row with title, dates, plan, a status
 * badge and a cover image loaded through Glide. The adapter reads the caller's list directly, so
 * clearItems empties that same list. Binding the last row can ask the listener to load another
 * page, guarded by a static flag shared across all instances. Tapping a row's stop icon opens a
 * popup whose single action depends on the subscription's status, and the chosen code is either
 * handled here for membership renewal or passed to the listener.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.SubscriptionEntity;
import com.spbmacademy.courses.R;

import app.common.SessionUtility;
import app.fragments.MembershipPlanSheet;
import imageloading.ImageLoadOptions;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class SubscriptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final AppCompatActivity activity;
    private final SubscriptionListener listener;
    private final ArrayList<SubscriptionEntity> subscriptions;
    private final ApplicationLevel appLevel;

    /**
     * Public and static, so one pending load request blocks further requests from every adapter
     * instance; this class only sets it to true and never back to false.
     */
    public static boolean loadRequested = false;

    /**
     * Tied to the activity's lifecycle through Glide.with and used for every row's cover.
     */
    private RequestManager requestManager;


    public SubscriptionAdapter(AppCompatActivity activity, SubscriptionListener listener, ArrayList<SubscriptionEntity> subscriptions) {
        this.activity = activity;
        this.listener = listener;
        this.subscriptions = subscriptions;
        appLevel = ApplicationLevel.getInstance();
        requestManager = Glide.with(activity);
    }

    /**
     * An empty list never matches, since size minus one is -1 and positions start at 0.
     */
    private boolean isLastItem(int position) {
        return subscriptions.size() - 1 == position;
    }

    /**
     * Requests more only when the list already holds at least page size plus 12 items; with a page
     * size of 20, a list of 31 returns early and a list of 32 sets the flag and calls
     * setLoading(true).
     */
    private void loadMoreIfNeeded() {
        if (subscriptions.size() < listener.getPageSize() + 12) {
           return;
        }
        loadRequested = true;
        listener.setLoading(true);
    }

    /**
     * Clears the list passed to the constructor, so the caller's own list is emptied too.
     */
    public void clearItems() {
        subscriptions.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return subscriptions.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SubscriptionViewHolder h = (SubscriptionViewHolder) holder;
        h.bind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscription_item, parent, false);
        return new SubscriptionAdapter.SubscriptionViewHolder(v);

    }

    /**
     * Callbacks to the owning screen: action codes from the popup, the page size used in the load
     * threshold, and the loading switch.
     */
    public interface SubscriptionListener {

        void onSubscriptionAction(SubscriptionEntity subscriptionEntity, String action);

        int getPageSize();

        void setLoading(boolean isLoading);

    }

    private class SubscriptionViewHolder extends RecyclerView.ViewHolder {

        private final AppCompatTextView titleView;
        private final AppCompatTextView startDateView;
        private final AppCompatTextView nextBillingView;
        private final AppCompatTextView planView;

        private final AppCompatTextView statusView;
        private final AppCompatImageView stopIcon;

        private final AppCompatImageView coverView;

        public SubscriptionViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.course_title);
            startDateView = itemView.findViewById(R.id.subscription_start_date);
            nextBillingView = itemView.findViewById(R.id.next_billing_date);
            planView = itemView.findViewById(R.id.subscription_plan);
            statusView = itemView.findViewById(R.id.status);
            stopIcon = itemView.findViewById(R.id.stop_subscription_icon);
            coverView = itemView.findViewById(R.id.cover);
        }

        /**
         * Returns false for every item, so the click is reported as not consumed. Renew is handled
         * only for memv1 subscriptions and opens the membership plan sheet only when the session
         * enables membership plans; renew on any other subscription does nothing, while every
         * other code, including the empty one, goes to the listener.
         */
        private boolean onMenuItemSelected(String x, SubscriptionEntity subscriptionEntity, MenuItem menuItem) {
            // "1" is the renew action
            if (x.equalsIgnoreCase("1")) {
                if (subscriptionEntity.isMemv1()) {
                    if (SessionUtility.getInstance(appLevel).isMembershipPlanEnabled()) {
                        MembershipPlanSheet bottomSheet = MembershipPlanSheet.Companion.create("home_screen", null);
                        bottomSheet.show(activity.getSupportFragmentManager(), bottomSheet.getTag());
                    }
                }
            } else {
                listener.onSubscriptionAction(subscriptionEntity, x);
            }
            return false;
        }

        /**
         * The menu holds one action item whose title and code follow the status, compared
         * case-insensitively: Running gives cancel, Stopped renew and Schedule for cancellation
         * revoke, with membership wording for memv1 entries and subscription wording for the rest;
         * any other status leaves the inflated title and the empty code.
         */
        private void showActionMenu(SubscriptionEntity subscriptionEntity, View anchorView) {
            // Action codes: "0" cancel, "1" renew, "2" revoke cancellation, "" none
            String x = "";
            PopupMenu popupMenu = new PopupMenu(activity, anchorView);
            popupMenu.getMenuInflater().inflate(R.menu.my_subscription_menu, popupMenu.getMenu());
            MenuItem actionSubscription = popupMenu.getMenu().findItem(R.id.action_subscription);

            if (subscriptionEntity.isMemv1()) {
                if (subscriptionEntity.getStatus().equalsIgnoreCase("Running")) {
                    actionSubscription.setTitle(appLevel.getLocalizedString(R.string.cancel_membership, "cancel_membership"));
                    x = "0";
                } else if (subscriptionEntity.getStatus().equalsIgnoreCase("Stopped")) {
                    actionSubscription.setTitle(appLevel.getLocalizedString(R.string.renew_membership, "renew_membership"));
                    x = "1";
                } else if (subscriptionEntity.getStatus().equalsIgnoreCase("Schedule for cancellation")) {
                    actionSubscription.setTitle(appLevel.getLocalizedString(R.string.revoke_cancellation, "revoke_cancellation"));
                    x = "2";
                }
            } else {
                if (subscriptionEntity.getStatus().equalsIgnoreCase("Running")) {
                    actionSubscription.setTitle(appLevel.getLocalizedString(R.string.cancel_subscription, "cancel_subscription"));
                    x = "0";
                } else if (subscriptionEntity.getStatus().equalsIgnoreCase("Stopped")) {
                    actionSubscription.setTitle(appLevel.getLocalizedString(R.string.renew_subscription, "renew_subscription"));
                    x = "1";
                } else if (subscriptionEntity.getStatus().equalsIgnoreCase("Schedule for cancellation")) {
                    actionSubscription.setTitle(appLevel.getLocalizedString(R.string.revoke_cancellation, "revoke_cancellation"));
                    x = "2";
                }
            }

            // Copied into an effectively final local so the lambda can capture it.
            String finalX = x;
            popupMenu.setOnMenuItemClickListener(item -> onMenuItemSelected(finalX, subscriptionEntity, item));

            // Force the popup to show menu icons
            try {
                // Searches PopupMenu's declared fields for one named "d" and calls
                // setForceShowIcon(true) on its value by reflection; any exception is swallowed,
                // so the menu still shows, just without forced icons.
                Field[] fields = PopupMenu.class.getDeclaredFields();
                for (Field field : fields) {
                    if ("d".equals(field.getName())) {
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(popupMenu);
                        Class<?> classPopupHelper = Class.forName(menuPopupHelper
                                .getClass().getName());
                        Method setForceIcons = classPopupHelper.getDeclaredMethod(
                                "setForceShowIcon", Boolean.TYPE);
                        setForceIcons.invoke(menuPopupHelper, true);
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
            popupMenu.show();
        }

        public void bind(int position) {

            // Checked before anything else in bind, so the load request fires as soon as the last
            // row binds, and only while no request is pending.
            if (isLastItem(position) && !loadRequested)
                loadMoreIfNeeded();

            SubscriptionEntity subscriptionEntity = subscriptions.get(position);
            titleView.setText(subscriptionEntity.getTitle());
            startDateView.setText(subscriptionEntity.getDate());
            planView.setText(appLevel.getLocalizedFormat(R.string.plan, "plan", subscriptionEntity.getPlan()));
            nextBillingView.setText(appLevel.getLocalizedFormat(R.string.next_billin_date, "next_billin_date", subscriptionEntity.getNextBillingDate()));


            // Running maps to an active green badge, Schedule for cancellation to a gray one, and
            // every other status, Stopped included, to the inactive badge.
            if (subscriptionEntity.getStatus().equalsIgnoreCase("Running")) {
                statusView.setText(appLevel.getLocalizedString(R.string.active, "active"));
                statusView.setBackgroundResource(R.drawable.bg_rounded_end_light_green);
            } else if (subscriptionEntity.getStatus().equalsIgnoreCase("Schedule for cancellation")) {
                statusView.setText(appLevel.getLocalizedString(R.string.schedule_for_cancellation, "schedule_for_cancellation"));
                statusView.setBackgroundResource(R.drawable.bg_rounded_end_gray);
            } else {
                statusView.setText(appLevel.getLocalizedString(R.string.inactive, "inactive"));
                statusView.setBackgroundResource(R.drawable.bg_expired);
            }

            // The membership cover placeholder shows until the thumbnail loads.
            requestManager.load(subscriptionEntity.getThumbnailUrl())
                    .placeholder(R.drawable.membership_cover)
                    .transition(ImageLoadOptions.standard())
                    .into(coverView);

            // Set again on every bind so a recycled holder opens the menu for the entity now at
            // this position.
            stopIcon.setOnClickListener(v -> showActionMenu(subscriptionEntity, v));

        }
    }
}
