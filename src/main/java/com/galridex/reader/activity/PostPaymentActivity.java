package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.home.livesessions.LiveSessionsLandingPageActivity;
import com.galridex.reader.home.livesessions.LiveSessionsPostPaymentActivity;
import com.spbmacademy.courses.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.SessionUtility;

/**
 * The outcome of a gateway payment (RESPONSE "success" or "failure", MESSAGE, ORDER_ID): a paid
 * course or membership goes on to its order-success screen (USER_JSON: a guest's account), a paid
 * live session to its page; an unpaid one goes back to where the purchase began.
 */
public class PostPaymentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_payment);
        ApplicationLevel app = ApplicationLevel.getInstance();
        boolean paid = "success".equals(getIntent().getStringExtra("RESPONSE"));
        // a paid course or membership: the order-success screen, the single-click checkout's for a guest's one-click purchase
        if (paid && !getIntent().getBooleanExtra("is_live_session", false)) {
            boolean singleClick = !SessionUtility.getInstance(this).getBoolean("checkoutV2", false) && getIntent().hasExtra("USER_JSON");
            startActivity(new Intent(this, singleClick ? SingleClickPostPaymentActivity.class : CheckoutV2PostPaymentActivity.class)
                    .putExtras(getIntent()));
            finish();
            return;
        }
        ((TextView) findViewById(R.id.payment_status)).setText(paid ? app.getLocalizedString(R.string.payment_successful, "payment_successful")
                : app.getLocalizedString(R.string.payment_failed, "payment_failed"));
        ((TextView) findViewById(R.id.payment_message)).setText(getIntent().getStringExtra("MESSAGE"));
        ((TextView) findViewById(R.id.payment_order_id)).setText(app.getLocalizedFormat(R.string.order_id, "order_id",
                getIntent().getStringExtra("ORDER_ID")));
        TextView button = findViewById(R.id.payment_continue);
        button.setText(paid ? app.getLocalizedString(R.string.view_my_courses, "view_my_courses")
                : app.getLocalizedString(R.string.close, "close"));
        button.setOnClickListener(v -> {
            if (paid && getIntent().getBooleanExtra("is_live_session", false))
                startActivity(liveSessionIntent());
            else if (paid)
                startActivity(new Intent(this, HomeActivity.class).putExtra("GO_TO_TAB", "LIBRARY")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        });
    }

    /** A paid live session: its landing page with the order sheet, or for a guest the login choice. */
    private Intent liveSessionIntent() {
        Intent intent = new Intent(this, SessionUtility.getInstance(this).isLoggedIn() ? LiveSessionsLandingPageActivity.class
                : LiveSessionsPostPaymentActivity.class);
        intent.putExtra("ITEM_ID", getIntent().getStringExtra("ITEM_ID"));
        intent.putExtra("ORDER_ID", getIntent().getStringExtra("ORDER_ID"));
        intent.putExtra("show_bottom_sheet", true);
        try {
            intent.putExtra("USER_JSON", new JSONObject().put("userName", getIntent().getStringExtra("NAME"))
                    .put("email", getIntent().getStringExtra("EMAIL_ID")).toString());
        } catch (JSONException ignored) {
        }
        return intent;
    }
}
