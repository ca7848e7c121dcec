/*
 * Builds a multipart/form-data body from the parts a subclass returns in getFileParts, and hands
 * the server's raw NetworkResponse to the listener. getBodyContentType and getBody read the same
 * boundary field, so the header and the body agree. Each part gets a boundary line, a
 * Content-Disposition header naming the part and its file, an octet-stream type, a blank line, the
 * bytes and a line end. A closing boundary ends the body.
 */
package network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A Volley request that posts files as multipart/form-data, one part per entry of getFileParts
 * (part name = the map key, file name = the FilePart's name). The reply is passed on raw.
 */
public class MultipartRequest extends Request<NetworkResponse> {

    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";

    private final Response.Listener<NetworkResponse> listener;
    /**
     * Set once per request from its creation time, so every call to getBody and getBodyContentType
     * sees the same value.
     */
    private final String boundary = "obsanex-" + System.currentTimeMillis();

    public MultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * The files to send, by part name. Callers override it.
     */
    protected Map<String, FilePart> getFileParts() {
        // The empty default yields a body that holds only the closing boundary line.
        return new HashMap<>();
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            Map<String, FilePart> parts = getFileParts();
            // A null map is treated like an empty one: no parts, only the closing line.
            if (parts != null) {
                for (Map.Entry<String, FilePart> entry : parts.entrySet()) {
                    FilePart part = entry.getValue();
                    write(bos, TWO_HYPHENS + boundary + LINE_END);
                    write(bos, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\""
                            + part.getFileName() + "\"" + LINE_END);
                    write(bos, "Content-Type: application/octet-stream" + LINE_END);
                    write(bos, LINE_END);
                    // File bytes are copied raw. Only the header lines go through UTF-8 encoding.
                    bos.write(part.getContent());
                    write(bos, LINE_END);
                }
            }
            // The closing delimiter is the boundary followed by two hyphens. Without it the server
            // cannot tell that the last part has ended.
            write(bos, TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    private static void write(ByteArrayOutputStream bos, String text) throws IOException {
        bos.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The reply is not parsed, so the listener receives the status, headers and bytes as they
        // arrived.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    public static class FilePart {
        private final String fileName;
        private final byte[] content;

        /**
         * The content array is stored by reference, so later changes to it by the caller show up
         * in the body.
         */
        public FilePart(String fileName, byte[] content) {
            this.fileName = fileName;
            this.content = content;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getContent() {
            return content;
        }
    }
}
