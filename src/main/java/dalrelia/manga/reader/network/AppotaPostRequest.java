/*
 * Builds Volley requests, POST by default or any method passed in, whose content is either a raw
 * JSON string or a list of name-value pairs, and parses the reply into a JSONObject. The raw-JSON
 * constructors set bodyContent and a JSON Content-Type and leave params empty; the list
 * constructors leave bodyContent null. Volley reads getHeaders, getParams and getBody when
 * sending, then runs parseNetworkResponse and deliverResponse, which hands the result and the
 * constructor's Types string to the two-argument listener. Every constructor sets one retry with
 * backoff multiplier 1, which doubles the timeout for the retry.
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
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import dalrelia.manga.reader.MyApplication;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AppotaPostRequest extends Request<JSONObject> {

    /**
     * Set to an empty list by the raw-JSON constructors, so the params loops yield an empty map;
     * the list constructors store whatever list the caller passes.
     */
    private List<BasicNameValuePair> params;
    private Response.Listener listener;
    /**
     * Sent as UTF-8 bytes by getBody; null unless a raw-JSON constructor set it.
     */
    private String bodyContent;
    /**
     * Set only by the raw-JSON constructors; getHeaders adds Content-Type only when this is
     * non-empty.
     */
    private String contentType;

    public AppotaPostRequest(String url,
                             List<BasicNameValuePair> params, Response.Listener responseListener,
                             Response.ErrorListener listener, String Types) {
        super(Method.POST, url, listener, Types);
        this.params = params;
        this.listener = responseListener;
        setRetryPolicy(new DefaultRetryPolicy(10000,
                1, 1f));
        // Set again after super, which already received Types, so deliverResponse passes exactly
        // this string.
        extraData = Types;
    }

    public AppotaPostRequest(String TAG, String url,
                             List<BasicNameValuePair> params, Response.Listener responseListener,
                             Response.ErrorListener listener, String Types) {
        super(Method.POST, url, listener, Types);
        setTag(TAG);
        this.params = params;
        this.listener = responseListener;
        setRetryPolicy(new DefaultRetryPolicy(10000,
                1, 1f));
        extraData = Types;
    }

    public AppotaPostRequest(String url, String jsonRawContent, Response.Listener responseListener,
                             Response.ErrorListener listener, String Types) {
        super(Method.POST, url, listener, Types);
        this.bodyContent = jsonRawContent;
        // An empty list keeps getParams and getPostParams iterable when the body comes from the
        // JSON string.
        params = new ArrayList<>();
        this.listener = responseListener;
        setRetryPolicy(new DefaultRetryPolicy(10000,
                1, 1f));
        extraData = Types;
        contentType = "application/json";
    }

    public AppotaPostRequest(String TAG, String url, String jsonRawContent, Response.Listener responseListener,
                             Response.ErrorListener listener, String Types) {
        super(Method.POST, url, listener, Types);
        setTag(TAG);
        this.bodyContent = jsonRawContent;
        params = new ArrayList<>();
        this.listener = responseListener;
        setRetryPolicy(new DefaultRetryPolicy(10000,
                1, 1f));
        extraData = Types;
        contentType = "application/json";
    }

    /**
     * Takes a Volley method constant instead of the fixed POST, with the same list-based handling.
     */
    public AppotaPostRequest(String TAG, int method, String url,
                             List<BasicNameValuePair> params, Response.Listener responseListener,
                             Response.ErrorListener listener, String Types) {
        super(method, url, listener, Types);
        setTag(TAG);
        this.params = params;
        this.listener = responseListener;
        setRetryPolicy(new DefaultRetryPolicy(10000,
                1, 1f));
        extraData = Types;
    }

    public AppotaPostRequest(String TAG, int timeoutInMilisecond, int method, String url,
                             List<BasicNameValuePair> params, Response.Listener responseListener,
                             Response.ErrorListener listener, String Types) {
        super(method, url, listener, Types);
        setTag(TAG);
        this.params = params;
        this.listener = responseListener;
        // With 3000 ms the first attempt waits 3000 ms and the single retry 6000 ms.
        setRetryPolicy(new DefaultRetryPolicy(timeoutInMilisecond,
                1, 1f));
        extraData = Types;
        Log.i("", "post timeout in " + timeoutInMilisecond + " ms");
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String gzip = response.headers.get("Content-Encoding");
            // Same exact "gzip" check and decoding as the GET request, but extraData is never
            // replaced here, so the listener always gets Types unchanged.
            if (gzip != null && gzip.equals("gzip")) {
                GZIPInputStream gstream = null;
                InputStreamReader reader = null;
                BufferedReader in = null;
                StringBuilder builder = new StringBuilder();
                try {
                    gstream = new GZIPInputStream(
                            new ByteArrayInputStream(
                                    response.data));
                    reader = new InputStreamReader(gstream);
                    in = new BufferedReader(reader, 8192 * 2);
                    String line;
                    while ((line = in.readLine()) != null) {
                        builder.append(line).append("\n");
                    }
                    reader.close();
                    in.close();
                    gstream.close();
                } catch (IOException e) {

                    // Gzip read failures yield a ParseError with no cause attached.
                    return Response.error(new ParseError());
                }

                // Lines are rejoined with "\n", which JSON parsing treats as whitespace.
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
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if (listener != null) {
            listener.onResponse(response, extraData);
        }
    }

    @Override
    protected Map<String, String> getPostParams() throws AuthFailureError {
        Map<String, String> map = new HashMap<>();
        // Pairs with a null name or value are dropped; for a repeated name the later pair
        // overwrites the earlier, so [(a,1),(a,2)] gives {a=2}.
        for (BasicNameValuePair entity : params) {
            if (entity.getName() != null && entity.getValue() != null)
                map.put(entity.getName(), entity.getValue());
        }
        return map;
    }

    @Override
    public Map<String, String> getParams() throws AuthFailureError {
        // Same filtering as getPostParams, so both return equal maps for the same list.
        Map<String, String> map = new HashMap<>();
        for (BasicNameValuePair entity : params) {
            if (entity.getName() != null && entity.getValue() != null)
                map.put(entity.getName(), entity.getValue());
        }
        return map;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        String PROTOCOL_CHARSET = "utf-8";
        try {
            // Returns null when no raw JSON was given, which is the case for every list-based
            // constructor.
            return bodyContent == null ? null : bodyContent.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException uee) {
            // Java requires every platform to support UTF-8, so reaching this branch only logs and
            // sends no body.
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                    bodyContent, PROTOCOL_CHARSET);
            return null;
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap();

        headers.put("x-source-id", String.valueOf(MyApplication.sourceId));
        headers.put("x-adult", String.valueOf(MyApplication.isAdult));

        // Logged before Content-Type is added, so the log shows only the two app headers.
        Log.e("header", "headers = " + headers.toString());

        // Only raw-JSON requests get a Content-Type from this map; list-based requests send just
        // the two app headers.
        if(!TextUtils.isEmpty(contentType)) {
            headers.put("Content-Type", contentType);
            return headers;
        }


        return headers;
    }
}
