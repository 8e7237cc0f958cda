/*
 * Drives the song identification screen under Robolectric. Each test points the recognition client
 * at a JSON result file through a system property, taps the listen button, then pumps the main
 * looper until the cover, the artist name or the fallback text appears. setUp prepares the web
 * services and builds a fresh activity with the property cleared, so a tap with no file set ends
 * in no match. tearDown clears the property again so no later test inherits a result file. The
 * permission and connectivity shadows select the branches for a denied microphone and a missing
 * network.
 */
package com.pelnotra.musicana.views.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.acrcloud.rec.sdk.ACRCloudClient;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.WebSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Song identification: the ACRCloud stand-in answers with acrcloud/polar_wind.json (Spotify track
 * 3n3Ppam7vgaVa1iaRUc9Lp) or with no result; the web services stand-in gives the track's cover.
 */
@RunWith(RobolectricTestRunner.class)
public class SongIdentificationActivityTest {

    /**
     * The Robolectric application: its shadow grants RECORD_AUDIO, and its connectivity service is
     * reached for the offline case.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built anew for each test in setUp, after the property is cleared, so no result file is set
     * when the activity starts.
     */
    private SongIdentificationActivity screen;

    @Before
    public void setUp() {
        // Runs before the activity is built, so whatever it prepares is in place when the screen
        // starts.
        WebSetup.setUp();
        // Cleared before the activity is built so it starts with no result file, whatever ran
        // earlier in this JVM.
        System.clearProperty(ACRCloudClient.RESULT_FILE_PROPERTY);
        screen = Robolectric.buildActivity(SongIdentificationActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // System properties are JVM-wide, so clearing this keeps the test's result file from
        // reaching later tests.
        System.clearProperty(ACRCloudClient.RESULT_FILE_PROPERTY);
    }

    /**
     * Resolves a classpath resource to a file path and hands it to the client through the
     * property. A resource that does not exist makes getResource return null, and toURI then
     * throws a NullPointerException.
     */
    private void heard(String resource) throws Exception {
        System.setProperty(ACRCloudClient.RESULT_FILE_PROPERTY, new File(getClass().getResource(resource).toURI()).getPath());
    }

    /** What the client hears: polar_wind.json with one piece of its text replaced. */
    private void heardPolarWindWith(String from, String to) throws Exception {
        // Read as UTF-8 text so the replace below works on characters rather than bytes.
        String json = new String(Files.readAllBytes(Paths.get(getClass().getResource("/acrcloud/polar_wind.json").toURI())), StandardCharsets.UTF_8);
        // A temp file takes the edited text so the shared resource is never changed; deleteOnExit
        // removes it when the JVM ends.
        File file = File.createTempFile("acrcloud", ".json");
        file.deleteOnExit();
        // String.replace changes every occurrence, so replacing the quoted key "spotify" renames
        // each such key in the JSON, not only the first.
        Files.write(file.toPath(), json.replace(from, to).getBytes(StandardCharsets.UTF_8));
        System.setProperty(ACRCloudClient.RESULT_FILE_PROPERTY, file.getPath());
    }

    private String text(int id) {
        // The cast fails with ClassCastException if the id belongs to a view that is not a
        // TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds (the cover comes over the network). */
    private static void waitFor(BooleanSupplier condition) {
        // Polls at most 400 times with 25 ms sleeps, about ten seconds, then returns without
        // failing; the assertion that follows reports the timeout.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            // Idling runs the callbacks that background threads posted to the main looper; the
            // sleep gives those threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // Restores the interrupt flag. The loop carries on, but each later sleep then
                // throws at once, so the remaining polls do not wait.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Test
    public void listensAndShowsTheMatchWithItsCover() throws Exception {
        // Granted before the tap so the click starts listening instead of requesting the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        heard("/acrcloud/polar_wind.json");

        screen.findViewById(R.id.identifySongImageView).performClick();
        // Checked right after the click, before waitFor idles the looper, so the pulsing view and
        // the listening text are seen before the result replaces them.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pulsator).getVisibility());
        assertEquals(screen.getString(R.string.listening), text(R.id.textThatWillChange));

        ImageView cover = screen.findViewById(R.id.albumArt);
        // Once the cover is visible, the title and artist that came from the same match are
        // checked too.
        waitFor(() -> cover.getVisibility() == View.VISIBLE);
        assertEquals("Polar Wind", text(R.id.textThatWillChange));
        assertEquals("Ada Vale", text(R.id.artistName));
        assertEquals(16, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());  // the catalogue's 16×16 cover
        assertEquals(View.VISIBLE, screen.findViewById(R.id.searchAgainTextview).getVisibility());

        screen.goBack(null);  // the back arrow's onClick
        // goBack calls finish, and isFinishing is true as soon as finish has been called.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noMatchOffersSearchAgainWhichListensOnceMore() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.findViewById(R.id.identifySongImageView).performClick();
        // No result file is set, so this listen ends in no match; a single idle of the main looper
        // delivers it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.No_info_found), text(R.id.textThatWillChange));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.searchAgainTextview).getVisibility());

        // Set before the tap so the second listen finds the match.
        heard("/acrcloud/polar_wind.json");
        screen.findViewById(R.id.searchAgainTextview).performClick();
        assertEquals(screen.getString(R.string.listening), text(R.id.textThatWillChange));
        // The title text passes through the listening value first, so the artist name is what
        // marks the match.
        waitFor(() -> "Ada Vale".equals(text(R.id.artistName)));
        assertEquals("Polar Wind", text(R.id.textThatWillChange));
    }

    @Test
    public void aMatchWithoutSpotifyDataAnUnknownTrackOrNoCoverEndsListening() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        heardPolarWindWith("\"spotify\"", "\"deezer\"");  // the match has Deezer's ids only
        screen.findViewById(R.id.identifySongImageView).performClick();
        View searchAgain = screen.findViewById(R.id.searchAgainTextview);
        // The search-again link is not yet shown on this first attempt, so its becoming visible
        // marks the end of it.
        waitFor(() -> searchAgain.getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.No_info_found), text(R.id.textThatWillChange));
        assertEquals(View.VISIBLE, searchAgain.getVisibility());

        heardPolarWindWith("3n3Ppam7vgaVa1iaRUc9Lp", "6aQhxUnknown0trackId000");  // a track Spotify does not have
        searchAgain.performClick();
        assertEquals(screen.getString(R.string.listening), text(R.id.textThatWillChange));
        // The link is already visible from the previous attempt, so the wait instead watches for
        // the text to leave the listening value.
        waitFor(() -> !screen.getString(R.string.listening).equals(text(R.id.textThatWillChange)));
        assertEquals(screen.getString(R.string.No_info_found), text(R.id.textThatWillChange));

        heardPolarWindWith("3n3Ppam7vgaVa1iaRUc9Lp", "5pBf8xNgCwQy7kRs6fBh7p");  // a track whose cover the image host lacks
        searchAgain.performClick();
        waitFor(() -> "Ada Vale".equals(text(R.id.artistName)));
        assertEquals("Polar Wind", text(R.id.textThatWillChange));
        assertEquals(View.VISIBLE, searchAgain.getVisibility());
        // The title and artist still come from the match, while the album art stays GONE because
        // no cover image was loaded.
        assertEquals(View.GONE, screen.findViewById(R.id.albumArt).getVisibility());
    }

    @Test
    public void refusedPermissionOrNoNetworkGiveTheirToasts() {
        // Without a grant, the tap requests RECORD_AUDIO; the shadow records the request along
        // with its code, 123.
        screen.findViewById(R.id.identifySongImageView).performClick();
        assertEquals(123, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Robolectric does not answer permission requests, so the denial is delivered by calling
        // the callback directly with the same code.
        screen.onRequestPermissionsResult(123, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Needs permission to go ahead", ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what makes the app's connectivity check find no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        screen.findViewById(R.id.identifySongImageView).performClick();
        assertEquals(screen.getString(R.string.No_or_bad_internet_conn), ShadowToast.getTextOfLatestToast());
        // The pulsing view stays INVISIBLE because listening never starts.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.pulsator).getVisibility());
    }
}
