/*
 * Four switches, each showing its stored value when the page opens; every change goes back to
 * storage right away, picked out by the switch's view id, and nothing else on the page reacts to
 * it.
 */
package com.pelnotra.musicana.views.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.CompoundButton;

import com.pelnotra.musicana.R;


/**
 * Downloading missing covers (on Wi-Fi only or not), art on the lock screen and the blurred cover.
 */
public class AlbumArtSettings extends SettingsPage {


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageContent(R.layout.activity_album_art_settings);

        bindSwitch(R.id.artDownloadSwitch, storageUtil.getArtDownloadSwitch());

        // Stored on its own setting, apart from the download switch above.
        bindSwitch(R.id.artWifiOnlySwitch, storageUtil.getArtDownloadWifiOnlySwitch());

        bindSwitch(R.id.artLockscreenSwitch, storageUtil.getShowArtLockscreenSwitch());

        bindSwitch(R.id.blurCoverSwitch, storageUtil.getBlurCoverSwitch());
    }

    /**
     * Only the four switches bound in onCreate are matched; a change from any other compound
     * button is ignored.
     */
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
