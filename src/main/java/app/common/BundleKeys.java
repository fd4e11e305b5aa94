/*
 * Holds the string keys used to put and read values in Android bundles and intents, so a sender
 * and a receiver agree as long as both take the key from here. The class is a singleton: the
 * constructor is private, and callers reach the private keys through instance getters on INSTANCE.
 * searchQuery, isFromSearch and position are public constants read directly. Changing a key's text
 * reaches only code that reads it through this class; any code that spells the literal itself
 * would stop matching.
 */
package app.common;

public final class BundleKeys {

    /**
     * Sole instance; the getters are instance methods, so callers write
     * BundleKeys.INSTANCE.getCourseId() and similar.
     */
    public static final BundleKeys INSTANCE = new BundleKeys();

    private static final String storeOffersItem = "store_offers_item";
    private static final String storeHomeEntity = "store_home_entity";
    private static final String packageViewAll = "package_view_all";
    private static final String eventsObject = "events_object";
    private static final String storeCategoryEntity = "store_category_entity";
    private static final String subscriptionDetails = "subscription_details";
    /**
     * Unlike most keys here, recurPeriod, courseId and packageId are camelCase and the three
     * public keys are upper case, so a literal used elsewhere must match this exact spelling.
     */
    private static final String recurPeriod = "recurPeriod";
    private static final String currencyCode = "currency_code";
    private static final String membershipId = "membership_id";
    private static final String isMembership = "is_membership";
    private static final String source = "source";
    private static final String variants = "variants";
    private static final String showCaption = "show_caption";
    private static final String showQuality = "show_quality";
    private static final String isMembershipNotification = "is_membership_notification";
    private static final String courseId = "courseId";
    private static final String packageId = "packageId";
    private static final String itemPurchasedType = "item_purchased_type";
    private static final String finalPrice = "final_price";
    private static final String amountSaved = "amount_saved";
    private static final String walletCoinsApplied = "wallet_coins_applied";
    private static final String promoCodeApplied = "promo_code_applied";
    private static final String planType = "plan_type";
    private static final String testimonialItem = "testimonial_item";
    private static final String hostItem = "host_item";
    private static final String filtersList = "filters_list";
    /**
     * Public static, unlike the keys above, so these three are read as BundleKeys.searchQuery and
     * so on without going through INSTANCE.
     */
    public static final String searchQuery = "SEARCH_QUERY";
    public static final String isFromSearch = "IS_FROM_SEARCH";
    public static final String position = "POSITION";

    /**
     * Private so that INSTANCE stays the only object of this class.
     */
    private BundleKeys() {
    }

    /**
     * Every getter below returns its constant with no other work, so the key text is fixed at
     * compile time.
     */
    public final String getAmountSaved() {
        return amountSaved;
    }

    public final String getCourseId() {
        return courseId;
    }

    public final String getCurrencyCode() {
        return currencyCode;
    }

    public final String getEventsObject() {
        return eventsObject;
    }

    public final String getFiltersList() {
        return filtersList;
    }

    public final String getFinalPrice() {
        return finalPrice;
    }

    public final String getHostItem() {
        return hostItem;
    }

    public final String getIsMembership() {
        return isMembership;
    }

    public final String getIsMembershipNotification() {
        return isMembershipNotification;
    }

    public final String getItemPurchasedType() {
        return itemPurchasedType;
    }

    public final String getMembershipId() {
        return membershipId;
    }

    public final String getPackageId() {
        return packageId;
    }

    public final String getPackageViewAll() {
        return packageViewAll;
    }

    public final String getPlanType() {
        return planType;
    }

    public final String getPromoCodeApplied() {
        return promoCodeApplied;
    }

    public final String getRecurPeriod() {
        return recurPeriod;
    }

    public final String getShowCaption() {
        return showCaption;
    }

    public final String getShowQuality() {
        return showQuality;
    }

    public final String getSource() {
        return source;
    }

    public final String getStoreCategoryEntity() {
        return storeCategoryEntity;
    }

    public final String getStoreHomeEntity() {
        return storeHomeEntity;
    }

    public final String getStoreOffersItem() {
        return storeOffersItem;
    }

    public final String getSubscriptionDetails() {
        return subscriptionDetails;
    }

    public final String getTestimonialItem() {
        return testimonialItem;
    }

    public final String getWalletCoinsApplied() {
        return walletCoinsApplied;
    }

}
