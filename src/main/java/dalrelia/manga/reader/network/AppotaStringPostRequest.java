/*
 * Sends a Volley POST whose form body is built from name/value pairs, with the source id and adult
 * flag from MyApplication added as headers. It inflates a gzip body by hand when Content-Encoding
 * says so and decodes the bytes as UTF-8. The text reaches the listener together with the
 * extraData given at construction.
 */
package dalrelia.manga.reader.network;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import dalrelia.manga.reader.MyApplication;

import org.apache.http.message.BasicNameValuePair;

/**
 * Form POST whose reply is handed to the listener as a String, together with extraData.
 */
public class AppotaStringPostRequest extends Request<String> {

    private List<BasicNameValuePair> params;
    private Response.Listener<String> listener;

    public AppotaStringPostRequest(String TAG, String url, List<BasicNameValuePair> params,
                                   Response.Listener<String> responseListener,
                                   Response.ErrorListener listener, String extraData) {
        // The base request keeps the error listener and extraData, and deliverResponse later hands
        // that same extraData back.
        super(Method.POST, url, listener, extraData);
        setTag(TAG);
        this.params = params;
        this.listener = responseListener;
        // The timeout is 10000 ms with one retry and a backoff multiplier of 1. DefaultRetryPolicy
        // adds timeout times multiplier on each retry, so the second attempt gets 20000 ms, for at
        // most two attempts.
        setRetryPolicy(new DefaultRetryPolicy(10000,
                1, 1f));
    }

    @Override
    public Map<String, String> getParams() throws AuthFailureError {
        // Volley calls this when it builds the body, so the pairs are read then, not at
        // construction.
        Map<String, String> map = new HashMap<>();
        for (BasicNameValuePair entity : params) {
            // Pairs with a null name or value are dropped, and a repeated name keeps the last
            // value, because HashMap.put overwrites.
            if (entity.getName() != null && entity.getValue() != null)
                map.put(entity.getName(), entity.getValue());
        }
        return map;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        // Read each time Volley asks for headers, so the values are MyApplication's current ones
        // at send time.
        headers.put("x-source-id", String.valueOf(MyApplication.sourceId));
        headers.put("x-adult", String.valueOf(MyApplication.isAdult));
        Log.e("header", "headers = " + headers.toString());
        return headers;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            byte[] data = response.data;
            String gzip = response.headers.get("Content-Encoding");
            // Only the exact value "gzip" triggers inflation; any other value leaves the bytes as
            // received.
            if (gzip != null && gzip.equals("gzip")) {
                try {
                    GZIPInputStream gstream = new GZIPInputStream(new ByteArrayInputStream(data));
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    // Copies the body in 8 KB chunks until read returns -1, the end of the stream.
                    while ((count = gstream.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    gstream.close();
                    data = out.toByteArray();
                } catch (IOException e) {
                    // A truncated or corrupt gzip body turns into a ParseError with no cause
                    // attached.
                    return Response.error(new ParseError());
                }
            }
            // The parsed cache headers let Volley's cache store the decoded text.
            return Response.success(new String(data, "UTF-8"),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not reached
            // in practice.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        // With a null responseListener the reply is dropped without any callback.
        if (listener != null) {
            listener.onResponse(response, extraData);
        }
    }
}
