/* Small replacement for the AppRate rating prompt, written from this app's callers: it counts
 * launches in its own preferences and, from the given launch on, shows the caller's dialog whose
 * buttons open the store page (yes), ask again later (later) or never ask again (no). */
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Button;

public class AppRate {
    static final String PREFS = "apprate_prefs";
    static final String KEY_LAUNCHES = "launch_count";
    static final String KEY_DONT_SHOW = "dont_show_again";

    private final Activity activity;
    private final SharedPreferences prefs;
    private AlertDialog.Builder builder;
    private int minLaunches;

    public AppRate(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }

    public AppRate setCustomDialog(AlertDialog.Builder builder) {
        this.builder = builder;
        return this;
    }

    public AppRate setMinLaunchesUntilPrompt(int minLaunches) {
        this.minLaunches = minLaunches;
        return this;
    }

    public void init() {
        if (prefs.getBoolean(KEY_DONT_SHOW, false)) return;
        int launches = prefs.getInt(KEY_LAUNCHES, 0) + 1;
        prefs.edit().putInt(KEY_LAUNCHES, launches).apply();
        if (launches < minLaunches || builder == null) return;
        AlertDialog dialog = builder.create();
        dialog.show();
        bind(dialog, AlertDialog.BUTTON_POSITIVE, true, true);
        bind(dialog, AlertDialog.BUTTON_NEUTRAL, false, false);
        bind(dialog, AlertDialog.BUTTON_NEGATIVE, false, true);
    }

    private void bind(AlertDialog dialog, int which, boolean openStore, boolean never) {
        Button button = dialog.getButton(which);
        if (button == null) return;
        button.setOnClickListener(v -> {
            if (never) prefs.edit().putBoolean(KEY_DONT_SHOW, true).apply();
            if (openStore) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName())));
                } catch (ActivityNotFoundException ignored) {
                    // No store app on this device.
                }
            }
            dialog.dismiss();
        });
    }
}
