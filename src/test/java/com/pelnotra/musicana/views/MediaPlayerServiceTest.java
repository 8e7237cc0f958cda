package com.pelnotra.musicana.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelnotra.musicana.AppDriver;
import com.pelnotra.musicana.MediaStoreSetup;
import com.pelnotra.musicana.MyDBHandler;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.SongInfoModel;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.activity.BaseActivity;
import com.pelnotra.musicana.views.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {

    static final String[] TITLES = {"Delta", "First Light", "Low Water", "Night Tram", "Polar Wind"};

    /**
     * Runs MediaPlayerService for a test: screens' startService and bindService reach the real
     * service, and ActivityManager lists it while it runs.
     */
    public static final class ServiceRunner {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceController<MediaPlayerService> controller;
        int startId;

        public ServiceRunner() {
            BaseActivity.serviceBound = false;
            MediaPlayerService.bs = null;
            MediaPlayerService.mediaPlayer = new MediaPlayer();
            controller = Robolectric.buildService(MediaPlayerService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, MediaPlayerService.class), controller.get().onBind(null));
        }

        /** Delivers every start intent sent so far, creating the service on the first. */
        public MediaPlayerService deliverStarts() {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent() == null || !MediaPlayerService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (startId++ == 0) {
                    controller.withIntent(intent).create();
                    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                    info.service = new ComponentName(app, MediaPlayerService.class);
                    List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
                    list.add(info);
                    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
                }
                controller.withIntent(intent).startCommand(0, startId);
            }
            AppDriver.settle();
            return controller.get();
        }

        public void stop() {
            if (startId > 0 && MediaPlayerService.bs != null) controller.destroy();
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                    .setServices(new ArrayList<ActivityManager.RunningServiceInfo>());
        }
    }

    /** Title of the song the player's data source is. */
    static String playing(StorageUtil storage) {
        return storage.loadAudio().get(storage.loadAudioIndex()).getSongName();
    }

    /** Lets the current song play to its end. */
    static void complete() {
        shadowOf(MediaPlayerService.mediaPlayer).invokeCompletionListener();
        AppDriver.settle();
    }

    /** Lets a few frames pass (layout, list pages), with the clock 100 ms on. */
    static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AppDriver.settle();
    }

    static void broadcast(String action) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(action));
        AppDriver.settle();
    }

    ServiceRunner runner;
    StorageUtil storage;

    @Before
    public void setUp() throws Exception {
        // Animators end at once: the panel's progress animation restarts every second for ever.
        ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
        MediaStoreSetup.setUp();
        runner = new ServiceRunner();
        storage = new StorageUtil(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        runner.stop();
    }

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
            if (screen > 0) {
                runner.stop();
                runner = new ServiceRunner();
            }
            main = tapSong(screen, 1);
            assertTrue(MediaPlayerService.mediaPlayer.isPlaying());
            assertEquals("First Light", text(main, R.id.SongNameSlide));
            assertEquals("Ada Vale", text(main, R.id.ArtistNameSlide));
            main.findViewById(R.id.nextImage).performClick();
            AppDriver.settle();
            assertEquals("Low Water", playing(storage));
            assertEquals("Low Water", text(main, R.id.SongNameSlide));
        }
        main.findViewById(R.id.previousImage).performClick();
        AppDriver.settle();
        assertEquals("First Light", playing(storage));
        main.findViewById(R.id.songButton).performClick();
        AppDriver.settle();
        assertFalse(MediaPlayerService.mediaPlayer.isPlaying());
        main.findViewById(R.id.songButton).performClick();
        AppDriver.settle();
        assertTrue(MediaPlayerService.mediaPlayer.isPlaying());

        Intent seek = new Intent("com.pelnotra.musicana.ACTION_PLAY_SEEKBAR").putExtra("Progress", 1);
        LocalBroadcastManager.getInstance(main).sendBroadcast(seek);
        AppDriver.settle();
        assertEquals(1000, MediaPlayerService.mediaPlayer.getCurrentPosition());

        storage.setRepeatStatus(1);
        complete();
        assertEquals("First Light", playing(storage));
        storage.setRepeatStatus(2);
        complete();
        assertEquals("Low Water", playing(storage));

        List<String> played = new ArrayList<>();
        for (SongInfoModel song : new MyDBHandler(main).getRecentlyPlayed()) played.add(song.getSongName());
        assertEquals(java.util.Arrays.asList("Low Water", "First Light"), played);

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
