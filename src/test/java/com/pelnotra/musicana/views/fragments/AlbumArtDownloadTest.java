/*
 * Tests album-art download on the Albums tab. setUp loads the sample music, prepares the web
 * services and turns downloading on; each test then sets the Wi-Fi-only switch and the network
 * type before opening the tab. openAlbums starts the app, pages to the Albums tab and settles
 * several times so the downloads it starts can finish. Results are read from three places: the
 * cover file under Musicana/Album_Art, the art path in the fragment's album list and the bitmap on
 * the first tile. That bitmap stays a placeholder on the load that fetched the cover.
 */
package com.pelnotra.musicana.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.pelnotra.musicana.AppDriver;
import com.pelnotra.musicana.MediaStoreSetup;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.WebSetup;
import com.pelnotra.musicana.models.AlbumsModel;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.activity.MainActivity;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

/**
 * Album-art download on the Albums tab, over the web services stand-in. Of the sample albums only
 * City Hours (Ada Vale) has no embedded cover; the stand-in's Last.fm knows its cover.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumArtDownloadTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The file name joins album and artist with no separator: "City Hours" followed by "Ada Vale".
     */
    private final File cover = new File(Environment.getExternalStorageDirectory(), "Musicana/Album_Art/City HoursAda Vale.jpg");

    @Before
    public void setUp() {
        MediaStoreSetup.setUp();
        WebSetup.setUp();
        // Every test runs with downloading on; only the Wi-Fi-only switch and the network change.
        new StorageUtil(app).setArtDownloadSwitch(true);
    }

    /** Starts the app, opens the Albums tab and waits for the downloads it starts. */
    private MainActivity openAlbums() {
        MainActivity main = AppDriver.startApp();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        // Five settles, so work started by loading the tab, and the work it posts back, gets to
        // run.
        for (int i = 0; i < 5; i++) AppDriver.settle();
        return main;
    }

    /**
     * Finds the Albums fragment among the activity's fragments; it exists once its page has been
     * created.
     */
    private static Albums albums(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof Albums) return (Albums) f;
        }
        throw new AssertionError("no Albums tab");
    }

    private static String cityHoursTile(MainActivity main) {
        RecyclerView grid = main.findViewById(R.id.albums_reyclerView);
        // City Hours sorts first, so tile 0 shows its cover; the check fails early if that order
        // changes.
        assertTrue(AppDriver.rows(grid).get(0).startsWith("City Hours"));
        ImageView art = grid.getChildAt(0).findViewById(R.id.albumArt);
        // The shadow bitmap's description names where the image came from, which is how the
        // placeholder is told apart from the downloaded file.
        return shadowOf(((BitmapDrawable) art.getDrawable()).getBitmap()).getDescription();
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected network of the given type, such as TYPE_MOBILE or TYPE_WIFI, for the
        // Wi-Fi-only check.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void missingCoverIsFetchedSavedAndShownOnTheNextLoad() {
        // Lyrics were read before: Musicana/ exists, Album_Art does not yet.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Musicana/Lyrics").mkdirs());
        // Downloads are allowed on any network in this test.
        new StorageUtil(app).setArtDownloadWifiOnlySwitch(false);

        MainActivity first = openAlbums();
        // On the first load the album has no art path and the tile shows the placeholder, while
        // the download writes the file.
        assertNull(albums(first).AlbumsList.get(0).getAlbumArt());
        assertTrue(cityHoursTile(first).contains("placeholder"));
        assertTrue(cover.isFile());

        first.finish();
        MainActivity next = openAlbums();
        // The next load finds the saved file and uses its absolute path as the album's art.
        assertEquals(cover.getAbsolutePath(), albums(next).AlbumsList.get(0).getAlbumArt());
        assertFalse(cityHoursTile(next).contains("placeholder"));
        // Albums 1 and 2 (the subList end, 3, is exclusive) keep their media-store art URIs.
        for (AlbumsModel album : albums(next).AlbumsList.subList(1, 3)) {  // embedded covers stay
            assertTrue(album.getAlbumArt().startsWith("content://media/external/audio/albumart/"));
        }
    }

    @Test
    public void anAlbumWithAnAmpersandInItsNameGetsItsOwnCover() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), MediaStoreSetup.MUSIC_DIR);
        File song = new File(music, "ada_rain_and_shine.mp3");
        // The copy carries Night Tram's tags, so once its album is renamed it becomes a second Ada
        // Vale album with no cover.
        Files.copy(new File(music, "ada_night_tram.mp3").toPath(), song.toPath());
        AudioFile audio = AudioFileIO.read(song);
        audio.getTag().setField(FieldKey.ALBUM, "Rain & Shine");
        audio.commit();
        // Set up again over the directory that now holds the copy.
        MediaStoreSetup.setUp(music);
        new StorageUtil(app).setArtDownloadWifiOnlySwitch(false);

        openAlbums();
        // The file name keeps the full "Rain & Shine", so the name was not cut at the ampersand.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Musicana/Album_Art/Rain & ShineAda Vale.jpg").isFile());
    }

    @Test
    public void wifiOnlyDownloadsOnWifiAndNotOnMobileData() {
        new StorageUtil(app).setArtDownloadWifiOnlySwitch(true);
        network(ConnectivityManager.TYPE_MOBILE);
        MainActivity mobile = openAlbums();
        assertFalse(cover.exists());
        assertTrue(albums(mobile).AlbumsList.get(0).getAlbumArt().startsWith("content://"));

        mobile.finish();
        network(ConnectivityManager.TYPE_WIFI);
        // Same switches, now on Wi-Fi: opening the tab again downloads the cover.
        openAlbums();
        assertTrue(cover.isFile());
    }
}
