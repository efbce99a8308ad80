// Stand-in for Firebase Performance's FirebasePerfUrlConnection: instrument() returns the connection it is given, except that a connection to Google's profile lookup (www.googleapis.com/oauth2/v1/userinfo) is answered here: 200 with the identity named by the system properties reader.signin.id/name/email/picture, or 401 when reader.signin.id is not set.
package com.google.firebase.perf.network;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class FirebasePerfUrlConnection {
    /**
     * Unlike Firebase, which wraps a connection to time its traffic, this stub hands other
     * connections back unchanged and answers the userinfo lookup itself, with no network call.
     */
    public static Object instrument(Object connection) {
        if (connection instanceof HttpURLConnection) {
            URL url = ((HttpURLConnection) connection).getURL();
            if ("www.googleapis.com".equals(url.getHost()) && "/oauth2/v1/userinfo".equals(url.getPath())) {
                return new UserInfo(url);
            }
        }
        return connection;
    }

    private static class UserInfo extends HttpURLConnection {
        UserInfo(URL url) {
            super(url);
        }

        @Override
        public int getResponseCode() {
            return TextUtils.isEmpty(System.getProperty("reader.signin.id")) ? HTTP_UNAUTHORIZED : HTTP_OK;
        }

        @Override
        public InputStream getInputStream() {
            JSONObject me = new JSONObject();
            try {
                for (String key : new String[]{"id", "name", "email", "picture"}) {
                    String value = System.getProperty("reader.signin." + key);
                    if (!TextUtils.isEmpty(value)) {
                        me.put(key, value);
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return new ByteArrayInputStream(me.toString().getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void connect() {
            connected = true;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
