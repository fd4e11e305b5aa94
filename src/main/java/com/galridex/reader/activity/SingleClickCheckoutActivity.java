package com.galridex.reader.activity;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.spbmacademy.courses.R;

import app.common.SessionUtility;

/** One-click checkout of one item ("ITEM"): what is bought and the amount payable. */
public class SingleClickCheckoutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShoppingCartOrderEntity item = (ShoppingCartOrderEntity) getIntent().getSerializableExtra("ITEM");
        ApplicationLevel app = ApplicationLevel.getInstance();
        setTitle(app.getLocalizedString(R.string.checkout, "checkout"));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText(item.getTitle());
        TextView amount = new TextView(this);
        amount.setText(app.getLocalizedFormat(R.string.amount_payable, "amount_payable",
                SessionUtility.getInstance(this).getCurrencySymbol(), item.getSubTotal()));
        layout.addView(title);
        layout.addView(amount);
        setContentView(layout);
    }
}
