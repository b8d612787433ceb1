package com.belrorio.notificationhistory;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrorio.notificationhistory.util.Globals;

/**
 * Shown while notification listener access is not granted (extra WELCOME_CONTEXT "WELCOME" on a
 * first start, "MAIN" when access was taken away). It opens the listener settings and goes on to
 * the list once access is on.
 */
public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        setSupportActionBar(findViewById(R.id.tTopBar));

        boolean main = "MAIN".equals(getIntent().getStringExtra("WELCOME_CONTEXT"));
        ((TextView) findViewById(R.id.tWelcomeInfo)).setText(main ? R.string.welcome_main_info : R.string.welcome_info);
        findViewById(R.id.bOpenSettings).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Globals.isNLServiceRunning(this)) {
            Globals.startGenericActivity(this, null, Intent.FLAG_ACTIVITY_NEW_TASK, ListNotificationsActivity.class);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
    }
}
