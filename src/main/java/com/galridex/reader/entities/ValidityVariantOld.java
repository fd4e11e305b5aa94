package com.galridex.reader.entities;

import org.json.JSONObject;

import java.io.Serializable;

/** A pricing plan of a product variant: its price, validity label and plan type (ONE_TIME, RECURRING...). */
public class ValidityVariantOld implements Serializable {
    private final String id, label, price, mrp, discount, pricingPlanType, recurPeriod, priceWithoutTax;
    private final boolean freeTrial;
    private final int trialDays, totalPayments;
    private final String oneTimePrice;
    private final String setupFee;

    public ValidityVariantOld(JSONObject json, String itemPrice, String itemMrp) {
        id = json.optString("_id");
        label = json.optString("label");
        price = json.optString("price", itemPrice);
        mrp = json.optString("mrp", itemMrp);
        discount = json.optString("discount", "0");
        pricingPlanType = json.optString("pricingPlanType", "ONE_TIME");
        recurPeriod = json.optString("recurPeriod");
        priceWithoutTax = json.has("priceWithoutTax") ? json.optString("priceWithoutTax") : null;
        freeTrial = json.optBoolean("freeTrial");
        trialDays = json.optInt("trialDays");
        totalPayments = json.optInt("totalPayments");
        oneTimePrice = json.optString("oneTimePrice", price);
        setupFee = json.has("setupFee") ? json.optString("setupFee") : null;
    }

    public String getId() { return id; }
    public String getLabel() { return label; }
    public String getPrice() { return price; }
    public String getMrp() { return mrp; }
    public String getDiscount() { return discount; }
    public String getPricingPlanType() { return pricingPlanType; }
    public String getRecurPeriod() { return recurPeriod; }
    public String getPriceWithoutTax() { return priceWithoutTax; }
    public boolean isFreeTrial() { return freeTrial; }
    public int getTrialDays() { return trialDays; }
    /** An instalment plan's number of payments and its price paid at once. */
    public int getTotalPayments() { return totalPayments; }
    public String getOneTimePrice() { return oneTimePrice; }
    public String getSetupFee() { return setupFee; }
}
