package com.brivafen.sitetracker;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.brivafen.sitetracker.utils.Utility;

/**
 * The superclass of the app's screens; it hands the application context to Utility, whose toasts
 * are shown without a caller's context.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set each time a screen is created, so Utility.showToast works once any screen has been
        // created.
        Utility.context = getApplicationContext();
    }
}
