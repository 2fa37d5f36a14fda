/*
 * Serves the album as its ImageEngine by handing each cell's content URI to Glide, which loads the
 * image into that cell.
 */
package cn.com.syretix.anyscope.activities;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import cn.com.syretix.anyscope.easyphoto.ImageEngine;

/** Loads the album's cells with Glide. */
public class GlideEngine implements ImageEngine {
    /**
     * One shared instance with no state; getInstance always returns it.
     */
    private static final GlideEngine glideEngine = new GlideEngine();

    public static GlideEngine getInstance() {
        return glideEngine;
    }

    @Override
    public void loadPhoto(Context context, Uri uri, ImageView imageView) {
        Glide.with(context).load(uri).into(imageView);
    }
}
