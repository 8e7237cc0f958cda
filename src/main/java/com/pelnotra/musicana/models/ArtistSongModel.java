package com.pelnotra.musicana.models;

import android.net.Uri;

/**
 * A tile of an artist's screen: an album of the artist, or, made from a title alone, the
 * "All songs" tile that has no album.
 */
public class ArtistSongModel {

    private String artistName;
    private String albumName;
    private Long albumId;
    private Uri albumArt;
    private String totSongs;

    public ArtistSongModel(String albumName) {
        this.albumName = albumName;
    }

    public ArtistSongModel(String artistName, String albumName, Long albumId, Uri albumArt, String totSongs) {
        this.artistName = artistName;
        this.albumName = albumName;
        this.albumId = albumId;
        this.albumArt = albumArt;
        this.totSongs = totSongs;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getAlbumName() {
        return albumName;
    }

    public Long getAlbumId() {
        return albumId;
    }

    public Uri getAlbumArt() {
        return albumArt;
    }

    public String getTotSongs() {
        return totSongs;
    }
}
