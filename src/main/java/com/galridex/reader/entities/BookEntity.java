package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A store item (e-book, course, ...) as listed by the server; passed between screens as an extra.
 */
public class BookEntity implements Serializable {

    public String bookId = "";
    private String bookIdExist = "";
    private String title = "";
    private String bookType = "";
    private String webUrlId = "";
    private String productType = "";
    private String author = "";
    private String publisher = "";
    private String thumbnailUrl = "";
    private String price = "";
    private String mrp = "";
    private String discount;
    private String priceWithoutTax;
    private String priceEndingLabel = "";
    private String courseType = "";
    private String validityType = "";
    private String sampleSectionJsonArray = "";
    private String courseTocItemsJsonArray = "";
    private int userCount;
    private int totalRatings;
    private String rating = "0";
    private int coursesCountPackage;
    private int courseProgress;
    private int liveClassCount;
    private int liveTestCount;
    private boolean freeTrialAvailableForHome;
    private boolean availableForMembership;
    private boolean allowReview;
    private boolean productVariant;
    private boolean sample;
    private boolean availableOnAndroid = true;
    private boolean expired;
    private boolean availableForMarket;
    private boolean allowOffLine;
    private String subject = "";
    private String createdDate = "";
    private String instalmentPlanId = "";
    private String donloadStatus = "download";
    private long instalmentValidTill;
    private boolean showValidity;
    private boolean certificate;
    private java.util.List<ProductVariantOld> productVariants = new java.util.ArrayList<>();
    private String category = "";
    private String bookJsonObject = "{}";
    private int discussionCount;
    private String totalQuestionCount = "";
    private boolean hidePackageRibbon;
    private boolean singleClickCheckout;
    private boolean hasPricingPlanV2;
    private boolean pricingPlanAdded = true;
    private boolean actionPartPayment;
    private boolean hasPhysicalGoods;
    private boolean freeTrial;
    private int trialDays;
    private String setupFee;
    private int totalPayments;
    private String recurPeriod = "";
    private String pricingPlanType = "";
    private boolean recurringCheckoutV2;
    private java.util.List<com.galridex.reader.models.CoursePackageItem> coursesPackage = new java.util.ArrayList<>();

    /**
     * A course or package as the store lists it (subFilters "data", content/users/courses): the
     * fields above under the names the server gives them; absent ones keep their defaults.
     */
    public static BookEntity fromCourse(org.json.JSONObject json) {
        BookEntity b = new BookEntity();
        b.bookId = json.optString("_id");
        b.title = json.optString("title");
        b.webUrlId = json.optString("webUrlId", b.bookId);
        b.productType = "courses";
        b.publisher = json.optString("publisher");
        b.thumbnailUrl = json.optString("thumbnailUrl");
        b.price = json.optString("price");
        b.mrp = json.optString("mrp");
        b.discount = json.optString("discount", "0");
        b.priceWithoutTax = json.has("priceWithoutTax") ? json.optString("priceWithoutTax") : null;
        b.priceEndingLabel = json.optString("priceEndingLabel");
        b.courseType = json.optString("courseType", "course");
        b.validityType = json.optString("validityType");
        b.sampleSectionJsonArray = json.optString("sampleSections");
        b.courseTocItemsJsonArray = json.optString("tocItems");
        b.userCount = json.optInt("userCount");
        b.totalRatings = json.optInt("totalRatings");
        b.rating = json.optString("rating", "0");
        b.courseProgress = json.optInt("progress");
        b.liveClassCount = json.optInt("liveClassCount");
        b.liveTestCount = json.optInt("liveTestCount");
        b.freeTrialAvailableForHome = json.optBoolean("freeTrialAvailable");
        b.availableForMembership = json.optBoolean("availableForMembership");
        b.allowReview = json.optBoolean("allowReview");
        b.sample = json.optBoolean("isSample");
        b.availableOnAndroid = json.optBoolean("availableOnAndroid", true);
        b.expired = json.optBoolean("expired");
        b.availableForMarket = json.optBoolean("availableForMarket");
        b.allowOffLine = json.optBoolean("allowOffline");
        org.json.JSONArray variants = json.optJSONArray("variants");
        for (int i = 0; variants != null && i < variants.length(); i++)
            b.productVariants.add(new ProductVariantOld(variants.optJSONObject(i), b.price, b.mrp));
        b.productVariant = b.productVariants.size() > 1;
        org.json.JSONArray courses = json.optJSONArray("courses");
        for (int i = 0; courses != null && i < courses.length(); i++) {
            org.json.JSONObject c = courses.optJSONObject(i);
            b.coursesPackage.add(new com.galridex.reader.models.CoursePackageItem(c.optString("id"),
                    c.optString("title"), c.optString("version"), c.optString("defaultCover")));
        }
        b.coursesCountPackage = b.coursesPackage.size();
        // the library's fields: validity text (subject), certificate, instalment due date
        b.subject = json.optString("validity");
        b.showValidity = !b.subject.isEmpty();
        b.certificate = json.optBoolean("certificate");
        b.createdDate = json.optString("createdAt");
        b.instalmentPlanId = json.optString("instalmentPlanId");
        b.instalmentValidTill = json.optLong("instalmentValidTill");
        org.json.JSONArray categories = json.optJSONArray("categories");
        b.category = categories != null ? categories.optString(0) : "";
        b.bookJsonObject = json.toString();
        b.discussionCount = json.optInt("discussionCount");
        b.totalQuestionCount = json.optString("totalQuestionCount");
        b.hidePackageRibbon = json.optBoolean("hidePackageRibbon");
        b.singleClickCheckout = json.optBoolean("singleClickCheckout");
        b.hasPricingPlanV2 = json.optBoolean("hasPricingPlanV2");
        b.pricingPlanAdded = json.optBoolean("pricingPlanAdded", true);
        b.hasPhysicalGoods = json.optBoolean("hasPhysicalGoods");
        if (!b.productVariants.isEmpty() && !b.productVariants.get(0).getValidityVariants().isEmpty()) {
            ValidityVariantOld plan = b.productVariants.get(0).getValidityVariants().get(0);
            b.pricingPlanType = plan.getPricingPlanType();
            b.recurPeriod = plan.getRecurPeriod();
            b.recurringCheckoutV2 = "RECURRING".equals(b.pricingPlanType);
            b.freeTrial = plan.isFreeTrial();
            b.trialDays = plan.getTrialDays();
            b.setupFee = plan.getSetupFee();
            b.totalPayments = plan.getTotalPayments();
        }
        return b;
    }

    public String getSubject() { return subject; }
    public String getCreatedDate() { return createdDate; }
    public String getInstalmentPlanId() { return instalmentPlanId; }
    public long getInstalmentValidTill() { return instalmentValidTill; }
    public boolean isShowValidity() { return showValidity; }
    public boolean isCertificate() { return certificate; }
    public String getDonloadStatus() { return donloadStatus; }
    public void setDonloadStatus(String donloadStatus) { this.donloadStatus = donloadStatus; }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    /** The id of the book's content, used by the readers (BOOK_ID_EXIST). */
    public String getBookIdExist() {
        return bookIdExist;
    }

    public void setBookIdExist(String bookIdExist) {
        this.bookIdExist = bookIdExist;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** "fixed", "pdf" or "reflow". */
    public String getBookType() {
        return bookType;
    }

    public void setBookType(String bookType) {
        this.bookType = bookType;
    }

    /** The item's id in the website's addresses (BOOK_WEB_URL). */
    public String getWebUrlId() {
        return webUrlId;
    }

    public void setWebUrlId(String webUrlId) {
        this.webUrlId = webUrlId;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getMrp() {
        return mrp;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    public String getDiscount() { return discount; }
    public void setDiscount(String discount) { this.discount = discount; }
    public String getPriceWithoutTax() { return priceWithoutTax; }
    public void setPriceWithoutTax(String priceWithoutTax) { this.priceWithoutTax = priceWithoutTax; }
    public String getPriceEndingLabel() { return priceEndingLabel; }
    public String getCourseType() { return courseType; }
    public String getValidityType() { return validityType; }
    public String getSampleSectionJsonArray() { return sampleSectionJsonArray; }
    public String getCourseTocItemsJsonArray() { return courseTocItemsJsonArray; }
    public int getUserCount() { return userCount; }
    public int getTotalRatings() { return totalRatings; }
    public String getRating() { return rating; }
    public int getCoursesCountPackage() { return coursesCountPackage; }
    public int getCourseProgress() { return courseProgress; }
    public int getLiveClassCount() { return liveClassCount; }
    public int getLiveTestCount() { return liveTestCount; }
    public boolean isFreeTrialAvailableForHome() { return freeTrialAvailableForHome; }
    public boolean isAvailableForMembership() { return availableForMembership; }
    public boolean isAllowReview() { return allowReview; }
    public boolean isProductVariant() { return productVariant; }
    public boolean isSample() { return sample; }
    public boolean isAvailableOnAndroid() { return availableOnAndroid; }
    public boolean isExpired() { return expired; }
    public boolean isAvailableForMarket() { return availableForMarket; }
    public boolean isAllowOffLine() { return allowOffLine; }
    public java.util.List<ProductVariantOld> getProductVariants() { return productVariants; }
    /** The item's first category path ("Exams/Banking"). */
    public String getCategory() { return category; }
    /** The item as the server listed it (JSON text), sent on to checkout. */
    public String getBookJsonObject() { return bookJsonObject; }
    public void setBookJsonObject(String bookJsonObject) { this.bookJsonObject = bookJsonObject; }
    public int getDiscussionCount() { return discussionCount; }
    public String getTotalQuestionCount() { return totalQuestionCount; }
    public boolean isHidePackageRibbon() { return hidePackageRibbon; }
    public boolean isSingleClickCheckout() { return singleClickCheckout; }
    public boolean isHasPricingPlanV2() { return hasPricingPlanV2; }
    public boolean isPricingPlanAdded() { return pricingPlanAdded; }
    public boolean isActionPartPayment() { return actionPartPayment; }
    public boolean isHasPhysicalGoods() { return hasPhysicalGoods; }
    public boolean isFreeTrial() { return freeTrial; }
    public void setFreeTrial(boolean freeTrial) { this.freeTrial = freeTrial; }
    public int getTrialDays() { return trialDays; }
    public void setTrialDays(int trialDays) { this.trialDays = trialDays; }
    public String getSetupFee() { return setupFee; }
    public void setSetupFee(String setupFee) { this.setupFee = setupFee; }
    public int getTotalPayments() { return totalPayments; }
    public String getRecurPeriod() { return recurPeriod; }
    public String getPricingPlanType() { return pricingPlanType; }
    public boolean isRecurringCheckoutV2() { return recurringCheckoutV2; }
    public java.util.List<com.galridex.reader.models.CoursePackageItem> getCoursesPackage() { return coursesPackage; }
}
