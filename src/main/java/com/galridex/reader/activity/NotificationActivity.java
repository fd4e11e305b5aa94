package com.galridex.reader.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.spbmacademy.courses.R;

/** The user's notifications, opened from the store's bell; none are kept on the device yet. */
public class NotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationLevel app = ApplicationLevel.getInstance();
        setTitle(app.getLocalizedString(R.string.notifications, "notifications"));
        TextView empty = new TextView(this);
        empty.setPadding(48, 48, 48, 48);
        empty.setText(app.getLocalizedString(R.string.no_notifications, "no_notifications"));
        setContentView(empty);
    }
}
