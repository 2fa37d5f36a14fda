/*
 * The album calls this for each grid cell to put a URI's image into its ImageView.
 */
package cn.com.syretix.anyscope.easyphoto;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

/** Loads one album cell. */
public interface ImageEngine {
    void loadPhoto(Context context, Uri uri, ImageView imageView);
}
