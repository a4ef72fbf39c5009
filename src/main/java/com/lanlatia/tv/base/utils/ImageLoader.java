package com.lanlatia.tv.base.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads list images with Glide. Glide cancels a reused row's earlier request when the same
 * ImageView gets a new one, so the row position is not needed to keep rows apart.
 */
public class ImageLoader {
    private static volatile ImageLoader instance;
    private final Context appContext;

    private ImageLoader(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader(context);
                }
            }
        }
        return instance;
    }

    public void loadImageForList(String url, ImageView target, int position) {
        if (url == null || url.isEmpty()) {
            Glide.with(appContext).clear(target);
            target.setImageDrawable(null);
            return;
        }
        Glide.with(appContext).load(url).into(target);
    }
}
