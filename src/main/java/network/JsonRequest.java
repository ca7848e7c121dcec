package network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * A Volley request whose reply is the body text. Callers override getBody, getBodyContentType and
 * getHeaders; the body they get back is usually an encrypted string that they decrypt.
 */
public class JsonRequest extends Request<JsonRequest.ApiResponse> {

    private final Response.Listener<ApiResponse> listener;

    public JsonRequest(int method, String url, Response.Listener<ApiResponse> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<ApiResponse> parseNetworkResponse(NetworkResponse response) {
        ApiResponse apiResponse = new ApiResponse();
        try {
            apiResponse.body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            apiResponse.body = new String(response.data);
        }
        return Response.success(apiResponse, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(ApiResponse response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    public static class ApiResponse {
        public String body;
    }
}
