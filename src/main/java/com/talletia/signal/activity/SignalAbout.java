/*
 * Shows the about layout and fills its version field with the version name the package manager
 * reports for this app.
 */
package com.talletia.signal.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.talletia.signal.R;

/**
 * The about screen, with the app's version name.
 */
public class SignalAbout extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signal_about);
        TextView versionView = findViewById(R.id.options_about_version);
        try {
            versionView.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            versionView.setText("");
        }
    }
}
