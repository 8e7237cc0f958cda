/*
 * Fixed action strings, each prefixed with the app package name. A sender and a receiver match
 * only when they use identical strings, so changing a value breaks every pairing that uses that
 * constant. Several values differ in spelling or case from their constant names, such as
 * "Handler", "Paused" and "SLEEPTIME", so searching for the constant name will not find the value.
 */
package com.pelnotra.musicana.utils;

public class ConstantsForBroadCast {

    public static final String ACTION_CHANGE_BACKGROUND = "com.pelnotra.musicana.ACTION_CHANGE_BACKGROUND";

    public static final String ACTION_EQUALIZER_SWITCH = "com.pelnotra.musicana.EQUALIZER_SWITCH";

    public static final String ACTION_HANDLER = "com.pelnotra.musicana.Handler";

    public static final String ACTION_KILL_APP = "com.pelnotra.musicana.ACTION_KILL_APP";

    public static final String ACTION_PAUSED = "com.pelnotra.musicana.Paused";

    public static final String ACTION_PLAYED = "com.pelnotra.musicana.Played";

    public static final String ACTION_PLAY_NEXT = "com.pelnotra.musicana.ACTION_PLAY_NEXT";

    /**
     * The _WIDGET variants are distinct strings from their plain counterparts, so a receiver that
     * filters on ACTION_PLAY_NEXT does not receive ACTION_PLAY_NEXT_WIDGET, and the reverse holds
     * too.
     */
    public static final String ACTION_PLAY_NEXT_WIDGET = "com.pelnotra.musicana.ACTION_PLAY_NEXT_WIDGET";

    public static final String ACTION_PLAY_PLAY_PAUSE = "com.pelnotra.musicana.ACTION_PLAY_PLAY_PAUSE";

    public static final String ACTION_PLAY_PREVIOUS = "com.pelnotra.musicana.ACTION_PLAY_PREVIOUS";

    public static final String ACTION_PLAY_PREVIOUS_WIDGET = "com.pelnotra.musicana.ACTION_PLAY_PREVIOUS_WIDGET";

    public static final String ACTION_PLAY_SEEKBAR = "com.pelnotra.musicana.ACTION_PLAY_SEEKBAR";

    public static final String ACTION_PLAY_SHARE = "com.pelnotra.musicana.ACTION_PLAY_SHARE";

    public static final String ACTION_PLAY_SHUFFLE_ALL = "com.pelnotra.musicana.ACTION_PLAY_SHUFFLE_ALL";

    public static final String ACTION_PLAY_SLIDE_PLAY_PAUSE = "com.pelnotra.musicana.ACTION_PLAY_SLIDE_PLAY_PAUSE";

    public static final String ACTION_PLAY_SLIDE_PLAY_PAUSE_WIDGET = "com.pelnotra.musicana.ACTION_PLAY_SLIDE_PLAY_PAUSE_WIDGET";

    public static final String ACTION_SLEEPTIME = "com.pelnotra.musicana.SLEEPTIME";

    public static final String ACTION_SLIDE_DOWN = "com.pelnotra.musicana.ACTION_SLIDE_DOWN";

    public static final String ACTION_SLIDE_UP = "com.pelnotra.musicana.ACTION_SLIDE_UP";

    public static final String ACTION_SONG_DEPENDENCIES = "com.pelnotra.musicana.SONG_DEPENDENCIES";

    public static final String ACTION_UPDATE_FAV = "com.pelnotra.musicana.ACTION_UPDATE_FAV";

    public static final String ACTION_UPDATE_PLAYLIST_NAME = "com.pelnotra.musicana.ACTION_UPDATE_PLAYLIST_NAME";

    public static final String ACTION_UPDATE_SONG_DURATION_FILTER = "com.pelnotra.musicana.ACTION_UPDATE_SONG_DURATION_FILTER";

    public static final String ACTION_UPDATE_SONG_FOLDER_FILTER = "com.pelnotra.musicana.ACTION_UPDATE_SONG_FOLDER_FILTER";

    public static final String ACTION_UPDATE_SONG_TAGS = "com.pelnotra.musicana.ACTION_UPDATE_SONG_TAGS";

    /**
     * Unlike UPDATE_MAINACTIVITY_VIEWPAGER below, this value carries the ACTION_ prefix in its
     * string, so the two never match each other.
     */
    public static final String ACTION_UPDATE_TABS = "com.pelnotra.musicana.ACTION_UPDATE_TABS";

    public static final String UPDATE_MAINACTIVITY_VIEWPAGER = "com.pelnotra.musicana.UPDATE_MAINACTIVITY_VIEWPAGER";
}
