/*
 * Handles taps and menu actions on online song rows; each call passes the song, its position, and
 * the whole list it sits in.
 */
package com.pelnotra.musicana.presenters;

import com.pelnotra.musicana.models.SongInfoModel;

import java.util.ArrayList;

public interface SongClickListenerOnline {

    void onClick(SongInfoModel songInfoModel, int position, ArrayList<SongInfoModel> songList);

    void playNow(SongInfoModel songInfoModel, int position, ArrayList<SongInfoModel> songList);

    void addToPlaylist(SongInfoModel songInfoModel, int position, ArrayList<SongInfoModel> songList);
}
