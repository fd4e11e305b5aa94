package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.common.SessionUtility;

import com.spbmacademy.courses.R;

/** The buyer's billing details before a checkout: the signed-in user's name, email and phone. */
public class BillingDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.billing_details);
        SessionUtility session = SessionUtility.getInstance(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        for (String value : new String[]{session.getUserField("name"), session.getEmail(), session.getPhone()}) {
            if (value == null || value.isEmpty()) continue;
            TextView text = new TextView(this);
            text.setText(value);
            layout.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(layout);
    }

    /** Takes a code typed in the promo sheet. */
    public interface BillingPromoListener {
        void applyCoupon(String code);
    }

    /** Takes a code picked from the promo sheet's list. */
    public interface CouponApplier {
        void applyPromoCode(String code);
    }

    /** The cart's checkout takes no promo codes: a promo sheet shown over it drops them. */
    public BillingPromoListener getBillingPromoListener() {
        return null;
    }

    public CouponApplier getCouponApplier() {
        return null;
    }
}
