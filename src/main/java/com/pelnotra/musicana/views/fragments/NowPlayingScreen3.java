/*
 * Drives a now-playing panel that has a collapsed mini-player row and an expanded full player, and
 * cross-fades between them as onPanelSlideUp reports the slide offset. The current queue, queue
 * index, shuffle flag, repeat status and equalizer choice are read from and written to
 * StorageUtil. Playback commands go out in one of two ways: through BaseActivity.playAudio when
 * MediaPlayerService is not running, or otherwise as local broadcasts with com.pelnotra.musicana
 * action strings. ButtonPlay, ButtonPause, Handler and the setPlaySlideImage methods are the
 * public methods that push playback state into the views. onAttach must run before onCreateView so
 * that activity is set, and Handler starts a one-second runnable on mHandler that onDestroy
 * removes.
 */
package com.pelnotra.musicana.views.fragments;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.flaviofaria.kenburnsview.KenBurnsView;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.AlbumsModel;
import com.pelnotra.musicana.models.ArtistsModel;
import com.pelnotra.musicana.models.SongInfoModel;
import com.pelnotra.musicana.utils.SongMenuOptions;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.utils.Utility;
import com.pelnotra.musicana.views.MediaPlayerService;
import com.pelnotra.musicana.views.activity.AlbumsSong;
import com.pelnotra.musicana.views.activity.ArtistSong;
import com.pelnotra.musicana.views.activity.BaseActivity;
import com.pelnotra.musicana.views.activity.MusicanaEqualizer;
import com.pelnotra.musicana.views.activity.QueuePlaylist;
import com.pelnotra.musicana.views.activity.SongLyricsActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;

public class NowPlayingScreen3 extends Fragment {
    private TextView SongNameSlide;
    private TextView ArtistNameSlide;
    public FloatingActionButton PlayPauseImage;
    private CircleImageView collapsed_slide_image;
    public ImageView playSlideImage;
    private ImageView playQueueImage;
    private ImageView nextSong;
    private ImageView previousImage;
    private ImageView repeatSong;
    private KenBurnsView backgroundImage;
    private TextView nowPlaying;
    public ImageView downArrow;
    private ImageView overflow_menu;
    private ImageView shuffleSong;
    private ProgressBar song_progress_bar;
    public ProgressBar songBufferProgress;
    public ProgressBar songBufferProgressBig;
    /**
     * Bound to the Looper of the thread that constructs the fragment, so the progress runnable
     * reposted on it runs on that thread and touches views there.
     */
    private Handler mHandler;
    /**
     * Holds the most recent progress runnable built by Handler; onDestroy removes callbacks only
     * for the one stored here.
     */
    private Runnable runnable;
    /**
     * Duration in milliseconds, read from the MediaPlayer when Handler is called; the runnable
     * divides it by 1000 so the bar maxima are in whole seconds.
     */
    private long currentSongLength;
    /**
     * Path of a Musicana folder under the external storage root, built once per fragment instance.
     */
    private String musicanaRoot = Environment.getExternalStorageDirectory() + File.separator + "Musicana";
    private AppCompatActivity activity;
    private TextView durationTimer;
    private Boolean isPlaying = false;
    private TextView fullSongName;
    private TextView fullArtistName;
    private StorageUtil storageUtil;
    private SeekBar circularSeekBar;
    /**
     * Created in onCreateView, so Handler's runnable relies on onCreateView having run before it
     * animates the progress bar.
     */
    private TimeInterpolator decelerateInterpolator;
    /**
     * Copy of the stored queue as last loaded in onResume; songInfoModel below is the entry at the
     * stored index.
     */
    private ArrayList<SongInfoModel> songInfoModelArrayList = new ArrayList<>();
    private SongInfoModel songInfoModel;
    /**
     * Set to true the first time the progress runnable runs; onResume only calls Handler while
     * this is still false, so resuming does not start a second self-reposting loop.
     */
    private boolean handlerIsRunning = false;

    /**
     * Creating the Handler here ties it to the constructing thread's Looper rather than to the
     * view lifecycle.
     */
    public NowPlayingScreen3() {
        mHandler = new Handler();
    }

    /**
     * Compares the given class name with each entry from getRunningServices and returns false
     * whenever the fragment is detached or has no activity. Since Android 8.0, getRunningServices
     * returns only the caller's own services, and that still includes this app's
     * MediaPlayerService.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        if (isAdded() && activity != null) {
            ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (serviceClass.getName().equals(service.service.getClassName()))
                        return true;
                }
            }
        }
        return false;
    }

    public static NowPlayingScreen3 newInstance() {
        return new NowPlayingScreen3();
    }

    /**
     * Shows pause icons on both buttons and hides both buffering spinners. It also makes both
     * buttons clickable again after a play/pause tap turned that off, so it ends the waiting
     * period a tap starts. Calls made while the fragment is detached do nothing.
     */
    public void ButtonPause() {
        if (activity != null && isAdded()) {
            songBufferProgress.setVisibility(View.GONE);
            songBufferProgressBig.setVisibility(View.GONE);
            playSlideImage.setClickable(true);
            PlayPauseImage.setClickable(true);
            playSlideImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.pause_song));
            PlayPauseImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_action_pause));
        }
    }

    /**
     * Mirror of ButtonPause that shows the play icons instead; a call to either one makes both
     * buttons clickable again after a play/pause request.
     */
    public void ButtonPlay() {
        if (activity != null && isAdded()) {
            songBufferProgress.setVisibility(View.GONE);
            songBufferProgressBig.setVisibility(View.GONE);
            playSlideImage.setClickable(true);
            PlayPauseImage.setClickable(true);
            playSlideImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.play_song));
            PlayPauseImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_action_play_arrow));
        }
    }

    /**
     * Builds a runnable that syncs the circular seek bar, the mini progress bar and the timer to
     * mediaPlayer, and runs it once on the UI thread. From then on the runnable reposts itself on
     * mHandler every second until onDestroy removes it. Each call replaces runnable, so onDestroy
     * only removes the most recently built loop.
     */
    public void Handler(final MediaPlayer mediaPlayer) {
        if (activity != null && isAdded()) {
            currentSongLength = mediaPlayer.getDuration();
            runnable = new Runnable() {
                @Override
                public void run() {
                    // Both maxima are in whole seconds: a 245000 ms song gives a maximum of 245,
                    // so progress values below must use seconds as well.
                    circularSeekBar.setMax((int) currentSongLength / 1000);
                    song_progress_bar.setMax((int) (currentSongLength / 1000));
                    // Integer division floors the position, so 61500 ms becomes 61, which matches
                    // the seconds scale of the maxima.
                    int mPosition = mediaPlayer.getCurrentPosition() / 1000;
                    circularSeekBar.setProgress(mPosition);
                    // Animating over 1000 ms, the same as the repost delay, makes the mini bar
                    // glide from the previous tick to this one instead of jumping; the circular
                    // seek bar is set directly.
                    ObjectAnimator progressAnimator = ObjectAnimator.ofInt(song_progress_bar, "progress", mPosition);
                    progressAnimator.setDuration(1000);
                    progressAnimator.setInterpolator(decelerateInterpolator);
                    progressAnimator.start();
                    // The timer is formatted from the raw millisecond position, not from the
                    // floored seconds value used for the bars.
                    durationTimer.setText(Utility.convertDuration(mediaPlayer.getCurrentPosition()));
                    // Reposting keeps the loop alive; it only stops when removeCallbacks is called
                    // with this exact runnable instance.
                    mHandler.postDelayed(this, 1000);
                    handlerIsRunning = true;
                }
            };
        }
        if (activity != null && isAdded()) {
            // runOnUiThread runs the runnable immediately when called on the main thread, so the
            // first update is instant and later ones come from mHandler.
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * If the host is not an AppCompatActivity, activity stays null, and every handler that checks
     * activity then skips its work.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppCompatActivity) {
            activity = (AppCompatActivity) context;
        }
    }

    /**
     * Inflates the layout and binds the views. The expanded-only controls start hidden and
     * transparent so onPanelSlideUp can fade them in. It then applies the stored shuffle and
     * repeat looks and wires every click and seek listener.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.now_playing_screen_3, container, false);
        // Depends on activity having been set by onAttach, which Android calls before
        // onCreateView.
        storageUtil = new StorageUtil(activity);
        playQueueImage = (ImageView) view.findViewById(R.id.playQueue);
        // The queue button, overflow menu and down arrow start gone and transparent, and the first
        // two also start unclickable; onPanelSlideUp makes them visible and makes the first two
        // clickable only at full expansion.
        playQueueImage.setVisibility(View.GONE);
        playQueueImage.setAlpha(0f);
        playQueueImage.setClickable(false);
        overflow_menu = (ImageView) view.findViewById(R.id.overflow_menu);
        overflow_menu.setVisibility(View.GONE);
        overflow_menu.setAlpha(0f);
        overflow_menu.setClickable(false);
        nowPlaying = (TextView) view.findViewById(R.id.nowPlaying);
        downArrow = (ImageView) view.findViewById(R.id.downArrow);
        downArrow.setVisibility(View.GONE);
        downArrow.setAlpha(0f);
        // INVISIBLE rather than GONE keeps this view's space in the layout while it is hidden.
        nowPlaying.setVisibility(View.INVISIBLE);
        nowPlaying.setAlpha(0f);
        backgroundImage = (KenBurnsView) view.findViewById(R.id.background_image);
        shuffleSong = (ImageView) view.findViewById(R.id.shuffleSong);
        repeatSong = (ImageView) view.findViewById(R.id.repeatSong);
        nextSong = (ImageView) view.findViewById(R.id.nextImage);
        previousImage = (ImageView) view.findViewById(R.id.previousImage);
        durationTimer = (TextView) view.findViewById(R.id.durationTimer);
        circularSeekBar = (SeekBar) view.findViewById(R.id.circularSeekBar);
        // Disabled until its first progress change; onProgressChanged enables it.
        circularSeekBar.setEnabled(false);
        fullSongName = (TextView) view.findViewById(R.id.fullSongName);
        fullSongName.setSelected(true);
        fullArtistName = (TextView) view.findViewById(R.id.fullArtistName);
        fullSongName.setVisibility(View.INVISIBLE);
        fullArtistName.setVisibility(View.INVISIBLE);
        playSlideImage = (ImageView) view.findViewById(R.id.songButton);
        PlayPauseImage = (FloatingActionButton) view.findViewById(R.id.playpauseImage);
        // Draws the floating button above any overlapping siblings in its parent.
        PlayPauseImage.bringToFront();
        SongNameSlide = (TextView) view.findViewById(R.id.SongNameSlide);
        ArtistNameSlide = (TextView) view.findViewById(R.id.ArtistNameSlide);
        collapsed_slide_image = (CircleImageView) view.findViewById(R.id.collapsed_slide_image);
        song_progress_bar = (ProgressBar) view.findViewById(R.id.song_progress_bar);
        songBufferProgress = (ProgressBar) view.findViewById(R.id.songBufferProgress);
        songBufferProgressBig = (ProgressBar) view.findViewById(R.id.songBufferProgressBig);
        // Shuffle on gets a white tint and shuffle off a dimWhite tint; MULTIPLY scales the icon's
        // own colors by the tint, so the dim tint darkens it.
        if (storageUtil.getShuffleStatus()) {
            shuffleSong.setColorFilter(Color.WHITE,
                    PorterDuff.Mode.MULTIPLY);
        } else {
            shuffleSong.setColorFilter(getResources().getColor(R.color.dimWhite),
                    PorterDuff.Mode.MULTIPLY);
        }
        // Repeat status 0 shows the repeat icon dimmed, 1 shows the repeat-one icon in white, and
        // 2 shows the repeat icon in white. Any other value leaves the icon from the layout
        // unchanged. repeatStatusColor uses the same mapping.
        if (storageUtil.getRepeatStatus() == 0) {
            repeatSong.setImageResource(R.drawable.repeat_song);
            repeatSong.setColorFilter(getResources().getColor(R.color.dimWhite),
                    PorterDuff.Mode.MULTIPLY);
        } else if (storageUtil.getRepeatStatus() == 1) {
            repeatSong.setImageResource(R.drawable.ic_action_repeat_1);
            repeatSong.setColorFilter(Color.WHITE,
                    PorterDuff.Mode.MULTIPLY);
        } else if (storageUtil.getRepeatStatus() == 2) {
            repeatSong.setImageResource(R.drawable.repeat_song);
            repeatSong.setColorFilter(Color.WHITE,
                    PorterDuff.Mode.MULTIPLY);
        }
        decelerateInterpolator = new DecelerateInterpolator();
        // When MediaPlayerService is not running, this asks BaseActivity.playAudio to start the
        // stored song at the stored index; otherwise it broadcasts a play/pause toggle. Either way
        // the button becomes unclickable until ButtonPlay or ButtonPause makes it clickable again,
        // so repeated taps are not delivered while a request is pending.
        playSlideImage.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The host is expected to be a BaseActivity; a null activity casts to
                        // null, and the check below then skips everything.
                        BaseActivity baseActivity = (BaseActivity) activity;
                        if (baseActivity != null) {
                            if (!isServiceRunning(MediaPlayerService.class)) {
                                if (playSlideImage.isEnabled()) {
                                    try {
                                        // If the stored index is outside the stored list, this
                                        // throws inside the try; setClickable(false) is then
                                        // skipped and the button stays clickable.
                                        baseActivity.playAudio(storageUtil.loadAudioIndex(),
                                                storageUtil.loadAudio(), storageUtil.loadAudio().
                                                        get(storageUtil.loadAudioIndex()), false);
                                        playSlideImage.setClickable(false);
                                    } catch (Exception e) {
                                    }
                                }
                            } else {
                                if (playSlideImage.isEnabled()) {
                                    Intent intent = new Intent("com.pelnotra.musicana.ACTION_PLAY_SLIDE_PLAY_PAUSE");
                                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                                    playSlideImage.setClickable(false);
                                }
                            }
                        }
                    }
                }
        );
        // Same logic as the small play button, with an extra isAdded check before anything runs.
        PlayPauseImage.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseActivity baseActivity = (BaseActivity) activity;
                        if (baseActivity != null && isAdded()) {
                            if (!isServiceRunning(MediaPlayerService.class)) {
                                if (PlayPauseImage.isEnabled()) {
                                    try {
                                        baseActivity.playAudio(storageUtil.loadAudioIndex(),
                                                storageUtil.loadAudio(), storageUtil.loadAudio().
                                                        get(storageUtil.loadAudioIndex()), false);
                                        PlayPauseImage.setClickable(false);
                                    } catch (Exception e) {
                                    }
                                }
                            } else {
                                if (PlayPauseImage.isEnabled()) {
                                    Intent intent = new Intent("com.pelnotra.musicana.ACTION_PLAY_SLIDE_PLAY_PAUSE");
                                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                                    PlayPauseImage.setClickable(false);
                                }
                            }
                        }
                    }
                }
        );
        // Next and previous only broadcast an action; no queue index or stored state changes in
        // this fragment.
        nextSong.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent("com.pelnotra.musicana.ACTION_PLAY_NEXT");
                        if (activity != null) {
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        }
                    }
                }
        );
        previousImage.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent("com.pelnotra.musicana.ACTION_PLAY_PREVIOUS");
                        if (activity != null) {
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        }
                    }
                }
        );
        shuffleSong.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shuffleStatusColor();
                    }
                }
        );
        repeatSong.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        repeatStatusColor();
                    }
                }
        );
        // Asks for the panel to collapse through a broadcast rather than by changing any panel
        // state here.
        downArrow.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activity != null) {
                            Intent intent = new Intent("com.pelnotra.musicana.ACTION_SLIDE_DOWN");
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        }
                    }
                }
        );
        // Calling overridePendingTransition right after startActivity replaces the default
        // animation with right_in and left_out.
        playQueueImage.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, QueuePlaylist.class);
                        startActivity(intent);
                        if (activity != null) {
                            activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        }
                    }
                }
        );
        // Builds a new PopupMenu on each tap and picks the action by comparing item titles with
        // string resources, so a title must exactly equal its resource string to reach its branch.
        overflow_menu.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popupMenu = new PopupMenu(activity, overflow_menu);
                        MenuInflater inflater = popupMenu.getMenuInflater();
                        inflater.inflate(R.menu.overflow_menu, popupMenu.getMenu());

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The current SongInfoModel is serialized into a bundle under
                                // SongInfoModelObj, and that bundle goes into the intent extras
                                // under SongDetails.
                                if (item.getTitle().equals(getString(R.string.lyrics))) {
                                    Intent intent = new Intent(activity, SongLyricsActivity.class);
                                    Bundle bundle = new Bundle();
                                    BaseActivity baseActivity = (BaseActivity) activity;
                                    if (baseActivity != null) {
                                        try {
                                            bundle.putSerializable("SongInfoModelObj",
                                                    storageUtil.loadAudio().get(
                                                            storageUtil.loadAudioIndex()));
                                            intent.putExtra("SongDetails", bundle);
                                            activity.startActivity(intent);
                                        } catch (Exception e) {
                                        }
                                    }

                                } else if (item.getTitle().equals(getString(R.string.share))) {
                                    // Returns true early so the menu still counts as handled while
                                    // the fragment is detached.
                                    if (activity == null || !isAdded()) {
                                        return true;
                                    }
                                    try {
                                        String path = storageUtil.loadAudio().get(
                                                storageUtil.loadAudioIndex()).getData();
                                        // Songs whose path starts with http are streamed and have
                                        // no local file to share, so only local paths continue.
                                        if (path.startsWith("http")) {
                                            Toast.makeText(activity, getString(R.string.Cannot_share_online_songs), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Uri uri = Uri.parse("");
                                            File file = new File(path);
                                            if (activity != null) {
                                                // FileProvider turns the path into a content URI
                                                // under the provider authority, and
                                                // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app
                                                // read it. getUriForFile throws
                                                // IllegalArgumentException for a file outside the
                                                // provider's configured paths, and the catch below
                                                // absorbs that.
                                                uri = FileProvider.getUriForFile(activity, "com.pelnotra.musicana.provider", file);
                                            }
                                            Intent intent = new Intent(Intent.ACTION_SEND);
                                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                                            intent.setDataAndType(uri, "audio/*");
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            if (activity != null) {
                                                activity.startActivity(Intent.createChooser(intent, "Share audio File"));
                                            }
                                        }
                                    } catch (Exception e) {
                                    }

                                } else if (item.getTitle().equals(getString(R.string.Equalizer_heading))) {
                                    // Equalizer choice 1 opens the in-app MusicanaEqualizer. Any
                                    // other value tries the system audio-effect panel, and
                                    // resolveActivity checks first that some app handles it, so
                                    // startActivityForResult never hits a missing activity;
                                    // without one a toast is shown.
                                    if (storageUtil.getEqualizerChoice() == 1) {
                                        Intent intent = new Intent(activity, MusicanaEqualizer.class);
                                        startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                                        if (activity != null && intent.resolveActivity(activity.getPackageManager()) != null) {
                                            startActivityForResult(intent, 12345);
                                        } else {
                                            Toast.makeText(activity, getString(R.string.No_built_in_equalizer), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } else if (item.getTitle().equals(getString(R.string.add_to_playlist))) {
                                    // The current song is wrapped in a one-item list. Streamed
                                    // songs go to addToPlaylistForOnlineNPS together with
                                    // storageUtil; local songs go to addToPlaylistForNPS with the
                                    // playlists from getPlaylistForNPS.
                                    try {
                                        SongInfoModel songInfoModel = storageUtil.loadAudio().get(
                                                storageUtil.loadAudioIndex());
                                        String path = songInfoModel.getData();
                                        if (path.startsWith("http")) {
                                            ArrayList<SongInfoModel> songInfoModels = new ArrayList<>();
                                            songInfoModels.add(songInfoModel);
                                            SongMenuOptions songMenuOptions = new SongMenuOptions(activity);
                                            songMenuOptions.addToPlaylistForOnlineNPS(songInfoModels,
                                                    storageUtil);
                                        } else {
                                            SongMenuOptions songMenuOptions = new SongMenuOptions(activity);
                                            ArrayList<SongInfoModel> songarray = new ArrayList<>();
                                            songarray.add(songInfoModel);
                                            songMenuOptions.addToPlaylistForNPS(songarray, songMenuOptions.getPlaylistForNPS(), true);
                                        }
                                    } catch (Exception e) {
                                    }
                                } else if (item.getTitle().equals(getString(R.string.go_to_artist))) {
                                    // Looks the artist up by name through BaseActivity; when no
                                    // ArtistsModel comes back, nothing opens. Otherwise its id,
                                    // name, album count and track count are passed to ArtistSong
                                    // as extras.
                                    try {
                                        String artistName = storageUtil.loadAudio().get(
                                                storageUtil.loadAudioIndex()).getArtistName();
                                        ArtistsModel artistsModel = null;
                                        BaseActivity baseActivity = (BaseActivity) activity;
                                        if (baseActivity != null) {
                                            artistsModel = baseActivity
                                                    .getArtistDetails(artistName);
                                        }
                                        if (artistsModel != null) {
                                            Intent intent = new Intent(activity, ArtistSong.class);
                                            intent.putExtra("artist_id", artistsModel.getArtistID());
                                            intent.putExtra("artist_name", artistsModel.getArtistsName());
                                            intent.putExtra("artist_albums", artistsModel.getArtistAlbums());
                                            intent.putExtra("artist_tracks", artistsModel.getArtistTracks());
                                            startActivity(intent);
                                        }
                                    } catch (Exception e) {
                                    }
                                } else if (item.getTitle().equals(getString(R.string.go_to_album))) {
                                    // An IllegalArgumentException from getAlbumDetails shows the
                                    // no-album toast; any other exception, including from loading
                                    // the current song, is absorbed by the outer catch.
                                    try {
                                        String albumName = storageUtil.loadAudio().get(
                                                storageUtil.loadAudioIndex()).getAlbum();
                                        BaseActivity baseActivity = (BaseActivity) activity;
                                        if (baseActivity == null) {
                                            return true;
                                        }
                                        try {
                                            AlbumsModel albumsModel = baseActivity
                                                    .getAlbumDetails(albumName);
                                            if (albumsModel != null) {
                                                Intent intent = new Intent(activity, AlbumsSong.class);
                                                intent.putExtra("album_id", albumsModel.getAlbumId());
                                                intent.putExtra("total_songs", albumsModel.getTotalSongs());
                                                intent.putExtra("artist_name", albumsModel.getArtistname());
                                                intent.putExtra("album_name", albumsModel.getAlbumName());
                                                intent.putExtra("album_art", albumsModel.getAlbumArt());
                                                startActivity(intent);
                                            }
                                        } catch (IllegalArgumentException e) {
                                            Toast.makeText(activity, getString(R.string.No_album_to_go_to), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                // Returning true marks the click as handled, including for titles
                                // that match no branch.
                                return true;
                            }
                        });

                        popupMenu.show();
                    }
                }
        );
        // Only user drags broadcast a seek. Progress set by the runnable also lands here, but with
        // fromUser false. The broadcast value is in seconds, the same scale the runnable uses for
        // the maximum.
        circularSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While the bar is disabled the user cannot drag it, so its first change comes
                // from the runnable's setProgress, and seeking is allowed from then on.
                circularSeekBar.setEnabled(true);
                if (fromUser) {
                    int songProgressVal = circularSeekBar.getProgress();
                    Intent intent = new Intent("com.pelnotra.musicana.ACTION_PLAY_SEEKBAR");
                    intent.putExtra("Progress", songProgressVal);
                    if (activity != null) {
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the self-reposting loop; without this, mHandler would keep running it against
        // views that no longer belong to a live fragment.
        mHandler.removeCallbacks(runnable);
    }

    /**
     * Expects slideOffset between 0 and 1. Collapsed widgets get alpha 1 - slideOffset and
     * expanded ones get alpha slideOffset, so at 0.25 the mini row is 0.75 opaque and the full
     * controls 0.25. Expanded widgets are made visible on every call, even at 0, and this method
     * never hides them again.
     */
    public void onPanelSlideUp(float slideOffset) {
        if (isAdded() && activity != null) {
            SongNameSlide.setAlpha(1f - slideOffset);
            ArtistNameSlide.setAlpha(1f - slideOffset);
            playSlideImage.setAlpha(1f - slideOffset);
            collapsed_slide_image.setAlpha(1f - slideOffset);
            song_progress_bar.setAlpha(1f - slideOffset);
            songBufferProgress.setAlpha(1f - slideOffset);
            fullSongName.setVisibility(View.VISIBLE);
            fullSongName.setAlpha(slideOffset);
            fullArtistName.setVisibility(View.VISIBLE);
            fullArtistName.setAlpha(slideOffset);
            nowPlaying.setVisibility(View.VISIBLE);
            nowPlaying.setAlpha(slideOffset);
            downArrow.setVisibility(View.VISIBLE);
            downArrow.setAlpha(slideOffset);
            overflow_menu.setVisibility(View.VISIBLE);
            overflow_menu.setAlpha(slideOffset);
            overflow_menu.setVisibility(View.VISIBLE);
            overflow_menu.setAlpha(slideOffset);
            playQueueImage.setVisibility(View.VISIBLE);
            playQueueImage.setAlpha(slideOffset);
            // Only an exact 1 makes the overflow menu and queue button clickable, so a partly open
            // panel cannot open them.
            if (slideOffset == 1) {
                overflow_menu.setClickable(true);
                playQueueImage.setClickable(true);
            } else {
                overflow_menu.setClickable(false);
                playQueueImage.setClickable(false);
            }
        }
    }

    /**
     * Reloads the stored queue and index, refreshes the song text and artwork, and sets the icons
     * from MediaPlayerService.bs.isPng() when the service is running. The progress loop starts
     * only when isPng() is true and handlerIsRunning is still false. Any exception, such as an
     * index outside the stored list, leaves the screen unchanged.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (storageUtil.loadAudio() != null) {
                int currentPosition = storageUtil.loadAudioIndex();
                songInfoModelArrayList = storageUtil.loadAudio();
                songInfoModel = songInfoModelArrayList.get(currentPosition);
                setsongText(songInfoModel);
                if (isServiceRunning(MediaPlayerService.class)) {
                    if (!MediaPlayerService.bs.isPng()) {
                        if (isAdded() && activity != null) {
                            playSlideImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.play_song));
                            PlayPauseImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_action_play_arrow));
                        }
                    } else {
                        if (!handlerIsRunning) {
                            // Uses the service's static mediaPlayer directly as the source for
                            // positions and duration.
                            Handler(MediaPlayerService.mediaPlayer);
                        }
                        if (activity != null && isAdded()) {
                            playSlideImage.setImageDrawable(ContextCompat.getDrawable(
                                    activity, R.drawable.pause_song));
                            PlayPauseImage.setImageDrawable(ContextCompat.getDrawable(
                                    activity, R.drawable.ic_action_pause));
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Cycles the stored repeat status from 0 to 1, to 2, and back to 0, with a toast and the icon
     * and tint onCreateView uses for each value. Each branch reads the status again only after the
     * earlier branches fail, so a value outside 0 to 2 changes nothing.
     */
    public void repeatStatusColor() {
        if (storageUtil.getRepeatStatus() == 0) {
            Toast.makeText(activity, "Repeat once", Toast.LENGTH_SHORT).show();
            storageUtil.setRepeatStatus(1);
            repeatSong.setImageResource(R.drawable.ic_action_repeat_1);
            repeatSong.setColorFilter(Color.WHITE,
                    PorterDuff.Mode.MULTIPLY);
        } else if (storageUtil.getRepeatStatus() == 1) {
            Toast.makeText(activity, "Repeat all", Toast.LENGTH_SHORT).show();
            storageUtil.setRepeatStatus(2);
            repeatSong.setImageResource(R.drawable.repeat_song);
            repeatSong.setColorFilter(Color.WHITE,
                    PorterDuff.Mode.MULTIPLY);
        } else if (storageUtil.getRepeatStatus() == 2) {
            Toast.makeText(activity, "Repeat off", Toast.LENGTH_SHORT).show();
            storageUtil.setRepeatStatus(0);
            repeatSong.setImageResource(R.drawable.repeat_song);
            repeatSong.setColorFilter(getResources().getColor(R.color.dimWhite),
                    PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Disabling the small play button also makes its click handler's isEnabled check fail, so taps
     * send nothing until setPlaySlideImagetrue runs.
     */
    public void setPlaySlideImagefalse() {
        if (isAdded() && activity != null) {
            playSlideImage.setEnabled(false);
        }
    }

    public void setPlaySlideImagetrue() {
        if (isAdded() && activity != null) {
            playSlideImage.setEnabled(true);
        }
    }

    /**
     * Turns shuffle off in storage and dims the icon without the toast or broadcast that
     * shuffleStatusColor sends. It requires onCreateView to have run, since it uses shuffleSong
     * and getResources with no attachment check.
     */
    public void setShuffle() {
        storageUtil.setShuffleStatus(false);
        shuffleSong.setColorFilter(getResources().getColor(R.color.dimWhite), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Turns shuffle on but leaves the repeat status as it is, unlike shuffleStatusColor, which
     * resets repeat to 0.
     */
    public void setShuffleOn() {
        storageUtil.setShuffleStatus(true);
        shuffleSong.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Loads the song's album artwork as a Bitmap through submit(), so no view target is involved
     * and the listener does all the display work. On success it sets the round thumbnail,
     * cross-fades the background and tints the controls from the vibrant Palette swatch. On
     * failure it shows the placeholder and tints the controls white. Both paths then set the title
     * texts.
     */
    public void setsongText(SongInfoModel songInfoModel) {
        if (activity != null && isAdded()) {
            Glide.with(activity)
                    .asBitmap()
                    .load(songInfoModel.getAlbumIDArtwork())
                    .transition(BitmapTransitionOptions.withCrossFade(1000))
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            if (isAdded() && activity != null) {
                                Glide.with(activity)
                                        .load(R.drawable.placeholder)
                                        .into(new SimpleTarget<Drawable>() {
                                            @Override
                                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable>
                                                    transition) {
                                                backgroundImage.setImageDrawable(resource);
                                                collapsed_slide_image.setImageDrawable(resource);
                                            }
                                        });
                                PlayPauseImage.setColorFilter(Color.WHITE,
                                        PorterDuff.Mode.MULTIPLY);
                                circularSeekBar.getProgressDrawable().setColorFilter(Color.WHITE,
                                        PorterDuff.Mode.MULTIPLY);
                                circularSeekBar.getThumb().setColorFilter(Color.WHITE,
                                        PorterDuff.Mode.SRC_ATOP);
                            }
                            // The titles are set even when the image fails, so the text always
                            // follows the current song.
                            SongNameSlide.setText(songInfoModel.getSongName());
                            ArtistNameSlide.setText(songInfoModel.getArtistName());
                            fullSongName.setText(songInfoModel.getSongName());

                            // For streamed songs, whose path starts with http, the expanded artist
                            // line is blanked, while the collapsed row still shows the artist
                            // name.
                            if (songInfoModel.getData().startsWith("http")) {
                                fullArtistName.setText("");
                            } else {
                                fullArtistName.setText(songInfoModel.getArtistName());
                            }
                            // Returning false lets Glide go on and notify the request's own target
                            // as usual.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            collapsed_slide_image.setImageBitmap(resource);
                            // The decoded bitmap goes through Glide a second time only so the
                            // background gets a 500 ms cross-fade.
                            Glide.with(activity).load(resource).transition(DrawableTransitionOptions.withCrossFade(500)).into(backgroundImage);

                            // Palette generates in the background and calls back later, and
                            // without a vibrant swatch the controls fall back to white. The thumb
                            // uses SRC_ATOP, which paints it a flat swatch color, while MULTIPLY
                            // on the button and the progress drawable blends the swatch with their
                            // own colors.
                            Palette.from(resource).generate(new Palette.PaletteAsyncListener() {
                                @Override
                                public void onGenerated(@NonNull Palette palette) {
                                    Palette.Swatch swatch = palette.getVibrantSwatch();
                                    if (swatch == null) {
                                        PlayPauseImage.setColorFilter(Color.WHITE,
                                                PorterDuff.Mode.MULTIPLY);
                                        circularSeekBar.getProgressDrawable().setColorFilter(Color.WHITE,
                                                PorterDuff.Mode.MULTIPLY);
                                        circularSeekBar.getThumb().setColorFilter(Color.WHITE,
                                                PorterDuff.Mode.SRC_ATOP);
                                    } else {
                                        PlayPauseImage.setColorFilter(swatch.getRgb(),
                                                PorterDuff.Mode.MULTIPLY);
                                        circularSeekBar.getProgressDrawable().setColorFilter(swatch.getRgb(),
                                                PorterDuff.Mode.MULTIPLY);
                                        circularSeekBar.getThumb().setColorFilter(swatch.getRgb(),
                                                PorterDuff.Mode.SRC_ATOP);
                                    }
                                }
                            });
                            SongNameSlide.setText(songInfoModel.getSongName());
                            ArtistNameSlide.setText(songInfoModel.getArtistName());
                            fullSongName.setText(songInfoModel.getSongName());

                            if (songInfoModel.getData().startsWith("http")) {
                                fullArtistName.setText("");
                            } else {
                                fullArtistName.setText(songInfoModel.getArtistName());
                            }
                            return false;
                        }
                    }).submit();
        }
    }

    /**
     * Flips the stored shuffle flag, retints the icon and broadcasts ACTION_PLAY_SHUFFLE_ALL with
     * ShuffleStatus set to on or off. Because activity is passed to LocalBroadcastManager
     * unchecked, this needs the fragment to be attached.
     */
    public void shuffleStatusColor() {
        if (storageUtil.getShuffleStatus()) {
            Toast.makeText(activity, "Shuffle off", Toast.LENGTH_SHORT).show();
            storageUtil.setShuffleStatus(false);
            shuffleSong.setColorFilter(getResources().getColor(R.color.dimWhite),
                    PorterDuff.Mode.MULTIPLY);
            Intent intent = new Intent("com.pelnotra.musicana.ACTION_PLAY_SHUFFLE_ALL");
            intent.putExtra("ShuffleStatus", "off");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        } else {
            Toast.makeText(activity, "Shuffle on", Toast.LENGTH_SHORT).show();
            storageUtil.setShuffleStatus(true);
            // Turning shuffle on also resets repeat to 0 and dims its icon, so the next
            // repeatStatusColor tap moves repeat to status 1.
            storageUtil.setRepeatStatus(0);
            shuffleSong.setColorFilter(Color.WHITE,
                    PorterDuff.Mode.MULTIPLY);
            repeatSong.setImageResource(R.drawable.repeat_song);
            repeatSong.setColorFilter(getResources().getColor(R.color.dimWhite),
                    PorterDuff.Mode.MULTIPLY);
            Intent intent = new Intent("com.pelnotra.musicana.ACTION_PLAY_SHUFFLE_ALL");
            intent.putExtra("ShuffleStatus", "on");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }
}
