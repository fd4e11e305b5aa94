package com.galridex.reader.home.torvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewTreeObserver;

import com.galridex.reader.entities.StoreCategoryEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.StubBackend;
import support.AppTest;

/** The feed's "view all" screens: all categories with all courses, and one category's courses with its chips. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h5000dp")
public class CourseListsTest {

    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppTest.backend();
        AppTest.logInToHome(null, null);
    }

    @Test
    public void allCategoriesShowsTheGridAndPagesAllCourses() throws Exception {
        AllCategoryViewAllActivity activity = Robolectric.buildActivity(AllCategoryViewAllActivity.class).setup().get();
        AppTest.waitUntil(() -> AppTest.visibleTexts(activity).contains("Languages") && activity.getBookAdapter().getItemCount() == 5);
        assertTrue(AppTest.visibleTexts(activity).containsAll(Arrays.asList("Exams", "Programming", "Banking Basics")));
        assertEquals(8, activity.getTotal());
        // near the bottom of the list the next page loads
        Method scrolled = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        scrolled.setAccessible(true);
        scrolled.invoke(activity.binding.scrollView.getViewTreeObserver());
        AppTest.waitUntil(() -> AppTest.visibleTexts(activity).contains("Data Science with Python"));
        assertEquals(8, activity.getBookAdapter().getItemCount());
    }

    @Test
    public void aCategoryListsItsCoursesAndItsChipsFilterThem() throws Exception {
        StoreCategoryEntity exams = new StoreCategoryEntity();
        exams.setTitle("Exams");
        exams.setBreadCrum(new ArrayList<>(List.of("Exams")));
        exams.setLevel(1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TorvoBexCourseViewAllActivity.class)
                .putExtra("store_category_entity", exams);
        TorvoBexCourseViewAllActivity activity = Robolectric.buildActivity(TorvoBexCourseViewAllActivity.class, intent).setup().get();
        AppTest.waitUntil(() -> AppTest.visibleTexts(activity).containsAll(Arrays.asList("All", "Banking", "SSC", "Logical Reasoning")));
        assertEquals("Exams", activity.binding.titleText.getText().toString());

        AppTest.tap(activity, "Banking");
        AppTest.waitUntil(() -> !AppTest.visibleTexts(activity).contains("Logical Reasoning"));
        List<String> texts = AppTest.visibleTexts(activity);
        assertTrue(texts.containsAll(Arrays.asList("Banking Basics", "Quantitative Aptitude")));
        assertFalse(texts.contains("Python for Beginners"));
    }
}
