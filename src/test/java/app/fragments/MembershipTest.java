package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galridex.reader.entities.Subscription;
import com.galridex.reader.home.activities.HomeActivity;
import com.spbmacademy.courses.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.common.SessionUtility;
import backend.StubBackend;
import support.AppTest;

/** Membership: the renewal banner of the Store tab and the plans sheet with its checkout. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h5000dp")
public class MembershipTest {

    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppTest.backend();
    }

    @After
    public void restoreSettings() {
        backend.settings("org-1").remove("paymentGateway");
    }

    private Intent home;

    /** Home for a member whose monthly plan renews in days (negative: renewed that many days ago, unpaid). */
    private HomeActivity memberHome(int days) throws Exception {
        if (home == null)
            home = AppTest.logInToHome("asha@courses.example", "secret123");
        SessionUtility session = SessionUtility.getInstance(RuntimeEnvironment.getApplication());
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days)));
        JSONObject membership = new JSONObject().put("planType", "monthly").put("nextBillingDate", date)
                .put("membershipSubscriptionStatus", "active");
        session.saveUserJson(new JSONObject(session.getString("user_json"))
                .put("paymentDetails", new JSONObject().put("membership", membership)).toString());
        return Robolectric.buildActivity(HomeActivity.class, home).setup().get();
    }

    private String banner(HomeActivity home) {
        if (home.findViewById(R.id.membership_banner).getVisibility() != View.VISIBLE)
            return null;
        return ((TextView) home.findViewById(R.id.tv_membership_message)).getText().toString();
    }

    @Test
    public void bannerWarnsOfTheRenewalAndRenewOpensThePlans() throws Exception {
        HomeActivity home = memberHome(4);
        assertEquals("Your membership expires in 3 days.", banner(home));
        home.findViewById(R.id.btn_renew).performClick();
        AppTest.waitUntil(() -> home.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MembershipPlanSheet));
        MembershipPlanSheet sheet = (MembershipPlanSheet) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MembershipPlanSheet).findFirst().get();
        assertEquals("monthly", sheet.getArguments().getString("recurPeriod"));
    }

    @Test
    public void bannerShowsExpiryOnlyWithinAWeekOfTheDate() throws Exception {
        assertEquals("Your membership has expired.", banner(memberHome(-1)));
        assertNull(banner(memberHome(30)));
    }

    @Test
    public void plansShowMonthlyPricesAndThePickedPlanGoesToCheckout() throws Exception {
        Intent intent = AppTest.logInToHome("asha@courses.example", "secret123");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        AppTest.tap(home, "Academy Plus");
        AppTest.waitUntil(() -> sheetView(home) != null && AppTest.visibleTexts(home).size() > 0
                && AppTest.findText(sheetView(home), "₹400 ") != null);
        View sheet = sheetView(home);
        for (String shown : Arrays.asList("Choose a membership plan", "Every course of the academy", "Recommended",
                "20% off", "₹500", "Billed yearly: ₹4800.0", "₹416.67 ", "16% off", "₹600.0", "Billed monthly"))
            assertTrue(shown, AppTest.findText(sheet, shown) != null);
        sheet.findViewById(R.id.annual_card).performClick();
        Intent checkout = shadowOf(home).getNextStartedActivity();
        assertEquals("com.galridex.reader.activity.OrderDetailsActivity", checkout.getComponent().getClassName());
        assertEquals("membership-plus", checkout.getStringExtra("membership_id"));
        assertEquals("yearly", ((Subscription) checkout.getParcelableExtra("subscription_details")).getSubscriptionRecurPeriod());
    }

    @Test
    @Config(qualifiers = "w1000dp-h5000dp-xlarge")
    public void anOfferOfTheMembershipOpensThePlans() throws Exception {
        Intent intent = AppTest.logInToHome("asha@courses.example", "secret123");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        AppTest.waitUntil(() -> home.findViewById(R.id.offer_image) != null);
        home.findViewById(R.id.offer_image).performClick();
        AppTest.waitUntil(() -> sheetView(home) != null);
        assertEquals("store_image_slider", home.getSupportFragmentManager().findFragmentByTag("membership_sheet_tag").getArguments().getString("source"));
    }

    @Test
    public void aCashfreeGatewayCannotSellMemberships() throws Exception {
        backend.settings("org-1").addProperty("paymentGateway", "cashfree");
        Intent intent = AppTest.logInToHome("asha@courses.example", "secret123");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        AppTest.tap(home, "Academy Plus");
        AppTest.waitUntil(() -> sheetView(home) != null && AppTest.findText(sheetView(home), "₹600.0") != null);
        sheetView(home).findViewById(R.id.monthly_card).performClick();
        assertEquals("Memberships cannot be bought with this payment method.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    private static View sheetView(HomeActivity home) {
        return home.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MembershipPlanSheet)
                .map(f -> f.getView()).filter(v -> v != null).findFirst().orElse(null);
    }
}
