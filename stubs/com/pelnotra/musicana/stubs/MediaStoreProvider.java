/*
 * Imitates the platform's audio media store provider, but it answers only from an in-memory SQLite
 * database filled by scanning one folder when the provider is created, so nothing else on the
 * device's storage is seen and each new provider starts with no playlists.
 */
package com.pelnotra.musicana.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the device's media store (authority {@code media}), for runs without a device.
 * It scans one music folder into an in-memory SQLite database, reading each file's tags with
 * jaudiotagger, and answers the content://media/&lt;volume&gt;/audio/... URIs the app uses:
 * media, media/#, albums, albums/#, artists, artists/#, artists/#/albums, genres, genres/#,
 * genres/#/members, playlists, playlists/#, playlists/#/members, playlists/#/members/# and
 * albumart/# (the cover embedded in one of the album's songs); images/thumbnails answers with no
 * rows, as the store holds no pictures (Glide asks it before it reads an albumart/# cover).
 * <p>
 * Queries are built as the platform builds them:
 * {@code SELECT projection FROM view WHERE (selection) ORDER BY sortOrder}, so a selection that
 * closes the bracket itself (Albums.java: {@code 0==0 ) GROUP BY (album}) works as on a device.
 * <p>
 * The folder is given by {@link #setMusicFolder(File)} or, failing that, by the system property
 * {@code musicana.music.dir}.
 */
public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";
    /** System property naming the music folder when {@link #setMusicFolder(File)} was not called. */
    public static final String MUSIC_DIR_PROPERTY = "musicana.music.dir";

    private static final String[] AUDIO_EXTENSIONS = {"mp3", "m4a", "mp4", "aac", "ogg", "oga", "flac", "wav", "wma", "aif", "aiff", "dsf"};
    private static final String UNKNOWN = "<unknown>";

    private static final int MEDIA = 1;
    private static final int MEDIA_ID = 2;
    private static final int ALBUMS = 3;
    private static final int ALBUM_ID = 4;
    private static final int ARTISTS = 5;
    private static final int ARTIST_ID = 6;
    private static final int ARTIST_ALBUMS = 7;
    private static final int GENRES = 8;
    private static final int GENRE_ID = 9;
    private static final int GENRE_MEMBERS = 10;
    private static final int PLAYLISTS = 11;
    private static final int PLAYLIST_ID = 12;
    private static final int PLAYLIST_MEMBERS = 13;
    private static final int PLAYLIST_MEMBER_ID = 14;
    private static final int ALBUMART_ID = 15;
    private static final int IMAGE_THUMBNAILS = 16;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "*/audio/media", MEDIA);
        URI_MATCHER.addURI(AUTHORITY, "*/audio/media/#", MEDIA_ID);
        URI_MATCHER.addURI(AUTHORITY, "*/audio/albums", ALBUMS);
        URI_MATCHER.addURI(AUTHORITY, "*/audio/albums/#", ALBUM_ID);
        URI_MATCHER.addURI(AUTHORITY, "*/audio/artists", ARTISTS);
        URI_MATCHER.addURI(AUTHORITY, "*/audio/artists/#", ARTIST_ID);
        URI_MATCHER.addURI(AUTHORITY, "*/audio/artists/#/albums", ARTIST_ALBUMS);
        URI_MATCHER.addURI(AUTHORITY, "*/audio/genres", GENRES);
        URI_MATCHER.addURI(AUTHORITY, "*/audio/genres/#", GENRE_ID);
        URI_MATCHER.addURI(AUTHORITY, "*/audio/genres/#/members", GENRE_MEMBERS);
        URI_MATCHER.addURI(AUTHORITY, "*/audio/playlists", PLAYLISTS);
        URI_MATCHER.addURI(AUTHORITY, "*/audio/playlists/#", PLAYLIST_ID);
        URI_MATCHER.addURI(AUTHORITY, "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
        URI_MATCHER.addURI(AUTHORITY, "*/audio/playlists/#/members/#", PLAYLIST_MEMBER_ID);
        URI_MATCHER.addURI(AUTHORITY, "*/audio/albumart/#", ALBUMART_ID);
        URI_MATCHER.addURI(AUTHORITY, "*/images/thumbnails", IMAGE_THUMBNAILS);
    }

    /** Columns of the audio view, in order; the members views repeat them. */
    private static final String[] AUDIO_COLUMNS = {"_id", "_data", "_display_name", "_size", "mime_type",
            "title", "title_key", "duration", "year", "track", "date_added", "date_modified",
            "is_music", "is_ringtone", "is_alarm", "is_notification", "is_podcast", "composer",
            "artist_id", "artist", "artist_key", "album_id", "album", "album_key", "album_artist",
            "genre_id", "genre"};

    private static File sMusicFolder;
    private static MediaStoreProvider sInstance;

    private SQLiteDatabase db;

    /**
     * Sets the folder that the next provider created scans. A provider of an earlier run is let go.
     */
    public static void setMusicFolder(File folder) {
        sMusicFolder = folder;
        sInstance = null;
    }

    /**
     * Rescans one file, like the platform's media scanner: a file that is gone loses its row
     * (and its playlist entries), an existing one is (re)read from its tags and keeps its id.
     */
    public static void scanFile(File file) {
        MediaStoreProvider provider = sInstance;
        if (provider == null) return;
        provider.scan(file);
        provider.notifyAudioChange();
    }

    @Override
    public boolean onCreate() {
        TagOptionSingleton.getInstance().setAndroid(true);
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
        db = SQLiteDatabase.create(null);
        createSchema();
        sInstance = this;
        scanFolder(musicFolder());
        return true;
    }

    private static File musicFolder() {
        if (sMusicFolder != null) return sMusicFolder;
        String dir = System.getProperty(MUSIC_DIR_PROPERTY);
        return dir == null ? null : new File(dir);
    }

    private void createSchema() {
        db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT UNIQUE)");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT UNIQUE)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, duration INTEGER,"
                + " year INTEGER, track INTEGER, date_added INTEGER, date_modified INTEGER,"
                + " is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                + " is_notification INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0, composer TEXT,"
                + " album_artist TEXT, artist_id INTEGER, album_id INTEGER, genre_id INTEGER,"
                + " has_art INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                + " date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");

        // Unlike the platform, whose title_key, artist_key and album_key come from
        // MediaStore.Audio.keyFor (which also drops leading articles and punctuation), these keys
        // are plain lower case, so sorting by them can differ; has_art is a column the platform's
        // audio view does not have.
        db.execSQL("CREATE VIEW audio_v AS SELECT a._id AS _id, a._data AS _data,"
                + " a._display_name AS _display_name, a._size AS _size, a.mime_type AS mime_type,"
                + " a.title AS title, lower(a.title) AS title_key, a.duration AS duration,"
                + " a.year AS year, a.track AS track, a.date_added AS date_added,"
                + " a.date_modified AS date_modified, a.is_music AS is_music, a.is_ringtone AS is_ringtone,"
                + " a.is_alarm AS is_alarm, a.is_notification AS is_notification, a.is_podcast AS is_podcast,"
                + " a.composer AS composer, a.artist_id AS artist_id, ar.artist AS artist,"
                + " lower(ar.artist) AS artist_key, a.album_id AS album_id, al.album AS album,"
                + " lower(al.album) AS album_key, a.album_artist AS album_artist,"
                + " a.genre_id AS genre_id, g.name AS genre, a.has_art AS has_art"
                + " FROM audio a LEFT JOIN artists ar ON ar._id = a.artist_id"
                + " LEFT JOIN albums al ON al._id = a.album_id LEFT JOIN genres g ON g._id = a.genre_id");
        String albumArt = "CASE WHEN MAX(has_art) = 1 THEN 'content://media/external/audio/albumart/' || album_id END";
        db.execSQL("CREATE VIEW albums_v AS SELECT album_id AS _id, album_id, album, album_key,"
                + " artist_id, artist, artist_key, COUNT(*) AS numsongs, MIN(year) AS minyear,"
                + " MAX(year) AS maxyear, " + albumArt + " AS album_art FROM audio_v GROUP BY album_id");
        db.execSQL("CREATE VIEW artist_albums_v AS SELECT album_id AS _id, album_id, album, album_key,"
                + " artist_id, artist, artist_key,"
                + " (SELECT COUNT(*) FROM audio t WHERE t.album_id = audio_v.album_id) AS numsongs,"
                + " COUNT(*) AS numsongs_by_artist, MIN(year) AS minyear, MAX(year) AS maxyear, "
                + albumArt + " AS album_art FROM audio_v GROUP BY artist_id, album_id");
        db.execSQL("CREATE VIEW artists_v AS SELECT artist_id AS _id, artist, artist_key,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                + " FROM audio_v GROUP BY artist_id");
        db.execSQL("CREATE VIEW genres_v AS SELECT _id, name FROM genres"
                + " WHERE _id IN (SELECT genre_id FROM audio)");
        db.execSQL("CREATE VIEW genre_members_v AS SELECT " + join(AUDIO_COLUMNS, "") + ", _id AS audio_id FROM audio_v");
        db.execSQL("CREATE VIEW playlist_members_v AS SELECT m._id AS _id, m.audio_id AS audio_id,"
                + " m.playlist_id AS playlist_id, m.play_order AS play_order, "
                + join(Arrays.copyOfRange(AUDIO_COLUMNS, 1, AUDIO_COLUMNS.length), "v.")
                + " FROM playlist_map m JOIN audio_v v ON v._id = m.audio_id");
    }

    private static String join(String[] columns, String prefix) {
        StringBuilder sb = new StringBuilder();
        for (String column : columns) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(prefix).append(column).append(" AS ").append(column);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- scanning

    private void scanFolder(File folder) {
        if (folder == null || !folder.isDirectory()) return;
        File[] files = folder.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) scanFolder(file);
            else if (isAudio(file)) scan(file);
        }
    }

    private static boolean isAudio(File file) {
        String ext = extension(file.getName());
        for (String audio : AUDIO_EXTENSIONS) if (audio.equals(ext)) return true;
        return false;
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private void scan(File file) {
        String path = file.getAbsolutePath();
        Long id = idForPath(path);
        if (!file.exists()) {
            if (id != null) deleteAudioRow(id);
            return;
        }
        ContentValues values = readFile(file);
        if (id == null) db.insert("audio", null, values);
        else db.update("audio", values, "_id=?", new String[]{String.valueOf(id)});
    }

    private Long idForPath(String path) {
        Cursor c = db.rawQuery("SELECT _id FROM audio WHERE _data=?", new String[]{path});
        try {
            return c.moveToFirst() ? c.getLong(0) : null;
        } finally {
            c.close();
        }
    }

    /** The row for one file, from its tags and file attributes, with names turned into ids. */
    private ContentValues readFile(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String title = null, artist = null, album = null, genre = null, composer = null, albumArtist = null;
        Integer year = null, track = null;
        long duration = 0;
        boolean hasArt = false;
        try {
            AudioFile audioFile = AudioFileIO.read(file);
            AudioHeader header = audioFile.getAudioHeader();
            if (header != null) duration = Math.round(header.getPreciseTrackLength() * 1000);
            Tag tag = audioFile.getTag();
            if (tag != null) {
                title = tag.getFirst(FieldKey.TITLE);
                artist = tag.getFirst(FieldKey.ARTIST);
                album = tag.getFirst(FieldKey.ALBUM);
                genre = tag.getFirst(FieldKey.GENRE);
                composer = tag.getFirst(FieldKey.COMPOSER);
                albumArtist = tag.getFirst(FieldKey.ALBUM_ARTIST);
                year = leadingNumber(tag.getFirst(FieldKey.YEAR));
                track = leadingNumber(tag.getFirst(FieldKey.TRACK));
                hasArt = tag.getFirstArtwork() != null;
            }
        } catch (Exception e) {
            // Unreadable tags: the platform still lists the file, named after it.
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", name);
        values.put("_size", file.length());
        values.put("mime_type", mimeType(extension(name)));
        values.put("title", isEmpty(title) ? (dot > 0 ? name.substring(0, dot) : name) : title);
        values.put("duration", duration);
        values.put("year", year);
        values.put("track", track);
        // Both dates come from the file's last-modified time, whereas the platform sets date_added
        // to when the file entered the store.
        values.put("date_added", file.lastModified() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        values.put("composer", emptyToNull(composer));
        values.put("album_artist", emptyToNull(albumArtist));
        values.put("artist_id", nameId("artists", "artist", isEmpty(artist) ? UNKNOWN : artist));
        File parent = file.getAbsoluteFile().getParentFile();
        values.put("album_id", nameId("albums", "album", isEmpty(album) ? (parent == null ? UNKNOWN : parent.getName()) : album));
        values.put("genre_id", isEmpty(genre) ? null : nameId("genres", "name", genre));
        values.put("has_art", hasArt ? 1 : 0);
        return values;
    }

    private static Integer leadingNumber(String text) {
        if (text == null) return null;
        int end = 0;
        String trimmed = text.trim();
        while (end < trimmed.length() && Character.isDigit(trimmed.charAt(end))) end++;
        return end == 0 ? null : Integer.valueOf(trimmed.substring(0, Math.min(end, 9)));
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String emptyToNull(String text) {
        return isEmpty(text) ? null : text;
    }

    private static String mimeType(String ext) {
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "m4a": case "mp4": case "aac": return "audio/mp4";
            case "ogg": case "oga": return "audio/ogg";
            case "flac": return "audio/flac";
            case "wav": return "audio/x-wav";
            case "wma": return "audio/x-ms-wma";
            default: return "audio/" + ext;
        }
    }

    /** Id of the row of {@code table} whose {@code column} is {@code name}, made if missing. */
    private long nameId(String table, String column, String name) {
        Cursor c = db.rawQuery("SELECT _id FROM " + table + " WHERE " + column + "=?", new String[]{name});
        try {
            if (c.moveToFirst()) return c.getLong(0);
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put(column, name);
        return db.insert(table, null, values);
    }

    private void deleteAudioRow(long id) {
        String[] args = {String.valueOf(id)};
        db.delete("playlist_map", "audio_id=?", args);
        db.delete("audio", "_id=?", args);
    }

    private void notifyAudioChange() {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(Uri.parse("content://media/external/audio"), null);
        }
    }

    // ---------------------------------------------------------------- queries

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        String view;
        String where = null;
        String[] whereArgs = null;
        String defaultOrder;
        switch (match(uri)) {
            case IMAGE_THUMBNAILS:
                return new MatrixCursor(projection == null ? new String[]{"_data"} : projection);
            case MEDIA:
                view = "audio_v";
                defaultOrder = "title_key";
                break;
            case MEDIA_ID:
                view = "audio_v";
                where = "_id=?";
                whereArgs = new String[]{uri.getLastPathSegment()};
                defaultOrder = "title_key";
                break;
            case ALBUMS:
                view = "albums_v";
                defaultOrder = "album_key";
                break;
            case ALBUM_ID:
                view = "albums_v";
                where = "_id=?";
                whereArgs = new String[]{uri.getLastPathSegment()};
                defaultOrder = "album_key";
                break;
            case ARTISTS:
                view = "artists_v";
                defaultOrder = "artist_key";
                break;
            case ARTIST_ID:
                view = "artists_v";
                where = "_id=?";
                whereArgs = new String[]{uri.getLastPathSegment()};
                defaultOrder = "artist_key";
                break;
            case ARTIST_ALBUMS:
                view = "artist_albums_v";
                where = "artist_id=?";
                whereArgs = new String[]{uri.getPathSegments().get(3)};
                defaultOrder = "album_key";
                break;
            case GENRES:
                view = "genres_v";
                defaultOrder = "name";
                break;
            case GENRE_ID:
                view = "genres_v";
                where = "_id=?";
                whereArgs = new String[]{uri.getLastPathSegment()};
                defaultOrder = "name";
                break;
            case GENRE_MEMBERS:
                view = "genre_members_v";
                where = "genre_id=?";
                whereArgs = new String[]{uri.getPathSegments().get(3)};
                defaultOrder = "title_key";
                break;
            case PLAYLISTS:
                view = "playlists";
                defaultOrder = "name";
                break;
            case PLAYLIST_ID:
                view = "playlists";
                where = "_id=?";
                whereArgs = new String[]{uri.getLastPathSegment()};
                defaultOrder = "name";
                break;
            case PLAYLIST_MEMBERS:
                view = "playlist_members_v";
                where = "playlist_id=?";
                whereArgs = new String[]{uri.getPathSegments().get(3)};
                defaultOrder = "play_order";
                break;
            case PLAYLIST_MEMBER_ID:
                view = "playlist_members_v";
                where = "playlist_id=? AND _id=?";
                whereArgs = new String[]{uri.getPathSegments().get(3), uri.getLastPathSegment()};
                defaultOrder = "play_order";
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        // The views hold only the columns listed in AUDIO_COLUMNS and the view definitions, so a
        // projection naming any other platform column, such as bookmark, makes the SQLite query
        // fail here instead of being served.
        sql.append(projection == null || projection.length == 0 ? "*" : join(projection));
        sql.append(" FROM ").append(view);
        if (where != null || selection != null) {
            sql.append(" WHERE ");
            if (where != null) sql.append(where);
            if (where != null && selection != null) sql.append(" AND ");
            if (selection != null) sql.append("(").append(selection).append(")");
        }
        sql.append(" ORDER BY ").append(sortOrder == null || sortOrder.isEmpty() ? defaultOrder : sortOrder);
        Cursor cursor = db.rawQuery(sql.toString(), concat(whereArgs, selectionArgs));
        if (getContext() != null) cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    private static String join(String[] columns) {
        StringBuilder sb = new StringBuilder();
        for (String column : columns) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(column);
        }
        return sb.toString();
    }

    private static String[] concat(String[] first, String[] second) {
        if (first == null) return second;
        if (second == null) return first;
        String[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    private static int match(Uri uri) {
        return URI_MATCHER.match(uri);
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        switch (match(uri)) {
            case MEDIA:
            case GENRE_MEMBERS:
            case PLAYLIST_MEMBERS:
                return "vnd.android.cursor.dir/audio";
            case MEDIA_ID:
            case PLAYLIST_MEMBER_ID:
                return "vnd.android.cursor.item/audio";
            case ALBUMS:
            case ARTIST_ALBUMS:
                return "vnd.android.cursor.dir/albums";
            case ALBUM_ID:
                return "vnd.android.cursor.item/album";
            case ARTISTS:
                return "vnd.android.cursor.dir/artists";
            case ARTIST_ID:
                return "vnd.android.cursor.item/artist";
            case GENRES:
                return "vnd.android.cursor.dir/genre";
            case GENRE_ID:
                return "vnd.android.cursor.item/genre";
            case PLAYLISTS:
                return "vnd.android.cursor.dir/playlist";
            case PLAYLIST_ID:
                return "vnd.android.cursor.item/playlist";
            case ALBUMART_ID:
                return "image/*";
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- changes

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        long id;
        switch (match(uri)) {
            case MEDIA: {
                String path = row.getAsString("_data");
                Long existing = path == null ? null : idForPath(path);
                if (existing != null) {
                    id = existing;
                } else {
                    ContentValues scanned = path != null && new File(path).isFile()
                            ? readFile(new File(path)) : new ContentValues();
                    id = db.insert("audio", "_data", scanned);
                }
                if (row.size() > 0) updateAudio(row, "_id=?", new String[]{String.valueOf(id)});
                notifyAudioChange();
                return ContentUris.withAppendedId(uri, id);
            }
            case PLAYLISTS: {
                long now = System.currentTimeMillis() / 1000;
                if (!row.containsKey("date_added")) row.put("date_added", now);
                if (!row.containsKey("date_modified")) row.put("date_modified", now);
                id = db.insert("playlists", null, row);
                break;
            }
            case PLAYLIST_MEMBERS: {
                String playlistId = uri.getPathSegments().get(3);
                row.put("playlist_id", Long.parseLong(playlistId));
                if (!row.containsKey("play_order")) {
                    Cursor c = db.rawQuery("SELECT IFNULL(MAX(play_order) + 1, 0) FROM playlist_map WHERE playlist_id=?",
                            new String[]{playlistId});
                    try {
                        c.moveToFirst();
                        row.put("play_order", c.getInt(0));
                    } finally {
                        c.close();
                    }
                }
                id = db.insert("playlist_map", null, row);
                break;
            }
            default:
                throw new UnsupportedOperationException("Invalid URI for insert: " + uri);
        }
        if (id < 0) return null;
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Deleting a song removes its file too (as on Android 10 and later), its playlist entries
     * and its row; deleting a playlist removes its entries.
     */
    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        int count;
        switch (match(uri)) {
            case MEDIA:
            case MEDIA_ID: {
                String where = withId(uri, match(uri) == MEDIA_ID ? "_id" : null, selection);
                String[] args = withIdArg(uri, match(uri) == MEDIA_ID, selectionArgs);
                List<Long> ids = new ArrayList<>();
                Cursor c = db.rawQuery("SELECT _id, _data FROM audio_v" + (where == null ? "" : " WHERE " + where), args);
                try {
                    while (c.moveToNext()) {
                        ids.add(c.getLong(0));
                        String path = c.getString(1);
                        if (path != null) new File(path).delete();
                    }
                } finally {
                    c.close();
                }
                for (Long id : ids) deleteAudioRow(id);
                count = ids.size();
                notifyAudioChange();
                return count;
            }
            case PLAYLISTS:
            case PLAYLIST_ID: {
                boolean single = match(uri) == PLAYLIST_ID;
                String where = withId(uri, single ? "_id" : null, selection);
                String[] args = withIdArg(uri, single, selectionArgs);
                db.execSQL("DELETE FROM playlist_map WHERE playlist_id IN (SELECT _id FROM playlists"
                        + (where == null ? "" : " WHERE " + where) + ")", args == null ? new String[0] : args);
                count = db.delete("playlists", where, args);
                break;
            }
            case PLAYLIST_MEMBERS:
            case PLAYLIST_MEMBER_ID: {
                List<String> args = new ArrayList<>();
                StringBuilder where = new StringBuilder("playlist_id=?");
                args.add(uri.getPathSegments().get(3));
                if (match(uri) == PLAYLIST_MEMBER_ID) {
                    where.append(" AND _id=?");
                    args.add(uri.getLastPathSegment());
                }
                if (selection != null) where.append(" AND (").append(selection).append(")");
                if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
                count = db.delete("playlist_map", where.toString(), args.toArray(new String[0]));
                break;
            }
            default:
                throw new UnsupportedOperationException("Invalid URI for delete: " + uri);
        }
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        if (values == null || values.size() == 0) return 0;
        int count;
        switch (match(uri)) {
            case MEDIA:
            case MEDIA_ID: {
                boolean single = match(uri) == MEDIA_ID;
                count = updateAudio(values, withId(uri, single ? "_id" : null, selection),
                        withIdArg(uri, single, selectionArgs));
                if (count > 0) notifyAudioChange();
                return count;
            }
            case PLAYLISTS:
            case PLAYLIST_ID: {
                boolean single = match(uri) == PLAYLIST_ID;
                ContentValues row = new ContentValues(values);
                if (!row.containsKey("date_modified")) row.put("date_modified", System.currentTimeMillis() / 1000);
                count = db.update("playlists", row, withId(uri, single ? "_id" : null, selection),
                        withIdArg(uri, single, selectionArgs));
                break;
            }
            case PLAYLIST_MEMBER_ID:
                if ("true".equals(uri.getQueryParameter("move"))) {
                    // MediaStore.Audio.Playlists.Members.moveItem(resolver, playlistId, from, to):
                    // members/<from>?move=true with play_order = to; both are positions.
                    count = moveMember(Long.parseLong(uri.getPathSegments().get(3)),
                            Integer.parseInt(uri.getLastPathSegment()), values.getAsInteger("play_order"));
                    break;
                }
                // fall through: a plain update of one entry
            case PLAYLIST_MEMBERS: {
                List<String> args = new ArrayList<>();
                StringBuilder where = new StringBuilder("playlist_id=?");
                args.add(uri.getPathSegments().get(3));
                if (match(uri) == PLAYLIST_MEMBER_ID) {
                    where.append(" AND _id=?");
                    args.add(uri.getLastPathSegment());
                }
                if (selection != null) where.append(" AND (").append(selection).append(")");
                if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
                count = db.update("playlist_map", values, where.toString(), args.toArray(new String[0]));
                break;
            }
            default:
                throw new UnsupportedOperationException("Invalid URI for update: " + uri);
        }
        if (count > 0) notifyChange(uri);
        return count;
    }

    /** Moves the entry at position {@code from} to position {@code to}, keeping the set of play_order values. */
    private int moveMember(long playlistId, int from, int to) {
        List<Long> ids = new ArrayList<>();
        List<Integer> orders = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT _id, play_order FROM playlist_map WHERE playlist_id=? ORDER BY play_order, _id",
                new String[]{String.valueOf(playlistId)});
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
                orders.add(c.getInt(1));
            }
        } finally {
            c.close();
        }
        if (from < 0 || from >= ids.size() || to < 0 || to >= ids.size()) return 0;
        ids.add(to, ids.remove(from));
        db.beginTransaction();
        try {
            for (int i = 0; i < ids.size(); i++) {
                ContentValues row = new ContentValues();
                row.put("play_order", orders.get(i));
                db.update("playlist_map", row, "_id=?", new String[]{String.valueOf(ids.get(i))});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return 1;
    }

    /** Updates audio rows; artist, album and genre names become ids of those tables. */
    private int updateAudio(ContentValues values, String where, String[] args) {
        ContentValues row = new ContentValues(values);
        if (row.containsKey("artist")) {
            String artist = row.getAsString("artist");
            row.remove("artist");
            row.put("artist_id", nameId("artists", "artist", isEmpty(artist) ? UNKNOWN : artist));
        }
        if (row.containsKey("album")) {
            String album = row.getAsString("album");
            row.remove("album");
            row.put("album_id", nameId("albums", "album", isEmpty(album) ? UNKNOWN : album));
        }
        if (row.containsKey("genre")) {
            String genre = row.getAsString("genre");
            row.remove("genre");
            row.put("genre_id", isEmpty(genre) ? null : nameId("genres", "name", genre));
        }
        // The selection may name view columns (artist, album...): pick the rows through the view.
        String rows = "_id IN (SELECT _id FROM audio_v" + (where == null ? "" : " WHERE " + where) + ")";
        return db.update("audio", row, rows, args);
    }

    private static String withId(Uri uri, String idColumn, String selection) {
        if (idColumn == null) return selection;
        return idColumn + "=?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    private static String[] withIdArg(Uri uri, boolean single, String[] selectionArgs) {
        return single ? concat(new String[]{uri.getLastPathSegment()}, selectionArgs) : selectionArgs;
    }

    private void notifyChange(Uri uri) {
        if (getContext() != null) getContext().getContentResolver().notifyChange(uri, null);
    }

    // ---------------------------------------------------------------- album art

    /** albumart/#: the cover embedded in one of the album's songs. */
    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        if (match(uri) != ALBUMART_ID) throw new FileNotFoundException("No file for " + uri);
        String albumId = uri.getLastPathSegment();
        Cursor c = db.rawQuery("SELECT _data FROM audio WHERE album_id=? AND has_art=1 ORDER BY _id LIMIT 1",
                new String[]{albumId});
        String path;
        try {
            if (!c.moveToFirst()) throw new FileNotFoundException("No album art for album " + albumId);
            path = c.getString(0);
        } finally {
            c.close();
        }
        try {
            Tag tag = AudioFileIO.read(new File(path)).getTag();
            Artwork artwork = tag == null ? null : tag.getFirstArtwork();
            if (artwork == null || artwork.getBinaryData() == null) {
                throw new FileNotFoundException("No album art for album " + albumId);
            }
            File out = new File(getContext().getCacheDir(), "albumart_" + albumId);
            FileOutputStream stream = new FileOutputStream(out);
            try {
                stream.write(artwork.getBinaryData());
            } finally {
                stream.close();
            }
            return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new FileNotFoundException("Cannot read album art of " + path + ": " + e);
        }
    }
}
