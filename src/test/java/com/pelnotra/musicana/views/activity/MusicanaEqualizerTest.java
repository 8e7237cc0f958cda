/*
 * Tests the in-app equalizer screen against a running MediaPlayerService, with shadows that make
 * audio effects answer as a device's would. Each test stores the queue from the media store,
 * starts the service with PlayNewAudio and registers its binder for the screen's bindService. It
 * then drives the screen's switch, band bars, preset tabs, save dialog, round bars, reverb buttons
 * and loudness bar. Effects are read by reflection from their owners: equalizer, bass boost and
 * loudness enhancer from the service, reverb and virtualizer from the screen. Each value is also
 * checked in StorageUtil and re-checked after reopening the screen or restarting the service.
 */
package com.pelnotra.musicana.views.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.pelnotra.musicana.MediaStoreSetup;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.SongInfoModel;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.MediaPlayerService;

import me.tankery.lib.circularseekbar.CircularSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MusicanaEqualizerTest.DeviceAudioEffect.class, MusicanaEqualizerTest.DeviceEqualizer.class})
public class MusicanaEqualizerTest {

    private Application app;
    private StorageUtil storage;
    private ServiceController<MediaPlayerService> service;

    // Choice 1 selects the in-app equalizer; this runs before each test, so each starts from a
    // fresh media store with that choice.
    @Before
    public void playASongWithTheInAppEqualizerChosen() {
        app = RuntimeEnvironment.getApplication();
        MediaStoreSetup.setUp();
        storage = new StorageUtil(app);
        storage.setEqualizerChoice(1);
    }

    @After
    public void stopService() {
        // Only tests that called startService have a controller to destroy.
        if (service != null) service.destroy();
    }

    @Test
    public void switchTurnsAllEffectsOnAndOff() {
        startService();
        MusicanaEqualizer eq = openScreen();
        Switch toggle = eq.findViewById(R.id.equalizerSwitch);
        // The switch starts off; each click flips both the stored status and all five effects
        // together.
        assertFalse(toggle.isChecked());

        toggle.performClick();
        assertTrue(storage.getEqualizerStatus());
        assertEquals(Arrays.asList(true, true, true, true, true), enabled(eq));

        toggle.performClick();
        assertFalse(storage.getEqualizerStatus());
        assertEquals(Arrays.asList(false, false, false, false, false), enabled(eq));
    }

    @Test
    public void bandsShowTheirFrequenciesAndSetTheEqualizer() {
        startService();
        MusicanaEqualizer eq = openScreen();
        // Labels come from DeviceEqualizer's center frequencies in millihertz: 60000 shows as
        // 60Hz, 3600000 as 3600Hz and 14000000 as 14KHz.
        assertEquals(Arrays.asList("60Hz", "230Hz", "910Hz", "3600Hz", "14KHz"), texts(eq, TEXT_VIEWS));
        SeekBar band2 = eq.findViewById(R.id.seekBar2);
        slide(band2, 0.8f);
        // A bar's progress is the band level shifted up by 1500, the top of the level range;
        // seekBar2 is band index 1.
        assertEquals(band2.getProgress() - 1500, service.get().equalizer.getBandLevel((short) 1));
    }

    @Test
    public void movingABarFromAPresetKeepsTheLevelsAsCurrent() {
        startService();
        MusicanaEqualizer eq = openScreen();
        TabLayout tabs = eq.findViewById(R.id.preset_type_tablayout);
        // Tab 0 is Current, so tab 10 is the tenth system preset, Rock, index 9.
        tabs.getTabAt(10).select();

        // Moving band 0 switches the selection to Current while the other bars keep the preset's
        // levels: band 4 stays at level(9, 4) + 1500 = 400 + 1500 = 1900.
        slide((SeekBar) eq.findViewById(R.id.seekBar1), 0.8f);
        List<Integer> levels = bars(eq);
        assertEquals(DeviceEqualizer.level(9, 4) + 1500, (int) levels.get(4));
        assertEquals("Current", tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
        // Current is stored as spinner 0, and the five bar values, joined by commas, as entry 0 of
        // the no-selection list.
        assertEquals(0, storage.getPresetSpinner());
        assertEquals(joined(levels), storage.loadEqualizerPresetProgressWhnNoSelect().get(0));
    }

    @Test
    public void eachSystemPresetSetsTheEqualizerAndTheBars() {
        startService();
        MusicanaEqualizer eq = openScreen();
        TabLayout tabs = eq.findViewById(R.id.preset_type_tablayout);
        // Current plus the ten presets DeviceEqualizer reports.
        assertEquals(11, tabs.getTabCount());
        for (int preset = 0; preset < DeviceEqualizer.PRESETS.length; preset++) {
            TabLayout.Tab tab = tabs.getTabAt(preset + 1);
            assertEquals(DeviceEqualizer.PRESETS[preset], tab.getText());
            tab.select();
            // Tab preset+1 sets the service's preset to preset, stores preset+1 as the spinner and
            // moves each bar to that band's level plus 1500; preset 0, band 0 gives -500 and a bar
            // at 1000.
            assertEquals(preset, service.get().equalizer.getCurrentPreset());
            assertEquals(preset + 1, storage.getPresetSpinner());
            for (int band = 0; band < 5; band++) {
                assertEquals(DeviceEqualizer.level(preset, band) + 1500, (int) bars(eq).get(band));
            }
        }
    }

    @Test
    public void userPresetIsSavedUnderANameAndPickedAgain() {
        startService();
        MusicanaEqualizer eq = openScreen();
        TabLayout tabs = eq.findViewById(R.id.preset_type_tablayout);
        slide((SeekBar) eq.findViewById(R.id.seekBar3), 0.9f);
        List<Integer> mine = bars(eq);

        // An empty name is refused with a toast, the dialog stays open and no tab is added; it is
        // dismissed by hand before the next try.
        Dialog dialog = savePresetDialog(eq, "");
        assertEquals("Cannot be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(11, tabs.getTabCount());
        dialog.dismiss();

        // A named save appends a tab after the eleven built-in ones, at position 11, and selects
        // it.
        savePresetDialog(eq, "Mine");
        assertEquals(12, tabs.getTabCount());
        assertEquals("Mine", tabs.getTabAt(11).getText());
        assertEquals(11, tabs.getSelectedTabPosition());

        // Leaving for another preset and coming back must restore the saved bars and push them to
        // the equalizer, band 2 at bar minus 1500, with 11 stored as the spinner.
        tabs.getTabAt(2).select();
        tabs.getTabAt(11).select();
        assertEquals(mine, bars(eq));
        assertEquals(mine.get(2) - 1500, service.get().equalizer.getBandLevel((short) 2));
        assertEquals(11, storage.getPresetSpinner());
    }

    @Test
    public void bassBoostBarSetsTheServicesBassStrength() {
        startService();
        MusicanaEqualizer eq = openScreen();
        ((Switch) eq.findViewById(R.id.equalizerSwitch)).performClick();

        // Half a turn gives 500, stored and applied as the service's bass boost strength;
        // DeviceAudioEffect lets that short strength be read back.
        turnHalfWay((CircularSeekBar) eq.findViewById(R.id.bass_bar));
        assertEquals(500, storage.getBassBoostProgress());
        assertEquals(500, ((BassBoost) effect(service.get(), "bassBoost")).getRoundedStrength());
    }

    @Test
    public void virtualizerBarSetsTheVirtualizerStrength() {
        startService();
        MusicanaEqualizer eq = openScreen();
        ((Switch) eq.findViewById(R.id.equalizerSwitch)).performClick();

        turnHalfWay((CircularSeekBar) eq.findViewById(R.id.virtualization_bar));
        assertEquals(500, storage.getVirtualizerProgress());
        // The virtualizer belongs to the screen, not the service.
        assertEquals(500, ((Virtualizer) effect(eq, "virtualizer")).getRoundedStrength());
    }

    @Test
    public void reverbButtonsChooseTheSixPresets() {
        startService();
        MusicanaEqualizer eq = openScreen();
        int[] buttons = {R.id.rb_shut_down, R.id.rb_medium_room, R.id.rb_medium_center_hall, R.id.rb_small_room, R.id.rb_large_room, R.id.rb_large_auditorium};
        // Buttons and presets pair up by position; each click sets the screen's reverb, stores the
        // button's view id as the spinner and leaves only that button checked.
        short[] presets = {PresetReverb.PRESET_LARGEHALL, PresetReverb.PRESET_LARGEROOM, PresetReverb.PRESET_MEDIUMHALL,
                PresetReverb.PRESET_MEDIUMROOM, PresetReverb.PRESET_PLATE, PresetReverb.PRESET_SMALLROOM};
        for (int i = 0; i < buttons.length; i++) {
            eq.findViewById(buttons[i]).performClick();
            assertEquals(presets[i], ((PresetReverb) effect(eq, "reverb")).getPreset());
            assertEquals(buttons[i], storage.getReverbSpinner());
            for (int other : buttons) assertEquals(other == buttons[i], ((RadioButton) eq.findViewById(other)).isChecked());
        }
    }

    @Test
    public void loudnessBarSetsTheServicesGain() {
        startService();
        MusicanaEqualizer eq = openScreen();
        ((Switch) eq.findViewById(R.id.equalizerSwitch)).performClick();

        SeekBar amp = eq.findViewById(R.id.amp_seekbar);
        // One DPAD_RIGHT press moves the loudness bar one step to 1, and progress 1 becomes a
        // target gain of 1 on the service's enhancer.
        amp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(1, amp.getProgress());
        assertEquals(1, storage.getLoudnessProgress());
        assertEquals(1f, ((LoudnessEnhancer) effect(service.get(), "loudnessEnhancer")).getTargetGain(), 0f);
    }

    @Test
    public void everyValueIsKeptForTheScreenAndAppliedWhenTheServiceStarts() {
        startService();
        MusicanaEqualizer eq = openScreen();
        ((Switch) eq.findViewById(R.id.equalizerSwitch)).performClick();
        slide((SeekBar) eq.findViewById(R.id.seekBar4), 0.2f);
        turnHalfWay((CircularSeekBar) eq.findViewById(R.id.bass_bar));
        turnHalfWay((CircularSeekBar) eq.findViewById(R.id.virtualization_bar));
        eq.findViewById(R.id.rb_large_room).performClick();
        SeekBar amp = eq.findViewById(R.id.amp_seekbar);
        amp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        List<Integer> levels = bars(eq);

        // A second screen over the same storage must show every value from the first, with Current
        // selected, and give its own reverb and virtualizer the stored values.
        MusicanaEqualizer again = openScreen();
        assertTrue(((Switch) again.findViewById(R.id.equalizerSwitch)).isChecked());
        assertEquals(levels, bars(again));
        assertEquals(0, ((TabLayout) again.findViewById(R.id.preset_type_tablayout)).getSelectedTabPosition());
        assertEquals(500f, ((CircularSeekBar) again.findViewById(R.id.bass_bar)).getProgress(), 1f);
        assertEquals(500f, ((CircularSeekBar) again.findViewById(R.id.virtualization_bar)).getProgress(), 1f);
        assertTrue(((RadioButton) again.findViewById(R.id.rb_large_room)).isChecked());
        // rb_large_room gives PRESET_PLATE, as in the reverb buttons test.
        assertEquals(PresetReverb.PRESET_PLATE, ((PresetReverb) effect(again, "reverb")).getPreset());
        assertEquals(500, ((Virtualizer) effect(again, "virtualizer")).getRoundedStrength());
        assertEquals(1, ((SeekBar) again.findViewById(R.id.amp_seekbar)).getProgress());

        // Restarting the service checks that it applies the stored status, band level, bass boost
        // and loudness from storage when it starts.
        service.destroy();
        startService();
        Equalizer equalizer = service.get().equalizer;
        assertTrue(equalizer.getEnabled());
        assertEquals(levels.get(3) - 1500, equalizer.getBandLevel((short) 3));
        assertEquals(500, ((BassBoost) effect(service.get(), "bassBoost")).getRoundedStrength());
        assertEquals(1f, ((LoudnessEnhancer) effect(service.get(), "loudnessEnhancer")).getTargetGain(), 0f);
    }

    @Test
    public void leavingTheScreenUnbindsItAndReleasesItsPlayer() {
        startService();
        // Built here rather than through openScreen so the controller can drive pause, stop and
        // destroy.
        ActivityController<MusicanaEqualizer> screen = Robolectric.buildActivity(MusicanaEqualizer.class).setup();
        idle();
        MusicanaEqualizer eq = screen.get();
        // mp is the screen's own player, read by reflection; after destroy its shadow state must
        // be END, that is, released.
        MediaPlayer player = ReflectionHelpers.getField(eq, "mp");
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // A null view is passed; the handler must not use its argument.
        eq.goBackImageView(null);  // the back arrow's onClick
        screen.pause().stop().destroy();
        // One bound connection while the screen lives and none after it is destroyed show that the
        // screen unbinds on leaving.
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    // ---- helpers ----

    private static final int[] TEXT_VIEWS = {R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5};
    // Band bars in band order, seekBar1 for band 0 through seekBar5 for band 4.
    private static final int[] BARS = {R.id.seekBar1, R.id.seekBar2, R.id.seekBar3, R.id.seekBar4, R.id.seekBar5};

    private static List<String> texts(MusicanaEqualizer eq, int[] ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) texts.add(((TextView) eq.findViewById(id)).getText().toString());
        return texts;
    }

    private static List<Integer> bars(MusicanaEqualizer eq) {
        List<Integer> levels = new ArrayList<>();
        for (int id : BARS) levels.add(((SeekBar) eq.findViewById(id)).getProgress());
        return levels;
    }

    private static String joined(List<Integer> levels) {
        StringBuilder s = new StringBuilder();
        // Commas with no spaces and none at the ends: [1000, 1500] gives "1000,1500".
        for (Integer level : levels) s.append(s.length() == 0 ? "" : ",").append(level);
        return s.toString();
    }

    /** The equalizer (service), bass boost, loudness (service), reverb and virtualizer (screen): enabled? */
    private List<Boolean> enabled(MusicanaEqualizer eq) {
        return Arrays.asList(service.get().equalizer.getEnabled(), effect(service.get(), "bassBoost").getEnabled(),
                effect(service.get(), "loudnessEnhancer").getEnabled(), effect(eq, "reverb").getEnabled(), effect(eq, "virtualizer").getEnabled());
    }

    /** An audio effect that the screen or the service holds on the playing session. */
    private static AudioEffect effect(Object owner, String field) {
        // Fields are looked up by name at run time, so renaming one in the screen or service fails
        // here only when the test runs.
        return ReflectionHelpers.getField(owner, field);
    }

    /** The user's finger on a vertical band bar (its drawing is turned; across it sets the level). */
    private static void slide(SeekBar bar, float fraction) {
        // The same point is given twice, making a DOWN, a MOVE and an UP there; a 0.8 fraction on
        // a bar 100 px wide touches x = 80 at half its height.
        touch(bar, bar.getWidth() * fraction, bar.getHeight() / 2f, bar.getWidth() * fraction, bar.getHeight() / 2f);
    }

    /** The user's finger turning a round bar from its top, round the right, to its bottom. */
    private static void turnHalfWay(CircularSeekBar bar) {
        // The radius is 80% of the smaller half-size, keeping the points inside the view: a 200 by
        // 200 view has centre (100, 100) and r = 80, giving (100, 20), (180, 100) and (100, 180).
        float cx = bar.getWidth() / 2f, cy = bar.getHeight() / 2f, r = Math.min(cx, cy) * 0.8f;
        touch(bar, cx, cy - r, cx + r, cy, cx, cy + r);
    }

    private static void touch(View view, float... points) {
        // Points come as x, y pairs sharing one timestamp: the first pair is DOWN, later pairs
        // MOVE, then UP repeats the last pair; the main looper then runs the work the listeners
        // posted.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, points[i], points[i + 1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, points[points.length - 2], points[points.length - 1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the screen's save button, types a name into the dialog and taps its OK. */
    private static Dialog savePresetDialog(MusicanaEqualizer eq, String name) {
        ArrayList<View> save = new ArrayList<>();
        // The save button is found by its content description, the save_preset string, and the
        // first match is clicked.
        eq.getWindow().getDecorView().findViewsWithText(save, eq.getString(R.string.save_preset), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        save.get(0).performClick();
        // The latest dialog shown is the save dialog; its input and OK button are looked up by id.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.userInputDialog)).setText(name);
        dialog.findViewById(R.id.okImageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Starts the service the way BaseActivity.playAudio does: queue stored, then PlayNewAudio. */
    private void startService() {
        // Songs are read from the media store in title order, with an empty string as the model's
        // third argument and album_id read as text; playback starts at index 0.
        ArrayList<SongInfoModel> songs = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "title", "artist", "duration", "_data", "album_id"}, null, null, "title")) {
            while (c.moveToNext()) {
                songs.add(new SongInfoModel(c.getLong(0), c.getString(1), "", c.getString(2), c.getLong(3), c.getString(4), c.getString(5)));
            }
        }
        storage.storeAudio(songs);
        storage.storeAudioIndex(0);
        Intent play = new Intent(app, MediaPlayerService.class).setAction(BaseActivity.Broadcast_PLAY_NEW_AUDIO);
        // create and then startCommand deliver PlayNewAudio; registering the binder makes the
        // screen's later bindService reach this same instance.
        service = Robolectric.buildService(MediaPlayerService.class, play).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), service.get().onBind(play));
        // idle passes any further start intents to this service, and playback must be running
        // before the test goes on.
        idle();
        assertTrue(MediaPlayerService.mediaPlayer.isPlaying());
    }

    private MusicanaEqualizer openScreen() {
        MusicanaEqualizer eq = Robolectric.buildActivity(MusicanaEqualizer.class).setup().get();
        idle();
        return eq;
    }

    /** Runs the main looper and hands the service the start intents that were sent to it. */
    private void idle() {
        // Three rounds, since handling a start intent can post looper work that sends further
        // intents; with no service yet, started intents are drained and dropped.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent start;
            while ((start = shadowOf(app).getNextStartedService()) != null) {
                if (service != null) service.get().onStartCommand(start, 0, 2);
            }
        }
    }

    /**
     * Audio effects as a device answers them. Robolectric's ShadowAudioEffect answers a parameter
     * never set with a 4-byte zero, even where the effect asks for a short (BassBoost, Virtualizer,
     * PresetReverb strengths and presets), which throws ArrayIndexOutOfBoundsException; here such a
     * parameter reads 0 in the size asked.
     */
    @Implements(AudioEffect.class)
    public static class DeviceAudioEffect extends ShadowAudioEffect {
        @Override
        @Implementation
        protected int native_getParameter(int psize, byte[] param, int vsize, byte[] value) {
            // The buffer is widened to at least 4 bytes so the superclass can write its 4-byte
            // default; only the bytes asked for are copied back, and the size returned is capped
            // at value.length.
            byte[] wide = new byte[Math.max(4, value.length)];
            int size = super.native_getParameter(psize, param, wide.length, wide);
            System.arraycopy(wide, 0, value, 0, value.length);
            return Math.min(size, value.length);
        }
    }

    /**
     * A device's equalizer: Robolectric's ShadowEqualizer answers five bands but no level range,
     * no center frequencies and no presets. This one answers what a phone's equalizer does:
     * -15..15 dB, 60 Hz..14 kHz, ten presets whose selection sets the band levels.
     */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends DeviceAudioEffect {
        /**
         * Their count and names are what the preset tabs show after Current.
         */
        static final String[] PRESETS = {"Normal", "Classical", "Dance", "Flat", "Folk", "Heavy Metal", "Hip Hop", "Jazz", "Pop", "Rock"};
        /**
         * Center frequencies in millihertz, one per band, which also sets the band count at 5.
         */
        static final int[] FREQUENCIES = {60000, 230000, 910000, 3600000, 14000000};

        static short level(int preset, int band) {
            // Levels in hundreds from -500 to 500, since the remainder runs 0..10: preset 9, band
            // 4 gives (63 + 12) % 11 = 9, minus 5 is 4, times 100 is 400.
            return (short) (((preset * 7 + band * 3) % 11 - 5) * 100);
        }

        private static ByteBuffer buffer(int size) {
            // Native byte order matches how AudioEffect packs its parameter and value arrays.
            return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
        }

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            // The key's first int names the parameter; for center frequency and preset name the
            // second int is the band or preset index, used unchecked, so an index past 4 or 9
            // throws.
            ByteBuffer p = param.duplicate().order(ByteOrder.nativeOrder());
            switch (p.getInt(0)) {
                case Equalizer.PARAM_NUM_BANDS:
                    return Optional.of((ByteBuffer) buffer(2).putShort((short) FREQUENCIES.length).rewind());
                case Equalizer.PARAM_LEVEL_RANGE:
                    // Minimum then maximum, as two shorts in millibels.
                    return Optional.of((ByteBuffer) buffer(4).putShort((short) -1500).putShort((short) 1500).rewind());
                case Equalizer.PARAM_CENTER_FREQ:
                    return Optional.of((ByteBuffer) buffer(4).putInt(FREQUENCIES[p.getInt(4)]).rewind());
                case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                    return Optional.of((ByteBuffer) buffer(2).putShort((short) PRESETS.length).rewind());
                case Equalizer.PARAM_GET_PRESET_NAME:
                    // The name bytes end in a NUL, which ends the string Equalizer reads back as
                    // the preset's name.
                    return Optional.of(ByteBuffer.wrap((PRESETS[p.getInt(4)] + "\0").getBytes()));
                default:
                    // Any other parameter takes the shadow's own default.
                    return super.getDefaultParameter(param);
            }
        }

        @Override
        @Implementation
        protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
            ByteBuffer p = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
            // Choosing a preset also writes each band's level through the superclass, so later
            // band-level reads give that preset's levels; the final call then stores the preset
            // like any other parameter.
            if (p.getInt(0) == Equalizer.PARAM_CURRENT_PRESET) {
                short preset = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0);
                for (int band = 0; band < FREQUENCIES.length; band++) {
                    // The key is the band-level parameter id followed by the band index in 8
                    // bytes; the value is a 2-byte short.
                    byte[] key = buffer(8).putInt(Equalizer.PARAM_BAND_LEVEL).putInt(band).array();
                    super.native_setParameter(8, key, 2, buffer(2).putShort(level(preset, band)).array());
                }
            }
            return super.native_setParameter(psize, param, vsize, value);
        }
    }
}
