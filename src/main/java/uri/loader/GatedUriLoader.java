/*
 * Glide loader that turns MediaStore video URIs into thumbnail streams, but only for
 * thumbnail-sized requests whose VideoDecoder.TARGET_FRAME option is -1. For any other request
 * buildLoadData returns null, which lets Glide fall back to other loaders. The Factory builds a
 * new loader each time Glide asks and holds nothing to release.
 */
package uri.loader;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;
import com.bumptech.glide.load.data.mediastore.ThumbFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.resource.bitmap.VideoDecoder;
import com.bumptech.glide.signature.ObjectKey;

public class GatedUriLoader implements ModelLoader<Uri, InputStream> {
    private final Context context;

    public GatedUriLoader(Context context) {
        // Only the application context is kept, so the loader retains no activity context.
        this.context = context.getApplicationContext();
    }

    // True only when the option VideoDecoder.TARGET_FRAME is present and set to -1.
    private boolean isDurationUnset(Options options) {
        Long videoDurationMs = options.get(VideoDecoder.TARGET_FRAME);
        return videoDurationMs != null && videoDurationMs == -1L;
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(Uri uri, int width, int height, Options options) {
        if (MediaStoreUtil.isThumbnailSize(width, height) && isDurationUnset(options)) {
            // The cache key is the URI alone, so every qualifying size shares one key.
            return new ModelLoader.LoadData<>(new ObjectKey(uri), ThumbFetcher.buildVideoFetcher(context, uri));
        }
        return null;
    }

    @Override
    public boolean handles(Uri uri) {
        return MediaStoreUtil.isMediaStoreVideoUri(uri);
    }

    public static class Factory implements ModelLoaderFactory<Uri, InputStream> {
        private final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new GatedUriLoader(context);
        }

        @Override
        public void teardown() {
            // Nothing to release.
        }
    }
}
