/*
 * Drives the app through Robolectric to check the playback service from a tap on a song row to the
 * controls of the sliding panel. For each of four selection screens, a tap on row 1 must start
 * playing, and the panel's title must follow the next button. The last screen's activity then
 * checks previous, play and pause, a seek broadcast, repeat at song completion, the
 * recently-played list and the shuffle button. Every assertion reads the service's static
 * mediaPlayer or the queue and index kept by StorageUtil, and each test gets a fresh media store
 * and ServiceRunner, stopped after it.
 */
package com.pelnotra.musicana.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.pelnotra.musicana.AppDriver;
import com.pelnotra.musicana.MediaStoreSetup;
import com.pelnotra.musicana.MyDBHandler;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.ServiceRunner;
import com.pelnotra.musicana.models.SongInfoModel;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {

    /**
     * The queue order expected at the end of the test, after four taps on shuffle.
     */
    static final String[] TITLES = {"Delta", "First Light", "Low Water", "Night Tram", "Polar Wind"};

    /** Title of the song the player's data source is. */
    static String playing(StorageUtil storage) {
        // Reads the stored queue and index rather than the player, so it only changes once the
        // service has stored its new index.
        return storage.loadAudio().get(storage.loadAudioIndex()).getSongName();
    }

    /** Lets the current song play to its end. */
    static void complete() {
        // Fires the shadow player's completion listener as though the track ended; settle then
        // lets the service's handling of it run before callers read the queue.
        shadowOf(MediaPlayerService.mediaPlayer).invokeCompletionListener();
        AppDriver.settle();
    }



    ServiceRunner runner;
    StorageUtil storage;

    @Before
    public void setUp() {
        MediaStoreSetup.setUp();
        runner = new ServiceRunner();
        storage = new StorageUtil(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * Sets which selection screen storage reports, starts MainActivity, clicks the topLayout of
     * the given row and hands the start intents the tap produced to the runner's service.
     */
    MainActivity tapSong(int screen, int row) {
        storage.setSelectScreen(screen);
        MainActivity main = AppDriver.startApp();
        RecyclerView songs = main.findViewById(R.id.recyclerView);
        songs.getChildAt(row).findViewById(R.id.topLayout).performClick();
        runner.deliverStarts();
        return main;
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void tapOnASongPlaysTheQueueAndEachPanelShowsAndControlsIt() {
        MainActivity main = null;
        for (int screen = 0; screen < 4; screen++) {
            // From the second screen on, the old service is stopped and a new runner made, so each
            // screen's tap starts playback from scratch.
            if (screen > 0) {
                runner.stop();
                runner = new ServiceRunner();
            }
            main = tapSong(screen, 1);
            assertTrue(MediaPlayerService.mediaPlayer.isPlaying());
            assertEquals("First Light", text(main, R.id.SongNameSlide));
            assertEquals("Ada Vale", text(main, R.id.ArtistNameSlide));
            // Next moves from First Light to Low Water in the stored index and in the panel's
            // title alike.
            main.findViewById(R.id.nextImage).performClick();
            AppDriver.settle();
            assertEquals("Low Water", playing(storage));
            assertEquals("Low Water", text(main, R.id.SongNameSlide));
        }
        // After the loop, main is the activity of screen 3; previous brings back First Light.
        main.findViewById(R.id.previousImage).performClick();
        AppDriver.settle();
        assertEquals("First Light", playing(storage));
        // songButton toggles: the first tap pauses, the second resumes.
        main.findViewById(R.id.songButton).performClick();
        AppDriver.settle();
        assertFalse(MediaPlayerService.mediaPlayer.isPlaying());
        main.findViewById(R.id.songButton).performClick();
        AppDriver.settle();
        assertTrue(MediaPlayerService.mediaPlayer.isPlaying());

        // The extra 1 yields a position of 1000 ms below, so the service scales Progress by 1000.
        Intent seek = new Intent("com.pelnotra.musicana.ACTION_PLAY_SEEKBAR").putExtra("Progress", 1);
        LocalBroadcastManager.getInstance(main).sendBroadcast(seek);
        AppDriver.settle();
        assertEquals(1000, MediaPlayerService.mediaPlayer.getCurrentPosition());

        // Repeat status 1 makes completion replay the same song; status 2 makes it advance, here
        // from First Light to Low Water.
        storage.setRepeatStatus(1);
        complete();
        assertEquals("First Light", playing(storage));
        storage.setRepeatStatus(2);
        complete();
        assertEquals("Low Water", playing(storage));

        // Expected newest first with one entry per song, though both songs played more than once.
        List<String> played = new ArrayList<>();
        for (SongInfoModel song : new MyDBHandler(main).getRecentlyPlayed()) played.add(song.getSongName());
        assertEquals(java.util.Arrays.asList("Low Water", "First Light"), played);

        // After four shuffle taps the queue must be back in TITLES order and the current song
        // unchanged.
        for (int i = 0; i < 4; i++) {
            main.findViewById(R.id.shuffleSong).performClick();
            AppDriver.settle();
        }
        List<String> queue = new ArrayList<>();
        for (SongInfoModel song : storage.loadAudio()) queue.add(song.getSongName());
        assertEquals(java.util.Arrays.asList(TITLES), queue);
        assertEquals("Low Water", playing(storage));
    }
}
