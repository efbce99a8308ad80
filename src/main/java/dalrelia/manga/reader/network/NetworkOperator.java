/*
 * Builds the app's HTTP calls to the reader API, an ads endpoint and Google's user-info endpoint.
 * One shared instance comes from getInstance, and init must run first to store the context and
 * take the request queue from AppotaVolley. Each API method then builds a URL (and, for POSTs, a
 * parameter list or body string), wraps it in an Appota request with the caller's tag and
 * listeners, and adds it to that queue, so results arrive through the listeners. Google user info
 * instead goes through GetUserAsyn, a background task that callGoogleApi starts and then waits on.
 */
package dalrelia.manga.reader.network;

import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.common.JsonUtil;
import dalrelia.manga.reader.model.User;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkOperator {

    /**
     * Lazily created by getInstance and then shared by all callers; it holds no queue or context
     * until init is called on it.
     */
    private static NetworkOperator defaultInstance;
    private static final String TAG = NetworkOperator.class.getSimpleName();
    private RequestQueue requestQueue;
    private String apiKey;
    private Context context;

    /**
     * Checks for null, then checks again inside the class lock, so only one instance is created
     * even when two threads race on first use; later calls skip the lock.
     */
    public static NetworkOperator getInstance() {
        if (defaultInstance == null) {
            synchronized (NetworkOperator.class) {
                if (defaultInstance == null) {
                    defaultInstance = new NetworkOperator();
                }
            }
        }
        return defaultInstance;
    }

    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final int MAX_ATTEMPTS = 5;

    /**
     * True once init has set both the queue and the context. Request methods call requestQueue.add
     * without a check, so calling them while this is false throws a NullPointerException.
     */
    public boolean isReady() {
        return requestQueue != null && context != null;
    }

    public static final String deviceOSName = "Android";
    /**
     * Computed once when the class loads: the manufacturer, product and OS release joined by
     * single spaces.
     */
    public static final String deviceOSVersion = Build.MANUFACTURER + " " + Build.PRODUCT + " " + Build.VERSION.RELEASE;

    /**
     * Returns this so it can be chained after getInstance; calling it again replaces the stored
     * context, key and queue for every later request.
     */
    public NetworkOperator init(Context context, String apiKey) {
        this.context = context;
        this.apiKey = apiKey;
        requestQueue = AppotaVolley.getRequestQueue();
        return this;
    }

    /**
     * Volley cancels the queued requests carrying the given tag. A null tag, or a queue that init
     * has not yet set, makes this a no-op, and the log line only appears when cancellation was
     * attempted.
     */
    public void cancelRequestByTag(String rerquestTag) {
        if (rerquestTag != null && requestQueue != null) {
            requestQueue.cancelAll(rerquestTag);
            Log.i("Network", "Cancel request " + rerquestTag);
        }
    }

    public void getCountries(String rerquestTag, Response.Listener<JSONObject> responseSuccessListener, Response.ErrorListener responseErrorListener,String applicationID) {
        final String url = "https://api.reader-service.example/api/countries/";

        AppotaGetRequest jr = new AppotaGetRequest(rerquestTag, url, responseSuccessListener, responseErrorListener,applicationID);
        requestQueue.add(jr);
    }

    public void getCategories(String rerquestTag ,String sourceID,Response.Listener<JSONObject> responseSuccessListener, Response.ErrorListener responseErrorListener,String applicationID){
        final String url = "https://api.reader-service.example/api/categories/?source_id="+sourceID;
        AppotaGetRequest jr = new AppotaGetRequest(rerquestTag,url,responseSuccessListener,responseErrorListener,applicationID);
        requestQueue.add(jr);
    }

    /**
     * Sends the whole array's toString text as the single form value id; for example, the array
     * [3,7] is sent as id with the value [3,7].
     */
    public void getListInfor(String rerquestTag, JSONArray ids, Response.Listener<JSONObject> responseSuccessListener, Response.ErrorListener responseErrorListener,String applicationID) {
        final String url = "https://api.reader-service.example/api/countries/";
        String idsParams =ids.toString();
        List<BasicNameValuePair> mparams = new ArrayList<BasicNameValuePair>();
        mparams.add(new BasicNameValuePair("id",idsParams));
        AppotaPostRequest jr = new AppotaPostRequest(rerquestTag, Method.POST,url, mparams, responseSuccessListener, responseErrorListener, applicationID);
        requestQueue.add(jr);

    }
    public void getSources(final String requestTag, String source_id,final Response.Listener<JSONObject> responseSuccessListener, final Response.ErrorListener responseErrorListener, String application_id ) {

        String SOURCES_URL = "https://api.reader-service.example/api/sources/?source_id="+source_id;

        // Uses the constructor overload that takes an extra int, set to 60000 here and in
        // getLatestVersion but not passed by the other GET methods.
        AppotaGetRequest jr = new AppotaGetRequest(requestTag, SOURCES_URL,60000, responseSuccessListener, responseErrorListener,application_id);
        requestQueue.add(jr);

    }

    public void getLatestVersion(final String requestTag,  final Response.Listener<JSONObject> responseSuccessListener, final Response.ErrorListener responseErrorListener, String displayAfter ) {

        String LATEST_VERSION= "https://api.reader-service.example/api/latest_build/";
        // displayAfter goes into the same last constructor slot that other methods fill with an
        // application id.
        AppotaGetRequest jr = new AppotaGetRequest(requestTag, LATEST_VERSION,60000, responseSuccessListener, responseErrorListener,displayAfter);
        requestQueue.add(jr);

    }

    public void getPopularStories(String requestTag,  String source_id,Response.Listener<JSONObject> responseSuccessListener, Response.ErrorListener responseErrorListener,String applicationID){
        String url = "https://api.reader-service.example/api/stories/popular/?source_id=" + source_id;
        AppotaGetRequest jr = new AppotaGetRequest(requestTag, url, responseSuccessListener, responseErrorListener, applicationID);
        requestQueue.add(jr);
    }

    public void getNewManga(String requestTag,int count_story,int source_id,Response.Listener<JSONObject> responseSuccessListener, Response.ErrorListener responseErrorListener,String applicationID){
        // Both ints are inserted as decimal text; for example, count 10 and source 2 give
        // ...new_manga?count_story=10&source_id=2.
        String url = "https://api.reader-service.example/api/stories/new_manga?count_story="+count_story+"&source_id="+source_id;

        AppotaGetRequest jr = new AppotaGetRequest(requestTag, url, responseSuccessListener, responseErrorListener, applicationID);
        requestQueue.add(jr);
    }

    public void getTopStories(String rerquestTag ,String sourceID,Response.Listener<JSONObject> responseSuccessListener, Response.ErrorListener responseErrorListener,String applicationID){
        final String url = "https://api.reader-service.example/api/stories/top_hot/?source_id="+sourceID;
        Log.e(TAG, "SID"+sourceID);
        AppotaGetRequest jr = new AppotaGetRequest(rerquestTag,url,responseSuccessListener,responseErrorListener,applicationID);
        requestQueue.add(jr);
    }

    public void getUpdateNewStories(String rerquestTag ,String sourceID,Response.Listener<JSONObject> responseSuccessListener, Response.ErrorListener responseErrorListener,String applicationID){
        final String url = "https://api.reader-service.example/api/stories/update_week/?source_id="+sourceID;
        Log.e(TAG, "SID-UPD"+sourceID);
        AppotaGetRequest jr = new AppotaGetRequest(rerquestTag,url,responseSuccessListener,responseErrorListener,applicationID);
        requestQueue.add(jr);
    }

    public void getPosts(String requestTag, final Listener<JSONObject> listener, final ErrorListener errorListener,String postUrl) {
        final String url = "http://api.ads-service.example/get-url/?client=appvn&platform=demo&ads_id=50s";
        // The URL is fixed; postUrl is not put into it but handed to the request constructor as
        // its last argument.
        AppotaGetRequest jr = new AppotaGetRequest(requestTag, url, listener, errorListener,postUrl);
        requestQueue.add(jr);

    }

    public void getSearchKeyHot(String requestTag, Listener<JSONObject> responseSuccessListener, ErrorListener responseErrorListener,String applicationID){
        String url = "https://api.reader-service.example/api/stories/hotkey_search/";
        AppotaGetRequest jr = new AppotaGetRequest(requestTag,url,responseSuccessListener,responseErrorListener,applicationID);
        requestQueue.add(jr);
    }

    public void sendEvents(String requestTag,String action,String ads_id, Listener<JSONObject> responseSuccessListener, ErrorListener responseErrorListener,String applicationID){
         // action and ads_id are appended exactly as given, so they must already be valid inside a
         // query string.
         String url = "http://api.ads-service.example/api-update/?client=appvn&platform=demo&action="+action+"&ads_id="+ads_id;
        AppotaGetRequest jr = new AppotaGetRequest(requestTag,url,responseSuccessListener,responseErrorListener,applicationID);
        requestQueue.add(jr);
    }

    /**
     * A timeStamp of 0 leaves the parameter out. For example, id 12 with 0 gives "...story?id=12",
     * while 5000 adds "&timestamp=5000".
     */
    public void getDetailStory(String requestTag, int storyID,long timeStamp, Listener<JSONObject> responseSuccessListener, ErrorListener responseErrorListener,String applicationID){
        String url = "https://api.reader-service.example/api/story?id=" + storyID + ( timeStamp == 0 ? "" : ("&timestamp="+ timeStamp));
        AppotaGetRequest jr = new AppotaGetRequest(requestTag,url,responseSuccessListener,responseErrorListener,applicationID);
        requestQueue.add(jr);
    }

    /**
     * Inner, non-static class, so it reads the outer instance's context. The dialog field is built
     * from that context when the task is constructed, so init must have set a context first. Like
     * any AsyncTask, each instance can be executed only once.
     */
    public class GetUserAsyn extends AsyncTask<String, Void, User> {

        private ProgressDialog dialog = new ProgressDialog(context);
        /**
         * Once the URL is built, doInBackground replaces this with a new User, so the object
         * passed to the constructor is not the one that gets filled and returned.
         */
        private User userInfo;

        public GetUserAsyn(User userInfo){
            this.userInfo=userInfo;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. The dialog cannot be closed by the
            // user, and any failure to show it is only printed.
            dialog.setMessage(context.getResources().getString(R.string.loading));
            dialog.setCancelable(false);
            try {
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected User doInBackground(String... params) {

            try {
                // params[0] is the OAuth access token, put directly into the query string.
                String uStr = "https://www.googleapis.com/oauth2/v1/userinfo?access_token=" + params[0];
                URL url = new URL(uStr);
                userInfo = new User();
                // Wraps the connection with Firebase Performance monitoring; the request goes out
                // when getResponseCode is first read.
                HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

                // The status is read here for the first pass and again after each 401 wait.
                int serverCode = con.getResponseCode();
                // Random wait from 15000 to 15999 ms that doubles after each 401 wait, for example
                // 15400 then 30800. The third pass gives up, so there are at most two waits and
                // three requests.
                long backoff = new Random().nextInt(1000) + 15000;
                // Each pass acts on the latest status: 200 parses the body and stops, 401 may
                // retry, and any other code records an error and stops.
                for (int i = 1; i <= 3; i++) {
                    if (serverCode == 200) {
                        InputStream is = con.getInputStream();
                        InputStreamReader inputStreamReader = new InputStreamReader(is);
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        StringBuilder stringBuilder = new StringBuilder();
                        String bufferedStrChunk = null;
                        // Lines are joined with no separator between them. JSON tolerates this
                        // because newlines between its tokens are only whitespace.
                        while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
                            stringBuilder.append(bufferedStrChunk);
                        }
                        JSONObject response = new JSONObject(stringBuilder.toString());
                        Log.i(TAG, "GetUserAsyn-doInBackground=" + stringBuilder.toString());

                        // Copies five response fields into userInfo through
                        // JsonUtil.getStringFrJson.
                        userInfo.setEmail(JsonUtil.getStringFrJson(response, "email"));
                        userInfo.setPicture(JsonUtil.getStringFrJson(response, "picture"));
                        userInfo.setGender(JsonUtil.getStringFrJson(response, "gender"));
                        userInfo.setName(JsonUtil.getStringFrJson(response, "name"));
                        userInfo.social_id = JsonUtil.getStringFrJson(response, "id");
                        inputStreamReader.close();
                        bufferedReader.close();
                        // Success.

                        break;
                    }
                    // A 401 invalidates the token in AccountManager, sleeps and sends the request
                    // again, except on the third pass, which just stops.
                    if (serverCode == 401) {
                        // Server indicates token invalid.
                        if (i == 3) {
                            break;
                        }
                        // Invalidates this token in AccountManager under the com.google account
                        // type, then retries the request with the same token string.
                        AccountManager.get(context).invalidateAuthToken("com.google", params[0]);
                        Thread.sleep(backoff);
                        backoff *= 2;
                        // Opens a fresh connection, since each HttpURLConnection gives only one
                        // response; its status drives the next pass.
                        con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                        serverCode = con.getResponseCode();
                    } else {

                        // Only this branch sets error; a final 401 or a caught exception leaves it
                        // unset.
                        userInfo.error = "Server returned the following error code: " + serverCode;
                        break;
                    }
                }

            } catch (IOException e) {
            } catch (InterruptedException e) {
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Returned in every case, holding whatever was filled before the loop ended or an
            // exception was caught, so callers must inspect error and the fields.
            return userInfo;
        }

        @Override
        protected void onPostExecute(User result) {
            // Runs on the UI thread after doInBackground. The result is not used here; only the
            // dialog is closed, and any failure to dismiss it is printed.
            if (dialog != null && dialog.isShowing()) {

                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Starts GetUserAsyn and blocks the calling thread in get until doInBackground returns; the
     * task's User replaces the one created here. InterruptedException and ExecutionException from
     * get reach the caller.
     */
    public User callGoogleApi(String token) throws IOException, InterruptedException, ExecutionException {
        User user = new User();
        GetUserAsyn asyn = new GetUserAsyn(user);

        user = asyn.execute(token).get();

        return user;
    }

    public void loginSocial(String params,
                            final Response.Listener<JSONObject> responseSuccessListener, final Response.ErrorListener responseErrorListener) {
        String url = "https://api.reader-service.example/api/user/login";

        Log.i(TAG,"login:"+params);
        // Uses the overload with no tag argument and an empty last argument; the full params
        // string is logged before sending.
        AppotaPostRequest jr = new AppotaPostRequest(url, params, responseSuccessListener, responseErrorListener, "");
        requestQueue.add(jr);
    }

    public void getFavorite(String tag, int user_id, Listener<JSONObject> listener, ErrorListener errorListener,String applicationID){
        // Reads the token from shared preferences under acctk, falling back to an empty string
        // when it is absent, and appends it after user_id. getRecent builds its URL the same way.
        String url = "https://api.reader-service.example/api/stories/user_favorite/?user_id=" + user_id + "&access_token=" + MyApplication.getInstance().getSharedPreferences().getString("acctk", "");

        AppotaGetRequest jr = new AppotaGetRequest(tag, url, listener, errorListener, applicationID);

        requestQueue.add(jr);
    }

    public void getRecent(String tag, int user_id, Listener<JSONObject> listener, ErrorListener errorListener,String applicationID){
        String url = "https://api.reader-service.example/api/stories/user_recent/?user_id=" + user_id + "&access_token=" + MyApplication.getInstance().getSharedPreferences().getString("acctk", "");

        AppotaGetRequest jr = new AppotaGetRequest(tag, url, listener, errorListener, applicationID);

        requestQueue.add(jr);
    }

    public void pushFavorite(String tag,String params, Listener<JSONObject> listener, ErrorListener errorListener,String applicationID){
        String url = "https://api.reader-service.example/api/stories/user_favorite";

        // params is a ready-made body string, not a name-value list; pushRecent posts the same way
        // to the user_recent path.
        AppotaPostRequest jr = new AppotaPostRequest(tag, url, params, listener, errorListener, applicationID);

        requestQueue.add(jr);
    }
    public void pushRecent(String tag,String params, Listener<JSONObject> listener, ErrorListener errorListener,String applicationID){
        String url = "https://api.reader-service.example/api/stories/user_recent";

        AppotaPostRequest jr = new AppotaPostRequest(tag, url, params, listener, errorListener, applicationID);

        requestQueue.add(jr);
    }

    public void getBanners(String tag, Listener<JSONObject> listener, ErrorListener errorListener, String displayAfter) {
        String url = "https://api.reader-service.example/api/banner?client=android";

        AppotaGetRequest jr = new AppotaGetRequest(tag, url, listener, errorListener, displayAfter);

        requestQueue.add(jr);
    }

    public void getChapterImages(String rerquestTag, int chapter_id, Response.Listener<JSONObject> responseSuccessListener, Response.ErrorListener responseErrorListener,String applicationID){
        final String url = "https://api.reader-service.example/api/chapter/images/?chapter_id="+chapter_id;
        AppotaGetRequest jr = new AppotaGetRequest(rerquestTag,url,responseSuccessListener,responseErrorListener,applicationID);
        requestQueue.add(jr);
    }

    public void getCollectionFeature(String tag, Listener<JSONObject> listener, ErrorListener errorListener){
        String url = "https://api.reader-service.example/api/collections";
        AppotaGetRequest jr = new AppotaGetRequest(tag,url,listener,errorListener,"");
        requestQueue.add(jr);
    }

    public void getCollectionDetail(String tag, int collection_id, Listener<String> listener, ErrorListener errorListener){
        String url = "https://api.reader-service.example/api/collection/detail";
        List<BasicNameValuePair> mparams = new ArrayList<BasicNameValuePair>();
        mparams.add(new BasicNameValuePair("id", String.valueOf(collection_id)));
        // Uses the string-response POST, so listener receives the raw body rather than parsed
        // JSON; the id is sent as decimal text.
        AppotaStringPostRequest jr = new AppotaStringPostRequest(tag,url,mparams,listener,errorListener,"");
        requestQueue.add(jr);
    }

    public void search(String tag, String key_word, String source_id, Listener<String> listener, ErrorListener errorListener, String displayAfter){
        String url = "https://api.reader-service.example/api/search_stories";
        List<BasicNameValuePair> mparams = new ArrayList<BasicNameValuePair>();
        mparams.add(new BasicNameValuePair("title", key_word));
        mparams.add(new BasicNameValuePair("source_id",  source_id));
        // Posts title and source_id as form fields and passes the raw response body to listener.
        AppotaStringPostRequest jr = new AppotaStringPostRequest(tag,url,mparams,listener,errorListener,"");
        requestQueue.add(jr);
    }

    public void chapterReport(String tag, String params, Response.Listener<JSONObject> success, Response.ErrorListener errorListener, String stringResponse){
       String url = "https://api.reader-service.example/api/chapter/report";
        // Posts a ready-made params string; stringResponse fills the last constructor slot.
        AppotaPostRequest jr = new AppotaPostRequest(tag,url,params, success, errorListener, stringResponse);
        requestQueue.add(jr);
    }

}
