/*
 * Holds one artist's name, id, album count and track count, all kept as strings and set only in
 * the constructor; being Serializable, an instance can go whole into an Intent extra or Bundle.
 */
package com.pelnotra.musicana.models;

import java.io.Serializable;

public class ArtistsModel implements Serializable {

    private String artistsName;
    /**
     * A String here, unlike the long ids of the album and genre models.
     */
    private String artistID;
    private String artistAlbums;
    private String artistTracks;

    public ArtistsModel(String artistsName, String artistID, String artistAlbums, String artistTracks) {
        this.artistsName = artistsName;
        this.artistID = artistID;
        this.artistAlbums = artistAlbums;
        this.artistTracks = artistTracks;
    }

    public String getArtistsName() {
        return artistsName;
    }

    public String getArtistID() {
        return artistID;
    }

    public String getArtistAlbums() {
        return artistAlbums;
    }

    public String getArtistTracks() {
        return artistTracks;
    }
}
