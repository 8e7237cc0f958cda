package com.pelnotra.musicana.presenters;

/**
 * Lets the equalizer screen drive the playing service's effects.
 */
public interface EqualizerInterface {

    void updateBandLevels(int band, int progress);

    void setPresets(int presetPos);

    void updateEqualizerStatus(boolean status);
}
