package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.spbmacademy.courses.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The components screen, started by its own intent, shows its layout. */
@RunWith(RobolectricTestRunner.class)
public class ComponentsActivityTest {

    @Test
    public void showsItsLayout() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComponentsActivity.class);
        ComponentsActivity activity = Robolectric.buildActivity(ComponentsActivity.class, intent).setup().get();
        TextView title = activity.findViewById(R.id.components_title);
        assertTrue(title.isShown());
        assertEquals("Components", title.getText().toString());
    }
}
