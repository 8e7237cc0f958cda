/*
 * Exercises the small and medium home-screen widgets end to end under Robolectric: both are
 * created and enabled, a song is picked in the main activity, then each widget's next, previous
 * and play/pause buttons are tapped while the shown title and the stored now-playing song are
 * checked. Between groups of taps the service runner is stopped and replaced, so the same buttons
 * are also tried while no service is running. At the end adaptive colours are switched on, and a
 * plain widget update is run with the service stopped.
 */
package com.pelnotra.musicana.views.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnotra.musicana.AppDriver;
import com.pelnotra.musicana.MediaStoreSetup;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.ServiceRunner;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.MediaPlayerService;
import com.pelnotra.musicana.views.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Replaced by a fresh runner each time the test stops one, so tearDown always stops the latest
     * one.
     */
    ServiceRunner runner;
    StorageUtil storage;
    ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        MediaStoreSetup.setUp();
        runner = new ServiceRunner();
        storage = new StorageUtil(RuntimeEnvironment.getApplication());
        // The shadow gives access to the views Robolectric inflates for each widget id, which
        // song() and tap() read and click.
        widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * Title at the stored index of the stored song list, so it reflects what was saved to storage
     * rather than what a widget shows.
     */
    private String playing() {
        return storage.loadAudio().get(storage.loadAudioIndex()).getSongName();
    }

    private String song(int widget) {
        return ((TextView) widgets.getViewFor(widget).findViewById(R.id.widgetSongName)).getText().toString();
    }

    /**
     * After the click, settle and deliverStarts run in this order so that any service start the
     * button caused has been handled before the caller asserts.
     */
    private void tap(int widget, int button) {
        widgets.getViewFor(widget).findViewById(button).performClick();
        AppDriver.settle();
        runner.deliverStarts();
    }

    /**
     * Expected tint on widget buttons when adaptive colours fall back to white; assertEquals
     * compares it with each button's filter.
     */
    private final PorterDuffColorFilter white = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

    @Test
    public void widgetsShowTheSongAndTheirButtonsActWithTheServiceRunningOrStopped() {
        int small = widgets.createWidget(MusicanaWidgetSmall.class, R.layout.musicana_widget_small);
        int medium = widgets.createWidget(MusicanaWidgetMedium.class, R.layout.musicana_widget);
        // Robolectric enables only the first provider class; Android enables each one
        new MusicanaWidgetMedium().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        // With both providers enabled, the stored widget type names both sizes.
        assertEquals("WidgetMediumAndWidgetSmall", storage.getWidgetType());

        MainActivity main = AppDriver.startApp();
        RecyclerView songs = main.findViewById(R.id.recyclerView);
        // Clicking the second row of the song list starts playback; the asserts below expect that
        // song to be "First Light".
        songs.getChildAt(1).findViewById(R.id.topLayout).performClick();
        runner.deliverStarts();
        assertEquals("First Light", song(small));
        assertEquals("First Light", song(medium));

        tap(small, R.id.nextSongButton);
        assertEquals("Low Water", playing());
        assertEquals("Low Water", song(small));
        tap(medium, R.id.previousSongButton);
        assertEquals("First Light", song(medium));
        tap(medium, R.id.playPauseButton);
        assertTrue(!MediaPlayerService.mediaPlayer.isPlaying());

        // From here each group of taps stops the service and builds a new runner, so the tapped
        // button must work with no service running.
        runner.stop();
        runner = new ServiceRunner();
        tap(small, R.id.playPauseButton);
        assertTrue(MediaPlayerService.mediaPlayer.isPlaying());
        assertEquals("First Light", playing());

        runner.stop();
        runner = new ServiceRunner();
        tap(medium, R.id.nextSongButton);
        assertTrue(MediaPlayerService.mediaPlayer.isPlaying());
        assertEquals("Low Water", playing());
        assertEquals("Low Water", song(small));

        runner.stop();
        runner = new ServiceRunner();
        tap(small, R.id.previousSongButton);
        assertEquals("First Light", playing());
        assertEquals("First Light", song(medium));

        // Adaptive colours: the palette finds no light vibrant swatch in the art Robolectric draws,
        // so the buttons take the fallback white
        storage.setAdaptiveWidgetSwitch(true);
        tap(small, R.id.nextSongButton);
        assertEquals(white, ((ImageView) widgets.getViewFor(small).findViewById(R.id.nextSongButton)).getColorFilter());
        assertEquals(white, ((ImageView) widgets.getViewFor(medium).findViewById(R.id.playPauseButton)).getColorFilter());

        // An update while the service is stopped shows the stored song with its loaded art
        runner.stop();
        // Index 0 is stored while the service is stopped, so the updates below can only take their
        // song from storage.
        storage.storeAudioIndex(0);
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        new MusicanaWidgetSmall().onUpdate(RuntimeEnvironment.getApplication(), manager, new int[]{small});
        new MusicanaWidgetMedium().onUpdate(RuntimeEnvironment.getApplication(), manager, new int[]{medium});
        AppDriver.settle();
        assertEquals(playing(), song(small));
        assertEquals(playing(), song(medium));
    }
}
