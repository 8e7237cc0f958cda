package com.pelnotra.musicana;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.animation.ValueAnimator;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;

import com.pelnotra.musicana.views.MediaPlayerService;
import com.pelnotra.musicana.views.activity.BaseActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Test support: runs MediaPlayerService for a test: screens' startService and bindService reach
 * the real service, and ActivityManager lists it while it runs.
 */
public final class ServiceRunner {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<MediaPlayerService> controller;
    private int startId;

    /**
     * Resets the service's static state that outlives a test, and makes animators end at once
     * (the panel's progress animation restarts every second for ever).
     */
    public ServiceRunner() {
        try {
            ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        BaseActivity.serviceBound = false;
        MediaPlayerService.bs = null;
        MediaPlayerService.mediaPlayer = new MediaPlayer();
        controller = Robolectric.buildService(MediaPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlayerService.class), controller.get().onBind(null));
    }

    /** Delivers every start intent sent so far, creating the service on the first. */
    public MediaPlayerService deliverStarts() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null || !MediaPlayerService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (startId++ == 0) {
                controller.withIntent(intent).create();
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = new ComponentName(app, MediaPlayerService.class);
                List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
                list.add(info);
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
            }
            controller.withIntent(intent).startCommand(0, startId);
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) sessionCallback().onMediaButtonEvent(intent);
        }
        AppDriver.settle();
        return controller.get();
    }

    /**
     * The service's media-session callback: the system calls it for keys and transport controls
     * (Robolectric's MediaController never reaches it, so media-button starts are handed on here).
     */
    public MediaSession.Callback sessionCallback() {
        MediaSessionCompat session = ReflectionHelpers.getField(controller.get(), "mediaSession");
        Object handler = ReflectionHelpers.getField(session.getMediaSession(), "mCallback");
        return ReflectionHelpers.getField(handler, "mCallback");
    }

    public void stop() {
        if (startId > 0 && MediaPlayerService.bs != null) controller.destroy();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(new ArrayList<ActivityManager.RunningServiceInfo>());
    }
}
