package com.galridex.learn.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.spbmacademy.courses.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Field;

import app.bindings.MoreMenuBinding;

/** Layouts bind through the app's mapper, which DataBindingUtil finds by its generated name. */
@RunWith(RobolectricTestRunner.class)
public class DataBinderMapperImplTest {

    private final Context context =
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void everyTaggedLayoutBindsToItsBindingClass() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(context);
        int bound = 0;
        for (Field field : R.layout.class.getFields()) {
            XmlResourceParser parser;
            try {
                parser = context.getResources().getLayout(field.getInt(null));
            } catch (Resources.NotFoundException onlyInAnotherConfiguration) {
                continue;
            }
            while (parser.next() != XmlPullParser.START_TAG) {
            }
            String tag = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");
            if (tag == null || !tag.startsWith("layout/")) {
                continue;
            }
            View root = inflater.inflate(field.getInt(null), null, false);
            ViewDataBinding binding = DataBindingUtil.bind(root);
            assertEquals(field.getName(), "app.bindings", binding.getClass().getPackage().getName());
            assertSame(root, binding.getRoot());
            bound++;
        }
        assertEquals(48, bound);

        MoreMenuBinding menu = DataBindingUtil.inflate(inflater, R.layout.fragment_drawer, null, false);
        assertNotNull(menu.versionText);
        assertNotNull(menu.switchWebsiteButton);
        assertNotNull(menu.faqDivider);
    }

    @Test
    public void wrongTagsAreRefusedAndOtherLayoutsPassedOn() {
        DataBinderMapperImpl mapper = new DataBinderMapperImpl();
        View view = new View(context);
        assertThrows(RuntimeException.class,
                () -> mapper.getDataBinder(null, view, R.layout.dialog_code_applied));
        view.setTag("layout/dialog_membership_0");
        assertThrows(IllegalArgumentException.class,
                () -> mapper.getDataBinder(null, view, R.layout.dialog_code_applied));
        assertNull(mapper.getDataBinder(null, view, R.layout.activity_login));
        assertEquals(R.layout.dialog_membership, mapper.getLayoutId("layout/dialog_membership_0"));
        assertEquals(0, mapper.getLayoutId("layout/activity_login_0"));
    }
}
