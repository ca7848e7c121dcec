package image.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.aparajitha.obsanex.R;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.resource.drawable.ResourceDrawableDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * An android.resource URI of the app's divider shape (1dp high, no width of its own) comes back
 * as a bitmap with the requested width and the shape's own height; other schemes are not handled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UriDrawableDecoderTest {

    @Test
    public void decodesResourceUriToBitmap() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UriDrawableDecoder decoder = new UriDrawableDecoder(new ResourceDrawableDecoder(context), new LruBitmapPool(1 << 20));
        Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.drawable.divider);
        int expectedHeight = context.getResources().getDrawable(R.drawable.divider, null).getIntrinsicHeight();

        assertTrue(decoder.handles(uri, new Options()));
        assertFalse(decoder.handles(Uri.parse("content://media/external/images/1"), new Options()));
        Resource<Bitmap> bitmap = decoder.decode(uri, 40, 30, new Options());
        assertEquals(40, bitmap.get().getWidth());
        assertEquals(expectedHeight, bitmap.get().getHeight());
    }
}
