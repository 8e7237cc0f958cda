/*
 * Drives the Songs tab of a freshly started app through each song action and checks the effect in
 * the media store, the music folder and the rows shown. The actions are adding to playlists,
 * saving the queue, deleting, editing tags, setting the ringtone and sharing. Each test fills the
 * store with the sample songs, then starts the main activity. Helpers open a row's panel, tap
 * list-dialog items, and read titles back from the store, a playlist or the list. Clicks post work
 * to the main looper, so steps idle the looper or move its clock on before asserting. Later steps
 * in a test rely on the state that earlier steps leave behind.
 */
package com.pelnotra.musicana.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnotra.musicana.AppDriver;
import com.pelnotra.musicana.MediaStoreSetup;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.SongInfoModel;
import com.pelnotra.musicana.views.activity.MainActivity;
import com.pelnotra.musicana.views.activity.QueuePlaylist;
import com.pelnotra.musicana.views.adapters.SectionsPageAdapter;
import com.pelnotra.musicana.views.fragments.Songs;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The song actions of the Songs tab (a row's panel and the multi-select buttons), run over the
 * sample music.
 */
@RunWith(RobolectricTestRunner.class)
public class SongMenuOptionsTest {

    /**
     * Sample music folder from MediaStoreSetup; deletions and tag edits are checked against its
     * files by file name.
     */
    private File folder;
    private MainActivity main;
    /**
     * The Songs tab's recycler view, looked up inside the pager; the row helpers index its
     * children, so row 0 is the top visible row, Delta in title order.
     */
    private RecyclerView list;

    @Before
    public void startApp() {
        // The store is filled before the app starts, so the Songs tab's first load already sees
        // the five sample songs.
        folder = MediaStoreSetup.setUp();
        main = AppDriver.startApp();
        list = ((ViewPager) main.findViewById(R.id.viewpager)).findViewById(R.id.recyclerView);
    }

    /**
     * New playlist first rejects an empty name with a toast and keeps the dialog open; once named,
     * the playlist holds only the row's song. The two selected songs added next are appended after
     * Delta in play order, and the Playlists tab then lists Road.
     */
    @Test
    public void addsRowSongToANewPlaylistThenSelectedSongsToIt() {
        tapPanel(0, R.id.AddPlayListLayout);
        chooseItem(0); // "New playlist"
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        nameDialog.findViewById(R.id.okImageButton).performClick();
        assertEquals("Cannot be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(nameDialog.isShowing());
        ((EditText) nameDialog.findViewById(R.id.userInputDialog)).setText("Road");
        nameDialog.findViewById(R.id.okImageButton).performClick();
        assertFalse(nameDialog.isShowing());
        assertEquals(Arrays.asList("Delta"), playlistTitles("Road"));

        // A long press starts multi-select with row 1 (First Light); the plain click on row 3
        // (Night Tram) then joins the selection instead of playing the song.
        list.getChildAt(1).findViewById(R.id.topLayout).performLongClick();
        list.getChildAt(3).findViewById(R.id.topLayout).performClick();
        main.findViewById(R.id.addSelectedToPlaylist).performClick();
        chooseItem(1); // "Road"
        assertEquals("Added to Road", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Delta", "First Light", "Night Tram"), playlistTitles("Road"));

        ViewPager pager = main.findViewById(R.id.viewpager);
        // The Playlists tab is found by its title, so the step does not depend on the order of the
        // tabs.
        pager.setCurrentItem(AppDriver.tabTitles(pager).indexOf("Playlists"));
        AppDriver.settle();
        assertTrue(String.join("\n", AppDriver.rows((RecyclerView) pager.findViewById(R.id.recyclerView_playlist))).contains("Road"));
    }

    /**
     * Fills the stored queue with the whole Songs list, as playback would, then saves it from the
     * queue screen; the new playlist holds all five songs in queue order.
     */
    @Test
    public void savesTheQueueScreensQueueAsANewPlaylist() {
        // The queue as playing a song from the Songs tab stores it (the playback service itself is not run here).
        ArrayList<SongInfoModel> songs = ((Songs) songsFragment()).SongList;
        new StorageUtil(main).storeAudio(songs);
        // Index 2 marks Low Water as current, yet the saved playlist still starts at Delta, so
        // saving takes the whole queue rather than starting from the current song.
        new StorageUtil(main).storeAudioIndex(2);
        QueuePlaylist queue = AppDriver.follow(QueuePlaylist.class, new Intent(main, QueuePlaylist.class));
        AppDriver.settle();
        queue.findViewById(R.id.savePlaylistIV).performClick();
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.userInputDialog)).setText("Queue");
        nameDialog.findViewById(R.id.okImageButton).performClick();
        assertEquals(Arrays.asList("Delta", "First Light", "Low Water", "Night Tram", "Polar Wind"), playlistTitles("Queue"));
    }

    /**
     * Deletes one row through its panel, then two selected rows, then a row while the list is
     * filtered; each time, the file leaves the disk, the store drops it and the list no longer
     * shows it.
     */
    @Test
    public void deletesARowSongThenTheSelectedSongs() {
        tapPanel(0, R.id.DeleteLayout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Delete \"Delta\"?", ((TextView) dialog.findViewById(R.id.deleteQuestion)).getText().toString());
        dialog.findViewById(R.id.delete).performClick();
        // The file, the store and the list are checked only after the looper clock moves on 100
        // ms, so anything the delete posts with a short delay has already run.
        idle(100);
        assertFalse(new File(folder, "bram_delta.mp3").exists());
        assertEquals(Arrays.asList("First Light", "Low Water", "Night Tram", "Polar Wind"), storeTitles());
        assertEquals(Arrays.asList("First Light", "Low Water", "Night Tram", "Polar Wind"), shownTitles());

        // After the first delete, row 0 is First Light and row 2 is Night Tram, the two files
        // checked below.
        list.getChildAt(0).findViewById(R.id.topLayout).performLongClick();
        list.getChildAt(2).findViewById(R.id.topLayout).performClick();
        main.findViewById(R.id.deletedSelected).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // With more than one song selected, the question names the count of songs in place of a
        // title.
        assertEquals("Delete \"2 songs\"?", ((TextView) dialog.findViewById(R.id.deleteQuestion)).getText().toString());
        dialog.findViewById(R.id.delete).performClick();
        idle(100);
        assertFalse(new File(folder, "ada_first_light.mp3").exists());
        assertFalse(new File(folder, "ada_night_tram.mp3").exists());
        assertEquals(Arrays.asList("Low Water", "Polar Wind"), storeTitles());
        assertEquals(Arrays.asList("Low Water", "Polar Wind"), shownTitles());

        // While searching, the row comes off the search results and the full list.
        Songs songs = (Songs) songsFragment();
        // Filtering on "polar" leaves one row, so tapPanel(0, ...) now targets Polar Wind rather
        // than the first song of the full list.
        songs.songAdapter.getFilter().filter("polar");
        AppDriver.settle();
        assertEquals(Arrays.asList("Polar Wind"), shownTitles());
        tapPanel(0, R.id.DeleteLayout);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        idle(100);
        assertEquals(Arrays.asList(), shownTitles());
        // Clearing the filter shows that the deleted song left the full list too, not only the
        // filtered results.
        songs.songAdapter.getFilter().filter("");
        AppDriver.settle();
        assertEquals(Arrays.asList("Low Water"), shownTitles());
        assertEquals(Arrays.asList("Low Water"), storeTitles());
    }

    /**
     * Edits the title and genre in the tag dialog, then reads the tags back from the file with
     * jaudiotagger and checks the store's titles and the first row.
     */
    @Test
    public void editsTagsIntoTheFileTheStoreAndTheList() throws Exception {
        tapPanel(0, R.id.EditTag);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog opens filled with title, artist, album, genre and year, in the order that
        // fields joins them.
        assertEquals("Delta | Bram Oster | Slow Rivers | Jazz | 2012", fields(dialog));
        ((EditText) dialog.findViewById(R.id.editTagTitle)).setText("Delta Blues");
        ((EditText) dialog.findViewById(R.id.editTagGenre)).setText("Blues");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Saving gets 300 ms of looper time and a settle before the file is read back.
        idle(300);
        AppDriver.settle();

        Tag tag = AudioFileIO.read(new File(folder, "bram_delta.mp3")).getTag();
        assertEquals("Delta Blues", tag.getFirst(FieldKey.TITLE));
        assertEquals("Blues", tag.getFirst(FieldKey.GENRE));
        assertTrue(storeTitles().contains("Delta Blues"));
        // The row is read only after another 100 ms; it shows the new title with the unchanged
        // artist and the 0:03 duration.
        idle(100);
        assertEquals("Delta Blues | Bram Oster | 0:03", AppDriver.rows(list).get(0));
    }

    /**
     * With write-settings allowed, the ringtone is set at once to the song's store URI. Without
     * that access, the app asks the system write-settings screen for its own package. A cancelled
     * answer gives a toast asking to set the ringtone again, and an OK answer gives "Done".
     */
    @Test
    public void setsTheRingtoneWithWriteSettingsElseAsksForIt() {
        setCanWrite(true);
        tapPanel(0, R.id.RingtoneLayout);
        assertEquals("Ringtone set", ShadowToast.getTextOfLatestToast());
        // songUri builds the expected URI from the store's _ID for that title, so the check does
        // not depend on the ids assigned at setup.
        assertEquals(songUri("Delta"), RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE));

        setCanWrite(false);
        tapPanel(1, R.id.RingtoneLayout);
        // The request goes out for a result; receiveResult feeds the answer back through the
        // activity's result handling.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        assertEquals("package:" + main.getPackageName(), asked.getDataString());
        shadowOf(main).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertEquals("Permission not given; set the ringtone again", ShadowToast.getTextOfLatestToast());
        tapPanel(1, R.id.RingtoneLayout);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertEquals(songUri("Delta"), RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * Sharing wraps an ACTION_SEND intent in a chooser, and the stream URI comes from the app's
     * FileProvider authority.
     */
    @Test
    public void sharesTheSongFileThroughTheFileProvider() {
        tapPanel(0, R.id.ShareLayout);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // FileProvider keeps its roots from the first test of the run, so only the tail of the path is fixed.
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.pelnotra.musicana.provider", shared.getAuthority());
        // The URI string is the failure message, so a mismatch shows the full URI.
        assertTrue(shared.toString(), shared.getPath().endsWith("/Music/bram_delta.mp3"));
    }

    /**
     * A song whose data is an http URL is passed straight to each SongMenuOptions action; each
     * action must refuse with its own toast, open no dialog and leave the list untouched.
     */
    @Test
    public void refusesOnlineSongsWithToasts() {
        SongInfoModel online = new SongInfoModel(99L, "Stream", "Radio", "0", "Air", 0, 1000L,
                "http://example.com/stream.mp3", 0L, null);
        ArrayList<SongInfoModel> songs = new ArrayList<>(Arrays.asList(online));
        SongMenuOptions options = new SongMenuOptions(main);
        options.addToPlaylist(songs, options.getPlaylist(), false);
        assertEquals("Online songs cannot be added to a playlist", ShadowToast.getTextOfLatestToast());
        // The same list is handed to deleteFile for both list arguments, and the last assert shows
        // that it still holds the song.
        options.deleteFile(main, online, new ArrayList<Integer>(), songs, songs, null, null);
        assertEquals("Online songs cannot be deleted", ShadowToast.getTextOfLatestToast());
        options.editTags(main, online);
        assertEquals("Tags of online songs cannot be edited", ShadowToast.getTextOfLatestToast());
        options.setRingtone(online);
        assertEquals("Online songs cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        options.shareSong(online);
        assertEquals("Online songs cannot be shared", ShadowToast.getTextOfLatestToast());
        // None of the actions got as far as a confirmation, playlist or tag dialog.
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(1, songs.size());
    }

    // ---- helpers ----

    /** The user's answer on the write-settings screen (this Robolectric has no ShadowSettings.setCanWrite). */
    private void setCanWrite(boolean allowed) {
        // Settings.System.canWrite is answered from this app op for the app's uid and package, so
        // its mode decides the result; the assert confirms this before the test relies on it.
        shadowOf(main.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), main.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(allowed, Settings.System.canWrite(main));
    }

    private static void idle(long millis) {
        // Moves the main looper's fake clock on by millis and runs every task due within that
        // span, including delayed ones; a plain idle() runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Fragment songsFragment() {
        // Fragment 0 of the pager's adapter is taken to be the Songs tab; callers cast it to
        // Songs.
        return ((SectionsPageAdapter) ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter()).getFragment(0);
    }

    /** The song titles the Songs tab shows. */
    private List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        // Rows are joined with " | ", so the title is the text before the first separator: "Delta
        // | Bram Oster | 0:03" gives "Delta".
        for (String row : AppDriver.rows(list)) titles.add(row.split(" \\| ")[0]);
        return titles;
    }

    /** The song titles of the media store, by title. */
    private List<String> storeTitles() {
        List<String> titles = new ArrayList<>();
        // Sorted by title, so the results compare directly with fixed alphabetical lists.
        Cursor cursor = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE}, null, null, MediaStore.Audio.Media.TITLE);
        while (cursor.moveToNext()) titles.add(cursor.getString(0));
        cursor.close();
        return titles;
    }

    private Uri songUri(String title) {
        Cursor cursor = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.TITLE + "=?", new String[]{title}, null);
        // Fails the test when no store row has that title; with duplicate titles, the first row
        // returned is used.
        assertTrue(cursor.moveToFirst());
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
        cursor.close();
        return uri;
    }

    /** The tag dialog's fields, joined by " | ". */
    private static String fields(Dialog dialog) {
        List<String> values = new ArrayList<>();
        // Same order as the dialog's fields, so the expected string reads title, artist, album,
        // genre, year.
        for (int id : new int[]{R.id.editTagTitle, R.id.editTagArtist, R.id.editTagAlbum, R.id.editTagGenre, R.id.editTagYear})
            values.add(((EditText) dialog.findViewById(id)).getText().toString());
        return String.join(" | ", values);
    }

    /** Opens a row's action panel and taps one of its buttons. */
    private void tapPanel(int row, int buttonId) {
        // getChildAt counts the views attached now, which match list positions only while the list
        // sits at the top.
        View rowView = list.getChildAt(row);
        rowView.findViewById(R.id.expandArrow).performClick();
        // The panel must be open before its buttons are tapped; this catches a row whose arrow did
        // not expand it.
        assertEquals(View.VISIBLE, rowView.findViewById(R.id.expandableLayout).getVisibility());
        rowView.findViewById(buttonId).performClick();
        // Lets the action's posted work run, such as showing its dialog or toast, before the
        // caller inspects the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an item of the list dialog on screen. */
    private static void chooseItem(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks through the dialog's list view, so the dialog's own item listener receives that
        // position.
        shadowOf(dialog.getListView()).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Titles of a media store playlist's members, in play order. */
    private List<String> playlistTitles(String name) {
        List<String> titles = new ArrayList<>();
        Cursor playlists = main.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID}, MediaStore.Audio.Playlists.NAME + "=?",
                new String[]{name}, null);
        // Fails when no playlist has that name; when several share the name, the first returned is
        // used.
        assertTrue(playlists.moveToFirst());
        long id = playlists.getLong(0);
        playlists.close();
        // Members come from the playlist's members URI on the external volume, ordered by play
        // order, so songs added later come last.
        Cursor members = main.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", id),
                new String[]{MediaStore.Audio.Playlists.Members.TITLE}, null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        while (members.moveToNext()) titles.add(members.getString(0));
        members.close();
        return titles;
    }
}
