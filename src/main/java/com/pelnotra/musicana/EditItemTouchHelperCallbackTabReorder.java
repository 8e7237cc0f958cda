package com.pelnotra.musicana;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.pelnotra.musicana.presenters.ItemTouchHelperAdapter;

/**
 * Drag-to-reorder for the tab editor. Rows move only from their drag handle (the adapter starts
 * the drag on touch), never by long press, and cannot be swiped away. Each finished drag reports
 * onDrop, which marks the order as changed.
 */
public class EditItemTouchHelperCallbackTabReorder extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter mAdapter;

    /**
     * The context is the tab editor screen; nothing here needs it.
     */
    public EditItemTouchHelperCallbackTabReorder(ItemTouchHelperAdapter adapter, Context context) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        return mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Swiping is off.
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        mAdapter.onDrop();
    }
}
