package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.spbmacademy.courses.R;

/**
 * No-internet screen; its retry starts the app again from the splash. With "restart" (the
 * organisation's settings need the app restarted) it restarts the splash at once.
 */
public class NoConnectionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("restart", false)) {
            restartApp();
            return;
        }
        setContentView(R.layout.activity_no_connection);
        ApplicationLevel app = ApplicationLevel.getInstance();
        TextView title = findViewById(R.id.no_connection_title);
        TextView message = findViewById(R.id.no_connection_message);
        Button retry = findViewById(R.id.no_connection_retry);
        title.setText(app.getLocalizedString(R.string.no_connection_title, "no_connection_title"));
        message.setText(app.getLocalizedString(R.string.no_connection_message, "no_connection_message"));
        retry.setText(app.getLocalizedString(R.string.no_connection_retry, "no_connection_retry"));
        retry.setOnClickListener(v -> restartApp());
    }

    private void restartApp() {
        Intent intent = new Intent(this, SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("IS_FIRST", getIntent().getBooleanExtra("IS_FIRST", false));
        startActivity(intent);
        finish();
    }
}
