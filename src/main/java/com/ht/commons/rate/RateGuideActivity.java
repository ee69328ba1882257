/*
 * Shows the rate guide layout and routes its three buttons through one click handler. One button
 * sends an ACTION_VIEW to this app's market page. One builds a mailto ACTION_SENDTO from the
 * extras of the intent that opened this screen. The last stores remind_later as true and closes
 * the screen.
 */
package com.ht.commons.rate;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.ht.commons.Prefs;
import com.ht.commons.R;

/**
 * Asks the user to rate the app: rate opens the store page, feedback writes a mail from the
 * EXTRA_EMAIL, EXTRA_SUBJECT and EXTRA_BODY extras, later stops the rating ping for good.
 */
public class RateGuideActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the lookups below, or findViewById finds no buttons.
        setContentView(R.layout.activity_rate_guide);
        findViewById(R.id.rate_app_button).setOnClickListener(this);
        findViewById(R.id.feedback_button).setOnClickListener(this);
        findViewById(R.id.later_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks on views other than these three ids fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.rate_app_button:
                // The package name fills the store link, so each build points at its own listing.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + getPackageName())));
                break;
            case R.id.feedback_button:
                // Address, subject and body come from the launching intent, so whoever starts this
                // screen must put them in as extras.
                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("mailto:" + getIntent().getStringExtra("EXTRA_EMAIL")));
                intent.putExtra(Intent.EXTRA_SUBJECT, getIntent().getStringExtra("EXTRA_SUBJECT"));
                intent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("EXTRA_BODY"));
                startActivity(intent);
                break;
            case R.id.later_button:
                // The flag persists across launches; CommonsTest shows that once it is set, a stop
                // with draw 0 no longer starts this guide.
                Prefs.getInstance().putBoolean("remind_later", true);
                // Finishing returns to the screen below rather than leaving a stale guide on the
                // stack.
                finish();
                break;
        }
    }
}
