/*
 * Wraps a Volley GET whose reply body, plain or gzip-compressed, is decoded into a JSONObject and
 * handed, together with a string tag, to a two-argument listener. The constructors store the
 * listener, set the request tag and retry policy, and create a RequestKeys only when the tag is
 * "2"; getHeaders later sends that key. Volley calls getHeaders before sending, then
 * parseNetworkResponse on a worker thread, then deliverResponse with the parsed object.
 * deliverResponse passes extraData along, and the gzip branch fills extraData with the compressed
 * length when it is empty.
 */
package dalrelia.manga.reader.network;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import dalrelia.manga.reader.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class AppotaGetRequest extends Request<JSONObject> {
    /**
     * Kept apart from the error listener given to super; deliverResponse skips delivery when it is
     * null.
     */
    private Response.Listener listener;
    /**
     * Non-null only for the tag "2"; its presence alone decides whether getHeaders adds the key
     * and JSON Content-Type headers.
     */
    private RequestKeys requestKey = null;

    public AppotaGetRequest(String TAG, String url, int timeoutInMilisecond, Response.Listener<JSONObject> responseListener,
                            Response.ErrorListener listener, String extraData) {
        super(Method.GET, url, listener, extraData);
        setTag(TAG);
        this.listener = responseListener;
        Log.i("request", "ex:" + extraData);
        if (extraData.equals("2")) {
            requestKey = new RequestKeys(2);
        }
        // One retry with backoff multiplier 1, so Volley doubles the timeout for the retry: a 5000
        // ms request waits 5000 ms, then 10000 ms on its single retry.
        setRetryPolicy(new DefaultRetryPolicy(timeoutInMilisecond,
                1, 1f));
    }

    public AppotaGetRequest(String TAG, String url, Response.Listener<JSONObject> responseListener,
                            Response.ErrorListener listener, String extraData) {
        super(Method.GET, url, listener, extraData);
        setTag(TAG);
        this.listener = responseListener;
        Log.i("request", "ex:" + extraData);
        if (extraData.equals("2")) {
            requestKey = new RequestKeys(2);
        }
        // Same policy as the timed constructor with 10000 ms: the first try waits 10000 ms and the
        // single retry 20000 ms.
        setRetryPolicy(new DefaultRetryPolicy(10000,
                1, 1f));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();

        if (requestKey != null) {
            headers.put("X-APPOTA-KEY", requestKey.getRequestKey());
            headers.put("Content-Type", "application/json");
        }

        // Sent on every request, read from the application's static fields when Volley asks for
        // headers, not when the request was built.
        headers.put("x-source-id", String.valueOf(MyApplication.sourceId));
        headers.put("x-adult", String.valueOf(MyApplication.isAdult));

        // The request key is kept out of the log
        Map<String, String> loggedHeaders = new HashMap<String, String>(headers);
        loggedHeaders.remove("X-APPOTA-KEY");
        Log.e("header", "headers = " + loggedHeaders.toString());

        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String gzip = response.headers.get("Content-Encoding");
            // Exact, case-sensitive match on "gzip"; any other encoding value falls to the UTF-8
            // branch and is parsed as is.
            if (gzip != null && gzip.equals("gzip")) {
                GZIPInputStream gstream = null;
                InputStreamReader reader = null;
                BufferedReader in = null;
                StringBuilder builder = new StringBuilder();
                try {
                    gstream = new GZIPInputStream(
                            new ByteArrayInputStream(
                                    response.data));
                    // Decodes with the platform default charset, unlike the explicit UTF-8 used in
                    // the plain branch.
                    reader = new InputStreamReader(gstream);
                    in = new BufferedReader(reader, 8192 * 2);
                    String line;
                    // Line breaks are rebuilt as "\n", so "\r\n" endings are normalized and a
                    // trailing newline is added; JSON parsing treats these as whitespace.
                    while ((line = in.readLine()) != null) {
                        builder.append(line).append("\n");
                    }
                    reader.close();
                    in.close();
                    gstream.close();
                } catch (IOException e) {

                    // A corrupt or truncated gzip stream becomes a ParseError with no cause, so
                    // the error listener gets no underlying exception.
                    return Response.error(new ParseError());
                }

                Log.e("GetRequest", "Length:" + response.data.length);
                // Only in the gzip branch: a null or empty extraData is replaced by the compressed
                // byte count, so a 2048-byte reply delivers "2048"; a non-empty tag is kept.
                extraData = TextUtils.isEmpty(extraData) ? String.valueOf(response.data.length) : extraData;
                return Response.success(new JSONObject(builder.toString()),
                        HttpHeaderParser.parseCacheHeaders(response));
            } else {
                String jsonString = new String(response.data, "UTF-8");
                return Response.success(new JSONObject(jsonString),
                        HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            // Malformed JSON from either branch ends here and goes to the error listener instead
            // of deliverResponse.
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if (listener != null) {
            listener.onResponse(response, extraData);
        }
    }
}
