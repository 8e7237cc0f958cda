/*
 * Shows the appearance settings screen, where three switches and two single-choice dialogs (font
 * and tab swipe animation) write the user's picks through a StorageUtil built in onCreate. Switch
 * changes are saved at once through onCheckedChanged. A font or animation pick is saved, then
 * restartConfirmationBox offers a restart. Restarting schedules the launch of the splash activity
 * through AlarmManager and then ends the process. onCreate also applies the stored full-screen
 * preference to this window.
 */
package com.pelnotra.musicana.views.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import com.pelnotra.musicana.ContextWrapper;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.utils.StorageUtil;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AppearanceSettings extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    private StorageUtil storageUtil;

    /**
     * The language wrapper from ContextWrapper is applied first, and the Calligraphy font wrapper
     * goes around it, so the base context carries both the chosen locale and the font injection.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(ContextWrapper.wrap(base, ContextWrapper.getLang(base))));
    }

    /**
     * Builds a single-choice list whose checked row is the stored font index, so the array order
     * here must match the indices that getFont and setFont use elsewhere. Picking a row saves it
     * and asks for a restart. Cancel closes the dialog without saving.
     */
    public void fontSelectionOnClick(View view) {

        final String[] Fonts = {"Raleway", "Lato", "Quicksand", "Caviar Dreams", "Walkway"};

        final AlertDialog.Builder fontBuilder = new AlertDialog.Builder(this, R.style.MyListDialogStyle);

        fontBuilder.setSingleChoiceItems(Fonts, storageUtil.getFont(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The cases cover every index of the five-entry array, so any row tap is stored.
                // For example, tapping "Quicksand" stores 2. An index outside 0–4 would skip
                // saving but would still dismiss the dialog and show the restart prompt.
                switch (which) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        storageUtil.setFont(which);
                        break;
                }
                dialog.dismiss();
                restartConfirmationBox();
            }
        });

        // The neutral button only dismisses, so no restart prompt appears when nothing was chosen.
        fontBuilder.setNeutralButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog fontDialog = fontBuilder.create();
        fontDialog.getWindow().setBackgroundDrawableResource(R.color.translucent_black);
        fontDialog.show();
    }

    public void goBackAppearance(View view) {
        onBackPressed();
    }

    /**
     * One listener serves all three switches, and each write is routed by the view id. A switch
     * with any other id is ignored.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton.getId() == R.id.artistAndAlbumAdaptiveSwitch) {
            storageUtil.setAlbumArtistAdaptiveSwitch(isChecked);
        }

        if (compoundButton.getId() == R.id.adaptiveWidgetSwitch) {
            storageUtil.setAdaptiveWidgetSwitch(isChecked);
        }

        if (compoundButton.getId() == R.id.notificationSwitch) {
            storageUtil.setDefaultNotiSwitch(isChecked);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appearance_settings);

        // Every handler reads storageUtil, so this assignment must happen before any view can
        // receive a click or a checked change.
        storageUtil = new StorageUtil(this);

        // Each switch gets its stored value before the listener is attached. Setting the value
        // first keeps onCheckedChanged from firing and writing the same value back during setup.
        final Switch artistAdaptiveSwitch = findViewById(R.id.artistAndAlbumAdaptiveSwitch);
        artistAdaptiveSwitch.setChecked(storageUtil.getAlbumArtistAdaptiveSwitch());
        final Switch adaptiveWidgetSwitch = findViewById(R.id.adaptiveWidgetSwitch);
        adaptiveWidgetSwitch.setChecked(storageUtil.getAdaptiveWidgetSwitch());
        ((Switch) findViewById(R.id.artistAndAlbumAdaptiveSwitch)).setOnCheckedChangeListener(this);
        ((Switch) findViewById(R.id.adaptiveWidgetSwitch)).setOnCheckedChangeListener(this);

        Switch notiSwitch = findViewById(R.id.notificationSwitch);
        notiSwitch.setChecked(storageUtil.getDefaultNotiSwitch());
        notiSwitch.setOnCheckedChangeListener(this);

        // When full screen is stored as on, the no-limits layout flag is cleared and the
        // full-screen flag is set. Otherwise full screen is cleared, and on API 21 and above the
        // status bar is painted black, since setStatusBarColor exists only from Lollipop on.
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
     * Shows the custom dialog_restart_app layout. Its view with id delete acts as "restart now"
     * and its view with id cancel acts as "later". The window background is made transparent so
     * that only the inflated layout is drawn.
     */
    public void restartConfirmationBox() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_restart_app, null);
        ImageView restartNow = view.findViewById(R.id.delete);
        ImageView restartLater = view.findViewById(R.id.cancel);
        builder.setView(view);
        final android.support.v7.app.AlertDialog restartDialog = builder.create();
        //noinspection ConstantConditions
        restartDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        restartDialog.show();

        restartNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartMusicana();
            }
        });

        restartLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartDialog.dismiss();
            }
        });
    }

    public void restartMusicana() {
        Intent launchIntent = new Intent(getApplicationContext(), splash.class);
        // Request code 98 together with FLAG_CANCEL_CURRENT replaces any earlier pending relaunch
        // intent with the same code, so repeated taps leave only one pending launch.
        PendingIntent Pintent = PendingIntent.getActivity(getApplicationContext(), 98, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (mgr != null) {
            // The launch is set 100 ms after the current wall-clock time, which leaves room for
            // System.exit below to end the process first. If AlarmManager is unavailable, the app
            // still exits but is not relaunched.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, Pintent);
        }
        System.exit(0);
    }

    /**
     * Works the same way as the font dialog but offers six entries, so the stored animation index
     * ranges from 0 to 5. A pick is saved and followed by the restart prompt, and Cancel only
     * dismisses.
     */
    public void tabSwipeAnimOnClick(View view) {
        final String[] anim = {"None", "Accordian", "Foreground to background", "Rotate up", "Draw from back", "Zoom out slide"};

        final AlertDialog.Builder animBuilder = new AlertDialog.Builder(this, R.style.MyListDialogStyle);

        animBuilder.setSingleChoiceItems(anim, storageUtil.getViewPagerAnim(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        storageUtil.setViewPagerAnim(which);
                        break;
                }
                dialog.dismiss();
                restartConfirmationBox();
            }
        });

        animBuilder.setNeutralButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog animDialog = animBuilder.create();
        animDialog.getWindow().setBackgroundDrawableResource(R.color.translucent_black);
        animDialog.show();
    }
}
