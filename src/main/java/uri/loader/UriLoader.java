package uri.loader;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;

import options.h_2;

import w0.o_2;
import w0.p_2;
import w0.s_2;

public class UriLoader implements o_2<Uri, InputStream> {
    private final Context context;

    public UriLoader(Context context) {
        // Keeps the application context instead of the one passed in, so a loader that outlives a
        // screen does not hold on to that screen.
        this.context = context.getApplicationContext();
    }

    @Override
    public o_2.a_2<InputStream> a(Uri uri, int width, int height, h_2 options) {
        if (r0.b_2.d(width, height)) {
            return new o_2.a_2<>(new k1.d_2(uri), r0.c_2.d(context, uri));
        }
        // Gives no result whenever the width and height check fails.
        return null;
    }

    @Override
    public boolean b(Uri uri) {
        return r0.b_2.a(uri);
    }

    public static class Factory implements p_2<Uri, InputStream> {
        private final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public o_2<Uri, InputStream> c(s_2 multiFactory) {
            return new UriLoader(context);
        }
    }
}
