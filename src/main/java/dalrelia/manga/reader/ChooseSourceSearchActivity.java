/*
 * Shows the available comic sources grouped by country, with each country as a header over a list
 * of radio-button rows, and keeps exactly one source chosen across every list. onCreate first
 * draws any countries JSON cached in shared preferences under "ss_search", then fetches a fresh
 * copy. When a cache exists, the fresh copy only replaces the cache and appears on a later visit;
 * when none exists, the fresh copy is drawn directly. processCountriesResponse builds the views
 * and records generated radio ids in listRadioIds, which onCheckedChanged walks to clear every
 * other choice; row taps reach the same method through onItemClick.
 */
package dalrelia.manga.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.ArrayList;
import java.util.Locale;

import dalrelia.manga.reader.adapter.SourcesListAdapter;
import dalrelia.manga.reader.common.LocaleUtils;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.model.CombinedTag;
import dalrelia.manga.reader.model.Country;
import dalrelia.manga.reader.model.Source;
import dalrelia.manga.reader.network.NetworkOperator;
import dalrelia.manga.reader.widget.LocaleContextWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseSourceSearchActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "ChooseSourceSearchAct";
    private SharedPreferences sharedPreferences;
    private ScrollView chooseSourceRootLayout;
    private LinearLayout sourcesLayout;
    private NetworkOperator networkOperator;
    private ImageView filterBtn, searchBtn;
    /**
     * Tag attached to the countries request so that onDestroy can cancel it.
     */
    private String TAG_COUNTRY = "TAG_rq_country";
    private TextView chosenSource;
    private ProgressBar loadingBar;
    /**
     * Holds the Source from the CombinedTag of whichever radio button was last checked; it stays
     * null until the user picks one.
     */
    private Source selectedSource = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reports this activity's create time to the Firebase Performance start trace before the
        // superclass does any work.
        AppStartTrace.setLauncherActivityOnCreateTime("dalrelia.manga.reader.ChooseSourceSearchActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_source_search_activity_layout);
        Toolbar mainToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mainToolbar);
        getSupportActionBar().setTitle(R.string.select_sources);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        networkOperator = NetworkOperator.getInstance().init(this, "");
        filterBtn = findViewById(R.id.filterBtn);
        searchBtn = findViewById(R.id.searchBtn);
        chooseSourceRootLayout = findViewById(R.id.chooseSourceRootLayout);
        sourcesLayout = findViewById(R.id.containerHostLayout);
        chosenSource = findViewById(R.id.choseSource);
        loadingBar = findViewById(R.id.loading);

        // First check from sp:
        String searchString = MyApplication.getInstance().getSharedPreferences().getString("ss_search", "");
        // A usable cache is drawn at once and the request then runs silently, with false keeping
        // the loading bar hidden. A missing cache or unparsable JSON falls back to a visible first
        // load.
        if (!TextUtils.isEmpty(searchString)) {
            try {
                JSONObject searchJsonObject = new JSONObject(searchString);
                this.processCountriesResponse(searchJsonObject);
                this.requestCountriesSource(false);
            } catch (JSONException e) {
                // Only the JSONObject constructor can throw here, because processCountriesResponse
                // catches its own parse errors. requestCountriesSource(true) then shows the
                // loading bar and draws the network reply.
                e.printStackTrace();
                this.requestCountriesSource(true);
            }
        } else {
            this.requestCountriesSource(true);
        }
    }


    /**
     * firstTimeLoad decides how the reply is used: true draws it, false only refreshes the cache.
     * The flag is passed as a string in the last argument of getCountries, and the listener
     * branches on its isFirstLoad string.
     */
    private void requestCountriesSource(boolean firstTimeLoad) {
        // Not yet load from sp:
        if (firstTimeLoad) {
            // Shown only when nothing is on screen yet, so lists already drawn from the cache stay
            // visible.
            loadingBar.setVisibility(View.VISIBLE);
        }
        networkOperator.getCountries(TAG_COUNTRY,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response, String isFirstLoad) {
                        Log.i(TAG, "GetCountriesOk" + response.toString());
                        // Boolean.valueOf yields true only for "true", ignoring case, so any other
                        // string, null included, takes the cache-only branch.
                        boolean isFirst = Boolean.valueOf(isFirstLoad);
                        if (isFirst) {
                            // If not get data from cache, should update ui anyway
                            processCountriesResponse(response);
                        } else {
                            // Data from cache, just check status
                            try {
                                // With a false status the old cache is kept unchanged and nothing
                                // is redrawn.
                                boolean status = response.getBoolean("status");
                                if (!status) {
                                    Log.e(TAG, "Get countries false:" + response.toString());
                                } else {
                                    JSONObject dataJson = response.getJSONObject("data");
                                    // Keeps only data.list, the part processCountriesResponse
                                    // reads, and adds a true status; any other keys in the server
                                    // reply are dropped. For example,
                                    // {"status":true,"data":{"list":[...],"x":1}} is stored as
                                    // {"status":true,"data":{"list":[...]}}.
                                    JSONObject newDataJson = new JSONObject();
                                    JSONObject newResponseJson = new JSONObject();
                                    JSONArray listAuthorsArr = dataJson.getJSONArray("list");
                                    newDataJson.put("list", listAuthorsArr);
                                    newResponseJson.put("status", true);
                                    newResponseJson.put("data", newDataJson);
                                    Log.i(TAG, "Cached countries");
                                    // commit() writes synchronously and its result is ignored; the
                                    // new list is drawn only the next time the activity is
                                    // created.
                                    MyApplication.getInstance().getSharedPreferences().edit().putString("ss_search", newResponseJson.toString()).commit();
                                    // Save to SP
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error, String requestId) {
                        // Toast text is the first available of: the error message, the HTTP status
                        // code, or the literal "Unknown".
                        String errorString = "";
                        if (error.getMessage() != null) {
                            errorString = error.getMessage();
                        } else if (error.networkResponse != null) {
                            errorString = "Status error:" + error.networkResponse.statusCode;
                        } else {
                            errorString = "Unknown";
                        }
                        Log.i(TAG, "get categories error:" + errorString);
                        // This also runs on the cache path, where the bar was never shown, so a
                        // failed silent refresh still shows a toast over the cached lists.
                        loadingBar.setVisibility(View.GONE);
                        Toast.makeText(ChooseSourceSearchActivity.this, errorString, Toast.LENGTH_LONG).show();
                    }
                }, String.valueOf(firstTimeLoad));
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        Locale locale = LocaleUtils.getLanguageType(newBase);
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, locale));
    }

    /**
     * Generated ids of the radio buttons across all countries, in display order; rebuilt on each
     * processCountriesResponse call and walked by onCheckedChanged.
     */
    private ArrayList<Integer> listRadioIds = new ArrayList<>();

    /**
     * Parses data.list into Country objects, each holding its Source list, moves the country
     * matching the app language to the front, then inflates one header-plus-ListView block per
     * country into sourcesLayout. Every JSON read happens before the first view is inflated, so a
     * missing key or wrong type stops the method with no country added and the loading bar left as
     * it was.
     */
    private void processCountriesResponse(JSONObject response) {
        try {
            JSONObject dataJson = response.getJSONObject("data");
            JSONArray listCountriesArr = dataJson.getJSONArray("list");
            ArrayList<Country> lisCountries = new ArrayList<>();
            ArrayList<View> sourcesView = new ArrayList<>();
            ArrayList<Integer> mSourcesVIewIds = new ArrayList<>();
            // Each country entry needs country_id, country_name, country_language and a
            // country_source array whose items carry id, domain, title and story_link_style.
            for (int i = 0; i < listCountriesArr.length(); i++) {
                JSONObject countryJson = listCountriesArr.getJSONObject(i);
                Country country = new Country();
                ArrayList<Source> sources = new ArrayList<>();
                country.id = countryJson.getString("country_id");
                country.name = countryJson.getString("country_name");
                country.language = countryJson.getString("country_language");
                JSONArray sourceJson = countryJson.getJSONArray("country_source");
                for (int j = 0; j < sourceJson.length(); j++) {
                    Source source = new Source();
                    JSONObject sourceJsonObject = sourceJson.getJSONObject(j);
                    source.id = sourceJsonObject.getInt("id");
                    source.domain = sourceJsonObject.getString("domain");
                    source.title = sourceJsonObject.getString("title");
                    source.linkStyle = sourceJsonObject.getString("story_link_style");
                    sources.add(source);
                }
                country.sources = sources;
                lisCountries.add(country);
            }
            // Move the country matching the app language to the top:
            String languageTye = MyApplication.getInstance().getSharedPreferences().getString("language_id", "en");
            // language_id defaults to "en". The value "en" promotes the first country whose
            // language is "English"; any other value promotes the first "Vietnam" one.
            if (languageTye.equals("en")) {
                for (Country countryTemp : lisCountries) {
                    if (countryTemp.language.equals("English")) {
                        int index = lisCountries.indexOf(countryTemp);
                        lisCountries.remove(index);
                        lisCountries.add(0, countryTemp);
                        // The break is required: the list was just modified under the for-each
                        // loop, and one more iteration step would throw
                        // ConcurrentModificationException.
                        break;
                    }
                }
            } else {
                for (Country countryTemp : lisCountries) {
                    if (countryTemp.language.equals("Vietnam")) {
                        int index = lisCountries.indexOf(countryTemp);
                        lisCountries.remove(index);
                        lisCountries.add(0, countryTemp);
                        break;
                    }
                }
            }

            Log.i(TAG, "Countries:" + lisCountries.size());
            LayoutInflater mInflater = this.getLayoutInflater();
            // Radio ids are synthetic: pseuId starts at 23 and each source adds j + 1, so ids only
            // grow and never repeat within one build. Example: a country with three sources gets
            // 24, 26 and 29, and a following country with two gets 30 and 32.
            int pseuId = 23;
            listRadioIds = new ArrayList<>();
            for (int i = 0; i < lisCountries.size(); i++) {
                // Inflated without a parent, so the LayoutParams passed to addView decide its
                // width and height.
                View countryLayout = mInflater.inflate(R.layout.country_source_layout, null, false);
                TextView language = countryLayout.findViewById(R.id.languageHeader);
                language.setText(lisCountries.get(i).language);
                ListView listView = countryLayout.findViewById(R.id.listSources);
                ArrayList<Integer> childRadioId = new ArrayList<>();
                for (int j = 0; j < lisCountries.get(i).sources.size(); j++) {
                    pseuId = pseuId + j + 1;
                    childRadioId.add(pseuId);
                }
                listRadioIds.addAll(childRadioId);
                // The adapter receives this activity, which implements OnCheckedChangeListener,
                // plus the ids for this country's rows in the same order as its sources.
                SourcesListAdapter sourcesListAdapter = new SourcesListAdapter(this, R.layout.source_item_layout, lisCountries.get(i).sources, this, childRadioId);
                listView.setAdapter(sourcesListAdapter);
                listView.setOnItemClickListener(this);
                Utils.setListViewHeightBasedOnItems(listView);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                sourcesLayout.addView(countryLayout, lp);

            }

            // The bar is left alone once the activity is finishing.
            if (this != null && !this.isFinishing()) {
                loadingBar.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow only closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        Log.i(TAG, "onCheckedChanged,id:" + compoundButton.getId() + ",isChecked:" + checked);
        if (checked) {
            CombinedTag combinedTag = (CombinedTag) compoundButton.getTag();
            chosenSource.setText(combinedTag.source.title);
            selectedSource = combinedTag.source;
            Log.i(TAG, "combinedTag." + listRadioIds.size());
            for (int i = 0; i < listRadioIds.size(); i++) {
                View view = this.sourcesLayout.findViewById(listRadioIds.get(i));
                // A null means that id is not currently found under sourcesLayout; that entry is
                // skipped with an error log.
                if (view != null && view instanceof RadioButton) {
                    RadioButton radioButton = (RadioButton) view;
                    if (radioButton.getId() != compoundButton.getId()) {
                        radioButton.setChecked(false);
                    } else {
                        radioButton.setChecked(true);
                    }
                } else {
                    Log.e(TAG, "WTH!!!");
                }
            }
        } else {
            Log.i(TAG, "onCheckedChanged not by user so just ignore");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Log.i(TAG, "onItemClick: " + "parentId:" + adapterView.getId() + ",viewId:" + view.getId() + ",pos:" + position + ",id:" + id);
        // Treats a tap anywhere on the row as a tap on its radio button. The row must be a
        // LinearLayout whose second child is the CompoundButton carrying a CombinedTag, otherwise
        // the casts throw ClassCastException. The button is passed as checked even if it is not
        // yet, and the loop in onCheckedChanged then checks it.
        LinearLayout linearLayout = (LinearLayout) view;
        CompoundButton compoundButton = (CompoundButton) linearLayout.getChildAt(1);
        this.onCheckedChanged(compoundButton, true);
    }


    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("dalrelia.manga.reader.ChooseSourceSearchActivity");
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("dalrelia.manga.reader.ChooseSourceSearchActivity");
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending countries request by its tag before teardown.
        this.networkOperator.cancelRequestByTag(TAG_COUNTRY);
        super.onDestroy();
    }
}
