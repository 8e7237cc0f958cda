package com.pelnotra.musicana;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnotra.musicana.stubs.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Test support: gives a Robolectric run the device's media store over a music folder.
 * <ul>
 * <li>registers {@link MediaStoreProvider} for the authority {@code media} and scans the folder;</li>
 * <li>lets MediaPlayer play the scanned songs: a data source that is a song's path or its
 * content://media/external/audio/media/# URI gets a MediaInfo with the song's duration from the
 * store (anything else stays unknown, so setDataSource throws as for a bad source);</li>
 * <li>rescans a file when the app sends {@link Intent#ACTION_MEDIA_SCANNER_SCAN_FILE} for it
 * (e.g. after writing its tags).</li>
 * </ul>
 * Call it in a test's {@code @Before}, before the activity or service under test starts.
 */
public final class MediaStoreSetup {

    /** Name of the folder under external storage that {@link #setUp()} fills with the sample music. */
    public static final String MUSIC_DIR = "Music";

    private MediaStoreSetup() {
    }

    /**
     * Copies the sample music (src/test/resources/music) into
     * {@code Environment.getExternalStorageDirectory()/Music}, with the copy time as file time,
     * and sets the media store up over that folder.
     *
     * @return the folder holding the copies
     */
    public static File setUp() {
        File folder = new File(Environment.getExternalStorageDirectory(), MUSIC_DIR);
        folder.mkdirs();
        try {
            File sample = new File(MediaStoreSetup.class.getResource("/music").toURI());
            File[] files = sample.listFiles();
            if (files != null) {
                for (File file : files) {
                    Files.copy(file.toPath(), new File(folder, file.getName()).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot copy the sample music", e);
        }
        return setUp(folder);
    }

    /**
     * Sets the media store up over {@code folder}, scanned in place (deleting a song through the
     * store deletes its file).
     *
     * @return {@code folder}
     */
    public static File setUp(File folder) {
        // Screens and services of earlier tests in this sandbox stay registered with the
        // app-wide LocalBroadcastManager; a fresh one keeps this run's broadcasts to its own.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        MediaStoreProvider.setMusicFolder(folder);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        final Context context = RuntimeEnvironment.getApplication();

        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                                MediaStore.Audio.Media.DURATION}, null, null, null);
                if (cursor == null) return null;
                try {
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(1);
                        if (DataSource.toDataSource(path).equals(dataSource)
                                || DataSource.toDataSource(context, ContentUris.withAppendedId(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0))).equals(dataSource)) {
                            return new ShadowMediaPlayer.MediaInfo((int) cursor.getLong(2), 0);
                        }
                    }
                } finally {
                    cursor.close();
                }
                return null;
            }
        });

        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getData() != null) MediaStoreProvider.scanFile(new File(intent.getData().getPath()));
            }
        }, filter, Context.RECEIVER_EXPORTED);
        return folder;
    }
}
