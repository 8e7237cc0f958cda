/*
 * Formats millisecond durations as minutes and zero-padded seconds.
 */
package com.pelnotra.musicana.utils;

import com.pelnotra.musicana.models.ArtistsModel;

import java.util.ArrayList;

public class Utility {

    private static ArrayList<ArtistsModel> ArtistsList = new ArrayList<>();

    /**
     * Minutes are not capped at 59: 3725000 ms gives 3725 s, then 62 min and 5 s, so "62:05".
     * Likewise 125000 ms gives "2:05".
     */
    public static String convertDuration(long duration) {
        long sec = duration / 1000;
        long min = sec / 60;
        sec = sec % 60;

        return String.format("%d:%02d", min, sec);
    }

}
