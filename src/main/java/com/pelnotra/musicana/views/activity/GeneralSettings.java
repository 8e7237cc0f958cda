/*
 * Shows three summary lines and three switches for display and library options, all read from
 * storage when the page opens. Language, minimum duration and music folders are each chosen in a
 * dialog, and each dialog stores the pick and refreshes the summaries through showSummaries.
 * Changes to the folder filter, its switch or the duration are also announced by local broadcast,
 * so the library screen can rebuild its song list. A language change also clears the saved tabs
 * and home tab, to take effect after a restart.
 */
package com.pelnotra.musicana.views.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnotra.musicana.R;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeSet;


/**
 * Full screen, language, the song filters (minimum duration, music folders) and online lyrics.
 * A filter change is sent to MainActivity, which reloads the Songs tab.
 */
public class GeneralSettings extends SettingsPage {

    /**
     * Sent only inside this app through LocalBroadcastManager, with no extras: the new filter
     * values travel through storage.
     */
    private static final String ACTION_UPDATE_SONG_FOLDER_FILTER = "com.pelnotra.musicana.ACTION_UPDATE_SONG_FOLDER_FILTER";
    private static final String ACTION_UPDATE_SONG_DURATION_FILTER = "com.pelnotra.musicana.ACTION_UPDATE_SONG_DURATION_FILTER";

    /**
     * The index is the stored language: 0 en, 1 es, 2 ru_RU, 3 pt_BR.
     */
    private static final String[] LANGUAGES = {"English", "Español", "Русский", "Português (Brasil)"};

    /**
     * Found in onCreate before showSummaries first runs, which writes all three.
     */
    private TextView languageSummary, durationSummary, folderSummary;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageContent(R.layout.activity_general_settings);

        languageSummary = findViewById(R.id.languageSummary);
        durationSummary = findViewById(R.id.durationSummary);
        folderSummary = findViewById(R.id.folderSummary);

        bindSwitch(R.id.fullScreenSwitch, storageUtil.getFullScreenCheck());

        bindSwitch(R.id.folderFilterSwitch, storageUtil.getfolderFilterSwitchStatus());

        // Lyrics support 0 allows the online search, 1 does not.
        bindSwitch(R.id.onlineLyricsSwitch, storageUtil.getLyricsSupport() == 0);

        showSummaries();
    }

    private void showSummaries() {
        int language = storageUtil.getLanguage();
        // A stored value outside 0..3 shows an empty summary.
        languageSummary.setText(language >= 0 && language < LANGUAGES.length ? LANGUAGES[language] : "");

        int duration = storageUtil.getDurationFilter();
        // For example, 30 gives the seconds text with "30"; 0 or below gives the filter-off text.
        durationSummary.setText(duration > 0 ? getString(R.string.duration_seconds, String.valueOf(duration))
                : getString(R.string.duration_filter_off));

        ArrayList<String> paths = storageUtil.loadFolderPaths();
        // No stored list counts as zero folders.
        folderSummary.setText(getString(R.string.folders_chosen, String.valueOf(paths == null ? 0 : paths.size())));
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton.getId() == R.id.fullScreenSwitch) {
            storageUtil.setFullScreenCheck(isChecked);
            // The flag is stored before applyFullScreen runs.
            applyFullScreen();
        } else if (compoundButton.getId() == R.id.folderFilterSwitch) {
            storageUtil.setfolderFilterSwitchStatus(isChecked);
            // Only the on/off state changes here; the chosen folders stay as stored.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_UPDATE_SONG_FOLDER_FILTER));
        } else if (compoundButton.getId() == R.id.onlineLyricsSwitch) {
            // Switch on writes 0 and off writes 1, the reverse of the boolean.
            storageUtil.setLyricsSupport(isChecked ? 0 : 1);
        }
    }

    /**
     * The language is read when the app and each screen start, so a change needs a restart.
     */
    public void languageOnClick(View view) {
        int language = storageUtil.getLanguage();
        AlertDialog.Builder builder = dialogBuilder();
        // Outside 0..3 the device language is in use and no row is checked.
        builder.setSingleChoiceItems(LANGUAGES, language >= 0 && language < LANGUAGES.length ? language : -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Picking the language already in use only refreshes the summary and closes, so
                // the saved tabs are kept.
                if (which != storageUtil.getLanguage()) {
                    storageUtil.setLanguage(which);
                    // Saved tabs are named in the old language: the next start shows the default six.
                    storageUtil.storeTabs(null);
                    storageUtil.storeTabsSettings(null);
                    // -1 clears the chosen home tab along with the tabs.
                    storageUtil.setHomeTab(-1);
                    Toast.makeText(GeneralSettings.this, R.string.restart_note, Toast.LENGTH_LONG).show();
                }
                showSummaries();
                dialog.dismiss();
            }
        });
        showDialog(builder);
    }

    /**
     * Minimum song length in seconds; empty or 0 turns the filter off.
     */
    public void durationFilterOnClick(View view) {
        // A plain number keyboard with no sign, so in the usual case only digits can be typed.
        final EditText secondsET = new EditText(this);
        secondsET.setInputType(InputType.TYPE_CLASS_NUMBER);
        secondsET.setHint(R.string.duration_filter_hint);
        // Pre-filled only when the filter is on, so an off filter shows the hint instead of 0.
        if (storageUtil.getDurationFilter() > 0)
            secondsET.setText(String.valueOf(storageUtil.getDurationFilter()));

        AlertDialog.Builder builder = dialogBuilder();
        builder.setTitle(R.string.duration_filter);
        builder.setView(secondsET);
        builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stays 0 when the text is empty or too long for an int; for example,
                // "99999999999" makes parseInt throw, which turns the filter off.
                int seconds = 0;
                try {
                    seconds = Integer.parseInt(secondsET.getText().toString().trim());
                } catch (NumberFormatException ignored) {
                }
                storageUtil.setDurationFilter(seconds);
                // Sent on OK even when the number did not change.
                LocalBroadcastManager.getInstance(GeneralSettings.this).sendBroadcast(new Intent(ACTION_UPDATE_SONG_DURATION_FILTER));
                showSummaries();
                dialog.dismiss();
            }
        });
        showDialog(builder);
    }

    /**
     * The folders that hold songs in the media store, by path.
     */
    private ArrayList<String> queryMusicFolders() {
        // A TreeSet drops duplicates and sorts the paths, so ten songs in one folder give one row,
        // and rows come in alphabetical order.
        TreeSet<String> folders = new TreeSet<>();
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String data = cursor.getString(0);
                    if (data != null) {
                        String parent = new File(data).getParent();
                        // getParent is null for a path with no folder part, and such a path is
                        // skipped.
                        if (parent != null) folders.add(parent);
                    }
                } while (cursor.moveToNext());
            }
            // Closed after the loop; a null cursor just gives an empty list.
            cursor.close();
        }
        return new ArrayList<>(folders);
    }

    /**
     * A chosen folder is stored as the LIKE pattern "folder/%", which Songs matches against _data,
     * so it takes in the folder's subfolders too.
     */
    public void folderSelectionOnClick(View view) {
        final ArrayList<String> folders = queryMusicFolders();
        ArrayList<String> stored = storageUtil.loadFolderPaths();
        // Parallel to folders: checked[i] tells whether folders.get(i) is ticked.
        final boolean[] checked = new boolean[folders.size()];
        for (int i = 0; i < folders.size(); i++) {
            // A folder is ticked when its pattern, such as "/sdcard/Music/%" for /sdcard/Music, is
            // among the stored ones.
            checked[i] = stored != null && stored.contains(folders.get(i) + "/%");
        }

        AlertDialog.Builder builder = dialogBuilder();
        builder.setTitle(R.string.music_folders);
        builder.setMultiChoiceItems(folders.toArray(new String[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Only the array changes while the dialog is open; storage is written on OK alone.
                checked[which] = isChecked;
            }
        });
        builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The list is rebuilt from the shown folders alone, so a stored pattern for a
                // folder that no longer holds songs is dropped, and an empty list is stored when
                // nothing is ticked.
                ArrayList<String> patterns = new ArrayList<>();
                for (int i = 0; i < folders.size(); i++) {
                    if (checked[i]) patterns.add(folders.get(i) + "/%");
                }
                storageUtil.storeFolderPaths(patterns);
                LocalBroadcastManager.getInstance(GeneralSettings.this).sendBroadcast(new Intent(ACTION_UPDATE_SONG_FOLDER_FILTER));
                showSummaries();
                dialog.dismiss();
            }
        });
        showDialog(builder);
    }
}
