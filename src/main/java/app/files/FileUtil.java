/*
 * Gathers facts about user-picked content. getFileInfo queries the content resolver for a display
 * name and a size. getTotalSize sums those sizes over URIs, such as the ones getUrisFromClip pulls
 * out of a multi-select ClipData. readBytes drains a stream into memory. No state is shared, so
 * each call stands alone.
 */
package app.files;

import android.content.ClipData;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Helpers for the files the user attaches: name and size of a content URI, reading a stream, the
 * URIs of a multi-select pick and the document types the picker offers.
 */
public class FileUtil {

    /**
     * The types the attachment adapters show (images, documents, sheets, slides, text, archives).
     */
    public static final String[] MIME_TYPES = {
            "image/jpeg", "image/png", "application/pdf", "text/plain",
            "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/zip", "application/x-rar-compressed"
    };

    /**
     * A mutable holder whose name stays null and size stays 0 unless a source fills them.
     */
    public static class FileInfo {
        public String name;
        public long size;
    }

    /**
     * Display name and size of a URI from OpenableColumns; for a file URI, the last path segment.
     */
    public static FileInfo getFileInfo(Context context, Uri uri) {
        FileInfo info = new FileInfo();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            // Only the first row is read, and an empty or null cursor leaves both fields at their
            // defaults.
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex >= 0) {
                    info.name = cursor.getString(nameIndex);
                }
                // A null SIZE column is skipped, so the size stays 0 instead of reading the null
                // as a number.
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    info.size = cursor.getLong(sizeIndex);
                }
            }
        } catch (Exception e) {
            // Any query failure is logged and swallowed, and the method still returns, using the
            // path-segment fallback for the name.
            e.printStackTrace();
        } finally {
            // The cursor is closed in finally so it is released even when reading a column throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        if (info.name == null) {
            info.name = uri.getLastPathSegment();
        }
        return info;
    }

    /**
     * Reads until the stream reports end of stream and does not close it, so the caller owns the
     * stream. For example, 20,000 bytes might arrive as reads of 8192, 8192 and 3616.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        // Only the count returned by each read is copied, so a short read never appends stale
        // bytes left in the chunk from the previous pass.
        while ((read = inputStream.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        return buffer.toByteArray();
    }

    /**
     * A null clip gives an empty list. Each item's getUri result is added as is, in clip order.
     */
    public static ArrayList<Uri> getUrisFromClip(ClipData clipData) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        }
        return uris;
    }

    /**
     * Each URI costs one content query, and a URI whose size cannot be read adds 0. For example,
     * sizes 1200, unknown and 300 give a total of 1500.
     */
    public static long getTotalSize(ArrayList<Uri> uris, Context context) {
        long total = 0;
        for (Uri uri : uris) {
            total += getFileInfo(context, uri).size;
        }
        return total;
    }
}
