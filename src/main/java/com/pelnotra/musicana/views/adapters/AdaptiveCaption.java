package com.pelnotra.musicana.views.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.utils.StorageUtil;

/**
 * Album tiles of the Albums tab and of an artist's screen: loads the cover and, with the adaptive
 * colours for artists and albums switched on, gives the caption the cover's vibrant swatch once it
 * has loaded, as the widgets and the now playing screens do. Without a swatch, or with the switch
 * off, the caption keeps its own colour.
 */
final class AdaptiveCaption {

    private AdaptiveCaption() {
    }

    static void load(Context context, Object albumArt, ImageView into, final View caption) {
        caption.setBackground(null);  // a recycled tile drops the colour of its previous album
        RequestListener<Bitmap> swatch = new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                Palette.from(resource).generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(@NonNull Palette palette) {
                        Palette.Swatch vibrantSwatch = palette.getVibrantSwatch();
                        if (vibrantSwatch != null) {
                            caption.setBackgroundColor(vibrantSwatch.getRgb());
                        }
                    }
                });
                return false;
            }
        };
        Glide.with(context).asBitmap().load(albumArt)
                .apply(new RequestOptions().placeholder(R.drawable.placeholder).error(R.drawable.placeholder))
                .listener(new StorageUtil(context).getAlbumArtistAdaptiveSwitch() ? swatch : null)
                .into(into);
    }
}
