package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.spbmacademy.courses.R;

import app.common.SessionUtility;
import common.AppUtils;

/**
 * First-run welcome: the welcome text (and image when the app has welcome images) and a button
 * that marks the welcome as seen and goes on to login.
 */
public class CourseWelcomeScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_welcome_screen);
        ApplicationLevel app = ApplicationLevel.getInstance();

        TextView title = findViewById(R.id.welcome_title);
        TextView message = findViewById(R.id.welcome_message);
        TextView continueButton = findViewById(R.id.welcome_continue);
        ImageView image = findViewById(R.id.welcome_image);

        title.setText(app.getLocalizedFormat(R.string.welcome_screen_title, "welcome_screen_title", getString(R.string.app_name)));
        message.setText(app.getLocalizedString(R.string.welcome_screen_message, "welcome_screen_message"));
        continueButton.setText(app.getLocalizedString(R.string.welcome_screen_continue, "welcome_screen_continue"));
        boolean hasImages = getString(R.string.has_welcome_screen_images).equalsIgnoreCase("true");
        image.setVisibility(hasImages ? View.VISIBLE : View.GONE);
        continueButton.setOnClickListener(v -> onContinueClicked());
    }

    private void onContinueClicked() {
        SessionUtility.getInstance(this).setWelcomeFlag("true");
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("IS_SIGN_UP", AppUtils.isSignUp(this));
        startActivity(intent);
        finish();
    }
}
