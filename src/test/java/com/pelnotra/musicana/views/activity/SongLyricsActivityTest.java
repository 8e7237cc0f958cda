/*
 * Drives the lyrics screen end to end. Each test starts the library over the sample music with a
 * media service bound by hand, plays a song by tapping its row, opens Lyrics from the now-playing
 * overflow menu and polls the main looper until the lyrics text settles. Four things decide which
 * path the screen takes: the cache under Musicana/Lyrics on external storage, the online-lyrics
 * setting in StorageUtil, the connectivity shadow and what the web services hold. The paths are
 * fetch and cache, read from the cache, report not found, or fetch nothing. The static
 * serviceBound flag is reset both before and after each test because it outlives activity
 * instances.
 */
package com.pelnotra.musicana.views.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pelnotra.musicana.AppDriver;
import com.pelnotra.musicana.MediaStoreSetup;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.WebSetup;
import com.pelnotra.musicana.stubs.MediaStoreProvider;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.MediaPlayerService;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The lyrics screen, opened from the now-playing overflow, over the web services stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SongLyricsActivityTest {

    /**
     * The two lyric lines as the screen shows them, without time tags; the cached file keeps tags
     * such as [00:01.10].
     */
    private static final String POLAR_WIND = "Cold air over the harbour\nPolar wind, carry me home";

    private MainActivity main;
    /**
     * Kept so that tearDown can destroy the service created in setUp.
     */
    private ServiceController<MediaPlayerService> service;

    @Before
    public void setUp() {
        // Runs before startApp so the library finds the sample songs.
        MediaStoreSetup.setUp();
        WebSetup.setUp();
        BaseActivity.serviceBound = false;  // static: a new process starts unbound
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MediaPlayerService.class).create();
        // Maps the service's component name to the binder of the instance created above, so the
        // app's bindService call connects to that instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), service.get().onBind(new Intent()));
        main = AppDriver.startApp();
    }

    @After
    public void tearDown() {
        // Ends the service created in setUp, so each test gets its own.
        service.destroy();
        // Reset again so the static flag does not carry over into the next test.
        BaseActivity.serviceBound = false;
    }

    /** Taps the song of the row that starts with {@code title}: the song plays and becomes the now-playing one. */
    private void play(String title) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        RecyclerView songs = pager.findViewById(R.id.recyclerView);
        // Only rows that are currently laid out are searched; if no row matches, nothing is tapped
        // and settle still runs.
        for (int i = 0; i < songs.getChildCount(); i++) {
            // Matching the title followed by " |" stops a title that is a prefix of another from
            // matching: "Wind" does not match the row "Wind & Rain | …".
            if (AppDriver.rows(songs).get(i).startsWith(title + " |")) {
                songs.getChildAt(i).findViewById(R.id.topLayout).performClick();
            }
        }
        AppDriver.settle();
    }

    /** Picks Lyrics in the now-playing overflow menu. */
    private SongLyricsActivity openLyrics() {
        main.findViewById(R.id.overflow_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's item views are not tapped; the listener the app registered is called
        // directly with the Lyrics item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.lyricsOption));
        // AppDriver.follow turns the started intent into a running SongLyricsActivity.
        return AppDriver.follow(SongLyricsActivity.class, shadowOf(main).getNextStartedActivity());
    }

    private static String shown(SongLyricsActivity lyrics) {
        // Trimmed so surrounding whitespace does not count; an empty result is what the offline
        // case expects.
        return ((TextView) lyrics.findViewById(R.id.songMetaDataTextView)).getText().toString().trim();
    }

    /** Runs the main looper until the condition holds (network answers come on other threads). */
    private static void waitFor(BooleanSupplier condition) {
        // Up to 400 polls 25 ms apart, about ten seconds, then returns silently; the next
        // assertion reports any timeout.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how these tests take the device offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void fetchesCachesAndShowsLyricsThenShowsTheCacheOffline() throws Exception {
        play("Polar Wind");
        SongLyricsActivity lyrics = openLyrics();
        // "home" ends the last lyric line, so the wait ends only once every line is shown.
        waitFor(() -> shown(lyrics).endsWith("home"));

        assertEquals(POLAR_WIND, shown(lyrics));
        assertEquals(View.GONE, lyrics.findViewById(R.id.loadingText).getVisibility());
        // listFiles returns null when the directory does not exist, so a missing cache fails here
        // with a NullPointerException.
        File[] cached = new File(Environment.getExternalStorageDirectory(), "Musicana/Lyrics").listFiles();
        assertEquals(1, cached.length);
        // The cached file keeps each synced line with its time tag, while the screen shows the
        // line without it.
        assertTrue(new String(Files.readAllBytes(cached[0].toPath()), StandardCharsets.UTF_8).contains("[00:01.10]Polar wind, carry me home"));

        lyrics.finish();
        // Going offline after the fetch shows that the second open is served from the cached file.
        goOffline();
        SongLyricsActivity again = openLyrics();
        waitFor(() -> shown(again).endsWith("home"));
        assertEquals(POLAR_WIND, shown(again));
    }

    @Test
    public void aTitleWithAnAmpersandIsSearchedWholeAndFindsNoOtherSongsLyrics() throws Exception {
        // The user's copy of Night Tram is titled "Wind & Rain": only "Wind" is in a song the service has.
        File song = new File(new File(Environment.getExternalStorageDirectory(), MediaStoreSetup.MUSIC_DIR), "ada_night_tram.mp3");
        // Rewrites the title tag in the sample file with jaudiotagger, then rescans the file into
        // the media store.
        AudioFile audio = AudioFileIO.read(song);
        audio.getTag().setField(FieldKey.TITLE, "Wind & Rain");
        audio.commit();
        MediaStoreProvider.scanFile(song);
        main = AppDriver.startApp();  // a new start lists the new title

        play("Wind & Rain");
        SongLyricsActivity lyrics = openLyrics();
        waitFor(() -> shown(lyrics).length() > 0);
        // The not-found text shows that the whole title, "& Rain" included, was sent as the
        // search.
        assertEquals(lyrics.getString(R.string.lyrics_not_found), shown(lyrics));
    }

    @Test
    public void notFoundThenTheManualSearchShowsTheLyricsPage() {
        play("Night Tram");
        SongLyricsActivity lyrics = openLyrics();
        waitFor(() -> shown(lyrics).length() > 0);
        assertEquals(lyrics.getString(R.string.lyrics_not_found), shown(lyrics));

        lyrics.advanceLyricsSearch(null);  // the search icon's onClick
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.searchSongName)).setText("Delta");
        // Only the song name is filled, so save is refused and the dialog stays open.
        dialog.findViewById(R.id.saveImageview).performClick();
        assertEquals("Fill both fields", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.searchArtistName)).setText("Bram Oster");
        // With both fields filled, save starts the search; the lyrics arrive on another thread,
        // hence the wait.
        dialog.findViewById(R.id.saveImageview).performClick();
        // "me" ends the last line of the page's lyrics.
        waitFor(() -> shown(lyrics).endsWith("me"));
        // the page's "<br>" + line break reads as a line break and a space
        assertEquals("Where the river meets the sea\nThe delta waits for me", shown(lyrics).replace(" \n", "\n"));
    }

    @Test
    public void withoutNetworkOrOnlineLyricsNothingIsFetched() {
        // 1 turns online lyrics off and 0 turns them back on, as the two halves of this test show.
        new StorageUtil(main).setLyricsSupport(1);
        play("Polar Wind");
        SongLyricsActivity off = openLyrics();
        waitFor(() -> shown(off).length() > 0);
        assertEquals("Lyrics not downloaded\nEnable online lyrics support.", shown(off));

        off.finish();
        new StorageUtil(main).setLyricsSupport(0);
        goOffline();
        SongLyricsActivity offline = openLyrics();
        // ShadowToast returns null until a toast has been shown in this test, so any toast ends
        // the wait.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(offline.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        // The text stays empty because nothing was fetched.
        assertEquals("", shown(offline));
        // list returns null when the directory does not exist, so this shows that no cache was
        // created.
        assertNull(new File(Environment.getExternalStorageDirectory(), "Musicana/Lyrics").list());
    }
}
