/*
 * Drives a now-playing panel with two faces: a collapsed bar with title, artist, small artwork and
 * a linear progress bar, and an expanded view with blurred background, circular artwork, a seek
 * bar and transport, shuffle, repeat, queue and overflow controls. User actions reach playback as
 * local broadcasts, or through BaseActivity.playAudio when MediaPlayerService is not running.
 * Public methods such as ButtonPlay, ButtonPause, Handler, onPanelSlideUp and setsongText let
 * other code push playback state back into the views. The queue, its index and the shuffle, repeat
 * and equalizer choices are read from and written to StorageUtil, so they persist across screens.
 * Most view-touching methods need onCreateView to have run first, and onResume reloads the stored
 * song and restarts the once-a-second progress loop.
 */
package com.pelnotra.musicana.views.fragments;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.app.Activity;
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
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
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

import jp.wasabeef.glide.transformations.BlurTransformation;

/**
 * Fragment holding both the collapsed and the expanded now-playing layout; onPanelSlideUp fades
 * between them instead of swapping views.
 */
public class NowPlayingScreen4 extends Fragment {

    /**
     * Large play/pause button of the expanded layout; it is public, and its click lock is released
     * only by ButtonPlay or ButtonPause.
     */
    public FloatingActionButton PlayPauseImage;
    /**
     * playSlideImage is the collapsed bar's play/pause button; backgroundImage receives a blurred
     * copy of the artwork.
     */
    public ImageView playSlideImage, backgroundImage;
    /**
     * Buffering spinners for the collapsed and expanded layouts; ButtonPlay and ButtonPause hide
     * both.
     */
    public ProgressBar songBufferProgress, songBufferProgressBig;
    private ProgressBar song_progress_bar;
    /**
     * Set in onAttach only when the host is an AppCompatActivity; Glide loads, toasts and
     * broadcasts go through it, and setsongText does nothing while it is null.
     */
    private AppCompatActivity activity;
    private String musicanaRoot = Environment.getExternalStorageDirectory()
            + File.separator + "Musicana";
    /**
     * Blur transformation built in onCreateView and applied only to the background artwork load.
     */
    private RequestOptions requestOptions;
    private CircleImageView collapsed_slide_image;
    private TextView SongNameSlide, ArtistNameSlide, fullSongName, fullArtistName, nowPlaying, durationTimer, maxDuration;
    private Boolean isPlaying = false;
    private ArrayList<SongInfoModel> songInfoModelArrayList = new ArrayList<>();
    /**
     * Controls that exist only in the expanded layout, except playQueueImage, overflow_menu and
     * downArrow, which start hidden and are revealed by onPanelSlideUp.
     */
    private ImageView nextSong, previousImage, circleImage, shuffleSong, repeatSong, overflow_menu, downArrow, playQueueImage;
    private SongInfoModel songInfoModel;
    private StorageUtil storageUtil;
    /**
     * Circular seek bar whose max and progress are in whole seconds, matching the Progress extra
     * sent in ACTION_PLAY_SEEKBAR.
     */
    private SeekBar circularSeekBar;
    private TimeInterpolator decelerateInterpolator;
    /**
     * Duration of the current track in milliseconds, captured when Handler is called.
     */
    private long currentSongLength;
    /**
     * Set once the progress runnable has run; onResume checks it so it does not start a second
     * update loop.
     */
    private boolean handlerIsRunning = false;
    /**
     * No-argument Handler, so it posts to the looper of the thread that constructs the fragment;
     * the progress runnable reschedules itself on it.
     */
    private Handler mHandler = new Handler();
    /**
     * Last progress runnable built by Handler; onDestroy removes its pending posts.
     */
    private Runnable runnable;

    /**
     * Scans the running services for one whose class name matches serviceClass, and returns false
     * when the fragment is detached. On newer Android versions getRunningServices only reports the
     * caller's own services, which is enough for a service in this app.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        if (isAdded() && getActivity() != null) {
            ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Factory with no arguments; all state comes from StorageUtil and from calls made after
     * creation.
     */
    public static NowPlayingScreen4 newInstance() {

        return new NowPlayingScreen4();
    }

    /**
     * Shows pause icons on both play buttons, meaning playback is active. It hides both buffer
     * spinners and makes both buttons clickable again after a click locked them.
     */
    public void ButtonPause() {
        if (getActivity() != null && isAdded()) {
            songBufferProgress.setVisibility(View.GONE);
            songBufferProgressBig.setVisibility(View.GONE);
            playSlideImage.setClickable(true);
            PlayPauseImage.setClickable(true);
            playSlideImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.pause_song));
            PlayPauseImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_pause));
        }
    }

    /**
     * Mirror of ButtonPause: shows play icons, hides the spinners and releases the click lock on
     * both play buttons.
     */
    public void ButtonPlay() {
        if (getActivity() != null && isAdded()) {
            songBufferProgress.setVisibility(View.GONE);
            songBufferProgressBig.setVisibility(View.GONE);
            playSlideImage.setClickable(true);
            PlayPauseImage.setClickable(true);
            playSlideImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.play_song));
            PlayPauseImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_play_arrow));
        }
    }

    /**
     * Starts the progress loop for mediaPlayer. The first tick runs on the UI thread, and each
     * tick reposts itself through mHandler one second later, so the loop continues until its posts
     * are removed.
     */
    public void Handler(final MediaPlayer mediaPlayer) {
        if (getActivity() != null && isAdded()) {
            // getDuration is in milliseconds; the seek bar and progress bar below work in seconds,
            // for example 245000 ms gives a max of 245.
            currentSongLength = mediaPlayer.getDuration();
            maxDuration.setText(Utility.convertDuration(currentSongLength));
            runnable = new Runnable() {
                public void run() {
                    circularSeekBar.setMax((int) currentSongLength / 1000);
                    // Integer division truncates, so a position of 61500 ms shows as progress 61.
                    int mCurrentPosition = mediaPlayer.getCurrentPosition() / 1000;
                    song_progress_bar.setMax((int) (currentSongLength / 1000));
                    circularSeekBar.setProgress(mCurrentPosition);
                    // The linear bar is animated to the new second over 3000 ms with a
                    // decelerating curve, so each tick, posted every 1000 ms, starts a new
                    // animation before the previous one has finished.
                    ObjectAnimator animation = ObjectAnimator.ofInt(song_progress_bar, "progress",
                            mCurrentPosition);
                    animation.setDuration(3000);
                    animation.setInterpolator(decelerateInterpolator);
                    animation.start();
                    durationTimer.setText(Utility.convertDuration(mediaPlayer.getCurrentPosition()));
                    // Reposting from inside run is what keeps the loop alive; handlerIsRunning is
                    // set only after the first tick has actually run.
                    mHandler.postDelayed(this, 1000);
                    handlerIsRunning = true;
                }
            };
            // runOnUiThread runs the first tick immediately when Handler is already called on the
            // UI thread; otherwise it posts it there.
            if (getActivity() != null && isAdded())
                getActivity().runOnUiThread(runnable);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only AppCompatActivity hosts are kept; with any other host activity stays null and
        // artwork loading in setsongText is skipped.
        if (context instanceof AppCompatActivity) {
            activity = (AppCompatActivity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the combined layout, finds every view and wires all listeners; the public
        // update methods rely on these fields being set here.
        View view = inflater.inflate(R.layout.now_playing_screen_4, container, false);
        storageUtil = new StorageUtil(getContext());
        playQueueImage = view.findViewById(R.id.playQueue);
        // Expanded-only controls start gone, fully transparent and unclickable, so they cannot be
        // tapped while the panel is collapsed; onPanelSlideUp brings them back.
        playQueueImage.setVisibility(View.GONE);
        playQueueImage.setAlpha(0.0f);
        playQueueImage.setClickable(false);
        overflow_menu = view.findViewById(R.id.overflow_menu);
        overflow_menu.setVisibility(View.GONE);
        overflow_menu.setAlpha(0.0f);
        overflow_menu.setClickable(false);
        nowPlaying = view.findViewById(R.id.nowPlaying);
        downArrow = view.findViewById(R.id.downArrow);
        downArrow.setVisibility(View.GONE);
        downArrow.setAlpha(0.0f);
        nowPlaying.setVisibility(View.INVISIBLE);
        nowPlaying.setAlpha(0.0f);
        backgroundImage = view.findViewById(R.id.background_image);
        shuffleSong = view.findViewById(R.id.shuffleSong);
        repeatSong = view.findViewById(R.id.repeatSong);
        nextSong = view.findViewById(R.id.nextImage);
        previousImage = view.findViewById(R.id.previousImage);
        durationTimer = view.findViewById(R.id.durationTimer);
        maxDuration = view.findViewById(R.id.maxDuration);
        circleImage = view.findViewById(R.id.circularImage);
        circleImage.setAlpha(0.0f);
        circularSeekBar = view.findViewById(R.id.circularSeekBar);
        // The seek bar starts disabled and is enabled by its own onProgressChanged on the first
        // progress change.
        circularSeekBar.setEnabled(false);
        fullSongName = view.findViewById(R.id.fullSongName);
        // Selecting the title lets a marquee-style TextView scroll a long song name.
        fullSongName.setSelected(true);
        fullArtistName = view.findViewById(R.id.fullArtistName);
        fullSongName.setVisibility(View.INVISIBLE);
        fullArtistName.setVisibility(View.INVISIBLE);
        playSlideImage = view.findViewById(R.id.songButton);
        PlayPauseImage = view.findViewById(R.id.playpauseImage);
        // Keeps the floating play button drawn above the circular artwork and seek bar it
        // overlaps.
        PlayPauseImage.bringToFront();
        SongNameSlide = view.findViewById(R.id.SongNameSlide);
        ArtistNameSlide = view.findViewById(R.id.ArtistNameSlide);
        collapsed_slide_image = view.findViewById(R.id.collapsed_slide_image);
        song_progress_bar = view.findViewById(R.id.song_progress_bar);
        songBufferProgress = view.findViewById(R.id.songBufferProgress);
        songBufferProgressBig = view.findViewById(R.id.songBufferProgressBig);

        // Shuffle on is shown by a white tint and off by the dimWhite tint; the same colours are
        // used by shuffleStatusColor, setShuffle and setShuffleOn.
        if (storageUtil.getShuffleStatus()) {
            shuffleSong.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        } else {
            shuffleSong.setColorFilter(getResources().getColor(R.color.dimWhite), PorterDuff.Mode.MULTIPLY);
        }

        // Repeat status is 0, 1 or 2: 0 shows the plain icon dimmed, 1 the repeat-one icon in
        // white, 2 the plain icon in white. Any other stored value leaves the layout's default
        // icon and tint.
        if (storageUtil.getRepeatStatus() == 0) {
            repeatSong.setImageResource(R.drawable.repeat_song);
            repeatSong.setColorFilter(getResources().getColor(R.color.dimWhite), PorterDuff.Mode.MULTIPLY);
        } else if (storageUtil.getRepeatStatus() == 1) {
            repeatSong.setImageResource(R.drawable.ic_action_repeat_1);
            repeatSong.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        } else if (storageUtil.getRepeatStatus() == 2) {
            repeatSong.setImageResource(R.drawable.repeat_song);
            repeatSong.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
        // Blur radius for the background artwork; larger values give a softer background.
        int blurValue = 70;
        requestOptions = new RequestOptions().transform(new BlurTransformation(blurValue));

        // Created here because the progress runnable in Handler reads it on every tick.
        decelerateInterpolator = new DecelerateInterpolator();
        playSlideImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // With the service up, the toggle is a broadcast, and the button is locked
                    // until ButtonPlay or ButtonPause reports the new state, so repeated taps
                    // cannot queue several toggles.
                    if (isServiceRunning(MediaPlayerService.class)) {
                        // isEnabled is driven by setPlaySlideImagefalse and setPlaySlideImagetrue,
                        // which is separate from the clickable lock used here.
                        if (playSlideImage.isEnabled()) {
                            //Service is running: ask it to toggle play/pause
                            Intent broadcastIntent = new Intent("com.pelnotra.musicana.ACTION_PLAY_SLIDE_PLAY_PAUSE");
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
                            playSlideImage.setClickable(false);
                        }
                    } else {
                        //Starts playing the song if the service is not running
                        if (playSlideImage.isEnabled()) {
                            // Without the service, playback starts from the stored queue at the
                            // stored index with a final argument of false. Any exception from
                            // reading the queue, indexing it or casting the host to BaseActivity
                            // is caught, and the lock is then skipped so the button stays usable.
                            try {
                                ((BaseActivity) getActivity()).playAudio(
                                        storageUtil.loadAudioIndex(),
                                        storageUtil.loadAudio(),
                                        storageUtil.loadAudio().get(storageUtil.loadAudioIndex()),
                                        false
                                );
                                playSlideImage.setClickable(false);
                            } catch (Exception ignore) {

                            }
                        }
                    }
                }
            }
        });


        // Same logic as the collapsed play button, applied to the large expanded button, which has
        // its own click lock.
        PlayPauseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null && isAdded()) {
                    if (isServiceRunning(MediaPlayerService.class)) {
                        if (PlayPauseImage.isEnabled()) {
                            //Service is running: ask it to toggle play/pause
                            Intent broadcastIntent = new Intent("com.pelnotra.musicana.ACTION_PLAY_SLIDE_PLAY_PAUSE");
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
                            PlayPauseImage.setClickable(false);
                        }
                    } else {
                        //Starts playing the song if the service is not running
                        if (PlayPauseImage.isEnabled()) {
                            try {
                                ((BaseActivity) getActivity()).playAudio(
                                        storageUtil.loadAudioIndex(),
                                        storageUtil.loadAudio(),
                                        storageUtil.loadAudio().get(storageUtil.loadAudioIndex()),
                                        false
                                );
                                PlayPauseImage.setClickable(false);
                            } catch (Exception ignore) {

                            }
                        }
                    }
                }
            }
        });

        // Next and previous only broadcast; the views are updated later through the public
        // methods, not here.
        nextSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent broadcastIntent = new Intent("com.pelnotra.musicana.ACTION_PLAY_NEXT");
                if (getActivity() != null) {
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
                }
            }
        });

        previousImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent broadcastIntent = new Intent("com.pelnotra.musicana.ACTION_PLAY_PREVIOUS");
                if (getActivity() != null) {
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
                }
            }
        });

        // Toggles and persists shuffle, recolours the icon and broadcasts the new state.
        shuffleSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shuffleStatusColor();
            }
        });

        // Cycles the stored repeat status and its icon; no broadcast is sent for repeat.
        repeatSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeatStatusColor();
            }
        });

        // Menu items are matched by title text, compared against string resources.
        overflow_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on each tap and anchored to the overflow icon.
                PopupMenu popup = new PopupMenu(getContext(), overflow_menu);
                popup.getMenuInflater()
                        .inflate(R.menu.overflow_menu, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The lyrics screen receives the current song object, serialized inside a
                        // bundle under SongDetails.
                        if (item.getTitle().equals(getString(R.string.lyrics))) {
                            Intent intent = new Intent(getContext(), SongLyricsActivity.class);
                            Bundle bundle = new Bundle();
                            if (getActivity() != null) {
                                try {
                                    bundle.putSerializable("SongInfoModelObj",
                                            storageUtil.loadAudio().get(storageUtil.loadAudioIndex()));
                                    intent.putExtra("SongDetails", bundle);
                                    getActivity().startActivity(intent);
                                } catch (Exception e) {

                                }
                            }
                        } else if (item.getTitle().equals(getString(R.string.share))) {
                            //Share the current song
                            if (getActivity() != null && isAdded()) {
                                try {
                                    // Songs whose data starts with http are treated as online and
                                    // cannot be shared; local paths are shared as files.
                                    if (!storageUtil.loadAudio().get(storageUtil.loadAudioIndex()).getData().startsWith("http")) {
                                        Uri audioFileUri = Uri.parse("");
                                        File mAudioFile = new File(storageUtil.loadAudio().get(storageUtil.loadAudioIndex()).getData());
                                        if (getContext() != null) {
                                            // FileProvider turns the local path into a content URI
                                            // under the app's provider authority; getUriForFile
                                            // throws for files outside its configured paths, and
                                            // that is caught below.
                                            audioFileUri = FileProvider.getUriForFile(
                                                    getContext(),
                                                    "com.pelnotra.musicana.provider", mAudioFile);
                                        }
                                        Intent shareSongIntent = new Intent(Intent.ACTION_SEND);
                                        shareSongIntent.putExtra(Intent.EXTRA_STREAM, audioFileUri);
                                        shareSongIntent.setDataAndType(audioFileUri, "audio/*");
                                        // The read grant lets the receiving app open the content
                                        // URI without storage permission of its own.
                                        shareSongIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        if (getActivity() != null) {
                                            getActivity().startActivity(Intent.createChooser(shareSongIntent, "Share audio File"));
                                        }
                                    } else {
                                        // It is an online song
                                        Toast.makeText(getContext(),
                                                getString(R.string.Cannot_share_online_songs), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {

                                }
                            }
                        } else if (item.getTitle().equals(getString(R.string.Equalizer_heading))) {
                            // Equalizer choice 1 opens the in-app equalizer; any other value tries
                            // the system audio effect panel.
                            if (storageUtil.getEqualizerChoice() == 1) {
                                Intent intent = new Intent(getActivity(), MusicanaEqualizer.class);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                                // resolveActivity guards the launch, so a device with no audio
                                // effect panel gets a toast instead of an
                                // ActivityNotFoundException.
                                if (getActivity() != null && intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                    startActivityForResult(intent, 12345);
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.No_built_in_equalizer), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else if (item.getTitle().equals(getString(R.string.add_to_playlist))) {
                            try {
                                SongInfoModel songItem = storageUtil.loadAudio().get(storageUtil.loadAudioIndex());
                                // Local songs go through the playlist picker for the queue entry.
                                // Online songs take the online path with the same entry.
                                if (!songItem.getData().startsWith("http")) {
                                    // Local Song
                                    SongMenuOptions songMenuOptions = new SongMenuOptions(getContext());
                                    // Wrapped in a one-item list because the playlist helpers take
                                    // lists.
                                    ArrayList<SongInfoModel> songInfoModels = new ArrayList<SongInfoModel>();
                                    songInfoModels.add(songItem);
                                    songMenuOptions.addToPlaylistForNPS(songInfoModels, songMenuOptions.getPlaylistForNPS(), true);
                                } else {
                                    //Online Song
                                    {
                                        ArrayList<SongInfoModel> songInfoModelArrayList = new ArrayList<SongInfoModel>();
                                        songInfoModelArrayList.add(songItem);
                                        SongMenuOptions songMenuOptions = new SongMenuOptions(getContext());
                                        songMenuOptions.addToPlaylistForOnlineNPS(songInfoModelArrayList, storageUtil);
                                    }
                                }
                            } catch (Exception e) {
                            }

                        } else if (item.getTitle().equals(getString(R.string.go_to_artist))) {
                            try {
                                // The artist is looked up by name through BaseActivity; a null
                                // result does nothing.
                                SongInfoModel songItem = storageUtil.loadAudio().get(storageUtil.loadAudioIndex());
                                String artistsName = songItem.getArtistName();
                                ArtistsModel artistsModel = null;
                                if (getActivity() != null) {
                                    artistsModel = ((BaseActivity) getActivity()).getArtistDetails(artistsName);
                                }
                                if (artistsModel != null) {
                                    // The artist screen receives the id, name and album and track
                                    // counts as extras.
                                    Intent intent = new Intent(getContext(), ArtistSong.class);
                                    intent.putExtra("artist_id", artistsModel.getArtistID());
                                    intent.putExtra("artist_name", artistsModel.getArtistsName());
                                    intent.putExtra("artist_albums", artistsModel.getArtistAlbums());
                                    intent.putExtra("artist_tracks", artistsModel.getArtistTracks());
                                    startActivity(intent);
                                }
                            } catch (Exception e) {

                            }
                        } else if (item.getTitle().equals(getString(R.string.go_to_album))) {
                            try {
                                // The album is looked up by name; an IllegalArgumentException from
                                // the lookup produces a no-album toast, while any other exception
                                // is ignored by the outer catch.
                                SongInfoModel songItem = storageUtil.loadAudio().get(storageUtil.loadAudioIndex());
                                String albumName = songItem.getAlbum();
                                AlbumsModel albumsModel;
                                if (getActivity() != null) {
                                    try {
                                        albumsModel = ((BaseActivity) getActivity()).getAlbumDetails(albumName);
                                        if (albumsModel != null) {
                                            Intent intent = new Intent(getContext(), AlbumsSong.class);
                                            intent.putExtra("album_id", albumsModel.getAlbumId());
                                            intent.putExtra("total_songs", albumsModel.getTotalSongs());
                                            intent.putExtra("artist_name", albumsModel.getArtistname());
                                            intent.putExtra("album_name", albumsModel.getAlbumName());
                                            intent.putExtra("album_art", albumsModel.getAlbumArt());
                                            startActivity(intent);
                                        }
                                    } catch (IllegalArgumentException e) {
                                        Toast.makeText(getContext(), getString(R.string.No_album_to_go_to), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (Exception e) {

                            }
                        }
                        // Returning true marks every item click as handled, including titles that
                        // match no branch.
                        return true;
                    }
                });
                popup.show();
            }
        });

        downArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // Collapsing is requested by broadcast, so the panel itself is not closed
                    // here.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.pelnotra.musicana.ACTION_SLIDE_DOWN"));
                }
            }
        });

        playQueueImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), QueuePlaylist.class);
                // The slide-in transition has to be set right after startActivity to apply to this
                // launch.
                startActivity(intent);
                if (getActivity() != null) {
                    getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
            }
        });

        circularSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // Any progress change, including those set by the update loop, enables the seek
                // bar, so it becomes draggable once playback progress first arrives.
                circularSeekBar.setEnabled(true);
                // Only user drags are sent, so the loop's own setProgress calls do not cause
                // seeks; the value is in seconds.
                if (fromUser && getActivity() != null && isAdded()) {
                    int progress = circularSeekBar.getProgress();
                    Intent broadcastIntent = new Intent("com.pelnotra.musicana.ACTION_PLAY_SEEKBAR");
                    broadcastIntent.putExtra("Progress", progress);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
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
        // Removes pending posts of the runnable last built by Handler so its ticks stop touching
        // this fragment's views.
        mHandler.removeCallbacks(runnable);
    }

    /**
     * Crossfades the two layouts by slideOffset, from 0 collapsed to 1 expanded: at 0.25 the
     * collapsed views get alpha 0.75 and the expanded ones 0.25. The null check returns early when
     * it is called before onCreateView.
     */
    public void onPanelSlideUp(float slideOffset) {
        if (SongNameSlide == null) {
            return;
        }
        if (isAdded() && getActivity() != null) {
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
            circleImage.setAlpha(slideOffset);

            playQueueImage.setVisibility(View.VISIBLE);
            playQueueImage.setAlpha(slideOffset);

            // Overflow and queue become clickable only at exactly 1.0, so a partly open panel
            // cannot open menus or the queue.
            if (slideOffset == 1.0f) {
                overflow_menu.setClickable(true);
                playQueueImage.setClickable(true);
            } else {
                overflow_menu.setClickable(false);
                playQueueImage.setClickable(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Reloads the stored queue and index, shows that song, then syncs icons and the
            // progress loop with the service; any exception, such as an index past the end, is
            // ignored.
            if (storageUtil.loadAudio() != null) {
                int index = storageUtil.loadAudioIndex();
                songInfoModelArrayList = storageUtil.loadAudio();
                songInfoModel = songInfoModelArrayList.get(index);
                setsongText(songInfoModel);

                if (isServiceRunning(MediaPlayerService.class)) {
                    // When MediaPlayerService.bs.isPng() is false, only play icons are set and no
                    // progress loop is started.
                    if (!MediaPlayerService.bs.isPng()) {
                        if (isAdded() && getActivity() != null) {
                            playSlideImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.play_song));
                            PlayPauseImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_play_arrow));
                        }
                    } else {
                        // Guarded so returning to the screen does not start a second
                        // self-reposting loop.
                        if (!handlerIsRunning) {
                            Handler(MediaPlayerService.mediaPlayer);
                        }
                        if (getActivity() != null && isAdded()) {
                            playSlideImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.pause_song));
                            PlayPauseImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_pause));
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Cycles repeat status 0 to 1 to 2 and back to 0, saving each step and matching the icons set
     * in onCreateView: 0 then a tap gives status 1 with the repeat-one icon in white.
     */
    public void repeatStatusColor() {
        if (storageUtil.getRepeatStatus() == 0) {
            Toast.makeText(activity, "Repeat once", Toast.LENGTH_SHORT).show();
            storageUtil.setRepeatStatus(1);
            repeatSong.setImageResource(R.drawable.ic_action_repeat_1);
            repeatSong.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        } else if (storageUtil.getRepeatStatus() == 1) {
            Toast.makeText(activity, "Repeat all", Toast.LENGTH_SHORT).show();
            storageUtil.setRepeatStatus(2);
            repeatSong.setImageResource(R.drawable.repeat_song);
            repeatSong.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        } else if (storageUtil.getRepeatStatus() == 2) {
            Toast.makeText(activity, "Repeat off", Toast.LENGTH_SHORT).show();
            storageUtil.setRepeatStatus(0);
            repeatSong.setImageResource(R.drawable.repeat_song);
            repeatSong.setColorFilter(getResources().getColor(R.color.dimWhite), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Disables the collapsed play button; its click listener checks isEnabled and does nothing
     * while it is false.
     */
    public void setPlaySlideImagefalse() {
        if (playSlideImage != null && isAdded() && getActivity() != null) {
            playSlideImage.setEnabled(false);
        }
    }

    public void setPlaySlideImagetrue() {
        if (playSlideImage != null && isAdded() && getActivity() != null) {
            playSlideImage.setEnabled(true);
        }
    }

    /**
     * Turns shuffle off in storage and dims the icon without broadcasting, unlike
     * shuffleStatusColor.
     */
    public void setShuffle() {
        storageUtil.setShuffleStatus(false);
        shuffleSong.setColorFilter(getResources().getColor(R.color.dimWhite), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Turns shuffle on in storage and whitens the icon without broadcasting or touching repeat.
     */
    public void setShuffleOn() {
        storageUtil.setShuffleStatus(true);
        shuffleSong.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Loads the song's artwork as a bitmap with Glide, and the listener does all view updates,
     * returning true so Glide does not deliver to a target of its own. Titles are therefore set
     * only after the load succeeds or fails.
     */
    public void setsongText(final SongInfoModel songInfoModel) {
        if (songInfoModel != null) {
            if (activity != null) {
                Glide
                        .with((Activity) activity)
                        .asBitmap()
                        .load(songInfoModel.getAlbumIDArtwork())
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                // On failure the placeholder goes to all three artwork views,
                                // without blur, and the buttons keep their previous tint.
                                Glide.with(activity)
                                        .load(R.drawable.placeholder)
                                        .into(new SimpleTarget<Drawable>() {
                                            @Override
                                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                                circleImage.setImageDrawable(resource);
                                                collapsed_slide_image.setImageDrawable(resource);
                                                backgroundImage.setImageDrawable(resource);
                                            }
                                        });
                                SongNameSlide.setText(songInfoModel.getSongName());
                                ArtistNameSlide.setText(songInfoModel.getArtistName());
                                fullSongName.setText(songInfoModel.getSongName());
                                // For online songs the expanded artist line is blanked while the
                                // collapsed bar still shows the artist.
                                if (!songInfoModel.getData().startsWith("http")) {
                                    fullArtistName.setText(songInfoModel.getArtistName());
                                } else {
                                    fullArtistName.setText("");
                                }
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                circleImage.setImageBitmap(resource);
                                collapsed_slide_image.setImageBitmap(resource);
                                // The background gets the same bitmap blurred by requestOptions,
                                // crossfaded in over 500 ms.
                                Glide.with(activity)
                                        .load(resource)
                                        .apply(requestOptions)
                                        .transition(DrawableTransitionOptions.withCrossFade(500))
                                        .into(backgroundImage);
                                SongNameSlide.setText(songInfoModel.getSongName());
                                ArtistNameSlide.setText(songInfoModel.getArtistName());
                                fullSongName.setText(songInfoModel.getSongName());
                                if (!songInfoModel.getData().startsWith("http")) {
                                    fullArtistName.setText(songInfoModel.getArtistName());
                                } else {
                                    fullArtistName.setText("");
                                }
                                // Palette runs asynchronously; the vibrant swatch tints the play
                                // button and seek bar, and white is used when the artwork has no
                                // vibrant colour.
                                Palette.from(resource).generate(new Palette.PaletteAsyncListener() {
                                    @Override
                                    public void onGenerated(@NonNull Palette palette) {
                                        Palette.Swatch swatch = palette.getVibrantSwatch();
                                        if (swatch == null) {
                                            PlayPauseImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                                            circularSeekBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                                            // The thumb uses SRC_ATOP so it takes the full colour,
                                            // while MULTIPLY on the progress track blends it with
                                            // the drawable's own shades.
                                            circularSeekBar.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                                        } else {
                                            int color = swatch.getRgb();
                                            PlayPauseImage.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                                            circularSeekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                                            circularSeekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                                        }
                                    }
                                });
                                return true;
                            }
                        }).submit();
            }
        }
    }

    /**
     * Flips the stored shuffle flag and sends ACTION_PLAY_SHUFFLE_ALL with ShuffleStatus on or
     * off.
     */
    public void shuffleStatusColor() {
        Intent broadcastIntent;
        if (storageUtil.getShuffleStatus()) {
            Toast.makeText(activity, "Shuffle off", Toast.LENGTH_SHORT).show();
            storageUtil.setShuffleStatus(false);
            shuffleSong.setColorFilter(getResources().getColor(R.color.dimWhite), PorterDuff.Mode.MULTIPLY);
            broadcastIntent = new Intent("com.pelnotra.musicana.ACTION_PLAY_SHUFFLE_ALL");
            broadcastIntent.putExtra("ShuffleStatus", "off");
        } else {
            Toast.makeText(activity, "Shuffle on", Toast.LENGTH_SHORT).show();
            storageUtil.setShuffleStatus(true);
            // Turning shuffle on also resets repeat to 0 and shows the dimmed repeat icon, so
            // shuffle and repeat are not active together.
            storageUtil.setRepeatStatus(0);
            shuffleSong.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            repeatSong.setImageResource(R.drawable.repeat_song);
            repeatSong.setColorFilter(getResources().getColor(R.color.dimWhite), PorterDuff.Mode.MULTIPLY);
            broadcastIntent = new Intent("com.pelnotra.musicana.ACTION_PLAY_SHUFFLE_ALL");
            broadcastIntent.putExtra("ShuffleStatus", "on");
        }
        // Uses the activity from onAttach, so it expects the fragment to be attached when shuffle
        // is tapped.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcastIntent);
    }
}
