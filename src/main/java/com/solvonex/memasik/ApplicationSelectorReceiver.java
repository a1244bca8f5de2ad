package com.solvonex.memasik;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.api.mapper.AnalyticsLogger;

/** Told by the share chooser (ShareUtils) which app the user picked; logs it. */
public class ApplicationSelectorReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        if (chosen != null) {
            AnalyticsLogger.logEvent(context, "share_app_selected", "app", chosen.getPackageName());
        }
    }
}
