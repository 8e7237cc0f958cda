/*
 * Checks MyDBHandler's play history under Robolectric. Each addSong call counts as one play, and
 * the two queries must rank songs by play count and by the time of their last play.
 */
package com.pelnotra.musicana;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.pelnotra.musicana.models.SongInfoModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * A plain Application: the history needs nothing of MyApp's start-up (ads, fonts, language).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyDBHandlerTest {

    /**
     * Title and path are derived from the id; for example, id 3 gives "Song 3" and "/music/3.mp3",
     * which the first test reads back.
     */
    private static SongInfoModel song(long id) {
        return new SongInfoModel(id, "Song " + id, "7", "Artist", 180000L, "/music/" + id + ".mp3", "art" + id);
    }

    private static void play(MyDBHandler db, long id) throws InterruptedException {
        db.addSong(song(id));
        // Plays a few milliseconds apart, so last-played times differ.
        Thread.sleep(5);
    }

    @Test
    public void mostPlayedByCountAndRecentlyPlayedByLastPlay() throws InterruptedException {
        // Built on the test's application context; emptyHistoryGivesEmptyLists relies on each test
        // starting with no stored plays.
        MyDBHandler db = new MyDBHandler(RuntimeEnvironment.getApplication());
        play(db, 1);
        play(db, 2);
        play(db, 2);
        play(db, 3);
        play(db, 3);
        play(db, 3);
        play(db, 1);

        // The plays 1, 2, 2, 3, 3, 3, 1 give counts of 3 for song 3 and 2 each for songs 1 and 2,
        // so there are three entries with song 3 first.
        ArrayList<SongInfoModel> most = db.getMostPlayed();
        assertEquals(3, most.size());
        assertEquals(3L, most.get(0).getSongID());
        assertEquals(3, most.get(0).getCount());
        assertEquals(2, most.get(1).getCount());
        assertEquals(2, most.get(2).getCount());
        // Equal counts: the later play first.
        assertEquals(1L, most.get(1).getSongID());
        assertEquals("/music/3.mp3", most.get(0).getData());

        // The last plays are song 1 at play 7, song 3 at play 6 and song 2 at play 3, so the order
        // is 1, 3, 2, with each song listed once despite repeat plays.
        ArrayList<SongInfoModel> recent = db.getRecentlyPlayed();
        assertEquals(1L, recent.get(0).getSongID());
        assertEquals(3L, recent.get(1).getSongID());
        assertEquals(2L, recent.get(2).getSongID());
        db.close();
    }

    @Test
    public void emptyHistoryGivesEmptyLists() {
        MyDBHandler db = new MyDBHandler(RuntimeEnvironment.getApplication());
        assertEquals(0, db.getMostPlayed().size());
        assertEquals(0, db.getRecentlyPlayed().size());
        db.close();
    }
}
