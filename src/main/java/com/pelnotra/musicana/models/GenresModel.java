/*
 * One library genre: its numeric id and display name, both set at construction and only read
 * afterwards.
 */
package com.pelnotra.musicana.models;

public class GenresModel {

    private long genreId;
    private String genreName;

    public GenresModel(long genreId, String genreName) {
        this.genreId = genreId;
        this.genreName = genreName;
    }

    public long getGenreId() {
        return genreId;
    }

    public String getGenreName() {
        return genreName;
    }
}
