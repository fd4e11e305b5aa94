package com.galridex.reader.entities;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A product variant of a store item ("variants" entry: _id, productType, validityVariants). */
public class ProductVariantOld implements Serializable {
    private final String id;
    private final String productType;
    private final List<ValidityVariantOld> validityVariants = new ArrayList<>();
    private boolean selected;

    /** A variant without validity variants of its own sells at the item's price for its validity label. */
    public ProductVariantOld(JSONObject json, String price, String mrp) {
        id = json.optString("_id");
        productType = json.optString("productType", "course");
        JSONArray plans = json.optJSONArray("validityVariants");
        if (plans == null)
            plans = new JSONArray().put(new JSONObject(java.util.Collections.singletonMap("label", json.optString("validity"))));
        for (int i = 0; i < plans.length(); i++)
            validityVariants.add(new ValidityVariantOld(plans.optJSONObject(i), price, mrp));
    }

    public String getId() { return id; }
    public String getProductType() { return productType; }
    public List<ValidityVariantOld> getValidityVariants() { return validityVariants; }
    /** The plan picker's choice. */
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
