/*
 * Requests the newest stories of the current source once, in onCreate, and lists the chapters
 * parsed from the reply. The request carries TAG_REQUEST so onDestroy can cancel it. Both
 * callbacks check whether the activity is already destroyed before touching views, because a reply
 * may arrive after the screen has gone. The loading bar is hidden on success and on error alike.
 */
package dalrelia.manga.reader;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.perf.metrics.AppStartTrace;

import org.json.JSONObject;

import java.util.Locale;

import dalrelia.manga.reader.adapter.LatestChapterAdapter;
import dalrelia.manga.reader.common.JsonUtil;
import dalrelia.manga.reader.common.LocaleUtils;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.model.Latest;
import dalrelia.manga.reader.network.NetworkOperator;
import dalrelia.manga.reader.widget.LocaleContextWrapper;

/**
 * The screen SplashActivity opens instead of the normal launch when latest_build says so: the
 * latest chapters of the newest stories of the current source, each with its thumbnail.
 */
public class LatestListActivity extends AppCompatActivity {

    private static final String TAG = "LatestListActivity";
    /**
     * Tag shared by the request and its cancellation in onDestroy.
     */
    private static final String TAG_REQUEST = "LatestRq";
    /**
     * Number of newest stories asked for in the single request.
     */
    private static final int COUNT_STORY = 20;

    private ListView latestList;
    private ProgressBar loadingBar;
    private NetworkOperator networkOperator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime(LatestListActivity.class.getCanonicalName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.latest_list_activity_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        latestList = (ListView) findViewById(R.id.latestList);
        loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
        networkOperator = NetworkOperator.getInstance().init(this, "");
        networkOperator.getNewManga(TAG_REQUEST, COUNT_STORY, MyApplication.sourceId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response, String s) {
                // A reply after destruction is dropped before any view is touched.
                if (Utils.isActivityDestroyed(LatestListActivity.this)) {
                    return;
                }
                loadingBar.setVisibility(View.GONE);
                // A null parse result leaves the list empty, with the loading bar already hidden.
                Latest latest = JsonUtil.getRvData(response);
                if (latest != null) {
                    Log.i(TAG, "Latest chapters: " + latest.getChapters().size());
                    latestList.setAdapter(new LatestChapterAdapter(LatestListActivity.this, latest, getLayoutInflater()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error, String s) {
                // Picks the most specific text available. No message with a 404 reply gives
                // "Status error:404"; no message and no reply gives "Unknown".
                String errorString;
                if (error.getMessage() != null) {
                    errorString = error.getMessage();
                } else if (error.networkResponse != null) {
                    errorString = "Status error:" + error.networkResponse.statusCode;
                } else {
                    errorString = "Unknown";
                }
                // Logged even when the screen is gone. Only the view and toast steps wait for the
                // destroyed check.
                Log.e(TAG, "get latest list error:" + errorString);
                if (!Utils.isActivityDestroyed(LatestListActivity.this)) {
                    loadingBar.setVisibility(View.GONE);
                    Toast.makeText(LatestListActivity.this, errorString, Toast.LENGTH_SHORT).show();
                }
            }
        }, "");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Locale locale = LocaleUtils.getLanguageType(newBase);
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, locale));
    }

    public void onClickBackButton(View view) {
        finish();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(LatestListActivity.class.getCanonicalName());
        super.onStart();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(LatestListActivity.class.getCanonicalName());
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancelling by tag keeps a reply that has not yet arrived from being delivered to this
        // screen.
        networkOperator.cancelRequestByTag(TAG_REQUEST);
        super.onDestroy();
    }
}
