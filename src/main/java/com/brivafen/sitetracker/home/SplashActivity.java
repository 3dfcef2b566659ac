/*
 * Shows the splash layout with light mode forced on. After a 100 ms delay, it opens LoginActivity
 * when the stored user id is not positive and NavigationActivity otherwise. It finishes itself in
 * both branches, so back never returns to the splash.
 */
package com.brivafen.sitetracker.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatDelegate;

import com.brivafen.sitetracker.BaseActivity;
import com.brivafen.sitetracker.R;
import com.brivafen.sitetracker.db.AppPreference;

public class SplashActivity extends BaseActivity {
    private static String TAG = "SplashActivity";
    String share_bid_id="";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the layout inflates with the light theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.activity_splash);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A stored user id of 0 or below means no signed-in user, so 0 leads to the login
                // screen and 5 to navigation.
                if(AppPreference.getUserId(SplashActivity.this)<=0) {
                    Intent i = new Intent(SplashActivity.this, LoginActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                    finish();

                }
                else {
                    Intent i = new Intent(SplashActivity.this, NavigationActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                    finish();

                }
            }
        }, 100);


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }



}
