/*
 * Serializable data holder for one song, album or genre entry in the music library. Each of the
 * three constructors fills a different subset of fields, and the rest keep Java defaults: null
 * strings and zero numbers. Equality depends on songID alone, so objects built by the album
 * constructor all have songID 0 and compare equal to one another.
 */
package com.pelnotra.musicana.models;

import java.io.Serializable;

/**
 * All non-static fields are serialized, including the isSelected flag, because none is marked
 * transient.
 */
public class SongInfoModel implements Serializable {

    /**
     * These fields are public and are also reachable through getters and setters, so code may
     * change them directly without going through a setter.
     */
    public String Genre;
    public String SongUrl;
    public String ArtistName;
    public String SongName;
    public String Album;
    public String albumIDArtwork;
    public String data;
    public String artistID;

    public long duration;
    public String date_added;
    private boolean isSelected = false;
    private long albumID;
    private long songID;
    private int year;
    /**
     * count and genreID are set by no constructor; they stay 0 until setCount or setGenreID is
     * called.
     */
    private int count;
    private long genreID;


    /**
     * Builds a song entry with an artist ID but no album ID, year or date; albumID and year stay
     * 0.
     */
    public SongInfoModel(long songID, String songName, String artist_id, String artistName, long duration, String data, String albumIDArtwork) {
        this.songID = songID;
        this.SongName = songName;
        this.ArtistName = artistName;
        this.duration = duration;
        this.data = data;
        this.albumIDArtwork = albumIDArtwork;
        this.artistID = artist_id;
    }

    /**
     * Builds an album entry; songID stays 0, and that is the value equals compares.
     */
    public SongInfoModel(long albumID, String album, String albumIDArtwork, String artistName) {
        this.albumID = albumID;
        this.Album = album;
        this.albumIDArtwork = albumIDArtwork;
        this.ArtistName = artistName;
    }

    /**
     * year and albumID are boxed parameters stored into primitive fields, so passing null for
     * either throws NullPointerException on unboxing. artistID is not set here and stays null.
     */
    public SongInfoModel(long songID, String songName, String artistName, String date_added, String albumName, Integer year, long duration, String data, Long albumID, String albumIDArtwork) {
        this.songID = songID;
        this.SongName = songName;
        this.ArtistName = artistName;
        this.date_added = date_added;
        this.Album = albumName;
        this.year = year;
        this.duration = duration;
        this.data = data;
        this.albumIDArtwork = albumIDArtwork;
        this.albumID = albumID;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails the instanceof check and returns false. Two songs with the same ID
        // but different names or paths still compare equal.
        if (!(obj instanceof SongInfoModel)) return false;
        return ((SongInfoModel) obj).getSongID() == this.getSongID();
    }

    public String getAlbum() {
        return Album;
    }

    /**
     * Boxes the primitive field, so it never returns null; an unset album ID reads as 0.
     */
    public Long getAlbumID() {
        return albumID;
    }

    public String getAlbumIDArtwork() {
        return albumIDArtwork;
    }

    public String getArtistID() {
        return artistID;
    }

    public String getArtistName() {
        return ArtistName;
    }

    public int getCount() {
        return count;
    }

    public String getData() {
        return data;
    }

    public String getDate_added() {
        return date_added;
    }

    public long getDuration() {
        return duration;
    }

    public String getGenre() {
        return Genre;
    }

    public long getGenreID() {
        return genreID;
    }

    public long getSongID() {
        return songID;
    }

    public String getSongName() {
        return SongName;
    }

    public String getSongUrl() {
        return SongUrl;
    }

    /**
     * Boxed from the primitive field, so an unset year comes back as 0, never null.
     */
    public Integer getYear() {
        return year;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setAlbum(String album) {
        Album = album;
    }

    /**
     * Unboxes its argument, so a null albumID throws NullPointerException.
     */
    public void setAlbumID(Long albumID) {
        this.albumID = albumID;
    }

    public void setAlbumIDArtwork(String albumIDArtwork) {
        this.albumIDArtwork = albumIDArtwork;
    }

    public void setArtistID(String artistID) {
        this.artistID = artistID;
    }

    public void setArtistName(String artistName) {
        ArtistName = artistName;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setDate_added(String date_added) {
        this.date_added = date_added;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setGenre(String genre) {
        Genre = genre;
    }

    public void setGenreID(long genreID) {
        this.genreID = genreID;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setSongID(long songID) {
        this.songID = songID;
    }

    public void setSongName(String songName) {
        SongName = songName;
    }

    public void setSongUrl(String songUrl) {
        this.SongUrl = songUrl;
    }

    /**
     * Unboxes its argument, so passing null throws NullPointerException.
     */
    public void setYear(Integer year) {
        this.year = year;
    }

    @Override
    public String toString() {
        // Only the song name is printed, so album-style entries show SongName='null'.
        return "SongInfoModel{" +
                "SongName='" + SongName + '\'' +
                '}';
    }
}
