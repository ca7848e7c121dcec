/*
 * Decodes a stream into a bitmap by passing it to the Downsampler through a chain of wrappers: a
 * pooled buffered stream, an exception-capturing stream and a mark-enforcing stream. A callbacks
 * object lets the Downsampler fix the buffer's mark limit once bounds are read. When decoding
 * finishes, the callbacks rethrow any read error the capturing stream held back, after returning
 * the decoded bitmap to the pool. The wrappers are released in a finally block whether decoding
 * returns or throws.
 */
package image.decode;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.util.ExceptionPassthroughInputStream;
import com.bumptech.glide.util.MarkEnforcingInputStream;

/**
 * An {@link ResourceDecoder} that decodes {@link Bitmap Bitmaps} from {@link InputStream
 * InputStreams}.
 */
public class StreamBitmapDecoder implements ResourceDecoder<InputStream, Bitmap> {
    private final Downsampler downsampler;
    private final ArrayPool byteArrayPool;

    public StreamBitmapDecoder(Downsampler downsampler, ArrayPool byteArrayPool) {
        this.downsampler = downsampler;
        this.byteArrayPool = byteArrayPool;
    }

    @Override
    public Resource<Bitmap> decode(InputStream source, int width, int height, Options options)
            throws IOException {
        final RecyclableBufferedInputStream bufferedStream;
        final boolean ownsBufferedStream;
        // A stream the caller already buffered is reused as is, and ownership stays with the
        // caller. The flag records this, so the finally block leaves such a stream alone.
        if (source instanceof RecyclableBufferedInputStream) {
            bufferedStream = (RecyclableBufferedInputStream) source;
            ownsBufferedStream = false;
        } else {
            bufferedStream = new RecyclableBufferedInputStream(source, byteArrayPool);
            ownsBufferedStream = true;
        }

        // Use to retrieve exceptions thrown while reading.
        final ExceptionPassthroughInputStream exceptionCatcher = ExceptionPassthroughInputStream.obtain(bufferedStream);
        // The Downsampler reads from the outermost wrapper. The callbacks instead receive the
        // inner buffered stream and the exception catcher, so they can reach them directly.
        final MarkEnforcingInputStream invalidatingStream =
                new MarkEnforcingInputStream(exceptionCatcher);

        try {
            StreamDecodeCallbacks callbacks = new StreamDecodeCallbacks(bufferedStream, exceptionCatcher);
            return downsampler.decode(invalidatingStream, width, height, options, callbacks);
        } finally {
            // Runs after a successful decode and after a thrown one alike, so the catcher is
            // released on both paths.
            exceptionCatcher.release();
            if (ownsBufferedStream) {
                // Only a stream created here is released here.
                bufferedStream.release();
            }
        }
    }

    @Override
    public boolean handles(InputStream source, Options options) {
        // Only the Downsampler decides whether the stream is supported; the options are not
        // consulted.
        return downsampler.handles(source);
    }

    static class StreamDecodeCallbacks implements Downsampler.DecodeCallbacks {
        private final RecyclableBufferedInputStream stream;
        private final ExceptionPassthroughInputStream exceptionCatcher;

        StreamDecodeCallbacks(RecyclableBufferedInputStream bufferedStream, ExceptionPassthroughInputStream exceptionCatcher) {
            this.stream = bufferedStream;
            this.exceptionCatcher = exceptionCatcher;
        }

        @Override
        public void onDecodeComplete(BitmapPool bitmapPool, Bitmap downsampled) {
            // A read failure held by the catcher is rethrown here even though the Downsampler may
            // have produced a bitmap. If it did, that bitmap goes back to the pool before the
            // throw, so it is not leaked.
            IOException e = exceptionCatcher.getException();
            if (e != null) {
                if (downsampled != null) {
                    bitmapPool.put(downsampled);
                }
                // Rethrows the checked exception without declaring it.
                throw sneakyThrow(e);
            }
        }

        @Override
        public void onObtainBounds() {
            // The Downsampler calls this after reading the image bounds. The buffered stream's
            // mark limit is fixed at that point.
            stream.fixMarkLimit();
        }

        /**
         * The type parameter is inferred as an unchecked type at the call site, so the compiler
         * does not require the IOException to be declared. The RuntimeException return type only
         * lets callers write `throw sneakyThrow(e)`; the method itself never returns.
         */
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
