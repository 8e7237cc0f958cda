/*
 * Checks the tab editor by driving it the way a user would. It is opened through the settings
 * screens, rows are dragged with synthetic touch events on the list, and switches are clicked in
 * place. After back is pressed, the library's pager is read for its tab titles and current page,
 * and a second startApp shows that the choices were saved. Rows are found by their visible tab
 * name, so only rows that are laid out can be used.
 */
package com.pelnotra.musicana.views.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelnotra.musicana.AppDriver;
import com.pelnotra.musicana.MediaStoreSetup;
import com.pelnotra.musicana.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

/**
 * The tab editor, opened from Personalize: drag, disable, home tab; the library follows.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsReorderTest {

    /**
     * Finds a laid-out row by its tab name; a row that is not a child of the list raises the
     * AssertionError.
     */
    static View row(RecyclerView list, String tab) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (tab.equals(((TextView) row.findViewById(R.id.tabName)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + tab);
    }

    private static void touch(View target, int action, float x, float y) {
        // Down time and event time are both now; each event is recycled after dispatch, then the
        // looper advances 100 ms so the list handles the touch.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Drags a row by its handle until it lies over the target row, and lets it go. */
    private static void drag(RecyclerView list, String tab, String overTab) {
        View from = row(list, tab);
        View handle = from.findViewById(R.id.dragIV);
        // Presses at the handle's horizontal centre and the row's vertical centre, where a finger
        // would start a drag.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = from.getTop() + from.getHeight() / 2f;
        // One pixel inside the target row's top edge, so the dragged row is released over that
        // row.
        float targetY = row(list, overTab).getTop() + 1;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Steps up by a quarter of the row height. For a 100 px row moving from y 350 to a target
        // of 151, the steps are 350, 325 … 175, then the exact target. The steps only go up; a
        // target below the row gets just the final move.
        for (float at = y; at > targetY; at -= from.getHeight() / 4f) {
            touch(list, MotionEvent.ACTION_MOVE, x, at);
        }
        touch(list, MotionEvent.ACTION_MOVE, x, targetY);
        touch(list, MotionEvent.ACTION_UP, x, targetY);
        // A second of looper time lets the drop and its animations finish before rows are read
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Opens the tab editor the way the user does: Settings, Personalize, Tabs order. */
    private static TabsReorder openEditor() {
        // Each screen is reached by following the intent the previous screen started.
        SettingsActivity hub = AppDriver.follow(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        hub.personalizeOnClick(null);
        PersonalizeSettings personalize = AppDriver.follow(PersonalizeSettings.class, shadowOf(hub).getNextStartedActivity());
        personalize.tabsOrderOnClick(null);
        return AppDriver.follow(TabsReorder.class, shadowOf(personalize).getNextStartedActivity());
    }

    @Test
    public void reorderDisableAndHomeTabShowInTheLibraryAtOnceAndAtTheNextStart() {
        MediaStoreSetup.setUp();
        MainActivity main = AppDriver.startApp();
        TabsReorder editor = openEditor();
        RecyclerView list = editor.findViewById(R.id.tabList);

        // Folders moves to where Artists was. Artists is then disabled and Albums made home, which
        // gives the asserted order with Artists absent.
        drag(list, "Folders", "Artists");
        row(list, "Artists").findViewById(R.id.disableTabSwitch).performClick();
        row(list, "Albums").findViewById(R.id.isHomeIV).performClick();
        // Back leaves the editor with the choices; the library is read only after settle.
        editor.onBackPressed();
        AppDriver.settle();

        ViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals(Arrays.asList("Songs", "Folders", "Albums", "Genres", "Playlists"), AppDriver.tabTitles(pager));
        // The current page is the home tab, so choosing a home tab moves the pager there straight
        // away.
        assertEquals("Albums", pager.getAdapter().getPageTitle(pager.getCurrentItem()));

        // A fresh start reads the saved settings, so Albums is still the current page.
        MainActivity restarted = AppDriver.startApp();
        ViewPager pager2 = restarted.findViewById(R.id.viewpager);
        assertEquals("Albums", pager2.getAdapter().getPageTitle(pager2.getCurrentItem()));
    }

    @Test
    public void aHomeTabChosenAfterRowsWereDraggedIsTheOnlyHome() {
        MediaStoreSetup.setUp();
        MainActivity main = AppDriver.startApp();
        TabsReorder editor = openEditor();
        RecyclerView list = editor.findViewById(R.id.tabList);

        // Artists is made home first; then Albums is dragged above it and made home, after the
        // rows have changed places.
        row(list, "Artists").findViewById(R.id.isHomeIV).performClick();
        drag(list, "Albums", "Artists");
        row(list, "Albums").findViewById(R.id.isHomeIV).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Only one home tab: checking Albums clears the Artists box even though the rows moved
        // between the two clicks.
        assertFalse(((CheckBox) row(list, "Artists").findViewById(R.id.isHomeIV)).isChecked());
        editor.onBackPressed();
        AppDriver.settle();

        ViewPager pager = main.findViewById(R.id.viewpager);
        // The drag put Albums before Artists; no tab was disabled, so all six remain, with Folders
        // last.
        assertEquals(Arrays.asList("Songs", "Albums", "Artists", "Genres", "Playlists", "Folders"), AppDriver.tabTitles(pager));
        assertEquals("Albums", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
    }
}
