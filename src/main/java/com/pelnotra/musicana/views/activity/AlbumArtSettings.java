package com.pelnotra.musicana.views.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.pelnotra.musicana.ContextWrapper;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.utils.StorageUtil;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Downloading missing covers (on Wi-Fi only or not), art on the lock screen and the blurred cover.
 */
public class AlbumArtSettings extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    private StorageUtil storageUtil;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(ContextWrapper.wrap(base, ContextWrapper.getLang(base))));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_art_settings);
        storageUtil = new StorageUtil(this);

        // Saved states are set before the listeners, so restoring them writes nothing back.
        Switch artDownloadSwitch = findViewById(R.id.artDownloadSwitch);
        artDownloadSwitch.setChecked(storageUtil.getArtDownloadSwitch());
        artDownloadSwitch.setOnCheckedChangeListener(this);

        Switch artWifiOnlySwitch = findViewById(R.id.artWifiOnlySwitch);
        artWifiOnlySwitch.setChecked(storageUtil.getArtDownloadWifiOnlySwitch());
        artWifiOnlySwitch.setOnCheckedChangeListener(this);

        Switch artLockscreenSwitch = findViewById(R.id.artLockscreenSwitch);
        artLockscreenSwitch.setChecked(storageUtil.getShowArtLockscreenSwitch());
        artLockscreenSwitch.setOnCheckedChangeListener(this);

        Switch blurCoverSwitch = findViewById(R.id.blurCoverSwitch);
        blurCoverSwitch.setChecked(storageUtil.getBlurCoverSwitch());
        blurCoverSwitch.setOnCheckedChangeListener(this);

        if (storageUtil.getFullScreenCheck()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().setStatusBarColor(Color.BLACK);
            }
        }
    }

    public void goBack(View view) {
        onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton.getId() == R.id.artDownloadSwitch) {
            storageUtil.setArtDownloadSwitch(isChecked);
        } else if (compoundButton.getId() == R.id.artWifiOnlySwitch) {
            storageUtil.setArtDownloadWifiOnlySwitch(isChecked);
        } else if (compoundButton.getId() == R.id.artLockscreenSwitch) {
            storageUtil.setShowArtLockscreenSwitch(isChecked);
        } else if (compoundButton.getId() == R.id.blurCoverSwitch) {
            storageUtil.setBlurCoverSwitch(isChecked);
        }
    }
}
