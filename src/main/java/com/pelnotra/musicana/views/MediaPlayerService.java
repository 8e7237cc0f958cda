/*
 * Plays music in an Android service built around one shared MediaPlayer. It reads the queue and
 * current index that StorageUtil keeps and prepares the chosen song asynchronously. Once the song
 * is prepared, onPrepared starts it, shows a notification, updates the media session and widgets,
 * and hands the song to MyDBHandler.addSong. Commands arrive as local broadcasts, start-command
 * intents from widgets and notification buttons, media-session key events, sensor callbacks, and
 * call-state and audio-focus changes. Next and previous first move and store the index with
 * incrementPosi or decrementPosi, then reload that stored index and restart the player with
 * skipToNext or skipToPrevious.
 */
package com.pelnotra.musicana.views;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.crashlytics.android.Crashlytics;
import com.pelnotra.musicana.MyDBHandler;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.ShakeDetector;
import com.pelnotra.musicana.models.SongInfoModel;
import com.pelnotra.musicana.presenters.EqualizerInterface;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.activity.BaseActivity;
import com.pelnotra.musicana.views.activity.MainActivity;
import com.pelnotra.musicana.views.widgets.MusicanaWidgetMedium;
import com.pelnotra.musicana.views.widgets.MusicanaWidgetSmall;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * The service is itself the listener for player events, audio focus, sensor callbacks and
 * equalizer calls, so each registration below passes this. All of those callbacks read and write
 * the same fields: the queue, the index, the current song and the notification flags.
 */
public class MediaPlayerService extends Service implements ShakeDetector.OnShakeListener,
        AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener,
        EqualizerInterface {

    //Binder
    private final IBinder iBinder = new LocalBinder();

    //MediaPlayer
    public static MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * One channel ID serves both notification styles and the Android O channel that createChannel
     * registers.
     */
    private static final String CHANNEL_ID = "musicana_notification_channel";

    /**
     * Holds the player position in milliseconds, saved by pauseMedia. The value -1 means nothing
     * has been paused yet, and resumeMedia then asks for a fresh start instead of seeking.
     */
    private int resumePosition = -1;

    /**
     * Set when a ringing or off-hook state paused playback under the pause setting. The idle state
     * resumes only while this is set, so a call cannot start music that the call-state handler did
     * not pause.
     */
    private boolean ongoingCall = false;

    //Handle incoming phone call
    private PhoneStateListener phoneStateListener;
    /**
     * Kept so onDestroy can stop call-state callbacks by listening with LISTEN_NONE.
     */
    private TelephonyManager telephonyManager;

    //List of available Audio files
    private ArrayList<SongInfoModel> songsServiceList = new ArrayList<>();
    /**
     * Index into songsServiceList of the current song, or -1 when none is chosen. Many paths
     * overwrite it from storageUtil.loadAudioIndex(), so the stored index is the one that counts
     * when playback restarts.
     */
    private int songPosn = -1;
    /**
     * The song the player was last given. Notifications, metadata, sharing and the database call
     * all read it.
     */
    private SongInfoModel songInfoModelService;

    // Song list as it was before shuffling
    private ArrayList<SongInfoModel> originalSongList = new ArrayList<>();

    //Used to check whether notification is running or not
    private boolean isNotiAlive = false;
    /**
     * isNotiAlive is true while the service runs in the foreground with its notification. isCustom
     * records whether the last notification used the custom layout. onTaskRemoved reads both to
     * decide whether the service stops when the app's task is swiped away.
     */
    private boolean isCustom = false;

    //Equalizer
    public Equalizer equalizer;
    /**
     * The minimum band level of the equalizer. Stored progress values start at zero, so this
     * offset is added to turn a progress into a level the Equalizer accepts.
     */
    private short lowerBandLevel;
    private BassBoost bassBoost;
    private BassBoost.Settings bassSetting;
    private LoudnessEnhancer loudnessEnhancer;

    /**
     * Set by onTaskRemoved. On API 19 and below, onDestroy clears the binding flag and the
     * notification only when this is true.
     */
    private boolean isRemovedFromTask = false;

    private StorageUtil storageUtil;

    //For Notifications

    private NotificationCompat.Builder notiB;

    //MediaSession
    private MediaSessionManager mediaSessionManager;
    /**
     * Created once in initMediaSession. Notification MediaStyle uses its token, metadata and
     * playback state are published through it, and onDestroy releases it.
     */
    private MediaSessionCompat mediaSession;
    /**
     * Names the support library's MediaButtonReceiver. It is passed both to the session and to
     * AudioManager.registerMediaButtonEventReceiver, so media buttons on older platforms are
     * routed here too.
     */
    private ComponentName mReceiverComponent;

    //MetaData Builder
    private MediaMetadataCompat.Builder metaDataBuilder;

    //PlaybackState Builder
    private PlaybackStateCompat.Builder playbackstateBuilder;

    //AudioManager
    private AudioManager audioManager;

    //Database
    private MyDBHandler myDBHandler;

    //Whether media button events from headsets are handled
    private boolean headsetActive;

    //For media_button intent data
    private int headsetClickCount = 0;

    private NotificationManager notificationManager;
    /**
     * The notification last built. onDestroy reposts it on old platforms before canceling it.
     */
    private Notification notification;
    /**
     * The same ID is used by startForeground and by notify, so each rebuilt notification replaces
     * the previous one instead of adding another.
     */
    private static final int NOTIFICATION_ID = 107;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer,proximitySensor;
    private ShakeDetector mShakeDetector;

    /**
     * Static reference to the running instance. It is set in onCreate and cleared to null in
     * onDestroy, except on API 19 and below when the task was not removed.
     */
    public static MediaPlayerService bs;

    /**
     * Bound clients receive a LocalBinder, whose getService returns this instance directly.
     */
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }


    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    /**
     * Chooses the next song by the stored repeat mode. Mode 1 keeps the same index, so the current
     * song plays again. Mode 2 wraps to the start after the last song. Any other value advances
     * normally, and playback ends after the last song. Every branch finishes in skipToNext, which
     * restarts the player at the stored index.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        //Invoked when the end of a media source has been reached
        if (storageUtil.getRepeatStatus() == 1)
            songInfoModelService = songsServiceList.get(songPosn);
        else if (storageUtil.getRepeatStatus() == 2) {
            // Example for repeat mode 2: with 4 songs and songPosn 3, the increment gives 4, which
            // equals the size, so the index wraps to 0 and song 0 is stored and played.
            songPosn++;

            if (songsServiceList.size() == songPosn)
                songPosn = 0;

            songInfoModelService = songsServiceList.get(songPosn);

            storageUtil.storeAudioIndex(songPosn);

        } else {
            // With repeat off, incrementPosi leaves songPosn equal to the list size after the last
            // song and stores nothing. skipToNext then sees it is past the end and does not
            // restart, so playback stops.
            incrementPosi();
        }
        skipToNext();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        //Invoked to communicate some info
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        //Invoked when there has been an error during an asynchronous operation. Returning false has
        //the player call onCompletion, which moves on as at the song's end.
        return false;
    }


    /**
     * Storage and the database are created first, because every receiver and listener registered
     * afterwards reads storageUtil. The media session is created before anything can post a
     * notification that needs its token.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        Log.e("Service","onCreate");
        // Publishes this instance through the static field as soon as the service exists.
        bs = this;
        storageUtil = new StorageUtil(getApplicationContext());
        myDBHandler = new MyDBHandler(getApplicationContext());
        //Handle Intent action from MediaSession.TransportControls

        initMediaSession();
        metaDataBuilder = new MediaMetadataCompat.Builder();

        playbackstateBuilder = new PlaybackStateCompat.Builder();

        //Manage incoming phone calls during playback.
        //Pause MediaPlayer on incoming call,
        //Resume on hang up.
        callStateListener();
        //ACTION_AUDIO_BECOMING_NOISY -- change in audio outputs
        registerBecomingNoisyReceiver();
        //Listen for new Audio to play -- BroadcastReceiver
        register_playNewAudio();
        register_ActivityPlayBackButtons();
        register_handleSeekbar();
        register_sleepTimerBroadcast();

        //Listen for shake to shuffle and hover over the proximity sensor
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            proximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }

        mShakeDetector = new ShakeDetector();
        mShakeDetector.setOnShakeListener(this);
        // The same ShakeDetector listens to both the accelerometer and the proximity sensor. The
        // accelerometer uses the UI-rate delay.
        mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
        // Here the rate argument is a sampling period in microseconds, so 2000000 requests
        // proximity readings about every two seconds; the platform treats this only as a hint.
        mSensorManager.registerListener(mShakeDetector,proximitySensor,2000000);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //For equalizer
        if (storageUtil.getEqualizerChoice() == 1) {
            // All three effects are created at startup only when the stored equalizer choice is 1.
            // Otherwise, equalizer is created later, only by an EQUALIZER_SWITCH start command.
            initEqualizer();
            initBass();
            initAmp();
        }
    }

    /**
     * Every start intent is first offered to the media session, so taps on notification buttons
     * reach onMediaButtonEvent. The action string then decides whether to load and play, enable
     * the equalizer or shut down. Finally, handleWidgetIntents gets the same intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // MediaButtonReceiver.handleIntent passes ACTION_MEDIA_BUTTON intents with a key event to
        // the session's callback and ignores other intents.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        Log.e("Service","onStartCommand");
        if (intent != null && intent.getAction() != null) {
            Log.e("Service",intent.getAction());
            switch (intent.getAction()) {
                case "com.pelnotra.musicana.PlayNewAudio":
                    try {
                        //Load data from storage
                        songsServiceList = storageUtil.loadAudio();
                        songPosn = storageUtil.loadAudioIndex();
                        // A stored index of -1 or one beyond the loaded list ends this case
                        // without touching the player.
                        if (songPosn != -1 && songPosn < songsServiceList.size()) {//index is in a valid range
                            songInfoModelService = songsServiceList.get(songPosn);
                        } else {

                            break;

                        }
                        //Request audio focus
                        if (!requestAudioFocus()) {
                            // If the first focus request is refused, it is requested once more and
                            // that result is not checked, so playback is prepared either way.
                            requestAudioFocus();
                        }

                        if (null != songInfoModelService) {
                            // Preparation is asynchronous, and the song starts in onPrepared. A
                            // NullPointerException anywhere in this case, such as from a null
                            // loaded list, is caught and only ends the case.
                            initMediaPlayer();
                        } else {
                            Toast.makeText(this, getString(R.string.Cannot_play_service), Toast.LENGTH_SHORT).show();
                        }
                    } catch (NullPointerException e) {
                        break;
                    }


                    break;

                // initEqualizer does nothing if an equalizer already exists, so repeating this
                // action does not create a second one.
                case "com.pelnotra.musicana.EQUALIZER_SWITCH":
                    initEqualizer();
                    break;
                // Sent by the notification's close button and delete intent. The service stops the
                // player and stops itself, which leads to onDestroy.
                case "com.pelnotra.musicana.ACTION_KILL_APP":
                    stopMedia();
                    stopSelf();
                    break;
            }

            // Runs for every action that reaches this point, including the cases above. Only the
            // next, previous and play/pause actions have any effect there.
            handleWidgetIntents(intent);
        }
        // When storage reports the slide status, setSlideStatus is called on it and
        // ACTION_SLIDE_UP is sent as a local broadcast.
        if (storageUtil != null && storageUtil.getSlideStatus() && mediaPlayer != null) {
            storageUtil.setSlideStatus();

            Intent subIntent = new Intent("com.pelnotra.musicana.ACTION_SLIDE_UP");
            LocalBroadcastManager.getInstance(this).sendBroadcast(subIntent);
        }
        // START_NOT_STICKY asks the system not to recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;

    }


    /**
     * Gaining focus only restores full volume. It does not restart playback that a transient loss
     * paused.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        //Invoked when the audio focus of the system is updated.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                //Restore full volume
                mediaPlayer.setVolume(1.0f, 1.0f);
                break;
            // Ducking lowers both channels to 10 percent while playing. AUDIOFOCUS_GAIN later sets
            // them back to 1.0.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                //Temporary Loss -- Duck the focus
                if (mediaPlayer.isPlaying())
                    mediaPlayer.setVolume(0.1f, 0.1f);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                //Lost Focus for short period of time.
                if (mediaPlayer.isPlaying()) {
                    pauseMedia();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                //Lost focus for an unbounded amount of time
                if (mediaPlayer != null)
                    if (mediaPlayer.isPlaying()) {
                        pauseMedia();
                    }
                break;
        }
    }

    /**
     * Runs after prepareAsync finishes. playMedia starts the sound, and only then is the song
     * passed to MyDBHandler.addSong.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        //Invoked when media source is ready for playback.
        playMedia();
        myDBHandler.addSong(songInfoModelService);
    }

    /**
     * Tells local listeners that playback paused, marks the session stopped and detaches the
     * sensors. It then releases what this service registered or created. The release steps in the
     * else branch run only above API 19.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("Service","onDestroy");
        headsetActive = false;
        Intent broadcastIntent = new Intent("com.pelnotra.musicana.Paused");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        // Runs before the session is released further down. setMediaPlaybackState needs both
        // mediaSession and mediaPlayer.
        setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);
        mSensorManager.unregisterListener(mShakeDetector);
        mShakeDetector.setOnShakeListener(null);

        // On API 19 and below, the receivers stay registered. When the task was removed, the
        // notification is made cancelable and not ongoing, reposted, then canceled by its ID.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            if (isRemovedFromTask) {
                BaseActivity.serviceBound = false;
                if (notificationManager != null) {
                    notiB.setAutoCancel(true);
                    notiB.setOngoing(false);
                    notificationManager.notify(NOTIFICATION_ID, notification);
                    notificationManager.cancel(NOTIFICATION_ID);
                }
                bs = null;
            }

        } else {
            // Tells BaseActivity the binding is gone and drops the static instance. Each receiver
            // is then unregistered and nulled, so a second pass skips it.
            BaseActivity.serviceBound = false;
            bs = null;

            if (playNewAudio != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(playNewAudio);
                playNewAudio = null;
            }

            if (becomingNoisyReceiver != null) {
                unregisterReceiver(becomingNoisyReceiver);
                becomingNoisyReceiver = null;
            }

            if (ActivityPlayBackButtons != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(ActivityPlayBackButtons);
                ActivityPlayBackButtons = null;
            }

            if (handleSeekbar != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(handleSeekbar);
                handleSeekbar = null;
            }

            if (sleepTimerReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(sleepTimerReceiver);
                sleepTimerReceiver = null;
            }
        }
        // LISTEN_NONE stops call-state callbacks. The manager field is then cleared.
        if (telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            telephonyManager = null;
        }

        if (audioManager != null && mReceiverComponent != null)
            audioManager.unregisterMediaButtonEventReceiver(mReceiverComponent);
        if (audioManager != null)
            audioManager.abandonAudioFocus(this);
        // The session is released on every platform. The effects that follow are released only if
        // they were created, and are then nulled.
        mediaSession.release();

        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
        if (bassBoost != null) {
            bassBoost.release();
            bassBoost = null;
        }
        if (loudnessEnhancer != null) {
            loudnessEnhancer.release();
            loudnessEnhancer = null;
        }
    }

    /**
     * The service keeps running after the task is swiped away only while the default notification
     * holds the foreground, or while the custom notification is in use. A paused default
     * notification has already left the foreground, so in that state the player stops.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        isRemovedFromTask = true;
        if (!isNotiAlive && !isCustom) {
            stopMedia();
            stopSelf();
        }

    }

    /**
     * Service Binder
     */
    public class LocalBinder extends Binder {
        /**
         * Bound clients in the same process get the live service object and call its public
         * methods directly.
         */
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    /**
     * Registered with the context rather than the local broadcast manager, because
     * ACTION_AUDIO_BECOMING_NOISY is a system broadcast. It pauses only when the headphone setting
     * is on.
     */
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Pause the media when headphones are unplugged
            if (storageUtil.getPauseHeadphone()) {
                pauseMedia();
            }
        }
    };

    /**
     * Handles calls during playback
     */

    private void callStateListener() {
        // Any failure while getting the telephony service or registering the listener is
        // swallowed, and the service then runs without call handling.
        try {
            //Get instance of TelephonyManager
            telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            //Starts listening for PhoneState changes
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    switch (state) {
                        //if at least one call exists or the phone is ringing
                        //pause the MediaPlayer
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                        // Ringing and an active call are handled the same way. The pause happens
                        // only when the pause-on-call setting is on.
                        case TelephonyManager.CALL_STATE_RINGING: {
                            try {
                                if (storageUtil.getPauseOnPCSwitch()) {
                                    if (mediaPlayer != null) {
                                        pauseMedia();
                                        // Set even if nothing was playing, because pauseMedia does
                                        // nothing when the player is idle.
                                        ongoingCall = true;
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        break;
                        case TelephonyManager.CALL_STATE_IDLE:
                            // Phone idle. Start playing
                            try {
                                if (storageUtil.getResumeAfterPCSwitch()) {
                                    if (mediaPlayer != null) {
                                        // Clearing the flag before resuming means a second idle
                                        // report does not resume again.
                                        if (ongoingCall) {
                                            ongoingCall = false;
                                            resumeMedia();
                                        }
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                            break;
                    }
                }
            };
            //Register the listener with the telephony manager
            //Listen for changes to device call state.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception ignored) {
        }
    }

    /**
     * Receiver to play the audio selected in the app
     */
    private BroadcastReceiver playNewAudio = new BroadcastReceiver() {
        // Local broadcast sent when a new song is chosen, and also sent by resumeMedia when
        // nothing was ever paused. It reloads the list and index from storage, the same way the
        // start command does.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("com.pelnotra.musicana.PlayNewAudio")) {
                //Get the new media index from storage
                songsServiceList = storageUtil.loadAudio();
                songPosn = storageUtil.loadAudioIndex();

                if (songPosn != -1 && songPosn < songsServiceList.size()) {//index is in a valid range
                    songInfoModelService = songsServiceList.get(songPosn);
                    // Stops, resets and re-prepares the player. playMedia then runs again from
                    // onPrepared.
                    stopMedia();
                    //reset mediaPlayer
                    mediaPlayer.reset();
                    initMediaPlayer();
                } else {
                    // After an invalid stored index, the toast is followed by an attempt at the
                    // following song.
                    Toast.makeText(MediaPlayerService.this, getString(R.string.Cannot_play_service), Toast.LENGTH_SHORT).show();
                    incrementPosi();
                    skipToNext();

                }
            }

        }
    };

    /**
     * Receiver for the sleep timer
     */

    BroadcastReceiver sleepTimerReceiver = new BroadcastReceiver() {
        // Ends playback and the service when the sleep timer fires, whatever the player's state.
        @Override
        public void onReceive(Context context, Intent intent) {

            stopMedia();
            stopSelf();
        }
    };


    /**
     * registerBecomingNoisyReceiver -- change in audio outputs and act accordingly
     */
    private void registerBecomingNoisyReceiver() {
        // Registers for the system broadcast sent when the audio output is about to switch to the
        // speaker, for example when headphones are unplugged.
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(becomingNoisyReceiver, intentFilter);
    }

    /**
     * BroadcastReceiver to handle media control from Activities while keeping the Service alive.
     */

    private BroadcastReceiver ActivityPlayBackButtons = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    // Screen-driven next and previous use the same move-then-restart pair as
                    // notification and headset controls.
                    case "com.pelnotra.musicana.ACTION_PLAY_NEXT":
                        incrementPosi();
                        skipToNext();
                        break;

                    case "com.pelnotra.musicana.ACTION_PLAY_PREVIOUS":
                        decrementPosi();
                        skipToPrevious();
                        break;

                    case "com.pelnotra.musicana.ACTION_PLAY_SLIDE_PLAY_PAUSE":
                        if (isPng())
                            pauseMedia();
                        else
                            resumeMedia();
                        break;
                    case "com.pelnotra.musicana.ACTION_PLAY_SHUFFLE_ALL":
                        if (intent.getExtras() != null) {
                            // Shuffle on saves the current order, both in memory and in storage,
                            // then shuffles the list in place and stores it. The current song is
                            // found again in the new order, so playback continues without a jump.
                            // An extras bundle without ShuffleStatus throws here and is not
                            // caught.
                            if (intent.getExtras().getString("ShuffleStatus").equals("on")) {
                                try {
                                    originalSongList.clear();
                                    originalSongList.addAll(songsServiceList);
                                    storageUtil.storeOriginalList(originalSongList);
                                    Collections.shuffle(songsServiceList);
                                    storageUtil.storeAudio(songsServiceList);
                                    // indexOf compares with equals. If the current song is not
                                    // found, -1 is stored as the index.
                                    songPosn = songsServiceList.indexOf(songInfoModelService);
                                    storageUtil.storeAudioIndex(songPosn);
                                } catch (Exception ignored) {
                                }
                            } else {
                                // Shuffle off restores the order saved when shuffling began, if
                                // one is stored, and points the index back at the current song in
                                // that order.
                                if (storageUtil.loadOriginalList() != null && !storageUtil.loadOriginalList().isEmpty()) {
                                    try {
                                        // Storage and the in-memory list both go back to the
                                        // order saved before shuffling.
                                        storageUtil.storeAudio(storageUtil.loadOriginalList());
                                        songsServiceList = storageUtil.loadOriginalList();
                                        songPosn = storageUtil.loadOriginalList().indexOf(songInfoModelService);
                                        storageUtil.storeAudioIndex(songPosn);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }
                        break;
                    case "com.pelnotra.musicana.ACTION_PLAY_SHARE":
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            // Shares the file path of the song at songPosn, and only while
                            // something is playing.
                            Uri path = Uri.parse(songsServiceList.get(songPosn).getData());
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
                            // context. It is set on both the send intent and the chooser.
                            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            shareIntent.setType("audio/*");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, path);
                            Intent chooser = Intent.createChooser(shareIntent, "Share via");
                            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplicationContext().startActivity(chooser);
                        }
                        break;
                }
            }
        }
    };

    /**
     * BroadcastReceiver to handle SeekBar updates.
     */
    private BroadcastReceiver handleSeekbar = new BroadcastReceiver() {
        // The seek bar's position arrives as a local broadcast and is applied by updateSeekPos.
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSeekPos(intent);
        }
    };


    /**
     * Register playNewAudio Receiver Method
     */

    private void register_playNewAudio() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnotra.musicana.PlayNewAudio");
        // The local broadcast manager delivers only broadcasts sent inside this app process.
        LocalBroadcastManager.getInstance(this).registerReceiver(playNewAudio, filter);

    }

    /**
     * Register ActivityPlayBackButtons Method
     */

    private void register_ActivityPlayBackButtons() {
        IntentFilter controlfilter = new IntentFilter();
        controlfilter.addAction("com.pelnotra.musicana.ACTION_PLAY_NEXT");
        controlfilter.addAction("com.pelnotra.musicana.ACTION_PLAY_PREVIOUS");
        controlfilter.addAction("com.pelnotra.musicana.ACTION_PLAY_PLAY_PAUSE");
        controlfilter.addAction("com.pelnotra.musicana.ACTION_PLAY_SLIDE_PLAY_PAUSE");
        controlfilter.addAction("com.pelnotra.musicana.ACTION_PLAY_SHARE");
        controlfilter.addAction("com.pelnotra.musicana.ACTION_PLAY_SHUFFLE_ALL");
        LocalBroadcastManager.getInstance(this).registerReceiver(ActivityPlayBackButtons, controlfilter);
    }

    /**
     * Register handleSeekbar Method
     */

    private void register_handleSeekbar() {
        IntentFilter seekbarfilter = new IntentFilter("com.pelnotra.musicana.ACTION_PLAY_SEEKBAR");
        LocalBroadcastManager.getInstance(this).registerReceiver(handleSeekbar, seekbarfilter);
    }

    /**
     * Register sleepTimerBroadcast Method
     */

    private void register_sleepTimerBroadcast() {
        IntentFilter sleeptimefilter = new IntentFilter("com.pelnotra.musicana.SLEEPTIME");
        LocalBroadcastManager.getInstance(this).registerReceiver(sleepTimerReceiver, sleeptimefilter);
    }

    /**
     * handleSeekbar Method
     */

    public void updateSeekPos(Intent intent) {
        // Progress is read in seconds and turned into milliseconds. For example, 90 becomes
        // seekTo(90000). A missing extras bundle throws here.
        int timePosn = intent.getExtras().getInt("Progress");
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(timePosn * 1000);
        }
    }

    /**
     * Looks up AudioManager on each call and keeps it in the field for onDestroy. Media-button
     * routing is registered before focus is requested.
     */
    private boolean requestAudioFocus() {

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.registerMediaButtonEventReceiver(mReceiverComponent);
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);

            // Returns true only when focus was granted right away. A delayed or refused request
            // returns false.
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        return false;
    }

    private void initMediaSession() {
        // mediaSessionManager is set only on API 21 and above, so the early return can trip only
        // there. onCreate is the only caller.
        if (mediaSessionManager != null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mediaSessionManager = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);

        // The session gets the receiver component, so that media-button broadcasts reaching that
        // receiver are routed back into this session.
        mReceiverComponent = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
        // Create a new MediaSession
        mediaSession = new MediaSessionCompat(this, "MusicanaMediaSession",
                mReceiverComponent, null);
        // The session is active from creation, before any song plays, so it can receive button
        // events right away.
        mediaSession.setActive(true);

        //Set playPause flags
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        //Link MediaSession Callback to Service
        mediaSession.setCallback(new MediaSessionCompat.Callback() {

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

                // Taps on notification buttons arrive here as key events from handleIntent. All
                // handling is skipped until headsetActive is set, which first happens when a
                // notification is shown.
                KeyEvent mKeyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction()) && mKeyEvent != null && headsetActive) {

                    int keyAction = mKeyEvent.getAction();

                    //Next Track
                    if (mKeyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT && mKeyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        // Only the key-down half of a press acts, so one tap on next does not skip
                        // twice.
                        incrementPosi();
                        skipToNext();
                    } else if (mKeyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS && mKeyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        decrementPosi();
                        skipToPrevious();
                    } else if (mKeyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && mKeyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        if (isPng())
                            pauseMedia();
                        else
                            resumeMedia();
                    }

                    // The notification's separate play and pause actions arrive as MEDIA_PLAY and
                    // MEDIA_PAUSE. The combined button on the custom layout arrives as
                    // MEDIA_PLAY_PAUSE, handled just above.
                    if (mKeyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE && mKeyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        pauseMedia();
                    } else if (mKeyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY && mKeyEvent.getAction() == KeyEvent.ACTION_DOWN)
                        resumeMedia();

                    // The headset hook key, a wired headset's single button, is handled only when
                    // the headset setting is on. A short press counts as a click; a long press
                    // runs its own action.
                    if (storageUtil.getHeadsetEnableSwitch()) {

                        if (keyAction == KeyEvent.ACTION_DOWN && mKeyEvent.getRepeatCount() == 0 && mKeyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
                            // Counts clicks instead of acting at once, so single, double and
                            // triple presses can be told apart.
                            headsetClickCount += 1;

                            //Count the clicks made within the delay, then act on the total
                            Handler mHandler = new Handler();
                            // Each click posts its own 750 ms check, and the first check to run
                            // acts on the total and resets it. Example: clicks at 0 ms and 400 ms
                            // give a count of 2 when the first check runs at 750 ms, so the
                            // double-click action runs once. The second check at 1150 ms then sees
                            // 0 and does nothing.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // A count of four or more matches no branch and is simply
                                    // reset.
                                    if (headsetClickCount == 1) {
                                        if (isPng())
                                            pauseMedia();
                                        else
                                            resumeMedia();
                                    } else if (headsetClickCount == 2) {
                                        if (storageUtil.getDoubleClickAction() == 0) {
                                            //Perform no action
                                        } else if (storageUtil.getDoubleClickAction() == 1) {
                                            decrementPosi();
                                            skipToPrevious();
                                        } else if (storageUtil.getDoubleClickAction() == 2) {
                                            incrementPosi();
                                            skipToNext();
                                        }
                                    } else if (headsetClickCount == 3) {
                                        if (storageUtil.getTripleClickAction() == 0) {
                                            //Perform no action
                                        } else if (storageUtil.getTripleClickAction() == 1) {
                                            decrementPosi();
                                            skipToPrevious();
                                        } else if (storageUtil.getTripleClickAction() == 2) {
                                            incrementPosi();
                                            skipToNext();
                                        }
                                    }

                                    // Resetting here prevents later pending checks from acting on
                                    // clicks that were already handled.
                                    headsetClickCount = 0;

                                }
                            }, 750);
                        } else if (mKeyEvent.isLongPress()) {
                            //longPress: the press's first down is not a click
                            headsetClickCount = 0;
                            // Long-press action 1 goes back a song, action 2 skips forward, and
                            // any other value does nothing.
                            if (storageUtil.getLongClickAction() == 1) {
                                decrementPosi();
                                skipToPrevious();
                            } else if (storageUtil.getLongClickAction() == 2) {
                                incrementPosi();
                                skipToNext();
                            }
                        }
                    }
                }
                // Returning true without calling super means the session's default key handling,
                // which would call onPlay, onPause and the skip callbacks, is not run. Events are
                // also consumed while headsetActive is false.
                return true;
            }

            // Transport controls from other session controllers land here and reuse the same
            // pause, resume and skip paths as the buttons.
            @Override
            public void onPause() {
                super.onPause();
                pauseMedia();
            }

            @Override
            public void onPlay() {
                super.onPlay();
                resumeMedia();
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();

                incrementPosi();
                skipToNext();
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                decrementPosi();
                skipToPrevious();
            }
        });

    }

    /**
     * Publishes artist, title and optionally artwork on the media session, which lock screens and
     * other controllers read. The setting is read first. The image load is asynchronous, so
     * metadata appears only after the bitmap arrives. Any exception is swallowed.
     */
    private void updateMetaData() {
        boolean blurCover = storageUtil.getBlurCoverSwitch();
        try {
            if (blurCover) {
                // submit() starts a background load. The listener does all the work, so no view
                // target is involved.
                Glide.with(this).asBitmap().load(songInfoModelService.getAlbumIDArtwork()).listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        //Fall back to the placeholder art
                        Glide.with(MediaPlayerService.this).asBitmap().load(R.drawable.placeholder).into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                //Set metaData
                                metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, songInfoModelService.getArtistName());
                                metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, songInfoModelService.getSongName());
                                if (storageUtil.getShowArtLockscreenSwitch()) {
                                    metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, resource);
                                    metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, resource);
                                }
                                mediaSession.setMetadata(metaDataBuilder.build());
                            }
                        });
                        // Returning false lets Glide continue its own failure handling. The
                        // placeholder load started above publishes the metadata instead.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        //Set metaData
                        metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, songInfoModelService.getArtistName());
                        metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, songInfoModelService.getSongName());
                        if (storageUtil.getShowArtLockscreenSwitch()) {
                            metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, resource);
                            metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, resource);
                        }

                        mediaSession.setMetadata(metaDataBuilder.build());

                        // Returning true tells Glide the result is handled, so the future target
                        // is not also given the bitmap.
                        return true;
                    }
                }).submit();
            } else {
                Glide.with(this).asBitmap().load(songInfoModelService.getAlbumIDArtwork()).listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        //Fall back to the placeholder art
                        Glide.with(MediaPlayerService.this).asBitmap().load(R.drawable.placeholder).into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                //Set metaData
                                metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, songInfoModelService.getArtistName());
                                metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, songInfoModelService.getSongName());
                                if (storageUtil.getShowArtLockscreenSwitch()) {
                                    metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, resource);
                                    metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, resource);
                                }
                                mediaSession.setMetadata(metaDataBuilder.build());
                            }
                        });
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        //Set metaData
                        metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, songInfoModelService.getArtistName());
                        metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, songInfoModelService.getSongName());
                        if (storageUtil.getShowArtLockscreenSwitch()) {
                            metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, resource);
                            metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, resource);
                        }

                        mediaSession.setMetadata(metaDataBuilder.build());

                        return true;
                    }
                }).submit();
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * The stored switch picks the system media style or the custom RemoteViews layout. Both end in
     * showNotification.
     */
    private void buildNotifications(int playbackState) {
        // Create a new Notification
        if (storageUtil.getDefaultNotiSwitch()) {
            buildDefaultNotifications(playbackState);
        } else {
            buildCustomNotifications(playbackState);
        }
    }

    @SuppressLint("CheckResult")
    private void buildDefaultNotifications(int playbackState) {
        // Cleared here and set by buildCustomNotifications, so it always names the style last
        // built.
        isCustom = false;
        /**
         *Create a new Notification
         */
        //---add this code to bring back to the app---
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification body opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 109, notificationIntent, 0);

        Intent killAppIntent = new Intent(this, MediaPlayerService.class).setAction("com.pelnotra.musicana.ACTION_KILL_APP");
        // The kill intent goes to this service as ACTION_KILL_APP, which onStartCommand handles by
        // stopping playback and the service.
        PendingIntent killAppPendingIntent = PendingIntent.getService(this.getApplicationContext(), 108, killAppIntent, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

        // A new builder each time, kept in the field so onDestroy can change the auto-cancel and
        // ongoing flags.
        notiB = new NotificationCompat.Builder(this, CHANNEL_ID);

        int playButton;
        String playButtonText = "";
        PendingIntent playButtonActionIntent = null;
        // Only playing and paused choose a real play-button action. Any other state shows the play
        // icon with no label and no pending intent.
        if (playbackState == PlaybackStateCompat.STATE_PLAYING) {
            playButton = R.drawable.pause_song;
            playButtonText = "pause";
            // pause action
            playButtonActionIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PAUSE);
        } else if (playbackState == PlaybackStateCompat.STATE_PAUSED) {
            playButton = R.drawable.play_song;
            playButtonText = "play";
            //play action
            playButtonActionIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY);
        } else {
            playButton = R.drawable.play_song;
        }

        //If statements for OS_VERSIONS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Huawei devices get no MediaStyle, so they show a plain notification with the three
            // actions.
            if (!Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
                //Media control buttons (<<, ||, >>) shown in the compact view
                notiB.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2));
            }

        } else {
            if (!Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
                notiB.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setCancelButtonIntent(killAppPendingIntent).setShowCancelButton(true)
                        .setShowActionsInCompactView(0, 1, 2));
            }
        }

        notiB.setSmallIcon(R.drawable.identifysong);
        // The notification is ongoing only while playing. Once paused, it can be swiped away,
        // which fires the delete intent and stops the service.
        notiB.setOngoing(playbackState == PlaybackStateCompat.STATE_PLAYING);
        notiB.setContentIntent(pendingIntent);
        notiB.setDeleteIntent(killAppPendingIntent);
        notiB.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notiB.setContentTitle(songInfoModelService.getSongName());
        notiB.setContentText(songInfoModelService.getArtistName());

        // Actions are added in the order previous, play/pause, next. That order is what indices 0,
        // 1 and 2 in setShowActionsInCompactView refer to.
        notiB.addAction(R.drawable.previous_song, "previous", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
        notiB.addAction(playButton, playButtonText, playButtonActionIntent);
        notiB.addAction(R.drawable.next_song, "next", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));

        // The notification is built and shown only after the artwork, or the placeholder after a
        // failed load, is ready. Showing it therefore happens after this method returns.
        Glide.with(this).asBitmap().load(songInfoModelService.getAlbumIDArtwork()).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {

                Glide.with(MediaPlayerService.this).asBitmap().load(R.drawable.placeholder_200x200).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        notiB.setLargeIcon(resource);
                        notification = notiB.build();
                        showNotification(notification, playbackState);

                    }
                });
            }

            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                notiB.setLargeIcon(resource);
                notification = notiB.build();
                showNotification(notification, playbackState);

            }
        });
    }

    /**
     * Fills a small and a big RemoteViews with the same controls and text, and sets the art on
     * both when the bitmap loads. Unlike the default style, this one never leaves the foreground
     * while paused.
     */
    private void buildCustomNotifications(int playbackState) {
        isCustom = true;

        //---add this code to bring back to the app---
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 100, notificationIntent, 0);

        Intent killAppIntent = new Intent(this, MediaPlayerService.class).setAction("com.pelnotra.musicana.ACTION_KILL_APP");
        // Request code 0 is used here, while the default style uses 108 for the same kill intent.
        // With flag 0, an existing matching PendingIntent is reused.
        PendingIntent killAppPendingIntent = PendingIntent.getService(this.getApplicationContext(), 0, killAppIntent, 0);

        RemoteViews notificationView = new RemoteViews(this.getPackageName(), R.layout.notification_small);
        RemoteViews notificationBigView = new RemoteViews(this.getPackageName(), R.layout.notification_big);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

        // The play/pause click set here is replaced further down, because a later
        // setOnClickPendingIntent on the same view ID overrides an earlier one.
        notificationBigView.setOnClickPendingIntent(R.id.playPrevious,
                MediaButtonReceiver.
                        buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));


        notificationBigView.setOnClickPendingIntent(R.id.playPause,
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE));

        notificationBigView.setOnClickPendingIntent(R.id.playNext,
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));

        notificationBigView.setOnClickPendingIntent(R.id.notiContainer, pendingIntent);
        notificationBigView.setOnClickPendingIntent(R.id.close, killAppPendingIntent);

        notificationView.setOnClickPendingIntent(R.id.playPrevious,
                MediaButtonReceiver.
                        buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));


        notificationView.setOnClickPendingIntent(R.id.playPause,
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE));

        notificationView.setOnClickPendingIntent(R.id.playNext,
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
        notificationView.setOnClickPendingIntent(R.id.notiContainer, pendingIntent);
        notificationView.setOnClickPendingIntent(R.id.close, killAppPendingIntent);

        notificationView.setTextViewText(R.id.songName, songInfoModelService.getSongName());
        notificationView.setTextViewText(R.id.artistName, songInfoModelService.getArtistName());
        notificationView.setTextColor(R.id.songName, getResources().getColor(R.color.white));
        notificationView.setTextColor(R.id.artistName, getResources().getColor(R.color.white));

        notificationBigView.setTextViewText(R.id.songName, songInfoModelService.getSongName());
        notificationBigView.setTextViewText(R.id.artistName, songInfoModelService.getArtistName());
        notificationBigView.setTextViewText(R.id.albumName, songInfoModelService.getAlbum());
        notificationBigView.setTextColor(R.id.songName, getResources().getColor(R.color.white));
        notificationBigView.setTextColor(R.id.artistName, getResources().getColor(R.color.white));
        notificationBigView.setTextColor(R.id.albumName, getResources().getColor(R.color.white));

        //Add the icons.
        if (playbackState == PlaybackStateCompat.STATE_PLAYING) {
            // pause action
            notificationBigView.setImageViewResource(R.id.playPause, R.drawable.pause_song);
            notificationView.setImageViewResource(R.id.playPause, R.drawable.pause_song);

            // While playing, the button sends PAUSE and shows the pause icon. In any other state
            // it sends PLAY and shows the play icon.
            notificationBigView.setOnClickPendingIntent(R.id.playPause, MediaButtonReceiver.
                    buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PAUSE));
            notificationView.setOnClickPendingIntent(R.id.playPause, MediaButtonReceiver.
                    buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PAUSE));

        } else {
            //play action
            notificationBigView.setImageViewResource(R.id.playPause, R.drawable.play_song);
            notificationView.setImageViewResource(R.id.playPause, R.drawable.play_song);

            notificationBigView.setOnClickPendingIntent(R.id.playPause, MediaButtonReceiver.
                    buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY));
            notificationView.setOnClickPendingIntent(R.id.playPause, MediaButtonReceiver.
                    buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY));
        }

        // The builder holds the RemoteViews objects themselves, so setting the bitmaps on those
        // views in the Glide callback still reaches the notification built there.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setCustomContentView(notificationView)
                .setCustomBigContentView(notificationBigView)
                .setSmallIcon(R.drawable.identifysong);


        // Like the default style, the notification appears only after the album art or placeholder
        // bitmap is delivered.
        Glide.with(this).asBitmap().load(songInfoModelService.getAlbumIDArtwork()).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {

                Glide.with(MediaPlayerService.this).asBitmap().load(R.drawable.placeholder_200x200).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        notificationBigView.setImageViewBitmap(R.id.albumArt, resource);
                        notificationView.setImageViewBitmap(R.id.albumArt, resource);
                        notification = builder.build();
                        showNotification(notification, playbackState);
                    }
                });
            }

            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                notificationBigView.setImageViewBitmap(R.id.albumArt, resource);
                notificationView.setImageViewBitmap(R.id.albumArt, resource);
                notification = builder.build();
                showNotification(notification, playbackState);
            }
        });
    }

    /**
     * Runs once per built notification and is the only place that sets headsetActive. Metadata and
     * widgets are refreshed together with the notification.
     */
    private void showNotification(Notification notification, int playbackState) {
        headsetActive = true;
        updateMetaData();
        updateWidget(this.getApplicationContext());

        //Show Notification
        if (!isNotiAlive) {
            // The first show puts the service in the foreground. Later shows only replace the
            // notification with the same ID.
            startForeground(NOTIFICATION_ID, notification);
            isNotiAlive = true;
        } else notificationManager.notify(NOTIFICATION_ID, notification);

        //Let the default notification be dismissed while paused
        if (!isCustom && playbackState == PlaybackStateCompat.STATE_PAUSED) {
            // stopForeground(false) keeps the paused default notification on screen but lets the
            // service leave the foreground. Clearing isNotiAlive makes the next show call
            // startForeground again.
            stopForeground(false);
            isNotiAlive = false;
        }
    }

    /**
     * Sends APPWIDGET_UPDATE straight to the chosen provider class with that provider's widget
     * IDs. The stored widget type names which providers get it, and any other value updates none.
     * Exceptions are swallowed.
     */
    private void updateWidget(Context context) {

        try {
            // WidgetMediumAndWidgetSmall updates both providers, each with its own ID list.
            if (storageUtil.getWidgetType().equals("WidgetSmall")) {
                Intent intent = new Intent(context, MusicanaWidgetSmall.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                //Target only the widgets of this provider
                int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, MusicanaWidgetSmall.class));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(intent);
            } else if (storageUtil.getWidgetType().equals("WidgetMedium")) {
                Intent intent = new Intent(context, MusicanaWidgetMedium.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                //Target only the widgets of this provider
                int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, MusicanaWidgetMedium.class));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(intent);
            } else if (storageUtil.getWidgetType().equals("WidgetMediumAndWidgetSmall")) {
                Intent intent = new Intent(context, MusicanaWidgetSmall.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                //Target only the widgets of this provider
                int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, MusicanaWidgetSmall.class));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(intent);

                Intent intentMedium = new Intent(context, MusicanaWidgetMedium.class);
                intentMedium.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                //Target only the widgets of this provider
                int[] idsMedium = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, MusicanaWidgetMedium.class));
                intentMedium.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idsMedium);
                context.sendBroadcast(intentMedium);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Called before each notification is built on Android O and above. Creating a channel with an
     * existing ID does not add a second channel.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String name = "Media playback";
        String description = "Media playback controls";
        // Low importance shows the notification without sound.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        mChannel.setDescription(description);
        mChannel.setShowBadge(false);
        mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(mChannel);
        }

    }

    /**
     * Publishes the state together with the actions that controllers may offer. Playing adds
     * pause, paused adds play, and any other state adds stop; all three keep play/pause, next and
     * previous.
     */
    private void setMediaPlaybackState(int state) {

        if (state == PlaybackStateCompat.STATE_PLAYING) {
            playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                    | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_PAUSE);
        } else if (state == PlaybackStateCompat.STATE_PAUSED) {
            playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                    | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_PLAY);
        } else {
            playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                    | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_STOP);
        }

        // The position comes from the shared player at this moment, with a playback speed of 1.0.
        playbackstateBuilder.setState(state, mediaPlayer.getCurrentPosition(), 1.0f);
        mediaSession.setPlaybackState(playbackstateBuilder.build());
    }

    /**
     * Sends the platform's close-session broadcast for the given audio session ID, naming this
     * package as its owner.
     */
    private void unbindSystemEqualizer(int id) {

        Intent audioEffectsIntent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
        //the audio sessionId
        audioEffectsIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, id);
        //the package name
        audioEffectsIntent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
        sendBroadcast(audioEffectsIntent);
    }


    /**
     * Resets the shared player to idle, which is required before setDataSource, and prepares it
     * asynchronously. onPrepared then starts playback. A failure while setting the source shows a
     * toast and moves to the next song.
     */
    private void initMediaPlayer() {

        // Listeners are registered again on every call. Because the player is static, this points
        // its callbacks at the current instance.
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnInfoListener(this);

        mediaPlayer.reset();

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running during playback with the screen off.
        mediaPlayer.setWakeMode(this,
                PowerManager.PARTIAL_WAKE_LOCK);

        try {
            if (songInfoModelService != null) {
                mediaPlayer.setDataSource(songInfoModelService.getData());
                //preparing mediaPlayer for playback asynchronously--prevent blocking
                mediaPlayer.prepareAsync();
            }
        } catch (Exception e) {
            // songInfoModelService is not null here, since the try only calls into the player when
            // it is set.
            Toast.makeText(this, getString(R.string.Cannot_play_service) + songInfoModelService.getSongName(), Toast.LENGTH_SHORT).show();
            incrementPosi();
            skipToNext();
        }
    }

    /**
     * Starts only when not already playing, so a second onPrepared cannot run these broadcasts and
     * notification steps twice.
     */
    private void playMedia() {
        //Start playing media from beginning
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            // Local broadcasts announce the start. The full song object goes out separately
            // through SetSongTextAndArt.
            Intent broadcastIntent = new Intent("com.pelnotra.musicana.Handler");
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

            SetSongTextAndArt(songInfoModelService);

            //Build Notifications to support API and Device
            buildNotifications(PlaybackStateCompat.STATE_PLAYING);
            setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        }
    }

    /**
     * Sends the song as a Serializable in a bundle under SongDetails, then a separate Played
     * broadcast. Both are local to the app process.
     */
    private void SetSongTextAndArt(SongInfoModel songInfoModel) {

        Intent SongDepIntent = new Intent("com.pelnotra.musicana.SONG_DEPENDENCIES");
        Bundle serviceBundle = new Bundle();
        serviceBundle.putSerializable("SongInfoModelObj", songInfoModel);
        SongDepIntent.putExtra("SongDetails", serviceBundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(SongDepIntent);

        Intent playedIntent = new Intent("com.pelnotra.musicana.Played");
        LocalBroadcastManager.getInstance(this).sendBroadcast(playedIntent);

    }

    /**
     * Stops only a playing player. Callers that switch songs always call reset and initMediaPlayer
     * afterwards, which accept a stopped or paused player.
     */
    public void stopMedia() {
        if (mediaPlayer == null) return;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    /**
     * Does nothing unless playing, so repeated pause requests do not rebuild the notification.
     */
    public void pauseMedia() {
        if (mediaPlayer == null) return;
        if (isPng()) {
            mediaPlayer.pause();
            // The position is read after pausing and saved for resumeMedia to seek back to.
            resumePosition = mediaPlayer.getCurrentPosition();

            Intent broadCastIntent = new Intent("com.pelnotra.musicana.Paused");
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadCastIntent);

            buildNotifications(PlaybackStateCompat.STATE_PAUSED);
            setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);

        }
    }

    /**
     * Resumes from the saved position when there is one. If nothing was ever paused, it asks
     * playNewAudio to load and start the stored song. While playing, neither branch runs.
     */
    public void resumeMedia() {
        if (mediaPlayer != null && !isPng() && resumePosition != -1) {
            // Seeking before start makes playback continue exactly where pauseMedia left it.
            mediaPlayer.seekTo(resumePosition);
            mediaPlayer.start();

            SetSongTextAndArt(songInfoModelService);

            //Build Notifications to support API and Device
            buildNotifications(PlaybackStateCompat.STATE_PLAYING);
            setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        } else if (!isPng() && resumePosition == -1) {
            // Goes through the local broadcast, so the stored list and index decide what plays.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.pelnotra.musicana.PlayNewAudio"));

        }
    }

    /**
     * Moves one song forward in the stored list and stores the new index. It never wraps. Example:
     * with 3 songs and songPosn 2, the index becomes 3, equal to the size, so nothing is stored
     * and the stored index stays 2. Exceptions such as a null list are swallowed.
     */
    private void incrementPosi() {
        try {
            songPosn++;
            songsServiceList = storageUtil.loadAudio();
            if (songPosn != songsServiceList.size()) {
                songInfoModelService = songsServiceList.get(songPosn);
                storageUtil.storeAudioIndex(songPosn);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Moves one song back and stores the new index when it is 0 or more. Example: from song 0 the
     * index becomes -1, nothing is stored, and skipToPrevious reloads the stored 0 and restarts
     * the first song.
     */
    private void decrementPosi() {
        try {
            songPosn--;
            songsServiceList = storageUtil.loadAudio();

            if (songPosn >= 0) {
                songInfoModelService = songsServiceList.get(songPosn);
                storageUtil.storeAudioIndex(songPosn);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * This does not move the position itself. It restarts playback at whatever index incrementPosi
     * or decrementPosi last stored. An empty list, a stored -1 or a step past the last song leaves
     * the player untouched.
     */
    private void skipToNext() {
        try {
            songsServiceList = storageUtil.loadAudio();
            // pastEnd is computed before songPosn is overwritten, because it must see the
            // in-memory index that incrementPosi left. Example: with 3 songs and songPosn 3,
            // pastEnd is true and the stored index 2 is not replayed.
            boolean pastEnd = songsServiceList != null && songPosn >= songsServiceList.size();
            songPosn = storageUtil.loadAudioIndex();
            // The index being stored here is the same value just loaded from storage.
            if (songsServiceList != null && !songsServiceList.isEmpty() && songPosn != -1 && !pastEnd) {

                storageUtil.storeAudioIndex(songPosn);
                stopMedia();
                //reset mediaPlayer
                mediaPlayer.reset();
                initMediaPlayer();
            }

        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.No_songs_to_play), Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Restarts at the stored index with no past-the-end test, so a previous command at the first
     * song replays that song.
     */
    private void skipToPrevious() {
        try {
            songsServiceList = storageUtil.loadAudio();
            songPosn = storageUtil.loadAudioIndex();
            if (songsServiceList != null && !songsServiceList.isEmpty() && songPosn != -1) {

                storageUtil.storeAudioIndex(songPosn);
                stopMedia();
                //reset mediaPlayer
                mediaPlayer.reset();
                initMediaPlayer();
            }
        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.No_songs_to_play), Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Equalizer Implementations
     */

    private void initEqualizer() {


        // Only one equalizer is created per service. It attaches to the shared player's audio
        // session, and any failure leaves it as it was, possibly null.
        if (equalizer == null) {
            try {
                equalizer = new Equalizer(1001, mediaPlayer.getAudioSessionId());
                // Element 0 of the band range is the minimum level, used below as the offset for
                // stored progress.
                lowerBandLevel = equalizer.getBandLevelRange()[0];
                if (storageUtil.getEqualizerStatus()) {
                    equalizer.setEnabled(true);
                    // Preset spinner 0 applies the single saved band list. Values 1 to the number
                    // of built-in presets pick built-in preset value minus 1. Larger values pick a
                    // saved user list.
                    if (storageUtil.getPresetSpinner() == 0) {
                        // Each saved list holds five progress values separated by commas or
                        // spaces. Each value plus the minimum level is set on bands 0 to 4.
                        // Example with a minimum of -1500: a progress of 1500 gives level 0.
                        String eqPreset = storageUtil.loadEqualizerPresetProgressWhnNoSelect().get(0);

                        //Split the values separated using ","
                        String[] temp = eqPreset.replace(",", " ").trim().split(" ");
                        //set value for on band 1
                        equalizer.setBandLevel((short) 0, (short) (Integer.parseInt(temp[0]) + lowerBandLevel));
                        //set value for on band 2
                        equalizer.setBandLevel((short) 1, (short) (Integer.parseInt(temp[1]) + lowerBandLevel));
                        //set value for on band 3
                        equalizer.setBandLevel((short) 2, (short) (Integer.parseInt(temp[2]) + lowerBandLevel));
                        //set value for on band 4
                        equalizer.setBandLevel((short) 3, (short) (Integer.parseInt(temp[3]) + lowerBandLevel));
                        //set value for on band 5
                        equalizer.setBandLevel((short) 4, (short) (Integer.parseInt(temp[4]) + lowerBandLevel));
                    } else if (storageUtil.getPresetSpinner() > 0 && storageUtil.getPresetSpinner() <= equalizer.getNumberOfPresets())
                        equalizer.usePreset((short) (storageUtil.getPresetSpinner() - 1));
                    else {


                        // Index of the user list after the built-in presets and the custom entry.
                        // Example: with 10 built-in presets, spinner 12 gives 12 - 11 = 1.
                        int eqPos = storageUtil.getPresetSpinner() - (equalizer.getNumberOfPresets() + 1);
                        String eqPreset = storageUtil.loadEqualizerPresetProgressArray().get(eqPos);

                        //Split the values separated using ","
                        String[] temp = eqPreset.replace(",", " ").trim().split(" ");
                        //set value for on band 1
                        equalizer.setBandLevel((short) 0, (short) (Integer.parseInt(temp[0]) + lowerBandLevel));
                        //set value for on band 2
                        equalizer.setBandLevel((short) 1, (short) (Integer.parseInt(temp[1]) + lowerBandLevel));
                        //set value for on band 3
                        equalizer.setBandLevel((short) 2, (short) (Integer.parseInt(temp[2]) + lowerBandLevel));
                        //set value for on band 4
                        equalizer.setBandLevel((short) 3, (short) (Integer.parseInt(temp[3]) + lowerBandLevel));
                        //set value for on band 5
                        equalizer.setBandLevel((short) 4, (short) (Integer.parseInt(temp[4]) + lowerBandLevel));


                    }

                    unbindSystemEqualizer(mediaPlayer.getAudioSessionId());

                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The strength comes from the stored bass progress and is applied through a Settings object
     * parsed from the effect's current properties string. Failures are swallowed, and bassBoost
     * may then stay null.
     */
    private void initBass() {
        try {
            // The bass boost is attached to the same audio session as the equalizer. It is made
            // even while the equalizer is off, so the screen's switch and bar can drive it.
            bassBoost = new BassBoost(1001, mediaPlayer.getAudioSessionId());
            // Parsing the current properties yields a Settings object in the format setProperties
            // expects, so only strength has to change.
            bassSetting = new BassBoost.Settings(bassBoost.getProperties().toString());
            bassBoost.setEnabled(storageUtil.getEqualizerStatus());
            bassSetting.strength = Short.parseShort(String.valueOf(storageUtil.getBassBoostProgress()));
            bassBoost.setProperties(bassSetting);
        } catch (Exception ignored) {
        }
    }

    /**
     * Makes the loudness enhancer on the player's session. Its enabled state and stored gain are
     * set only when the KITKAT check passes.
     */
    private void initAmp() {
        try {
            loudnessEnhancer = new LoudnessEnhancer(mediaPlayer.getAudioSessionId());
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                loudnessEnhancer.setEnabled(storageUtil.getEqualizerStatus());
                loudnessEnhancer.setTargetGain(storageUtil.getLoudnessProgress());
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Reads the shared player directly. Callers use it to choose between pause and resume.
     */
    public boolean isPng() {
        return mediaPlayer.isPlaying();
    }
    //Starting Methods for Activity


    @Override
    public void updateBandLevels(int band, int progress) {
        // Progress is the same zero-based value as the stored presets, shifted by the minimum band
        // level. If no equalizer exists, the exception is swallowed.
        try {
            equalizer.setBandLevel((short) band, (short) (progress + lowerBandLevel));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void setPresets(int presetPos) {
        try {
            // The argument is the built-in preset index itself, with no spinner offset.
            equalizer.usePreset((short) presetPos);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void updateEqualizerStatus(boolean enabled) {
        try {
            // One switch drives all three effects together. If one is null, the exception stops
            // the ones after it, in the order equalizer, bass boost, loudness.
            equalizer.setEnabled(enabled);
            bassBoost.setEnabled(enabled);
            loudnessEnhancer.setEnabled(enabled);
        } catch (Exception ignored) {
        }
    }

    /**
     * The gain goes straight to LoudnessEnhancer.setTargetGain, which takes millibels.
     */
    public void setAmp(int progress) {
        if (loudnessEnhancer != null) {
            try {
                loudnessEnhancer.setTargetGain(progress);
            } catch (Exception ignored) {
            }
        }
    }

    public void setBassProgress(float progress) {
        if (bassBoost != null) {
            try {
                // The float is cast to short, which drops any fraction.
                bassBoost.setStrength((short) progress);

            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Throws if no equalizer has been created, because this method does no null check.
     */
    public short getNumberOfBands() {
        return equalizer.getNumberOfBands();
    }

    public Equalizer getEqualizerInstance() {
        return equalizer;
    }

    //Ending Methods for Activity

    @Override
    public void onShake(int count) {
        // Acts only when the shake-to-shuffle setting is on. The shake count is not used.
        if (storageUtil != null && storageUtil.getShakeToShuffleSwitch())
            shakeToShuffle();
    }

    /**
     * Jumps to a random song in the stored list, but only if a song was chosen before. The random
     * pick can be the current song, which then restarts.
     */
    private void shakeToShuffle() {
        //Load the current song list
        songsServiceList = storageUtil.loadAudio();
        if (songsServiceList != null && !songsServiceList.isEmpty() && songPosn != -1) {

            // nextInt(size) gives an index from 0 to size - 1, so the pick is always inside the
            // list.
            songPosn = new Random().nextInt(songsServiceList.size());
            songInfoModelService = songsServiceList.get(songPosn);
            storageUtil.storeAudioIndex(songPosn);

            stopMedia();
            //reset mediaPlayer
            mediaPlayer.reset();
            initMediaPlayer();
        }
    }

    /**
     * Matches start-command actions from widgets, ignoring case. The caller already checked that
     * the action is not null.
     */
    private void handleWidgetIntents(Intent intent) {

        // Syncing the in-memory index with storage first makes the increment or decrement start
        // from the index that was last saved.
        songPosn = storageUtil.loadAudioIndex();
        if (intent.getAction().equalsIgnoreCase("com.pelnotra.musicana.ACTION_PLAY_NEXT")) {
            incrementPosi();
            skipToNext();
        } else if (intent.getAction().equalsIgnoreCase("com.pelnotra.musicana.ACTION_PLAY_PREVIOUS")) {
            decrementPosi();
            skipToPrevious();
        } else if (intent.getAction().equalsIgnoreCase("com.pelnotra.musicana.ACTION_PLAY_SLIDE_PLAY_PAUSE")) {
            if (isPng()) pauseMedia(); else resumeMedia();
        }
    }

    @Override
    public void onHover(SensorEvent event) {
        if(storageUtil != null && storageUtil.getHoverToPlayNextSwitch())
        {
            // A reading below the sensor's maximum range means something is near, so it advances
            // one song. This happens only when the hover setting is on.
            if(event.values[0] < proximitySensor.getMaximumRange())
            {
                incrementPosi();
                skipToNext();
            }
        }
    }
}
