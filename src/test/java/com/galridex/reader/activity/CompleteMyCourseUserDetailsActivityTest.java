package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.galridex.reader.home.activities.HomeActivity;
import com.spbmacademy.courses.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import api.client.ApiClient;
import backend.StubBackend;
import support.AppTest;
import tabs.StoreTab;

/** The profile form a learner's courses ask for: built from the organisation's profile config, saved to the server. */
@RunWith(RobolectricTestRunner.class)
public class CompleteMyCourseUserDetailsActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppTest.backend();
    }

    /** Ravi (no profile yet) opens his courses' tab; Home opens the form. */
    private CompleteMyCourseUserDetailsActivity form() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                AppTest.logInToHome("ravi@courses.example", "pass456")).setup().get();
        home.binding.homeTabs.getTabAt(StoreTab.LIBRARY.ordinal()).select();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(CompleteMyCourseUserDetailsActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CompleteMyCourseUserDetailsActivity.class, next).setup().get();
    }

    @Test
    public void requiredFieldsBlockBackAndSaveThenTheProfileIsSaved() throws Exception {
        CompleteMyCourseUserDetailsActivity form = form();
        LinearLayout fields = form.findViewById(R.id.inner_container);
        assertEquals("City", ((EditText) fields.findViewWithTag("city")).getHint().toString());
        assertEquals("Stream", ((Spinner) fields.findViewWithTag("stream")).getSelectedItem());
        assertEquals(2, ((RadioGroup) fields.findViewWithTag("mode")).getChildCount());
        assertEquals("ID proof", ((EditText) fields.findViewWithTag("idProof")).getHint().toString());
        assertNull(fields.findViewWithTag("company"));
        assertEquals(View.GONE, form.findViewById(R.id.skip_button).getVisibility());

        form.onBackPressed();
        assertFalse(form.isFinishing());
        form.findViewById(R.id.submit_button).performClick();
        TextView alert = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Please enter  City, Stream.", alert.getText().toString());
        assertFalse(backend.requests().contains("POST /readerapi/users/user-ravi/profile"));

        ((EditText) fields.findViewWithTag("city")).setText("Pune");
        ((Spinner) fields.findViewWithTag("stream")).setSelection(1);
        RadioGroup mode = fields.findViewWithTag("mode");
        ((RadioButton) mode.getChildAt(1)).setChecked(true);
        form.findViewById(R.id.submit_button).performClick();
        AppTest.waitUntil(form::isFinishing);
        assertEquals("Your profile has been updated.", ShadowToast.getTextOfLatestToast());
        JSONObject profile = new JSONObject(ApiClient.get("user/getById", new HashMap<>()).getBody()).getJSONObject("profile");
        assertEquals("Pune", profile.getString("city"));
        assertEquals("Science", profile.getString("stream"));
        assertEquals("Offline", profile.getString("mode"));
        assertFalse(profile.has("age"));
    }

    /** The gallery's answer for a picked image: its file on the device. */
    public static class PickedImages extends ContentProvider {
        static File picked;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {picked.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aPickedImageIsUploadedForItsFieldAndPreviewed() throws Exception {
        PickedImages.picked = folder.newFile("id-card.png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(400, 300, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", PickedImages.picked);
        Robolectric.setupContentProvider(PickedImages.class, "picked.images");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        CompleteMyCourseUserDetailsActivity form = form();
        LinearLayout fields = form.findViewById(R.id.inner_container);
        View upload = ((View) fields.findViewWithTag("idProof").getParent()).findViewById(R.id.dynamic_upload_button);
        upload.performClick();
        Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked.images/1")));

        EditText field = fields.findViewWithTag("idProof");
        AppTest.waitUntil(() -> field.getText().length() > 0);
        assertEquals("id-card.png", field.getText().toString());
        assertTrue(backend.requests().contains("POST /readerapi/users/idProof/uploadField"));
        View preview = ((View) field.getParent().getParent()).findViewById(R.id.img_file);
        assertEquals(View.VISIBLE, preview.getVisibility());
        AppTest.waitUntil(() -> backend.requests().contains("GET /readerapi/profile/images/user-ravi-idProof-id-card.png"));
    }
}
