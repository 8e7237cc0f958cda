package com.pelnotra.musicana.presenters;

import android.widget.LinearLayout;

import com.pelnotra.musicana.models.SongInfoModel;

/**
 * What a song row offers: a tap, a long press, and the actions of its expanded panel.
 */
public interface SongClickListener {

    void onClick(SongInfoModel songInfoModel, int position, LinearLayout linearLayout);

    void OnLongClick(SongInfoModel songInfoModel, int position, LinearLayout linearLayout);

    void playNow(SongInfoModel songInfoModel, int position);

    void addToPlaylist(SongInfoModel songInfoModel);

    void deleteSong(SongInfoModel songInfoModel, int position);

    void editTags(SongInfoModel songInfoModel);

    void setRingtone(SongInfoModel songInfoModel);

    void shareSong(SongInfoModel songInfoModel);
}
