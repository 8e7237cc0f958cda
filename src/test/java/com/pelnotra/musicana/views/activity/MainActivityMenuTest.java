/*
 * Checks MainActivity's header and side menu, then its Folders tab and the back button. The first
 * test follows the header text across ViewPager pages and taps each side-menu item, found by
 * walking the window's views. It checks the toast, activity or web link each item gives for the
 * stored equalizer choice and for what the package manager can resolve. The second indexes a
 * folder tree on external storage, then drives the Folders tab through search, opening a folder
 * and tapping a song. Each back press must then undo one step, up to moving the task to back.
 * GenresTest's helpers read the tab lists, the stored queue and the last started service.
 */
package com.pelnotra.musicana.views.activity;

import static com.pelnotra.musicana.views.fragments.GenresTest.lastStartedService;
import static com.pelnotra.musicana.views.fragments.GenresTest.search;
import static com.pelnotra.musicana.views.fragments.GenresTest.storedQueue;
import static com.pelnotra.musicana.views.fragments.GenresTest.tabList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.audiofx.AudioEffect;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnotra.musicana.AppDriver;
import com.pelnotra.musicana.MediaStoreSetup;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.ResideMenu.ResideMenuItem;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityMenuTest {

    /**
     * Depth-first walk that collects each ResideMenuItem; it does not look inside a ResideMenuItem
     * once found.
     */
    private static void findItems(View view, List<ResideMenuItem> items) {
        if (view instanceof ResideMenuItem) items.add((ResideMenuItem) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findItems(((ViewGroup) view).getChildAt(i), items);
    }

    /** Taps the side menu item with this title and returns the activity it starts, if any. */
    private static Intent tapItem(MainActivity main, String title) {
        List<ResideMenuItem> items = new ArrayList<>();
        findItems(main.getWindow().getDecorView(), items);
        for (ResideMenuItem item : items) {
            // The title is read from the item's second child, which must be a TextView, and the
            // item must be visible before it is clicked; null comes back when the click starts no
            // activity, as in the toast case below.
            if (((TextView) item.getChildAt(1)).getText().toString().equals(title)) {
                assertTrue(item.isShown());
                item.performClick();
                return shadowOf(main).getNextStartedActivity();
            }
        }
        // Failing here keeps a mistyped title from passing as a tap that started nothing.
        throw new AssertionError("no side menu item " + title);
    }

    /** Sets the panel's state (null: leaves it) and runs its slide, which moves on each drawn frame. */
    static void slide(BaseActivity screen, SlidingUpPanelLayout.PanelState state) {
        // A null state leaves the panel as it is, so a slide already begun, such as one from
        // onBackPressed, is run to its end.
        if (state != null) screen.slidingUpPanelLayout.setPanelState(state);
        View decor = screen.getWindow().getDecorView();
        // One bitmap serves every frame; drawing the decor view is what moves the panel's slide
        // on.
        Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // 40 frames of 20 ms advance the looper clock by 800 ms in all.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            decor.draw(new Canvas(frame));
        }
    }

    @Test
    public void headerFollowsThePageAndTheSideMenuStartsEachOfItsItems() {
        MediaStoreSetup.setUp();
        MainActivity main = AppDriver.startApp();
        ViewPager pager = main.findViewById(R.id.viewpager);
        TextView header = main.findViewById(R.id.headerTextView);
        assertEquals("Songs", header.getText().toString());
        // Page 3 is Genres; the header changes as soon as the page is set, with no idle between.
        pager.setCurrentItem(3);
        assertEquals("Genres", header.getText().toString());

        // The menu's opening is settled so tapItem's isShown check holds for its items.
        main.findViewById(R.id.openResideMenuImageView).performClick();
        AppDriver.settle();
        // With choice 0 and nothing resolving the system effect panel, the tap starts no activity
        // and shows the no-equalizer toast instead.
        new StorageUtil(main).setEqualizerChoice(0);
        assertEquals(null, tapItem(main, main.getString(R.string.Equalizer_heading)));
        assertEquals(main.getString(R.string.No_built_in_equalizer), ShadowToast.getTextOfLatestToast());
        // Once a resolver is registered for the effect control panel intent, the same choice 0
        // starts that intent.
        Intent panel = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        ResolveInfo system = new ResolveInfo();
        system.activityInfo = new android.content.pm.ActivityInfo();
        system.activityInfo.packageName = "android.audio";
        system.activityInfo.name = "EffectPanel";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(panel, system);
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, tapItem(main, main.getString(R.string.Equalizer_heading)).getAction());
        // Choice 1 opens the in-app MusicanaEqualizer screen instead.
        new StorageUtil(main).setEqualizerChoice(1);
        assertEquals(MusicanaEqualizer.class.getName(), tapItem(main, main.getString(R.string.Equalizer_heading)).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), tapItem(main, main.getString(R.string.Settings_heading)).getComponent().getClassName());
        assertEquals(SongIdentificationActivity.class.getName(), tapItem(main, main.getString(R.string.Identify_song_heading)).getComponent().getClassName());
        // No market app answers here: the links fall back to the web.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Only the web URLs for these two package ids are made resolvable.
        for (String id : new String[]{"com.pelnotra.musicana", "com.pelnotra.musicana.pro"}) {
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = system.activityInfo;
            shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + id)), browser);
        }
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.pelnotra.musicana"),
                tapItem(main, main.getString(R.string.Rate_us_heading)).getData());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.pelnotra.musicana.pro"),
                tapItem(main, main.getString(R.string.purchase_pro_pack)).getData());
    }

    @Test
    public void foldersTabSearchesAndOpensAFolderAndBackStepsOutToTheHomeTabThenLeaves() throws Exception {
        // Library/Music gets three songs and Library/Podcasts gets bram_delta, copied from test
        // resources; only that root is indexed.
        File root = new File(Environment.getExternalStorageDirectory(), "Library");
        File music = new File(root, "Music");
        File extra = new File(root, "Podcasts");
        for (String name : new String[]{"ada_first_light.mp3", "bram_low_water.mp3", "ada_night_tram.mp3", "bram_delta.mp3"}) {
            File folder = name.equals("bram_delta.mp3") ? extra : music;
            folder.mkdirs();
            Files.copy(Paths.get(getClass().getResource("/music/" + name).toURI()), new File(folder, name).toPath());
        }
        MediaStoreSetup.setUp(root);
        // The playback service is not run here: the screen's request is what is checked.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BaseActivity.Broadcast_PLAY_NEW_AUDIO);
        MainActivity main = AppDriver.startApp();
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Page 5 is the Folders tab.
        pager.setCurrentItem(5);
        AppDriver.settle();
        RecyclerView folders = tabList(pager, 5, R.id.recyclerView_folder);
        // Each row reads "name | path", with the folders in name order.
        assertEquals(Arrays.asList("Music | " + music.getPath(), "Podcasts | " + extra.getPath()), AppDriver.rows(folders));
        // Search filters folders by name: "pod" leaves only Podcasts, and "mus" below leaves Music
        // alone as row 0.
        search(main, "pod");
        assertEquals(Arrays.asList("Podcasts | " + extra.getPath()), AppDriver.rows(folders));
        search(main, "mus");
        folders.getChildAt(0).performClick();
        AppDriver.settle();
        // An opened folder lists a Back row first, then its songs as "title | artist".
        assertEquals(Arrays.asList("Back | Music", "First Light | Ada Vale", "Low Water | Bram Oster", "Night Tram | Ada Vale"),
                AppDriver.rows(folders));
        // Row 3 is Night Tram; the stored queue is the folder's three songs followed by 2, its
        // index in that queue, one less than its row because of the Back row.
        folders.getChildAt(3).performClick();
        assertEquals(Arrays.asList("First Light", "Low Water", "Night Tram", "2"), storedQueue());
        assertEquals(BaseActivity.Broadcast_PLAY_NEW_AUDIO, lastStartedService().getAction());

        SlidingUpPanelLayout panel = main.slidingUpPanelLayout;
        SearchView searchView = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // Collapsing and then expanding, each run to its end, leaves an expanded panel for the
        // first back press to close.
        slide(main, SlidingUpPanelLayout.PanelState.COLLAPSED);
        slide(main, SlidingUpPanelLayout.PanelState.EXPANDED);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        // First back press: the expanded panel collapses while the open search view stays open.
        main.onBackPressed();
        slide(main, null);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        assertFalse(searchView.isIconified());
        // Second press clears the search query.
        main.onBackPressed();
        assertEquals("", searchView.getQuery().toString());
        // Third press closes the search view; the pager is still on the Folders tab.
        main.onBackPressed();
        assertTrue(searchView.isIconified());
        assertEquals(5, pager.getCurrentItem());
        // Fourth press returns the pager from tab 5 to the home tab, 0, without leaving.
        main.onBackPressed();
        AppDriver.settle();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(shadowOf(main).isTaskMovedToBack());
        // Only the press on the home tab, with nothing else open, moves the task to back.
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }
}
