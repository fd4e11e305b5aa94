package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageActivity;
import com.google.gson.JsonObject;
import com.spbmacademy.courses.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import app.common.ImageLoader;
import app.common.SessionUtility;
import app.dialogs.BillingDetailsFragment;
import backend.StubBackend;
import support.AppTest;

/** The billing form (BillingDetailsActivity with BillingDetailsFragment) that a store item's Buy opens, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h5000dp")
public class BillingFormTest {

    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppTest.backend();
        backend.settings("org-1").addProperty("paymentGateway", "razorpay");
    }

    /** Logs Anita in, finds the aptitude course and taps Buy: the billing form it opens. */
    private static BillingDetailsActivity buy() throws Exception {
        AppTest.logInToHome("anita@courses.example", "campus789");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
        EditText query = search.findViewById(R.id.search_query);
        query.setText("quant");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppTest.tap(search, "Buy ₹499");
        Intent billing = shadowOf(search).getNextStartedActivity();
        return Robolectric.buildActivity(BillingDetailsActivity.class, billing).setup().get();
    }

    private static EditText withHint(View view, String hint) {
        if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint())))
            return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = withHint(((ViewGroup) view).getChildAt(i), hint);
            if (found != null)
                return found;
        }
        return null;
    }

    private static void submit(BillingDetailsActivity billing) {
        billing.findViewById(R.id.btn_submit).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theFormShowsTheOrganisationsFieldsSavesThemAndHandsTheOrderToTheGatewayUnpaid() throws Exception {
        BillingDetailsActivity billing = buy();
        List<String> texts = AppTest.visibleTexts(billing);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Your name*", "Email*", "Mobile number*", "City*", "Age",
                "Date of birth", "Stream*", "Preferred mode", "Online", "Offline", "ID proof", "Select state")));
        assertFalse("a field the organisation hides", texts.contains("Company"));
        assertEquals("Anita Nair", withHint(billing.getWindow().getDecorView(), "Enter Your name*").getText().toString());

        withHint(billing.getWindow().getDecorView(), "Enter City*").setText("Thrissur");
        ((AutoCompleteTextView) AppTest.findText(billing.getWindow().getDecorView(), "Stream*")).setText("Science", false);
        AppTest.findText(billing.getWindow().getDecorView(), "Offline").performClick();
        ((AutoCompleteTextView) billing.findViewById(R.id.suggestion_field)).setText("Kerala", false);
        submit(billing);

        Intent gateway = AppTest.nextStartedActivity();
        assertEquals(RazorPayActivity.class.getName(), gateway.getComponent().getClassName());
        assertEquals(199, gateway.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0), 0.001);
        JsonObject order = backend.checkout.order(gateway.getStringExtra("ORDER_ID"));
        assertEquals("unpaid", order.get("status").getAsString());
        assertEquals("quantaptitude", order.get("itemId").getAsString());
        assertTrue(backend.requests().contains("POST /readerapi/users/user-anita/profile"));
        JSONObject saved = new JSONObject(SessionUtility.getInstance(billing).getUserInfoJson());
        assertEquals("Thrissur", saved.getString("city"));
        assertEquals("Science", saved.getString("stream"));
        assertEquals("Offline", saved.getString("mode"));
        assertEquals("Kerala", saved.getString("gstState"));
    }

    @Test
    public void aCartOfAVideoAnEBookAndATestSeriesIsPricedByTheServerAndEndsUnpaid() throws Exception {
        AppTest.logInToHome("anita@courses.example", "campus789");
        com.galridex.reader.entities.BookEntity ssc = new com.galridex.reader.entities.BookEntity();
        ssc.setWebUrlId("ssc-test-series");
        android.app.AlertDialog cart = null;
        for (Intent page : new Intent[] {new Intent(RuntimeEnvironment.getApplication(), StoreBookDetailActivity.class).putExtra("VIDEO_WEB_URL", "loops-video"),
                new Intent(RuntimeEnvironment.getApplication(), StoreBookDetailActivity.class).putExtra("BOOK_WEB_URL", "banking-guide"),
                new Intent(RuntimeEnvironment.getApplication(), StoreAssessmentDetailActivity.class).putExtra("BOOK_Entity", ssc)}) {
            if (cart != null)
                cart.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
            Activity item = Robolectric.buildActivity(StoreBookDetailActivity.class, page).setup().get();
            AppTest.waitUntil(() -> AppTest.visibleTexts(item).contains("Add to cart"));
            item.findViewById(R.id.detail_buy).performClick();
            ShadowLooper.idleMainLooper();
            cart = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        }
        assertNotNull(AppTest.findText(cart.getWindow().getDecorView(), "SSC Reasoning Test Series  ₹299"));
        cart.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Intent gateway = complete(Robolectric.buildActivity(BillingDetailsActivity.class, AppTest.nextStartedActivity()).setup().get());
        assertEquals(647, gateway.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0), 0.001);
        assertTrue(paidUnder(RazorPayActivity.class, gateway).contains("The payment was not completed; the order is unpaid"));
    }

    @Test
    public void aGuestWhoChecksOutTheCartMaySignUpThereAndReachesTheBillingForm() throws Exception {
        AppTest.logInToHome(null, null);
        Activity item = Robolectric.buildActivity(StoreBookDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                StoreBookDetailActivity.class).putExtra("VIDEO_WEB_URL", "loops-video")).setup().get();
        AppTest.waitUntil(() -> AppTest.visibleTexts(item).contains("Add to cart"));
        item.findViewById(R.id.detail_buy).performClick();
        ShadowLooper.idleMainLooper();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        com.galridex.reader.onboarding.activities.LoginActivity login = Robolectric.buildActivity(
                com.galridex.reader.onboarding.activities.LoginActivity.class, AppTest.nextStartedActivity()).setup().get();
        AppTest.tap(login, "Sign up");
        Activity signUp = Robolectric.buildActivity(com.galridex.reader.onboarding.activities.CreateNewAccountActivity.class,
                AppTest.nextStartedActivity()).setup().get();
        ((EditText) signUp.findViewById(R.id.name_input)).setText("Devika Pillai");
        ((EditText) signUp.findViewById(R.id.email_input)).setText("devika@courses.example");
        ((EditText) signUp.findViewById(R.id.password_input)).setText("maple42");
        signUp.findViewById(R.id.submit_button).performClick();
        BillingDetailsActivity billing = Robolectric.buildActivity(BillingDetailsActivity.class, AppTest.nextStartedActivity()).setup().get();
        submit(billing);
        View mobile = (View) AppTest.findText(billing.getWindow().getDecorView(), "Mobile number*").getParent();
        assertEquals("This field is required", ((android.widget.TextView) mobile.findViewById(R.id.error_text)).getText().toString());
        ((EditText) mobile.findViewById(R.id.input)).setText("9812312345");
        Intent gateway = complete(billing);
        assertTrue(paidUnder(RazorPayActivity.class, gateway).contains("The payment was not completed; the order is unpaid"));
    }

    @Test
    public void aPayUbizStoresOrderEndsUnpaidAtPayU() throws Exception {
        backend.settings("org-1").addProperty("paymentGateway", "payubiz");
        Intent gateway = complete(buy());
        assertEquals("payubiz", backend.checkout.order(gateway.getStringExtra("ORDER_ID")).get("pg").getAsString());
        assertTrue(paidUnder(PayuActivity.class, gateway).contains("The payment was not completed; the order is unpaid"));
    }

    /** Fills the form's required fields and submits it: the gateway screen it opens. */
    private static Intent complete(BillingDetailsActivity billing) throws InterruptedException {
        withHint(billing.getWindow().getDecorView(), "Enter City*").setText("Thrissur");
        ((AutoCompleteTextView) AppTest.findText(billing.getWindow().getDecorView(), "Stream*")).setText("Science", false);
        ((AutoCompleteTextView) billing.findViewById(R.id.suggestion_field)).setText("Kerala", false);
        submit(billing);
        return AppTest.nextStartedActivity();
    }

    /** The texts of the result screen that the gateway screen opens. */
    private static List<String> paidUnder(Class<? extends Activity> screen, Intent gateway) throws InterruptedException {
        assertEquals(screen.getName(), gateway.getComponent().getClassName());
        Robolectric.buildActivity(screen, gateway).setup();
        return AppTest.visibleTexts(Robolectric.buildActivity(PostPaymentActivity.class, AppTest.nextStartedActivity()).setup().get());
    }

    @Test
    public void anEmptyRequiredFieldOrABadGstinStopsThePayment() throws Exception {
        BillingDetailsActivity billing = buy();
        ((AutoCompleteTextView) AppTest.findText(billing.getWindow().getDecorView(), "Stream*")).setText("Arts", false);
        submit(billing);
        View cityError = billing.getWindow().getDecorView().findViewWithTag("tag_city");
        assertEquals(View.VISIBLE, cityError.getVisibility());
        assertEquals(View.VISIBLE, billing.findViewById(R.id.state_warning).getVisibility());
        assertEquals(View.GONE, billing.getWindow().getDecorView().findViewWithTag("tag_stream").getVisibility());

        withHint(billing.getWindow().getDecorView(), "Enter City*").setText("Kollam");
        ((AutoCompleteTextView) billing.findViewById(R.id.suggestion_field)).setText("Kerala", false);
        billing.findViewById(R.id.cb_gst).performClick();
        ((EditText) billing.findViewById(R.id.edt_gstin)).setText("27AAPFU0939F1ZA");
        ((EditText) billing.findViewById(R.id.edt_company_name)).setText("Nair Traders");
        ((EditText) billing.findViewById(R.id.edt_company_address)).setText("MG Road, Kollam");
        int seen = backend.requests().size();
        submit(billing);
        assertEquals("Please enter a valid GSTIN", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(backend.requests().subList(seen, backend.requests().size()).contains("POST /readerapi/new/checkout/precheckout/init"));

        ((EditText) billing.findViewById(R.id.edt_gstin)).setText("27AAPFU0939F1ZV");
        submit(billing);
        assertEquals(RazorPayActivity.class.getName(), AppTest.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPickedImageIsCroppedAndUploadedForItsField() throws Exception {
        BillingDetailsActivity billing = buy();
        File photo = new File(billing.getCacheDir(), "id.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri picked = Uri.fromFile(photo);
        billing.onActivityResult(ImageLoader.galleryRequestCode, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(billing).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        shadowOf(billing).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT,
                new CropImage.ActivityResult(picked, picked, null, new float[0], new android.graphics.Rect(), 0, new android.graphics.Rect(), 1)));
        BillingDetailsFragment form = (BillingDetailsFragment) billing.getSupportFragmentManager().findFragmentById(R.id.billing_container);
        AppTest.waitUntil(() -> form.getUpdateUserObj().has("idProof"));
        assertEquals("user-anita-idProof-id.png", form.getUpdateUserObj().getString("idProof"));
    }
}
