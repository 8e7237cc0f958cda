package com.pelnotra.musicana.presenters;

public interface ScreenChangeInterface {

    /**
     * 0 SlidingUpPanelFragment, 1 to 3 NowPlayingScreen2 to 4.
     */
    void updateNowPlayingScreen(int screen);
}
