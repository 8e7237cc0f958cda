/*
 * Receives the tapped chart tile together with its position in the list.
 */
package com.pelnotra.musicana.presenters;

import com.pelnotra.musicana.models.TopChartsModel;

public interface TopChartsListener {

    void onTopChartsClickedListener(TopChartsModel topChartsModel, int position);
}
