/*
 * Shows the equalizer choice as a summary line and four switches, all read from storage on open.
 * Tapping the equalizer row opens a single-choice dialog whose pick is stored and mirrored into
 * the summary at once. Each switch change is stored through onCheckedChanged, matched by view id.
 */
package com.pelnotra.musicana.views.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelnotra.musicana.R;


/**
 * Equalizer choice and the playback reactions to calls, shakes and the proximity sensor. The
 * service reads them as it runs; the equalizer choice takes effect when the service next starts.
 */
public class AudioSettings extends SettingsPage {

    /**
     * Set in onCreate before showEqualizerChoice first runs, which needs it.
     */
    private TextView equalizerSummary;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageContent(R.layout.activity_audio_settings);

        equalizerSummary = findViewById(R.id.equalizerSummary);
        showEqualizerChoice();

        bindSwitch(R.id.pauseOnCallSwitch, storageUtil.getPauseOnPCSwitch());

        bindSwitch(R.id.resumeAfterCallSwitch, storageUtil.getResumeAfterPCSwitch());

        bindSwitch(R.id.shakeToShuffleSwitch, storageUtil.getShakeToShuffleSwitch());

        bindSwitch(R.id.hoverToPlayNextSwitch, storageUtil.getHoverToPlayNextSwitch());
    }

    /**
     * Row 0 is the system panel (choice 0), row 1 the in-app equalizer (choice 1).
     */
    private String[] equalizerItems() {
        // Built on each call so the strings follow the current resources.
        return new String[]{getString(R.string.equalizer_system), getString(R.string.equalizer_in_app)};
    }

    private void showEqualizerChoice() {
        // Any stored value other than 1 counts as the system panel, so an unset or stray value
        // such as 2 shows row 0.
        equalizerSummary.setText(equalizerItems()[storageUtil.getEqualizerChoice() == 1 ? 1 : 0]);
    }

    public void equalizerChoiceOnClick(View view) {
        AlertDialog.Builder builder = dialogBuilder();
        // The checked row uses the same mapping as the summary, so the two never disagree.
        builder.setSingleChoiceItems(equalizerItems(), storageUtil.getEqualizerChoice() == 1 ? 1 : 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tapped row index, 0 or 1, is stored as the choice itself; picking a
                        // row closes the dialog without an OK button.
                        storageUtil.setEqualizerChoice(which);
                        showEqualizerChoice();
                        dialog.dismiss();
                    }
                });
        showDialog(builder);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Matched by view id; buttons other than the four bound switches are ignored.
        if (compoundButton.getId() == R.id.pauseOnCallSwitch) {
            storageUtil.setPauseOnPCSwitch(isChecked);
        } else if (compoundButton.getId() == R.id.resumeAfterCallSwitch) {
            storageUtil.setResumeAfterPCSwitch(isChecked);
        } else if (compoundButton.getId() == R.id.shakeToShuffleSwitch) {
            storageUtil.setShakeToShuffleSwitch(isChecked);
        } else if (compoundButton.getId() == R.id.hoverToPlayNextSwitch) {
            storageUtil.setHoverToPlayNextSwitch(isChecked);
        }
    }
}
