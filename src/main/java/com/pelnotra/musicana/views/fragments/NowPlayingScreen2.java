/*
 * Drives a music player's now-playing panel, which has a collapsed mini bar and a full player that
 * fades in as the panel slides up. The current queue and index are always read from StorageUtil,
 * and the artwork is loaded with Glide; when it loads, it also gives a blurred background and
 * Palette tint colours. Playback controls do not touch the player directly: they send
 * LocalBroadcastManager intents, except for the first play tap when MediaPlayerService is not
 * running, which calls BaseActivity.playAudio. Progress comes from a Runnable that reposts itself
 * every second on mHandler. onAttach must run before onCreateView, because StorageUtil is built
 * from the attached activity and most public methods assume the views already exist.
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

public class NowPlayingScreen2 extends Fragment{
    /**
     * Created in onCreateView, so repeatStatusColor, shuffleStatusColor, setShuffle and
     * setShuffleOn must only be called after the view exists, or this is still null.
     */
    private StorageUtil storageUtil;
    /**
     * Buffering spinners for the collapsed bar and the full player. They are public fields, and
     * both ButtonPlay and ButtonPause hide them again.
     */
    public ProgressBar songBufferProgress,songBufferProgressBig ;
    /**
     * Built once in onCreateView with a BlurTransformation. setsongText applies it only to the
     * background image, never to the two round artwork views.
     */
    private RequestOptions requestOptions;
    /**
     * Shared by every progress animation the ticker starts, so each one-second step slows down as
     * it reaches the new position.
     */
    private TimeInterpolator decelerateInterpolator ;
    /**
     * Replaced in onResume with the list from storageUtil.loadAudio(). Other code reads the queue
     * straight from storageUtil, not from this field.
     */
    private ArrayList<SongInfoModel> songInfoModelArrayList = new ArrayList<>();
    private String musicanaRoot = Environment.getExternalStorageDirectory() + File.separator + "Musicana";


    //Bottom Player Image
    private ImageView circleImage;
    private ImageView previousImage;
    /**
     * Full-player play/pause button. setsongText tints it with the artwork's vibrant colour, and
     * its clickability is cleared on tap until ButtonPlay or ButtonPause restores it.
     */
    public FloatingActionButton PlayPauseImage;
    private ImageView nextSong;

    /**
     * downArrow, playQueueImage and overflow_menu start GONE and fully transparent. Only
     * onPanelSlideUp makes them visible.
     */
    private ImageView downArrow;
    private ImageView playQueueImage;
    private ImageView overflow_menu;

    /**
     * Collapsed-bar labels. onPanelSlideUp fades them out as 1 - slideOffset.
     */
    private TextView ArtistNameSlide;
    private TextView SongNameSlide;

    //Full Player Widgets
    private CircleImageView collapsed_slide_image;
    /**
     * Full-player labels start INVISIBLE and become visible in onPanelSlideUp. The full artist
     * label is left empty for online songs.
     */
    private TextView fullSongName;
    private TextView fullArtistName;
    private ImageView shuffleSong;
    private ImageView repeatSong;
    private TextView nowPlaying;

    //Duration timer
    private TextView maxDuration;
    /**
     * Elapsed-time label. The ticker rewrites it every second from the player's current position.
     */
    private TextView durationTimer;

    //Main screen
    private ImageView backgroundImage;
    /**
     * Disabled in onCreateView. Its listener enables it on the first progress change, and its
     * range is in whole seconds, not milliseconds.
     */
    private SeekBar circularSeekBar;
    /**
     * Collapsed-bar progress. Each tick animates it to the new position over 1000 ms instead of
     * jumping.
     */
    private ProgressBar song_progress_bar;

    /**
     * Collapsed-bar play button. setPlaySlideImagefalse and setPlaySlideImagetrue toggle its
     * enabled flag, and the click listener does nothing while it is disabled.
     */
    public ImageView playSlideImage;

    /**
     * Set only in onAttach when the context is an AppCompatActivity; otherwise it stays null.
     * Nearly every method checks it together with isAdded() before touching views.
     */
    private AppCompatActivity activity;

    /**
     * Built by Handler(). It is the self-reposting tick, and onDestroy removes it from mHandler.
     */
    private Runnable runnable;
    private Boolean isPlaying=false;
    /**
     * Track length in milliseconds from MediaPlayer.getDuration(), captured when Handler() is
     * called.
     */
    private long currentSongLength;
    private Handler mHandler = new Handler();
    /**
     * Set true by the first tick and never reset here. As a result, onResume starts the ticker at
     * most once while this fragment instance lives.
     */
    private boolean handlerIsRunning = false;
    /**
     * The song at the stored queue index, refreshed in onResume and passed to setsongText.
     */
    private SongInfoModel songInfoModel;

    /**
     * A new ObjectAnimator is created on every tick, and this field keeps only the most recent
     * one.
     */
    private ObjectAnimator progressAnimator;

    /**
     * Returns true when any running service's class name equals serviceClass's name. It returns
     * false when the fragment is not added or has no activity, which sends the play listeners down
     * the start-playback path.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        if(activity!=null && isAdded()){
            ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            if(manager!=null) {
                // Integer.MAX_VALUE asks for the full list of running services instead of a capped
                // number.
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (serviceClass.getName().equals(service.service.getClassName())) {
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * Takes no arguments. All song state comes from StorageUtil rather than a fragment Bundle.
     */
    public static NowPlayingScreen2 newInstance(){
        return new NowPlayingScreen2();
    }
    /**
     * Shows the pause drawables on both buttons, hides both buffering spinners and makes both
     * buttons clickable again after a tap cleared them. It does nothing when the fragment is
     * detached.
     */
    public void ButtonPause(){
        if(activity!=null && isAdded()) {
            songBufferProgress.setVisibility(View.GONE);
            songBufferProgressBig.setVisibility(View.GONE);
            playSlideImage.setClickable(true);
            PlayPauseImage.setClickable(true);
            playSlideImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.pause_song));
            PlayPauseImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_action_pause));
        }
    }
    /**
     * Same as ButtonPause, but with the play drawables. Calling either one is what re-arms the
     * play buttons after a tap.
     */
    public void ButtonPlay(){
        if(activity!=null && isAdded()) {
            songBufferProgress.setVisibility(View.GONE);
            songBufferProgressBig.setVisibility(View.GONE);
            playSlideImage.setClickable(true);
            PlayPauseImage.setClickable(true);
            playSlideImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.play_song));
            PlayPauseImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_action_play_arrow));
        }
    }
    //handler will fill rest values like current duration of song and current position of song for seekbar and textview
    public void Handler(final MediaPlayer mediaPlayer){
        if(activity!=null && isAdded()) {
            currentSongLength = mediaPlayer.getDuration();
            maxDuration.setText(Utility.convertDuration(currentSongLength));
            runnable = new Runnable() {
                @Override
                public void run() {
                    // Setting the maximum on every tick keeps it in step with currentSongLength,
                    // even though the duration is read only once per Handler() call.
                    circularSeekBar.setMax((int) (currentSongLength) / 1000);
                    int mCurrentPosition = mediaPlayer.getCurrentPosition() / 1000;
                    circularSeekBar.setProgress(mCurrentPosition);
                    song_progress_bar.setMax((int) (currentSongLength / 1000));
                    // Animates the "progress" property from its current value to the new second
                    // over 1000 ms. This matches the post interval, so the bar is still moving
                    // when the next tick starts.
                    progressAnimator = ObjectAnimator.ofInt(song_progress_bar, "progress", mCurrentPosition);
                    progressAnimator.setDuration(1000);
                    progressAnimator.setInterpolator(decelerateInterpolator);
                    progressAnimator.start();
                    durationTimer.setText(Utility.convertDuration(mediaPlayer.getCurrentPosition()));
                    // Reschedules itself one second later. The loop continues until onDestroy
                    // removes the callback.
                    mHandler.postDelayed(this, 1000);
                    handlerIsRunning = true;
                }
            };
        }
        if(activity!=null && isAdded()) {
            // Runs the first tick at once on the UI thread. Later ticks arrive through
            // mHandler.postDelayed.
            activity.runOnUiThread(runnable);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppCompatActivity) {
            activity = (AppCompatActivity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,  @Nullable ViewGroup container,  @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View mView = inflater.inflate(R.layout.now_playing_screen_2,container,false);
        // Uses the activity stored in onAttach, which always runs before onCreateView.
        storageUtil = new StorageUtil(activity);

        //Initializing Views
        playQueueImage = (ImageView) mView.findViewById(R.id.playQueue);
        playQueueImage.setVisibility(View.GONE);
        playQueueImage.setAlpha(0.0f);
        playQueueImage.setClickable(false);
        overflow_menu = (ImageView) mView.findViewById(R.id.overflow_menu);
        overflow_menu.setVisibility(View.GONE);
        overflow_menu.setAlpha(0.0f);
        nowPlaying = (TextView) mView.findViewById(R.id.nowPlaying);
        downArrow = (ImageView) mView.findViewById(R.id.downArrow);
        downArrow.setVisibility(View.GONE);
        downArrow.setAlpha(0.0f);
        nowPlaying.setVisibility(View.INVISIBLE);
        nowPlaying.setAlpha(0.0f);
        backgroundImage = (ImageView) mView.findViewById(R.id.background_image);
        shuffleSong = (ImageView) mView.findViewById(R.id.shuffleSong);
        repeatSong = (ImageView) mView.findViewById(R.id.repeatSong);
        nextSong = (ImageView) mView.findViewById(R.id.nextImage);
        previousImage = (ImageView) mView.findViewById(R.id.previousImage);
        durationTimer = (TextView) mView.findViewById(R.id.durationTimer);
        maxDuration = (TextView) mView.findViewById(R.id.maxDuration);
        circleImage = (ImageView) mView.findViewById(R.id.circularImage);
        circularSeekBar = (SeekBar) mView.findViewById(R.id.circularSeekBar);
        circularSeekBar.setEnabled(false);
        fullSongName = (TextView) mView.findViewById(R.id.fullSongName);
        // The selected state is what lets a marquee-ellipsized TextView scroll, so long song names
        // keep moving.
        fullSongName.setSelected(true);
        fullArtistName = (TextView) mView.findViewById(R.id.fullArtistName);
        fullSongName.setVisibility(View.INVISIBLE);
        fullArtistName.setVisibility(View.INVISIBLE);
        playSlideImage = (ImageView) mView.findViewById(R.id.songButton);
        PlayPauseImage = (FloatingActionButton) mView.findViewById(R.id.playpauseImage);
        // Draws the floating action button above overlapping siblings so taps reach it.
        PlayPauseImage.bringToFront();
        SongNameSlide = (TextView) mView.findViewById(R.id.SongNameSlide);
        ArtistNameSlide = (TextView) mView.findViewById(R.id.ArtistNameSlide);
        collapsed_slide_image = (CircleImageView) mView.findViewById(R.id.collapsed_slide_image);
        song_progress_bar = (ProgressBar) mView.findViewById(R.id.song_progress_bar);

        songBufferProgress = (ProgressBar) mView.findViewById(R.id.songBufferProgress);
        songBufferProgressBig = (ProgressBar) mView.findViewById(R.id.songBufferProgressBig);

        //Initializing shuffle button to initial color status

        if(storageUtil.getShuffleStatus()){
            shuffleSong.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
        else {
            shuffleSong.setColorFilter(getResources().getColor(R.color.dimWhite), PorterDuff.Mode.MULTIPLY);
        }

        //Initializing repeat button to initial color status
        if(storageUtil.getRepeatStatus()==0) {
            repeatSong.setImageResource(R.drawable.repeat_song);
            repeatSong.setColorFilter(getResources().getColor(R.color.dimWhite), PorterDuff.Mode.MULTIPLY);
        }
        else if(storageUtil.getRepeatStatus()==1) {
            repeatSong.setImageResource(R.drawable.ic_action_repeat_1);
            repeatSong.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
        else if(storageUtil.getRepeatStatus()==2) {
            repeatSong.setImageResource(R.drawable.repeat_song);
            repeatSong.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }

        requestOptions = new RequestOptions()
                .transform(new BlurTransformation(70));

        decelerateInterpolator = new DecelerateInterpolator();

        // If MediaPlayerService is not running, playback starts through playAudio with the stored
        // index, list and song. Otherwise a play/pause toggle broadcast is sent. In both cases the
        // button then stops being clickable until ButtonPlay or ButtonPause runs.
        playSlideImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity baseActivity = (BaseActivity) activity;
                if(baseActivity!=null){
                    if(!isServiceRunning(MediaPlayerService.class)){
                        // Enabled and clickable are separate flags. Enabled is controlled by
                        // setPlaySlideImagefalse and setPlaySlideImagetrue, while clickable is
                        // cleared right here after a tap.
                        if (playSlideImage.isEnabled()){
                            try {
                                // Any failure is swallowed, and clickable is then never cleared.
                                // For example, a stored index of 3 with a two-song list throws
                                // IndexOutOfBoundsException, nothing plays, and the button stays
                                // tappable.
                                baseActivity.playAudio(storageUtil.loadAudioIndex(),storageUtil.loadAudio(),storageUtil.loadAudio().get(storageUtil.loadAudioIndex()),false);
                                playSlideImage.setClickable(false);
                            }
                            catch (Exception e){}
                        }
                    }
                    else {
                        if (playSlideImage.isEnabled()){
                            Intent mIntent = new Intent("com.pelnotra.musicana.ACTION_PLAY_SLIDE_PLAY_PAUSE");
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(mIntent);
                            playSlideImage.setClickable(false);
                        }
                    }
                }
            }
        });

        // Same flow as the collapsed play button, applied to the full-player button. The two
        // buttons are re-armed together by ButtonPlay and ButtonPause.
        PlayPauseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity baseActivity = (BaseActivity) activity;
                if(baseActivity!=null){
                    if(!isServiceRunning(MediaPlayerService.class)){
                        if (PlayPauseImage.isEnabled()){
                            try {
                                baseActivity.playAudio(storageUtil.loadAudioIndex(),storageUtil.loadAudio(),storageUtil.loadAudio().get(storageUtil.loadAudioIndex()),false);
                                PlayPauseImage.setClickable(false);
                            }
                            catch (Exception e){}
                        }
                    }
                    else {
                        if (PlayPauseImage.isEnabled()){
                            Intent mIntent = new Intent("com.pelnotra.musicana.ACTION_PLAY_SLIDE_PLAY_PAUSE");
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(mIntent);
                            PlayPauseImage.setClickable(false);
                        }
                    }
                }
            }
        });

        //OnClick methods of buttons
        nextSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends only the action, with no extras, and only while an activity is attached.
                Intent nextIntent = new Intent("com.pelnotra.musicana.ACTION_PLAY_NEXT");
                if(activity!=null){
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(nextIntent);
                }
            }
        });
        previousImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent previousIntent = new Intent("com.pelnotra.musicana.ACTION_PLAY_PREVIOUS");
                if(activity!=null) {
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(previousIntent);
                }
            }
        });
        // All toggle logic, storage writes and broadcasts live in shuffleStatusColor.
        shuffleSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shuffleStatusColor();
            }
        });
        // All cycling logic lives in repeatStatusColor.
        repeatSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                repeatStatusColor();
            }
        });

        playQueueImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the queue screen with a right-in, left-out transition. The listener is
                // only reachable once onPanelSlideUp has made the icon clickable.
                Intent playQueueIntent = new Intent(activity, QueuePlaylist.class);
                startActivity(playQueueIntent);
                if(activity!=null){
                    activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
            }
        });
        overflow_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Menu items are matched by comparing their title with localized string resources.
                // Each title in the overflow_menu resource must therefore equal one of these
                // strings, or the item does nothing.
                PopupMenu mPopupMenu = new PopupMenu(activity,overflow_menu);
                mPopupMenu.getMenuInflater().inflate(R.menu.overflow_menu,mPopupMenu.getMenu());
                mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        if (item.getTitle().equals(getString(R.string.lyrics))) {
                            Intent intent = new Intent(activity, SongLyricsActivity.class);
                            Bundle bundle = new Bundle();

                            BaseActivity baseActivity = (BaseActivity) activity;
                            if (baseActivity != null) {
                                try {
                                    // Passes the current song as a Serializable inside a Bundle
                                    // stored under "SongDetails". Any failure, such as a bad
                                    // index, silently skips opening the lyrics screen.
                                    bundle.putSerializable("SongInfoModelObj", storageUtil.loadAudio().get(storageUtil.loadAudioIndex()));
                                    intent.putExtra("SongDetails", bundle);
                                    activity.startActivity(intent);
                                } catch (Exception e) {
                                }
                            }

                        }
                        else if (item.getTitle().equals(getString(R.string.share))) {
                            if(activity!=null && isAdded()) {

                                    try {
                                        // Data beginning with "http" marks an online song. Such
                                        // songs are refused with a toast, and returning true
                                        // consumes the click.
                                        if (storageUtil.loadAudio().get(storageUtil.loadAudioIndex()).getData().startsWith("http")) {
                                            try {
                                                Toast.makeText(activity, getString(R.string.Cannot_share_online_songs), Toast.LENGTH_SHORT).show();
                                            }
                                            catch (Exception e){}
                                            return true;
                                        }
                                        Uri audiofileUri = Uri.parse("");
                                        File audiofile = new File(storageUtil.loadAudio().get(storageUtil.loadAudioIndex()).getData());

                                        if (activity != null) {
                                            // The authority string has to match a FileProvider
                                            // declared for this app, otherwise getUriForFile
                                            // throws and the catch below ends the share quietly.
                                            audiofileUri = FileProvider.getUriForFile(activity, "com.pelnotra.musicana.provider", audiofile);

                                            Intent shareIntent = new Intent(Intent.ACTION_SEND);

                                            shareIntent.putExtra(Intent.EXTRA_STREAM, audiofileUri);
                                            shareIntent.setDataAndType(audiofileUri, "audio/*");
                                            // Grants the receiving app read access to the content
                                            // URI. Without this flag it could not open the shared
                                            // file.
                                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            if (activity != null) {
                                                activity.startActivity(Intent.createChooser(shareIntent, "Share audio File"));
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                            }
                        }
                        else if (item.getTitle().equals(getString(R.string.Equalizer_heading))) {
                            // Equalizer choice 1 opens the in-app equalizer. Any other value tries
                            // the system audio-effect panel and shows a toast when no activity can
                            // handle that intent.
                            int choice = storageUtil.getEqualizerChoice();

                            if (choice == 1) {
                                Intent equalizerIntent = new Intent(activity, MusicanaEqualizer.class);
                                startActivity(equalizerIntent);
                            } else {
                                Intent eqIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                                if (activity != null && eqIntent.resolveActivity(activity.getPackageManager()) != null) {
                                    startActivityForResult(eqIntent, 12345);
                                } else {
                                    Toast.makeText(activity, getString(R.string.No_built_in_equalizer), Toast.LENGTH_SHORT).show();
                                }
                            }

                        }
                        else if (item.getTitle().equals(getString(R.string.add_to_playlist))) {

                            try {
                                // SongMenuOptions takes lists, so the single current song is
                                // wrapped in a one-element list on both paths.
                                SongInfoModel songInfoModel = storageUtil.loadAudio().get(storageUtil.loadAudioIndex());
                                // Local songs go through the playlist picker. Online songs take
                                // the online path with the same song.
                                if (!songInfoModel.getData().startsWith("http")) {
                                    SongMenuOptions songMenuOptions = new SongMenuOptions(activity);
                                    ArrayList<SongInfoModel> arrayList = new ArrayList<>();
                                    arrayList.add(songInfoModel);
                                    songMenuOptions.addToPlaylistForNPS(arrayList, songMenuOptions.getPlaylistForNPS(), true);
                                } else {
                                    ArrayList<SongInfoModel> arrayList = new ArrayList<>();
                                    arrayList.add(songInfoModel);

                                    SongMenuOptions songMenuOptions = new SongMenuOptions(activity);
                                    songMenuOptions.addToPlaylistForOnlineNPS(arrayList, storageUtil);
                                }
                            } catch (Exception e) {
                            }
                        }

                        else if (item.getTitle().equals(getString(R.string.go_to_artist))) {

                            try {
                                // The artist is looked up by name through BaseActivity. If the
                                // lookup returns null, nothing opens and no message is shown.
                                String artistName = storageUtil.loadAudio().get(storageUtil.loadAudioIndex()).getArtistName();
                                ArtistsModel artistsModel = null;

                                BaseActivity baseActivity = (BaseActivity) activity;
                                if (baseActivity != null) {
                                    artistsModel = baseActivity.getArtistDetails(artistName);
                                }
                                if (artistsModel != null) {
                                    Intent i = new Intent(activity, ArtistSong.class);
                                    i.putExtra("artist_id", artistsModel.getArtistID());
                                    i.putExtra("artist_name", artistsModel.getArtistsName());
                                    i.putExtra("artist_albums", artistsModel.getArtistAlbums());
                                    i.putExtra("artist_tracks", artistsModel.getArtistTracks());
                                    startActivity(i);
                                }
                            } catch (Exception e) {
                            }
                        }

                        else if (item.getTitle().equals(getString(R.string.go_to_album))) {
                            // An IllegalArgumentException from getAlbumDetails is caught by the
                            // inner block and shows a toast. Any other failure reaches the outer
                            // catch and is ignored.
                            try {
                                String albumName = storageUtil.loadAudio().get(storageUtil.loadAudioIndex()).getAlbum();
                                BaseActivity baseActivity = (BaseActivity) activity;
                                if (baseActivity != null) {
                                    try {
                                        AlbumsModel albumsModel = baseActivity.getAlbumDetails(albumName);
                                        if (albumsModel != null) {
                                            Intent i = new Intent(activity, AlbumsSong.class);
                                            i.putExtra("album_id", albumsModel.getAlbumId());
                                            i.putExtra("total_songs", albumsModel.getTotalSongs());
                                            i.putExtra("artist_name", albumsModel.getArtistname());
                                            i.putExtra("album_name", albumsModel.getAlbumName());
                                            i.putExtra("album_art", albumsModel.getAlbumArt());
                                            startActivity(i);
                                        }
                                    } catch (IllegalArgumentException e) {
                                        Toast.makeText(activity, getString(R.string.No_album_to_go_to), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                        // Every item, including unmatched titles, is reported as handled.
                        return true;
                    }
                });
                mPopupMenu.show();
            }
        });

        downArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity!=null){
                    // Sends only the slide-down action; this fragment does not collapse the panel
                    // itself.
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.pelnotra.musicana.ACTION_SLIDE_DOWN"));
                }
            }
        });

        // Progress is in seconds because the ticker sets the maximum to the duration divided by
        // 1000. Dragging to 90 therefore broadcasts "Progress" = 90.
        circularSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs on any change, including the ticker's setProgress, so the bar becomes
                // draggable after the first tick.
                circularSeekBar.setEnabled(true);
                // Only user drags send a seek broadcast, so the ticker's own updates never trigger
                // a seek.
                if(fromUser) {
                    BaseActivity baseActivity = (BaseActivity) activity;
                    if (baseActivity != null && isAdded()) {
                        int seekProgress = circularSeekBar.getProgress();
                        Intent seekbarIntent = new Intent("com.pelnotra.musicana.ACTION_PLAY_SEEKBAR");
                        seekbarIntent.putExtra("Progress", seekProgress);
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(seekbarIntent);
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

        return mView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the pending tick so the loop no longer posts work after the fragment is destroyed.
        mHandler.removeCallbacks(runnable);
    }

    /**
     * slideOffset runs from 0 (collapsed) to 1 (expanded). At 0.25, the collapsed widgets get
     * alpha 0.75 and the full-player widgets 0.25. The full-player widgets are set VISIBLE at
     * every offset, including 0, where they stay fully transparent.
     */
    public void onPanelSlideUp(float slideOffset){
        if(isAdded() && activity!=null) {

            SongNameSlide.setAlpha(1.0f - slideOffset);
            ArtistNameSlide.setAlpha(1.0f - slideOffset);
            playSlideImage.setAlpha(1.0f - slideOffset);
            collapsed_slide_image.setAlpha(1.0f - slideOffset);
            song_progress_bar.setAlpha(1.0f - slideOffset);
            songBufferProgress.setAlpha(1.0f-slideOffset);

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
            // Exact equality means the overflow and queue icons accept taps only when the panel is
            // fully open; at 0.99 they are still not clickable.
            if (slideOffset == 1.0f) {
                overflow_menu.setClickable(true);
                playQueueImage.setClickable(true);
            } else {
                overflow_menu.setClickable(false);
                playQueueImage.setClickable(false);
            }
        }
    }
    /**
     * Reloads the queue and index, refreshes artwork and text, then matches the icons to
     * MediaPlayerService.bs.isPng() when the service is running. The ticker is started only if it
     * has never run. Any exception, such as an index outside the list, skips the rest silently.
     */
    @Override
    public void onResume() {
        super.onResume();
        try{
            if(storageUtil.loadAudio()!=null) {
                int StorageAudioIndex = storageUtil.loadAudioIndex();
                songInfoModelArrayList = storageUtil.loadAudio();
                songInfoModel = songInfoModelArrayList.get(StorageAudioIndex);
                setsongText(songInfoModel);

                if (isServiceRunning(MediaPlayerService.class)) {
                    if (!(MediaPlayerService.bs.isPng())) {
                        if(activity!=null && isAdded()) {
                            playSlideImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.play_song));
                            PlayPauseImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_action_play_arrow));
                        }
                    } else {
                        if (!handlerIsRunning) {
                            // Passes the MediaPlayer from MediaPlayerService.bs, so progress
                            // follows that player's position.
                            Handler(MediaPlayerService.bs.mediaPlayer);
                        }
                        if(activity!=null && isAdded()) {
                            playSlideImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.pause_song));
                            PlayPauseImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_action_pause));
                        }
                    }

                }
            }
        }
        catch (Exception e){}
    }

    /**
     * Cycles the repeat status 0 to 1 to 2 and back to 0, each step with its own toast and icon.
     * The status is re-read in each condition, and a value outside 0 to 2 changes nothing.
     */
    public void repeatStatusColor() {

        if(storageUtil.getRepeatStatus() == 0){
            Toast.makeText(activity, "Repeat once", Toast.LENGTH_SHORT).show();

            storageUtil.setRepeatStatus(1);
            repeatSong.setImageResource(R.drawable.ic_action_repeat_1);
            repeatSong.setColorFilter(Color.WHITE,PorterDuff.Mode.MULTIPLY);
        }
        else if(storageUtil.getRepeatStatus() == 1){
            Toast.makeText(activity, "Repeat all", Toast.LENGTH_SHORT).show();

            storageUtil.setRepeatStatus(2);
            repeatSong.setImageResource(R.drawable.repeat_song);
            repeatSong.setColorFilter(Color.WHITE,PorterDuff.Mode.MULTIPLY);
        }
        else if(storageUtil.getRepeatStatus() == 2){
            Toast.makeText(activity, "Repeat off", Toast.LENGTH_SHORT).show();

            storageUtil.setRepeatStatus(0);
            repeatSong.setImageResource(R.drawable.repeat_song);           //initial state of the repeat button
            repeatSong.setColorFilter(getResources().getColor(R.color.dimWhite),PorterDuff.Mode.MULTIPLY);
        }

    }

    /**
     * Disables the collapsed play button, which makes its click listener do nothing until
     * setPlaySlideImagetrue runs.
     */
    public void setPlaySlideImagefalse(){
        if(isAdded() && activity!=null) {
            playSlideImage.setEnabled(false);
        }
    }
    public void setPlaySlideImagetrue(){
        if(isAdded() && activity!=null) {
            playSlideImage.setEnabled(true);
        }
    }

    /**
     * Turns shuffle off silently: no toast, no broadcast and no change to repeat, unlike
     * shuffleStatusColor.
     */
    public void setShuffle(){
        storageUtil.setShuffleStatus(false);
        shuffleSong.setColorFilter(getResources().getColor(R.color.dimWhite),PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Turns shuffle on silently and, unlike shuffleStatusColor, leaves the repeat status as it is.
     */
    public void setShuffleOn(){
        storageUtil.setShuffleStatus(true);
        shuffleSong.setColorFilter(Color.WHITE,PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Loads the album artwork as a Bitmap with submit() and no view target, so the listener does
     * all the UI work. Both callbacks return true, which tells Glide the result has been handled.
     * Nothing happens when songInfo or activity is null.
     */
    public void setsongText(final SongInfoModel songInfo){
        if(songInfo!=null && activity!=null) {
                Glide.with((Activity) activity).asBitmap()
                        .load(songInfo.getAlbumIDArtwork())
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                // On failure, the placeholder drawable goes into both round images
                                // and the background without blur, and the seek bar and play
                                // button keep their previous tint.
                                Glide.with(activity).load(R.drawable.placeholder).into(new SimpleTarget<Drawable>() {
                                    @Override
                                    public void onResourceReady(@NonNull final Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                        circleImage.setImageDrawable(resource);
                                        collapsed_slide_image.setImageDrawable(resource);
                                        backgroundImage.setImageDrawable(resource);
                                    }
                                });

                                SongNameSlide.setText(songInfo.getSongName());
                                ArtistNameSlide.setText(songInfo.getArtistName());
                                fullSongName.setText(songInfo.getSongName());
                                // Online songs, whose data starts with "http", leave the
                                // full-player artist label empty, while the collapsed bar still
                                // shows the artist name.
                                if(songInfo.getData().startsWith("http")){
                                    fullArtistName.setText("");
                                }
                                else {
                                    fullArtistName.setText(songInfo.getArtistName());
                                }

                                return true;
                            }

                            @Override
                            public boolean onResourceReady(final Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                circleImage.setImageBitmap(resource);
                                collapsed_slide_image.setImageBitmap(resource);
                                // The background is reloaded from the already-decoded bitmap with
                                // the blur options and a 500 ms crossfade, so only the background
                                // is blurred.
                                Glide.with(NowPlayingScreen2.this.activity)
                                        .load(resource)
                                        .apply(requestOptions)
                                        .transition(DrawableTransitionOptions.withCrossFade(500))
                                        .into(backgroundImage);

                                SongNameSlide.setText(songInfo.getSongName());
                                ArtistNameSlide.setText(songInfo.getArtistName());
                                fullSongName.setText(songInfo.getSongName());
                                if(songInfo.getData().startsWith("http")){
                                    fullArtistName.setText("");
                                }
                                else {
                                    fullArtistName.setText(songInfo.getArtistName());
                                }

                                // Palette runs asynchronously, so the tint is applied after the
                                // artwork is already on screen.
                                Palette.from(resource)
                                        .generate(new Palette.PaletteAsyncListener() {
                                            @Override
                                            public void onGenerated(@NonNull Palette palette) {
                                                Palette.Swatch vibrantSwatch = palette.getVibrantSwatch();
                                                if (vibrantSwatch == null) {
                                                    // Without a vibrant swatch everything falls back to
                                                    // white. The thumb uses SRC_ATOP, which replaces its
                                                    // colour outright, while the progress drawable uses
                                                    // MULTIPLY, which tints it.
                                                    PlayPauseImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                                                    circularSeekBar.getProgressDrawable().setColorFilter(Color.WHITE,PorterDuff.Mode.MULTIPLY);
                                                    circularSeekBar.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                                                } else {
                                                    PlayPauseImage.setColorFilter(vibrantSwatch.getRgb(), PorterDuff.Mode.MULTIPLY);
                                                    circularSeekBar.getProgressDrawable().setColorFilter(vibrantSwatch.getRgb(),PorterDuff.Mode.MULTIPLY);
                                                    circularSeekBar.getThumb().setColorFilter(vibrantSwatch.getRgb(), PorterDuff.Mode.SRC_ATOP);
                                                }
                                            }
                                        });

                                return true;
                            }
                        }).submit();
        }
    }

    /**
     * Turning shuffle off only clears it. Turning it on also resets repeat to 0 and shows the dim
     * repeat icon. Both directions send ACTION_PLAY_SHUFFLE_ALL with a "ShuffleStatus" extra of
     * "on" or "off".
     */
    public void shuffleStatusColor(){

        if(storageUtil.getShuffleStatus()){
            Toast.makeText(activity, "Shuffle off", Toast.LENGTH_SHORT).show();
            storageUtil.setShuffleStatus(false);
            shuffleSong.setColorFilter(getResources().getColor(R.color.dimWhite),PorterDuff.Mode.MULTIPLY);
            Intent shuffleIntent = new Intent("com.pelnotra.musicana.ACTION_PLAY_SHUFFLE_ALL");
            shuffleIntent.putExtra("ShuffleStatus","off");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(shuffleIntent);
        }
        else {
            Toast.makeText(activity, "Shuffle on", Toast.LENGTH_SHORT).show();
            storageUtil.setShuffleStatus(true);
            // Enabling shuffle always sets repeat back to status 0, whatever its previous mode.
            storageUtil.setRepeatStatus(0);
            shuffleSong.setColorFilter(Color.WHITE,PorterDuff.Mode.MULTIPLY);
            // repeat is reset to off, so show the repeat-off icon as well
            repeatSong.setImageResource(R.drawable.repeat_song);
            repeatSong.setColorFilter(getResources().getColor(R.color.dimWhite),PorterDuff.Mode.MULTIPLY);
            Intent shuffleIntent = new Intent("com.pelnotra.musicana.ACTION_PLAY_SHUFFLE_ALL");
            shuffleIntent.putExtra("ShuffleStatus","on");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(shuffleIntent);
        }

    }

}
