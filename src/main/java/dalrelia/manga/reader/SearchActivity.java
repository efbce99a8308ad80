/*
 * Runs the comic search screen: text typed into the search bar is looked up in the local database
 * a page at a time and shown in a grid. Before any search, a network request fills a row of hot
 * keywords and a grid of hot categories. Every edit, confirm or suggestion pick replaces
 * comicItemArrayList and calls searchInDatabse, which appends one page and advances START.
 * Scrolling to the end of the grid calls onLoadMore, which fetches the next page with the saved
 * searchKey, while the loading, gotAllDatata and START fields keep these paths in step.
 * Separately, loadBannerAds walks a comma-separated list of ad networks read from preferences,
 * trying each in turn until one puts a banner into adsContainerLayout.
 */
package dalrelia.manga.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.lankton.flowlayout.FlowLayout;

import com.adincube.sdk.AdinCube;
import com.adincube.sdk.AdinCubeBannerEventListener;
import com.adincube.sdk.BannerView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;
import com.bumptech.glide.Glide;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.mancj.materialsearchbar.MaterialSearchBar;

import java.util.ArrayList;
import java.util.Locale;

import dalrelia.manga.reader.adapter.HotCategorySearchAdapter;
import dalrelia.manga.reader.adapter.SearchAdapter;
import dalrelia.manga.reader.common.LocaleUtils;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.model.Category;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.User;
import dalrelia.manga.reader.network.NetworkOperator;
import dalrelia.manga.reader.widget.LocaleContextWrapper;
import dalrelia.manga.reader.widget.SearchTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the hot keyword views built in processSearchResponse and as the
 * search bar's action listener, so onClick and onSearchConfirmed are entered from views and
 * callbacks wired up here.
 */
public class SearchActivity extends AppCompatActivity implements View.OnClickListener, MaterialSearchBar.OnSearchActionListener {
    private MaterialSearchBar searchBar;
    private FlowLayout searchKeyHot;
    private RecyclerView searchRecyclerView;
    private RecyclerView hotList;
    private TextView noResultLbl;
    private DatabaseHelper databaseHelper;
    private NetworkOperator networkOperator;
    private String TAG = SearchActivity.class.getName();
    /**
     * Results shown in the grid. Edits, confirms and suggestion picks replace it with a new empty
     * list rather than clearing it. searchInDatabse then appends a page and passes this list to
     * searchAdapter.updateData, and the span lookup reads the field each time it runs.
     */
    private ArrayList<ComicItem> comicItemArrayList = new ArrayList<>();
    private ArrayList<Category> categories = new ArrayList<>();
    private SearchAdapter searchAdapter;
    HotCategorySearchAdapter hotCategorySearchAdapter;
    /**
     * Request tag passed with the hot keyword request.
     */
    private String TAG_KEYHOT = "S_keyH";
    /**
     * Set while a page load is under way so the scroll listener does not start another;
     * searchInDatabse clears it when it finishes.
     */
    private boolean loading = false;
    /**
     * Becomes true when a page comes back shorter than LIMIT, after which onLoadMore returns
     * without querying; reset whenever a new search begins from typing or confirming.
     */
    private boolean gotAllDatata = false;
    /**
     * Offset of the next page, equal to the number of rows already loaded for the current key.
     */
    private int START = 0;
    /**
     * Page size for each database query.
     */
    private int LIMIT = 30;
    private GridLayoutManager searchLayoutManager;
    private GridLayoutManager hotCateLayoutManager;
    /**
     * Default grid column count; onCreate replaces it with the normal_column_size integer resource
     * before the grid is built.
     */
    private int columSize = 3;
    private ProgressBar loadingBar;
    /**
     * One density-independent pixel converted to pixels, used to scale the margins and padding of
     * the hot keyword views.
     */
    private int width1dp;
    /**
     * Last non-empty key searched, reused by onLoadMore to fetch the next page of the same query.
     */
    private String searchKey;
    private LinearLayout adsContainerLayout;
    private AdView adView;
    private com.google.android.gms.ads.AdView adViewAdmob;
    /**
     * Scroll bookkeeping written by the search grid's listener on each downward scroll.
     */
    private int totalItemCount;
    private int visibleItemCount;
    private int pastVisiblesItems;
    /**
     * Ad network order read from preferences as a comma-separated list, defaulting to a single
     * facebook entry; it is read when the activity object is constructed.
     */
    String[] ads = MyApplication.getInstance().getSharedPreferences().getString("ads_priority_new", "facebook").split(",");
    /**
     * Cursor into ads for the next network loadBannerAds will try.
     */
    int index = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Records this activity's create time for start-up tracing before anything else runs.
        AppStartTrace.setLauncherActivityOnCreateTime("dalrelia.manga.reader.SearchActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity_layout);
        // Network client used by getSearchKeyHot and syncFavorite.
        networkOperator = NetworkOperator.getInstance().init(this, "");
        width1dp = Utils.convertDpToPixels(1.0f, this);
        databaseHelper = DatabaseHelper.getInstance(this);
        searchBar = (MaterialSearchBar) findViewById(R.id.searchBar);
        searchKeyHot = (FlowLayout) findViewById(R.id.searchKeyHots);
        searchRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        hotList = (RecyclerView) findViewById(R.id.hotList);
        noResultLbl = (TextView) findViewById(R.id.noResultLbl);
        adsContainerLayout = (LinearLayout) findViewById(R.id.adsContainer);
        columSize = this.getResources().getInteger(R.integer.normal_column_size);
        // setUpRecyclerView must run before initSearchBar and getSearchKeyHot, since the search
        // bar callbacks append through searchAdapter and the hot keyword response updates
        // hotCategorySearchAdapter; both adapters are created there.
        setUpRecyclerView();
        initSearchBar();
        getSearchKeyHot();
        // Starts the ad chain at the first entry of ads.
        loadBannerAds();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the chosen locale so strings and resources in this activity
        // resolve in the app's selected language; this runs before onCreate, so getString calls
        // there already see it.
        Locale languageType = LocaleUtils.getLanguageType(newBase);
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, languageType));
    }

    private void initSearchBar() {
        searchBar.setHint(getString(R.string.search));
        searchBar.setSpeechMode(false);
        //enable searchbar callbacks
        searchBar.setOnSearchActionListener(this);
        searchBar.setSearchBarCallback(new MaterialSearchBar.SearchBarCallback() {
            @Override
            public void onClickExitArrow() {
                // The exit arrow always closes the screen.
                finish();
            }

            @Override
            public void onClickBackArrow() {
                // Back steps out one level at a time: first hide the result grid and no-result
                // label, then clear a non-empty query, and only then leave the screen.
                if (searchRecyclerView.getVisibility() == View.VISIBLE) {
                    searchRecyclerView.setVisibility(View.GONE);
                    noResultLbl.setVisibility(View.GONE);
                } else if (!TextUtils.isEmpty(searchBar.getText())) {
                    searchBar.setText("");
                    searchBar.disableSearch();
                } else {
                    finish();
                }
            }

            @Override
            public void onClickSuggestion(String textValue) {
                // A picked suggestion replaces the results with a fresh list before searching for
                // it.
                comicItemArrayList = new ArrayList<>();
                searchInDatabse(textValue);
            }
        });
        searchBar.setOnClickClearSearchCallback(new MaterialSearchBar.onClickClearSearchCallback() {
            @Override
            public void onClearSearch(EditText editText) {
                // Clearing the text hides the no-result label and puts the keyboard back up so the
                // user can type again.
                noResultLbl.setVisibility(View.GONE);
                showSoftKeyboard(editText);
            }
        });
        searchBar.getSearchEdit().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit restarts paging: a new empty list, offset zero and paging re-enabled,
                // then the first page for the new text. An edit that empties the box lands in
                // searchInDatabse's empty branch, which hides the grid and label.
                comicItemArrayList = new ArrayList<>();
                START = 0;
                gotAllDatata = false;
                searchInDatabse(s.toString());
            }
        });
        // A maximum of zero keeps the search bar from listing suggestions.
        searchBar.setMaxSuggestionCount(0);
    }

    private void setUpRecyclerView() {
        // Tapping a result opens DetailsActivity with the comic's title, url and the whole item as
        // extras.
        searchAdapter = new SearchAdapter(comicItemArrayList, this, new SearchAdapter.OnItemClick() {
            @Override
            public void onClick(ComicItem comicItem) {
                Intent openMain = new Intent(SearchActivity.this, DetailsActivity.class);
                openMain.putExtra("title", comicItem.comicTitle);
                openMain.putExtra("url", comicItem.url);
                openMain.putExtra("item", comicItem);
                startActivity(openMain);
            }

            @Override
            public void onClickSearchAllSource() {
                // The search-all-sources entry opens ChooseSourceSearchActivity only when an
                // ss_search preference value is stored; with none it does nothing.
                String selectedSourceSearch = MyApplication.getInstance().getSharedPreferences().getString("ss_search", "");
                if (!TextUtils.isEmpty(selectedSourceSearch)) {
                    Intent sourceSearch = new Intent(SearchActivity.this, ChooseSourceSearchActivity.class);
                    startActivity(sourceSearch);
                }
            }
        });
        searchLayoutManager = new GridLayoutManager(this, columSize);
        searchRecyclerView.setLayoutManager(searchLayoutManager);
        searchRecyclerView.setHasFixedSize(false);
        searchLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                Log.e(TAG, "POS:" + position);
                // A position equal to comicItemArrayList.size() is one past the last comic and
                // spans all columns, so a trailing row sits alone at full width. With 3 columns
                // and 7 comics, positions 0 to 6 take one cell each and position 7 takes all 3.
                return position == comicItemArrayList.size() ? columSize : 1;
            }
        });
        searchRecyclerView.setAdapter(searchAdapter);
        searchRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView,
                                   int dx, int dy) {
                // Only downward scrolls count, and any such scroll also hides the keyboard.
                if (dy > 0) //check for scroll down
                {
                    hideSoftKeyboard();
                    visibleItemCount = searchLayoutManager.getChildCount();
                    totalItemCount = searchAdapter.getItemCount();
                    pastVisiblesItems = searchLayoutManager.findFirstVisibleItemPosition();

                    if (!loading) {
                        // Loads more when the last visible position reaches the end: with 9
                        // children on screen, the first visible at 21 and 30 items, 9 + 21 = 30 is
                        // at least 30 and triggers onLoadMore. totalItemCount comes from the
                        // adapter's count, not the list size.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            onLoadMore();
                        }
                    }
                }
            }
        });
/**
 * hot category
 */
        hotCategorySearchAdapter = new HotCategorySearchAdapter(categories, this, new HotCategorySearchAdapter.OnItemClick() {

            // Taps on hot categories and their favourite buttons have no action here.
            @Override
            public void onClick(Category comicItem) {

            }

            @Override
            public void onClickFavorite(Category comicItem, int position) {

            }
        });
        // Hot categories show in two columns regardless of columSize, and scrolling them down also
        // hides the keyboard.
        hotCateLayoutManager = new GridLayoutManager(this, 2);
        hotList.setLayoutManager(hotCateLayoutManager);
        hotList.setAdapter(hotCategorySearchAdapter);
        hotList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView,
                                   int dx, int dy) {
                if (dy > 0) //check for scroll down
                {
                    hideSoftKeyboard();
                }
            }
        });
    }

    /**
     * Tries the network named at ads[index]: admob, adincube and appnext each start a load, a
     * facebook entry moves straight on to the next entry, and an unknown name loads nothing. The
     * index++ after dispatch moves the cursor past the entry just tried, so when a loader's
     * failure callback calls loadBannerAds again it tries the next name. Once index reaches
     * ads.length the chain stops and no banner shows; with ads of admob,appnext, an admob failure
     * leads to one appnext attempt.
     */
    private void loadBannerAds() {
        if (index < ads.length) {
            if (ads[index].equals("admob")) {
                loadAdmobBannerAd();
            } else if (ads[index].equals("adincube")) {
                addAdInCubeAd();
            } else if (ads[index].equals("appnext")) {
                addAppnextAd();
            } else if (ads[index].equals("facebook")) {
                index++;
                loadBannerAds();
            }
            index++;
        }
    }

    private void loadAdmobBannerAd() {
        adViewAdmob = new com.google.android.gms.ads.AdView(this);
        adViewAdmob.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        adViewAdmob.setAdSize(AdSize.SMART_BANNER);
        // The ad unit id comes from the admob_banner_ads preference, with a built-in default when
        // it is unset.
        adViewAdmob.setAdUnitId(MyApplication.getInstance().getSharedPreferences().getString("admob_banner_ads", "ca-app-pub-0000000000000000/0000000000"));
        adViewAdmob.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.i(TAG, "OnAdmobBanner loaded");
                adViewAdmob.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Log.e(TAG, "AdmobBanner failed to load " + i);
                // A failure after the activity is destroyed is ignored; otherwise the failed view
                // is removed and the next network in ads is tried.
                if (!Utils.isActivityDestroyed(SearchActivity.this)) {
                    adsContainerLayout.removeAllViews();
                    loadBannerAds();
                    super.onAdFailedToLoad(i);
                }
            }
        });
        // The view is added before loading, so onAdLoaded only has to make it visible.
        adsContainerLayout.addView(adViewAdmob);
        adViewAdmob.loadAd(new AdRequest.Builder().build());
    }

    private void addAdInCubeAd() {
        // Clears any earlier banner before this network is tried.
        adsContainerLayout.removeAllViews();
        final BannerView banner = AdinCube.Banner.createView(this, AdinCube.Banner.Size.BANNER_320x50);
        AdinCube.Banner.setEventListener(
                banner,
                new AdinCubeBannerEventListener() {
                    @Override
                    public void onAdLoaded(BannerView bannerView) {
                        // the banner is added to the view hierarchy only once it has loaded
                        Log.e(TAG, "addAdInCubeAd = onAdLoaded");
                        adsContainerLayout.addView(banner);
                        banner.setVisibility(View.VISIBLE);
                        adsContainerLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadError(BannerView bannerView, String place) {
                        // no banner available, fall back to the next ad network
                        Log.e(TAG, "addAdInCubeAd = onLoadError " + place);
                        loadBannerAds();
                    }

                    @Override
                    public void onAdShown(BannerView bannerView) {
                        Log.e(TAG, "addAdInCubeAd = onAdShown");
                    }

                    @Override
                    public void onError(BannerView bannerView, String error) {
                        Log.e(TAG, "addAdInCubeAd = onError " + error);
                        // Any other error moves on to the next network the same way.
                        loadBannerAds();
                    }

                    @Override
                    public void onAdClicked(BannerView bannerView) {
                        Log.e(TAG, "addAdInCubeAd = onAdClicked");
                    }
                }
        );
        AdinCube.Banner.load(banner);
    }

    private void addAppnextAd() {
        // The banner layout is inflated up front but attached to the container only once an ad has
        // loaded.
        final View appnextAdLayout = getLayoutInflater().inflate(R.layout.layout_appnext_banner_ad, null, false);
        // Uses the key stored under appnext_api_key, falling back to a built-in default.
        final AppnextAPI bannerAppnextAPI = new AppnextAPI(this, MyApplication.getInstance().getSharedPreferences().getString("appnext_api_key", "APPNEXT_PLACEMENT_ID"));
        bannerAppnextAPI.setAdListener(new AppnextAPI.AppnextAdListener() {
            @Override
            public void onAdsLoaded(ArrayList<AppnextAd> arrayList) {
                Log.e(TAG, "onAdsLoaded");
                // Only one ad is requested, so the first entry is the one shown.
                final AppnextAd banner_ad = arrayList.get(0);
                Glide.with(SearchActivity.this).load(banner_ad.getImageURL()).into((ImageView) appnextAdLayout.findViewById(R.id.banner_icon));
                ((TextView) appnextAdLayout.findViewById(R.id.banner_title)).setText(banner_ad.getAdTitle());
                ((TextView) appnextAdLayout.findViewById(R.id.banner_rating)).setText(banner_ad.getStoreRating());
                appnextAdLayout.findViewById(R.id.banner_click).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bannerAppnextAPI.adClicked(banner_ad);
                    }
                });
                appnextAdLayout.findViewById(R.id.banner_privacy).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                // Reports the impression, then replaces whatever the container held with the
                // filled layout.
                bannerAppnextAPI.adImpression(banner_ad);
                adsContainerLayout.removeAllViews();
                adsContainerLayout.addView(appnextAdLayout);
                adsContainerLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "onError = " + error);
                // A load error hands over to the next network in ads.
                loadBannerAds();
            }
        });
        AppnextAdRequest appnextAdRequest = new AppnextAdRequest().setCount(1);
        bannerAppnextAPI.loadAds(appnextAdRequest);
    }

    /**
     * Builds a 50dp-high banner from the facebook_banner_ads preference, hidden until onAdLoaded;
     * on an error while the activity is alive it empties the container and tries no other network.
     */
    private void loadFacebookBannerAd() {
        adView = new com.facebook.ads.AdView(this, MyApplication.getInstance().getSharedPreferences().getString("facebook_banner_ads", "facebook_banner_ads"), com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        adsContainerLayout.addView(adView);
        adView.setVisibility(View.GONE);
        adView.setAdListener(new com.facebook.ads.AbstractAdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                super.onError(ad, error);
                if (!Utils.isActivityDestroyed(SearchActivity.this)) {
                    Log.e(TAG, "OnFBBannerError" + error.getErrorMessage());
                    adsContainerLayout.removeAllViews();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.i(TAG, "OnFBBannerLoaded");
                super.onAdLoaded(ad);
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd();
    }

    /**
     * Does nothing without a synced user. Otherwise it posts the user id, the stored access token
     * and the ids of every favourite for the current source, shaped as {"user_id":...,
     * "access_token":..., "data":{"story_id":[...]}}; for favourites with ids 4 and 9 the array is
     * [4,9]. Success and failure are only logged, and a JSONException while building the body
     * skips the request.
     */
    private void syncFavorite() {
        User user = MyApplication.syncUser();
        if (user != null) {
            final ArrayList<ComicItem> favoriteList = databaseHelper.getFavorite(MyApplication.sourceId);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("user_id", user.userId);
                jsonObject.put("access_token", MyApplication.getInstance().getSharedPreferences().getString("acctk", ""));
                JSONArray comicsArr = new JSONArray();
                JSONObject dataJson = new JSONObject();
                for (int i = 0; i < favoriteList.size(); i++) {
                    comicsArr.put(favoriteList.get(i).id);
                }
                dataJson.put("story_id", comicsArr);
                jsonObject.put("data", dataJson);
                final String jsonPushString = jsonObject.toString();
                Log.i(TAG, dataJson.toString());
                networkOperator.pushFavorite("favoriteTag", jsonPushString, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response, String TAG) {
                        Log.i(SearchActivity.this.TAG, "Send favorite ok" + response.toString());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error, String TAG) {
                        // The log message prefers the error's own text, then the HTTP status code,
                        // then Unknown.
                        String msg = (error.getMessage() != null) ? error.getMessage()
                                : (error.networkResponse != null) ? "Status error:" + error.networkResponse.statusCode : "Unknown";
                        Log.i(SearchActivity.this.TAG, "Send favorite error:" + msg);
                    }
                }, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void onLoadMore() {
        // Once a short page has arrived there is nothing more to fetch.
        if (gotAllDatata) {
            Log.i(TAG, "Got all data, no need to load more.");
            return;
        } else {
            // Marks a load in progress before querying, so scroll events during it do not start a
            // second page; searchInDatabse clears the flag.
            loading = true;
            Log.v(TAG, "Last Item ! Start to load more");
            searchInDatabse(searchKey);
        }
    }

    /**
     * ham lay danh sach cac tu khoa search hot va cac the loai hot
     */
    private void getSearchKeyHot() {
        // A missing status field counts as success, and a missing data field means the lists sit
        // at the top level of the response. A false status shows the server message, or Unknown
        // error, as a toast. Responses that arrive after the activity is destroyed are dropped.
        networkOperator.getSearchKeyHot(TAG_KEYHOT, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response, String TAG) {
                if (!Utils.isActivityDestroyed(SearchActivity.this)) {
                    boolean success = true;
                    try {
                        if (response.has("status"))
                            success = response.getBoolean("status");
                        if (success) {
                            JSONObject dataJson = response;
                            if (response.has("data"))
                                dataJson = response.getJSONObject("data");
                            processSearchResponse(dataJson);
                        } else {
                            String message = "Unknown error";
                            if (response.has("message"))
                                message = response.getString("message");
                            Toast.makeText(SearchActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error, String TAG) {
                String msg = (error.getMessage() != null) ? error.getMessage()
                        : (error.networkResponse != null) ? "Status error:" + error.networkResponse.statusCode : "Unknown";
                // Failures are only logged, and the keyword and category areas keep whatever they
                // held.
                Log.i(SearchActivity.this.TAG, "get Search Keyhot error:" + msg);
            }
        }, "");
    }

    /**
     * ham hien thi cac tu khoa hot va cac the loai hot tu du lieu tra ve
     */
    private void processSearchResponse(JSONObject response) {
        // Both arrays are read inside one try block: a missing hot_keyword skips everything, and a
        // missing hot_category keeps the keyword views already added but leaves the categories
        // unchanged.
        try {
            /**
             * cac tu khoa hot
             */
            JSONArray keyHotJson = response.getJSONArray("hot_keyword");
            Log.i(TAG, keyHotJson.toString());
            for (int i = 0; i < keyHotJson.length(); i++) {
                JSONObject story = keyHotJson.getJSONObject(i);
                // Each keyword becomes a one-line rounded chip in the flow layout; its tag holds
                // the story_id that onClick later parses, and the activity itself handles the tap.
                SearchTextView tv = new SearchTextView(this);
                tv.setText(story.getString("name"));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // With width1dp of 3 pixels, chips get 18-pixel side margins and 30 by 15 pixel
                // padding.
                lp.setMargins(width1dp * 6, 0, width1dp * 6, 0);
                tv.setPadding(width1dp * 10, width1dp * 5, width1dp * 10, width1dp * 5);
                tv.setTextColor(getResources().getColor(R.color.text_description_item_color));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tv.setOnClickListener(this);
                tv.setTag(story.getString("story_id"));
                tv.setGravity(Gravity.CENTER);
                tv.setLines(1);
                tv.setBackgroundResource(R.drawable.round_black_corner);
                searchKeyHot.addView(tv, lp);
            }
            /**
             * cac the loai hot
             */
            JSONArray hotCateJson = response.getJSONArray("hot_category");
            Log.i(TAG, hotCateJson.toString());
            // Categories are rebuilt from scratch and handed to the adapter in one update.
            categories = new ArrayList<>();
            for (int i = 0; i < hotCateJson.length(); i++) {
                JSONObject category = hotCateJson.getJSONObject(i);
                Category cate = new Category();
                cate.id = category.getInt("category_id");
                cate.name = category.getString("name");
                cate.cover = category.getString("link_thumbnail");
                categories.add(cate);
            }
            hotCategorySearchAdapter.updateData(categories);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the hot keyword chips register this listener, so the tag is their story_id, and
        // Integer.parseInt throws if it is not a decimal integer. The id is filled out from the
        // database for the current source before DetailsActivity opens.
        String storyId = v.getTag().toString();
        hideSoftKeyboard();
        comicItemArrayList = new ArrayList<>();
        ComicItem comicItem = new ComicItem();
        comicItem.id = Integer.parseInt(storyId);
        comicItem = databaseHelper.getComicsInfo(MyApplication.sourceId, comicItem);
        Intent detail = new Intent(this, DetailsActivity.class);
        detail.putExtra("item", comicItem);
        startActivity(detail);
    }

    public void showSoftKeyboard(EditText editText) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Asks for the keyboard implicitly for the given field.
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideSoftKeyboard() {
        // Hiding needs a window token, which is taken from the focused view; with nothing focused
        // it does nothing.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onButtonClicked(int buttonCode) {
        // Search bar buttons trigger nothing; every code returns at once.
        switch (buttonCode) {
            default:
                return;
        }
    }

    @Override
    protected void onDestroy() {
        // Each banner view that was created is destroyed along with the activity to release its
        // resources.
        if (adView != null) {
            adView.destroy();
        }
        if (adViewAdmob != null) {
            adViewAdmob.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onSearchStateChanged(boolean enabled) {
        // State changes of the search bar are only logged.
        Log.i(TAG, "onSearchStateChanged: enable = " + enabled);
    }

    @Override
    public void onSearchConfirmed(CharSequence text) {
        Log.i(TAG, "onSearchConfirmed " + text);
        // Confirming resets paging the same way typing does, and an empty confirm changes nothing
        // else. A non-empty one hides the keyboard, shows the text as the bar's label and searches
        // from the first page.
        START = 0;
        gotAllDatata = false;
        if (!TextUtils.isEmpty(text)) {
            hideSoftKeyboard();
            searchBar.setSearchLabel(text.toString());
            comicItemArrayList = new ArrayList<>();
            searchInDatabse(text.toString());
        }
    }

    private void searchInDatabse(String _searchKey) {
        // An empty key hides the grid and label and leaves searchKey, START and loading untouched.
        if (TextUtils.isEmpty(_searchKey)) {
            searchRecyclerView.setVisibility(View.GONE);
            noResultLbl.setVisibility(View.GONE);
        } else {

            // Remembers the key so onLoadMore can ask for the next page.
            searchKey = _searchKey;
            // The size before appending is where the new page begins, so the delayed scroll moves
            // to the first new row; for a second page after 30 rows this is 30.
            final int scrollPosition = comicItemArrayList.size();
            // Queries up to LIMIT rows from offset START for the current source.
            ArrayList<ComicItem> searchResults = databaseHelper.searchComics(searchKey, MyApplication.sourceId, START, LIMIT);
            if (searchResults.size() > 0) {
                Log.e(TAG, "name = " + searchResults.get(0).comicTitleEn);
                noResultLbl.setVisibility(View.GONE);
                searchRecyclerView.setVisibility(View.VISIBLE);
                searchAdapter.visibleBottom = true;
                comicItemArrayList.addAll(searchResults);
                searchAdapter.updateData(comicItemArrayList);
                // The scroll waits one second, posted on hotList, and is skipped if the activity
                // is finishing by then.
                hotList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (SearchActivity.this != null && !SearchActivity.this.isFinishing())
                            searchRecyclerView.smoothScrollToPosition(scrollPosition);
                    }
                }, 1000);
                // A short page means the matches are exhausted: with 70 matches, pages of 30, 30
                // and 10 leave START at 30, 60, then 70, and the third sets gotAllDatata.
                if (searchResults.size() < LIMIT) {
                    gotAllDatata = true;
                }
                START += searchResults.size();
            } else if (START == 0) {
                // No match clears the list and rewinds the offset, so the next key starts from the
                // first page. An empty later page (the matches were a multiple of LIMIT) keeps the
                // list.
                comicItemArrayList.clear();
                searchAdapter.updateData(comicItemArrayList);
                START = 0;
                noResultLbl.setVisibility(View.VISIBLE);
            }
            // Cleared in every non-empty branch, including an empty later page, so scrolling can
            // request again.
            loading = false;
        }
    }

    @Override
    protected void onResume() {
        // Records this activity's resume time for start-up tracing.
        AppStartTrace.setLauncherActivityOnResumeTime("dalrelia.manga.reader.SearchActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Records this activity's start time for start-up tracing.
        AppStartTrace.setLauncherActivityOnStartTime("dalrelia.manga.reader.SearchActivity");
        super.onStart();
    }

}
