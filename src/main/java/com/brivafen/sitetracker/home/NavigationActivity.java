/*
 * Shows the signed-in user's name from AppPreference, starts the upload alarm and hosts
 * SurveyHomeFragment. Its buttons open the profile and reminder screens. Sign-out clears the
 * stored session, stops the alarm and returns to the login screen as a new task.
 */
package com.brivafen.sitetracker.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivafen.sitetracker.BaseActivity;
import com.brivafen.sitetracker.R;
import com.brivafen.sitetracker.db.AppPreference;

/**
 * The home screen: hosts the assignment list and leads to sign out.
 */
public class NavigationActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        // Started on every creation of the home screen; the sign-out button below stops it.
        UploadAlarmService.start(this);
        TextView tv_user_name = findViewById(R.id.tv_user_name);
        tv_user_name.setText(AppPreference.getName(this));
        // On recreation the fragment manager restores the existing fragment, so adding one only on
        // first creation avoids a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new SurveyHomeFragment())
                    .commit();
        }

        findViewById(R.id.vedt_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(NavigationActivity.this, UpdateProfileActivity.class));
            }
        });
        findViewById(R.id.vnotification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(NavigationActivity.this, ReminderListActivity.class));
            }
        });

        findViewById(R.id.btn_signout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preferences are cleared before the login screen opens, and the task is then
                // cleared, so Back cannot return to the signed-out home screen.
                AppPreference.clearAllSP(NavigationActivity.this);
                UploadAlarmService.stop(NavigationActivity.this);
                Intent intent = new Intent(NavigationActivity.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }
}
