/*
 * Adapts a decoded bitmap resource into a drawable resource. Size, recycling and initialization
 * all forward to the wrapped bitmap resource, while `get` builds a BitmapDrawable around the
 * wrapped bitmap using the stored Resources.
 */
package image.decode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

/**
 * Wraps a {@link Bitmap} resource and hands it out as a {@link BitmapDrawable} built with the given
 * {@link android.content.res.Resources}.
 */
public final class BitmapDrawableResource implements Resource<BitmapDrawable>, Initializable {
    private final Resources resources;
    private final Resource<Bitmap> bitmapResource;

    private BitmapDrawableResource(Resources resources, Resource<Bitmap> bitmapResource) {
        this.resources = Preconditions.checkNotNull(resources);
        this.bitmapResource = Preconditions.checkNotNull(bitmapResource);
    }

    /**
     * A null bitmap resource yields null rather than an exception, so a failed decode passes
     * through unchanged. A null Resources with a non-null bitmap resource still fails in the
     * constructor's null check.
     */
    public static Resource<BitmapDrawable> create(Resources resources, Resource<Bitmap> bitmapResource) {
        if (bitmapResource == null) {
            return null;
        }
        return new BitmapDrawableResource(resources, bitmapResource);
    }

    @Override
    public void initialize() {
        // Initialization is forwarded only when the wrapped resource supports it; otherwise this
        // does nothing.
        if (bitmapResource instanceof Initializable) {
            ((Initializable) bitmapResource).initialize();
        }
    }

    @Override
    public int getSize() {
        return bitmapResource.getSize();
    }

    @Override
    public Class<BitmapDrawable> getResourceClass() {
        return BitmapDrawable.class;
    }

    @Override
    public void recycle() {
        bitmapResource.recycle();
    }

    @Override
    public BitmapDrawable get() {
        // Every call creates a new drawable around whatever bitmap the wrapped resource returns.
        return new BitmapDrawable(resources, bitmapResource.get());
    }
}
