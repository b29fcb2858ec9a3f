/*
 * Shows the welcome layout and, when its settings button is tapped, starts SettingsActivity. It
 * never calls finish(), so Back from SettingsActivity returns here.
 */
package com.dormeza.appside.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dormeza.appside.R;

/**
 * Greets the user and leads on to the permission checklist in SettingsActivity.
 */
public class WelcomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WelcomeActivity.this, SettingsActivity.class));
            }
        });
    }
}
