/*
 * Robolectric tests for the settings hub and its pages. Each test opens a page by tapping the
 * visible text, as a user would, changes switches or list-dialog choices, and then checks both the
 * stored value in StorageUtil and the place the app reads it. That place can be a broadcast, a
 * running MainActivity, or a fresh start through restart. Helpers find views by their text, climb
 * to a clickable parent, and follow each started intent into a live activity. State shared across
 * steps lives in StorageUtil, the broadcast log and the default Locale, which tearDown restores.
 */
package com.pelnotra.musicana.views.activity;

import static com.pelnotra.musicana.views.fragments.GenresTest.tabList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.pelnotra.musicana.AppDriver;
import com.pelnotra.musicana.MediaStoreSetup;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.fragments.NowPlayingScreen3;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.eftimoff.viewpagertransformers.ZoomOutSlideTransformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * The settings hub and its pages, driven as the user does: open a page from SettingsActivity,
 * change a setting, then look where the code reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private StorageUtil storage;
    /**
     * Collects the action of every local broadcast that matches the filter registered in setUp, in
     * the order received.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Captures the default Locale when the test object is created; tearDown puts it back after
     * restarts that may apply a chosen language.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        storage = new StorageUtil(app);
        // The media store is seeded after storage is created but before any screen starts.
        MediaStoreSetup.setUp();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnotra.musicana.ACTION_UPDATE_SONG_FOLDER_FILTER");
        filter.addAction("com.pelnotra.musicana.ACTION_UPDATE_SONG_DURATION_FILTER");
        // Only the two filter-update actions are counted, so other local broadcasts from the app
        // do not change the log's size.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    // --- helpers: the screens as the user sees them ---

    private static SettingsActivity openHub() {
        return AppDriver.follow(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
    }

    /** Taps the entry of the hub that shows this text and opens the page it starts. */
    private static <T extends Activity> T openPage(Activity hub, int entry, Class<T> page) {
        // The entry is found by its translated string, so the hub must show exactly that text.
        tap(hub, hub.getString(entry));
        // Each call takes the next started intent, so successive calls on one hub see the pages in
        // the order tapped.
        Intent next = shadowOf(hub).getNextStartedActivity();
        assertEquals(page.getName(), next.getComponent().getClassName());
        return AppDriver.follow(page, next);
    }

    /** Taps the view that shows this text, or its nearest clickable parent. */
    private static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        AppDriver.settle();
    }

    /**
     * Depth-first search in child order that returns the first TextView whose text equals the
     * given string, or null when none matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Picks a row of the list dialog on screen. */
    private static void pickRow(int row) {
        // Uses the latest alert dialog, so the dialog must have been opened by the tap just
        // before.
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        shadowOf(list).performItemClick(row);
        AppDriver.settle();
    }

    private static java.io.File wallpaperFile() {
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "wall.png");
        // A real 40×30 PNG gives the image loader something it can decode.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            // A write failure fails the test instead of handing back a missing file.
            throw new AssertionError(e);
        }
        return file;
    }

    /** Picks a language on the General page. */
    private GeneralSettings chooseLanguage(int row) {
        GeneralSettings page = openPage(openHub(), R.string.settings_general, GeneralSettings.class);
        tap(page, page.getString(R.string.language));
        pickRow(row);
        // The stored language equals the picked row index. Row 1 gives Spanish and row 2 gives
        // Russian in the tests below.
        assertEquals(row, storage.getLanguage());
        return page;
    }

    /** The user's restart: a new process (MyApp) and the launcher. */
    private MainActivity restart() {
        // Running Application.onCreate again applies the stored settings as a new process would,
        // before the launcher screen starts.
        app.onCreate();
        return AppDriver.startApp();
    }

    private static void flip(Activity page, int switchId) {
        ((Switch) page.findViewById(switchId)).performClick();
    }

    // --- tests ---

    @Test
    public void hubOpensEveryPageAndTheProPackListing() {
        SettingsActivity hub = openHub();
        openPage(hub, R.string.settings_appearance, AppearanceSettings.class);
        openPage(hub, R.string.settings_general, GeneralSettings.class);
        openPage(hub, R.string.settings_audio, AudioSettings.class);
        openPage(hub, R.string.settings_headset, HeadsetSettings.class);
        openPage(hub, R.string.settings_personalize, PersonalizeSettings.class);
        openPage(hub, R.string.settings_album_art, AlbumArtSettings.class);
        AboutActivity about = openPage(hub, R.string.settings_about, AboutActivity.class);
        // The About page is the only one whose content is checked here; the other pages only have
        // to open as the right class.
        assertEquals("Musicana", ((TextView) about.findViewById(R.id.aboutAppName)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString());

        tap(hub, hub.getString(R.string.purchase_pro_pack));
        Intent market = shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The pro pack entry opens a Play Store listing by ACTION_VIEW rather than an app page.
        assertEquals(Uri.parse("market://details?id=com.pelnotra.musicana.pro"), market.getData());
    }

    @Test
    public void generalPageFullScreenFiltersAndLyricsReachTheirReaders() {
        GeneralSettings page = openPage(openHub(), R.string.settings_general, GeneralSettings.class);
        flip(page, R.id.fullScreenSwitch);
        flip(page, R.id.folderFilterSwitch);
        flip(page, R.id.onlineLyricsSwitch);
        tap(page, page.getString(R.string.duration_filter));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("30");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();

        assertTrue(storage.getfolderFilterSwitchStatus());
        // Flipping the lyrics switch stores 1.
        assertEquals(1, storage.getLyricsSupport());
        assertEquals(30, storage.getDurationFilter());
        assertEquals("30 seconds", ((TextView) page.findViewById(R.id.durationSummary)).getText().toString());
        // Exactly two matching broadcasts arrive after the folder switch and the duration change.
        assertEquals(2, broadcasts.size());

        MainActivity main = AppDriver.startApp();
        // Full screen is not checked on the settings page; it shows up as the window flag of the
        // next MainActivity.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void languageChosenInGeneralIsAppliedAtTheNextStart() {
        GeneralSettings page = chooseLanguage(2);
        assertEquals("Русский", ((TextView) page.findViewById(R.id.languageSummary)).getText().toString());

        MainActivity main = restart();
        ViewPager pager = main.findViewById(R.id.viewpager);
        // After the restart all six tab titles and the side menu's entry show in the chosen
        // language.
        assertEquals(Arrays.asList("Песни", "Исполнители", "Альбомы", "Жанры", "Плейлисты", "Папки"), AppDriver.tabTitles(pager));
        assertNotNull(find(main.getWindow().getDecorView(), "Настройки"));

        pager.setCurrentItem(4);
        AppDriver.settle();
        RecyclerView playlists = tabList(pager, 4, R.id.recyclerView_playlist);
        assertEquals("Недавно добавленные", AppDriver.rows(playlists).get(0));
        // The first playlist row still opens Playlist_Recently_Added when its title is translated.
        playlists.getChildAt(0).performClick();
        assertEquals(Playlist_Recently_Added.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void languageChangeAfterASavedTabOrderStartsWithTheNewLanguagesTabs() {
        TabsReorder editor = AppDriver.follow(TabsReorder.class, new Intent(app, TabsReorder.class));
        // Disabling Artists and leaving the editor by back saves a five-tab order.
        TabsReorderTest.row((RecyclerView) editor.findViewById(R.id.tabList), "Artists").findViewById(R.id.disableTabSwitch).performClick();
        editor.onBackPressed();
        assertEquals(5, storage.loadTabs().size());

        chooseLanguage(1);
        ViewPager pager = restart().findViewById(R.id.viewpager);
        // After the language change the restart shows all six tabs, Artists included: the five-tab
        // order saved earlier does not carry over.
        assertEquals(Arrays.asList("Canciones", "Artistas", "Álbumes", "Géneros", "Listas", "Carpetas"), AppDriver.tabTitles(pager));
    }

    @Test
    public void tabOrderSavedAfterALanguageChangeKeepsTheOpenLibraryAndShowsAtTheNextStart() {
        // A library is started before the language change, so the check below can see whether the
        // running pager changes.
        ViewPager open = AppDriver.startApp().findViewById(R.id.viewpager);
        chooseLanguage(1);
        TabsReorder editor = AppDriver.follow(TabsReorder.class, new Intent(app, TabsReorder.class));
        RecyclerView list = editor.findViewById(R.id.tabList);
        TabsReorderTest.row(list, "Géneros").findViewById(R.id.disableTabSwitch).performClick();
        // Genres is disabled and Albums is marked as home, both found by their Spanish titles.
        TabsReorderTest.row(list, "Álbumes").findViewById(R.id.isHomeIV).performClick();
        editor.onBackPressed();
        AppDriver.settle();
        // The library that was already open keeps its English titles and all six tabs after the
        // editor saves.
        assertEquals(Arrays.asList("Songs", "Artists", "Albums", "Genres", "Playlists", "Folders"), AppDriver.tabTitles(open));

        ViewPager pager = restart().findViewById(R.id.viewpager);
        // Only the new start shows the saved order: five Spanish tabs without Genres, opening on
        // Albums.
        assertEquals(Arrays.asList("Canciones", "Artistas", "Álbumes", "Listas", "Carpetas"), AppDriver.tabTitles(pager));
        assertEquals("Álbumes", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
    }

    @Test
    public void audioPageEqualizerChoiceOpensTheInAppEqualizerFromTheSideMenu() {
        AudioSettings page = openPage(openHub(), R.string.settings_audio, AudioSettings.class);
        tap(page, page.getString(R.string.equalizer_system));
        // Row 1 of the equalizer dialog chooses the in-app equalizer over the system one.
        pickRow(1);
        flip(page, R.id.pauseOnCallSwitch);
        flip(page, R.id.resumeAfterCallSwitch);
        flip(page, R.id.shakeToShuffleSwitch);
        flip(page, R.id.hoverToPlayNextSwitch);
        // One flip leaves pause-on-call false and the other three true, so pause-on-call starts on
        // and the others start off.
        assertFalse(storage.getPauseOnPCSwitch());
        assertTrue(storage.getResumeAfterPCSwitch() && storage.getShakeToShuffleSwitch() && storage.getHoverToPlayNextSwitch());

        MainActivity main = AppDriver.startApp();
        tap(main, main.getString(R.string.Equalizer_heading));
        // The side menu's Equalizer entry then starts MusicanaEqualizer.
        assertEquals(MusicanaEqualizer.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void headsetAndAlbumArtPagesStoreTheirSwitchesAndClickActions() {
        SettingsActivity hub = openHub();
        HeadsetSettings headset = openPage(hub, R.string.settings_headset, HeadsetSettings.class);
        flip(headset, R.id.pauseOnUnplugSwitch);
        flip(headset, R.id.headsetButtonsSwitch);
        // The double-click entry is tapped through its summary text, since that is the text it
        // shows.
        tap(headset, ((TextView) headset.findViewById(R.id.doubleClickSummary)).getText().toString());
        pickRow(2);
        assertFalse(storage.getPauseHeadphone() || storage.getHeadsetEnableSwitch());
        assertEquals(2, storage.getDoubleClickAction());
        // Row 2 stores 2, and the summary updates on the page to "Next song".
        assertEquals("Next song", ((TextView) headset.findViewById(R.id.doubleClickSummary)).getText().toString());

        AlbumArtSettings art = openPage(hub, R.string.settings_album_art, AlbumArtSettings.class);
        // The download switch's starting value is read first, so the check holds whichever way it
        // starts.
        boolean download = storage.getArtDownloadSwitch();
        flip(art, R.id.artDownloadSwitch);
        flip(art, R.id.artLockscreenSwitch);
        assertEquals(!download, storage.getArtDownloadSwitch());
        assertFalse(storage.getShowArtLockscreenSwitch());
    }

    @Test
    public void personalizePageChangesTheNowPlayingScreenAndWallpaperOfTheRunningLibrary() throws InterruptedException {
        // MainActivity is started before the page, so the changes must reach a library that is
        // already running.
        MainActivity main = AppDriver.startApp();
        PersonalizeSettings page = openPage(openHub(), R.string.settings_personalize, PersonalizeSettings.class);
        tap(page, page.getString(R.string.now_playing_screen));
        pickRow(2);
        assertEquals(2, storage.getSelectScreen());
        // Row 2 stores 2, and the running library's now-playing container then holds
        // NowPlayingScreen3.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.nowPlayingScreensContainer) instanceof NowPlayingScreen3);

        tap(page, page.getString(R.string.wallpaper));
        Intent pick = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri image = Uri.fromFile(wallpaperFile());
        ImageView background = main.findViewById(R.id.parallaxImage);
        Drawable shownBefore = background.getDrawable();
        // The picker's result is delivered straight to the page, which stores the image's URI
        // string.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image.toString(), storage.getWallpaperStatus());
        // MainActivity has Glide load it behind the pager: wait (up to 20 s) for the image to show.
        for (int i = 0; i < 200 && (background.getDrawable() == null || background.getDrawable() == shownBefore); i++) {
            // Idling runs main-thread callbacks, and the sleep gives the loader's background work
            // time. The loop ends when a new drawable differs from the one shown before.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        Drawable shown = background.getDrawable();
        assertNotNull(shown);
        assertNotSame(shownBefore, shown);

        tap(page, page.getString(R.string.tabs_order));
        // The tabs order entry on this page opens the tab editor.
        assertEquals(TabsReorder.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appearanceFontAsksToRestartAndRestartsThroughTheSplash() {
        AppearanceSettings page = openPage(openHub(), R.string.settings_appearance, AppearanceSettings.class);
        flip(page, R.id.artistAndAlbumAdaptiveSwitch);
        flip(page, R.id.adaptiveWidgetSwitch);
        flip(page, R.id.notificationSwitch);
        assertTrue(storage.getAlbumArtistAdaptiveSwitch() && storage.getAdaptiveWidgetSwitch());
        assertFalse(storage.getDefaultNotiSwitch());

        tap(page, page.getString(R.string.settings_tab_swipe_animation));
        pickRow(5);
        // Row 5 stores 5. The dialog that follows is closed by its cancel button, so the font
        // dialog is the next one.
        assertEquals(5, storage.getViewPagerAnim());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();

        tap(page, page.getString(R.string.settings_font));
        pickRow(3);
        assertEquals(3, storage.getFont());
        // R.id.delete is the button in the font dialog that restarts the app at once.
        View restartNow = ShadowDialog.getLatestDialog().findViewById(R.id.delete);
        SecurityManager before = System.getSecurityManager();
        // A SecurityManager that throws on checkExit turns the restart's System.exit into an
        // exception, so the test JVM keeps running. The empty checkPermission allows everything
        // else, including putting the earlier manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            restartNow.performClick();
        } catch (SecurityException expected) {
            // System.exit, the process' end
        } finally {
            System.setSecurityManager(before);
        }
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Before exiting, the restart schedules an alarm whose PendingIntent starts splash.
        Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(splash.class.getName(), relaunch.getComponent().getClassName());

        // The new process: MyApp sets the font, MainActivity the swipe animation.
        ViewPager pager = restart().findViewById(R.id.viewpager);
        // After restart, MyApp's font setup uses the font file for choice 3, and the pager uses
        // ZoomOutSlideTransformer for animation 5. The transformer is read through reflection
        // because the pager has no getter for it.
        assertEquals("fonts/CaviarDreams.ttf", CalligraphyConfig.get().getFontPath());
        assertTrue(ReflectionHelpers.getField(pager, "mPageTransformer") instanceof ZoomOutSlideTransformer);
    }
}
