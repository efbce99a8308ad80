/*
 * Builds the home tab that shows featured banners, groups of top comics and a block of
 * collections, all stacked in one vertical container inside a ScrollView. Cached copies of the
 * three data sets are read first; if all three exist, the screen is drawn at once. callApis then
 * fires three independent requests, and each callback stores its result, or an empty fallback on
 * failure, before calling attemptToDisplayGroup. That method builds the layout only once all three
 * fields are non-null and nothing has been built yet. The collections block and one ad slot go in
 * before the group at the collections' index. The ad slot tries networks from a priority list held
 * in shared preferences, moving to the next entry whenever one reports a load failure.
 */
package dalrelia.manga.reader.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.adincube.sdk.AdinCube;
import com.adincube.sdk.nativead.NativeAdViewBinder;
import com.adincube.sdk.nativead.NativeAdViewBinderEventListener;
import com.adincube.sdk.nativead.NativeAdViewBinding;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;
import com.bumptech.glide.Glide;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager;
import com.google.ads.mediation.facebook.FacebookAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;
import java.util.HashMap;

import dalrelia.manga.reader.CollectionDetailActivity;
import dalrelia.manga.reader.DetailsActivity;
import dalrelia.manga.reader.HomeActivity;
import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.TopFeatureDetailActivity;
import dalrelia.manga.reader.adapter.CollectionGroupAdapter;
import dalrelia.manga.reader.adapter.HomeGroupItem1stStyleAdapter;
import dalrelia.manga.reader.adapter.HomeGroupItem2ndStyleAdapter;
import dalrelia.manga.reader.adapter.HomeGroupItemAdapter;
import dalrelia.manga.reader.adapter.HomeGroupsAdapter;
import dalrelia.manga.reader.adapter.HorizontalBannerAdapter;
import dalrelia.manga.reader.common.CacheUtils;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.listener.HomeScrollListener;
import dalrelia.manga.reader.listener.ReloadTabFeatureDueToChangeSourceListener;
import dalrelia.manga.reader.model.Banner;
import dalrelia.manga.reader.model.Collection;
import dalrelia.manga.reader.model.CollectionGroup;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.GroupComicItem;
import dalrelia.manga.reader.model.User;
import dalrelia.manga.reader.network.NetworkOperator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the slider click callback so that every banner slide and the groups adapter can route
 * taps here, and the Facebook AdListener so that this fragment receives the native ad's load,
 * error and click events.
 */
public class HomeTopFeatureGroupFragment extends Fragment implements BaseSliderView.OnSliderClickListener, AdListener {

    private RecyclerView.LayoutManager layoutManager;

    private ArrayList<ComicItem> comicItemArrayList = new ArrayList<>();

    private HomeGroupsAdapter homeTopAdapter;


    /**
     * One tap handler shared by every group row adapter built in the inflateTopHot methods. It
     * opens details for a comic or toggles its favorite state.
     */
    private HomeGroupItemAdapter.OnItemClick onItemGroupClickListener;
    private ProgressBar progressBar;

    /**
     * Log tag, plus the three request tags below. The tags let onReloadContent and onDestroyView
     * cancel the matching in-flight requests by name.
     */
    private String TAG = HomeTopFeatureGroupFragment.class.getName();
    private String TAG_REQUEST_BANNER = "rgBannerTag";
    private String TAG_REQUEST_FEATURE = "RequestFeatureTAG";
    private String TAG_REQUEST_COLLECTION = "RequestFeatureCollTAG";
    private boolean isViewCreated = false;
    /**
     * Null means the top-stories result has not arrived yet. An empty list means the request
     * failed with no cached copy. Otherwise it holds the cached or freshly parsed groups.
     * attemptToDisplayGroup depends on this null-versus-empty distinction, and so do the other two
     * data fields.
     */
    ArrayList<GroupComicItem> featureGroupTopHotItems = null;
    /**
     * Its index is the position of the top-hot group that the collections block is inserted
     * before. The fallback group built on failure uses -1, which no group position matches.
     */
    private CollectionGroup featureCollections = null;
    private LinearLayout containerLayout;
    private ReloadTabFeatureDueToChangeSourceListener reloadTabFeatureDueToChangeSourceListener;
    private ScrollView scrollView;
    /**
     * Starts at -1, so the first non-zero scroll position counts as scrolling down.
     */
    private int lastScroll = -1;
    private HomeScrollListener homeScrollListener;

    /**
     * Follows the same convention as the groups: null while waiting, an empty list after a failure
     * with no cache.
     */
    private ArrayList<Banner> featureBanners = null;

    private DatabaseHelper databaseHelper;
    private NetworkOperator networkOperator;

    /**
     * Guards onPostComplete so the container is built once per load cycle. It is already true when
     * all three caches were present, so the network responses that follow only refresh the fields
     * and caches. They do not redraw the screen until onReloadContent resets this flag.
     */
    private boolean allStuffsComplete = false;

    /**
     * The single ad slot added by addTopHotIntoContainer. Each ad network method clears it and
     * puts its own view inside, so only the latest attempt stays visible.
     */
    private LinearLayout adMobContainer;
    /**
     * The Facebook native ad currently loading or shown. It is created in inflateFacebookAd and
     * read by loadFBAD once the load succeeds.
     */
    private NativeAd faceboookNativeAd;

    /**
     * The Facebook ad layout and the views inside it are looked up by addFBView. loadFBAD later
     * fills them from the loaded ad.
     */
    private LinearLayout nativeAdMainContainer;
    private LinearLayout layoutAdChoice;
    private ImageView imgIcon;
    private TextView txtTitle;
    private TextView txtBody;
    private TextView txtSocial;
    private TextView txtLabel;
    private MediaView mediaView;
    private Button btnAction;

    /**
     * Ad networks in priority order, read once when the fragment object is constructed. For
     * example, the stored value "admob,facebook" splits into two entries. Entries are compared
     * exactly, so an entry with a surrounding space or an unknown name matches no network but
     * still uses up one attempt.
     */
    String[] ads = MyApplication.getInstance().getSharedPreferences().getString("ads_priority_new", "facebook").split(",");
    /**
     * Position in ads of the next network to try. addAds increments it after each attempt.
     */
    int adIndex = 0;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The setup order matters: the helpers and views must exist before the cache path calls
        // onPostComplete. The reload listener and the requests come last.
        Log.i(TAG, "onCreateView");
        // Reset here and set to true in onViewCreated.
        isViewCreated = false;

        // Shared database and network singletons, used by the favorites, banner title and request
        // code throughout the fragment.
        databaseHelper = DatabaseHelper.getInstance(getActivity());
        networkOperator = NetworkOperator.getInstance().init(getActivity(), "");


        View parent = inflater.inflate(R.layout.home_topfeature_group_fragment, null);

        containerLayout = (LinearLayout) parent.findViewById(R.id.containerLayout);


        layoutManager = new LinearLayoutManager(getActivity(), LinearLayout.VERTICAL, false);
        progressBar = (ProgressBar) parent.findViewById(R.id.loadingBar);

        scrollView = (ScrollView) parent.findViewById(R.id.scrollView);
        // Reports the scroll direction to homeScrollListener, passing true when the position grew,
        // that is, when scrolling down. A position of 0 and a repeated position are ignored and
        // leave lastScroll unchanged. For example, going from 120 to 200 reports true, then going
        // to 150 reports false.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = scrollView.getScrollY();
                if (homeScrollListener != null && scrollY != 0 && lastScroll != scrollY) {
                    homeScrollListener.onScrollToDirection(scrollY > lastScroll);
                    lastScroll = scrollY;
                }
            }
        });
        // Opens DetailsActivity with the comic's title, url and the item itself as extras.
        onItemGroupClickListener = new HomeGroupItemAdapter.OnItemClick() {
            @Override
            public void onClick(ComicItem comicItem) {
                Intent openMain = new Intent(getActivity(), DetailsActivity.class);
                openMain.putExtra("title", comicItem.comicTitle);
                openMain.putExtra("url", comicItem.url);
                openMain.putExtra("item", comicItem);
                startActivity(openMain);
            }

            @Override
            public void onClickFavorite(ComicItem comicItem) {
                // The rows' adapters flip the heart and leave the toggle to this callback.
                if (MyApplication.favoriteId.contains(comicItem.id)) {
                    MyApplication.favoriteId.remove(comicItem.id);
                    databaseHelper.removeFavorite(MyApplication.sourceId, comicItem.id);
                    syncFavorite();
                } else {
                    MyApplication.favoriteId.add(comicItem.id);
                    databaseHelper.insertFavorite(MyApplication.sourceId, comicItem);
                }
            }

        };

        // Reads the three cached data sets. Any of them may be null when nothing has been cached
        // yet.
        featureBanners = CacheUtils.getFeatureBanner(getActivity());
        featureGroupTopHotItems = CacheUtils.getFeatureTopHotGroupItems(getActivity());
        featureCollections = CacheUtils.getCollectionGroupItems(getActivity());

        // When all three caches exist, the screen is drawn right away. callApis still runs below
        // so that fresh data refreshes the caches.
        if (featureBanners != null && featureGroupTopHotItems != null && featureCollections != null) {
            allStuffsComplete = true;
            onPostComplete();
        } else {
            allStuffsComplete = false;
        }


        //Register listener to re-get top features
        reloadTabFeatureDueToChangeSourceListener = new ReloadTabFeatureDueToChangeSourceListener() {
            // Called by HomeActivity after the source changes. Cancelling the three tagged
            // requests keeps stale responses for the old source from filling the fields.
            @Override
            public void onReloadContent() {
                networkOperator.cancelRequestByTag(TAG_REQUEST_BANNER);
                networkOperator.cancelRequestByTag(TAG_REQUEST_COLLECTION);
                networkOperator.cancelRequestByTag(TAG_REQUEST_FEATURE);

                containerLayout.removeAllViews();

                // Nulling all three fields makes attemptToDisplayGroup wait for every fresh
                // response before rebuilding.
                featureBanners = null;
                featureCollections = null;
                featureGroupTopHotItems = null;

                allStuffsComplete = false;
                // The rebuilt ad slot starts again from the first network.
                adIndex = 0;

                callApis();
            }
        };


        // The support and fan page buttons are part of the fragment layout and are wired directly
        // to the two private handlers.
        LinearLayout feedbackBtn = (LinearLayout) parent.findViewById(R.id.support_btn);
        feedbackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickFeedback();
            }
        });
        LinearLayout fanpageBtn = (LinearLayout) parent.findViewById(R.id.fb_btn);
        fanpageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickFanpage();
            }
        });

        ((HomeActivity) getActivity()).setReloadTabFeatureDueToChangeSourceListener(reloadTabFeatureDueToChangeSourceListener);

        // Runs on every view creation, whether or not the cached data was already shown.
        callApis();

        return parent;
    }


    /**
     * Set by the host. Until it is set, scroll changes are read but not reported.
     */
    public void setHomeScrollListener(HomeScrollListener homeScrollListener) {
        this.homeScrollListener = homeScrollListener;
    }

    /**
     * Marks that the view hierarchy returned by onCreateView is now attached.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        isViewCreated = true;
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Starts the banner, top-stories and collection requests together. They may finish in any
     * order, and every success and failure path except one ends in attemptToDisplayGroup. The
     * exception is a success or banner error callback that arrives after the activity is gone,
     * which does nothing.
     */
    private void callApis() {
        networkOperator.getBanners(TAG_REQUEST_BANNER, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject, String s) {
                Log.d(TAG, jsonObject.toString());
                // A response can arrive after the activity is gone. Touching resources or the
                // cache in that case is skipped.
                if (!Utils.isActivityDestroyed(getActivity())) {
                    try {
                        boolean status = jsonObject.getBoolean("status");
                        if (status) {
                            // Stores the raw JSON in shared preferences under "bann". commit
                            // writes it synchronously before parseBanners reads the same text
                            // again.
                            MyApplication.getInstance().getSharedPreferences().edit().putString("bann", jsonObject.toString()).commit();
                            parseBanners(jsonObject.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // If the status was false or parsing failed and no cached banners exist, the
                    // banners become an empty list. The banner block is then simply left out
                    // instead of blocking the display.
                    if (featureBanners == null) {
                        featureBanners = new ArrayList<>();//reset, indicate fail
                        Log.e(TAG, "Feature banners is null,reset to empty..");
                    }
                    Log.i(TAG, "Attempt to Display Group from B response");
                    attemptToDisplayGroup();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError, String requestTag) {
                // Picks the most useful error text: the error message if present, otherwise the
                // HTTP status code, otherwise "Unknown". For example, a 503 response with no
                // message logs "Status error:503". The other error listeners below use the same
                // scheme.
                String errorMsg = volleyError.getMessage() != null ? volleyError.getMessage()
                        : (volleyError.networkResponse != null ? ("Status error:"
                        + volleyError.networkResponse.statusCode) : "Unknown");
                Log.e(TAG, "get feature banner error:" + errorMsg);
                if (!Utils.isActivityDestroyed(getActivity())) {
                    if (featureBanners == null) {
                        featureBanners = new ArrayList<>();//reset, indicate fail
                        Log.e(TAG, "Feature banners is null,reset to empty..");
                    }

                    Log.i(TAG, "Attempt to Display Group from B response");
                    attemptToDisplayGroup();
                }
            }
        }, "");
        // Requests the top-story groups for the current source id.
        networkOperator.getTopStories(TAG_REQUEST_FEATURE, String.valueOf(MyApplication.sourceId), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject, String s) {
                Log.i(TAG, "get top stories Ok" + jsonObject.toString());
                if (!Utils.isActivityDestroyed(getActivity())) {
                    try {
                        JSONArray dataArr = jsonObject.getJSONArray("data");
                        ArrayList<GroupComicItem> groupComicItems = new ArrayList<>();
                        // Replaced before parsing, so a failure part way through leaves the groups
                        // parsed so far in this field.
                        featureGroupTopHotItems = new ArrayList<>();
                        for (int i = 0; i < dataArr.length(); i++) {
                            GroupComicItem groupComicItem = new GroupComicItem();
                            ArrayList<ComicItem> comicItems = new ArrayList<>();
                            JSONObject dataJson = dataArr.getJSONObject(i);
                            JSONArray dataChildrenArr = dataJson.getJSONArray("data");
                            int type = dataJson.getInt("type");

                            // A type 3 group keeps at most 9 comics in portrait and 10 otherwise.
                            // inflateTopHot3thStyle applies the same limit again. For example, 15
                            // children in portrait become 9 ComicItems.
                            int orientation = getResources().getConfiguration().orientation;
                            int range3rdStyleSize = 10;
                            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                range3rdStyleSize = 9;
                            }
                            for (int c = 0; c < dataChildrenArr.length(); c++) {
                                if (type == 3 && c == range3rdStyleSize) {
                                    Log.e(TAG, "Style 3 will show 9 items!");
                                    break;
                                }
                                JSONObject dataChildJson = dataChildrenArr.getJSONObject(c);

                                ComicItem comicItem = new ComicItem();
                                comicItem.id = dataChildJson.getInt("id");
                                comicItem.comicTitle = dataChildJson.getString("title");
                                comicItem.cover = dataChildJson.getString("link_thumbnail");
                                // total_chap is used when present. If totalChap is still zero
                                // afterwards, chap_lastest is tried, then chap_latest. When
                                // neither key exists, the exception is only logged and the value
                                // stays as it was.
                                if (dataChildJson.has("total_chap")) {
                                    comicItem.totalChap = dataChildJson.getInt("total_chap");
                                }
                                if (comicItem.totalChap == 0) {
                                    try {
                                        if (dataChildJson.has("chap_lastest")) {
                                            comicItem.totalChap = dataChildJson.getInt("chap_lastest");
                                        } else {
                                            comicItem.totalChap = dataChildJson.getInt("chap_latest");
                                        }
                                    } catch (Exception ex) {
                                        Log.d(TAG, ex.getMessage());
                                    }
                                }
                                // title, link_thumbnail and authors are required. A missing key
                                // throws JSONException, which ends parsing of all remaining
                                // groups.
                                comicItem.authors = dataChildJson.getString("authors");

                                comicItems.add(comicItem);
                            }
                            groupComicItem.title = dataJson.getString("title");
                            groupComicItem.typeDisplay = type;
                            groupComicItem.comicItems = comicItems;

                            featureGroupTopHotItems.add(groupComicItem);
                            Log.i(TAG, groupComicItem.title + " has type:" + type);
                        }
                        Log.i(TAG, "Got group size:" + featureGroupTopHotItems.size());
                        // This adapter uses a tap handler with the same logic as
                        // onItemGroupClickListener. It is kept so onResume can ask it to refresh
                        // its inner data.
                        homeTopAdapter = new HomeGroupsAdapter(featureGroupTopHotItems, getActivity(), new HomeGroupItemAdapter.OnItemClick() {
                            @Override
                            public void onClick(ComicItem comicItem) {
                                Intent openMain = new Intent(getActivity(), DetailsActivity.class);
                                openMain.putExtra("title", comicItem.comicTitle);
                                openMain.putExtra("url", comicItem.url);
                                openMain.putExtra("item", comicItem);
                                startActivity(openMain);
                            }

                            @Override
                            public void onClickFavorite(ComicItem comicItem) {
                                if (MyApplication.favoriteId.contains(comicItem.id)) {
                                    MyApplication.favoriteId.remove(comicItem.id);
                                    databaseHelper.removeFavorite(MyApplication.sourceId, comicItem.id);
                                    //If the story is removed from favorite then it will be delete from server
                                    syncFavorite();
                                } else {
                                    MyApplication.favoriteId.add(comicItem.id);
                                    databaseHelper.insertFavorite(MyApplication.sourceId, comicItem);
                                }
                            }
                        });
                        // Banner taps inside this adapter reach onSliderClick below.
                        homeTopAdapter.setOnSliderClickListener(HomeTopFeatureGroupFragment.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Stays null only if parsing threw before the list was created and no cache
                    // existed. In that case an empty list lets the display go ahead. Otherwise the
                    // current list, whether freshly parsed or cached, is written to the cache.
                    if (featureGroupTopHotItems == null) {
                        featureGroupTopHotItems = new ArrayList<>();//indicate use empty is fail
                        Log.e(TAG, "GroupItems is null, reset to empty");
                    } else {
                        CacheUtils.cacheFeatureTopHotGroupItems(getActivity(), featureGroupTopHotItems);
                    }

                    attemptToDisplayGroup();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError, String s) {
                String errorMsg = volleyError.getMessage() != null ? volleyError.getMessage()
                        : (volleyError.networkResponse != null ? ("Status error:" + volleyError.networkResponse.statusCode) : "Unknown");
                Log.e(TAG, "get group top hot error:" + errorMsg);
                // On failure, cached groups are kept. Only a missing value is replaced by an empty
                // list. Unlike the other callbacks, this one has no activity check before
                // attemptToDisplayGroup.
                if (featureGroupTopHotItems == null) {
                    featureGroupTopHotItems = new ArrayList<>();//indicate use empty is fail
                    Log.e(TAG, "Group top hot is null, reset to empty");
                }
                attemptToDisplayGroup();
            }
        }, "");

        // Requests the featured collections and the group position they should appear before.
        networkOperator.getCollectionFeature(TAG_REQUEST_COLLECTION, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject, String s) {
                Log.i(TAG, "CollFeature:" + jsonObject.toString());
                if (!Utils.isActivityDestroyed(getActivity())) {
                    try {
                        boolean status = jsonObject.getBoolean("status");
                        if (status) {
                            JSONObject dataJson = jsonObject.getJSONObject("data");
                            JSONArray listJson = dataJson.getJSONArray("list");
                            // The position of the top-hot group that the collections block and the
                            // ad slot are inserted before. See addTopHotIntoContainer.
                            int index = dataJson.getInt("index");
                            ArrayList<Collection> collections = new ArrayList<>();
                            for (int i = 0; i < listJson.length(); i++) {
                                JSONObject jsonItem = listJson.getJSONObject(i);
                                int collectionId = jsonItem.getInt("id");
                                String collectionTitle = jsonItem.getString("title");
                                String color = jsonItem.getString("color");
                                // Color strings shorter than seven characters are replaced with
                                // black. For example, "#FFF" (four characters) becomes "#000000",
                                // while "#1A2B3C" is kept.
                                if (color.length() < 7) {
                                    color = "#000000";
                                }
                                String type = jsonItem.getString("type");
                                int genderId = jsonItem.getInt("genre_id");
                                Collection collection = new Collection(collectionId, collectionTitle, color, type, genderId);
                                collections.add(collection);
                            }
                            // Built only when status is true. Otherwise the field keeps its cached
                            // value or null.
                            featureCollections = new CollectionGroup(index);
                            featureCollections.setCollections(collections);

                        } else {
                            Log.e(TAG, "CollectionFeature got status false");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The fallback uses index -1 with an empty list.
                    // inflateCollectionsIntoContainer returns null for an empty list, and no group
                    // index equals -1, so neither the collections nor the ad slot is added.
                    if (featureCollections == null) {
                        featureCollections = new CollectionGroup(-1);
                        featureCollections.setCollections(new ArrayList<Collection>());
                        Log.e(TAG, "CollectionsGroup is null, reset to empty");
                    } else {
                        CacheUtils.cacheCollectionGroupItems(getActivity(), featureCollections);
                    }
                    attemptToDisplayGroup();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError, String s) {
                String errorMsg = volleyError.getMessage() != null ? volleyError.getMessage()
                        : (volleyError.networkResponse != null ? ("Status error:" + volleyError.networkResponse.statusCode) : "Unknown");
                Log.e(TAG, "get Collection group error :" + errorMsg);
                if (!Utils.isActivityDestroyed(getActivity())) {
                    if (featureCollections == null) {
                        featureCollections = new CollectionGroup(-1);
                        featureCollections.setCollections(new ArrayList<Collection>());
                        Log.e(TAG, "CollectionsGroup is null, reset to empty");
                    }
                    attemptToDisplayGroup();
                }
            }
        });
    }

    /**
     * Called by every network callback. It builds the screen only on the first call in a load
     * cycle where banners, groups and collections are all non-null. Because the method is
     * synchronized, two callbacks cannot both pass the check and build twice.
     */
    private synchronized void attemptToDisplayGroup() {
        Log.i(TAG, "attemToDisplay is called");
        if (!allStuffsComplete
                && featureBanners != null
                && featureGroupTopHotItems != null && featureCollections != null) {
            allStuffsComplete = true;
            onPostComplete();
        }
    }

    /**
     * Clears the container, then adds the banner block first. The collections view is built but
     * not added here; addTopHotIntoContainer places it among the groups. The progress bar is
     * hidden last.
     */
    private void onPostComplete() {

        containerLayout.removeAllViews();
        //first insert banner
        addBannerIntoContainer();
        View collectionGroup = inflateCollectionsIntoContainer();

        addTopHotIntoContainer(collectionGroup);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Adds the slider block only when there is at least one banner. It returns 1 when the block
     * was added and 0 when the list was empty.
     */
    private int addBannerIntoContainer() {
        if (featureBanners.size() != 0) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.slide_banner_layout, null, false);
            setVerticalBanner(itemView);
            setHorizontalBanner(itemView);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            containerLayout.addView(itemView, layoutParams);
            return 1;
        }
        return 0;
    }

    /**
     * Each banner becomes a text slide that carries its Banner object in the slide bundle under
     * "banner". onSliderClick reads the banner back from that key. Slides use the accordion
     * transition and advance every 4000 ms.
     */
    private void setVerticalBanner(View itemView) {
        SliderLayout sliderLayout = (SliderLayout) itemView.findViewById(R.id.slider);

        // Titles come from parseBanners or reloadBanner, which look them up in the local database
        // by story id.
        for (final Banner banner : featureBanners) {
            Log.e(TAG, "banner = " + banner.getTitle());
            TextSliderView textSliderView = new TextSliderView(getActivity());

            textSliderView
                    .description(banner.getTitle())
                    .image(banner.getImage())
                    .setScaleType(BaseSliderView.ScaleType.Fit)
                    .setOnSliderClickListener(this);

            //add your extra information
            textSliderView.bundle(new Bundle());
            textSliderView.getBundle()
                    .putString("extra", "");
            textSliderView.getBundle()
                    .putSerializable("banner", banner);

            sliderLayout.addSlider(textSliderView);
        }
        sliderLayout.setPresetTransformer(SliderLayout.Transformer.Accordion);
        sliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Right_Bottom);
        sliderLayout.setCustomAnimation(new DescriptionAnimation());
        sliderLayout.setDuration(4000);
        sliderLayout.addOnPageChangeListener(new ViewPagerEx.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }


    /**
     * If the inflated banner layout has no horizontalPager view, this step is skipped and only the
     * slider is filled. When it exists, its pages are managed through this fragment's child
     * fragment manager.
     */
    private void setHorizontalBanner(View itemView) {
        HorizontalInfiniteCycleViewPager horizontalInfiniteCycleViewPager = (HorizontalInfiniteCycleViewPager) itemView
                .findViewById(R.id.horizontalPager);
        if(horizontalInfiniteCycleViewPager != null) {

            HorizontalBannerAdapter horizontalBannerAdapter = new HorizontalBannerAdapter(getChildFragmentManager());
            horizontalBannerAdapter.setBanners(getActivity(), featureBanners);
            horizontalInfiniteCycleViewPager.setScrollDuration(500);
            horizontalInfiniteCycleViewPager.setMediumScaled(true);
            horizontalInfiniteCycleViewPager.setMaxPageScale(0.99f);
            horizontalInfiniteCycleViewPager.setAdapter(horizontalBannerAdapter);
        }
    }

    /**
     * Chooses a layout for each group by typeDisplay: 1 gives the horizontal first style, 2 the
     * horizontal second style, and any other value the grid third style. For example, with
     * collection index 2 and five groups, the order is group0, group1, collections, ad slot,
     * group2, group3, group4. If the index matches no group, or there is no collections view,
     * neither the collections nor the ad slot is added.
     */
    private void addTopHotIntoContainer(View collectionView) {
        int index = featureCollections.getIndex();
        Log.e(TAG, "Feature insert position:" + index);
        for (int i = 0; i < featureGroupTopHotItems.size(); i++) {
            View itemView;
            if (featureGroupTopHotItems.get(i).typeDisplay == 1) {
                itemView = inflateTopHot1stStyle(i);
            } else if (featureGroupTopHotItems.get(i).typeDisplay == 2) {
                itemView = inflateTopHot2ndStyle(i);
            } else {
                itemView = inflateTopHot3thStyle(i);
            }

            // The collections view and the ad slot go in before the group at this position, which
            // is why they are added before itemView.
            if (i == index) {//there is collection insert before it
                if (collectionView != null) {//has collection to insert
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    containerLayout.addView(collectionView, layoutParams);

                    //Add ad container and load the first ad
                    adMobContainer = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.ad_admob_item, null, false);
                    containerLayout.addView(adMobContainer);
                    // Starts the ad chain with the entry at adIndex. That is the first entry on a
                    // new load, because onReloadContent resets adIndex to zero.
                    addAds();

                }
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            containerLayout.addView(itemView, layoutParams);
        }
    }

    /**
     * Tries the network named at adIndex, then advances the index. Each network's failure callback
     * calls this method again, so failures walk down the list. For example, with "admob,facebook",
     * an AdMob load failure leads to a Facebook attempt. Once the index passes the end, nothing
     * more is tried. An unrecognised name loads nothing and fires no failure callback, so the
     * chain stops at that entry.
     */
    private void addAds(){
        if (adIndex < ads.length) {
            if (ads[adIndex].equals("admob")) {
                addAdMobAd();
            } else if (ads[adIndex].equals("adincube")) {
                addAdInCubeAd();
            } else if (ads[adIndex].equals("appnext")) {
                addAppnextAd();
            } else if (ads[adIndex].equals("facebook")) {
                inflateFacebookAd();
            }
            adIndex++;
        }
    }

    private View inflateTopHot1stStyle(int index) {
        // Builds a horizontal row showing at most the first 10 comics. "See more" opens
        // TopFeatureDetailActivity with the whole group.
        final GroupComicItem comicItem = featureGroupTopHotItems.get(index);

        //Make layout
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.home_group_layout_1st, null, false);
        LinearLayout seeMore = (LinearLayout) view.findViewById(R.id.viewMoreLayout);
        TextView titleGroup = (TextView) view.findViewById(R.id.groupTitle);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.groupRecyclerView);

        seeMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent openGroup = new Intent(getActivity(), TopFeatureDetailActivity.class);
                openGroup.putExtra("item", comicItem);
                startActivity(openGroup);
            }
        });
        //prepare data
        int range = 10;
        // Limits the row to the group size when the group has fewer than 10 comics. For example, 6
        // comics give a range of 6.
        if (comicItem.comicItems.size() < range) {
            range = comicItem.comicItems.size();
        }
        ArrayList<ComicItem> dataList = new ArrayList<>();
        for (int i = 0; i < range; i++) {
            // The adapter gets new ComicItem objects built from the group's items, not the group's
            // own list.
            dataList.add(new ComicItem(comicItem.comicItems.get(i)));
        }

        HomeGroupItem1stStyleAdapter homeGroupItemAdapter =
                new HomeGroupItem1stStyleAdapter(dataList, getActivity(), onItemGroupClickListener);

        titleGroup.setText(comicItem.title);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(homeGroupItemAdapter);

        return view;
    }


    /**
     * Inflate topHot layout of type 2
     *
     * @param index position of GroupComicItem in featureGroupTopHotItems
     * @return the inflated view
     */
    private View inflateTopHot2ndStyle(int index) {
        // Builds the type 2 row the same way as the first style, with the same 10-item limit and
        // "see more" action, but uses a different layout and adapter.
        final GroupComicItem comicItem = featureGroupTopHotItems.get(index);

        //Make layout
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.home_group_layout, null, false);
        LinearLayout seeMore = (LinearLayout) view.findViewById(R.id.viewMoreLayout);
        TextView titleGroup = (TextView) view.findViewById(R.id.groupTitle);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.groupRecyclerView);

        seeMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent openGroup = new Intent(getActivity(), TopFeatureDetailActivity.class);
                openGroup.putExtra("item", comicItem);
                startActivity(openGroup);
            }
        });
        //prepare data
        int range = 10;
        if (comicItem.comicItems.size() < range) {
            range = comicItem.comicItems.size();
        }
        ArrayList<ComicItem> dataList = new ArrayList<>();
        for (int i = 0; i < range; i++) {
            dataList.add(new ComicItem(comicItem.comicItems.get(i)));
        }

        HomeGroupItem2ndStyleAdapter homeGroupItemAdapter =
                new HomeGroupItem2ndStyleAdapter(dataList, getActivity(), onItemGroupClickListener);

        titleGroup.setText(comicItem.title);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(homeGroupItemAdapter);

        return view;
    }

    /**
     * Builds a grid with no "see more" link. It shows up to 9 comics in portrait and 10 otherwise,
     * or fewer if the group is smaller. The column count comes from the normal_column_size integer
     * resource.
     */
    private View inflateTopHot3thStyle(int index) {
        final GroupComicItem comicItem = featureGroupTopHotItems.get(index);

        //Make layout
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.home_group_layout_3th, null, false);
        LinearLayout seeMore = (LinearLayout) view.findViewById(R.id.viewMoreLayout);
        TextView titleGroup = (TextView) view.findViewById(R.id.groupTitle);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.groupRecyclerView);

        seeMore.setVisibility(View.GONE);
        //prepare data
        int orientation = getResources().getConfiguration().orientation;
        int range3rdStyleSize = 10;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            range3rdStyleSize = 9;
        }
        if (comicItem.comicItems.size() < range3rdStyleSize) {
            range3rdStyleSize = comicItem.comicItems.size();
        }
        ArrayList<ComicItem> dataList = new ArrayList<>();
        // Tracks the id of the last comic shown. The map below links that id to the whole group
        // for the adapter. For example, shown ids 5, 8 and 12 produce the map {12: group}. An
        // empty group leaves the key at -1.
        int lastId = -1;
        for (int i = 0; i < range3rdStyleSize; i++) {
            dataList.add(new ComicItem(comicItem.comicItems.get(i)));
            lastId = comicItem.comicItems.get(i).id;
        }
        HashMap<Integer, GroupComicItem> groupComicItemHashMap = new HashMap<>();
        groupComicItemHashMap.put(lastId, comicItem);

        HomeGroupItemAdapter homeGroupItemAdapter = new HomeGroupItemAdapter(dataList, getActivity(), onItemGroupClickListener);
        homeGroupItemAdapter.setGroupComicItemHashMap(groupComicItemHashMap);

        titleGroup.setText(comicItem.title);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.normal_column_size));
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(homeGroupItemAdapter);
        // The grid does not scroll on its own, so it scrolls along with the enclosing ScrollView.
        recyclerView.setNestedScrollingEnabled(false);
        return view;
    }

    /**
     * Returns null when there are no collections, which tells addTopHotIntoContainer to skip both
     * the collections block and the ad slot. Otherwise it returns a two-column grid whose taps
     * open CollectionDetailActivity with the chosen collection.
     */
    private View inflateCollectionsIntoContainer() {

        View view = null;
        if (featureCollections != null && featureCollections.getCollections().size() > 0) {

            view = LayoutInflater.from(getActivity()).inflate(R.layout.home_collection_group_view_layout, null, false);
            RecyclerView groupCollectionList = (RecyclerView) view.findViewById(R.id.groupCollectionList);
            CollectionGroupAdapter collectionGroupAdapter = new CollectionGroupAdapter(featureCollections.getCollections(), getActivity(), new CollectionGroupAdapter.OnClickItemCollection() {
                @Override
                public void onClick(Collection collection) {
                    Intent openDetail = new Intent(getActivity(), CollectionDetailActivity.class);
                    openDetail.putExtra("collection", collection);
                    startActivity(openDetail);
                }
            });
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
            groupCollectionList.setLayoutManager(layoutManager);
            groupCollectionList.setHasFixedSize(true);
            groupCollectionList.setAdapter(collectionGroupAdapter);
        }

        return view;
    }

    /**
     * Puts the empty ad layout into the slot first so that loadFBAD has views to fill. It then
     * loads an ad with the placement id from shared preferences, with this fragment as the
     * listener.
     */
    private void inflateFacebookAd() {
        addFBView();
        faceboookNativeAd = new NativeAd(getActivity(), MyApplication.getInstance().getSharedPreferences().getString("facebook_native_ads", "YOUR_FACEBOOK_PLACEMENT_ID"));
        faceboookNativeAd.setAdListener(this);
        faceboookNativeAd.loadAd();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        Log.e("onError", adError.getErrorMessage());
        //next ads
        addAds();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        Log.e("onAdLoaded", "onAdLoaded");
        Activity activity = getActivity();
        if (activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadFBAD();
                    } catch (Exception e) {
                        Log.e("AdError", e.toString());
                    }
                }
            });
    }

    @Override
    public void onAdClicked(Ad ad) {
        Log.e("onAdClicked", "onAdClicked");
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }

    /**
     * Inflates the Facebook ad layout, keeps references to its child views for loadFBAD, and
     * replaces whatever was in the ad slot with it.
     */
    private void addFBView() {
        nativeAdMainContainer = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.ad_fb_item, null, false);
        imgIcon = (ImageView) nativeAdMainContainer.findViewById(R.id.imgIcon);
        txtTitle = (TextView) nativeAdMainContainer.findViewById(R.id.txtTitle);
        txtBody = (TextView) nativeAdMainContainer.findViewById(R.id.txtBody);
        txtSocial = (TextView) nativeAdMainContainer.findViewById(R.id.txtSocial);
        mediaView = (MediaView) nativeAdMainContainer.findViewById(R.id.mediaView);
        layoutAdChoice = (LinearLayout) nativeAdMainContainer.findViewById(R.id.layoutAdChoice);
        btnAction = (Button) nativeAdMainContainer.findViewById(R.id.btnAction);
        txtLabel = (TextView) nativeAdMainContainer.findViewById(R.id.txtLabel);
        adMobContainer.removeAllViews();
        adMobContainer.addView(nativeAdMainContainer);
    }

    /**
     * Binds the loaded ad's icon, title, body, social context and call-to-action text to the
     * views, hands the ad to the media view, and adds the AdChoices view.
     */
    private void loadFBAD() {
        // Set the Text.
        txtLabel.setText("Sponsored");
        Glide.with(getActivity()).load(Uri.parse(faceboookNativeAd.getAdIcon().getUrl())).into(imgIcon);
        txtTitle.setText(faceboookNativeAd.getAdTitle());
        txtBody.setText(faceboookNativeAd.getAdBody());
        txtSocial.setText(faceboookNativeAd.getAdSocialContext());
        btnAction.setText(faceboookNativeAd.getAdCallToAction());
        // Download and display the cover image.
        mediaView.setNativeAd(faceboookNativeAd);
        AdChoicesView adChoicesView = new AdChoicesView(getActivity(), faceboookNativeAd, true);
        layoutAdChoice.addView(adChoicesView);

        // Any earlier view registration is removed before the whole container is registered, so
        // taps anywhere in the ad layout count as ad clicks.
        faceboookNativeAd.unregisterView();
        // Registering a touch listener to record the clicks.
        faceboookNativeAd.registerViewForInteraction(nativeAdMainContainer);
    }

    /**
     * A shared AdMob listener. A failed load continues the ad chain with the next network.
     */
    private com.google.android.gms.ads.AdListener adListener = new com.google.android.gms.ads.AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            //next ads
            addAds();
        }
    };

    /**
     * Loads a 320 by 180 native express ad using the unit id from shared preferences. The request
     * carries Facebook mediation extras that turn off the expandable AdChoices icon.
     */
    private void addAdMobAd() {
        NativeExpressAdView adView = new NativeExpressAdView(getActivity());
        LinearLayout adContainer = (LinearLayout) adMobContainer.findViewById(R.id.adContainer);
        adMobContainer.removeAllViews();
        adContainer.addView(adView);
        adView.setAdUnitId(MyApplication.getInstance().getSharedPreferences().getString("admob_native_ads_small", "YOUR_ADMOB_AD_UNIT_ID"));
        com.google.android.gms.ads.AdSize adSize = new com.google.android.gms.ads.AdSize(320, 180);
        adView.setAdSize(adSize);
        adView.setAdListener(adListener);
        Bundle fbExtras = new FacebookAdapter.FacebookExtrasBundleBuilder().setNativeAdChoicesIconExpandable(false).build();
        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(FacebookAdapter.class, fbExtras).build();
        adView.loadAd(adRequest);
    }

    /**
     * Maps the AdinCube native layout's title, call-to-action, description, rating, icon and cover
     * views. The binder returns a view right away, which replaces the slot's content. A load error
     * continues the ad chain.
     */
    private void addAdInCubeAd() {
        NativeAdViewBinding binding = new NativeAdViewBinding.Builder(R.layout.layout_adincube_native_ad)
                .withTitleViewId(R.id.title)
                .withCallToActionViewId(R.id.callToAction)
                .withDescriptionViewId(R.id.description)
                .withRatingViewId(R.id.rating)
                .withIconViewId(R.id.icon)
                .withCoverViewId(R.id.cover)
                .build();

        NativeAdViewBinder binder = AdinCube.Native.Binder.create(getActivity(), binding);

        View nativead = binder.get(new NativeAdViewBinderEventListener() {
            @Override
            public void onAdLoaded(ViewGroup nativeAdViewGroup) {
                Log.e(TAG, "addAdInCubeAd = onAdLoaded");
            }

            @Override
            public void onLoadError(ViewGroup nativeAdViewGroup, String errorMessage) {
                Log.e(TAG, "addAdInCubeAd = onLoadError " + errorMessage);
                //next ads
                addAds();
            }

            @Override
            public void onAdClicked(ViewGroup nativeAdViewGroup) {
                Log.e(TAG, "addAdInCubeAd = onAdClicked");
            }
        });

        adMobContainer.removeAllViews();
        adMobContainer.addView(nativead);
    }

    /**
     * Shows the slot layout immediately and requests a single ad. When the ad arrives, the first
     * one is bound, a tap on the banner area is reported as a click, and the impression is
     * recorded. An error continues the ad chain.
     */
    private void addAppnextAd() {
        final View appnextAdLayout = getLayoutInflater().inflate(R.layout.layout_appnext_banner_ad, null, false);
        final AppnextAPI bannerAppnextAPI = new AppnextAPI(getActivity(), MyApplication.getInstance().getSharedPreferences().getString("appnext_api_key", "YOUR_APPNEXT_PLACEMENT_ID"));
        adMobContainer.removeAllViews();
        adMobContainer.addView(appnextAdLayout);
        bannerAppnextAPI.setAdListener(new AppnextAPI.AppnextAdListener() {

            public void onAdsLoaded(ArrayList<AppnextAd> apps) {
                Log.e(TAG, "onAdsLoaded");
                final AppnextAd banner_ad = apps.get(0);
                Glide.with(getActivity()).load(banner_ad.getImageURL()).into((ImageView) appnextAdLayout.findViewById(R.id.banner_icon));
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

                bannerAppnextAPI.adImpression(banner_ad);
            }

            public void onError(String error) {
                Log.e(TAG, "onError = " + error);
                //next ads
                addAds();
            }
        });
        bannerAppnextAPI.loadAds(new AppnextAdRequest().setCount(1));
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        Log.i(TAG, "onSliderClicked:");
        Banner banner = (Banner) slider.getBundle().getSerializable("banner");

        if (banner != null) {
            if (banner.getType().equals("open_detail")) {
                ComicItem comicItem = new ComicItem();
                comicItem.id = banner.getStoryId();
                comicItem = databaseHelper.getComicsInfo(MyApplication.sourceId, comicItem);
                Intent detail = new Intent(getActivity(), DetailsActivity.class);
                detail.putExtra("item", comicItem);
                startActivity(detail);
            } else {
                String link = banner.getLinkOut();
                if (TextUtils.isEmpty(link))//filter empty string
                    return;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(link));
                try {
                    startActivity(i);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Rebuilds featureBanners from the response text only when status is true. Each title is
     * looked up in the local database by story id, and the list is then cached. A JSONException
     * part way through leaves the banners added so far in the field.
     */
    private void parseBanners(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            boolean status = jsonObject.getBoolean("status");
            Log.e(TAG, "parseBanners:" + data);
            if (status) {
                JSONArray listJson = jsonObject.getJSONObject("data").getJSONArray("list");
                featureBanners = new ArrayList<>();

                for (int i = 0; i < listJson.length(); i++) {
                    JSONObject jsonItem = listJson.getJSONObject(i);
                    String id = jsonItem.getString("id");
                    int storyId = jsonItem.getInt("id_manga");
                    String image = jsonItem.getString("link_image");
                    String linkOut = jsonItem.getString("link_out");
                    String type = jsonItem.getString("type");

                    Banner banner = new Banner(id, storyId, image, linkOut, type);
                    banner.setTitle(databaseHelper.getStoryTitle(storyId));
                    featureBanners.add(banner);
                }
                CacheUtils.cacheFeatureBanners(getActivity(), featureBanners);
            } else {
                Log.e(TAG, "Status false:" + data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up each banner's title again in the local database by story id, then rewrites the
     * banner cache.
     */
    private void reloadBanner() {
        for (int i = 0; i < featureBanners.size(); i++) {
            featureBanners.get(i).setTitle(databaseHelper.getStoryTitle(featureBanners.get(i).getStoryId()));
        }
        CacheUtils.cacheFeatureBanners(getActivity(), featureBanners);
    }

    /**
     * Does nothing unless MyApplication.syncUser returns a user. Otherwise it sends the complete
     * favorites list for the current source, not just the change, in the form {user_id,
     * access_token, data: {story_id: [...]}}. For example, favorites 4 and 9 give story_id [4, 9].
     * The server reply is only logged.
     */
    private void syncFavorite() {
        User user = MyApplication.syncUser();
        if (user != null) {
            ArrayList<ComicItem> favoriteList = databaseHelper.getFavorite(MyApplication.sourceId);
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

                String jsonPushString = jsonObject.toString();
                // log only the payload data, never the access token
                Log.i(TAG, dataJson.toString());
                networkOperator.pushFavorite("favoriteTag", jsonPushString, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject, String s) {
                        Log.i(TAG, "Send favorite ok" + jsonObject.toString());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError, String s) {
                        String errorMsg = volleyError.getMessage() != null ? volleyError.getMessage()
                                : (volleyError.networkResponse != null ? ("Status error:" + volleyError.networkResponse.statusCode) : "Unknown");
                        Log.i(TAG, "Send favorite error:" + errorMsg);
                    }
                }, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the fan page with ACTION_VIEW. An exception, such as no app to handle the link, is
     * only printed.
     */
    private void onClickFanpage() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://www.facebook.com/examplepage/"));
        try {
            startActivity(i);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a support email whose body is the mail_pre text, a separator, then the app version
     * and SDK level in the form "App Version:<name> - b<code>". If the package lookup fails, the
     * "App Version:" text has no newline, so the Android version line continues on the same line.
     */
    private void onClickFeedback() {
        String preText = getString(R.string.mail_pre);
        preText += "\n\n\n\n----------\n\n";
        String version = "App Version:";
        try {
            PackageInfo ai = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = version + ai.versionName + " - b" + ai.versionCode + "\n";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        version += "Android Version:" + Build.VERSION.SDK_INT + "\n";

        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@comicapp.example"});
        email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject));
        email.putExtra(Intent.EXTRA_TEXT, preText + version);

        //need this to prompts email client only
        email.setType("message/rfc822");

        // The chooser lets the user pick an email app rather than opening one directly.
        startActivity(Intent.createChooser(email, getString(R.string.select_mail_client)));
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        if (homeTopAdapter != null) {
            homeTopAdapter.notifyInnerData();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.i(TAG, "onViewStateRestored");
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        networkOperator.cancelRequestByTag(TAG_REQUEST_FEATURE);
        super.onDestroyView();
    }


}
