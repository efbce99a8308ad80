// Stand-in for the Facebook SDK's GraphRequest: a "me" request answers, on the main thread, the identity named by the system properties reader.signin.id/name/email/picture (an empty object when reader.signin.id is not set).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final GraphJSONObjectCallback callback;
    private Bundle parameters;

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    /**
     * The access token is ignored in this stub, unlike the Facebook SDK, which sends it with the
     * request; the answer comes only from system properties.
     */
    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    /**
     * The parameters, such as the requested fields, are stored but never read here, so they do not
     * shape the answer.
     */
    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Makes no network call and returns nothing, unlike the SDK's version, which returns a
     * GraphRequestAsyncTask.
     */
    public static void executeBatchAsync(GraphRequest... requests) {
        Handler handler = new Handler(Looper.getMainLooper());
        for (final GraphRequest request : requests) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    JSONObject me = me();
                    if (request.callback != null) {
                        request.callback.onCompleted(me, new GraphResponse());
                    }
                }
            });
        }
    }

    private static JSONObject me() {
        JSONObject me = new JSONObject();
        String id = System.getProperty("reader.signin.id");
        if (TextUtils.isEmpty(id)) {
            return me;
        }
        try {
            me.put("id", id);
            me.put("name", System.getProperty("reader.signin.name", ""));
            String email = System.getProperty("reader.signin.email");
            if (!TextUtils.isEmpty(email)) {
                me.put("email", email);
            }
            String picture = System.getProperty("reader.signin.picture");
            if (!TextUtils.isEmpty(picture)) {
                me.put("picture", new JSONObject().put("data", new JSONObject().put("url", picture)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return me;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
