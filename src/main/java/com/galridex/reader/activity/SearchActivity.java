package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.spbmacademy.courses.R;

import app.dialogs.StoreItemsFragment;

/** The store's search: a query box and, below, the store items that match it (StoreItemsFragment in search mode). */
public class SearchActivity extends AppCompatActivity {

    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText query = new EditText(this);
        query.setId(R.id.search_query);
        query.setHint(R.string.search_courses);
        query.setSingleLine(true);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        FrameLayout results = new FrameLayout(this);
        results.setId(R.id.frame_container);
        layout.addView(query);
        layout.addView(progress);
        layout.addView(results);
        setContentView(layout);
        query.setOnEditorActionListener((v, actionId, event) -> {
            String text = query.getText().toString().trim();
            if (text.isEmpty())
                return false;
            StoreItemsFragment items = new StoreItemsFragment();
            Bundle args = new Bundle();
            args.putString("ITEM_TYPE", "courses");
            args.putBoolean("IS_SEARCH", true);
            args.putString("SEARCH_QUERY", text);
            items.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, items).commit();
            return true;
        });
    }

    public void setLoading(boolean loading) {
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
