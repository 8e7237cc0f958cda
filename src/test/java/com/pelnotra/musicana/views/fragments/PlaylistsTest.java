/*
 * Tests the Playlists tab and a user playlist's screen against the sample store. Store playlists
 * are inserted straight through the ContentResolver before the app starts. Rows are read with
 * GenresTest's helpers, and actions go through the latest shown dialog. Results are checked both
 * on screen and in the store. One test holds AsyncTask work on a paused executor while two renames
 * are made. Another drags a row by its handle with synthetic touch events and swipes a row open to
 * remove it.
 */
package com.pelnotra.musicana.views.fragments;

import static com.pelnotra.musicana.views.fragments.GenresTest.lastStartedService;
import static com.pelnotra.musicana.views.fragments.GenresTest.search;
import static com.pelnotra.musicana.views.fragments.GenresTest.storedQueue;
import static com.pelnotra.musicana.views.fragments.GenresTest.tabList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.daimajia.swipe.SwipeLayout;
import com.pelnotra.musicana.AppDriver;
import com.pelnotra.musicana.MediaStoreSetup;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.views.activity.BaseActivity;
import com.pelnotra.musicana.views.activity.MainActivity;
import com.pelnotra.musicana.views.activity.PlayListUser;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    /**
     * The application's resolver works before any activity starts, so playlists can be seeded
     * first.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void setUp() {
        MediaStoreSetup.setUp();
        // The manifest's PicassoProvider hands Picasso its context at start on a device;
        // Robolectric creates providers only when asked.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.pelnotra.musicana.com.squareup.picasso");
    }

    private long createPlaylist(String name, String... titles) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        // The insert returns the new row's uri, and its last path segment is the playlist id.
        long id = Long.parseLong(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values).getLastPathSegment());
        for (String title : titles) {
            // Looks up the song id by exact title. Members are inserted in argument order, so
            // createPlaylist("Calm", "Night Tram", "Delta", "First Light") shows Night Tram first.
            Cursor song = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "title=?", new String[]{title}, null);
            song.moveToFirst();
            ContentValues member = new ContentValues();
            member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, song.getLong(0));
            song.close();
            resolver.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), member);
        }
        return id;
    }

    /** Playlist names, or a playlist's song titles in play order, as the store holds them. */
    private List<String> stored(Uri uri, String column, String order) {
        List<String> names = new ArrayList<>();
        // Passing null for order keeps the store's own order. The member checks pass play_order
        // instead.
        Cursor cursor = resolver.query(uri, new String[]{column}, null, null, order);
        while (cursor.moveToNext()) names.add(cursor.getString(0));
        cursor.close();
        return names;
    }

    private static void longPressAndChoose(View row, int item) {
        // The long press opens a list dialog. The tests use entry 0 for rename and entry 1 for
        // delete.
        row.findViewById(R.id.playlist_row).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks with the child view, position and id, so the dialog's item listener runs for that
        // entry.
        items.performItemClick(items.getChildAt(item), item, item);
        AppDriver.settle();
    }

    /** Opens the library's Playlists tab. */
    private static ViewPager playlistsTab(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Position 4 of the pager is the Playlists tab.
        pager.setCurrentItem(4);
        AppDriver.settle();
        return pager;
    }

    @Test
    public void playlistsTabListsBuiltInsThenStorePlaylistsRenamesAndDeletesAndSearches() {
        createPlaylist("Road");
        createPlaylist("Calm");
        MainActivity main = AppDriver.startApp();
        ViewPager pager = playlistsTab(main);
        RecyclerView list = tabList(pager, 4, R.id.recyclerView_playlist);
        // The three built-in lists come first, then store playlists sorted by name, so Calm comes
        // before Road even though it was created later.
        assertEquals(Arrays.asList("Recently added", "Recently played", "Most played", "Calm", "Road"), AppDriver.rows(list));

        // Child 4 is Road.
        rename(list.getChildAt(4), "Evening");
        list = tabList(pager, 4, R.id.recyclerView_playlist);
        assertEquals(Arrays.asList("Recently added", "Recently played", "Most played", "Calm", "Evening"), AppDriver.rows(list));

        // Child 3 is Calm. Entry 1 opens a confirmation whose delete button removes the playlist
        // from the store as well as from the list.
        longPressAndChoose(list.getChildAt(3), 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        AppDriver.settle();
        assertEquals(Arrays.asList("Recently added", "Recently played", "Most played", "Evening"), AppDriver.rows(list));
        assertEquals(Arrays.asList("Evening"), stored(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, MediaStore.Audio.Playlists.NAME, null));

        // The search ignores case and filters the built-ins too, so "RECENT" keeps both Recently
        // lists.
        search(main, "RECENT");
        assertEquals(Arrays.asList("Recently added", "Recently played"), AppDriver.rows(tabList(pager, 4, R.id.recyclerView_playlist)));
        search(main, "xyz");
        assertEquals(new ArrayList<String>(), AppDriver.rows(tabList(pager, 4, R.id.recyclerView_playlist)));
    }

    private static void rename(View row, String name) {
        // Entry 0 opens a dialog with a name field, and its OK button applies the name.
        longPressAndChoose(row, 0);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.userInputDialog)).setText(name);
        rename.findViewById(R.id.okImageButton).performClick();
        AppDriver.settle();
    }

    @Test
    public void twoRenamesMadeBeforeTheListHasReloadedShowEachPlaylistOnce() {
        createPlaylist("Road");
        createPlaylist("Calm");
        MainActivity main = AppDriver.startApp();
        ViewPager pager = playlistsTab(main);
        // From here on, AsyncTasks queue on this executor and do not run until runAll. Both
        // renames are therefore made on rows that have not yet reloaded.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        RecyclerView list = tabList(pager, 4, R.id.recyclerView_playlist);

        // Road (child 4) becomes Evening and Calm (child 3) becomes Dawn before any reload. The
        // assertion expects each renamed playlist exactly once.
        rename(list.getChildAt(4), "Evening");
        rename(list.getChildAt(3), "Dawn");
        background.runAll();
        AppDriver.settle();
        assertEquals(Arrays.asList("Recently added", "Recently played", "Most played", "Dawn", "Evening"),
                AppDriver.rows(tabList(pager, 4, R.id.recyclerView_playlist)));
    }

    @Test
    public void userPlaylistPlaysInOrderKeepsADraggedOrderAndASwipeRemovesASong() {
        // Calm's members in play order are Night Tram, Delta, First Light.
        long calm = createPlaylist("Calm", "Night Tram", "Delta", "First Light");
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", calm);
        MainActivity main = AppDriver.startApp();
        ViewPager pager = playlistsTab(main);
        // Child 3 is Calm, the only store playlist after the three built-ins.
        tabList(pager, 4, R.id.recyclerView_playlist).getChildAt(3).performClick();
        PlayListUser screen = AppDriver.follow(PlayListUser.class, shadowOf(main).getNextStartedActivity());
        RecyclerView rows = screen.findViewById(R.id.recyclerView_songs);
        assertEquals(Arrays.asList("Night Tram | Ada Vale | 0:04", "Delta | Bram Oster | 0:03", "First Light | Ada Vale | 0:03"),
                AppDriver.rows(rows));

        // Drag the first row by its handle two rows down.
        View handle = rows.getChildAt(0).findViewById(R.id.expandArrow);
        int[] list = new int[2];
        int[] at = new int[2];
        rows.getLocationInWindow(list);
        handle.getLocationInWindow(at);
        // Events go to the RecyclerView, so the coordinates are relative to it. That is the
        // handle's window position minus the list's, plus half the handle's size to hit its
        // centre.
        float x = at[0] - list[0] + handle.getWidth() / 2f;
        float y = at[1] - list[1] + handle.getHeight() / 2f;
        // A drag of 2.2 row heights carries the first row past both of the others, so it lands
        // third.
        float distance = rows.getChildAt(0).getHeight() * 2.2f;
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves in twenty steps of one twentieth of the distance, 20 ms apart, and settles after
        // each so the list can respond to every step.
        for (int i = 1; i <= 20; i++) {
            rows.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + i * distance / 20, 0));
            AppDriver.settle();
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y + distance, 0));
        AppDriver.settle();
        // Night Tram went from first to last, and the store's play_order now agrees.
        assertEquals(Arrays.asList("Delta", "First Light", "Night Tram"), stored(members, "title", "play_order"));

        ((SwipeLayout) rows.getChildAt(1).findViewById(R.id.swipeLayout)).open(false);
        rows.getChildAt(1).findViewById(R.id.deleteSongPlaylist).performClick();
        AppDriver.settle();
        assertEquals(Arrays.asList("Delta | Bram Oster | 0:03", "Night Tram | Ada Vale | 0:04"), AppDriver.rows(rows));
        assertEquals(Arrays.asList("Delta", "Night Tram"), stored(members, "title", "play_order"));

        // Row 1 is now Night Tram. The tap queues the remaining two songs and stores index 1.
        rows.getChildAt(1).findViewById(R.id.topLayout).performClick();
        assertEquals(Arrays.asList("Delta", "Night Tram", "1"), storedQueue());
        assertEquals(BaseActivity.Broadcast_PLAY_NEW_AUDIO, lastStartedService().getAction());
    }
}
