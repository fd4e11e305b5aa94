package com.galridex.reader.entities;

import java.io.Serializable;

/** One item of an order (the cart's rows, the "ITEM" of checkout): what is bought and at what price. */
public class ShoppingCartOrderEntity implements Serializable {
    private String itemJsonObject, discount, itemName, mrp, priceWithoutTax, subTotal, itemId, itemType, courseType,
            thumbnailUrl, publisher, title, category, recurPeriod, pricingPlanType;
    private boolean actionPartPayment, hasPhysicalGoods, freeTrial, recurringCheckoutV2;
    private int totalPayments, trialDays;
    private String setupFee;

    public String getItemId() { return itemId; }
    public String getTitle() { return title; }
    public String getSubTotal() { return subTotal; }
    public String getMrp() { return mrp; }
    public String getItemType() { return itemType; }
    public boolean isRecurringCheckoutV2() { return recurringCheckoutV2; }
    public String getItemJsonObject() { return itemJsonObject; }
    public String getItemName() { return itemName; }
    public String getPriceWithoutTax() { return priceWithoutTax; }
    public String getCourseType() { return courseType; }
    public String getThumbnailUrl() { return thumbnailUrl; }
    public String getCategory() { return category; }
    public String getDiscount() { return discount; }
    public String getPublisher() { return publisher; }
    public String getRecurPeriod() { return recurPeriod; }
    public String getPricingPlanType() { return pricingPlanType; }
    public boolean isActionPartPayment() { return actionPartPayment; }
    public boolean isFreeTrial() { return freeTrial; }
    public int getTrialDays() { return trialDays; }
    public int getTotalPayments() { return totalPayments; }
    public String getSetupFee() { return setupFee; }

    public void setItemJsonObject(String itemJsonObject) { this.itemJsonObject = itemJsonObject; }
    public void setActionPartPayment(boolean actionPartPayment) { this.actionPartPayment = actionPartPayment; }
    public void setDiscount(String discount) { this.discount = discount; }
    public void setItemName(String itemName) { this.itemName = itemName; }
    public void setMrp(String mrp) { this.mrp = mrp; }
    public void setPriceWithoutTax(String priceWithoutTax) { this.priceWithoutTax = priceWithoutTax; }
    public void setSubTotal(String subTotal) { this.subTotal = subTotal; }
    public void setItemId(String itemId) { this.itemId = itemId; }
    public void setItemType(String itemType) { this.itemType = itemType; }
    public void setCourseType(String courseType) { this.courseType = courseType; }
    public void setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }
    public void setPublisher(String publisher) { this.publisher = publisher; }
    public void setTitle(String title) { this.title = title; }
    public void setCategory(String category) { this.category = category; }
    public void setHasPhysicalGoods(boolean hasPhysicalGoods) { this.hasPhysicalGoods = hasPhysicalGoods; }
    public void setTotalPayments(int totalPayments) { this.totalPayments = totalPayments; }
    public void setRecurPeriod(String recurPeriod) { this.recurPeriod = recurPeriod; }
    public void setPricingPlanType(String pricingPlanType) { this.pricingPlanType = pricingPlanType; }
    public void setFreeTrial(boolean freeTrial) { this.freeTrial = freeTrial; }
    public void setTrialDays(int trialDays) { this.trialDays = trialDays; }
    public void setSetupFee(String setupFee) { this.setupFee = setupFee; }
    public void setRecurringCheckoutV2(boolean recurringCheckoutV2) { this.recurringCheckoutV2 = recurringCheckoutV2; }
}
