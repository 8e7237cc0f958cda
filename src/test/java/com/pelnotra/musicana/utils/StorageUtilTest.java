/*
 * Checks what StorageUtil stores and loads on the Robolectric application. The tests cover the
 * values a fresh install reads, and a stored queue loading back equal but as a new list on each
 * load. They also check that one preset list appends while the other is replaced, and that the
 * full and enabled tab lists are kept under separate entries. Every test uses the storage field
 * built on the application context.
 */
package com.pelnotra.musicana.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnotra.musicana.models.SongInfoModel;
import com.pelnotra.musicana.models.TabsReorderModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilTest {

    /**
     * Robolectric gives each test a fresh application, so values stored by one test do not reach
     * the next.
     */
    private final StorageUtil storage = new StorageUtil(RuntimeEnvironment.getApplication());

    @Test
    public void freshInstallDefaults() {
        assertNull(storage.loadAudio());
        assertEquals(-1, storage.loadAudioIndex());
        assertTrue(storage.getSlideStatus());
        assertEquals(-1, storage.getPresetSpinner());
        assertEquals(-1, storage.getHomeTab());
        assertEquals("", storage.getWidgetType());
        assertEquals("", storage.getWallpaperStatus());
        assertEquals(0, storage.getLyricsSupport());
        assertNull(storage.loadTabs());
        assertTrue(storage.loadEqualizerPresetProgressArray().isEmpty());
        storage.setSlideStatus();
        assertEquals(false, storage.getSlideStatus());
    }

    @Test
    public void queueRoundTripGivesAFreshListEachLoad() {
        ArrayList<SongInfoModel> queue = new ArrayList<>();
        queue.add(new SongInfoModel(7, "Song", "1", "Artist", 3000, "/music/a.mp3", "content://art/1"));
        storage.storeAudio(queue);
        storage.storeAudioIndex(0);

        ArrayList<SongInfoModel> loaded = storage.loadAudio();
        assertEquals(queue, loaded);
        assertEquals("/music/a.mp3", loaded.get(0).getData());
        // Clearing the loaded list leaves one stored song, and two loads return distinct lists, so
        // a caller may change what it loads without touching the stored queue.
        loaded.clear();
        assertEquals(1, storage.loadAudio().size());
        assertNotSame(storage.loadAudio(), storage.loadAudio());
        assertEquals(0, storage.loadAudioIndex());
    }

    @Test
    public void userPresetsAppendWhileTheNoSelectLevelsAreReplaced() {
        // Each call here appends a preset string, while storeEqualizerPresetProgressWhnNoSelect
        // keeps only its latest value, "2,2,2,2,2".
        storage.storeEqualizerPresetProgressArray("1,2,3,4,5");
        storage.storeEqualizerPresetProgressArray("5,4,3,2,1");
        storage.storeEqualizerPresetProgressWhnNoSelect("1,1,1,1,1");
        storage.storeEqualizerPresetProgressWhnNoSelect("2,2,2,2,2");

        assertEquals(Arrays.asList("1,2,3,4,5", "5,4,3,2,1"), storage.loadEqualizerPresetProgressArray());
        assertEquals(Arrays.asList("2,2,2,2,2"), storage.loadEqualizerPresetProgressWhnNoSelect());
    }

    @Test
    public void tabListsAreKeptApart() {
        ArrayList<TabsReorderModel> all = new ArrayList<>();
        all.add(new TabsReorderModel("Songs", true, true));
        all.add(new TabsReorderModel("Artists", false, false));
        ArrayList<TabsReorderModel> enabled = new ArrayList<>(all.subList(0, 1));
        storage.storeTabsSettings(all);
        storage.storeTabs(enabled);

        assertEquals(2, storage.loadTabsSettings().size());
        assertEquals(false, storage.loadTabsSettings().get(1).getChecked());
        assertEquals(1, storage.loadTabs().size());
        assertEquals("Songs", storage.loadTabs().get(0).getTabName());
    }
}
