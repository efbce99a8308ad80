/*
 * Shows the signed-in user's favorite comics in a grid and keeps three copies of that list in
 * step: the local database, the global id set in MyApplication and the server. Each time the view
 * is created or resumed, the list comes from the host activity, and a server fetch is sent if a
 * user is logged in and the device is online. The fetch reply is merged with the database copy by
 * story id, the newest copy of each story wins, and any pending favorite toggle is applied. The
 * result is sorted, cached, shown and pushed back to the server. Separately, one banner ad is
 * loaded into a container, trying ad networks in a configured priority order and moving to the
 * next network whenever one fails.
 */
package dalrelia.manga.reader.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.adincube.sdk.AdinCube;
import com.adincube.sdk.AdinCubeBannerEventListener;
import com.adincube.sdk.BannerView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;
import com.bumptech.glide.Glide;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import dalrelia.manga.reader.DetailsActivity;
import dalrelia.manga.reader.HomeActivity;
import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.adapter.LibraryItemAdapter;
import dalrelia.manga.reader.common.CacheUtils;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.listener.HomeScrollListener;
import dalrelia.manga.reader.listener.LoginStatusListener;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.User;
import dalrelia.manga.reader.network.NetworkOperator;
import dalrelia.manga.reader.receiver.LoginStatusReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A favorite toggle stores its change in favoritedComic or removedFavoriteComic before a fetch is
 * sent, and the fetch reply applies that change. The toggle must therefore happen before the reply
 * arrives, and the reply clears both fields.
 */
public class FavoriteFragment extends Fragment {
    private String TAG = FavoriteFragment.class.getName();
    private TextView noFavoriteIndicator;
    private RecyclerView homeTopReadRecyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ProgressBar progressBar;
    /**
     * Holds the list currently given to the adapter. It starts with the host activity's items and
     * is replaced by the merged list when a server reply changes the favorites.
     */
    private ArrayList<ComicItem> comicItemArrayList = new ArrayList<>();
    private LibraryItemAdapter favoriteAdapter;
    private HomeScrollListener homeScrollListener;
    private SharedPreferences sharedPreferences;
    private NetworkOperator networkOperator;
    private DatabaseHelper databaseHelper;
    private LoginStatusListener loginStatusListener;
    private LoginStatusReceiver loginStatusReceiver;
    private LinearLayout detailNativeAdsContainer;
    private ProgressDialog progressDialog;
    /**
     * At most one of this and removedFavoriteComic is non-null, because onClickFavorite sets one
     * and nulls the other. Each holds a copy of the toggled item, so later changes to the
     * adapter's object do not affect it.
     */
    private ComicItem favoritedComic;
    private ComicItem removedFavoriteComic;
    private AdView adView;
    private com.google.android.gms.ads.AdView adViewAdmob;
    private MoPubView moPubView;
    /**
     * The fetch and the push are tagged separately so that cancelling the progress dialog, or
     * destroying the view, can cancel them by tag.
     */
    private String TAG_GET_FAVORITE = "GFavorite";
    private String TAG_PUSH_FAVORITE = "pushFavoriteTag";
    /**
     * Handles the favorite fetch reply. A successful, non-empty list is merged with the cache. A
     * failed status with error_code 404 pushes the cached favorites up instead. Any parse or JSON
     * error is caught and only printed, so the UI keeps its previous list.
     */
    private Response.Listener getFavoriteSuccess = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonObject, String s) {
            Log.i(TAG, "GetFVOk" + jsonObject.toString());
            // The reply can arrive after the activity is gone. Touching the views or the database
            // then is skipped entirely, and the pending toggle fields are also left as they are.
            if (!Utils.isActivityDestroyed(getActivity())) {
                try {
                    boolean status = true;
                    // A reply with no status key counts as a success.
                    if (jsonObject.has("status")) {
                        status = jsonObject.getBoolean("status");
                    }

                    if (status) {
                        if (jsonObject.has("data")) {
                            JSONObject dataJson = jsonObject.getJSONObject("data");
                            JSONArray listJson = dataJson.getJSONArray("list");
                            // An empty list skips both the merge and the cache write, so local
                            // favorites stay as they are and nothing is pushed.
                            if (listJson.length() > 0) {
                                // This flag becomes true as soon as one item is parsed. So any
                                // non-empty reply rewrites the cache, updates the list and pushes
                                // it, even if nothing changed.
                                boolean needCached = false;
                                // The cache is read before the merge so that favorites saved only
                                // locally, for example while offline, can be added to the server's
                                // list.
                                ArrayList<ComicItem> cachedItems = databaseHelper.getFavorite(MyApplication.sourceId);
                                ArrayList<ComicItem> receivedIems = new ArrayList<>();
                                for (int i = 0; i < listJson.length(); i++) {
                                    JSONObject itemJson = listJson.getJSONObject(i);
                                    ComicItem comicItem = new ComicItem();
                                    comicItem.id = itemJson.getInt("story_id");
                                    comicItem.sourceId = itemJson.getInt("source_id");
                                    // lastRead is first set from last_time_read. Further down,
                                    // last_time_favorite overwrites it when present. For example,
                                    // an item with last_time_read 100 and last_time_favorite 250
                                    // ends with lastRead 250.
                                    if (itemJson.has("last_time_read")) {
                                        comicItem.lastRead = itemJson.getInt("last_time_read");
                                    }
                                    if (itemJson.has("story_name")) {
                                        comicItem.comicTitle = itemJson.getString("story_name");
                                    } else {
                                        Log.i(TAG, "FAV - Has no story_name key");
                                        // Without a story_name, the item is swapped for whatever
                                        // getComicsInfo returns. The cover and time set below are
                                        // then written onto that returned object.
                                        comicItem = databaseHelper.getComicsInfo(MyApplication.sourceId, comicItem);
                                    }
                                    if (itemJson.has("story_image")) {
                                        comicItem.cover = itemJson.getString("story_image");
                                    }
                                    if (itemJson.has("last_time_favorite")) {
                                        comicItem.lastRead = itemJson.getLong("last_time_favorite");
                                    }
                                    receivedIems.add(comicItem);
                                    needCached = true;
                                }
                                ArrayList<ComicItem> duplicatedCacheItems = new ArrayList<>();
                                ArrayList<ComicItem> duplicatedReceiveingItems = new ArrayList<>();
                                // Each received story is matched against at most one cached entry,
                                // because the inner loop stops at the first id match. On a tie in
                                // lastRead the received copy is dropped and the cached one kept.
                                // For example, cached 300 against received 300 keeps the cached
                                // entry.
                                for (int i = 0; i < receivedIems.size(); i++) {
                                    for (int j = 0; j < cachedItems.size(); j++) {
                                        if (cachedItems.get(j).id == receivedIems.get(i).id) {
                                            // Keep whichever copy has the later last read time, drop the other
                                            if (cachedItems.get(j).lastRead < receivedIems.get(i).lastRead) {
                                                duplicatedCacheItems.add(cachedItems.get(j));
                                                Log.i(TAG, "FAV - Cache Found duplicate item with story id:" + cachedItems.get(j).id);
                                            } else {
                                                duplicatedReceiveingItems.add(receivedIems.get(i));
                                                Log.i(TAG, "FAV - Received Found duplicate item with story id:" + receivedIems.get(i).id);
                                            }
                                            break;
                                        }
                                    }
                                }

                                // The losing copies are removed from both lists before they are
                                // joined. Each story id shared by both sides then appears once,
                                // and cached-only stories are added after the received ones.
                                cachedItems.removeAll(duplicatedCacheItems);
                                receivedIems.removeAll(duplicatedReceiveingItems);
                                receivedIems.addAll(cachedItems);

                                // A story favorited locally but not yet on the server is added
                                // here. This keeps the fetch that follows a toggle from dropping
                                // the new favorite.
                                if (favoritedComic != null) {
                                    boolean existed = false;
                                    for (int i = 0; i < receivedIems.size(); i++) {
                                        if (receivedIems.get(i).id == favoritedComic.id) {
                                            existed = true;
                                        }
                                    }
                                    if (!existed) {
                                        receivedIems.add(favoritedComic);
                                        needCached = true;
                                    }
                                } else if (removedFavoriteComic != null) {
                                    int existedIndex = -1;
                                    for (int i = 0; i < receivedIems.size(); i++) {
                                        if (receivedIems.get(i).id == removedFavoriteComic.id) {
                                            existedIndex = i;
                                            break;
                                        }
                                    }
                                    if (existedIndex != -1) {
                                        receivedIems.remove(existedIndex);
                                        needCached = true;
                                    }
                                }
                                // Sorts in ascending order of lastRead, so the oldest entries come
                                // first. For example, times 300, 100 and 200 end as 100, 200, 300.
                                Collections.sort(receivedIems, new Comparator<ComicItem>() {
                                    public int compare(ComicItem o1, ComicItem o2) {
                                        return o1.lastRead > o2.lastRead ? 1 : o1.lastRead < o2.lastRead ? -1 : 0;
                                    }
                                });
                                Log.i(TAG, "need notify:" + needCached + ",size:" + receivedIems.size());
                                // The global id set is rebuilt from the merged list on every
                                // non-empty reply, even when nothing is cached afterwards. This
                                // replaces ids that were added or removed elsewhere since the last
                                // fetch.
                                MyApplication.favoriteId = new HashSet<>();
                                for (ComicItem item : receivedIems) {
                                    MyApplication.favoriteId.add(item.id);
                                }
                                if (needCached) {
                                    // The cached favorites are cleared with clearFavorite(-1). The
                                    // whole merged list is then inserted again under the current
                                    // source id, so the cache matches what is shown.
                                    databaseHelper.clearFavorite(-1);
                                    for (int i = 0; i < receivedIems.size(); i++) {
                                        databaseHelper.insertFavorite(MyApplication.sourceId, receivedIems.get(i));
                                    }
                                    comicItemArrayList = receivedIems;
                                    // The adapter built in setUpAdapter gets the new list
                                    // directly, with no rebuild. The empty-state text is hidden
                                    // because the merged list came from a non-empty reply.
                                    favoriteAdapter.updateData(comicItemArrayList);
                                    noFavoriteIndicator.setVisibility(View.GONE);
                                    homeTopReadRecyclerView.setVisibility(View.VISIBLE);
                                    // The merged list is sent back so the server also holds the
                                    // cached-only stories and the pending toggle.
                                    syncFavoriteToServer(receivedIems);
                                }
                            }
                        }
                    } else {
                        int error_code = jsonObject.getInt("error_code");
                        if (error_code == 404) {
                            // For a failed status, error_code is read without a has check. If the
                            // key is missing, the thrown exception is caught below, and the
                            // pending toggle is left set.
                            syncFavoriteToServer(databaseHelper.getFavorite(-1)); // no favorite on server,push cached favorite
                        }
                    }
                    // The pending toggle was for this reply; a later fetch must not apply it again
                    // over changes made elsewhere.
                    favoritedComic = null;
                    removedFavoriteComic = null;

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * Builds a readable error for logging and a toast. It uses the exception message if there is
     * one, otherwise the HTTP status, otherwise "Unknown". For example, a 500 reply with no
     * message gives "Status error:500". The progress bar is hidden only while the activity is
     * alive.
     */
    private Response.ErrorListener getFavoriteError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError, String s) {
            String errorMsg;
            if (volleyError.getMessage() != null) {
                errorMsg = volleyError.getMessage();
            } else if (volleyError.networkResponse != null) {
                errorMsg = "Status error:" + volleyError.networkResponse.statusCode;
            } else {
                errorMsg = "Unknown";
            }
            Log.i(TAG, "get favorite error:" + errorMsg);
            if (!Utils.isActivityDestroyed(getActivity())) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Get favorite error " + errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only local fields and listeners are set up here. The list itself is filled in
        // onViewCreated and onResume.
        View parent = inflater.inflate(R.layout.favorite_fragment_layout, null);
        sharedPreferences = getActivity().getSharedPreferences("Comic", Context.MODE_PRIVATE);
        networkOperator = NetworkOperator.getInstance().init(getActivity(), "");
        databaseHelper = DatabaseHelper.getInstance(getActivity());
        homeTopReadRecyclerView = (RecyclerView) parent.findViewById(R.id.recyclerView);
        // The number of grid columns comes from an integer resource, so it can differ by screen
        // configuration.
        layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.library_column_size));
        noFavoriteIndicator = (TextView) parent.findViewById(R.id.noFavoriteIndicator);
        progressBar = (ProgressBar) parent.findViewById(R.id.progressBar);
        detailNativeAdsContainer = (LinearLayout) parent.findViewById(R.id.detailNativeAdsContainer);

        // This dialog is shown only by a favorite toggle that starts a fetch. It is dismissed by
        // either result of the push. Cancelling it by hand stops both pending requests, so no
        // dismiss arrives later.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                networkOperator.cancelRequestByTag(TAG_GET_FAVORITE);
                networkOperator.cancelRequestByTag(TAG_PUSH_FAVORITE);
            }
        });
        homeTopReadRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Passes the scroll direction to the host: true when dy is positive, false when
                // negative. Frames with dy of 0 are ignored, so horizontal-only or idle callbacks
                // do not report a direction.
                if (homeScrollListener != null && dy != 0)
                    homeScrollListener.onScrollToDirection(dy > 0);
            }
        });

        loginStatusListener = new LoginStatusListener() {
            @Override
            public void onLoginStatusChange(User loggedInUser) {
            }
        };

        // Banner loading starts from the first entry of the ads list on each view creation. The
        // shared index field continues from wherever a previous run left it.
        loadBannerAds();
        return parent;
    }

    @Override
    public void onResume() {
        // A fetch is sent each time the fragment resumes, so favorites changed in other screens
        // are picked up on return.
        getFavorites();
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getFavorites();
    }

    public void setHomeScrollListener(HomeScrollListener homeScrollListener) {
        this.homeScrollListener = homeScrollListener;
    }

    private void getFavorites() {
        // The host must be a HomeActivity. Its getFavoriteItems list is shown right away, while
        // the server fetch runs in the background.
        comicItemArrayList = ((HomeActivity) getActivity()).getFavoriteItems();
        Log.i(TAG, "getFavorite size:" + comicItemArrayList.size());
        // The request is only queued here. Its reply arrives after setUpAdapter below has created
        // favoriteAdapter, and the success handler updates that adapter.
        getFavoritesFromServer();
        // The adapter, and its click handlers, is created again on every call. Each call therefore
        // resets the grid to the host activity's list.
        setUpAdapter();
        if (comicItemArrayList.size() > 0) {
            noFavoriteIndicator.setVisibility(View.GONE);
            homeTopReadRecyclerView.setVisibility(View.VISIBLE);
        } else {
            noFavoriteIndicator.setVisibility(View.VISIBLE);
            homeTopReadRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when a user is cached as logged in and the device is online, which means a
     * request was actually queued. onClickFavorite uses this result to decide whether to show the
     * progress dialog.
     */
    private boolean getFavoritesFromServer() {
        boolean userLogin = false;
        User user = CacheUtils.getUserLogin(getActivity());
        if (user != null) {
            if (Utils.isOnline(getActivity())) {
                networkOperator.getFavorite(TAG_GET_FAVORITE, user.userId, getFavoriteSuccess, getFavoriteError, "");
                userLogin = true;
            }
        }
        return userLogin;
    }

    private void setUpAdapter() {
        favoriteAdapter = new LibraryItemAdapter(comicItemArrayList, getActivity(), new LibraryItemAdapter.OnItemClick() {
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
                // isFavorite is read as the state to move to: false removes the story, true adds
                // it. The database and the global id set change at once, so other screens see the
                // new state before the server replies.
                if (!comicItem.isFavorite) {
                    MyApplication.favoriteId.remove(comicItem.id);
                    databaseHelper.removeFavorite(MyApplication.sourceId, comicItem.id);
                    favoritedComic = null;
                    removedFavoriteComic = new ComicItem(comicItem);
                } else {
                    MyApplication.favoriteId.add(comicItem.id);
                    databaseHelper.insertFavorite(MyApplication.sourceId, comicItem);
                    favoritedComic = new ComicItem(comicItem);
                    removedFavoriteComic = null;
                }
                // The toggle reaches the server only through the fetch, merge and push sequence.
                // The dialog shown here is dismissed by the push callbacks, or by the user
                // cancelling it.
                if (getFavoritesFromServer()) {
                    if (!progressDialog.isShowing()) progressDialog.show();
                }
            }
        });
        // Puts the adapter in favorite mode before it is attached to the RecyclerView.
        favoriteAdapter.setFavoriteItem(true);
        homeTopReadRecyclerView.setLayoutManager(layoutManager);
        homeTopReadRecyclerView.setHasFixedSize(false);
        homeTopReadRecyclerView.setAdapter(favoriteAdapter);
    }

    @Override
    public void onDestroyView() {
        // Stops the fetch so its reply is not handled after the views are released. A push already
        // queued is not cancelled here.
        networkOperator.cancelRequestByTag(TAG_GET_FAVORITE);
        super.onDestroyView();
    }

    /**
     * Read once when the fragment is constructed. It is a comma-separated list of network names,
     * in priority order, from the app preferences, and it defaults to the single entry "facebook".
     */
    String[] ads = MyApplication.getInstance().getSharedPreferences().getString("ads_priority_new", "facebook").split(",");
    /**
     * Points to the next ads entry to try. Each failure callback calls loadBannerAds again, which
     * advances through the list, so every network is tried at most once per fragment instance.
     */
    int index = 0;

    /**
     * Tries the entry at index and then moves past it. Unknown names are skipped without a load,
     * and no further entry is tried. For "admob,appnext", admob is loaded and index becomes 1; if
     * admob fails, appnext is loaded and index becomes 2. A "facebook" entry moves to the next
     * entry through recursion. With the default "facebook" alone, the recursive call finds index 1
     * past the end, so no banner loads.
     */
    private void loadBannerAds() {
        if (index < ads.length) {
            if (ads[index].equals("admob")) {
                loadAdmobBannerAd();
            }else if (ads[index].equals("adincube")){
                addAdInCubeAd();
            } else if (ads[index].equals("appnext")){
                addAppnextAd();
            }else if (ads[index].equals("facebook")){
                index++;
                loadBannerAds();
            }
            // Moves past the entry just started, so a later failure callback tries the next name.
            index++;
        }
    }

    private void loadAdmobBannerAd() {
        // A new AdMob view is created on each attempt and added to the container before loading.
        // The container stays in its current visibility until onAdLoaded makes it visible.
        adViewAdmob = new com.google.android.gms.ads.AdView(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        adViewAdmob.setLayoutParams(layoutParams);
        adViewAdmob.setAdSize(AdSize.BANNER);
        // The ad unit id comes from app preferences, with a fixed string used when none is stored.
        adViewAdmob.setAdUnitId(MyApplication.getInstance().getSharedPreferences().getString("admob_banner_ads", "ADMOB_BANNER_AD_UNIT_ID"));
        adViewAdmob.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.i(TAG, "OnAdmobBanner loaded");
                adViewAdmob.setVisibility(View.VISIBLE);
                detailNativeAdsContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e(TAG, "AdmobBanner failed to load " + errorCode);
                // On failure the container is emptied, which removes this view, and the next
                // network is tried. Nothing is done if the activity is already destroyed.
                if (!Utils.isActivityDestroyed(getActivity())) {
                    detailNativeAdsContainer.removeAllViews();
                    loadBannerAds();
                    super.onAdFailedToLoad(errorCode);
                }
            }
        });
        detailNativeAdsContainer.addView(adViewAdmob);
        adViewAdmob.loadAd(new AdRequest.Builder().build());
    }

    private void addAdInCubeAd() {
        // The container is cleared up front, and the banner is added only once it has loaded. So a
        // failed attempt leaves the container empty before the next network is tried.
        detailNativeAdsContainer.removeAllViews();
        final BannerView bannerView =
                AdinCube.Banner.createView(getActivity(), AdinCube.Banner.Size.BANNER_320x50);
        AdinCube.Banner.setEventListener(bannerView, new AdinCubeBannerEventListener() {
            // Event Listener for an ad banner.
            @Override
            public void onAdLoaded(BannerView bannerView) {
                Log.e(TAG, "addAdInCubeAd = onAdLoaded");
                detailNativeAdsContainer.addView(bannerView);// add BannerView to your layout
                bannerView.setVisibility(View.VISIBLE);
                detailNativeAdsContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadError(BannerView bannerView, String error) {
                Log.e(TAG, "addAdInCubeAd = onLoadError " + error);
                // Both onLoadError and onError move on to the next network.
                loadBannerAds();
            }

            @Override
            public void onAdShown(BannerView bannerView) {
                Log.e(TAG, "addAdInCubeAd = onAdShown");
            }

            @Override
            public void onError(BannerView bannerView, String error) {
                Log.e(TAG, "addAdInCubeAd = onError " + error);
                loadBannerAds();
            }

            @Override
            public void onAdClicked(BannerView bannerView) {
                Log.e(TAG, "addAdInCubeAd = onAdClicked");
            }
        });


        AdinCube.Banner.load(bannerView);
    }

    private void addAppnextAd() {
        // The ad layout is inflated with no parent and attached only after an ad arrives,
        // replacing anything already in the container.
        final View appnextAdLayout = getLayoutInflater().inflate(R.layout.layout_appnext_banner_ad, null, false);
        final AppnextAPI bannerAppnextAPI = new AppnextAPI(getActivity(), MyApplication.getInstance().getSharedPreferences().getString("appnext_api_key", "APPNEXT_PLACEMENT_ID"));
        bannerAppnextAPI.setAdListener(new AppnextAPI.AppnextAdListener() {
            @Override
            public void onAdsLoaded(ArrayList<AppnextAd> arrayList) {
                Log.e(TAG, "onAdsLoaded" );
                // The request below asks for one ad, so only the first element is used.
                final AppnextAd banner_ad = arrayList.get(0);
                Glide
                        .with(getActivity())
                        .load(banner_ad.getImageURL())
                        .into((ImageView) appnextAdLayout.findViewById(R.id.banner_icon));
                ((TextView) appnextAdLayout.findViewById(R.id.banner_title)).setText(banner_ad.getAdTitle());
                ((TextView) appnextAdLayout.findViewById(R.id.banner_rating)).setText(banner_ad.getStoreRating());
                appnextAdLayout.findViewById(R.id.banner_click).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports the click to Appnext for this ad.
                        bannerAppnextAPI.adClicked(banner_ad);
                    }
                });
                appnextAdLayout.findViewById(R.id.banner_privacy).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                // The impression is reported just before the layout is shown in the container.
                bannerAppnextAPI.adImpression(banner_ad);
                detailNativeAdsContainer.removeAllViews();
                detailNativeAdsContainer.addView(appnextAdLayout);
                detailNativeAdsContainer.setVisibility(View.VISIBLE);

                }

            @Override
            public void onError(String errorMessage) {
                Log.e(TAG, "onError = " + errorMessage);
                // An Appnext failure falls back to the next network in the priority list.
                loadBannerAds();
                }
            });
        bannerAppnextAPI.loadAds(new AppnextAdRequest().setCount(1));
    }

    private void loadFacebookBannerAd() {
        // The placement id comes from app preferences, with the key name used as the default. The
        // view is added hidden and shown on load. On error the container is only emptied, and no
        // other network is tried.
        adView = new AdView(getActivity(), MyApplication.getInstance().getSharedPreferences().getString("facebook_banner_ads", "facebook_banner_ads"), com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        detailNativeAdsContainer.addView(adView);
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AbstractAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                super.onError(ad, adError);
                if (!Utils.isActivityDestroyed(getActivity())) {
                    Log.e(TAG, "OnFBBannerError" + adError.getErrorMessage());
                    detailNativeAdsContainer.removeAllViews();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.i(TAG, "OnFBBannerLoaded");
                super.onAdLoaded(ad);
                adView.setVisibility(View.VISIBLE);
                detailNativeAdsContainer.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd();
    }

    /**
     * Sends the whole list as the user's favorites. The body is {"user_id", "access_token",
     * "data": [...]}, and each data entry carries the story id, name, image, source id and a
     * favorite time. Nothing is sent when MyApplication.syncUser() returns null.
     */
    private void syncFavoriteToServer(ArrayList<ComicItem> favoriteList) {
        final User user = MyApplication.syncUser();
        if (user != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("user_id", user.userId);
                // The access token comes from the "acctk" preference, or an empty string if it is
                // unset.
                jsonObject.put("access_token", MyApplication.getInstance().getSharedPreferences().getString("acctk", ""));
                JSONArray comicsArr = new JSONArray();
                for (int i = 0; i < favoriteList.size(); i++) {
                    JSONObject storyJson = new JSONObject();
                    storyJson.put("story_id", favoriteList.get(i).id);
                    storyJson.put("story_name", favoriteList.get(i).comicTitle);
                    storyJson.put("story_image", favoriteList.get(i).cover);
                    storyJson.put("source_id", favoriteList.get(i).sourceId);
                    // A story with lastRead 0 is stamped with the current time in whole seconds
                    // since the epoch; any other value is sent as it is. For example, a lastRead
                    // of 0 sends System.currentTimeMillis() divided by 1000.
                    storyJson.put("last_time_favorite", favoriteList.get(i).lastRead == 0 ? System.currentTimeMillis() / 1000 : favoriteList.get(i).lastRead);
                    comicsArr.put(storyJson);
                }
                jsonObject.put("data", comicsArr);
                final String jsonPushString = jsonObject.toString();
                Log.i(TAG, comicsArr.toString());
                // Both the success and the error callback only dismiss the progress dialog that a
                // favorite toggle may have shown. Neither one changes the list or the cache.
                networkOperator.pushFavorite(TAG_PUSH_FAVORITE, jsonPushString, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject, String s) {
                        Log.i(TAG, "Send favorite ok" + jsonObject.toString());
                        if (!Utils.isActivityDestroyed(getActivity())) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError, String s) {
                        String errorMsg;
                        if (volleyError.getMessage() != null) {
                            errorMsg = volleyError.getMessage();
                        } else if (volleyError.networkResponse != null) {
                            errorMsg = "Status error:" + volleyError.networkResponse.statusCode;
                        } else {
                            errorMsg = "Unknown";
                        }
                        Log.i(TAG, "Send favorite error:" + errorMsg);
                        if (!Utils.isActivityDestroyed(getActivity())) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                }, "");
            } catch (JSONException e) {
                // A failure while building the JSON is printed and no request is sent, so a dialog
                // already shown stays up until the user cancels it.
                e.printStackTrace();
            }
        }

    }


}
