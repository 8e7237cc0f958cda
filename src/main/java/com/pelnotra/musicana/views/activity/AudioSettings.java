package com.pelnotra.musicana.views.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.pelnotra.musicana.ContextWrapper;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.utils.StorageUtil;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Equalizer choice and the playback reactions to calls, shakes and the proximity sensor. The
 * service reads them as it runs; the equalizer choice takes effect when the service next starts.
 */
public class AudioSettings extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    private StorageUtil storageUtil;
    private TextView equalizerSummary;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(ContextWrapper.wrap(base, ContextWrapper.getLang(base))));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_settings);
        storageUtil = new StorageUtil(this);

        equalizerSummary = findViewById(R.id.equalizerSummary);
        showEqualizerChoice();

        // Saved states are set before the listeners, so restoring them writes nothing back.
        Switch pauseOnCallSwitch = findViewById(R.id.pauseOnCallSwitch);
        pauseOnCallSwitch.setChecked(storageUtil.getPauseOnPCSwitch());
        pauseOnCallSwitch.setOnCheckedChangeListener(this);

        Switch resumeAfterCallSwitch = findViewById(R.id.resumeAfterCallSwitch);
        resumeAfterCallSwitch.setChecked(storageUtil.getResumeAfterPCSwitch());
        resumeAfterCallSwitch.setOnCheckedChangeListener(this);

        Switch shakeToShuffleSwitch = findViewById(R.id.shakeToShuffleSwitch);
        shakeToShuffleSwitch.setChecked(storageUtil.getShakeToShuffleSwitch());
        shakeToShuffleSwitch.setOnCheckedChangeListener(this);

        Switch hoverToPlayNextSwitch = findViewById(R.id.hoverToPlayNextSwitch);
        hoverToPlayNextSwitch.setChecked(storageUtil.getHoverToPlayNextSwitch());
        hoverToPlayNextSwitch.setOnCheckedChangeListener(this);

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

    /**
     * Row 0 is the system panel (choice 0), row 1 the in-app equalizer (choice 1).
     */
    private String[] equalizerItems() {
        return new String[]{getString(R.string.equalizer_system), getString(R.string.equalizer_in_app)};
    }

    private void showEqualizerChoice() {
        equalizerSummary.setText(equalizerItems()[storageUtil.getEqualizerChoice() == 1 ? 1 : 0]);
    }

    public void equalizerChoiceOnClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyListDialogStyle);
        builder.setSingleChoiceItems(equalizerItems(), storageUtil.getEqualizerChoice() == 1 ? 1 : 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        storageUtil.setEqualizerChoice(which);
                        showEqualizerChoice();
                        dialog.dismiss();
                    }
                });
        builder.setNeutralButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.color.translucent_black);
        dialog.show();
    }

    public void goBack(View view) {
        onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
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
