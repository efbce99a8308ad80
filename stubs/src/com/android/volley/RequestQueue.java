// Stand-in for Volley's RequestQueue: worker threads send requests over HttpURLConnection and deliver on the main looper.
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RequestQueue {

    /** System property naming the base URL (e.g. http://127.0.0.1:8089) that serves the app's two hosts. */
    public static final String SERVER_PROPERTY = "reader.server";
    private static final String[] SERVED_HOSTS = {"api.reader-service.example", "api.ads-service.example"};

    private final ExecutorService workers;
    private final Set<Request<?>> currentRequests = new HashSet<Request<?>>();

    /**
     * Unlike Volley, where add() only queues requests until start() is called, this stub starts
     * work at once on a fixed pool of daemon threads. It has no cache dispatcher and no start() or
     * stop().
     */
    public RequestQueue(int threadPoolSize) {
        workers = Executors.newFixedThreadPool(threadPoolSize, new ThreadFactory() {
            private int count;

            @Override
            public synchronized Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "Volley-" + (++count));
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public <T> Request<T> add(final Request<T> request) {
        synchronized (currentRequests) {
            currentRequests.add(request);
        }
        workers.execute(new Runnable() {
            @Override
            public void run() {
                process(request);
            }
        });
        return request;
    }

    /** Cancels every request added with an equal tag; none of them is delivered afterwards. */
    public void cancelAll(Object tag) {
        // Volley throws IllegalArgumentException when cancelAll gets a null tag. Here a null tag
        // cancels nothing.
        synchronized (currentRequests) {
            for (Request<?> request : currentRequests) {
                if (tag != null && tag.equals(request.getTag())) {
                    request.cancel();
                }
            }
        }
    }

    private <T> void process(Request<T> request) {
        if (request.isCanceled()) {
            finish(request);
            return;
        }
        Response<T> response;
        try {
            response = request.parseNetworkResponse(perform(request));
        } catch (VolleyError e) {
            response = Response.error(e);
        } catch (RuntimeException e) {
            response = Response.error(new VolleyError(e));
        }
        deliver(request, response);
    }

    private <T> void deliver(final Request<T> request, final Response<T> response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                finish(request);
                if (request.isCanceled()) {
                    return;
                }
                if (response.isSuccess()) {
                    request.deliverResponse(response.result);
                } else {
                    request.deliverError(response.error);
                }
            }
        });
    }

    private void finish(Request<?> request) {
        synchronized (currentRequests) {
            currentRequests.remove(request);
        }
    }

    /** Sends the request, trying again after a timeout as often as its retry policy allows. */
    private NetworkResponse perform(Request<?> request) throws VolleyError {
        DefaultRetryPolicy policy = request.getRetryPolicy();
        int timeoutMs = policy.getInitialTimeoutMs();
        for (int attempt = 0; ; attempt++) {
            try {
                return send(request, timeoutMs);
            } catch (SocketTimeoutException e) {
                if (attempt >= policy.getMaxNumRetries() || request.isCanceled()) {
                    throw new VolleyError(e);
                }
                // Volley's DefaultRetryPolicy adds timeout × multiplier on each retry, so 2500 ms
                // with factor 1 becomes 5000 ms. Here the timeout is only multiplied, so factor 1
                // keeps it at 2500 ms.
                timeoutMs = (int) (timeoutMs * policy.getBackoffMultiplier());
            } catch (IOException e) {
                throw new VolleyError(e);
            }
        }
    }

    private NetworkResponse send(Request<?> request, int timeoutMs) throws IOException, VolleyError {
        HttpURLConnection connection = (HttpURLConnection) new URL(resolveUrl(request.getUrl())).openConnection();
        try {
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setUseCaches(false);
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            headers.putAll(request.getHeaders());
            byte[] body = null;
            if (request.getMethod() == Request.Method.POST) {
                connection.setRequestMethod("POST");
                body = request.getBody();
                if (body == null) {
                    // A request whose getBody() gives null still sends its params as a form.
                    body = Request.encodeParameters(request.getParams());
                }
                if (body != null && !headers.containsKey("Content-Type")) {
                    headers.put("Content-Type", request.getBodyContentType());
                }
            }
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }

            int statusCode = connection.getResponseCode();
            Map<String, String> responseHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                if (field.getKey() != null && !field.getValue().isEmpty()) {
                    responseHeaders.put(field.getKey(), field.getValue().get(0));
                }
            }
            // The body is handed on as sent (a gzip body stays compressed).
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            NetworkResponse response = new NetworkResponse(statusCode, readAll(in), responseHeaders);
            if (statusCode < 200 || statusCode > 299) {
                throw new VolleyError(response);
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /** Sends the app's two hosts to the base URL named by reader.server, keeping path and query. */
    static String resolveUrl(String url) throws IOException {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        URL parsed = new URL(url);
        for (String host : SERVED_HOSTS) {
            if (host.equalsIgnoreCase(parsed.getHost())) {
                String base = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
                return base + parsed.getFile();
            }
        }
        return url;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }
}
