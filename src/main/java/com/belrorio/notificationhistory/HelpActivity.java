/*
 * Fills a help screen from intent extras: title and detail always, and the link section only when
 * HELP_LINK passes Globals.isValidValue. The link is kept in helpLink so that onClick can hand it
 * to Globals.startExternalActivity with ACTION_VIEW. The button gets its click listener only
 * inside that branch.
 */
package com.belrorio.notificationhistory;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrorio.notificationhistory.util.Globals;

/**
 * Shows HELP_TITLE and HELP_DETAIL and, when HELP_LINK is given, HELP_LINK_DETAIL with a
 * HELP_LINK_TITLE button that opens the link.
 */
public class HelpActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set in onCreate and read only by onClick, which can fire only after the link passed the
     * check.
     */
    private String helpLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setSupportActionBar(findViewById(R.id.tTopBar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        setTitle(intent.getStringExtra("HELP_TITLE"));
        ((TextView) findViewById(R.id.tHelpDetail)).setText(intent.getStringExtra("HELP_DETAIL"));

        helpLink = intent.getStringExtra("HELP_LINK");
        // Without a valid link, the detail text and button keep the visibility the layout gives
        // them.
        if (Globals.isValidValue(helpLink)) {
            TextView tHelpLinkDetail = findViewById(R.id.tHelpLinkDetail);
            tHelpLinkDetail.setText(intent.getStringExtra("HELP_LINK_DETAIL"));
            tHelpLinkDetail.setVisibility(View.VISIBLE);
            Button bHelpLink = findViewById(R.id.bHelpLink);
            bHelpLink.setText(intent.getStringExtra("HELP_LINK_TITLE"));
            bHelpLink.setVisibility(View.VISIBLE);
            bHelpLink.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        Globals.startExternalActivity(helpLink, Intent.ACTION_VIEW, this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up finishes this screen rather than starting a parent activity.
        finish();
        return true;
    }
}
