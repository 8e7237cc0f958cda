/*
 * Row holders get told when the touch helper picks them up and lets them go.
 */
package com.pelnotra.musicana.presenters;

public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
