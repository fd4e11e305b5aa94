package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.galridex.reader.home.activities.BaseActivity;
import com.spbmacademy.courses.R;

import app.dialogs.FilterFragment;

/**
 * Searches the library: a query box and, below it, the user's courses whose titles match it (the
 * library's course list for the query). POSITION is the library tab it was opened from.
 */
public class LibrarySearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText query = new EditText(this);
        query.setId(R.id.search_query);
        query.setHint(R.string.search_library);
        query.setSingleLine(true);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        FrameLayout results = new FrameLayout(this);
        results.setId(R.id.frame_container);
        layout.addView(query);
        layout.addView(results);
        setContentView(layout);
        query.setOnEditorActionListener((v, actionId, event) -> {
            String text = query.getText().toString().trim();
            if (text.isEmpty())
                return false;
            FilterFragment courses = new FilterFragment();
            Bundle args = new Bundle();
            args.putString("SEARCH_QUERY", text);
            courses.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, courses).commit();
            return true;
        });
    }
}
