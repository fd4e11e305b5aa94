package com.galridex.reader.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The courses of a package the user owns (PACKAGE_ID), titled PACKAGE_TITLE. */
public class MyPackageCoursesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("PACKAGE_TITLE"));
    }
}
