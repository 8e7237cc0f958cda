/*
 * Drives a home-screen player widget: it draws the current song's album art, title and artist, and
 * turns its previous, play/pause and next buttons into broadcasts back to this provider. onReceive
 * turns those broadcasts into player commands, sent as local broadcasts when MediaPlayerService is
 * running or as a service start otherwise. updateWidget loads the art through Glide and pushes the
 * RemoteViews from Glide's callbacks, optionally tinting the buttons from a Palette of the art.
 * onEnabled and onDeleted record in StorageUtil which of the small and medium widgets are placed.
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
import com.pelnotra.musicana.models.SongInfoModel;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.MediaPlayerService;
import com.pelnotra.musicana.views.activity.MainActivity;

/**
 * Implementation of App Widget functionality.
 */
public class MusicanaWidgetMedium extends AppWidgetProvider {


    /**
     * Action strings for the self-broadcasts built in updateWidget and matched in onReceive.
     */
    private static final String playPauseSongOnClick = "playPauseSongOnClick";
    private static final String nextSongOnClick = "nextSongOnClick";
    private static final String previousSongOnClick = "previousSongOnClick";
    private static final String refresh = "refreshOnClick";
    /**
     * Reassigned in each entry point before use, since the system may create a new receiver object
     * for each broadcast and an earlier assignment is not kept.
     */
    private StorageUtil storageUtil;

    @Override
    public void onEnabled(Context context) {

        storageUtil = new StorageUtil(context);

        // One stored value covers both widget sizes: with the small one already placed, adding
        // this one gives WidgetMediumAndWidgetSmall; otherwise the value becomes WidgetMedium.
        if (storageUtil.getWidgetType().equals("WidgetSmall")) {
            storageUtil.setWidgetType("WidgetMediumAndWidgetSmall");
        } else {
            storageUtil.setWidgetType("WidgetMedium");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass routes the standard widget broadcasts to onUpdate, onEnabled, onDeleted
        // and onDisabled; the checks below handle only this widget's own button actions.
        super.onReceive(context, intent);

        if (intent.getAction().equals(playPauseSongOnClick)) {

            // A running service gets the command as a local broadcast; otherwise the service is
            // started with the same action string. From Android O a background start must go
            // through startForegroundService.
            if (isServiceRunning(MediaPlayerService.class, context)) {

                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent("com.pelnotra.musicana.ACTION_PLAY_SLIDE_PLAY_PAUSE"));
            } else {

                Intent intent_in = new Intent(context, MediaPlayerService.class);
                intent_in.setAction("com.pelnotra.musicana.ACTION_PLAY_SLIDE_PLAY_PAUSE");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent_in);
                } else {
                    context.startService(intent_in);
                }

            }

        } else if (intent.getAction().equals(nextSongOnClick)) {

            // Same pattern as play/pause, carrying the next-track action.
            if (isServiceRunning(MediaPlayerService.class, context)) {

                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent("com.pelnotra.musicana.ACTION_PLAY_NEXT"));

            } else {

                Intent intent_in = new Intent(context, MediaPlayerService.class);
                intent_in.setAction("com.pelnotra.musicana.ACTION_PLAY_NEXT");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent_in);
                } else {
                    context.startService(intent_in);
                }
            }

        } else if (intent.getAction().equals(previousSongOnClick)) {

            if (isServiceRunning(MediaPlayerService.class, context)) {

                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent("com.pelnotra.musicana.ACTION_PLAY_PREVIOUS"));

            } else {

                Intent intent_in = new Intent(context, MediaPlayerService.class);
                intent_in.setAction("com.pelnotra.musicana.ACTION_PLAY_PREVIOUS");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent_in);
                } else {
                    context.startService(intent_in);
                }
            }
        }
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.e("Widget", "onUpdate");

        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        storageUtil = new StorageUtil(context);


        // Reverses onEnabled: the combined value falls back to WidgetSmall, and any other value is
        // cleared before the superclass handles the deletion.
        if (storageUtil.getWidgetType().equals("WidgetMediumAndWidgetSmall")) {
            storageUtil.setWidgetType("WidgetSmall");
        } else {
            storageUtil.setWidgetType("");
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
    }


    void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {

        Log.e("Widget", "UpdateAppWidget");

        // One RemoteViews object is shared by the Glide and Palette callbacks below, so each later
        // updateAppWidget call carries every change made to it so far.
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.musicana_widget);

        storageUtil = new StorageUtil(context);

        // Each button broadcasts its own action to this class; because the actions differ, the
        // three PendingIntents stay separate despite sharing request code 0. A tap anywhere else
        // on the widget opens MainActivity.
        remoteViews.setOnClickPendingIntent(R.id.previousSongButton, getSelfBroadcast(context, previousSongOnClick));
        remoteViews.setOnClickPendingIntent(R.id.playPauseButton, getSelfBroadcast(context, playPauseSongOnClick));
        remoteViews.setOnClickPendingIntent(R.id.nextSongButton, getSelfBroadcast(context, nextSongOnClick));
        remoteViews.setOnClickPendingIntent(R.id.widgetContainer, getPendingSelfIntentToOpenActivity(context, refresh));


        // Every push to the widget happens inside the Glide callbacks below, so they run only when
        // a saved queue exists.
        if (storageUtil.loadAudio() != null) {

            try {

                // Requests the art of the song at the saved index as a 480 by 342 bitmap; submit()
                // starts the load without a view target, and the listener does all the drawing.
                // The catch covers exceptions thrown while the request is built, such as from the
                // index lookup; load failures reach onLoadFailed instead.
                Glide.with(context).asBitmap()
                        .load(storageUtil.loadAudio().get(storageUtil.loadAudioIndex()).getAlbumIDArtwork())
                        .apply(new RequestOptions().override(480, 342))
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                                // On failure the bundled placeholder stands in for the art, and
                                // the play/pause icon and button colours keep their previous
                                // state.
                                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder);
                                remoteViews.setImageViewBitmap(R.id.albumArt, bitmap);
                                remoteViews.setTextViewText(R.id.widgetSongName, storageUtil.loadAudio().get(storageUtil.loadAudioIndex()).getSongName());
                                remoteViews.setTextViewText(R.id.widgetArtistName, storageUtil.loadAudio().get(storageUtil.loadAudioIndex()).getArtistName());

                                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

                                // Returning false leaves Glide's own handling of the result in
                                // place.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {

                                remoteViews.setImageViewBitmap(R.id.albumArt, resource);
                                remoteViews.setTextViewText(R.id.widgetSongName, storageUtil.loadAudio().get(storageUtil.loadAudioIndex()).getSongName());
                                remoteViews.setTextViewText(R.id.widgetArtistName, storageUtil.loadAudio().get(storageUtil.loadAudioIndex()).getArtistName());

                                // The icon and colours are set only when MediaPlayerService.bs is
                                // non-null; the button shows play while the player is paused and
                                // pause while it plays.
                                if (MediaPlayerService.bs != null) {

                                    if (!MediaPlayerService.mediaPlayer.isPlaying()) {
                                        remoteViews.setImageViewResource(R.id.playPauseButton, R.drawable.play_song);
                                    } else {
                                        remoteViews.setImageViewResource(R.id.playPauseButton, R.drawable.pause_song);
                                    }

                                    updatePlayBackButtonsColor(resource, remoteViews, appWidgetManager, appWidgetId);
                                }

                                // With the adaptive switch on, this push goes out before the
                                // palette is ready, and the palette listener pushes again once the
                                // buttons are tinted.
                                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

                                return false;
                            }
                        }).submit();

            } catch (Exception ignored) {

            }
        }
    }


    /**
     * Tints the three buttons with the art's light vibrant colour when the adaptive widget switch
     * is on, and uses white when that swatch is missing or the switch is off. generate runs
     * asynchronously, so its listener pushes its own update.
     */
    private void updatePlayBackButtonsColor(Bitmap bitmap, RemoteViews remoteViews, AppWidgetManager appWidgetManager, int appWidgetId) {

        if (storageUtil.getAdaptiveWidgetSwitch()) {

            Palette.Builder paletteBuilder = Palette.from(bitmap);

            paletteBuilder.generate(new Palette.PaletteAsyncListener() {
                @Override
                public void onGenerated(@NonNull Palette palette) {

                    Palette.Swatch swatch = palette.getLightVibrantSwatch();

                    if (swatch == null) {
                        remoteViews.setInt(R.id.previousSongButton, "setColorFilter", Color.WHITE);
                        remoteViews.setInt(R.id.playPauseButton, "setColorFilter", Color.WHITE);
                        remoteViews.setInt(R.id.nextSongButton, "setColorFilter", Color.WHITE);
                    } else {

                        Log.e("WidgetButtons", "Inside palette");

                        remoteViews.setInt(R.id.previousSongButton, "setColorFilter", swatch.getRgb());
                        remoteViews.setInt(R.id.playPauseButton, "setColorFilter", swatch.getRgb());
                        remoteViews.setInt(R.id.nextSongButton, "setColorFilter", swatch.getRgb());
                    }
                    appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                }
            });
        } else {

            remoteViews.setInt(R.id.previousSongButton, "setColorFilter", Color.WHITE);
            remoteViews.setInt(R.id.playPauseButton, "setColorFilter", Color.WHITE);
            remoteViews.setInt(R.id.nextSongButton, "setColorFilter", Color.WHITE);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    /**
     * Builds a broadcast back to this provider class carrying the given action;
     * FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras instead of
     * creating another.
     */
    protected PendingIntent getSelfBroadcast(Context context,
                                             String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getPendingSelfIntentToOpenActivity(Context context, String action) {
        // Opens MainActivity with request code 10.
        Intent intent = new Intent(context, MainActivity.class);
        return PendingIntent.getActivity(context, 10, intent, 0);
    }

    /**
     * Scans the running services for a matching class name, which decides between a local
     * broadcast and a service start; a null ActivityManager counts as not running.
     */
    private boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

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
