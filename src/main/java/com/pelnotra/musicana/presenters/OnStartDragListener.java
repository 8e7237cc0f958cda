package com.pelnotra.musicana.presenters;

import android.support.v7.widget.RecyclerView;

import com.pelnotra.musicana.models.SongInfoModel;

public interface OnStartDragListener {

    /**
     * Receives the holder to drag together with the song it shows.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder, SongInfoModel songInfoModel);
}
