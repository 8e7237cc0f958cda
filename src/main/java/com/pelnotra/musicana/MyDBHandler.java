/*
 * Keeps play history in one SQLite table: addSong first tries to raise an existing row's count and
 * inserts only when no row matched, while getMostPlayed and getRecentlyPlayed both read through
 * getSongs and differ only in their ORDER BY clause. The schema lives in onCreate and is versioned
 * by DATABASE_VERSION, and onUpgrade drops the table and rebuilds it, so an upgrade empties the
 * history.
 */
package com.pelnotra.musicana;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.pelnotra.musicana.models.SongInfoModel;

import java.util.ArrayList;

/**
 * Play history. The service records every song it starts; the Most Played and Recently Played
 * screens read it back. One row per song, keyed by song id (songs compare equal by id).
 */
public class MyDBHandler extends SQLiteOpenHelper {

    /**
     * Raising this makes onUpgrade run on existing installs, which drops every recorded play.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "musicana_history.db";

    private static final String TABLE_HISTORY = "play_history";
    private static final String COLUMN_SONG_ID = "song_id";
    private static final String COLUMN_SONG_NAME = "song_name";
    private static final String COLUMN_ARTIST_NAME = "artist_name";
    private static final String COLUMN_ALBUM = "album";
    private static final String COLUMN_DATA = "data";
    private static final String COLUMN_DURATION = "duration";
    private static final String COLUMN_ALBUM_ART = "album_art";
    private static final String COLUMN_COUNT = "play_count";
    private static final String COLUMN_LAST_PLAYED = "last_played";

    /**
     * getSongs reads by index, so this order is fixed: 0 id, 1 name, 2 artist, 3 album, 4 data, 5
     * duration, 6 art, 7 count; last_played is only sorted on, never read back.
     */
    private static final String[] COLUMNS = {COLUMN_SONG_ID, COLUMN_SONG_NAME, COLUMN_ARTIST_NAME,
            COLUMN_ALBUM, COLUMN_DATA, COLUMN_DURATION, COLUMN_ALBUM_ART, COLUMN_COUNT};

    public MyDBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // As an INTEGER PRIMARY KEY, song_id is the rowid, so each id can exist in only one row.
        db.execSQL("CREATE TABLE " + TABLE_HISTORY + " ("
                + COLUMN_SONG_ID + " INTEGER PRIMARY KEY, "
                + COLUMN_SONG_NAME + " TEXT, "
                + COLUMN_ARTIST_NAME + " TEXT, "
                + COLUMN_ALBUM + " TEXT, "
                + COLUMN_DATA + " TEXT, "
                + COLUMN_DURATION + " INTEGER, "
                + COLUMN_ALBUM_ART + " TEXT, "
                + COLUMN_COUNT + " INTEGER NOT NULL DEFAULT 1, "
                + COLUMN_LAST_PLAYED + " INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The versions are not checked, so every upgrade loses all stored counts.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
        onCreate(db);
    }

    /**
     * Records one play: a song not seen before gets a row with count 1, a known one has its count
     * raised by one. Either way its last-played time becomes now.
     */
    public void addSong(SongInfoModel song) {
        SQLiteDatabase db = getWritableDatabase();
        long now = System.currentTimeMillis();

        // Running the UPDATE first lets its changed-row count decide whether an insert is needed.
        SQLiteStatement update = db.compileStatement("UPDATE " + TABLE_HISTORY + " SET "
                + COLUMN_COUNT + " = " + COLUMN_COUNT + " + 1, "
                + COLUMN_LAST_PLAYED + " = ? WHERE " + COLUMN_SONG_ID + " = ?");
        update.bindLong(1, now);
        update.bindLong(2, song.getSongID());
        // 0 means the song has no row yet; for example, song 42 played twice gets 0 here and an
        // insert with count 1, then 1 here and a count of 2.
        int updated = update.executeUpdateDelete();
        update.close();

        if (updated == 0) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_SONG_ID, song.getSongID());
            values.put(COLUMN_SONG_NAME, song.getSongName());
            values.put(COLUMN_ARTIST_NAME, song.getArtistName());
            values.put(COLUMN_ALBUM, song.getAlbum());
            values.put(COLUMN_DATA, song.getData());
            values.put(COLUMN_DURATION, song.getDuration());
            values.put(COLUMN_ALBUM_ART, song.getAlbumIDArtwork());
            // Matches the column default, so a first play counts as one play.
            values.put(COLUMN_COUNT, 1);
            values.put(COLUMN_LAST_PLAYED, now);
            db.insert(TABLE_HISTORY, null, values);
        }
    }

    /**
     * Songs played at least once, most played first.
     */
    public ArrayList<SongInfoModel> getMostPlayed() {
        // Ties on count go to the later play; two songs played 3 times each are listed latest
        // first.
        return getSongs(COLUMN_COUNT + " DESC, " + COLUMN_LAST_PLAYED + " DESC");
    }

    /**
     * Songs played at least once, the latest play first.
     */
    public ArrayList<SongInfoModel> getRecentlyPlayed() {
        return getSongs(COLUMN_LAST_PLAYED + " DESC");
    }

    private ArrayList<SongInfoModel> getSongs(String orderBy) {
        ArrayList<SongInfoModel> songs = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // No selection or limit, so every recorded song is returned.
        Cursor cursor = db.query(TABLE_HISTORY, COLUMNS, null, null, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                // Arguments follow the COLUMNS indexes: id, name, artist, duration, data, art,
                // with null as the third argument.
                SongInfoModel song = new SongInfoModel(cursor.getLong(0), cursor.getString(1),
                        null, cursor.getString(2), cursor.getLong(5), cursor.getString(4),
                        cursor.getString(6));
                song.setAlbum(cursor.getString(3));
                song.setCount(cursor.getInt(7));
                songs.add(song);
            }
        } finally {
            // Runs even if building a model throws, so the cursor is always released.
            cursor.close();
        }
        return songs;
    }
}
