/*
 * Tests NetworkOperator against an in-process HttpServer on a free loopback port whose address is
 * published as the reader.server system property before the operator is initialised. The single
 * handler records the x-source-id header and, for /api/stories paths, the request body into got.
 * It then answers a bodiless 500 for /api/banner, gzip-encoded JSON for /api/countries, and a JSON
 * echo of the path for anything else. The tests check gzip decoding and the extra-data argument on
 * success, the error listener and status code on failure, and that a POST body arrives while a
 * request cancelled by tag never reaches its listener.
 */
package dalrelia.manga.reader.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.TestApp;

/** The app's requests through the Volley stand-in, against a local server that the setting points at. */
@RunWith(RobolectricTestRunner.class)
public class NetworkOperatorTest {
    private HttpServer server;
    /**
     * got[0] holds the last x-source-id header seen and got[1] the last body sent to an
     * /api/stories path; the handler writes them on the server's thread, so the tests read them
     * only after a listener has fired.
     */
    private final String[] got = new String[2];
    private NetworkOperator operator;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port; the chosen one is read back from getAddress when
        // the property is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String path = exchange.getRequestURI().getPath();
                got[0] = exchange.getRequestHeaders().getFirst("x-source-id");
                // With the \A delimiter, next() returns the whole body as one token; an empty body
                // has no token, hence the hasNext check.
                Scanner request = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
                if (path.startsWith("/api/stories")) {
                    got[1] = request.hasNext() ? request.next() : "";
                }
                if (path.startsWith("/api/banner")) {
                    // A length of -1 means no response body, so the 500 reply is empty.
                    exchange.sendResponseHeaders(500, -1);
                } else if (path.startsWith("/api/countries")) {
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    GZIPOutputStream gzip = new GZIPOutputStream(zipped);
                    gzip.write("{\"status\":true,\"data\":{\"list\":[]}}".getBytes("UTF-8"));
                    gzip.close();
                    exchange.getResponseHeaders().add("Content-Encoding", "gzip");
                    // The declared length is the compressed size, since that is what is written;
                    // the client has to honour Content-Encoding to get the JSON back.
                    exchange.sendResponseHeaders(200, zipped.size());
                    exchange.getResponseBody().write(zipped.toByteArray());
                } else {
                    // Echoing the path lets a test see which URL a request method built, e.g.
                    // {"path":"/api/stories/user_favorite"} for pushFavorite.
                    byte[] body = ("{\"path\":\"" + path + "\"}").getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
        server.start();
        System.setProperty("reader.server", "http://127.0.0.1:" + server.getAddress().getPort());
        // The first test expects this value back as the x-source-id header, as the string "2".
        MyApplication.sourceId = 2;
        operator = NetworkOperator.getInstance().init(RuntimeEnvironment.getApplication(), "");
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Cleared so a later test in the same JVM does not pick up the address of a stopped
        // server.
        System.clearProperty("reader.server");
    }

    @Test
    public void gzipReplyIsDecodedAndExtraDataReachesTheListener() throws Exception {
        final Object[] result = new Object[2];
        // The listener takes a second argument, the extra data passed as the request method's last
        // argument ("mine"), which must come back unchanged; the error listener is null as no
        // error is expected here.
        operator.getCountries("t", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response, String extraData) {
                result[0] = response;
                result[1] = extraData;
            }
        }, null, "mine");
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        assertTrue(((JSONObject) result[0]).getBoolean("status"));
        assertEquals("mine", result[1]);
        // Read after the listener fired, since the handler records the header before it replies.
        assertEquals("2", got[0]);
    }

    @Test
    public void httpErrorReachesTheErrorListenerWithExtraData() throws Exception {
        final Object[] result = new Object[2];
        // No success listener: the 500 from /api/banner must reach only the error listener, with
        // the code in networkResponse and "banner" as extra data.
        operator.getBanners("t", null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error, String extraData) {
                result[0] = error;
                result[1] = extraData;
            }
        }, "banner");
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        assertEquals(500, ((VolleyError) result[0]).networkResponse.statusCode);
        assertEquals("banner", result[1]);
    }

    @Test
    public void postGoesToThisMachineAndACancelledRequestIsNotDelivered() throws Exception {
        final JSONObject[] posted = new JSONObject[1];
        final JSONObject[] cancelled = new JSONObject[1];
        operator.pushFavorite("keep", "{\"user_id\":1}", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response, String extraData) {
                posted[0] = response;
            }
        }, null, "");
        // Queued and cancelled at once by its tag "drop"; the assertion is only that its listener
        // never runs, whether or not the request reached the server.
        operator.getChapterImages("drop", 7, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response, String extraData) {
                cancelled[0] = response;
            }
        }, null, "");
        operator.cancelRequestByTag("drop");
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return posted[0] != null;
            }
        });
        // The extra TestApp.settle after the POST reply gives the dropped request a chance to be
        // delivered if cancelling had not worked.
        TestApp.settle(300);
        assertEquals("/api/stories/user_favorite", posted[0].getString("path"));
        // The body reaches the server exactly as the string passed in; got[1] is filled only
        // because the favourites path starts with /api/stories.
        assertEquals("{\"user_id\":1}", got[1]);
        assertNull(cancelled[0]);
    }
}
