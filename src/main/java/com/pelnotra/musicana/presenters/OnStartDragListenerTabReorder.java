/*
 * Callback that passes a row's ViewHolder together with its tab model when a drag begins.
 */
package com.pelnotra.musicana.presenters;

import android.support.v7.widget.RecyclerView;

import com.pelnotra.musicana.models.TabsReorderModel;

public interface OnStartDragListenerTabReorder {

    void onStartDrag(RecyclerView.ViewHolder viewHolder, TabsReorderModel tabsReorderModel);

}
