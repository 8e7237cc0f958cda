package com.pelnotra.musicana.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.pelnotra.musicana.AppDriver;
import com.pelnotra.musicana.MediaStoreSetup;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The "adaptive colours for artists and albums" switch on the Albums tab. Real pixels are needed
 * for the palette, hence native graphics. The sample albums' embedded covers are plain colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdaptiveAlbumColoursTest {

    @Before
    public void setUp() {
        MediaStoreSetup.setUp();
    }

    /** Starts the app with the switch set and returns the Albums tab's grid once the covers have loaded. */
    private static RecyclerView albums(boolean adaptive) {
        new StorageUtil(RuntimeEnvironment.getApplication()).setAlbumArtistAdaptiveSwitch(adaptive);
        MainActivity main = AppDriver.startApp();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        for (int i = 0; i < 5; i++) AppDriver.settle();
        main.finish();
        return main.findViewById(R.id.albums_reyclerView);
    }

    private static Drawable caption(RecyclerView albums, int tile) {
        return albums.getChildAt(tile).findViewById(R.id.albumCaption).getBackground();
    }

    @Test
    public void captionTakesTheCoversColourWithTheSwitchOnAndKeepsItsOwnWithoutASwatchOrWithItOff() {
        RecyclerView on = albums(true);
        assertEquals("Northern Lights | Ada Vale", AppDriver.rows(on).get(1));
        int colour = ((ColorDrawable) caption(on, 1)).getColor();  // the cover is plain #285AC8
        assertEquals(0x28, Color.red(colour), 4);
        assertEquals(0x5A, Color.green(colour), 4);
        assertEquals(0xC8, Color.blue(colour), 4);
        assertNull(caption(on, 0));  // City Hours has no cover

        assertNull(caption(albums(false), 1));
    }
}
