/*
 * Keeps the player's settings, play queue, equalizer state and tab layout in one private
 * SharedPreferences file. Numbers and flags go through putInt and putBoolean, and two string
 * settings are written directly. Lists go through putObject, which turns them into Java-serialized
 * bytes encoded as a Base64 string, and getList turns that string back into a list. Each getter
 * reads the same key string as its setter and supplies its own default when the key was never
 * written. Every write uses apply(), so a later read on the same preferences sees the new value
 * before it reaches disk.
 */
package com.pelnotra.musicana.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.pelnotra.musicana.models.SongInfoModel;
import com.pelnotra.musicana.models.TabsReorderModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The app's settings and its play queue, kept in SharedPreferences. Lists are stored as
 * serialized objects, so each load hands back a fresh list.
 */
public class StorageUtil {

    /**
     * Name of the preferences file; renaming it would start every setting over from its default,
     * since older values stay in the old file.
     */
    private static final String STORAGE = "com.pelnotra.musicana.STORAGE";

    /**
     * Opened once in the constructor and shared by every getter and setter of this instance.
     */
    private SharedPreferences preferences;

    public StorageUtil(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
    }

    /**
     * Each object inside the value must be Serializable as well, or writeObject throws. In that
     * case nothing is written and the key keeps its previous value.
     */
    private void putObject(String key, Serializable value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            // Closing flushes the object stream's buffer into bytes, so toByteArray gets the
            // complete serialized form.
            out.close();
            // Base64.DEFAULT may insert line breaks; getList decodes with the same flag, so the
            // two must stay in step.
            preferences.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    private <T> ArrayList<T> getList(String key) {
        String stored = preferences.getString(key, null);
        // A key that was never written gives null here, and loaders such as loadAudio hand that
        // null straight back to their callers.
        if (stored == null) return null;
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.DEFAULT)));
            return (ArrayList<T>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each call makes its own editor and applies it, so saving several settings means several
     * separate writes.
     */
    private void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    // Play queue

    public void storeAudio(ArrayList<SongInfoModel> arrayList) {
        // The whole queue is rewritten on each call; nothing is appended.
        putObject("audioArrayList", arrayList);
    }

    public ArrayList<SongInfoModel> loadAudio() {
        return getList("audioArrayList");
    }

    public void storeAudioIndex(int index) {
        putInt("audioIndex", index);
    }

    public int loadAudioIndex() {
        // -1 is returned before any index has been stored.
        return preferences.getInt("audioIndex", -1);
    }

    public void storeOriginalList(ArrayList<SongInfoModel> arrayList) {
        // Kept under its own key, so storing this list never changes the queue under
        // audioArrayList, and the reverse holds too.
        putObject("originalList", arrayList);
    }

    public ArrayList<SongInfoModel> loadOriginalList() {
        return getList("originalList");
    }

    public void setRepeatStatus(int status) {
        putInt("repeatStatus", status);
    }

    public int getRepeatStatus() {
        // 0 is returned before any repeat status has been stored.
        return preferences.getInt("repeatStatus", 0);
    }

    public void setShuffleStatus(boolean status) {
        putBoolean("shuffleStatus", status);
    }

    public boolean getShuffleStatus() {
        return preferences.getBoolean("shuffleStatus", false);
    }

    /**
     * True until the service first starts: the now-playing panel stays hidden till then.
     */
    public boolean getSlideStatus() {
        // The default of true holds until setSlideStatus runs.
        return preferences.getBoolean("slideStatus", true);
    }

    public void setSlideStatus() {
        // Only ever writes false. Nothing in this class sets the flag back to true.
        putBoolean("slideStatus", false);
    }

    // Now-playing screen, notification and widgets

    public void setSelectScreen(int screen) {
        putInt("selectScreen", screen);
    }

    public int getSelectScreen() {
        // 0 is returned before any screen has been chosen.
        return preferences.getInt("selectScreen", 0);
    }

    public void setDefaultNotiSwitch(boolean status) {
        putBoolean("defaultNotiSwitch", status);
    }

    public boolean getDefaultNotiSwitch() {
        // The default notification switch starts on.
        return preferences.getBoolean("defaultNotiSwitch", true);
    }

    public void setBlurCoverSwitch(boolean status) {
        putBoolean("blurCoverSwitch", status);
    }

    public boolean getBlurCoverSwitch() {
        return preferences.getBoolean("blurCoverSwitch", false);
    }

    public void setShowArtLockscreenSwitch(boolean status) {
        putBoolean("showArtLockscreenSwitch", status);
    }

    public boolean getShowArtLockscreenSwitch() {
        // Showing art on the lock screen starts on.
        return preferences.getBoolean("showArtLockscreenSwitch", true);
    }

    public void setWidgetType(String type) {
        preferences.edit().putString("widgetType", type).apply();
    }

    public String getWidgetType() {
        // The stored string is returned exactly as setWidgetType wrote it.
        return preferences.getString("widgetType", "");
    }

    public void setAdaptiveWidgetSwitch(boolean status) {
        putBoolean("adaptiveWidgetSwitch", status);
    }

    public boolean getAdaptiveWidgetSwitch() {
        return preferences.getBoolean("adaptiveWidgetSwitch", false);
    }

    public void setAlbumArtistAdaptiveSwitch(boolean status) {
        putBoolean("albumArtistAdaptiveSwitch", status);
    }

    public boolean getAlbumArtistAdaptiveSwitch() {
        return preferences.getBoolean("albumArtistAdaptiveSwitch", false);
    }

    // Headset, calls and sensors

    public void setPauseHeadphone(boolean status) {
        putBoolean("pauseHeadphone", status);
    }

    public boolean getPauseHeadphone() {
        // Pausing for headphones starts on.
        return preferences.getBoolean("pauseHeadphone", true);
    }

    public void setPauseOnPCSwitch(boolean status) {
        putBoolean("pauseOnPCSwitch", status);
    }

    public boolean getPauseOnPCSwitch() {
        // Pausing on a phone call starts on, while resuming afterwards starts off.
        return preferences.getBoolean("pauseOnPCSwitch", true);
    }

    public void setResumeAfterPCSwitch(boolean status) {
        putBoolean("resumeAfterPCSwitch", status);
    }

    public boolean getResumeAfterPCSwitch() {
        return preferences.getBoolean("resumeAfterPCSwitch", false);
    }

    public void setHeadsetEnableSwitch(boolean status) {
        putBoolean("headsetEnableSwitch", status);
    }

    public boolean getHeadsetEnableSwitch() {
        return preferences.getBoolean("headsetEnableSwitch", true);
    }

    /**
     * Click actions: 0 none, 1 previous, 2 next.
     */
    public void setDoubleClickAction(int action) {
        // The double, triple and long click actions all default to 0, which is no action.
        putInt("doubleClickAction", action);
    }

    public int getDoubleClickAction() {
        return preferences.getInt("doubleClickAction", 0);
    }

    public void setTripleClickAction(int action) {
        putInt("tripleClickAction", action);
    }

    public int getTripleClickAction() {
        return preferences.getInt("tripleClickAction", 0);
    }

    public void setLongClickAction(int action) {
        putInt("longClickAction", action);
    }

    public int getLongClickAction() {
        return preferences.getInt("longClickAction", 0);
    }

    public void setShakeToShuffleSwitch(boolean status) {
        putBoolean("shakeToShuffleSwitch", status);
    }

    public boolean getShakeToShuffleSwitch() {
        // The shake and hover switches both start off.
        return preferences.getBoolean("shakeToShuffleSwitch", false);
    }

    public void setHoverToPlayNextSwitch(boolean status) {
        putBoolean("hoverToPlayNextSwitch", status);
    }

    public boolean getHoverToPlayNextSwitch() {
        return preferences.getBoolean("hoverToPlayNextSwitch", false);
    }

    // Equalizer

    /**
     * 1 the in-app equalizer, else the system's panel.
     */
    public void setEqualizerChoice(int choice) {
        putInt("equalizerChoice", choice);
    }

    public int getEqualizerChoice() {
        // The default 0 is not 1, so the system's equalizer panel is chosen until the user picks
        // the in-app one.
        return preferences.getInt("equalizerChoice", 0);
    }

    public void setEqualizerStatus(boolean status) {
        putBoolean("equalizerStatus", status);
    }

    public boolean getEqualizerStatus() {
        return preferences.getBoolean("equalizerStatus", false);
    }

    public void setPresetSpinner(int position) {
        putInt("presetSpinner", position);
    }

    public int getPresetSpinner() {
        // -1 is returned before any preset position has been stored.
        return preferences.getInt("presetSpinner", -1);
    }

    /**
     * Replaces the band levels used when no preset is chosen: the list holds the latest alone.
     */
    public void storeEqualizerPresetProgressWhnNoSelect(String bandLevels) {
        // A new one-item list is built on each call, so the previous band levels are dropped, not
        // kept alongside. Loading gives that list of one, or null if nothing was ever stored.
        ArrayList<String> list = new ArrayList<>();
        list.add(bandLevels);
        putObject("equalizerPresetProgressWhnNoSelect", list);
    }

    public ArrayList<String> loadEqualizerPresetProgressWhnNoSelect() {
        return getList("equalizerPresetProgressWhnNoSelect");
    }

    /**
     * Appends the band levels of one user preset.
     */
    public void storeEqualizerPresetProgressArray(String bandLevels) {
        // Read, append, write: after two calls with "a" and then "b", the stored list is ["a",
        // "b"]. The loader never returns null, so the first call starts from an empty list.
        ArrayList<String> list = loadEqualizerPresetProgressArray();
        list.add(bandLevels);
        putObject("equalizerPresetProgressArray", list);
    }

    public ArrayList<String> loadEqualizerPresetProgressArray() {
        ArrayList<String> list = getList("equalizerPresetProgressArray");
        // Unlike the other list loaders, this one turns a missing or unreadable entry into an
        // empty list.
        return list == null ? new ArrayList<String>() : list;
    }

    public void storeEqualizerPresetArray(ArrayList<String> presetNames) {
        // Stored under its own key; nothing in this class keeps it the same length as the progress
        // array.
        putObject("equalizerPresetArray", presetNames);
    }

    public ArrayList<String> loadEqualizerPresetArray() {
        // Gives null when no names were stored, so callers must check for it.
        return getList("equalizerPresetArray");
    }

    public void setBassBoostProgress(int progress) {
        putInt("bassBoostProgress", progress);
    }

    public int getBassBoostProgress() {
        // Bass boost, virtualizer and loudness all start at 0.
        return preferences.getInt("bassBoostProgress", 0);
    }

    public void setVirtualizerProgress(int progress) {
        putInt("virtualizerProgress", progress);
    }

    public int getVirtualizerProgress() {
        return preferences.getInt("virtualizerProgress", 0);
    }

    public void setLoudnessProgress(int progress) {
        putInt("loudnessProgress", progress);
    }

    public int getLoudnessProgress() {
        return preferences.getInt("loudnessProgress", 0);
    }

    /**
     * The id of the chosen reverb radio button; -1 when none is chosen.
     */
    public void setReverbSpinner(int id) {
        putInt("reverbSpinner", id);
    }

    public int getReverbSpinner() {
        // -1 is returned until a reverb button has been chosen.
        return preferences.getInt("reverbSpinner", -1);
    }

    // Appearance and general

    /**
     * 0 English, 1 Spanish, 2 Russian, 3 Brazilian Portuguese; -1 the device's language.
     */
    public void setLanguage(int language) {
        putInt("language", language);
    }

    public int getLanguage() {
        // The default of -1 follows the device's language.
        return preferences.getInt("language", -1);
    }

    public void setFont(int font) {
        putInt("font", font);
    }

    public int getFont() {
        // Font 0 is returned before any font has been chosen.
        return preferences.getInt("font", 0);
    }

    public void setFullScreenCheck(boolean status) {
        putBoolean("fullScreenCheck", status);
    }

    public boolean getFullScreenCheck() {
        return preferences.getBoolean("fullScreenCheck", false);
    }

    public void setViewPagerAnim(int anim) {
        putInt("viewPagerAnim", anim);
    }

    public int getViewPagerAnim() {
        return preferences.getInt("viewPagerAnim", 0);
    }

    public void setWallpaperStatus(String uri) {
        // The URI is kept as a plain string, with no check on its contents.
        preferences.edit().putString("wallpaperStatus", uri).apply();
    }

    public String getWallpaperStatus() {
        return preferences.getString("wallpaperStatus", "");
    }

    public void setLyricsSupport(int support) {
        putInt("lyricsSupport", support);
    }

    /**
     * 0 when online lyrics are allowed.
     */
    public int getLyricsSupport() {
        // The default of 0 allows online lyrics.
        return preferences.getInt("lyricsSupport", 0);
    }

    // Tabs

    public void setHomeTab(int index) {
        putInt("homeTab", index);
    }

    public int getHomeTab() {
        // -1 is returned before a home tab has been set.
        return preferences.getInt("homeTab", -1);
    }

    /**
     * The enabled tabs, in their order.
     */
    public void storeTabs(ArrayList<TabsReorderModel> tabs) {
        // Kept apart from tabsSettings, so the visible tab order and the editor's full list are
        // each saved and loaded on their own.
        putObject("tabs", tabs);
    }

    public ArrayList<TabsReorderModel> loadTabs() {
        return getList("tabs");
    }

    /**
     * Every tab with its flags, as the tab editor shows them.
     */
    public void storeTabsSettings(ArrayList<TabsReorderModel> tabs) {
        putObject("tabsSettings", tabs);
    }

    public ArrayList<TabsReorderModel> loadTabsSettings() {
        // Gives null until the editor has stored its list.
        return getList("tabsSettings");
    }

    // Library lists

    public void setSortOptionSongFrag(int option) {
        putInt("sortOptionSongFrag", option);
    }

    public int getSortOptionSongFrag() {
        // The song, album, artist and genre sort options each have their own key, and all default
        // to 0.
        return preferences.getInt("sortOptionSongFrag", 0);
    }

    public void setSortOptionAlbumFrag(int option) {
        putInt("sortOptionAlbumFrag", option);
    }

    public int getSortOptionAlbumFrag() {
        return preferences.getInt("sortOptionAlbumFrag", 0);
    }

    public void setSortOptionArtistFrag(int option) {
        putInt("sortOptionArtistFrag", option);
    }

    public int getSortOptionArtistFrag() {
        return preferences.getInt("sortOptionArtistFrag", 0);
    }

    public void setSortOptionGenreFrag(int option) {
        putInt("sortOptionGenreFrag", option);
    }

    public int getSortOptionGenreFrag() {
        return preferences.getInt("sortOptionGenreFrag", 0);
    }

    /**
     * Columns of the album grid, less one.
     */
    public void setGridOptionAlbumFrag(int option) {
        putInt("gridOptionAlbumFrag", option);
    }

    public int getGridOptionAlbumFrag() {
        // The default of 1 means a grid of two columns.
        return preferences.getInt("gridOptionAlbumFrag", 1);
    }

    /**
     * Minimum song length in seconds; 0 shows every song.
     */
    public void setDurationFilter(int seconds) {
        putInt("durationFilter", seconds);
    }

    public int getDurationFilter() {
        // The default of 0 filters no song out by length.
        return preferences.getInt("durationFilter", 0);
    }

    /**
     * Folder filters as SQL LIKE patterns on the song's path.
     */
    public void storeFolderPaths(ArrayList<String> paths) {
        putObject("folderPaths", paths);
    }

    public ArrayList<String> loadFolderPaths() {
        // Gives null when no folders were ever stored, as opposed to an empty stored list.
        return getList("folderPaths");
    }

    public void setfolderFilterSwitchStatus(boolean status) {
        putBoolean("folderFilterSwitchStatus", status);
    }

    public boolean getfolderFilterSwitchStatus() {
        // The folder filter starts off, so stored paths have no effect until it is switched on.
        return preferences.getBoolean("folderFilterSwitchStatus", false);
    }

    public void setArtDownloadSwitch(boolean status) {
        putBoolean("artDownloadSwitch", status);
    }

    public boolean getArtDownloadSwitch() {
        // Art download starts off.
        return preferences.getBoolean("artDownloadSwitch", false);
    }

    public void setArtDownloadWifiOnlySwitch(boolean status) {
        putBoolean("artDownloadWifiOnlySwitch", status);
    }

    public boolean getArtDownloadWifiOnlySwitch() {
        // Starts on, so once downloading is enabled it keeps to Wi-Fi unless the user changes
        // this.
        return preferences.getBoolean("artDownloadWifiOnlySwitch", true);
    }
}
