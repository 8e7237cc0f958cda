/*
 * Robolectric tests for the play-queue screen reached from the now-playing panel. openQueue plays
 * a chosen song of the Songs tab and opens the queue. The tests then tap, drag or swipe its rows
 * with synthetic touch events and check the queue and the current song through StorageUtil. The
 * drag helper feeds ItemTouchHelper small moves and settles the UI after each one. A fresh
 * ServiceRunner per test handles the service starts that the taps cause.
 */
package com.pelnotra.musicana.views.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.pelnotra.musicana.AppDriver;
import com.pelnotra.musicana.MediaStoreSetup;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.ServiceRunner;
import com.pelnotra.musicana.models.SongInfoModel;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.MediaPlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QueuePlaylistTest {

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
     * Unlike the other list tests, this is just the stored queue's titles, without the current
     * song appended.
     */
    private List<String> queue() {
        List<String> names = new ArrayList<>();
        for (SongInfoModel song : storage.loadAudio()) names.add(song.getSongName());
        return names;
    }

    private String playing() {
        return storage.loadAudio().get(storage.loadAudioIndex()).getSongName();
    }

    /** Plays the row-th song of the Songs tab, opens the queue from the panel and returns its list. */
    private RecyclerView openQueue(int row) {
        MainActivity main = AppDriver.startApp();
        RecyclerView songs = main.findViewById(R.id.recyclerView);
        songs.getChildAt(row).findViewById(R.id.topLayout).performClick();
        runner.deliverStarts();
        main.findViewById(R.id.playQueue).performClick();
        // The panel's queue button must start QueuePlaylist; follow turns that intent into the
        // live screen whose list is returned.
        QueuePlaylist screen = AppDriver.follow(QueuePlaylist.class, shadowOf(main).getNextStartedActivity());
        AppDriver.settle();
        return screen.findViewById(R.id.recyclerView_queue);
    }

    /**
     * Touches a row's handle and drags it by rows rows (up when negative), a quarter row per move,
     * ending an eighth of a row past: ItemTouchHelper swaps only once the row's edge passes the
     * target's. Stays inside the list, where no autoscroll starts.
     */
    private static void drag(RecyclerView list, int row, int rows) {
        View handle = list.getChildAt(row).findViewById(R.id.queueDragHandle);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        int[] origin = new int[2];
        list.getLocationInWindow(origin);
        // The handle's centre is turned into list coordinates by subtracting the list's window
        // position, because the list receives the moves.
        float x = at[0] - origin[0] + handle.getWidth() / 2f, y = at[1] - origin[1] + handle.getHeight() / 2f;
        // The step is a signed quarter row. For a row 100 px tall and rows = 2 it is +25 px, so
        // there are eight moves down to +200 px.
        float step = Math.signum(rows) * list.getChildAt(row).getHeight() / 4f;
        long t = SystemClock.uptimeMillis();
        // The down event goes to the handle first, in its own coordinates, so its touch listener
        // can start the drag. The same touch then goes to the list in list coordinates.
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, handle.getWidth() / 2f, handle.getHeight() / 2f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= Math.abs(rows) * 4; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
            // Settling after each move lets the swap and its layout finish before the next move is
            // measured.
            AppDriver.settle();
        }
        // One eighth of a row is added past the last move, so the row's edge clears the target's.
        // In the example above the finger lifts at +212.5 px.
        y += Math.abs(rows) * 4 * step + step / 2;
        // The final timestamps, 99 and 100 ms, come after every stepped move for the drags these
        // tests make.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 99, MotionEvent.ACTION_MOVE, x, y, 0));
        AppDriver.settle();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.settle();
    }

    @Test
    public void queueListsTheQueuePlaysATapAndKeepsThePlayingSongWhenRowsAreDragged() {
        RecyclerView list = openQueue(2);
        List<String> rows = AppDriver.rows(list);
        assertEquals("Low Water | Bram Oster", rows.get(2));

        list.getChildAt(3).findViewById(R.id.queue_row).performClick();
        runner.deliverStarts();
        assertEquals("Night Tram", playing());
        // The check also needs the media player to be playing, not only the stored index to point
        // at Night Tram.
        assertEquals("Night Tram", MediaPlayerService.mediaPlayer.isPlaying() ? playing() : "");

        // First Light moves from row 1 down past Low Water and Night Tram. The stored index must
        // follow Night Tram to its new position.
        drag(list, 1, 2);
        assertEquals(Arrays.asList("Delta", "Low Water", "Night Tram", "First Light", "Polar Wind"), queue());
        assertEquals("Night Tram", playing());
        // Night Tram, now at row 2, moves up one place above Low Water, and it stays the current
        // song.
        drag(list, 2, -1);
        assertEquals(Arrays.asList("Delta", "Night Tram", "Low Water", "First Light", "Polar Wind"), queue());
        assertEquals("Night Tram", playing());
    }

    @Test
    public void swipingAwayThePlayingLastSongLeavesTheNewLastSongPlaying() {
        RecyclerView list = openQueue(4);

        // A finger moves the last row sideways across most of the list's width.
        View row = list.getChildAt(4);
        // The finger starts a third of the way across and moves eight sixteenths, ending at five
        // sixths of the width.
        float x = list.getWidth() / 3f, y = row.getTop() + row.getHeight() / 2f, step = list.getWidth() / 16f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            // Moves 40 ms apart give the swipe a velocity as well as a distance.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 40, MotionEvent.ACTION_MOVE, x + i * step, y, 0));
            AppDriver.settle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x + 8 * step, y, 0));
        // Idling the main looper for two seconds lets the swipe-out animation end, so the row is
        // removed before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppDriver.settle();

        // Polar Wind, which was playing as the last song, is gone. Night Tram is now last and
        // current, so the index did not move past the end.
        assertEquals(Arrays.asList("Delta", "First Light", "Low Water", "Night Tram"), queue());
        assertEquals("Night Tram", playing());
    }
}
