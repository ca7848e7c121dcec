/*
 * Turns android.resource URIs into bitmaps in two steps. The drawable decoder first loads a
 * Drawable for the URI. DrawableTransformer then renders that Drawable into a bitmap resource at
 * the requested width and height, using the bitmap pool.
 */
package image.decode;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.drawable.ResourceDrawableDecoder;

/**
 * A {@link ResourceDecoder} that decodes {@code android.resource} {@link Uri Uris}
 * to {@link android.graphics.Bitmap Bitmaps}.
 */
public class UriDrawableDecoder implements ResourceDecoder<Uri, Bitmap> {
    private final ResourceDrawableDecoder drawableLoader;
    private final BitmapPool bitmapPool;

    public UriDrawableDecoder(ResourceDrawableDecoder drawableLoader, BitmapPool bitmapPool) {
        this.drawableLoader = drawableLoader;
        this.bitmapPool = bitmapPool;
    }

    @Override
    public Resource<Bitmap> decode(Uri uri, int width, int height, Options options) {
        Resource<Drawable> drawableResource = drawableLoader.decode(uri, width, height, options);
        // Null from the drawable decoder means it could not load the URI, and this decoder returns
        // null in turn instead of transforming.
        if (drawableResource == null) {
            return null;
        }
        Drawable drawable = drawableResource.get();
        return DrawableTransformer.transform(bitmapPool, drawable, width, height);
    }

    @Override
    public boolean handles(Uri source, Options options) {
        final String scheme = source.getScheme();
        // Only the URI scheme is checked: any URI using the android.resource scheme is accepted,
        // and any other scheme, such as content, is rejected.
        return ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme);
    }
}
