// Stand-in for the screen that hands a live session to the native meeting SDK, a host this machine
// lacks: it shows the meeting it was given (its id and link) instead of joining it.
package com.galridex.reader.activity;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.spbmacademy.courses.R;

public class ZoomLiveClassActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        TextView id = new TextView(this);
        id.setText(getString(R.string.meeting_id_label, getIntent().getStringExtra("ZOOM_MEETING_ID")));
        TextView url = new TextView(this);
        url.setText(getIntent().getStringExtra("URL"));
        layout.addView(id);
        layout.addView(url);
        setContentView(layout);
    }
}
