/*
 * Runs the launcher screen: it asks the server for the latest build number and an adult-content
 * flag, then either hands off to LatestListActivity or continues into the tutorial or
 * source-selection flow. In the selection flow it first checks whether stories for the stored
 * source are already in the local database, and if so it opens HomeActivity after a short delay;
 * otherwise it downloads countries with their sources and builds one radio list per country.
 * Saving a choice chains three steps in order: a categories request, then a stories request, then
 * parsing in an AsyncTask that writes to the database and preferences before HomeActivity starts.
 * A single main-thread Handler carries every delayed step, and onDestroy removes its callbacks and
 * cancels the tagged network requests.
 */
package dalrelia.manga.reader;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import dalrelia.manga.reader.adapter.SourcesListAdapter;
import dalrelia.manga.reader.common.CacheUtils;
import dalrelia.manga.reader.common.JsonUtil;
import dalrelia.manga.reader.common.LocaleUtils;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.model.Category;
import dalrelia.manga.reader.model.CombinedTag;
import dalrelia.manga.reader.model.Comic;
import dalrelia.manga.reader.model.Country;
import dalrelia.manga.reader.model.Source;
import dalrelia.manga.reader.network.NetworkOperator;
import dalrelia.manga.reader.widget.LocaleContextWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Log tag only; the four constants below are the request tags that onDestroy passes to
     * cancelRequestByTag.
     */
    private String TAG = SplashActivity.class.getName();
    private static final String TAG_CATEGORIES = "TCATE";
    private static final String TAG_COUNTRY = "TCTRY";
    private static final String TAG_SOURCE = "TGSOUR";
    private static final String TAG_LATEST = "TLATEST";
    private static final int ID_STEP = 10;

    private TextView chosenSource;
    private ProgressBar loadingBar;
    private LinearLayout sourcesLayout, splashLayout;
    /**
     * Ids given to every radio button across all country lists, filled while the lists are built;
     * onCheckedChanged walks it to keep exactly one button checked on the whole screen.
     */
    private ArrayList<Integer> listRadioIds = new ArrayList<>();
    /**
     * Read by onClickSaveSource and preParseSources; null until the user picks a row or the
     * reset18 path builds one.
     */
    private Source selectedSource = null;
    /**
     * Copied from the launching intent in checkDataManga; the reset18 path uses them to reload
     * categories without user input.
     */
    private boolean reset18 = false;
    private int sourceID = 0;
    private String sourceTitle = "";

    private NetworkOperator networkOperator;
    private DatabaseHelper databaseHelper;
    private ProgressDialog progressDialog;
    private SharedPreferences sharedPreferences;
    /**
     * loadingTime is the estimated parse time in seconds, set by preParseSources; a
     * percentDownload of -1 makes increaseLoadingIndicator show the parse percentage instead of a
     * download percentage.
     */
    private int fileSourceSize = 0, loadingTime = 5, percentDownload = -1;
    private ImageView imgSplash;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records the launcher activity's creation time for the Firebase Performance app-start
        // trace; onStart and onResume record the matching times.
        AppStartTrace.setLauncherActivityOnCreateTime("dalrelia.manga.reader.SplashActivity");
        super.onCreate(savedInstanceState);
        Log.i(TAG, "OnCreate");
        setContentView(R.layout.splash_layout);
        Log.e("language",getResources().getConfiguration().locale.getLanguage());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading_source));

        loadingBar = (ProgressBar) findViewById(R.id.loading);
        sourcesLayout = (LinearLayout) findViewById(R.id.containerHostLayout);
        chosenSource = (TextView) findViewById(R.id.choseSource);
        imgSplash = (ImageView) findViewById(R.id.imgSplash);
        splashLayout = (LinearLayout) findViewById(R.id.splashLayout);
        // The network operator is initialised here, before checkLastest sends its first request.
        networkOperator = NetworkOperator.getInstance().init(this, "");
        databaseHelper = DatabaseHelper.getInstance(this);
        sharedPreferences = MyApplication.getInstance().getSharedPreferences();
        Glide.with(this).load(R.drawable.splash2).into(imgSplash);

        // Subscribes this install to the topic for pushes; notification extras later arrive on the
        // intent, and checkDataManga forwards them to HomeActivity.
        FirebaseMessaging.getInstance().subscribeToTopic("Android_All");

          // Everything else on this screen starts from the version check's callbacks, so nothing
          // proceeds until that request answers or fails.
          checkLastest();
    }

    private void checkLastest() {
        // Both the response path and the error path end in processConfig, as long as the activity
        // is still alive when they run.
        networkOperator.getLatestVersion(TAG_LATEST,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject, String output) {
                Log.i(TAG, "OnResponseSources, length:" + jsonObject);
                // Skips all work when the activity was destroyed while the request was in flight.
                if (!Utils.isActivityDestroyed(SplashActivity.this)) {
                    try {
                        JSONObject data = jsonObject.getJSONObject("data");
                        int buildUpdate = data.getInt("build");

                        // A missing "build" or "fap" key throws here and drops into the catch,
                        // which reuses the values stored by the previous successful run.
                        boolean is18PlusServerConfig = data.getBoolean("fap");
                        processConfig(buildUpdate,is18PlusServerConfig);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        // On a first run with no stored values, the defaults of -1 and true send
                        // processConfig to LatestListActivity, because -1 fails the build test.
                        processConfig(sharedPreferences.getInt("latestBuild",-1),sharedPreferences.getBoolean("fapfapfap",true));
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error, String output) {
                // Picks the most specific text available: the exception message, else the HTTP
                // status, else "Unknown". The same pattern repeats in the other error listeners.
                String errorMessage = "";
                if (error.getMessage() != null) {
                    errorMessage = error.getMessage();
                } else if (error.networkResponse != null) {
                    errorMessage = "Status error:" + error.networkResponse.statusCode;
                } else {
                    errorMessage = "Unknown";
                }
                Log.i(TAG, "get latest error:" + errorMessage);
                if (!Utils.isActivityDestroyed(SplashActivity.this)) {
                    processConfig(sharedPreferences.getInt("latestBuild",-1),sharedPreferences.getBoolean("fapfapfap",true));
                }
            }
        },"");
    }

    /**
     * Stores the received values and chooses between the full reader flow and LatestListActivity
     * by comparing them with this package's version code.
     */
    private void processConfig(final int buildUpdate, final boolean is18PlusServerConfig) {
        // Stays 0 if the package lookup fails, which makes the build comparison false for any
        // build of 0 or more.
        int versionCode = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Persisted before branching, so a later offline start that goes through the error path in
        // checkLastest repeats the same decision.
        sharedPreferences.edit().putInt("latestBuild",buildUpdate).commit();
        sharedPreferences.edit().putBoolean("fapfapfap",is18PlusServerConfig).commit();
        // && binds tighter than ||, so the full flow runs when the installed version is newer than
        // a real server build, or whenever the flag is false. Example: version 30, build 25, flag
        // true goes to the full flow; version 25, build 25, flag true opens LatestListActivity;
        // any build with the flag false goes to the full flow.
        if (versionCode > buildUpdate && buildUpdate != -1||!is18PlusServerConfig) {
            getFirebaseRemoteConfig();
            // The remote config fetch runs on its own; showTutorialOrSplash does not wait for it.
            showTutorialOrSplash();
            handleNow(getIntent());

        } else {
            // finish removes the splash from the back stack, so Back from the opened screen does
            // not return here.
            Intent intent = new Intent(this, LatestListActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Only logs the launching intent; the notification extras themselves are read in
     * checkDataManga.
     */
    private void handleNow(Intent intent) {
        Log.d(TAG, "Short lived task is done.");
        Log.d(TAG, intent.toString());
    }

    /**
     * Wraps the base context with the locale chosen by LocaleUtils before any resource is loaded,
     * so this screen's strings and layouts resolve in that language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {

        Locale locale = LocaleUtils.getLanguageType(newBase);
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, locale));


    }

    /**
     * Builds a Locale from the R.string.locale resource and applies it to the application
     * configuration with the API each platform level offers: a LocaleList from Android N,
     * setLocale from Jelly Bean MR1, and the locale field with updateConfiguration before that.
     */
    public  void saveLanguage() {
        Resources res = getApplicationContext().getResources();
        Configuration conf = res.getConfiguration();

        Locale locale = new Locale(res.getString(R.string.locale));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final LocaleList newLocaleList = new LocaleList(locale);
            // Also sets the process-wide default list, so later default Locale lookups follow it.
            LocaleList.setDefault(newLocaleList);
            conf.setLocales(newLocaleList);
            createConfigurationContext(conf);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(locale);
            createConfigurationContext(conf);
        }else {
            conf.locale = locale;
            res.updateConfiguration(conf, null);
        }
    }

    /**
     * Request code 2410 matches startTutorialWithDelay. The tutorial's result code is ignored, so
     * any return from it continues to the data check with the splash image hidden.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2410) {
            splashLayout.setVisibility(View.GONE);
            checkDataManga();
        }
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("dalrelia.manga.reader.SplashActivity");
        super.onStart();
    }

    /**
     * A first run posts the tutorial and later runs post the data check. Both wait 1500 ms, and
     * each removes any pending copy first, so repeated calls leave only one pending post.
     */
    private void showTutorialOrSplash() {
        if (sharedPreferences.getBoolean("first_time_using", true)) {
            handler.removeCallbacks(startTutorialWithDelay);
            handler.postDelayed(startTutorialWithDelay, 1500);
            // Cleared as soon as the tutorial is scheduled, so closing the app during the tutorial
            // still skips it next time.
            sharedPreferences.edit().putBoolean("first_time_using", false).commit();
        } else {
            handler.removeCallbacks(checkDataWithDelay);
            handler.postDelayed(checkDataWithDelay, 1500);
        }
    }


    /**
     * Decides between opening HomeActivity with stored data and showing the source picker. It
     * first publishes the stored source to MyApplication's static fields.
     */
    private void checkDataManga() {
        // The defaults of 1 apply when no source has been saved yet; preParseSources writes
        // "source_id" after a successful load.
        final int sourceID2Reload = sharedPreferences.getInt("source_id", 1);
        final int is18Server2 = sharedPreferences.getInt("is_adult", 1);
        MyApplication.sourceId = sourceID2Reload;
        MyApplication.isAdult = is18Server2;
        MyApplication.sourceName = sharedPreferences.getString("source_name", "");
        // clear_data forces the picker even when stories exist; reset18, sourceID and sourceTitle
        // drive the automatic reload at the end of the countries callback.
        boolean clearData = getIntent().getBooleanExtra("clear_data", false);
        reset18 = getIntent().getBooleanExtra("reset18", false);
        sourceID = getIntent().getIntExtra("sourceID", 0);
        sourceTitle = getIntent().getStringExtra("sourceTitle");
        // A stored source with at least one story in the database counts as ready to read.
        if (databaseHelper.getTotalStoryBySourceId(sourceID2Reload) > 0 && !clearData) {
            startIntent = new Intent(this, HomeActivity.class);
            // Notification extras are copied only when a "type" key exists; type, link_out, title
            // and story_id are carried through to HomeActivity.
            if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("type")) {
                Log.i(TAG, "Pass notification data to home");
                startIntent.putExtra("type", getIntent().getExtras().getString("type"));
                startIntent.putExtra("link_out", getIntent().getExtras().getString("link_out"));
                startIntent.putExtra("title", getIntent().getExtras().getString("title"));
                startIntent.putExtra("story_id", getIntent().getExtras().getString("story_id"));
            }

            handler.removeCallbacks(startActivityWithDelay);
            handler.postDelayed(startActivityWithDelay, 1500);
        } else {
            // Hides the splash image so the picker and its loading bar are visible.
            splashLayout.setVisibility(View.GONE);
            networkOperator.getCountries(TAG_COUNTRY, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject, String output) {
                    Log.i(TAG, "GetCountriesOk" + jsonObject.toString());
                    try {
                        boolean status = jsonObject.getBoolean("status");
                        if (!status) {
                            Toast.makeText(SplashActivity.this, R.string.error_occur, Toast.LENGTH_SHORT).show();
                        } else {
                            // Rebuilds a trimmed envelope holding only the country list and stores
                            // it under "ss_search". This happens before any per-country parsing,
                            // so the cached copy stays even if the loop below throws.
                            JSONObject jsonDataFinal = new JSONObject();
                            JSONObject jsonData = jsonObject.getJSONObject("data");
                            JSONArray listCountriesJson = jsonData.getJSONArray("list");
                            JSONObject jsonTmp = new JSONObject();
                            jsonTmp.put("list", listCountriesJson);
                            jsonDataFinal.put("status", true);
                            jsonDataFinal.put("data", jsonTmp);
                            Log.i(TAG, "Cached countries");
                            MyApplication.getInstance().getSharedPreferences().edit().putString("ss_search", jsonDataFinal.toString()).commit();
                            JSONArray countriesList = jsonData.getJSONArray("list");
                            // Fails the response when the categories array is missing
                            jsonData.getJSONArray("categories");
                            ArrayList<Country> countryArrayList = new ArrayList<Country>();
                            // Each country becomes a Country with its Source list. Any missing key
                            // throws JSONException and abandons the whole screen build, leaving
                            // the loading bar showing.
                            for (int i = 0; i < countriesList.length(); i++) {
                                JSONObject tmpCountryJson = countriesList.getJSONObject(i);
                                Country tmpCountry = new Country();
                                ArrayList<Source> tmpSources = new ArrayList<>();
                                tmpCountry.id = tmpCountryJson.getString("country_id");
                                tmpCountry.name = tmpCountryJson.getString("country_name");
                                tmpCountry.language = tmpCountryJson.getString("country_language");
                                JSONArray tmpSourcesJson = tmpCountryJson.getJSONArray("country_source");
                                for (int j = 0; j < tmpSourcesJson.length(); j++) {
                                    JSONObject sourceObject = tmpSourcesJson.getJSONObject(j);
                                    Source source = new Source();
                                    source.id = sourceObject.getInt("id");
                                    source.domain = sourceObject.getString("domain");
                                    source.title = sourceObject.getString("title");
                                    source.linkStyle = sourceObject.getString("story_link_style");
                                    tmpSources.add(source);
                                }
                                tmpCountry.sources = tmpSources;
                                countryArrayList.add(tmpCountry);
                            }
                            Log.i(TAG, "Countries:" + countryArrayList.size());

                            // Moves the country matching the app language to the top: "English"
                            // when language_id is "en" or unset, otherwise "Vietnam". Only the
                            // first match is moved.
                            if (MyApplication.getInstance().getSharedPreferences().getString("language_id", "en").equals("en")) {
                                for (Country tmpCountry : countryArrayList) {
                                    if (tmpCountry.language.equals("English")) {
                                        int index = countryArrayList.indexOf(tmpCountry);
                                        countryArrayList.remove(index);
                                        // The break right after the move ends the for-each before
                                        // its iterator sees the changed list, which would
                                        // otherwise throw ConcurrentModificationException.
                                        countryArrayList.add(0, tmpCountry);
                                        break;
                                    }
                                }
                            } else {
                                for (Country tmpCountry : countryArrayList) {
                                    if (tmpCountry.language.equals("Vietnam")) {
                                        int index = countryArrayList.indexOf(tmpCountry);
                                        countryArrayList.remove(index);
                                        countryArrayList.add(0, tmpCountry);
                                        break;
                                    }
                                }
                            }
                            // Radio ids rise from 23 by j + 1 for the j-th source of each country,
                            // and the counter carries across countries, so ids never repeat on
                            // this screen. Example: a first country with three sources gets 24, 26
                            // and 29; the next country starts at 30, then 32.
                            int startID = 23;
                            LayoutInflater inflater = getLayoutInflater();
                            for (int i = 0; i < countryArrayList.size(); i++) {
                                View oneLayout = inflater.inflate(R.layout.country_source_layout, null, false);
                                TextView languageTv = (TextView) oneLayout.findViewById(R.id.languageHeader);
                                languageTv.setText(countryArrayList.get(i).language);
                                ListView listHost = (ListView) oneLayout.findViewById(R.id.listSources);
                                ArrayList<Integer> tmpIds = new ArrayList<>();
                                for (int j = 0; j < countryArrayList.get(i).sources.size(); j++) {
                                    startID = startID + j + 1;
                                    tmpIds.add(startID);
                                }
                                // tmpIds is also passed to the adapter; the accumulated list lets
                                // onCheckedChanged look the buttons up inside sourcesLayout.
                                listRadioIds.addAll(tmpIds);
                                SourcesListAdapter sourcesListAdapter = new SourcesListAdapter(SplashActivity.this,
                                        R.layout.source_item_layout, countryArrayList.get(i).sources, SplashActivity.this, tmpIds);
                                listHost.setAdapter(sourcesListAdapter);
                                listHost.setOnItemClickListener(SplashActivity.this);
                                // Sizes each nested ListView to its full content so every source
                                // row shows inside the container.
                                Utils.setListViewHeightBasedOnItems(listHost);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);

                                sourcesLayout.addView(oneLayout, params);
                            }
                            // Skips the UI work if the activity began finishing while the request
                            // ran.
                            if (SplashActivity.this != null && !SplashActivity.this.isFinishing()) {
                                loadingBar.setVisibility(View.GONE);
                                // Automatic reload: builds the selection from the stored source id
                                // and the intent's title, then starts the categories, stories and
                                // parsing chain without waiting for a tap.
                                if (reset18) {
                                    progressDialog.show();
                                    selectedSource = new Source();
                                    selectedSource.id = sourceID2Reload;
                                    selectedSource.title = sourceTitle;
                                    selectedSource.domain = sourceTitle;
                                    getCategories(sourceID);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error, String output) {
                    String message = "";
                    if (error.getMessage() != null) {
                        message = error.getMessage();
                    } else if (error.networkResponse != null) {
                        message = "Status error:" + error.networkResponse.statusCode;
                    } else {
                        message = "Unknown";
                    }
                    Log.e(TAG, "get countries error:" + message);
                    // The error is only shown as a toast; the screen stays on the loading bar and
                    // nothing retries.
                    Toast.makeText(SplashActivity.this, message, Toast.LENGTH_LONG).show();
                }
            }, "");
        }
    }

    public void onClickBackButton(View view) {
        finish();
    }

    /**
     * Starts the three-step chain for the chosen source. The dialog shown here is dismissed by a
     * failed request, by an empty category list, or by ParseSourcesAsync at the end.
     */
    public void onClickSaveSource(View view) {
        if (selectedSource == null) {
            Toast.makeText(this, R.string.notice_no_selected_source, Toast.LENGTH_LONG).show();
        } else {
            progressDialog.show();
            final int sourceID = selectedSource.id;
            getCategories(sourceID);
        }
    }

    /**
     * Third step of the chain: downloads the source's stories and hands the JSON and its reported
     * length to ParseSourcesAsync, so parsing and database writes run off the main thread.
     */
    private void getSource(final int sourceID) {
        networkOperator.getSources(TAG_SOURCE, String.valueOf(sourceID), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject, String lengthString) {
                Log.i(TAG, "OnResponseSources, length:" + lengthString);
                if (!Utils.isActivityDestroyed(SplashActivity.this)) {
                    // Falls back to 123 KB (125,952 bytes) when the length string is empty or not
                    // a number; preParseSources turns this into a 5-second estimate.
                    int tmpLength = 123 * 1024;
                    if (!TextUtils.isEmpty(lengthString)) {
                        try {
                            tmpLength = Integer.parseInt(lengthString);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    ParseSourcesAsync parseSourcesAsync = new ParseSourcesAsync(jsonObject, sourceID, tmpLength);
                    parseSourcesAsync.execute();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error, String output) {
                String errorMessage = "";
                if (error.getMessage() != null) {
                    errorMessage = error.getMessage();
                } else if (error.networkResponse != null) {
                    errorMessage = "Status error:" + error.networkResponse.statusCode;
                } else {
                    errorMessage = "Unknown";
                }
                Log.i(TAG, "get categories error:" + errorMessage);
                if (!Utils.isActivityDestroyed(SplashActivity.this)) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        }, "");
    }

    /**
     * Second step: stores the source's categories in the database and caches an id-to-name
     * mapping, which preParseSources later reads back to turn each comic's category ids into
     * names. It then requests the stories.
     */
    private void getCategories(final int sourceID) {
        networkOperator.getCategories(TAG_CATEGORIES, String.valueOf(sourceID), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject, String s) {
                Log.i(TAG, "OnResponseCate:" + s);
                if (!Utils.isActivityDestroyed(SplashActivity.this)) {
                    try {
                        ArrayList<Category> categoriesList = new ArrayList<>();
                        JSONArray jsonArrayCategories = jsonObject.getJSONArray("data");
                        HashMap<String, String> mapCategories = new HashMap<>();
                        // An empty category array stops the chain here. getSource is never called,
                        // and the progress dialog is dismissed.
                        if (jsonArrayCategories.length() > 0) {
                            for (int i = 0; i < jsonArrayCategories.length(); i++) {
                                JSONObject obj = jsonArrayCategories.getJSONObject(i);
                                Category category = new Category();
                                category.id = obj.getInt("id");
                                category.name = obj.getString("name");
                                // The trimmed names are what get stored. A name that trims to
                                // empty is still inserted into the database but is left out of the
                                // mapping.
                                category.name = category.name.trim();
                                categoriesList.add(category);
                                if (!TextUtils.isEmpty(category.name)) {
                                    mapCategories.put(String.valueOf(category.id), category.name);
                                }
                            }
                            databaseHelper.insertCategories(categoriesList, sourceID);

                            CacheUtils.cacheCategoriesForMapping(SplashActivity.this, mapCategories);

                            // Called only after the mapping is cached, because the story parser
                            // reads it back.
                            getSource(sourceID);
                        } else if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        // A parse failure here is only logged, and the progress dialog stays open.
                        Log.e(TAG, e.toString());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error, String output) {
                String errorMessage = "";
                if (error.getMessage() != null) {
                    errorMessage = error.getMessage();
                } else if (error.networkResponse != null) {
                    errorMessage = "Status error:" + error.networkResponse.statusCode;
                } else {
                    errorMessage = "Unknown";
                }
                Log.i(TAG, "get categories error:" + errorMessage);
                if (!Utils.isActivityDestroyed(SplashActivity.this)) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        }, "");
    }

    /**
     * Created during construction on the main thread, so every runnable below runs on the main
     * thread, even when posted from ParseSourcesAsync's background work.
     */
    private Handler handler = new Handler();
    private int loadingStep, totalLoading;
    /**
     * Ticks once per second while stories are parsed. Example with loadingStep 20: it shows 0, 20,
     * 40, 60 and 80 percent, then stops rescheduling once totalLoading reaches 100, since 100 + 20
     * exceeds 100.
     */
    private Runnable increaseLoadingIndicator = new Runnable() {
        @Override
        public void run() {
            // A download percentage in 0..100 takes precedence; -1 means none is being reported.
            if (percentDownload <= 100 && percentDownload != -1) {
                progressDialog.setMessage(getString(R.string.download_data_percent, percentDownload));
                handler.postDelayed(this, 1000);
            } else {
                if (totalLoading + loadingStep <= 100) {
                    progressDialog.setMessage(getString(R.string.load_data_percent, totalLoading));
                    handler.postDelayed(this, 1000);
                    totalLoading += loadingStep;
                }
            }
        }
    };
    /**
     * Target for startActivityWithDelay; checkDataManga or ParseSourcesAsync sets it before
     * posting the runnable.
     */
    private Intent startIntent;
    private Runnable startActivityWithDelay = new Runnable() {
        @Override
        public void run() {
            startActivity(startIntent);
            finish();
        }
    };
    private Runnable startTutorialWithDelay = new Runnable() {
        @Override
        public void run() {
            Intent tutorial = new Intent(SplashActivity.this, TutorialActivity.class);
            startActivityForResult(tutorial, 2410);
        }
    };
    private Runnable checkDataWithDelay = new Runnable() {
        @Override
        public void run() {
            checkDataManga();
        }
    };

    /**
     * Runs preParseSources on a background thread. Back on the main thread, it closes the dialog
     * and either opens HomeActivity or finishes with an error toast.
     */
    private class ParseSourcesAsync extends AsyncTask<Void, Void, Boolean> {
        private JSONObject jsonObject;
        private int sourceId, lengthResponse;

        public ParseSourcesAsync(JSONObject jsonObject, int sourceId, int lengthResponse) {
            this.jsonObject = jsonObject;
            this.sourceId = sourceId;
            this.lengthResponse = lengthResponse;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean status = preParseSources(jsonObject, sourceId, lengthResponse);
            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Resets the dialog text that increaseLoadingIndicator overwrote, so a later show
            // starts with the generic message.
            progressDialog.setMessage(getString(R.string.loading));
            if (status) {
                startIntent = new Intent(SplashActivity.this, HomeActivity.class);
                handler.removeCallbacks(startActivityWithDelay);
                // Posted with no delay, so the switch happens on a later main-thread turn, after
                // this callback returns.
                handler.postDelayed(startActivityWithDelay, 0);
            } else {
                Toast.makeText(SplashActivity.this, R.string.error_occur, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Parses the downloaded stories, replaces category ids with names, and saves the stories and
     * the chosen source. It returns true only when all of that finishes without an exception.
     * selectedSource must already be set.
     */
    private boolean preParseSources(JSONObject jsonObject, final int sourceId, int lengthResponse) {
        boolean status = false;
        try {
            // A response without a "status" key counts as successful; only an explicit false is
            // rejected.
            if (!jsonObject.has("status") || (jsonObject.has("status") && jsonObject.getBoolean("status"))) {
                // Integer division, then clamped to 5..20 seconds. Example: 500,000 bytes gives
                // 488 KB, 488 / 123 = 3, times 5 is 15 seconds, and the step is 100 / 15 = 6
                // percent. Anything under 125,952 bytes gives 0, which becomes 5.
                loadingTime = (lengthResponse / 1024 / 123) * 5;// about 5 seconds per 123 KB of response
                if (loadingTime == 0) {
                    loadingTime = 5;
                }
                if (loadingTime > 20) {
                    loadingTime = 20;
                }
                loadingStep = 100 / loadingTime;
                handler.removeCallbacks(increaseLoadingIndicator);
                // The first tick comes after one second, while the parsing below is still running.
                handler.postDelayed(increaseLoadingIndicator, 1000);
                List<Comic> comics = JsonUtil.convertJsonSourceStringUseJackson(jsonObject.getJSONObject("data").toString());
                // A null result leaves status false, so ParseSourcesAsync shows the error toast
                // and finishes.
                if (comics == null) {
                } else {
                    HashSet<String> newStatusList = new HashSet<>();
                    HashMap<String, String> mapCategories = CacheUtils.getCategoriesMapping(this);
                    Log.i(TAG, "Start loop & mapping categories, titles");
                    for (Comic comic : comics) {
                        String categoryNames = "";
                        // Each comic's categories arrive as comma-separated ids. Each trimmed id
                        // is looked up, the names are joined with " ,", and the last two
                        // characters are dropped. Example: "3, 7" with 3→Action and 7→Drama
                        // becomes "Action ,Drama".
                        String[] cates = comic.getCategories().split(",");
                        for (String cate : cates) {
                            categoryNames += mapCategories.get(cate.trim()) + " ,";
                        }
                        if (categoryNames.length() > 0) {
                            categoryNames = categoryNames.substring(0, categoryNames.length() - 2);
                            comic.setCategories(categoryNames);
                        }
                        // Stores the title after Utils.normalize in the separate titleEn field.
                        comic.setTitleEn(Utils.normalize(comic.getTitle()));
                    }
                    Log.i(TAG, "Done loop &  maping categories,titles");
                    // Stories are written before the preferences, so if the insert throws, the
                    // previously saved source stays in place.
                    databaseHelper.insertStories(comics, sourceId);
                    sharedPreferences.edit().putInt("source_id", selectedSource.id).commit();
                    // Also stores the title under a key that includes the id, so each source keeps
                    // its own title.
                    sharedPreferences.edit().putString("source_id" + selectedSource.id, selectedSource.title).commit();
                    sharedPreferences.edit().putString("source_name", selectedSource.title).commit();
                    // Caches an empty status set for this source.
                    CacheUtils.cacheListStatus(this, selectedSource.id, newStatusList);

                    MyApplication.sourceName = selectedSource.domain;
                    MyApplication.sourceId = selectedSource.id;
                    // Records the story count under the source id in MyApplication's shared map.
                    MyApplication.totalComicsBySources.put(selectedSource.id, comics.size());
                    Log.i(TAG, "Got all comics" + comics.size());
                    status = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Twelve hours in seconds, but getFirebaseRemoteConfig sets it to 0 before fetching, so every
     * fetch bypasses the cached values.
     */
    private static long cacheExpiration = 12 * 60 * 60;
    /**
     * Fetches remote config and, on success, activates it and copies the ad keys and the
     * adult-category switch into the shared preferences. A failure is only logged, and the values
     * stored earlier remain.
     */
    private void getFirebaseRemoteConfig() {
        Log.i("HomeActivity", "start getting firebase..");
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false).build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        cacheExpiration = 0;
        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.i("Splash", "onFailure Firebase" + e.getMessage());
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.i(TAG, "Fetch Succeeded");

                            mFirebaseRemoteConfig.activateFetched();
                            SharedPreferences sharedPreferences = MyApplication.getInstance().getSharedPreferences();
                            mFirebaseRemoteConfig.getString("comic_slug");
                            mFirebaseRemoteConfig.getString("source");

                            String facebook_native_ads = mFirebaseRemoteConfig.getString("facebook_native_ads");
                            sharedPreferences.edit().putString("facebook_native_ads", facebook_native_ads).commit();
                            String facebook_banner_ads = mFirebaseRemoteConfig.getString("facebook_banner_ads");
                            sharedPreferences.edit().putString("facebook_banner_ads", facebook_banner_ads).commit();
                            String admob_application = mFirebaseRemoteConfig.getString("admob_application");
                            sharedPreferences.edit().putString("admob_application", admob_application).commit();
                            String admob_native_ads = mFirebaseRemoteConfig.getString("admob_native_ads");
                            sharedPreferences.edit().putString("admob_native_ads", admob_native_ads).commit();
                            String admob_banner_ads = mFirebaseRemoteConfig.getString("admob_banner_ads");
                            sharedPreferences.edit().putString("admob_banner_ads", admob_banner_ads).commit();
                            String admob_native_ad_small = mFirebaseRemoteConfig.getString("admob_native_ads_small");
                            sharedPreferences.edit().putString("admob_native_ads_small", admob_native_ad_small).commit();
                            String ads_priority =  mFirebaseRemoteConfig.getString("ads_priority_new");
                            sharedPreferences.edit().putString("ads_priority_new", ads_priority).commit();


                            String mopub_banner_ads = mFirebaseRemoteConfig.getString("mopub_banner_ads");
                            sharedPreferences.edit().putString("mopub_banner_ads", mopub_banner_ads).commit();
                            String mopub_native_ads = mFirebaseRemoteConfig.getString("mopub_native_ads");
                            sharedPreferences.edit().putString("mopub_native_ads", mopub_native_ads).commit();

                            String adincube_app_key = mFirebaseRemoteConfig.getString("adincube_app_key");
                            sharedPreferences.edit().putString("adincube_app_key", adincube_app_key).commit();

                            String appnext_api_key = mFirebaseRemoteConfig.getString("appnext_api_key");
                            sharedPreferences.edit().putString("appnext_api_key", appnext_api_key).commit();
                            // Saved under "content18plusmanual", a key that differs from its
                            // remote-config name.
                            boolean enable18PlusServer = mFirebaseRemoteConfig.getBoolean("enable_category_18");
                            sharedPreferences.edit().putBoolean("content18plusmanual", enable18PlusServer).commit();

                            Log.i(TAG, "18p"+enable18PlusServer);

                        } else {
                            Log.e(TAG, "Fetch failed");
                        }
                    }
                });
    }

    /**
     * Tapping anywhere on a row acts like checking its button. The row is a LinearLayout whose
     * second child is the CompoundButton.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i(TAG, "onItemClick: parentId:" + parent.getId() + ",viewId:" + view.getId() + ",pos:" + position + ",id:" + id);

        LinearLayout linearLayout = (LinearLayout) view;
        CompoundButton button = (CompoundButton) linearLayout.getChildAt(1);
        onCheckedChanged(button, true);
    }

    /**
     * Makes the radio buttons behave as one group across all country lists, even though they sit
     * in separate ListViews.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.i(TAG, "onCheckedChanged,id:" + buttonView.getId() + ",isChecked:" + isChecked);
        // Unchecked events are ignored, so the setChecked(false) calls below cannot change the
        // selection.
        if (!isChecked) {
            Log.i(TAG, "onCheckedChanged not by user so just ignore");
        } else {
            // The button's tag is a CombinedTag carrying the Source for that row.
            CombinedTag combinedTag = (CombinedTag) buttonView.getTag();
            chosenSource.setText(combinedTag.source.title);
            selectedSource = combinedTag.source;
            Log.i(TAG, "combinedTag." + listRadioIds.size());
            for (int i = 0; i < listRadioIds.size(); i++) {
                // Looks up every recorded id, unchecks all the others and checks the chosen one.
                // An id whose view is missing or is not a RadioButton is logged and skipped.
                View aView = sourcesLayout.findViewById(listRadioIds.get(i));
                if (aView != null && aView instanceof RadioButton) {
                    RadioButton radioButton = (RadioButton) aView;
                    if (radioButton.getId() != buttonView.getId()) {
                        radioButton.setChecked(false);
                    } else {
                        radioButton.setChecked(true);
                    }
                } else {
                    Log.e(TAG, "WTH!!!");
                }
            }
        }
    }

    /**
     * Shows an update dialog when the server build is newer than this package's version code. In
     * every non-forced outcome (no update, cancel, back, or a failed package lookup), the flow
     * continues with showTutorialOrSplash.
     */
    private void checkUpdate(long buildUpdate, String verUpdate, boolean isForceUpdate, String titleUpdateVi, String descUpdateVi,
                             String titleUpdateEn, String descUpdateEn) {

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionCode = pInfo.versionCode;
            Log.e("compareBuild", buildUpdate + "/" + versionCode);
            if (buildUpdate > versionCode) {

                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setCancelable(!isForceUpdate);
                // Uses the English text pair when the current locale's language is "en", otherwise
                // the other pair.
                if (getResources().getConfiguration().locale.getLanguage().equals("en")) {
                    builder.setTitle(titleUpdateEn);
                    builder.setMessage(descUpdateEn);
                } else {
                    builder.setTitle(titleUpdateVi);
                    builder.setMessage(descUpdateVi);
                }

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String appPackageName = getPackageName();
                        // Opens the store app through its scheme, falling back to a web page when
                        // no activity handles that intent. Neither path continues the splash flow,
                        // so after a forced update this screen stays as it is.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                });
                if (!isForceUpdate) {
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showTutorialOrSplash();
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            showTutorialOrSplash();
                        }
                    });
                }
                builder.show();
            } else {
                showTutorialOrSplash();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            showTutorialOrSplash();
        }
    }

    /**
     * Removes all four pending runnables and cancels all four tagged requests, so no delayed step
     * starts an activity after destruction. Responses that were already delivered are guarded by
     * Utils.isActivityDestroyed instead.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(increaseLoadingIndicator);
        handler.removeCallbacks(startActivityWithDelay);
        handler.removeCallbacks(startTutorialWithDelay);
        handler.removeCallbacks(checkDataWithDelay);
        networkOperator.cancelRequestByTag(TAG_SOURCE);
        networkOperator.cancelRequestByTag(TAG_COUNTRY);
        networkOperator.cancelRequestByTag(TAG_CATEGORIES);
        networkOperator.cancelRequestByTag(TAG_LATEST);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("dalrelia.manga.reader.SplashActivity");
        super.onResume();
    }

}
