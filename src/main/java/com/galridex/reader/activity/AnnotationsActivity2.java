package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.spbmacademy.courses.R;

import java.util.ArrayList;

import app.dialogs.AnnotationsFragment;

/**
 * The highlights and notes of the book BOOK_ID_EXIST (AnnotationsFragment). One tapped goes back
 * to the reader with GO_TO_PAGE (result 1); leaving otherwise tells the reader which were deleted
 * (DELETED_ANNOTATIONS).
 */
public class AnnotationsActivity2 extends AppCompatActivity {

    private final ArrayList<String> deleted = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(ApplicationLevel.getInstance().getLocalizedString(R.string.annotations, "annotations"));
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.frame_container);
        setContentView(container);
        if (savedInstanceState == null) {
            AnnotationsFragment annotations = new AnnotationsFragment();
            Bundle args = new Bundle();
            args.putString("BOOK_ID_EXIST", getIntent().getStringExtra("BOOK_ID_EXIST"));
            annotations.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, annotations).commit();
        } else {
            ArrayList<String> saved = savedInstanceState.getStringArrayList("DELETED_ANNOTATIONS");
            if (saved != null) deleted.addAll(saved);
        }
        setResult(RESULT_CANCELED, new Intent().putStringArrayListExtra("DELETED_ANNOTATIONS", deleted));
    }

    public void onAnnotationDeleted(String annotationId) {
        deleted.add(annotationId);
        setResult(RESULT_CANCELED, new Intent().putStringArrayListExtra("DELETED_ANNOTATIONS", deleted));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("DELETED_ANNOTATIONS", deleted);
    }
}
