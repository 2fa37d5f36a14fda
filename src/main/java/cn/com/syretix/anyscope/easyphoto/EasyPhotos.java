package cn.com.syretix.anyscope.easyphoto;

import android.app.Activity;
import android.content.Intent;

/** Opens the album screen for a result: the content URIs chosen there. */
public class EasyPhotos {
    static ImageEngine imageEngine;

    /** pooledUri is taken for its callers; the album always returns the items' content URIs. */
    public static Builder createAlbum(Activity activity, boolean pooledUri, ImageEngine engine) {
        imageEngine = engine;
        return new Builder(activity);
    }

    public static class Builder {
        private final Activity activity;
        private final Intent intent;

        Builder(Activity activity) {
            this.activity = activity;
            intent = new Intent(activity, AlbumActivity.class);
        }

        public Builder setVideo(boolean video) {
            intent.putExtra(AlbumActivity.EXTRA_VIDEO, video);
            return this;
        }

        public Builder setCount(int count) {
            intent.putExtra(AlbumActivity.EXTRA_COUNT, count);
            return this;
        }

        public void start(int requestCode) {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
