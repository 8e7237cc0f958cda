/*
 * Tests the Songs tab against sample files copied onto external storage. Ada Vale files go to
 * Music/rock and Bram Oster files to Music/jazz, with modification times one minute apart, before
 * MediaStoreSetup indexes that folder. Each test starts the app through start, which resets the
 * shared playback statics and pauses the choreographer. Every driving helper ends in settle, which
 * advances the main looper in 50 ms steps. Playback is mostly judged from the stored queue. One
 * test hands start intents to a real MediaPlayerService and checks that its player plays.
 */
package com.pelnotra.musicana.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.github.clans.fab.FloatingActionMenu;
import com.pelnotra.musicana.AppDriver;
import com.pelnotra.musicana.MediaStoreSetup;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.SongInfoModel;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.MediaPlayerService;
import com.pelnotra.musicana.views.activity.BaseActivity;
import com.pelnotra.musicana.views.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Songs tab of the library screen over a music folder with the Ada Vale songs in rock/ and the
 * Bram Oster songs in jazz/, added one after another (first file oldest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class SongsTest {

    /**
     * The order matters, because index i sets a file's modification time.
     */
    static final String[] FILES = {"ada_first_light.mp3", "ada_night_tram.mp3", "ada_polar_wind.mp3",
            "bram_delta.mp3", "bram_low_water.mp3"};

    private File music;
    private MediaPlayerService service;

    @Before
    public void setUp() throws Exception {
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        for (int i = 0; i < FILES.length; i++) {
            // Names starting with "ada" go to rock and the rest to jazz. The folder filter test
            // depends on this split.
            File dir = new File(music, FILES[i].startsWith("ada") ? "rock" : "jazz");
            dir.mkdirs();
            File copy = new File(dir, FILES[i]);
            Files.copy(Paths.get(getClass().getResource("/music/" + FILES[i]).toURI()), copy.toPath());
            // Each file is 60 000 ms newer than the one before it, so bram_low_water (i = 4) is
            // the newest and ada_first_light (i = 0) the oldest.
            copy.setLastModified(1_600_000_000_000L + i * 60_000L);
        }
        // Indexes the copied folder, so store paths point at these files and a delete can remove
        // them.
        MediaStoreSetup.setUp(music);
    }

    @Test
    public void listsTheSongsInEachSortOrderAndKeepsTheOrderAfterARestart() {
        MainActivity main = start();
        RecyclerView list = songList(main);
        // The default order is by title, ascending.
        assertEquals(Arrays.asList("Delta | Bram Oster | 0:03", "First Light | Ada Vale | 0:03",
                "Low Water | Bram Oster | 0:02", "Night Tram | Ada Vale | 0:04", "Polar Wind | Ada Vale | 0:02"),
                AppDriver.rows(list));

        // Entry 1 reverses the title order.
        choose(main, R.id.sortOrderOption, 1);
        assertEquals(titles("Polar Wind", "Night Tram", "Low Water", "First Light", "Delta"), titles(list));
        choose(main, R.id.sortOrderOption, 2);
        assertEquals(titles("Polar Wind", "Night Tram", "First Light", "Low Water", "Delta"), titles(list));
        choose(main, R.id.sortOrderOption, 3);
        assertEquals(titles("Night Tram", "Polar Wind", "First Light", "Low Water", "Delta"), titles(list));
        // On this sample, entries 3 and 5 give the same order.
        choose(main, R.id.sortOrderOption, 5);
        assertEquals(titles("Night Tram", "Polar Wind", "First Light", "Low Water", "Delta"), titles(list));
        choose(main, R.id.sortOrderOption, 4);
        // Entry 4 orders by modification time, newest first: Low Water (i = 4), Delta (3), Polar
        // Wind (2), Night Tram (1), First Light (0).
        List<String> newestFirst = titles("Low Water", "Delta", "Polar Wind", "Night Tram", "First Light");
        assertEquals(newestFirst, titles(list));

        // A fresh start keeps the order last chosen.
        assertEquals(newestFirst, titles(songList(start())));
    }

    @Test
    public void searchFiltersTheSongsAsTheUserTypesAndATapPlaysFromTheResults() {
        // Makes binding for play-new-audio fail, so a tap's playback is judged only from the
        // stored queue.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BaseActivity.Broadcast_PLAY_NEW_AUDIO);
        MainActivity main = start();
        RecyclerView list = songList(main);

        // The search matches any part of a title, ignoring case. "N" keeps Night Tram and Polar
        // Wind (the n of Wind), and "Ni" keeps Night Tram alone.
        search(main, "N");
        assertEquals(titles("Night Tram", "Polar Wind"), titles(list));
        search(main, "Ni");
        assertEquals(titles("Night Tram"), titles(list));
        tap(list, "Night Tram", R.id.topLayout);
        // The queue holds only the filtered results.
        assertEquals(titles("Night Tram"), queueTitles(main));
        search(main, "");
        // An empty query restores all five songs.
        assertEquals(5, titles(list).size());
    }

    @Test
    public void aTapPlaysTheListFromThatSongAndShuffleAllShuffles() {
        // Created before start, so that the app's bindService reaches this instance.
        service = bindableService();
        MainActivity main = start();
        RecyclerView list = songList(main);

        tap(list, "Low Water", R.id.topLayout);
        // Robolectric only records started services, so the intents are handed over here.
        deliverTo(service);
        assertEquals(titles("Delta", "First Light", "Low Water", "Night Tram", "Polar Wind"), queueTitles(main));
        // Low Water is third in title order, so the stored index is 2.
        assertEquals(2, new StorageUtil(main).loadAudioIndex());
        assertTrue(MediaPlayerService.mediaPlayer.isPlaying());

        main.findViewById(R.id.shuffleAllButton).performClick();
        settle();
        assertTrue(new StorageUtil(main).getShuffleStatus());
        // Shuffle keeps all five songs in the queue. Their order is not asserted.
        assertEquals(5, queueTitles(main).size());
    }

    @Test
    public void longPressSelectsSongsAndTheMenuPlaysAddsDeletesOrCloses() {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BaseActivity.Broadcast_PLAY_NEW_AUDIO);
        MainActivity main = start();
        RecyclerView list = songList(main);
        FloatingActionMenu arcMenu = main.findViewById(R.id.arcMenu);
        // The floating menu stays hidden until a song is selected.
        assertEquals(View.GONE, arcMenu.getVisibility());

        longPress(list, "Delta");
        assertEquals(View.VISIBLE, arcMenu.getVisibility());
        // While selecting, a tap adds the row to the selection instead of playing it.
        tap(list, "Night Tram", R.id.topLayout);
        menuButton(arcMenu, R.id.playSelected);
        // The queue holds just the two selected songs.
        assertEquals(titles("Delta", "Night Tram"), queueTitles(main));

        longPress(list, "First Light");
        // Closing the menu ends the selection, so the next tap plays the whole list from First
        // Light, which stores index 1.
        menuButton(arcMenu, R.id.closeMultiSelImage);
        tap(list, "First Light", R.id.topLayout);
        assertEquals(5, queueTitles(main).size());
        assertEquals(1, new StorageUtil(main).loadAudioIndex());

        // Evening is the only store playlist. Position 1 of the chooser below picks it.
        Uri playlist = main.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, name("Evening"));
        longPress(list, "Polar Wind");
        menuButton(arcMenu, R.id.addSelectedToPlaylist);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        settle();
        Cursor members = main.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external",
                Long.parseLong(playlist.getLastPathSegment())), new String[]{"title"}, null, null, null);
        assertTrue(members.moveToFirst());
        assertEquals("Polar Wind", members.getString(0));
        // The playlist has exactly one member: only the selected song was added.
        assertEquals(1, members.getCount());
        members.close();

        longPress(list, "Low Water");
        menuButton(arcMenu, R.id.deletedSelected);
        // Confirming removes both the row and the file itself from the jazz folder.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        settle();
        assertEquals(titles("Delta", "First Light", "Night Tram", "Polar Wind"), titles(list));
        assertFalse(new File(music, "jazz/bram_low_water.mp3").exists());
    }

    @Test
    public void durationAndFolderFiltersFromTheSettingsReloadTheList() {
        MainActivity main = start();
        RecyclerView list = songList(main);
        StorageUtil storage = new StorageUtil(main);

        // A duration filter of 3 keeps the songs listed at 0:03 or 0:04 and drops Low Water and
        // Polar Wind, both at 0:02.
        storage.setDurationFilter(3);
        broadcast(main, "com.pelnotra.musicana.ACTION_UPDATE_SONG_DURATION_FILTER");
        assertEquals(titles("Delta", "First Light", "Night Tram"), titles(list));

        // Only paths under rock pass once the switch is on. With the duration filter still at 3,
        // that leaves First Light and Night Tram.
        storage.storeFolderPaths(new ArrayList<>(Arrays.asList(new File(music, "rock").getPath() + "/%")));
        storage.setfolderFilterSwitchStatus(true);
        broadcast(main, "com.pelnotra.musicana.ACTION_UPDATE_SONG_FOLDER_FILTER");
        assertEquals(titles("First Light", "Night Tram"), titles(list));

        // Turning the switch off brings back the result of the duration filter alone.
        storage.setfolderFilterSwitchStatus(false);
        broadcast(main, "com.pelnotra.musicana.ACTION_UPDATE_SONG_FOLDER_FILTER");
        assertEquals(titles("Delta", "First Light", "Night Tram"), titles(list));

        storage.setDurationFilter(0);
        broadcast(main, "com.pelnotra.musicana.ACTION_UPDATE_SONG_DURATION_FILTER");
        assertEquals(5, titles(list).size());

        // The folder filter alone keeps all three Ada Vale songs.
        storage.setfolderFilterSwitchStatus(true);
        broadcast(main, "com.pelnotra.musicana.ACTION_UPDATE_SONG_FOLDER_FILTER");
        assertEquals(titles("First Light", "Night Tram", "Polar Wind"), titles(list));

        storage.setDurationFilter(3);
        // An empty folder list with the switch still on filters nothing by folder, so only the
        // duration filter applies.
        storage.storeFolderPaths(new ArrayList<String>());
        broadcast(main, "com.pelnotra.musicana.ACTION_UPDATE_SONG_FOLDER_FILTER");
        assertEquals(titles("Delta", "First Light", "Night Tram"), titles(list));
    }

    @Test
    public void theListKeepsItsRowsUntilAFilterChangeHasReloadedIt() {
        MainActivity main = start();
        RecyclerView list = songList(main);
        PausedExecutorService background = new PausedExecutorService();
        // Holds background work, so the reload that the broadcast starts cannot finish yet.
        ShadowPausedAsyncTask.overrideExecutor(background);

        new StorageUtil(main).setDurationFilter(3);
        broadcast(main, "com.pelnotra.musicana.ACTION_UPDATE_SONG_DURATION_FILTER");
        list.requestLayout();
        settle();
        // The list keeps all five old rows through a relayout while the reload is held.
        assertEquals(5, titles(list).size());
        background.runAll();
        settle();
        assertEquals(titles("Delta", "First Light", "Night Tram"), titles(list));
    }

    // ---- driving the screen ----

    /**
     * Starts the app as a fresh process would (no bound service, a new player), then lets the
     * choreographer run frames only as the clock is advanced: the now-playing panel's progress
     * loop and its animations would otherwise keep an idle looper busy for ever once a song plays.
     */
    static MainActivity start() {
        // Both are statics that outlive an activity, so every start resets them.
        BaseActivity.serviceBound = false;
        MediaPlayerService.mediaPlayer = new MediaPlayer();
        MainActivity main = AppDriver.startApp();
        ShadowChoreographer.setPaused(true);
        settle();
        return main;
    }

    /** Runs background loads and the main looper, 1 s of app time in 50 ms steps. */
    static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The real sleep gives background threads time to run between looper steps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set rather than losing it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Creates the playback service and lets bindService reach it, as the system would. */
    static MediaPlayerService bindableService() {
        Application app = RuntimeEnvironment.getApplication();
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        // The binder from onBind(null) is what bindService will hand to the app for this
        // component.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlayerService.class), service.onBind(null));
        return service;
    }

    /** Hands the start intents the app sent to the service, as the system would. */
    static void deliverTo(MediaPlayerService service) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Only starts aimed at MediaPlayerService are delivered. Others are drained from the
            // queue and dropped.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MediaPlayerService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        settle();
    }

    static RecyclerView songList(MainActivity main) {
        return main.findViewById(R.id.recyclerView);
    }

    /** Picks an item of the options menu of the tab on screen, then an entry of its dialog. */
    static void choose(MainActivity main, int menuItem, int entry) {
        shadowOf(main).clickMenuItem(menuItem);
        // Here entry is a position in the dialog's item list.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        settle();
    }

    /**
     * Unlike GenresTest.search, this sets the query without expanding the action view.
     */
    static void search(MainActivity main, String query) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        settle();
    }

    /** Taps the row whose first text is {@code first}: the view {@code id} in it, or the row. */
    static void tap(RecyclerView list, String first, int id) {
        View row = row(list, first);
        (id == 0 ? row : row.findViewById(id)).performClick();
        settle();
    }

    static View row(RecyclerView list, String first) {
        List<String> titles = titles(list);
        assertTrue(first + " in " + titles, titles.contains(first));
        // A title's index in the list equals its child index only if every row is laid out. The
        // tall screen qualifier gives room for all five.
        return list.getChildAt(titles.indexOf(first));
    }

    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Keeps the first " | "-separated field of each row, the title.
        for (String row : AppDriver.rows(list)) titles.add(row.split(" \\| ")[0]);
        return titles;
    }

    static List<String> titles(String... titles) {
        return Arrays.asList(titles);
    }

    static List<String> queueTitles(android.content.Context context) {
        List<String> titles = new ArrayList<>();
        for (SongInfoModel model : new StorageUtil(context).loadAudio()) titles.add(model.getSongName());
        return titles;
    }

    private static void longPress(RecyclerView list, String title) {
        row(list, title).findViewById(R.id.topLayout).performLongClick();
        settle();
    }

    /** Opens the floating menu and taps one of its buttons. */
    private static void menuButton(FloatingActionMenu menu, int id) {
        // Opens without animation, so the button can be clicked at once.
        menu.open(false);
        menu.findViewById(id).performClick();
        settle();
    }

    private static void broadcast(MainActivity main, String action) {
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(action));
        settle();
    }

    private static ContentValues name(String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        return values;
    }
}
