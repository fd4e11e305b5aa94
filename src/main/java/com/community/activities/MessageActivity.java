package com.community.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.spbmacademy.courses.R;

/** The community chat. Until the chat comes in it shows only its title. */
public class MessageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setPadding(32, 32, 32, 32);
        title.setText(R.string.community);
        setContentView(title);
    }
}
