/*
 * Checks the first screen after start: with two songs copied to external storage and indexed, the
 * pager shows the six library tabs in order and opens on Songs, whose list shows each song as
 * "title | artist | m:ss" in title order.
 */
package com.pelnotra.musicana.views.activity;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.pelnotra.musicana.AppDriver;
import com.pelnotra.musicana.MediaStoreSetup;
import com.pelnotra.musicana.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsToTheLibraryListingTheSongsOfTheMusicFolder() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "MyMusic");
        folder.mkdirs();
        // Only these two files are indexed, so the Songs list must hold exactly them, with
        // durations of 0:03 and 0:02.
        for (String name : new String[]{"bram_delta.mp3", "ada_polar_wind.mp3"}) {
            Files.copy(Paths.get(getClass().getResource("/music/" + name).toURI()), new File(folder, name).toPath());
        }
        MediaStoreSetup.setUp(folder);

        MainActivity main = AppDriver.startApp();

        ViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals(Arrays.asList("Songs", "Artists", "Albums", "Genres", "Playlists", "Folders"), AppDriver.tabTitles(pager));
        assertEquals(0, pager.getCurrentItem());
        RecyclerView songs = pager.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("Delta | Bram Oster | 0:03", "Polar Wind | Ada Vale | 0:02"), AppDriver.rows(songs));
    }
}
