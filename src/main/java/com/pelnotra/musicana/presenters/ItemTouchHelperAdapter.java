package com.pelnotra.musicana.presenters;

/**
 * An adapter whose rows can be dragged and swiped.
 */
public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    /**
     * Called once a dragged row is dropped.
     */
    void onDrop();
}
