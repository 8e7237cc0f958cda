/*
 * Shows three summary lines for the headset click actions and two switches, all read from storage
 * on open. Each of the three click rows opens one shared single-choice dialog. chooseAction passes
 * a click kind, which getAction and setAction turn into the matching stored value; the pick is
 * stored and all summaries are redrawn. Switch changes are stored in onCheckedChanged by view id.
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
 * Pause on unplug and the headset button: whether clicks are counted, and what a double click,
 * triple click and long press do (0 nothing, 1 previous song, 2 next song).
 */
public class HeadsetSettings extends SettingsPage {

    /**
     * Click kinds used only inside this class to choose the stored setting; they are never stored
     * themselves.
     */
    private static final int DOUBLE_CLICK = 0;
    private static final int TRIPLE_CLICK = 1;
    private static final int LONG_CLICK = 2;

    private TextView doubleClickSummary, tripleClickSummary, longClickSummary;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageContent(R.layout.activity_headset_settings);

        doubleClickSummary = findViewById(R.id.doubleClickSummary);
        tripleClickSummary = findViewById(R.id.tripleClickSummary);
        longClickSummary = findViewById(R.id.longClickSummary);
        showActions();

        bindSwitch(R.id.pauseOnUnplugSwitch, storageUtil.getPauseHeadphone());

        bindSwitch(R.id.headsetButtonsSwitch, storageUtil.getHeadsetEnableSwitch());
    }

    /**
     * The index in this array is the stored action.
     */
    private String[] actionItems() {
        // Rebuilt on each call from the current resources.
        return new String[]{getString(R.string.click_none), getString(R.string.click_previous), getString(R.string.click_next)};
    }

    private String actionName(int action) {
        // Values outside 0..2 show the label for doing nothing; for example, a stored 5 reads as
        // row 0.
        return action >= 0 && action <= 2 ? actionItems()[action] : actionItems()[0];
    }

    private void showActions() {
        doubleClickSummary.setText(actionName(storageUtil.getDoubleClickAction()));
        tripleClickSummary.setText(actionName(storageUtil.getTripleClickAction()));
        longClickSummary.setText(actionName(storageUtil.getLongClickAction()));
    }

    /**
     * Anything other than the double or triple kind reads the long-press action.
     */
    private int getAction(int click) {
        if (click == DOUBLE_CLICK) return storageUtil.getDoubleClickAction();
        if (click == TRIPLE_CLICK) return storageUtil.getTripleClickAction();
        return storageUtil.getLongClickAction();
    }

    /**
     * Same mapping as getAction, so a kind reads and writes the same setting.
     */
    private void setAction(int click, int action) {
        if (click == DOUBLE_CLICK) storageUtil.setDoubleClickAction(action);
        else if (click == TRIPLE_CLICK) storageUtil.setTripleClickAction(action);
        else storageUtil.setLongClickAction(action);
    }

    private void chooseAction(final int click) {
        AlertDialog.Builder builder = dialogBuilder();
        // The stored action is passed as the checked row as is; the tapped row index, 0 to 2, is
        // stored as the new action.
        builder.setSingleChoiceItems(actionItems(), getAction(click), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setAction(click, which);
                // All three summaries are redrawn, though only one changed.
                showActions();
                dialog.dismiss();
            }
        });
        showDialog(builder);
    }

    /**
     * These three differ only in the click kind passed to chooseAction.
     */
    public void doubleClickOnClick(View view) {
        chooseAction(DOUBLE_CLICK);
    }

    public void tripleClickOnClick(View view) {
        chooseAction(TRIPLE_CLICK);
    }

    public void longClickOnClick(View view) {
        chooseAction(LONG_CLICK);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Only the two bound switches are matched; other buttons are ignored.
        if (compoundButton.getId() == R.id.pauseOnUnplugSwitch) {
            storageUtil.setPauseHeadphone(isChecked);
        } else if (compoundButton.getId() == R.id.headsetButtonsSwitch) {
            storageUtil.setHeadsetEnableSwitch(isChecked);
        }
    }
}
