/*
 * Runs a home-screen widget that shows the current track's album art, song name and artist name,
 * and passes previous, play/pause and next taps to MediaPlayerService. updateWidget builds the
 * RemoteViews and points each button back at this provider as a broadcast. It then loads the
 * artwork with Glide, and whichever listener callback fires fills in the text and pushes the
 * views. onReceive turns each button action into a service action: a local broadcast if the
 * service is running, otherwise a service start. onEnabled and onDeleted record in StorageUtil
 * which widget sizes are present.
 */
package com.pelnotra.musicana.views.widgets;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.graphics.Palette;
import android.util.Log;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.MediaPlayerService;
import com.pelnotra.musicana.views.activity.MainActivity;

/*
   Implementation of App Widget functionality.
 */
public class MusicanaWidgetSmall extends AppWidgetProvider {

    /**
     * Actions set on the button broadcasts that come back to this provider; onReceive matches
     * incoming actions against these exact strings, so the two sides must stay equal.
     */
    private static final String previousSongOnClick = "previousSongOnClick";
    private static final String playPauseSongOnClick = "playPauseSongOnClick";
    private static final String nextSongOnClick = "nextSongOnClick";
    private static final String refresh = "refreshOnClick";
    /**
     * Replaced at the start of updateWidget, onDeleted and onEnabled; the asynchronous Glide and
     * Palette callbacks read it later through this field.
     */
    private StorageUtil storageUtil;

    private PendingIntent getPendingSelfIntentToOpenActivity(Context context, String action) {
        Intent intent = new Intent(context, MainActivity.class);
        // Tapping the widget body opens MainActivity; with request code 10 and no flags, later
        // calls with an equal intent return the existing PendingIntent.
        return PendingIntent.getActivity(context, 10, intent, 0);
    }

    /*
       Used to check if Service is running or not.
     */
    private boolean isServiceRunning(Class<?> serviceClass, Context context) {
        // Scans every running service, since Integer.MAX_VALUE asks for all of them, and compares
        // class names; returns false when the ActivityManager is unavailable.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /*
        Update widget playback buttons' color.
     */
    private void updatePlayBackButtonsColor(Bitmap bitmap, final RemoteViews remoteViews, final AppWidgetManager appWidgetManager, final int appWidgetId){
        // When the adaptive switch is on, the palette is built on a background thread, so the
        // callback must push its own widget update.
        if (storageUtil.getAdaptiveWidgetSwitch()) {
            Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                @Override
                public void onGenerated(@NonNull Palette palette) {
                    Palette.Swatch vibrantSwatchAlbum = palette.getLightVibrantSwatch();
                    // getLightVibrantSwatch returns null when the image has no such colour, so the
                    // buttons fall back to white, the same as the non-adaptive branch.
                    if (vibrantSwatchAlbum == null) {
                        remoteViews.setInt(R.id.previousSongButton, "setColorFilter", Color.WHITE);
                        remoteViews.setInt(R.id.playPauseButton, "setColorFilter", Color.WHITE);
                        remoteViews.setInt(R.id.nextSongButton, "setColorFilter", Color.WHITE);
                    }
                    else {
                        Log.e("WidgetButtons", "Inside palette");
                        remoteViews.setInt(R.id.previousSongButton, "setColorFilter", vibrantSwatchAlbum.getRgb());
                        remoteViews.setInt(R.id.playPauseButton, "setColorFilter", vibrantSwatchAlbum.getRgb());
                        remoteViews.setInt(R.id.nextSongButton, "setColorFilter", vibrantSwatchAlbum.getRgb());
                    }
                    // Needed because this runs after the caller has already pushed the views;
                    // without it the tint would never reach the widget.
                    appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                }
            });
        }
        else {
            remoteViews.setInt(R.id.previousSongButton, "setColorFilter", Color.WHITE);
            remoteViews.setInt(R.id.playPauseButton, "setColorFilter", Color.WHITE);
            remoteViews.setInt(R.id.nextSongButton, "setColorFilter", Color.WHITE);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    /*
       Used to add "PendingIntent" to various buttons like
       "Play/Pause", "Previous Song", "Next Song".
    */
    protected PendingIntent createActionPendingIntent(Context context, String action) {
        // The intent targets this provider's own class, so button taps come back to onReceive.
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        // All buttons share request code 0 but carry different actions, so each gets its own
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes extras on an existing one.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Wires the click intents, then draws the track at the saved index in the saved audio list;
     * the views reach the widget only from the Glide callbacks.
     */
    void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId){
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.musicana_widget_small);
        storageUtil = new StorageUtil(context);
        remoteViews.setOnClickPendingIntent(R.id.previousSongButton, createActionPendingIntent(context, previousSongOnClick));
        remoteViews.setOnClickPendingIntent(R.id.playPauseButton, createActionPendingIntent(context, playPauseSongOnClick));
        remoteViews.setOnClickPendingIntent(R.id.nextSongButton, createActionPendingIntent(context, nextSongOnClick));
        remoteViews.setOnClickPendingIntent(R.id.widgetContainer, getPendingSelfIntentToOpenActivity(context, refresh));

        // With no saved audio list, no image request is made and these RemoteViews are never
        // pushed, so the widget keeps whatever it showed before.
        if (storageUtil.loadAudio() != null) {
            try{
                // The bitmap is requested at 480x342, and submit() starts the load without a view
                // target; all updating happens in the listener, which Glide calls off the main
                // thread.
                Glide.with(context)
                        .asBitmap()
                        .load(storageUtil.loadAudio().get(storageUtil.loadAudioIndex()).getAlbumIDArtwork())
                        .apply(new RequestOptions().override(480, 342))
                        .listener(new RequestListener<Bitmap> () {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                                /*
                                    Called when a failure occurs.
                                 */
                                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder);
                                // The placeholder is decoded as a Bitmap so the button tint can
                                // still run a palette over it when the artwork fails.
                                remoteViews.setImageViewBitmap(R.id.albumArt, bitmap);

                                // The song and artist are read again from storage, so they match
                                // the saved index at the moment the callback runs.
                                remoteViews.setTextViewText(R.id.widgetSongName, storageUtil.loadAudio().get(storageUtil.loadAudioIndex()).getSongName());
                                remoteViews.setTextViewText(R.id.widgetArtistName, storageUtil.loadAudio().get(storageUtil.loadAudioIndex()).getArtistName());
                                // The play/pause icon is set only when MediaPlayerService.bs is
                                // non-null; it shows play while the player is paused and pause
                                // while it is playing.
                                if (MediaPlayerService.bs != null) {
                                    remoteViews.setImageViewResource(R.id.playPauseButton, !MediaPlayerService.mediaPlayer.isPlaying() ? R.drawable.play_song : R.drawable.pause_song);
                                    updatePlayBackButtonsColor(bitmap, remoteViews, appWidgetManager, appWidgetId);
                                }
                                // Pushes at once; with the adaptive switch on, the palette
                                // callback may push again later with tinted buttons.
                                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                                // Returning false lets Glide carry on with its normal handling of
                                // the result.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                /*
                                    Called when resource is ready.
                                 */
                                remoteViews.setImageViewBitmap(R.id.albumArt, resource);
                                remoteViews.setTextViewText(R.id.widgetSongName, storageUtil.loadAudio().get(storageUtil.loadAudioIndex()).getSongName());
                                remoteViews.setTextViewText(R.id.widgetArtistName, storageUtil.loadAudio().get(storageUtil.loadAudioIndex()).getArtistName());
                                if (MediaPlayerService.bs != null) {
                                    remoteViews.setImageViewResource(R.id.playPauseButton, !MediaPlayerService.mediaPlayer.isPlaying() ? R.drawable.play_song : R.drawable.pause_song);
                                    updatePlayBackButtonsColor(resource, remoteViews, appWidgetManager, appWidgetId);
                                }
                                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                                return false;
                            }
                        }).submit();
                }
                catch (Exception e) {
                }
            }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int i = 0; i < appWidgetIds.length; i++) {
            // Each widget instance is rebuilt separately; each call creates its own RemoteViews
            // and Glide request.
            updateWidget(context, appWidgetManager, appWidgetIds[i]);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        //set Widget Type to Default
        storageUtil = new StorageUtil(context);
        // Widget-type bookkeeping: if both sizes were recorded, only the medium one remains;
        // otherwise the type is cleared to an empty string.
        storageUtil.setWidgetType((storageUtil.getWidgetType().equals("WidgetMediumAndWidgetSmall")) ? "WidgetMedium" : "");
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        //set Widget Type to include widgetSmall
        storageUtil = new StorageUtil(context);
        // Called when the first small widget is placed; a recorded medium widget becomes the
        // combined type, anything else becomes small only.
        storageUtil.setWidgetType((storageUtil.getWidgetType().equals("WidgetMedium")) ? "WidgetMediumAndWidgetSmall" : "WidgetSmall");
    }

    @Override
    public void onDisabled(Context context) {}

    @Override
    public void onReceive(Context context, Intent intent){
        // The superclass dispatches the standard widget broadcasts, such as update and delete, to
        // onUpdate and the other lifecycle methods; those actions match none of the branches
        // below.
        super.onReceive(context, intent);
        Intent playerService;
        if(intent.getAction().equals(nextSongOnClick)){
            if (isServiceRunning(MediaPlayerService.class, context)) {
                // A running service receives the command as an in-process local broadcast instead
                // of being started again.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pelnotra.musicana.ACTION_PLAY_NEXT"));
            }
            else {
                // With the service stopped, the command travels as the start intent's action, so
                // the service must read its action on start.
                playerService = new Intent(context, MediaPlayerService.class);
                playerService.setAction("com.pelnotra.musicana.ACTION_PLAY_NEXT");
                // From Android O on, a service started from the background must be started as a
                // foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(playerService);
                }
                else{
                    context.startService(playerService);
                }
            }
        }
        else if(intent.getAction().equals(previousSongOnClick)){
            if (isServiceRunning(MediaPlayerService.class, context)) {
                // Same routing as the next-song branch, with the previous-track action.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pelnotra.musicana.ACTION_PLAY_PREVIOUS"));
            }
            else {
                playerService = new Intent(context, MediaPlayerService.class);
                playerService.setAction("com.pelnotra.musicana.ACTION_PLAY_PREVIOUS");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(playerService);
                }
                else{
                    context.startService(playerService);
                }
            }
        }
        else if(intent.getAction().equals(playPauseSongOnClick)){
            if (isServiceRunning(MediaPlayerService.class, context)) {
                // Same routing, with the play/pause toggle action.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pelnotra.musicana.ACTION_PLAY_SLIDE_PLAY_PAUSE"));
            }
            else {
                playerService = new Intent(context, MediaPlayerService.class);
                playerService.setAction("com.pelnotra.musicana.ACTION_PLAY_SLIDE_PLAY_PAUSE");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(playerService);
                }
                else{
                    context.startService(playerService);
                }
            }
        }
    }
}
