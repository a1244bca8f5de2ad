/*
 * Welcome screen offering three choices, each of which logs its own analytics event and closes the
 * screen. "Watch" returns RESULT_OK with no data. "Make" returns RESULT_OK with the
 * "draw_tutorial" extra set to true, so the caller can tell the two apart. "Sign in" sets no
 * result, so the caller gets the default cancelled result, and it starts SignInActivity with
 * request code 4.
 */
package com.solvonex.memasik.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.solvonex.memasik.R;
import app.api.mapper.AnalyticsLogger;

public class TutorialActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        TextView watch = findViewById(R.id.watch);
        TextView makeMeme = findViewById(R.id.make);
        TextView signIn = findViewById(R.id.sign_in);
        watch.setOnClickListener(view -> {
            AnalyticsLogger.logEvent(this, "welcome_watch_memes");
            setResult(Activity.RESULT_OK);
            finish();
        });
        makeMeme.setOnClickListener(view -> {
            {
                AnalyticsLogger.logEvent(this, "welcome_make_memes");
                Intent intent = new Intent();
                intent.putExtra("draw_tutorial", true);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        signIn.setOnClickListener(view -> {
            {
                AnalyticsLogger.logEvent(this, "welcome_sign_in");
                finish();
                startActivityForResult(new Intent(this, SignInActivity.class), 4);
            }
        });

    }
}
