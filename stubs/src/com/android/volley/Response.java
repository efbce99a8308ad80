// Stand-in for the modified Volley's Response: both listeners also receive the request's extraData.
package com.android.volley;

public class Response<T> {

    public interface Listener<T> {
        void onResponse(T response, String extraData);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error, String extraData);
    }

    public final T result;
    public final Cache.Entry cacheEntry;
    public final VolleyError error;

    private Response(T result, Cache.Entry cacheEntry, VolleyError error) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = error;
    }

    public static <T> Response<T> success(T result, Cache.Entry cacheEntry) {
        return new Response<T>(result, cacheEntry, null);
    }

    public static <T> Response<T> error(VolleyError error) {
        return new Response<T>(null, null, error);
    }

    public boolean isSuccess() {
        return error == null;
    }
}
