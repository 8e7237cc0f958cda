package com.pelnotra.musicana.models;

import java.io.Serializable;

/**
 * An album of the library. The art is a content URI, a file path, or null while a download runs.
 */
public class AlbumsModel implements Serializable {

    private long albumId;
    private String albumName;
    private String albumArt;
    private String totalSongs;
    private String artistName;

    public AlbumsModel(long albumId, String albumName, String albumArt, String totalSongs, String artistName) {
        this.albumId = albumId;
        this.albumName = albumName;
        this.albumArt = albumArt;
        this.totalSongs = totalSongs;
        this.artistName = artistName;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getAlbumArt() {
        return albumArt;
    }

    public String getTotalSongs() {
        return totalSongs;
    }

    public String getArtistname() {
        return artistName;
    }
}
