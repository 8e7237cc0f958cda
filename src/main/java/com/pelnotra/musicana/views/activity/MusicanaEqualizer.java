/*
 * Shows an equalizer screen that binds to MediaPlayerService and drives its equalizer, plus a
 * PresetReverb and a Virtualizer attached to the service player's audio session. When the binding
 * connects, initEverything finds the views, builds the effects, restores the stored reverb choice,
 * and then fills the five band bars and the preset tabs, in that order. StorageUtil keeps the
 * settings so the screen can rebuild them on the next visit: switch state, reverb radio id, bass,
 * virtualizer and loudness progress, preset names, saved band snapshots and the selected tab
 * index. Tab, seek bar and radio callbacks send changes to the service through EqualizerInterface
 * and write them back to storage.
 */
package com.pelnotra.musicana.views.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.pelnotra.musicana.ContextWrapper;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.presenters.EqualizerInterface;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.MediaPlayerService;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

import me.tankery.lib.circularseekbar.CircularSeekBar;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as the listener for its own preset tabs, the five band bars, the amp bar and both circular
 * bars, so each callback tells its sources apart by view id.
 */
public class MusicanaEqualizer extends AppCompatActivity implements TabLayout.OnTabSelectedListener, SeekBar.OnSeekBarChangeListener, CircularSeekBar.OnCircularSeekBarChangeListener{

    private static final String TAG = "com.pelnotra.musicana.views.activity.MusicanaEqualizer";
    private Switch equalizerSwitch;
    private VerticalSeekBar seekBar1,seekBar2,seekBar3,seekBar4,seekBar5;
    private TextView textView1,textView2,textView3,textView4,textView5;
    /**
     * Centre frequencies of bands 0 to 4 as returned by the equalizer, read once in initBands only
     * to build the band labels.
     */
    private int centerFrequencyBandNumber1,centerFrequencyBandNumber2,centerFrequencyBandNumber3,centerFrequencyBandNumber4,centerFrequencyBandNumber5;
    /**
     * The band level range is kept so that seek bar progress can count from zero: progress equals
     * band level minus lowerEqualizerBandLevel.
     */
    private short numberOfBands, lowerEqualizerBandLevel, upperEqualizerBandLevel;
    private StorageUtil storageUtil;
    private MediaPlayerService mediaPlayerService;
    /**
     * Count of built-in equalizer presets; it splits the tabs into "Current" at position 0,
     * built-in presets at 1 to numberOfPresets, and user-saved presets after that.
     */
    private int numberOfPresets;
    private TabLayout preset_type_tablayout;
    /**
     * Set true only once onServiceConnected has run, and false again on disconnect.
     */
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection;
    private RadioGroup radiogroup_one,radiogroup_two;
    private AppCompatRadioButton smallRoomRB,largeHallRB,largeRoomRB,mediumHallRB,mediumRoomRB,plateRB;
    private PresetReverb reverb;
    /**
     * A local player whose only use here is to supply an audio session id when the service has no
     * player; it is released in onDestroy.
     */
    private MediaPlayer mp;
    /**
     * Tab titles in tab order, written back to storage whenever it grows so that initBands can
     * rebuild the same tabs later.
     */
    private ArrayList<String> equalizerPresetName = new ArrayList<>();
    private CircularSeekBar bass_bar,virtualization_bar;
    /**
     * Assigned from mediaPlayerService in initViews, so it stays null until the service has
     * connected.
     */
    private EqualizerInterface equalizerUpdateListener;
    private Virtualizer virtualizer;
    private SeekBar amp_seekbar;
    /**
     * Virtualizer settings parsed from the effect's current properties, then reused so a stored
     * strength can be applied in one setProperties call.
     */
    private Virtualizer.Settings audio_setting;

    public MusicanaEqualizer() {
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context twice: first for the language returned by ContextWrapper.getLang,
        // then with the Calligraphy wrapper, so both the locale and the fonts apply to every view
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(ContextWrapper.wrap(newBase, ContextWrapper.getLang(newBase))));

    }

    /**
     * Used as an onClick target from the layout; it behaves exactly like the system back button.
     */
    public void goBackImageView(View view) {
        onBackPressed();
    }

    @SuppressLint("LongLogTag")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_equalizer);
        storageUtil = new StorageUtil(this);
        // The same connection object is used for both binding and unbinding, so it has to be kept
        // in a field until onDestroy.
        serviceConnection = new ServiceCon();

        Intent intent ;

        if (!serviceBound) {
            intent = new Intent(this, MediaPlayerService.class);
            intent.setAction("com.pelnotra.musicana.EQUALIZER_SWITCH");
            // Flag 0 means binding does not create the service by itself, so onServiceConnected
            // arrives only after startService below has brought the service up.
            bindService(intent, serviceConnection, 0);
        } else {
            intent = new Intent(this, MediaPlayerService.class);
            intent.setAction("com.pelnotra.musicana.EQUALIZER_SWITCH");
        }
        // Runs on both branches, so the service is started with the EQUALIZER_SWITCH action and
        // not just bound.
        startService(intent);
    }


    /**
     * Receives the local binder from MediaPlayerService; all view and effect setup waits for this
     * callback, because almost every step needs the service instance.
     */
    private class ServiceCon implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only works because the service is in the same process and returns its
            // LocalBinder from onBind.
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            mediaPlayerService = binder.getService();
            serviceBound = true;
            if (mediaPlayerService != null)
                initEverything();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            serviceBound = false;
        }
    }

    private void initEverything() {
        // The order matters: initViews finds the views and sets equalizerUpdateListener,
        // initTuners uses the circular bars, initPresets needs the reverb from initTuners and the
        // radio buttons, and initBands needs the labels, bars and tab layout.
        initViews();
        initTuners();
        initPresets();
        initBands();

    }

    /**
     * Creates the reverb and virtualizer on the same audio session as the service's player,
     * applies the stored on/off state, and restores the stored bass, virtualizer and loudness
     * positions.
     */
    private void initTuners() {
        if (mediaPlayerService != null) {
            mp = new MediaPlayer();

            try {

                // If the service has no player yet, the session id comes from the local player mp
                // instead.
                int sessionId = mediaPlayerService.mediaPlayer != null ? mediaPlayerService.mediaPlayer.getAudioSessionId() : mp.getAudioSessionId();
                // Priority 0 is passed for both effects; if construction throws, the exception is
                // swallowed and the effect field keeps its previous value, so later uses of it are
                // wrapped in try blocks as well.
                reverb = new PresetReverb(0, sessionId);
                int virtualizerSessionId = mediaPlayerService.mediaPlayer != null ? mediaPlayerService.mediaPlayer.getAudioSessionId() : mp.getAudioSessionId();
                virtualizer = new Virtualizer(0, virtualizerSessionId);
            } catch (Exception e) {
            }


            boolean isEqualizerOn = storageUtil.getEqualizerStatus();
            try {
                if (isEqualizerOn) {
                    // The service equalizer and both local effects share the one stored switch
                    // state, so they turn on and off together.
                    equalizerUpdateListener.updateEqualizerStatus(true);
                    reverb.setEnabled(true);
                    virtualizer.setEnabled(true);
                } else {
                    equalizerUpdateListener.updateEqualizerStatus(false);
                    reverb.setEnabled(false);
                    virtualizer.setEnabled(false);
                }
            } catch (Exception ignored) {

            }
            try {
                // Virtualizer.Settings can be built from the string form of the settings that
                // getProperties returns, which yields an editable copy of the current strength.
                String s = virtualizer.getProperties().toString();
                audio_setting = new Virtualizer.Settings(s);
            } catch (Exception ignored) {

            }
            // A stored value of 0 is treated the same as "nothing stored", so the bar keeps its
            // default position.
            if (storageUtil.getBassBoostProgress() > 0) {
                bass_bar.setProgress(storageUtil.getBassBoostProgress());
            }

            if (storageUtil.getVirtualizerProgress() > 0) {
                try {
                    // The stored int passes through a String only to be parsed as a short; a value
                    // outside the short range would throw here and be ignored, while the bar below
                    // would still be set.
                    audio_setting.strength = Short.parseShort(String.valueOf(storageUtil.getVirtualizerProgress()));
                    virtualizer.setProperties(audio_setting);
                } catch (Exception ignored) {

                }
                virtualization_bar.setProgress(storageUtil.getVirtualizerProgress());
            }

            if (storageUtil.getLoudnessProgress() > 0) {
                try {
                    // Loudness is only restored on KitKat and later, the same version check
                    // onProgressChanged uses before calling setAmp.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        amp_seekbar.setProgress(storageUtil.getLoudnessProgress());
                    }
                } catch (Exception e) {
                }

            }
        }
    }

    /**
     * Maps the stored radio button id to a reverb preset and checks that button: for example a
     * stored rb_small_room selects PRESET_MEDIUMROOM and checks mediumRoomRB, following the same
     * pairing as radioClicks. Any other stored value sets PRESET_NONE and leaves every button
     * unchecked.
     */
    private void initPresets() {
        // The stored value is a generated resource id, so it only matches the ids in the current R
        // class.
        if (storageUtil.getReverbSpinner() == R.id.rb_shut_down) {
            try {
                reverb.setPreset(PresetReverb.PRESET_LARGEHALL);
            } catch (Exception ignored) {
            }
            largeHallRB.setChecked(true);
        } else if (storageUtil.getReverbSpinner() == R.id.rb_medium_room) {
            try {
                reverb.setPreset(PresetReverb.PRESET_LARGEROOM);
            } catch (Exception ignored) {
            }
            largeRoomRB.setChecked(true);
        } else if (storageUtil.getReverbSpinner() == R.id.rb_medium_center_hall) {
            try {
                reverb.setPreset(PresetReverb.PRESET_MEDIUMHALL);
            } catch (Exception ignored) {
            }
            mediumHallRB.setChecked(true);

        } else if (storageUtil.getReverbSpinner() == R.id.rb_small_room) {
            try {
                reverb.setPreset(PresetReverb.PRESET_MEDIUMROOM);
            } catch (Exception ignored) {
            }
            mediumRoomRB.setChecked(true);
        } else if (storageUtil.getReverbSpinner() == R.id.rb_large_room) {
            try {
                reverb.setPreset(PresetReverb.PRESET_PLATE);
            } catch (Exception ignored) {
            }
            plateRB.setChecked(true);
        } else if (storageUtil.getReverbSpinner() == R.id.rb_large_auditorium) {
            try {
                reverb.setPreset(PresetReverb.PRESET_SMALLROOM);
            } catch (Exception ignored) {
            }
            smallRoomRB.setChecked(true);
        } else {
            try {
                reverb.setPreset(PresetReverb.PRESET_NONE);
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Reads the band range, preset count and five centre frequencies from the service's equalizer,
     * labels and sizes the band bars, builds the preset tabs, and reselects the stored tab.
     */
    private void initBands() {
        if (mediaPlayerService != null) {
            numberOfBands = mediaPlayerService.getNumberOfBands();
            lowerEqualizerBandLevel = mediaPlayerService.getEqualizerInstance().getBandLevelRange()[0];
            upperEqualizerBandLevel = mediaPlayerService.getEqualizerInstance().getBandLevelRange()[1];
            numberOfPresets = mediaPlayerService.getEqualizerInstance().getNumberOfPresets();
            centerFrequencyBandNumber1 = mediaPlayerService.getEqualizerInstance().getCenterFreq((short) 0);
            centerFrequencyBandNumber2 = mediaPlayerService.getEqualizerInstance().getCenterFreq((short) 1);
            centerFrequencyBandNumber3 = mediaPlayerService.getEqualizerInstance().getCenterFreq((short) 2);
            centerFrequencyBandNumber4 = mediaPlayerService.getEqualizerInstance().getCenterFreq((short) 3);
            centerFrequencyBandNumber5 = mediaPlayerService.getEqualizerInstance().getCenterFreq((short) 4);
            // The label code treats centre frequencies as milliHertz: 60000 becomes "60Hz", and
            // for the fifth band 14000000 divided by 1000000 becomes "14KHz".
            textView1.setText(centerFrequencyBandNumber1/1000 + "Hz");
            textView2.setText(centerFrequencyBandNumber2/1000 + "Hz");
            textView3.setText(centerFrequencyBandNumber3/1000 + "Hz");
            textView4.setText(centerFrequencyBandNumber4/1000 + "Hz");
            textView5.setText(centerFrequencyBandNumber5/1000000 + "KHz");
            // Each bar's range covers the whole band level range; for example, a range of -1500 to
            // 1500 gives a max of 3000, with progress 1500 standing for level 0.
            seekBar1.setMax(upperEqualizerBandLevel - lowerEqualizerBandLevel);
            seekBar2.setMax(upperEqualizerBandLevel - lowerEqualizerBandLevel);
            seekBar3.setMax(upperEqualizerBandLevel - lowerEqualizerBandLevel);
            seekBar4.setMax(upperEqualizerBandLevel - lowerEqualizerBandLevel);
            seekBar5.setMax(upperEqualizerBandLevel - lowerEqualizerBandLevel);

            // Stored tab titles win over the equalizer's own names, because they already contain
            // "Current" and any user-saved presets in tab order.
            if (storageUtil.loadEqualizerPresetArray() != null && !storageUtil.loadEqualizerPresetArray().isEmpty()) {
                for (int i = 0; i < storageUtil.loadEqualizerPresetArray().size(); i++) {
                    equalizerPresetName = storageUtil.loadEqualizerPresetArray();
                    preset_type_tablayout.addTab(preset_type_tablayout.newTab().setText(equalizerPresetName.get(i)), i);
                }
            } else {
                // On the first visit the list is built as "Current" followed by each built-in
                // preset name, so list index and tab position stay aligned; the list is stored
                // again after each name is added.
                equalizerPresetName.add(0, "Current");
                preset_type_tablayout.addTab(preset_type_tablayout.newTab().setText("Current"), 0);
                for (int i = 0; i < numberOfPresets; i++) {
                    equalizerPresetName.add(mediaPlayerService.getEqualizerInstance().getPresetName((short) i));
                    preset_type_tablayout.addTab(preset_type_tablayout.newTab().setText(mediaPlayerService.getEqualizerInstance().getPresetName((short) (i))), (i + 1));
                    storageUtil.storeEqualizerPresetArray(equalizerPresetName);
                }

            }
            // -1 means no tab has been stored. Selecting a tab here fires onTabSelected, because
            // initViews already registered this activity as the listener, and the band bars move
            // to that preset.
            if (storageUtil.getPresetSpinner() != -1) {
                preset_type_tablayout.getTabAt(storageUtil.getPresetSpinner()).select();
            }
        }
    }

    /**
     * Handles the three kinds of tab by position: 0 restores the "Current" snapshot, 1 to
     * numberOfPresets applies a built-in preset through the service, and anything higher loads a
     * user-saved snapshot.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {

        if (tab.getPosition() == 0) {
            // The snapshot is only reloaded when the stored selection is already 0, which is the
            // state onProgressChanged sets just before it selects tab 0.
            if (storageUtil.getPresetSpinner() == 0) {
                String getWhenNone = storageUtil.loadEqualizerPresetProgressWhnNoSelect().get(0);
                // Snapshots are stored as comma-joined progress values such as
                // "1500,1800,1500,1200,1500"; commas become spaces so that split yields five
                // numbers.
                String[] parts = getWhenNone.replace(",", " ").trim().split(" ");
                storageUtil.setPresetSpinner(0);
                seekBar1.setProgress(Integer.parseInt(parts[0]));
                seekBar2.setProgress(Integer.parseInt(parts[1]));
                seekBar3.setProgress(Integer.parseInt(parts[2]));
                seekBar4.setProgress(Integer.parseInt(parts[3]));
                seekBar5.setProgress(Integer.parseInt(parts[4]));
            }

        } else if (tab.getPosition() > 0 && tab.getPosition() <= numberOfPresets) {

            storageUtil.setPresetSpinner(tab.getPosition());
            try {
                // Tab positions are one higher than preset indexes because "Current" takes
                // position 0, so tab 3 applies preset 2.
                equalizerUpdateListener.setPresets((tab.getPosition() - 1));
                short minEQ = mediaPlayerService.getEqualizerInstance().getBandLevelRange()[0];
                // After the preset is applied, the bars are reset from the equalizer's actual band
                // levels: with min -1500 and level 300, progress is 1800.
                seekBar1.setProgress((mediaPlayerService.getEqualizerInstance().getBandLevel((short) 0)) - minEQ);
                seekBar2.setProgress((mediaPlayerService.getEqualizerInstance().getBandLevel((short) 1)) - minEQ);
                seekBar3.setProgress((mediaPlayerService.getEqualizerInstance().getBandLevel((short) 2)) - minEQ);
                seekBar4.setProgress((mediaPlayerService.getEqualizerInstance().getBandLevel((short) 3)) - minEQ);
                seekBar5.setProgress((mediaPlayerService.getEqualizerInstance().getBandLevel((short) 4)) - minEQ);
            } catch (Exception e) {
            }

        } else {
            // User-saved presets are indexed from the first tab after the built-ins: with 10
            // presets, tab 12 reads saved snapshot 1.
            int p = ((tab.getPosition() - (numberOfPresets + 1)));
            String getProgressValues = storageUtil.loadEqualizerPresetProgressArray().get(p);
            String[] parts = getProgressValues.replace(",", " ").trim().split(" ");
            storageUtil.setPresetSpinner(tab.getPosition());
            seekBar1.setProgress(Integer.parseInt(parts[0]));
            seekBar2.setProgress(Integer.parseInt(parts[1]));
            seekBar3.setProgress(Integer.parseInt(parts[2]));
            seekBar4.setProgress(Integer.parseInt(parts[3]));
            seekBar5.setProgress(Integer.parseInt(parts[4]));

        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Serves the five band bars and the amp bar. Any band bar change, including ones made in code
     * by onTabSelected, is sent to the service as a raw progress value; a user drag also records
     * the five values as the "Current" snapshot and moves the selection to tab 0.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        try {
            if (seekBar.getId() == R.id.seekBar1) {
                equalizerUpdateListener.updateBandLevels(0, progress);
            } else if (seekBar.getId() == R.id.seekBar2) {
                equalizerUpdateListener.updateBandLevels(1, progress);
            } else if (seekBar.getId() == R.id.seekBar3) {
                equalizerUpdateListener.updateBandLevels(2, progress);
            } else if (seekBar.getId() == R.id.seekBar4) {
                equalizerUpdateListener.updateBandLevels(3, progress);
            } else if (seekBar.getId() == R.id.seekBar5) {
                equalizerUpdateListener.updateBandLevels(4, progress);
            }
        } catch (Exception ignored) {

        }
        // The band level update inside this block repeats the one above for user drags, so a
        // dragged bar sends its value to the service twice.
        if (fromUser) {
            try {
                if (seekBar.getId() == R.id.seekBar1) {
                    equalizerUpdateListener.updateBandLevels(0, progress);
                } else if (seekBar.getId() == R.id.seekBar2) {
                    equalizerUpdateListener.updateBandLevels(1, progress);
                } else if (seekBar.getId() == R.id.seekBar3) {
                    equalizerUpdateListener.updateBandLevels(2, progress);
                } else if (seekBar.getId() == R.id.seekBar4) {
                    equalizerUpdateListener.updateBandLevels(3, progress);
                } else if (seekBar.getId() == R.id.seekBar5) {
                    equalizerUpdateListener.updateBandLevels(4, progress);
                }
            } catch (Exception ignored) {

            }
            String seekBarProgresses = seekBar1.getProgress() + "," + seekBar2.getProgress() + "," + seekBar3.getProgress() + "," + seekBar4.getProgress()
                    + "," + seekBar5.getProgress();
            // Saving the snapshot and setting the stored selection to 0 before selecting tab 0
            // means onTabSelected, if it fires, reloads exactly these values. If tab 0 is already
            // selected, TabLayout calls onTabReselected instead, and that method does nothing.
            storageUtil.storeEqualizerPresetProgressWhnNoSelect(seekBarProgresses);
            storageUtil.setPresetSpinner(0);
            preset_type_tablayout.getTabAt(0).select();
            // The amp bar is only handled inside the user-drag branch, so loudness changes made in
            // code are neither sent nor stored; an amp drag also goes through the snapshot and tab
            // 0 steps above.
            if (seekBar.getId() == R.id.amp_seekbar) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                    mediaPlayerService.setAmp(amp_seekbar.getProgress());
                    storageUtil.setLoudnessProgress(progress);

                }
            }


        }
    }

    /**
     * Finds and configures the views, registers this activity for the tabs and bars, applies the
     * full-screen setting, assigns the service as the equalizer listener, and wires the switch.
     */
    private void initViews() {
        equalizerSwitch = (Switch) findViewById(R.id.equalizerSwitch);
        textView1 = (TextView) findViewById(R.id.textView1);
        textView2 = (TextView) findViewById(R.id.textView2);
        textView3 = (TextView) findViewById(R.id.textView3);
        textView4 = (TextView) findViewById(R.id.textView4);
        textView5 = (TextView) findViewById(R.id.textView5);
        radiogroup_one = (RadioGroup) findViewById(R.id.radiogroup_one);
        radiogroup_two = (RadioGroup) findViewById(R.id.radiogroup_two);
        // Each field is named after the reverb preset its button applies, not after its resource
        // id; the same pairing appears in initPresets and radioClicks.
        largeHallRB = (AppCompatRadioButton) findViewById(R.id.rb_shut_down);
        largeRoomRB = (AppCompatRadioButton) findViewById(R.id.rb_medium_room);
        mediumHallRB = (AppCompatRadioButton) findViewById(R.id.rb_medium_center_hall);
        mediumRoomRB = (AppCompatRadioButton) findViewById(R.id.rb_small_room);
        plateRB = (AppCompatRadioButton) findViewById(R.id.rb_large_room);
        smallRoomRB = (AppCompatRadioButton) findViewById(R.id.rb_large_auditorium);
        preset_type_tablayout = (TabLayout) findViewById(R.id.preset_type_tablayout);
        preset_type_tablayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        preset_type_tablayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        preset_type_tablayout.setOnTabSelectedListener(this);
        seekBar1 = (VerticalSeekBar) findViewById(R.id.seekBar1);
        seekBar2 = (VerticalSeekBar) findViewById(R.id.seekBar2);
        seekBar3 = (VerticalSeekBar) findViewById(R.id.seekBar3);
        seekBar4 = (VerticalSeekBar) findViewById(R.id.seekBar4);
        seekBar5 = (VerticalSeekBar) findViewById(R.id.seekBar5);
        amp_seekbar = (SeekBar) findViewById(R.id.amp_seekbar);
        bass_bar = (CircularSeekBar) findViewById(R.id.bass_bar);
        // Both circular bars go from 0 to 1000, the same scale as the Virtualizer strength that
        // virtualization_bar sets directly.
        bass_bar.setMax(1000);
        virtualization_bar = (CircularSeekBar) findViewById(R.id.virtualization_bar);
        virtualization_bar.setMax(1000);
        seekBar1.setOnSeekBarChangeListener(this);
        seekBar2.setOnSeekBarChangeListener(this);
        seekBar3.setOnSeekBarChangeListener(this);
        seekBar4.setOnSeekBarChangeListener(this);
        seekBar5.setOnSeekBarChangeListener(this);
        amp_seekbar.setOnSeekBarChangeListener(this);
        bass_bar.setOnSeekBarChangeListener(this);
        virtualization_bar.setOnSeekBarChangeListener(this);

        if(storageUtil.getFullScreenCheck()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.BLACK);
            }
        }

        try{
            equalizerUpdateListener = mediaPlayerService;
        }catch (Exception ignored){}

        // The switch is only set when the stored state is on, and this happens before its listener
        // is attached, so restoring it does not write back to storage or toggle the effects.
        if(storageUtil.getEqualizerStatus()){
            equalizerSwitch.setChecked(storageUtil.getEqualizerStatus());
        }

        equalizerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                try {
                    // The service equalizer, the reverb and the virtualizer are switched as a
                    // group; the new state is stored even if one of the calls throws.
                    if (isChecked) {
                        equalizerUpdateListener.updateEqualizerStatus(true);
                        reverb.setEnabled(true);

                        virtualizer.setEnabled(true);
                    } else {
                        equalizerUpdateListener.updateEqualizerStatus(false);
                        reverb.setEnabled(false);

                        virtualizer.setEnabled(false);
                    }
                } catch (Exception ignored) {

                }
                storageUtil.setEqualizerStatus(isChecked);
            }
        });
    }

    /**
     * Used as onClick from the layout for all six reverb buttons. The buttons are split across two
     * RadioGroups, and a group only unchecks within itself, so both groups are cleared before the
     * clicked button is checked.
     */
    public void radioClicks(View view) {
        radiogroup_one.clearCheck();
        radiogroup_two.clearCheck();
        ((AppCompatRadioButton)view).setChecked(true);
        // Starts as the id whose branch has no assignment of its own, so a click on rb_shut_down
        // stores that id.
        int spinnerPreset = R.id.rb_shut_down;
        try {
            if (view.getId() == R.id.rb_shut_down) {
                reverb.setPreset(PresetReverb.PRESET_LARGEHALL);
            } else if (view.getId() == R.id.rb_medium_room) {
                spinnerPreset = R.id.rb_medium_room;
                reverb.setPreset(PresetReverb.PRESET_LARGEROOM);
            } else if (view.getId() == R.id.rb_medium_center_hall) {
                spinnerPreset = R.id.rb_medium_center_hall;
                reverb.setPreset(PresetReverb.PRESET_MEDIUMHALL);
            } else if (view.getId() == R.id.rb_small_room) {
                spinnerPreset = R.id.rb_small_room;
                reverb.setPreset(PresetReverb.PRESET_MEDIUMROOM);

            } else if (view.getId() == R.id.rb_large_room) {
                spinnerPreset = R.id.rb_large_room;
                reverb.setPreset(PresetReverb.PRESET_PLATE);

            } else if (view.getId() == R.id.rb_large_auditorium) {
                spinnerPreset = R.id.rb_large_auditorium;
                reverb.setPreset(PresetReverb.PRESET_SMALLROOM);

            } else {
                // An unknown view returns before anything is stored, although both groups have
                // already been cleared and the view checked.
                return;
            }

        } catch (Exception ignored) {
        }
        // The radio id is stored even if setPreset threw, so initPresets will try the same preset
        // again next time.
        storageUtil.setReverbSpinner(spinnerPreset);

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Bass values go to the service as a float and are stored as an int. For the virtualizer, the
     * strength is stored as read back from getRoundedStrength, so the stored value is the strength
     * the effect actually applied; changes made in code are ignored.
     */
    @Override
    public void onProgressChanged(CircularSeekBar circularSeekBar, float progress, boolean fromUser) {
        if (circularSeekBar.getId() == R.id.bass_bar && fromUser) {
            mediaPlayerService.setBassProgress(progress);
            storageUtil.setBassBoostProgress((int) progress);
        }
        if (circularSeekBar.getId() == R.id.virtualization_bar && fromUser) {
            try {
                virtualizer.setStrength((short) progress);
                storageUtil.setVirtualizerProgress((int) virtualizer.getRoundedStrength());
            } catch (Exception ignored) {

            }

        }

    }

    @Override
    public void onStopTrackingTouch(CircularSeekBar seekBar) {

    }

    @Override
    public void onStartTrackingTouch(CircularSeekBar seekBar) {

    }

    /**
     * Asks for a name in a dialog and saves the current five band positions as a new user preset
     * at the end of the tab list.
     */
    public void savePresetIV(View view) {
        LayoutInflater layoutInflater = LayoutInflater.from(MusicanaEqualizer.this);
        View promptView = layoutInflater.inflate(R.layout.playlist_name_input_dialogbox, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MusicanaEqualizer.this);
        alertDialogBuilder.setView(promptView);

        final EditText editText = (EditText) promptView.findViewById(R.id.userInputDialog);
        final ImageView ok = (ImageView) promptView.findViewById(R.id.okImageButton);
        ImageView cancel = (ImageView) promptView.findViewById(R.id.cancelImageButton);
        TextView message = (TextView) promptView.findViewById(R.id.dialogTextView);
        message.setText(R.string.enter_preset_name);
        final AlertDialog alertD = alertDialogBuilder.create();
        alertD.getWindow().getAttributes().gravity = Gravity.CENTER;
        alertD.getWindow().setBackgroundDrawableResource(R.color.translucent_black);
        alertD.show();
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = editText.getText().toString();
                // An empty name only shows a toast and keeps the dialog open.
                if (s.isEmpty()) {
                    Toast.makeText(MusicanaEqualizer.this, "Cannot be empty", Toast.LENGTH_SHORT).show();
                } else {
                    preset_type_tablayout.addTab(preset_type_tablayout.newTab().setText(s), preset_type_tablayout.getTabCount());
                    // The snapshot is stored before the new tab is selected, because selecting it
                    // fires onTabSelected, which reads the snapshot at index tab position minus
                    // (numberOfPresets + 1); saved snapshots and custom tabs therefore have to
                    // stay in the same order.
                    storageUtil.storeEqualizerPresetProgressArray(seekBar1.getProgress() + "," + seekBar2.getProgress() + "," + seekBar3.getProgress() + "," + seekBar4.getProgress()
                            + "," + seekBar5.getProgress());
                    preset_type_tablayout.getTabAt(preset_type_tablayout.getTabCount() - 1).select();
                    storageUtil.setPresetSpinner(preset_type_tablayout.getTabCount() - 1);
                    // The name is appended after the tab, so equalizerPresetName matches the tab
                    // order, and the whole list is stored again.
                    equalizerPresetName.add(s);
                    storageUtil.storeEqualizerPresetArray(equalizerPresetName);

                    alertD.dismiss();

                }


            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog forces the keyboard visible on open, so cancelling hides it
                // explicitly through the input method manager.
                alertD.dismiss();
                InputMethodManager imm = (InputMethodManager) MusicanaEqualizer.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }

            }
        });

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Unbinds with the same connection object that onCreate bound, then releases the local
        // player used as a session id fallback.
        unbindService(serviceConnection);
        if (mp != null) mp.release();
    }
}
