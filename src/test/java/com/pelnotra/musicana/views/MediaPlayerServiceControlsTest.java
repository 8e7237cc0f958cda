/*
 * Exercises the playback service's controls once a song is tapped in the Songs tab. The tests
 * cover the queue end, both notification styles, media keys and headset click counts. They also
 * cover audio focus, becoming noisy, calls, sensors, errors and local broadcasts. ServiceRunner
 * delivers the start intents the app sends and exposes the media session callback. StorageUtil, on
 * the same application, reports the current song through playing and changes the settings each
 * reaction reads. Settings change mid-test, so each step depends on the ones before it, and
 * tearDown always calls runner.stop().
 */
package com.pelnotra.musicana.views;

import static com.pelnotra.musicana.views.MediaPlayerServiceTest.complete;
import static com.pelnotra.musicana.views.MediaPlayerServiceTest.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.pelnotra.musicana.AppDriver;
import com.pelnotra.musicana.MediaStoreSetup;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.ServiceRunner;
import com.pelnotra.musicana.models.SongInfoModel;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceControlsTest {

    /**
     * Replaced by a new runner whenever a test starts playback a second time, so the second part
     * works with a fresh service.
     */
    ServiceRunner runner;
    StorageUtil storage;
    /**
     * Set by tapSong to the service that received the start intents; tests check isStoppedBySelf
     * on it.
     */
    MediaPlayerService service;

    @Before
    public void setUp() {
        // The sample songs are in the store before any activity or service queries it.
        MediaStoreSetup.setUp();
        runner = new ServiceRunner();
        storage = new StorageUtil(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /** Taps the row-th song of the Songs tab (rows by title: Delta, First Light, Low Water, Night Tram, Polar Wind). */
    MainActivity tapSong(int row) {
        // A row tap makes the app send start intents; deliverStarts hands them to the service and
        // returns it, so both the activity and the service are running when this returns.
        MainActivity main = AppDriver.startApp();
        RecyclerView songs = main.findViewById(R.id.recyclerView);
        songs.getChildAt(row).findViewById(R.id.topLayout).performClick();
        service = runner.deliverStarts();
        return main;
    }

    /**
     * With repeat off, finishing the last song stops playback and leaves that song current.
     * Finishing Night Tram after its successor in the queue has been removed from the store also
     * stops playback.
     */
    @Test
    public void repeatOffStopsAtTheQueueEndAndSkipsADeletedLastSong() {
        tapSong(4);
        assertEquals("Polar Wind", playing(storage));
        complete();
        assertFalse(MediaPlayerService.mediaPlayer.isPlaying());
        assertEquals("Polar Wind", playing(storage));

        runner.stop();
        runner = new ServiceRunner();
        tapSong(3);
        // Index 4 of the stored queue is Polar Wind, the entry after Night Tram.
        SongInfoModel last = storage.loadAudio().get(4);
        RuntimeEnvironment.getApplication().getContentResolver().delete(ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, last.getSongID()), null, null);
        complete();
        assertFalse(MediaPlayerService.mediaPlayer.isPlaying());
    }

    /** The notification the service shows now. */
    static Notification notification() {
        // Reads the notification posted under id 107 from the notification manager's shadow, so
        // each call sees the latest post.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(107);
    }

    void fire(PendingIntent intent) throws PendingIntent.CanceledException {
        // Sending the intent only queues a start; the settle and deliverStarts pass it to the
        // running service before the caller asserts.
        intent.send();
        AppDriver.settle();
        runner.deliverStarts();
    }

    /** Taps a button of the custom notification's big view. */
    void tapCustom(int id) {
        Context app = RuntimeEnvironment.getApplication();
        // Inflates the big remote view into a throwaway parent and clicks the real button, which
        // sends the pending intent bound to it.
        notification().bigContentView.apply(app, new FrameLayout(app)).findViewById(id).performClick();
        AppDriver.settle();
        runner.deliverStarts();
    }

    /**
     * In the default style, actions 0, 1 and 2 act as previous, play/pause and next, and
     * dismissing the notification stops the service. With the default-notification switch off, the
     * custom big view shows the song and album, and its buttons act the same way.
     */
    @Test
    public void notificationShowsTheSongAndItsButtonsActInBothStyles() throws Exception {
        tapSong(1);
        assertEquals("First Light", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        fire(notification().actions[2].actionIntent);
        assertEquals("Low Water", playing(storage));
        assertEquals("Low Water", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        fire(notification().actions[1].actionIntent);
        assertFalse(MediaPlayerService.mediaPlayer.isPlaying());
        fire(notification().actions[1].actionIntent);
        assertTrue(MediaPlayerService.mediaPlayer.isPlaying());
        fire(notification().actions[0].actionIntent);
        assertEquals("First Light", playing(storage));
        fire(notification().deleteIntent);
        assertTrue(shadowOf(service).isStoppedBySelf());

        runner.stop();
        runner = new ServiceRunner();
        // Set before the tap, so the new service builds the custom layout from its first
        // notification.
        storage.setDefaultNotiSwitch(false);
        tapSong(1);
        Context app = RuntimeEnvironment.getApplication();
        View big = notification().bigContentView.apply(app, new FrameLayout(app));
        assertEquals("First Light", ((TextView) big.findViewById(R.id.songName)).getText().toString());
        assertEquals("Northern Lights", ((TextView) big.findViewById(R.id.albumName)).getText().toString());
        tapCustom(R.id.playNext);
        assertEquals("Low Water", playing(storage));
        tapCustom(R.id.playPause);
        assertFalse(MediaPlayerService.mediaPlayer.isPlaying());
        tapCustom(R.id.playPause);
        assertTrue(MediaPlayerService.mediaPlayer.isPlaying());
        tapCustom(R.id.playPrevious);
        assertEquals("First Light", playing(storage));
        tapCustom(R.id.close);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** A key from a headset or a media remote, as the system hands it to the session. */
    void key(int code, int repeat, int flags) {
        // Repeat count and flags let a held key be told apart from fresh presses; the event goes
        // straight to the session callback, wrapped as the ACTION_MEDIA_BUTTON intent it arrives
        // in.
        KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat, 0, 0, 0, flags);
        runner.sessionCallback().onMediaButtonEvent(
                new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event));
        AppDriver.settle();
    }

    /** Headset hook clicked {@code clicks} times, then the click window (750 ms) passes. */
    void hook(int clicks) {
        // The clicks go in at the same clock time, and only the 750 ms idle afterwards moves past
        // the click window.
        for (int i = 0; i < clicks; i++) key(KeyEvent.KEYCODE_HEADSETHOOK, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        AppDriver.settle();
    }

    /** Headset hook held: its first down, the long-press repeat, then the click window passes. */
    void longPress() {
        key(KeyEvent.KEYCODE_HEADSETHOOK, 0, 0);
        // The second down, with repeat 1 and FLAG_LONG_PRESS, is the held-key repeat; hook(0) then
        // only waits out the window.
        key(KeyEvent.KEYCODE_HEADSETHOOK, 1, KeyEvent.FLAG_LONG_PRESS);
        hook(0);
    }

    @Test
    public void mediaKeysAndHeadsetClicksActPerTheHeadsetSettings() {
        tapSong(1);
        key(KeyEvent.KEYCODE_MEDIA_NEXT, 0, 0);
        assertEquals("Low Water", playing(storage));
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0, 0);
        assertEquals("First Light", playing(storage));
        // Play while already playing keeps the 2000 ms seek position rather than restarting the
        // song.
        MediaPlayerService.mediaPlayer.seekTo(2000);
        key(KeyEvent.KEYCODE_MEDIA_PLAY, 0, 0);
        assertEquals(2000, MediaPlayerService.mediaPlayer.getCurrentPosition());
        key(KeyEvent.KEYCODE_MEDIA_PAUSE, 0, 0);
        assertFalse(MediaPlayerService.mediaPlayer.isPlaying());
        key(KeyEvent.KEYCODE_MEDIA_PLAY, 0, 0);
        assertTrue(MediaPlayerService.mediaPlayer.isPlaying());
        runner.sessionCallback().onSkipToNext();
        AppDriver.settle();
        assertEquals("Low Water", playing(storage));
        runner.sessionCallback().onPause();
        assertFalse(MediaPlayerService.mediaPlayer.isPlaying());

        // From paused, one hook click resumes; with default settings, two clicks leave Low Water
        // current.
        hook(1);
        assertTrue(MediaPlayerService.mediaPlayer.isPlaying());
        hook(2);
        assertEquals("Low Water", playing(storage));
        // Double-click action 2 skips forward, from Low Water to Night Tram.
        storage.setDoubleClickAction(2);
        hook(2);
        assertEquals("Night Tram", playing(storage));
        // Triple-click action 1 goes back, from Night Tram to Low Water.
        storage.setTripleClickAction(1);
        hook(3);
        assertEquals("Low Water", playing(storage));
        // Long-press action 1 also goes back, to First Light, and playback keeps running.
        storage.setLongClickAction(1);
        longPress();
        assertEquals("First Light", playing(storage));
        assertTrue(MediaPlayerService.mediaPlayer.isPlaying());
        // With the headset switch off, a single click no longer toggles playback.
        storage.setHeadsetEnableSwitch(false);
        hook(1);
        assertTrue(MediaPlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void headsetLongPressWithNoActionNeitherPausesNorSkips() {
        tapSong(1);
        storage.setLongClickAction(0);
        longPress();
        assertEquals("First Light", playing(storage));
        assertTrue(MediaPlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void focusNoiseCallsSensorsErrorsAndBroadcastsActPerTheirSettingsAndStopReleasesThem() {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are registered before the tap, so they exist when the service starts; the
        // proximity range is set so that a reading of 0 lies below it.
        Sensor motion = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor near = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(near).setMaximumRange(5f);
        shadowOf(sensors).addSensor(motion);
        shadowOf(sensors).addSensor(near);
        tapSong(1);
        MediaPlayer player = MediaPlayerService.mediaPlayer;

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener the service passed with its last focus request is called directly.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the left volume to 0.1, regaining focus restores 1, and a full loss
        // pauses.
        assertEquals(0.1f, shadowOf(player).getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player.isPlaying());
        runner.sessionCallback().onPlay();
        AppDriver.settle();
        assertTrue(player.isPlaying());

        // Becoming noisy pauses only while the pause-on-headphone setting is on.
        storage.setPauseHeadphone(false);
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppDriver.settle();
        assertTrue(player.isPlaying());
        storage.setPauseHeadphone(true);
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppDriver.settle();
        assertFalse(player.isPlaying());
        runner.sessionCallback().onPlay();
        AppDriver.settle();

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With resume-after-call on, ringing pauses and idle resumes; with pause-on-call off,
        // going off hook leaves playback running.
        storage.setResumeAfterPCSwitch(true);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        AppDriver.settle();
        assertFalse(player.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        AppDriver.settle();
        assertTrue(player.isPlaying());
        storage.setPauseOnPCSwitch(false);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        AppDriver.settle();
        assertTrue(player.isPlaying());

        // A near reading changes nothing until hover-to-play-next is on; after that, the same
        // reading moves from First Light to Low Water.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(near, new float[]{0f}).build());
        AppDriver.settle();
        assertEquals("First Light", playing(storage));
        storage.setHoverToPlayNextSwitch(true);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(near, new float[]{0f}).build());
        AppDriver.settle();
        assertEquals("Low Water", playing(storage));

        // A playback error moves on as the song's end does
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        AppDriver.settle();
        assertEquals("Night Tram", playing(storage));
        assertTrue(player.isPlaying());

        // With shake-to-shuffle off, an x reading of 30 leaves the 2000 ms position alone; once
        // the switch is on and a second has passed, the same reading leaves the position below
        // 2000.
        player.seekTo(2000);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(motion, new float[]{30f, 0f, 0f}).build());
        AppDriver.settle();
        assertEquals(2000, player.getCurrentPosition());
        storage.setShakeToShuffleSwitch(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        player.seekTo(2000);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(motion, new float[]{30f, 0f, 0f}).build());
        AppDriver.settle();
        assertTrue(player.getCurrentPosition() < 2000);

        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.pelnotra.musicana.ACTION_PLAY_SHARE"));
        AppDriver.settle();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The shared stream is the current queue song's data path parsed as a URI.
        assertEquals(Uri.parse(storage.loadAudio().get(storage.loadAudioIndex()).getData()),
                share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM));

        // The sleep broadcast pauses and stops the service; after runner.stop(), no sensor
        // listener is left and the service is the last listener whose audio focus was abandoned.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.pelnotra.musicana.SLEEPTIME"));
        AppDriver.settle();
        assertFalse(player.isPlaying());
        assertTrue(shadowOf(service).isStoppedBySelf());
        runner.stop();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertEquals(service, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }
}
