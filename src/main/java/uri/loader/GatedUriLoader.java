package uri.loader;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;

import options.h_2;

import w0.o_2;
import w0.p_2;
import w0.s_2;

import image.decode.d0_2;

public class GatedUriLoader implements o_2<Uri, InputStream> {
    private final Context context;

    public GatedUriLoader(Context context) {
        // Keeps the application context, not the caller's, so a screen is not retained through
        // this loader.
        this.context = context.getApplicationContext();
    }

    // True only when the option d0_2.d is present and set to -1.
    private boolean isDurationUnset(h_2 options) {
        Long videoDurationMs = options.c(d0_2.d);
        // The null check must come first, because comparing a null Long with -1L would unbox it
        // and throw.
        return videoDurationMs != null && videoDurationMs == -1L;
    }

    @Override
    public o_2.a_2<InputStream> a(Uri uri, int width, int height, h_2 options) {
        // Both checks must pass, and an absent option counts as failing.
        if (r0.b_2.d(width, height) && isDurationUnset(options)) {
            return new o_2.a_2<>(new k1.d_2(uri), r0.c_2.g(context, uri));
        }
        return null;
    }

    @Override
    public boolean b(Uri uri) {
        return r0.b_2.c(uri);
    }

    public static class Factory implements p_2<Uri, InputStream> {
        private final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public o_2<Uri, InputStream> c(s_2 multiFactory) {
            return new GatedUriLoader(context);
        }
    }
}
