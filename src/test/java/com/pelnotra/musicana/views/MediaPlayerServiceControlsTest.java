package com.pelnotra.musicana.views;

import static com.pelnotra.musicana.views.MediaPlayerServiceTest.complete;
import static com.pelnotra.musicana.views.MediaPlayerServiceTest.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.pelnotra.musicana.AppDriver;
import com.pelnotra.musicana.MediaStoreSetup;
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

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceControlsTest {

    ServiceRunner runner;
    StorageUtil storage;
    MediaPlayerService service;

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

    /** Taps the row-th song of the Songs tab (rows by title: Delta, First Light, Low Water, Night Tram, Polar Wind). */
    MainActivity tapSong(int row) {
        MainActivity main = AppDriver.startApp();
        RecyclerView songs = main.findViewById(R.id.recyclerView);
        songs.getChildAt(row).findViewById(R.id.topLayout).performClick();
        service = runner.deliverStarts();
        return main;
    }

    @Test
    public void repeatOffStopsAtTheQueueEndAndSkipsADeletedLastSong() {
        tapSong(4);
        assertEquals("Polar Wind", playing(storage));
        complete();
        assertFalse(MediaPlayerService.mediaPlayer.isPlaying());
        assertEquals("Polar Wind", playing(storage));

        runner.stop();
        runner = new ServiceRunner();
        tapSong(3);
        SongInfoModel last = storage.loadAudio().get(4);
        RuntimeEnvironment.getApplication().getContentResolver().delete(ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, last.getSongID()), null, null);
        complete();
        assertFalse(MediaPlayerService.mediaPlayer.isPlaying());
    }
}
