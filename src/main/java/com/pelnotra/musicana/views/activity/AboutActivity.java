/*
 * Shows the app name and the version name read from the package manager for this app's own
 * package, inside the shared settings page frame.
 */
package com.pelnotra.musicana.views.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.pelnotra.musicana.R;


/**
 * The app's name and installed version.
 */
public class AboutActivity extends SettingsPage {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageContent(R.layout.activity_about);

        ((TextView) findViewById(R.id.aboutAppName)).setText(R.string.app_name);
        // Stays empty if the lookup fails, so the version line still shows, with a blank where the
        // version goes.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.aboutVersion)).setText(getString(R.string.version, versionName));
    }
}
