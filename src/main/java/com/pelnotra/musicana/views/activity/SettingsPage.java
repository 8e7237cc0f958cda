package com.pelnotra.musicana.views.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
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
 * A page of the settings that SettingsActivity opens: the stored language and font, the stored
 * window mode, switches that store what they show, and list dialogs in the app's dialog style.
 */
public abstract class SettingsPage extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    protected StorageUtil storageUtil;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(ContextWrapper.wrap(base, ContextWrapper.getLang(base))));
    }

    /**
     * Shows the page's layout, full screen when that is stored.
     */
    protected void setPageContent(int layout) {
        setContentView(layout);
        storageUtil = new StorageUtil(this);
        applyFullScreen();
    }

    protected void applyFullScreen() {
        if (storageUtil.getFullScreenCheck()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.BLACK);
            }
        }
    }

    /**
     * Shows a switch in its saved state before listening to it, so restoring writes nothing back.
     */
    protected void bindSwitch(int id, boolean checked) {
        Switch settingSwitch = findViewById(id);
        settingSwitch.setChecked(checked);
        settingSwitch.setOnCheckedChangeListener(this);
    }

    protected AlertDialog.Builder dialogBuilder() {
        return new AlertDialog.Builder(this, R.style.MyListDialogStyle);
    }

    /**
     * Adds a Cancel button and shows the dialog over a translucent background.
     */
    protected void showDialog(AlertDialog.Builder builder) {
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

    /**
     * A list with one row checked; picking a row hands it on and closes the list.
     */
    protected void showChoiceDialog(String[] items, int checked, final DialogInterface.OnClickListener onChoice) {
        showDialog(dialogBuilder().setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onChoice.onClick(dialog, which);
                dialog.dismiss();
            }
        }));
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
    }

    public void goBack(View view) {
        onBackPressed();
    }
}
