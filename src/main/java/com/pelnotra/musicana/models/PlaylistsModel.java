package com.pelnotra.musicana.models;

/**
 * A playlist row: a built-in list (Recently added, Recently played, Most played) or a playlist
 * of the media store.
 */
public class PlaylistsModel {

    private String playlistTypes;
    private long playlistID;

    public PlaylistsModel(String playlistTypes, long playlistID) {
        this.playlistTypes = playlistTypes;
        this.playlistID = playlistID;
    }

    public String getPlaylistTypes() {
        return playlistTypes;
    }

    public int getPlaylistID() {
        return (int) playlistID;
    }
}
