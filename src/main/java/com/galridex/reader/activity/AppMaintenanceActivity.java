package com.galridex.reader.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.spbmacademy.courses.R;

/**
 * Shown when the server answers 503: the service is under maintenance.
 */
public class AppMaintenanceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_maintenance);
        ApplicationLevel app = ApplicationLevel.getInstance();
        TextView title = findViewById(R.id.maintenance_title);
        TextView message = findViewById(R.id.maintenance_message);
        title.setText(app.getLocalizedString(R.string.maintenance_title, "maintenance_title"));
        message.setText(app.getLocalizedString(R.string.maintenance_message, "maintenance_message"));
    }
}
