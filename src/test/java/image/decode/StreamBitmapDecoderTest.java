package image.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.graphics.Bitmap;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;
import com.bumptech.glide.load.resource.bitmap.Downsampler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;

/** A PNG made here decodes through the copy and Glide's Downsampler at its own size. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StreamBitmapDecoderTest {

    @Test
    public void decodesPngStream() throws Exception {
        Bitmap source = Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.PNG, 100, png);

        LruArrayPool arrayPool = new LruArrayPool();
        List<ImageHeaderParser> parsers = Collections.singletonList(new DefaultImageHeaderParser());
        Downsampler downsampler = new Downsampler(parsers,
                RuntimeEnvironment.getApplication().getResources().getDisplayMetrics(), new LruBitmapPool(1 << 20), arrayPool);
        StreamBitmapDecoder decoder = new StreamBitmapDecoder(downsampler, arrayPool);

        Resource<Bitmap> decoded = decoder.decode(new ByteArrayInputStream(png.toByteArray()), 24, 16, new Options());

        assertNotNull(decoded);
        assertEquals(24, decoded.get().getWidth());
        assertEquals(16, decoded.get().getHeight());
    }
}
