/*
 * Runs the app once end to end and prints what it shows, with no assertions. It sets the media
 * store over the chosen folder and launches through the splash screen. It then prints the tab
 * titles and the rows of the list on the current page, and writes a PNG of the whole window.
 */
package com.pelnotra.musicana;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelnotra.musicana.views.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: runs the app under Robolectric as its user would, over the sample music or the
 * folder that the system property musicana.music.dir names, prints what the library screen shows
 * and saves it as target/musicana-start.png.
 * <p>
 * mvn test -Dtest=StartApp [-Dmusicana.music.dir=/path/to/music]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws IOException {
        String folder = System.getProperty("musicana.music.dir");
        // An unset or empty property falls back to copying the sample music; otherwise the named
        // folder is scanned in place.
        File music = folder == null || folder.isEmpty() ? MediaStoreSetup.setUp() : MediaStoreSetup.setUp(new File(folder));
        System.out.println("Music folder: " + music);

        MainActivity main = AppDriver.startApp();
        ViewPager pager = main.findViewById(R.id.viewpager);
        System.out.println("Tabs: " + AppDriver.tabTitles(pager));
        System.out.println("Showing: " + pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        // ViewPager keeps neighbouring pages as children too, so the list is picked by the current
        // page's position and not taken as the first one found.
        RecyclerView list = visibleList(main.findViewById(R.id.viewpager), pager.getCurrentItem());
        if (list != null) {
            for (String row : AppDriver.rows(list)) {
                System.out.println("  " + row);
            }
        }

        View root = main.getWindow().getDecorView().getRootView();
        // The bitmap takes the decor view's laid-out size. The qualifiers fix the screen at
        // 411×731 dp at xxhdpi (three pixels per dp), which is 1233×2193 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so it resolves against the working directory; under Maven that is
        // the module folder holding target.
        File png = new File("target/musicana-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static RecyclerView visibleList(View view, int page) {
        ViewPager pager = (ViewPager) view;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // Page n lies at a left offset of n times the pager width; with a width of 1233, page
            // 2 starts at 2466. Children are not kept in page order, so the offset is what
            // identifies the page.
            if (child.getLeft() == page * pager.getWidth()) {
                return find(child);
            }
        }
        // With no child at that offset, start prints no rows.
        return null;
    }

    private static RecyclerView find(View view) {
        // isShown needs the view and every ancestor to be visible, so a hidden list is passed
        // over. The search is depth first and returns the first match.
        if (view instanceof RecyclerView && view.isShown()) return (RecyclerView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
