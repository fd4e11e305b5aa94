package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.galridex.reader.activity.MyPackageCoursesActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.home.torvobex.AllCategoryViewAllActivity;
import com.galridex.reader.home.torvobex.TorvoBexCourseViewAllActivity;
import com.spbmacademy.courses.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.StubBackend;
import support.AppTest;

/** Home's Store tab: the feed from the backend, what its rows open, its search, and offline. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h5000dp")
public class StoreFragmentTest {

    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppTest.backend();
    }

    static HomeActivity home(String email, String password) throws Exception {
        Intent home = AppTest.logInToHome(email, password);
        return Robolectric.buildActivity(HomeActivity.class, home).setup().get();
    }

    @Test
    public void storeTabShowsTheFeedOfTheStore() throws Exception {
        HomeActivity activity = home("asha@courses.example", "secret123");
        String[] expected = {"Welcome again, Asha Menon", "Your courses", "Quantitative Aptitude", "40% completed",
                "Quant doubt clearing", "Academy Plus", "Starting at ₹ 400.00/month", "Exams", "4 courses",
                "Crack your bank exam", "Available for free", "Banking Basics", "Popular courses", "₹799", "50% off"};
        // the feed's rows fill as their requests come back: wait for the last of them
        AppTest.waitUntil(() -> AppTest.visibleTexts(activity).containsAll(java.util.Arrays.asList(expected)));
        assertTrue(backend.requests().contains("GET /readerapi/content/public/store"));
        assertTrue(backend.requests().contains("POST /readerapi/livesession/get/all"));
    }

    @Test
    public void feedRowsOpenWhereTheirAdaptersSend() throws Exception {
        HomeActivity activity = home("asha@courses.example", "secret123");
        AppTest.tap(activity, "Banking Basics");
        Intent course = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), course.getComponent().getClassName());
        assertEquals("banking-basics", course.getStringExtra("COURSE_WEB_URL"));

        AppTest.tap(activity, "Exam Success Pack");
        Intent owned = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyPackageCoursesActivity.class.getName(), owned.getComponent().getClassName());
        assertEquals("package-exam-pack", owned.getStringExtra("PACKAGE_ID"));

        AppTest.tap(activity, "Python for Beginners");
        AlertDialog expired = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Go to store", expired.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("python", shadowOf(activity).getNextStartedActivity().getStringExtra("COURSE_WEB_URL"));

        AppTest.tap(activity, "View all");
        assertEquals(AllCategoryViewAllActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        AppTest.tap(activity, "Programming");
        Intent category = shadowOf(activity).getNextStartedActivity();
        assertEquals(TorvoBexCourseViewAllActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("Programming", ((StoreCategoryEntity) category.getSerializableExtra("store_category_entity")).getTitle());
    }

    @Test
    public void searchSuggestsCoursesAndAPickListsTheMatches() throws Exception {
        HomeActivity activity = home("asha@courses.example", "secret123");
        AutoCompleteTextView search = activity.findViewById(R.id.actv_search);
        search.setText("pyth");
        // the suggestions of the typed text show from the next filtering of the list, as at the next key
        AppTest.waitUntil(() -> {
            ((android.widget.Filterable) search.getAdapter()).getFilter().filter("pyth");
            return search.getAdapter().getCount() == 2;
        });
        assertEquals("Python for Beginners", search.getAdapter().getItem(0));
        search.getOnItemClickListener().onItemClick(new android.widget.ListView(activity), null, 0, 0);
        AppTest.waitUntil(() -> AppTest.findText(activity.findViewById(R.id.frame_container), "Python for Beginners") != null);
        assertTrue(backend.requests().contains("GET /readerapi/bs/organizations/org-1/suggest"));
    }

    @Test
    public void withoutAConnectionTheGuestWelcomeShowsInsteadOfTheFeed() throws Exception {
        Intent intent = AppTest.logInToHome("asha@courses.example", "secret123");
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        int before = backend.requests().size();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.rv_store_feed).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_guest).getVisibility());
        assertEquals("Welcome back,\nAsha Menon", ((TextView) activity.findViewById(R.id.tv_welcome)).getText().toString());
        assertFalse(backend.requests().subList(before, backend.requests().size()).contains("GET /readerapi/content/public/store"));
    }
}
