/*
 * Settings hub that applies the full-screen preference to its window and opens each settings
 * screen. Its base context is wrapped with the stored language and the Calligraphy font wrapper.
 * Each click handler starts one settings activity with a slide animation. The pro pack entry opens
 * the store listing, falling back to the web page.
 */
package com.pelnotra.musicana.views.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.pelnotra.musicana.ContextWrapper;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.utils.StorageUtil;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SettingsActivity extends AppCompatActivity {

    StorageUtil storageUtil;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        storageUtil = new StorageUtil(this);

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // With full screen on, no-limits layout is cleared and the fullscreen flag is set;
        // otherwise fullscreen is cleared and the status bar is painted black.
        if (new StorageUtil(this).getFullScreenCheck()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // setStatusBarColor exists only from API 21, so older devices keep their default
            // status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.BLACK);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The language wrapper is applied first and Calligraphy wraps it outermost, so the locale
        // and the font are in place before any view inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(ContextWrapper.wrap(newBase,
                ContextWrapper.getLang(newBase))));
    }

    /**
     * Public handlers taking a single View have the signature an android:onClick layout attribute
     * requires.
     */
    public void appearanceOnClick(View view) {
        startActivity(new Intent(this, AppearanceSettings.class));
        // Called right after startActivity, so the new screen slides in from the right while this
        // one leaves to the left.
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    public void generalOnClick(View view) {
        startActivity(new Intent(this, GeneralSettings.class));
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    public void audioSettingsOnClick(View view) {
        startActivity(new Intent(this, AudioSettings.class));
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    public void headsetOnClick(View view) {
        startActivity(new Intent(this, HeadsetSettings.class));
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    public void aboutOnClick(View view) {
        startActivity(new Intent(this, AboutActivity.class));
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    public void personalizeOnClick(View view) {
        startActivity(new Intent(this, PersonalizeSettings.class));
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    public void proPackClick(View view) {
        try {
            // The market scheme is handled by an installed store app; when none can handle it,
            // ActivityNotFoundException sends the same listing to a browser.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.pelnotra.musicana.pro")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.pelnotra.musicana.pro")));
        }
    }

    public void albumArtOnClick(View view) {
        startActivity(new Intent(this, AlbumArtSettings.class));
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }
}
