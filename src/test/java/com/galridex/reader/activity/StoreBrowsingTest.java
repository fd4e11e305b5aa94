package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.google.gson.JsonObject;
import com.idlestar.ratingstar.RatingStarView;
import com.spbmacademy.courses.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import app.common.SessionUtility;
import backend.StubBackend;
import support.AppTest;

/** Store browsing against the backend stand-in: search, categories, item pages, cart, checkout hand-over, wishlist, reviews. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h5000dp")
public class StoreBrowsingTest {

    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppTest.backend();
        // the cart dialog is one per process; an earlier test's screen may still hold it
        java.lang.reflect.Field cart = app.dialogs.OrderDialogFragment.class.getDeclaredField("instance");
        cart.setAccessible(true);
        cart.set(null, null);
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Intent page(String extra, String value) {
        return new Intent(RuntimeEnvironment.getApplication(), StoreBookDetailActivity.class).putExtra(extra, value);
    }

    private static StoreBookDetailActivity itemPage(String webUrl, String price) throws InterruptedException {
        return itemPage("COURSE_WEB_URL", webUrl, price);
    }

    private static StoreBookDetailActivity itemPage(String extra, String webUrl, String price) throws InterruptedException {
        StoreBookDetailActivity activity = open(StoreBookDetailActivity.class, page(extra, webUrl));
        AppTest.waitUntil(() -> AppTest.visibleTexts(activity).contains(price));
        return activity;
    }

    private static ListView findList(View root) {
        if (root instanceof ListView)
            return (ListView) root;
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            ListView found = findList(((android.view.ViewGroup) root).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    private static void login() throws Exception {
        AppTest.logInToHome("asha@courses.example", "secret123");
    }

    @Test
    public void searchListsTheMatchesAndATapOpensTheItemPage() throws Exception {
        login();
        SearchActivity search = open(SearchActivity.class, new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        EditText query = search.findViewById(R.id.search_query);
        query.setText("python");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppTest.tap(search, "Data Science with Python");
        assertTrue(AppTest.visibleTexts(search).contains("Python for Beginners"));
        assertFalse(AppTest.visibleTexts(search).contains("Banking Basics"));
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(StoreBookDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("data-science", opened.getStringExtra("COURSE_WEB_URL"));

        StoreBookDetailActivity item = open(StoreBookDetailActivity.class, opened);
        AppTest.waitUntil(() -> AppTest.visibleTexts(item).contains("Buy ₹1499"));
    }

    @Test
    public void aSubscriptionCourseGoesToBillingWithItsFirstPlan() throws Exception {
        login();
        SearchActivity search = open(SearchActivity.class, new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        EditText query = search.findViewById(R.id.search_query);
        query.setText("quant");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppTest.tap(search, "Buy ₹499");
        Intent billing = shadowOf(search).getNextStartedActivity();
        assertEquals(BillingDetailsActivity.class.getName(), billing.getComponent().getClassName());
        com.galridex.reader.entities.BookEntity plan = (com.galridex.reader.entities.BookEntity) billing.getSerializableExtra("ITEM");
        assertEquals("199", plan.getPrice());
        assertTrue(plan.isFreeTrial());
        assertEquals(7, plan.getTrialDays());
        assertTrue(plan.getBookJsonObject().contains("\"description\":\"Course | Monthly\""));
    }

    @Test
    public void categoriesDrillDownToTheItemsOfTheLastLevel() throws Exception {
        login();
        Intent exams = new Intent(RuntimeEnvironment.getApplication(), StoreCategoryActivity.class)
                .putExtra("ITEM_TYPE", "courses").putExtra("ITEM_TITLE", "Exams").putStringArrayListExtra("BREAD_CRUM", new ArrayList<>());
        StoreCategoryActivity activity = open(StoreCategoryActivity.class, exams);
        AppTest.waitUntil(() -> AppTest.visibleTexts(activity).contains("Banking (2)"));
        assertTrue(AppTest.visibleTexts(activity).containsAll(Arrays.asList("Categories", "Home", "SSC (1)", "Logical Reasoning")));

        View banking = AppTest.findText(activity.getWindow().getDecorView(), "Banking (2)");
        ListView list = (ListView) banking.getParent();
        list.performItemClick(banking, list.indexOfChild(banking), 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("Banking", next.getStringExtra("ITEM_TITLE"));
        assertEquals(Arrays.asList("Exams"), next.getStringArrayListExtra("BREAD_CRUM"));
        assertEquals(2, next.getIntExtra("ITEM_LEVEL", 0));

        StoreCategoryActivity bankingLevel = open(StoreCategoryActivity.class, next);
        Intent end = AppTest.nextStartedActivity();
        assertTrue(bankingLevel.isFinishing());
        assertEquals(StoreEndLevelItemListActivity.class.getName(), end.getComponent().getClassName());
        StoreEndLevelItemListActivity items = open(StoreEndLevelItemListActivity.class, end);
        assertTrue(AppTest.visibleTexts(items).containsAll(Arrays.asList("Banking Basics", "Quantitative Aptitude", "Buy ₹499")));
        assertFalse(AppTest.visibleTexts(items).contains("Logical Reasoning"));

        // a row's overflow menu adds it: a free one goes to the library
        View row = ((android.view.ViewGroup) items.findViewById(R.id.store_items_list)).getChildAt(0);
        row.findViewById(R.id.store_item_overflow_menu).performClick();
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = findList(popup.getContentView());
        String title = ((android.widget.TextView) row.findViewById(R.id.store_item_title)).getText().toString();
        assertEquals("Add to cart", ((android.view.MenuItem) menu.getAdapter().getItem(0)).getTitle().toString());
        menu.performItemClick(null, 0, 0);
        AppTest.waitUntil(() -> (title + " is in your library").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aCategoryScreenTurnedWhileItLoadsAsksAgainAndShowsTheCategories() throws Exception {
        login();
        Intent exams = new Intent(RuntimeEnvironment.getApplication(), StoreCategoryActivity.class)
                .putExtra("ITEM_TYPE", "courses").putExtra("ITEM_TITLE", "Exams").putStringArrayListExtra("BREAD_CRUM", new ArrayList<>());
        java.util.List<Runnable> held = new ArrayList<>();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held::add);
        StoreCategoryActivity turned = Robolectric.buildActivity(StoreCategoryActivity.class, exams).setup().recreate().get();
        held.forEach(Runnable::run);
        AppTest.waitUntil(() -> AppTest.visibleTexts(turned).contains("Banking (2)"));
    }

    @Test
    public void aPaidItemGoesToTheCartWhichListsAndRemovesIt() throws Exception {
        login();
        StoreBookDetailActivity activity = itemPage("quant-aptitude", "Buy ₹499");
        assertTrue(AppTest.visibleTexts(activity).contains(
                "Arithmetic, algebra and data interpretation for bank and SSC exams, with timed practice sets."));
        activity.findViewById(R.id.detail_buy).performClick();
        ShadowLooper.idleMainLooper();
        Dialog cart = ShadowDialog.getLatestDialog();
        assertNotNull(AppTest.findText(cart.getWindow().getDecorView(), "Quantitative Aptitude  ₹499"));
        assertEquals(1, SessionUtility.getInstance(activity).getCartCount());

        // the same item again is not added twice: its plans show to pick from
        cart.dismiss();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.detail_buy).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, SessionUtility.getInstance(activity).getCartCount());
        View plans = ((app.dialogs.VariantPickerDialog) activity.getSupportFragmentManager().findFragmentByTag("variant_picker"))
                .getDialog().getWindow().getDecorView();
        assertNotNull(AppTest.findText(plans, "7 days free trial"));
        plans.findViewById(R.id.enroll_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("199", app.dialogs.OrderDialogFragment.getInstance().getCartItems().get(0).getSubTotal());
        cart = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        assertNotNull(AppTest.findText(cart.getWindow().getDecorView(), "Quantitative Aptitude  ₹199"));

        AppTest.findText(cart.getWindow().getDecorView(), "Remove").performClick();
        assertEquals(0, SessionUtility.getInstance(activity).getCartCount());
        assertNotNull(AppTest.findText(cart.getWindow().getDecorView(), "Your cart is empty"));
    }

    @Test
    public void aCategorysCartBadgeCountsWhatItsItemsTabAddsAndOpensTheCart() throws Exception {
        login();
        Intent ssc = new Intent(RuntimeEnvironment.getApplication(), StoreCategoryActivity.class)
                .putExtra("ITEM_TYPE", "courses").putExtra("ITEM_TITLE", "Exams").putStringArrayListExtra("BREAD_CRUM", new ArrayList<>());
        StoreCategoryActivity activity = open(StoreCategoryActivity.class, ssc);
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        AppTest.waitUntil(() -> AppTest.visibleTexts(activity).contains("Buy ₹399"));
        android.widget.TextView badge = toolbar.getMenu().findItem(R.id.store_cart_item).getActionView().findViewById(R.id.txtCount);
        assertEquals(View.GONE, badge.getVisibility());
        toolbar.getMenu().findItem(R.id.store_cart_item).getActionView().performClick();
        assertEquals("Your cart is empty", ShadowToast.getTextOfLatestToast());

        AppTest.tap(activity, "Buy ₹399");
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        View cart = toolbar.getMenu().findItem(R.id.store_cart_item).getActionView();
        assertEquals("1", ((android.widget.TextView) cart.findViewById(R.id.txtCount)).getText().toString());
        cart.performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(AppTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Logical Reasoning  ₹399"));
        SessionUtility.getInstance(activity).saveCartItems("");
    }

    @Test
    public void aFreeItemGoesToTheUsersLibraryAndAGuestIsAskedToLogIn() throws Exception {
        // a user whom no other test shows the free course to: the backend stand-in keeps the claim for the whole run
        AppTest.logInToHome("iyer@courses.example", "teach123");
        StoreBookDetailActivity activity = itemPage("banking-basics", "Free");
        activity.findViewById(R.id.detail_buy).performClick();
        AppTest.waitUntil(() -> "Banking Basics is in your library".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(backend.requests().contains("POST /readerapi/users/library/addCourse"));

        SessionUtility.getInstance(activity).clearSession();
        StoreBookDetailActivity guest = itemPage("banking-basics", "Free");
        guest.findViewById(R.id.detail_buy).performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Add this course to your library", shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        Intent login = shadowOf(guest).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("course-banking-basics", login.getStringExtra("sourceId"));
    }

    /** A guest adds the free item on its page, picks Log in on the prompt and logs in as Asha. */
    private static LoginActivity logInFromThePrompt(StoreBookDetailActivity guest) throws Exception {
        guest.findViewById(R.id.detail_buy).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        LoginActivity login = open(LoginActivity.class, shadowOf(guest).getNextStartedActivity());
        ((EditText) login.findViewById(R.id.email)).setText("asha@courses.example");
        ((EditText) login.findViewById(R.id.password)).setText("secret123");
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    @Test
    public void aGuestWhoLogsInFromAnItemsPromptComesBackToTheItem() throws Exception {
        AppTest.logInToHome(null, null);
        // an e-book's prompt (the cart's): the login closes onto the e-book's page
        LoginActivity login = logInFromThePrompt(itemPage("BOOK_WEB_URL", "python-notes", "Free"));
        AppTest.waitUntil(login::isFinishing);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // a course's prompt: Home, then the course's page again
        SessionUtility.getInstance(login).clearSession();
        logInFromThePrompt(itemPage("english-grammar", "Free"));
        HomeActivity home = open(HomeActivity.class, AppTest.nextStartedActivity());
        Intent course = shadowOf(home).getNextStartedActivity();
        assertEquals(StoreBookDetailActivity.class.getName(), course.getComponent().getClassName());
        assertEquals("english-grammar", course.getStringExtra("COURSE_WEB_URL"));
    }

    @Test
    public void aSingleClickCourseGoesStraightToCheckout() throws Exception {
        login();
        StoreBookDetailActivity activity = itemPage("data-science", "Buy ₹1499");
        activity.findViewById(R.id.detail_buy).performClick();
        Intent checkout = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleClickCheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        assertEquals("course-data-science", ((ShoppingCartOrderEntity) checkout.getSerializableExtra("ITEM")).getItemId());
        assertTrue(AppTest.visibleTexts(open(SingleClickCheckoutActivity.class, checkout)).contains("Amount payable: ₹1499"));
    }

    @Test
    public void checkoutFollowsTheOrganisationsSettings() throws Exception {
        JsonObject settings = backend.settings("org-1");
        settings.addProperty("checkoutV2", true);
        try {
            login();
            StoreBookDetailActivity activity = itemPage("data-science", "Buy ₹1499");
            activity.findViewById(R.id.detail_buy).performClick();
            Intent order = shadowOf(activity).getNextStartedActivity();
            assertEquals("com.galridex.reader.activity.OrderDetailsActivity", order.getComponent().getClassName());
            assertNotNull(order.getSerializableExtra("ITEM"));

            settings.remove("paymentGateways");
            AppTest.backend();
            login();
            StoreBookDetailActivity noGateway = itemPage("data-science", "Buy ₹1499");
            noGateway.findViewById(R.id.detail_buy).performClick();
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("No payment gateway is set up for this store. Please contact the academy.", shadowOf(alert).getMessage().toString());
            assertEquals(null, shadowOf(noGateway).getNextStartedActivity());
        } finally {
            settings.remove("checkoutV2");
            settings.addProperty("paymentGateways", "razorpay");
        }
    }

    @Test
    public void aPackagePageShowsItsCoursesVideosAndDescriptionInTabs() throws Exception {
        login();
        StorePackageDetailActivity activity = open(StorePackageDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StorePackageDetailActivity.class).putExtra("PACKAGE_URL", "exam-success-pack"));
        AppTest.waitUntil(() -> AppTest.visibleTexts(activity).containsAll(Arrays.asList("Logical Reasoning", "Simple and Compound Interest")));
        assertTrue(AppTest.visibleTexts(activity).containsAll(Arrays.asList("Courses", "Videos", "Description", "Buy ₹799")));
        assertEquals("package-exam-pack", StorePackageDetailActivity.packageId);
        ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.detail_tabs)).getTabAt(3).select();
        AppTest.waitUntil(() -> AppTest.visibleTexts(activity).contains("Three courses for bank and SSC exams, with a video on interest."));
    }

    @Test
    public void theWishlistFromTheDrawerListsTheUsersItems() throws Exception {
        HomeActivity home = open(HomeActivity.class, AppTest.logInToHome("asha@courses.example", "secret123"));
        home.findViewById(R.id.txt_wishlist).performClick();
        Intent wishlist = shadowOf(home).getNextStartedActivity();
        MyWishListActivity activity = open(MyWishListActivity.class, wishlist);
        AppTest.tap(activity, "Data Science with Python");
        assertTrue(AppTest.visibleTexts(activity).containsAll(Arrays.asList("Wishlist", "Python for Beginners", "INR799")));
        assertEquals("data-science", shadowOf(activity).getNextStartedActivity().getStringExtra("COURSE_WEB_URL"));
        assertTrue(backend.requests().contains("GET /readerapi/wishlist/get"));
    }

    @Test
    public void reviewsListAndAReviewIsPostedButNotAnEmptyOne() throws Exception {
        login();
        StoreBookDetailActivity course = itemPage("quant-aptitude", "Buy ₹499");
        AppTest.tap(course, "4.7 ★ (340 ratings)");
        ReviewDetailActivity activity = open(ReviewDetailActivity.class, shadowOf(course).getNextStartedActivity());
        AppTest.waitUntil(() -> AppTest.visibleTexts(activity).containsAll(Arrays.asList("Ravi Kumar", "Clear shortcuts for every topic.", "Meena Iyer")));

        activity.findViewById(R.id.share_icon).performClick();
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://courses.example/s/store/courses/description/quant-aptitude", shared.getStringExtra(Intent.EXTRA_TEXT));

        RatingStarView stars = activity.findViewById(R.id.add_user_rating_bar);
        stars.setRating(4);
        stars.performClick();
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        View post = activity.findViewById(R.id.btn_post_review);
        assertTrue(post.isEnabled());
        post.performClick();
        assertEquals("Please add a review", ShadowToast.getTextOfLatestToast());
        assertFalse(backend.requests().contains("POST /readerapi/courses/quantaptitude/review/add"));

        ((EditText) activity.findViewById(R.id.et_write_a_review)).setText("Worth every rupee.");
        post.performClick();
        AppTest.waitUntil(() -> AppTest.visibleTexts(activity).contains("Asha Menon"));
        assertEquals(View.GONE, activity.findViewById(R.id.ratings_card).getVisibility());
        assertEquals("Asha Menon", AppTest.visibleTexts(activity).get(AppTest.visibleTexts(activity).indexOf("Worth every rupee.") - 2));
    }
}
