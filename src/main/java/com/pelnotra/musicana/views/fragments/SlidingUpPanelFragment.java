/*
 * Builds and drives the now-playing sliding panel. The panel has two sets of views: a collapsed
 * strip with the title, artist, small art, a linear progress bar and a play button, and an
 * expanded screen with rotating round art, a blurred background, a circular seek bar, transport
 * buttons and an overflow menu. Most user actions become local broadcasts with named action
 * strings. The host activity pushes state back in by calling ButtonPlay/ButtonPause,
 * Handler(MediaPlayer), onPanelSlideUp and setsongText. The saved queue, current index and the
 * shuffle and repeat flags are shared through StorageUtil. onAttach must run before onCreateView,
 * and onCreateView must run before any method that touches the views.
 */
package com.pelnotra.musicana.views.fragments;

import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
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
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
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

import me.tankery.lib.circularseekbar.CircularSeekBar;

/**
 * Created through newInstance. The click handlers cast the host to BaseActivity, so the host must
 * be one for playback, artist and album navigation to work.
 */
public class SlidingUpPanelFragment extends Fragment {

    private static final String TAG = "SlidingUpPanelFragment";
    /**
     * Set only in onAttach, and only when the context is an AppCompatActivity; otherwise it stays
     * null, which is why most handlers test it before use.
     */
    private AppCompatActivity activity;
    private ImageView playQueueImage, shuffleSong, repeatSong, previousImage, backgroundImage, downArrow, nextSong, overflow_menu;
    private CircleImageView circleImage, collapsed_slide_image;
    private CircularSeekBar circularSeekBar;
    private TextView durationTimer, maxDuration, nowPlaying;
    private TextView fullSongName, fullArtistName, SongNameSlide, ArtistNameSlide;
    /**
     * Public, like the FAB and the two buffer bars, so the host can reach these views directly.
     */
    public ImageView playSlideImage;
    public FloatingActionButton PlayPauseImage;
    /**
     * The progress-loop runnable built by Handler(MediaPlayer); it reposts itself on mHandler, and
     * onDestroy removes the one held here.
     */
    private Runnable runnable;
    /**
     * Created in onCreateView from activity; shuffleStatusColor, repeatStatusColor, setShuffle and
     * setShuffleOn use it without a check, so they need onCreateView to have run.
     */
    private StorageUtil storageUtil;
    private RequestOptions requestOptions;
    /**
     * Track length in milliseconds from MediaPlayer.getDuration; the progress loop divides it by
     * 1000 to get whole-second maxima.
     */
    private long currentSongLength;
    private DecelerateInterpolator decelerateInterpolator;
    private ProgressBar song_progress_bar;
    /**
     * Hidden again by ButtonPlay and ButtonPause once the play state is known.
     */
    public ProgressBar songBufferProgress, songBufferProgressBig;
    private String musicanaRoot = Environment.getExternalStorageDirectory() + File.separator + "Musicana";
    /**
     * The song loaded in onResume from the saved queue at the saved index.
     */
    private SongInfoModel songInfoModel;
    private Boolean isPlaying = false;
    /**
     * Created without an explicit looper, so it posts to the looper of the thread that constructs
     * the fragment; the progress runnable reschedules itself here every 1000 ms.
     */
    private Handler mHandler = new Handler();
    /**
     * Set true on the first run of the progress runnable and never set back to false in this
     * class; onResume checks it so it starts a loop only once.
     */
    private boolean handlerIsRunning = false;
    /**
     * Replaced in onResume by the queue that StorageUtil loads.
     */
    private ArrayList<SongInfoModel> songInfoModelArrayList = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppCompatActivity) {
            activity = (AppCompatActivity) context;

        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.now_playing, container, false);
        // Turns on the support library's vector-drawable loading from resources; the setting is
        // static and affects the whole process.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Needs activity, so it relies on onAttach having already stored the host.
        storageUtil = new StorageUtil(activity);
        // The queue button, overflow menu, down arrow and "now playing" label start hidden, fully
        // transparent and, where set, not clickable; onPanelSlideUp reveals them and makes the two
        // buttons clickable only when the panel is fully open.
        playQueueImage = view.findViewById(R.id.playQueue);
        playQueueImage.setVisibility(View.GONE);
        playQueueImage.setAlpha(0f);
        playQueueImage.setClickable(false);
        overflow_menu = view.findViewById(R.id.overflow_menu);
        overflow_menu.setVisibility(View.GONE);
        overflow_menu.setAlpha(0f);
        overflow_menu.setClickable(false);
        nowPlaying = view.findViewById(R.id.nowPlaying);
        downArrow = view.findViewById(R.id.downArrow);
        downArrow.setVisibility(View.GONE);
        downArrow.setAlpha(0f);
        nowPlaying.setVisibility(View.INVISIBLE);
        nowPlaying.setAlpha(0f);
        backgroundImage = view.findViewById(R.id.background_image);
        shuffleSong = view.findViewById(R.id.shuffleSong);
        repeatSong = view.findViewById(R.id.repeatSong);
        nextSong = view.findViewById(R.id.nextImage);
        previousImage = view.findViewById(R.id.previousImage);
        durationTimer = view.findViewById(R.id.durationTimer);
        maxDuration = view.findViewById(R.id.maxDuration);
        circleImage = view.findViewById(R.id.circularImage);
        circularSeekBar = view.findViewById(R.id.circularSeekBar);
        // The seek bar starts disabled; the listener's onProgressChanged enables it on its first
        // call.
        circularSeekBar.setEnabled(false);
        fullSongName = view.findViewById(R.id.fullSongName);
        // A TextView must be selected for a marquee ellipsize to scroll, so this lets a long title
        // scroll in the expanded view.
        fullSongName.setSelected(true);
        fullArtistName = view.findViewById(R.id.fullArtistName);
        fullSongName.setVisibility(View.INVISIBLE);
        fullArtistName.setVisibility(View.INVISIBLE);
        playSlideImage = view.findViewById(R.id.songButton);
        PlayPauseImage = view.findViewById(R.id.playpauseImage);
        // Raises the FAB above its siblings in drawing order, so it draws and takes touches on top
        // of overlapping views.
        PlayPauseImage.bringToFront();
        SongNameSlide = view.findViewById(R.id.SongNameSlide);
        ArtistNameSlide = view.findViewById(R.id.ArtistNameSlide);
        collapsed_slide_image = view.findViewById(R.id.collapsed_slide_image);
        song_progress_bar = (ProgressBar) view.findViewById(R.id.song_progress_bar);
        songBufferProgress = view.findViewById(R.id.songBufferProgress);
        songBufferProgressBig = view.findViewById(R.id.songBufferProgressBig);
        // fillAfter keeps the animation's last transform applied after it ends, so the art does
        // not snap back to its start angle.
        Animation rotationObject = AnimationUtils.loadAnimation(activity, R.anim.album_art_infinite_rotate);
        rotationObject.setFillAfter(true);
        circleImage.startAnimation(rotationObject);

        // The startup tint follows the saved flag: white when shuffle is on, dimWhite when off,
        // the same colours shuffleStatusColor uses.
        if (storageUtil.getShuffleStatus()) {
            shuffleSong.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        } else {
            shuffleSong.setColorFilter(getResources().getColor(R.color.dimWhite), PorterDuff.Mode.MULTIPLY);
        }
        // Saved repeat status 0 shows the plain icon dimmed, 1 shows the repeat-one icon in white,
        // and 2 shows the plain icon in white; repeatStatusColor labels 1 and 2 "Repeat once" and
        // "Repeat all". Any other value leaves the layout's icon and tint.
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

        /*
         * Blur applied to the album art shown as the background image.
         * */
        requestOptions = new RequestOptions()
                .transform(new BlurTransformation(70));
        // A single interpolator, shared by every progress animation the loop starts once per
        // second.
        decelerateInterpolator = new DecelerateInterpolator();

        // Returning true consumes the long press, so no further long-click handling or click
        // follows it.
        circleImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // Collapsed play button. With no MediaPlayerService running, it starts playback through
        // BaseActivity.playAudio with the saved queue and index; otherwise it broadcasts a
        // play/pause toggle. Either way it becomes unclickable until ButtonPlay or ButtonPause
        // re-enables it, which stops repeated taps while the state changes. isEnabled is driven by
        // setPlaySlideImagefalse and setPlaySlideImagetrue.
        playSlideImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    if (!isServiceRunning(MediaPlayerService.class)) {
                        if (playSlideImage.isEnabled()) {
                            // A null queue or an index outside it, such as -1, throws inside this
                            // try; the tap then does nothing and the button stays clickable.
                            try {
                                ((BaseActivity) activity).playAudio(storageUtil.loadAudioIndex(), storageUtil.loadAudio(),
                                        storageUtil.loadAudio().get(storageUtil.loadAudioIndex()), false);
                                playSlideImage.setClickable(false);
                                Log.e("SlidingUpPanel", "Service not running");
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        if (playSlideImage.isEnabled()) {
                            Log.e("SlidingUpPanel", "Service running");
                            Intent broadcastIntent = new Intent("com.pelnotra.musicana.ACTION_PLAY_SLIDE_PLAY_PAUSE");
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcastIntent);
                            playSlideImage.setClickable(false);
                        }
                    }

                }
            }
        });

        // The expanded FAB follows the same start-or-toggle logic as the collapsed button; no
        // method in this class changes its enabled state.
        PlayPauseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    if (!isServiceRunning(MediaPlayerService.class)) {

                        if (PlayPauseImage.isEnabled()) {
                            try {
                                ((BaseActivity) activity).playAudio(storageUtil.loadAudioIndex(), storageUtil.loadAudio(),
                                        storageUtil.loadAudio().get(storageUtil.loadAudioIndex()), false);
                                PlayPauseImage.setClickable(false);
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        if (PlayPauseImage.isEnabled()) {
                            Intent broadcastIntent = new Intent("com.pelnotra.musicana.ACTION_PLAY_SLIDE_PLAY_PAUSE");
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcastIntent);
                            PlayPauseImage.setClickable(false);
                        }
                    }


                }


            }
        });
        // Next and previous only send their broadcasts; the new title and art arrive later through
        // setsongText.
        nextSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent broadcastIntent = new Intent("com.pelnotra.musicana.ACTION_PLAY_NEXT");
                if (activity != null)
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcastIntent);
            }
        });
        previousImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent broadcastIntent = new Intent("com.pelnotra.musicana.ACTION_PLAY_PREVIOUS");
                if (activity != null)
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcastIntent);
            }
        });
        // Toggling shuffle is handled by shuffleStatusColor, which also persists the flag and
        // broadcasts it.
        shuffleSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                shuffleStatusColor();

            }
        });

        repeatSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeatStatusColor();
            }
        });
        // Opens the queue screen with a right-in, left-out transition; the button only accepts
        // clicks once onPanelSlideUp has seen the panel fully open.
        playQueueImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, QueuePlaylist.class));
                if (activity != null)
                    activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });

        // Overflow actions are chosen by comparing each item's title with string resources, so
        // titles in R.menu.overflow_menu must equal those strings exactly or the item does
        // nothing.
        overflow_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PopupMenu popupMenu = new PopupMenu(activity, overflow_menu);
                popupMenu.getMenuInflater().inflate(R.menu.overflow_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        if (menuItem.getTitle().equals(getString(R.string.lyrics))) {

                            Intent intent = new Intent(activity, SongLyricsActivity.class);
                            Bundle bundle = new Bundle();
                            if (activity != null) {
                                try {
                                    // The current song goes into a Bundle under
                                    // "SongInfoModelObj", and the Bundle goes into the intent
                                    // under "SongDetails"; the lyrics screen has to read these
                                    // same keys.
                                    bundle.putSerializable("SongInfoModelObj", storageUtil.loadAudio().get(storageUtil.loadAudioIndex()));
                                    intent.putExtra("SongDetails", bundle);
                                    activity.startActivity(intent);
                                } catch (Exception e) {

                                }

                            }
                        } else if (menuItem.getTitle().equals(getString(R.string.share))) {
                            if (activity != null && isAdded()) {
                                try {
                                    SongInfoModel songInfoModel = storageUtil.loadAudio().get(storageUtil.loadAudioIndex());
                                    // A data path starting with "http" marks an online track,
                                    // which cannot be shared; only local files go on to the
                                    // FileProvider path.
                                    if (songInfoModel.getData().startsWith("http")) {
                                        Toast.makeText(activity, getString(R.string.Cannot_share_online_songs), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Uri musicUri = Uri.parse("");
                                        File musicFile = new File(songInfoModel.getData());
                                        if (activity != null)
                                            musicUri = FileProvider.getUriForFile(activity, "com.pelnotra.musicana.provider", musicFile);
                                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                        shareIntent.putExtra(Intent.EXTRA_STREAM, musicUri);
                                        shareIntent.setDataAndType(musicUri, "audio/*");
                                        // The read grant lets the app picked in the chooser open
                                        // the content URI without storage permission.
                                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        if (activity != null)
                                            activity.startActivity(Intent.createChooser(shareIntent, "Share audio File"));

                                    }
                                } catch (Exception e) {

                                }
                            }

                        } else if (menuItem.getTitle().equals(getString(R.string.Equalizer_heading))) {
                            // Equalizer choice 1 opens the in-app equalizer. Any other value opens
                            // the system effect panel if some activity resolves the intent, and
                            // otherwise shows a toast.
                            if (storageUtil.getEqualizerChoice() == 1) {
                                startActivity(new Intent(activity, MusicanaEqualizer.class));
                            } else {
                                Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                                if (activity != null && intent.resolveActivity(activity.getPackageManager()) != null) {
                                    // The result for request code 12345 reaches onActivityResult,
                                    // which only passes it on to the superclass.
                                    startActivityForResult(intent, 12345);
                                } else {
                                    Toast.makeText(activity, getString(R.string.No_built_in_equalizer), Toast.LENGTH_SHORT).show();
                                }
                            }

                        } else if (menuItem.getTitle().equals(getString(R.string.add_to_playlist))) {

                            try {
                                SongInfoModel songInfoModel = storageUtil.loadAudio().get(storageUtil.loadAudioIndex());
                                // Local tracks go through the playlist picker via
                                // getPlaylistForNPS; online tracks take the separate
                                // addToPlaylistForOnlineNPS path, which is given storageUtil.
                                if (!songInfoModel.getData().startsWith("http")) {
                                    SongMenuOptions songMenuOptions = new SongMenuOptions(activity);
                                    ArrayList<SongInfoModel> songInfoModels = new ArrayList<>();
                                    songInfoModels.add(songInfoModel);
                                    songMenuOptions.addToPlaylistForNPS(songInfoModels, songMenuOptions.getPlaylistForNPS(), true);
                                } else {
                                    //ONLINE
                                    ArrayList<SongInfoModel> songInfoModelArrayList = new ArrayList<>();
                                    songInfoModelArrayList.add(songInfoModel);
                                    new SongMenuOptions(activity).addToPlaylistForOnlineNPS(songInfoModelArrayList, storageUtil);

                                }
                            } catch (Exception e) {
                            }
                        } else if (menuItem.getTitle().equals(getString(R.string.go_to_artist))) {

                            try {
                                SongInfoModel songInfoModel = storageUtil.loadAudio().get(storageUtil.loadAudioIndex());
                                // The artist is looked up by name through BaseActivity; a null
                                // result opens nothing.
                                ArtistsModel artistsModel = null;
                                if (activity != null)
                                    artistsModel = ((BaseActivity) activity).getArtistDetails(songInfoModel.getArtistName());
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
                        } else if (menuItem.getTitle().equals(getString(R.string.go_to_album))) {

                            try {
                                SongInfoModel songInfoModel = storageUtil.loadAudio().get(storageUtil.loadAudioIndex());
                                AlbumsModel albumsModel = null;
                                // This if has no braces, so it governs only the inner try. An
                                // IllegalArgumentException from getAlbumDetails shows the no-album
                                // toast; any other exception is caught by the outer try.
                                if (activity != null)
                                    try {
                                        albumsModel = ((BaseActivity) activity).getAlbumDetails(songInfoModel.getAlbum());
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
                                        Toast.makeText(activity, R.string.No_album_to_go_to, Toast.LENGTH_SHORT).show();
                                        return true;
                                    }
                            } catch (Exception e) {
                                return true;
                            }

                        }

                        // Every path returns true, so each click counts as handled, including
                        // titles that match no branch.
                        return true;
                    }


                });
                popupMenu.show();
            }
        });
        downArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (activity != null) {
                    // Only broadcasts the slide-down action; this fragment does not move the panel
                    // itself.
                    Intent broadcastIntent = new Intent("com.pelnotra.musicana.ACTION_SLIDE_DOWN");
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcastIntent);
                }


            }
        });
        // Only user drags are sent. The progress is in whole seconds because the loop sets the
        // maximum to length/1000, so dragging to 90 broadcasts Progress 90 under the "Progress"
        // extra.
        circularSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, float progress, boolean fromUser) {
                circularSeekBar.setEnabled(true);
                if (fromUser) {

                    int seekProgress = (int) circularSeekBar.getProgress();
                    Intent broadcastIntent = new Intent("com.pelnotra.musicana.ACTION_PLAY_SEEKBAR");
                    broadcastIntent.putExtra("Progress", seekProgress);
                    if (activity != null)
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcastIntent);
                }
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {

            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the progress loop by removing the runnable currently held in the field.
        mHandler.removeCallbacks(runnable);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result of the system equalizer request is not used here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static SlidingUpPanelFragment newInstance() {
        return new SlidingUpPanelFragment();
    }

    /**
     * Shows the pause icons on both buttons. It hides both buffer bars and makes both buttons
     * clickable again after a tap disabled them. Before attach, or with no AppCompatActivity host,
     * it does nothing.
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
     * The mirror of ButtonPause: same hiding and re-enabling, but it shows the play icons.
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
     * Starts the once-per-second progress loop. Each tick sets both bar maxima in seconds, moves
     * the circular bar, animates the linear bar over 1000 ms, writes the elapsed time and reposts
     * itself. For example, a 245,300 ms track gives a maximum of 245, and a position of 61,900 ms
     * gives progress 61. Each call stores a new runnable in the field; an earlier one still posted
     * keeps rescheduling itself.
     */
    public void Handler(final MediaPlayer mediaPlayer) {
        // Read once per call, so a track change needs another call to update the maximum and the
        // duration label.
        currentSongLength = mediaPlayer.getDuration();
        maxDuration.setText(Utility.convertDuration(currentSongLength));
        runnable = new Runnable() {
            @Override
            public void run() {
                circularSeekBar.setMax(currentSongLength / 1000);
                int mCurrentPosition = mediaPlayer.getCurrentPosition() / 1000;
                song_progress_bar.setMax((int) (currentSongLength / 1000));
                circularSeekBar.setProgress(mCurrentPosition);
                ObjectAnimator animation = ObjectAnimator.ofInt(song_progress_bar, "progress", mCurrentPosition);
                animation.setDuration(1000);
                animation.setInterpolator(decelerateInterpolator);
                animation.start();
                // The timer text is built from milliseconds, while the bars use whole seconds.
                durationTimer.setText(Utility.convertDuration(mediaPlayer.getCurrentPosition()));
                mHandler.postDelayed(this, 1000);
                handlerIsRunning = true;
            }
        };
        if (activity != null && isAdded()) {
            // runOnUiThread runs the first tick at once on the UI thread or posts it there; later
            // ticks go through mHandler.
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Cross-fades the two view sets by slideOffset: collapsed views get alpha 1 − offset and
     * expanded views get alpha offset, so 0.25 gives 0.75 and 0.25. The expanded views are set
     * VISIBLE on every call, even at offset 0, where they are only transparent.
     */
    public void onPanelSlideUp(float slideOffset) {
        if (isAdded() && activity != null) {
            /*
             * Fades the collapsed views out and the expanded views in by the panel's slide offset;
             * the expanded controls are clickable only at an offset of 1.0.
             * */
            SongNameSlide.setAlpha(1 - slideOffset);
            ArtistNameSlide.setAlpha(1 - slideOffset);
            playSlideImage.setAlpha(1 - slideOffset);
            collapsed_slide_image.setAlpha(1 - slideOffset);
            song_progress_bar.setAlpha(1 - slideOffset);
            songBufferProgress.setAlpha(1 - slideOffset);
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
            playQueueImage.setVisibility(View.VISIBLE);
            playQueueImage.setAlpha(slideOffset);
            // Exact float equality, so the overflow and queue buttons accept clicks only at
            // exactly 1.0; an offset of 0.999 keeps them disabled.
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
            if (storageUtil.loadAudio() != null) {
                if (storageUtil.loadAudioIndex() != -1) {
                    int audioIndex = storageUtil.loadAudioIndex();
                    songInfoModelArrayList = storageUtil.loadAudio();
                    songInfoModel = songInfoModelArrayList.get(audioIndex);
                    // The songInfoModel field keeps the song shown at this resume.
                    setsongText(songInfoModel);
                    if (isServiceRunning(MediaPlayerService.class)) {
                        if (!MediaPlayerService.bs.isPng()) {
                            if (activity != null) {
                                playSlideImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.play_song));
                                PlayPauseImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_action_play_arrow));
                            }
                        } else {
                            if (activity != null) {
                                playSlideImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.pause_song));
                                PlayPauseImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_action_pause));
                                if (!handlerIsRunning) {
                                    Handler(MediaPlayerService.mediaPlayer);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Loads the album art with Glide and sets all text inside the listener, so titles change only
     * when the load finishes or fails. submit() places no image into a view, which is why both
     * callbacks set the views themselves and return true. For an "http" track the full artist line
     * is blank, while the collapsed strip still shows the artist.
     */
    public void setsongText(final SongInfoModel songInfoModel) {
        if (activity != null && isAdded()) {
            Glide.with(activity).load(songInfoModel.getAlbumIDArtwork())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // On failure the placeholder goes into all three image views, and the
                            // background gets no blur.
                            Glide.with(activity).load(R.drawable.placeholder).into(new SimpleTarget<Drawable>() {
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
                            fullArtistName.setText(!songInfoModel.getData().startsWith("http") ? songInfoModel.getArtistName() : "");
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                            circleImage.setImageDrawable(resource);
                            collapsed_slide_image.setImageDrawable(resource);
                            // The loaded art is loaded a second time with the blur in
                            // requestOptions and a 500 ms cross-fade into the background.
                            Glide.with(activity).load(resource).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade(500)).into(backgroundImage);
                            SongNameSlide.setText(songInfoModel.getSongName());
                            ArtistNameSlide.setText(songInfoModel.getArtistName());
                            fullSongName.setText(songInfoModel.getSongName());
                            fullArtistName.setText(!songInfoModel.getData().startsWith("http") ? songInfoModel.getArtistName() : "");
                            return true;
                        }
                    }).submit();
        }
    }

    /**
     * Flips the saved shuffle flag, shows a toast, retints the button and broadcasts
     * "ShuffleStatus" as "on" or "off". Turning shuffle on also resets repeat to 0 and dims the
     * repeat button; turning it off leaves repeat as it is.
     */
    public void shuffleStatusColor() {
        if (storageUtil.getShuffleStatus()) {
            Toast.makeText(activity, "Shuffle off", Toast.LENGTH_SHORT).show();
            storageUtil.setShuffleStatus(false);
            shuffleSong.setColorFilter(getResources().getColor(R.color.dimWhite), PorterDuff.Mode.MULTIPLY);
            Intent broadcastIntent = new Intent("com.pelnotra.musicana.ACTION_PLAY_SHUFFLE_ALL");
            broadcastIntent.putExtra("ShuffleStatus", "off");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcastIntent);
        } else {
            Toast.makeText(activity, "Shuffle on", Toast.LENGTH_SHORT).show();
            storageUtil.setShuffleStatus(true);
            storageUtil.setRepeatStatus(0);
            shuffleSong.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            repeatSong.setImageResource(R.drawable.repeat_song);
            repeatSong.setColorFilter(getResources().getColor(R.color.dimWhite), PorterDuff.Mode.MULTIPLY);
            Intent broadcastIntent = new Intent("com.pelnotra.musicana.ACTION_PLAY_SHUFFLE_ALL");
            broadcastIntent.putExtra("ShuffleStatus", "on");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Cycles the saved repeat status 0 → 1 → 2 → 0 and updates icon and tint. Unlike shuffle, no
     * broadcast is sent; the value is only stored. A saved value outside 0–2 matches no branch and
     * changes nothing.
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
     * Disables the collapsed play button, so its click listener no longer acts;
     * setPlaySlideImagetrue undoes it.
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
     * Stores shuffle off and dims the button, without the toast, broadcast or repeat reset of
     * shuffleStatusColor.
     */
    public void setShuffle() {
        storageUtil.setShuffleStatus(false);
        shuffleSong.setColorFilter(getResources().getColor(R.color.dimWhite), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Stores shuffle on and whitens the button; unlike shuffleStatusColor, it neither resets
     * repeat nor broadcasts.
     */
    public void setShuffleOn() {
        storageUtil.setShuffleStatus(true);
        shuffleSong.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Scans the running services reported by ActivityManager for one whose class name equals the
     * given class. It dereferences activity without a check: the click handlers test it first, but
     * onResume relies on its try.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

}
