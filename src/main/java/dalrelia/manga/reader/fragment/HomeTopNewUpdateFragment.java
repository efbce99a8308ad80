/*
 * Shows the newly updated comics for the current source as a grid, either fetched as JSON through
 * NetworkOperator under TAG_REQUEST or taken from a bound Home. Both paths fill
 * comicItemArrayList, splice AdMob placeholder items in between groups of 15 comics, and then
 * build a fresh HomeTopAdapter whose span lookup stretches ad rows across the grid. HomeActivity
 * can force a refetch through the reload listener registered in onCreateView, which cancels the
 * pending request and empties the list first. Favorite taps toggle the id in
 * MyApplication.favoriteId and the local database, and each removal pushes the whole remaining
 * favorite list to the server.
 */
package dalrelia.manga.reader.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdRequest;

import java.io.IOException;
import java.util.ArrayList;

import dalrelia.manga.reader.DetailsActivity;
import dalrelia.manga.reader.HomeActivity;
import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.adapter.HomeTopAdapter;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.listener.HomeScrollListener;
import dalrelia.manga.reader.listener.ReloadTabUpdateDueToChangeSourceListener;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.Home;
import dalrelia.manga.reader.model.User;
import dalrelia.manga.reader.network.NetworkOperator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HomeTopNewUpdateFragment extends Fragment {
    private DatabaseHelper databaseHelper;
    private RecyclerView homeTopNewUpdateRecyclerView;
    private HomeTopAdapter homeTopAdapter;
    private GridLayoutManager layoutManager;
    private NetworkOperator networkOperator;
    /**
     * Backing list handed to each new HomeTopAdapter; it holds comics and ad placeholder items
     * mixed, and it is replaced by reference rather than cleared when new data arrives.
     */
    private ArrayList<ComicItem> comicItemArrayList = new ArrayList<>();
    private String TAG = HomeTopNewUpdateFragment.class.getName();
    /**
     * Tag attached to the new-update fetch, so onDestroyView and the reload listener can cancel
     * exactly that request.
     */
    private String TAG_REQUEST = "NewUpdateRq";
    private Home homeInfo;
    /**
     * False from the start of onCreateView until onViewCreated; bindData only touches the views
     * while it is true.
     */
    private boolean isViewCreated = false;
    /**
     * Checked by initData; while false, initData either rebuilds from the list or fetches.
     */
    private boolean inited = false;
    private ProgressBar loadingBar;
    private NativeAdsManager nativeAdsManager;
    private HomeScrollListener homeScrollListener;
    private ReloadTabUpdateDueToChangeSourceListener reloadTabUpdateDueToChangeSourceListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        // Reset here because bindData may run between view creations, and it must not reach views
        // that are not yet attached.
        isViewCreated = false;
        View parent = inflater.inflate(R.layout.home_topnew_fragment_layout, null);
        databaseHelper = DatabaseHelper.getInstance(getActivity());
        networkOperator = NetworkOperator.getInstance().init(getActivity(), "");
        homeTopNewUpdateRecyclerView = (RecyclerView) parent.findViewById(R.id.homeTopReadRecyclerView);
        layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.top_update_column_size));
        loadingBar = (ProgressBar) parent.findViewById(R.id.loadingBar);
        // A Home bound before the view existed is shown here (bindData only stores it then).
        // initData below still runs after it.
        if (homeInfo != null) {
            updateViews(homeInfo);
        }

        // Only the vertical direction is forwarded: dy > 0 reports true and dy < 0 reports false,
        // while dy == 0 (a layout pass with no movement) is dropped.
        homeTopNewUpdateRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (homeScrollListener != null && dy != 0) {
                    homeScrollListener.onScrollToDirection(dy > 0);
                }
            }
        });

        // Called by HomeActivity when the content source changes.
        reloadTabUpdateDueToChangeSourceListener = new ReloadTabUpdateDueToChangeSourceListener() {
            @Override
            public void onReloadContent() {
                // Cancelling first keeps a late response for the old source from filling the list
                // after the reset.
                networkOperator.cancelRequestByTag(TAG_REQUEST);
                // An empty list makes initData take the network branch instead of reusing the old
                // items.
                comicItemArrayList = new ArrayList<>();
                if (homeTopAdapter != null) {
                    homeTopAdapter.notifyDataSetChanged();
                }
                loadingBar.setVisibility(View.VISIBLE);
                initData();
            }
        };

        ((HomeActivity) getActivity()).setReloadTabUpdateDueToChangeSourceListener(reloadTabUpdateDueToChangeSourceListener);

        // Runs on every view creation; with items still in memory it only rebuilds the adapter,
        // otherwise it fetches.
        initData();
        return parent;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Rebinds every visible row from the current list when the fragment returns to the
        // foreground.
        if (homeTopAdapter != null) {
            homeTopAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Chooses between redisplaying comicItemArrayList and fetching fresh data for
     * MyApplication.sourceId; the fetch result replaces the list and rebuilds the adapter.
     */
    public void initData() {
        if (!inited) {
            Log.i(TAG, "Do init!");
            if (comicItemArrayList != null && comicItemArrayList.size() != 0) {
                updateViews();
            } else {
                networkOperator.getUpdateNewStories(TAG_REQUEST, String.valueOf(MyApplication.sourceId), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response, String tag) {
                        Log.i(TAG, "getTopNewUpdate ok" + response.toString());
                        // The spinner is hidden before the activity check, so it also disappears
                        // when the result is then ignored.
                        loadingBar.setVisibility(View.GONE);
                        // A response that arrives after the activity is finishing is dropped,
                        // because Toast and the adapter need a live context.
                        if (getActivity() != null && !getActivity().isFinishing())
                            try {
                                boolean status = response.getBoolean("status");
                                // A false status is a server-side failure whose message is shown
                                // as is; the list is left unchanged.
                                if (!status) {
                                    String message = response.getString("message");
                                    Log.e(TAG, message);
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                } else {
                                    // Any missing key or wrong type in an item throws
                                    // JSONException, which aborts the whole batch, so nothing is
                                    // shown from a partly parsed list.
                                    JSONObject data = response.getJSONObject("data");
                                    JSONArray listObject = data.getJSONArray("list");
                                    ArrayList<ComicItem> mComicItemArrayList = new ArrayList<>();
                                    Log.i(TAG, "Have " + listObject.length() + " items");
                                    for (int i = 0; i < listObject.length(); i++) {
                                        ComicItem comicItem = new ComicItem();
                                        JSONObject obj = listObject.getJSONObject(i);
                                        comicItem.id = obj.getInt("id");
                                        comicItem.comicTitle = obj.getString("title");
                                        comicItem.cover = obj.getString("link_thumbnail");
                                        comicItem.status = obj.getString("status");
                                        comicItem.totalChapUpdate = obj.getInt("total_chap_update");
                                        String authors = obj.getString("authors");
                                        comicItem.authors = authors;
                                        mComicItemArrayList.add(comicItem);
                                    }
                                    // Swapped in only after every item parsed, so the old list
                                    // stays intact on failure.
                                    comicItemArrayList = mComicItemArrayList;
                                    // The bound is re-evaluated after each insert. Worked example
                                    // with 45 comics: 45/15-1 = 2, so an ad goes in at 15; the
                                    // size is then 46, still 2, so another goes in at 31; at 47
                                    // the bound is 2 and i = 2 stops. That leaves 15 comics before
                                    // each ad, and lists under 30 comics get none.
                                    for (int i = 0; i < comicItemArrayList.size() / 15 - 1; i++) {
                                        // The positions are 15, 31, 47, and so on: each step is 16
                                        // because the ad inserted before it has already shifted
                                        // the later items one place right.
                                        int position = 14 * (i + 1) + 1 + i * 2;
                                        if (position < comicItemArrayList.size())
                                            addAdmobAd(position);
                                    }
                                    updateViews();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error, String tag) {
                        // The message falls back from the error text to the HTTP status code, then
                        // to "Unknown". The spinner is hidden and the failure shown.
                        String message = (error.getMessage() != null) ? error.getMessage() : (error.networkResponse != null) ? "Status error:" + error.networkResponse.statusCode : "Unknown";
                        Log.i(TAG, "get top new update error" + ":" + message);
                        loadingBar.setVisibility(View.GONE);
                        if (getActivity() != null && !getActivity().isFinishing())
                            Toast.makeText(getActivity(), R.string.error_occur, Toast.LENGTH_LONG).show();
                    }
                }, "");
            }
        } else {
            Log.i(TAG, "Inited!");
        }
    }

    /**
     * Takes the next native ad from the manager and inserts it as a list item at position;
     * position must be below the list size, since the item there is read first.
     */
    private void addFBAd(int position, NativeAdsManager manager) {
        // Returns null once the manager has handed out all its loaded ads; that case is only
        // logged.
        NativeAd nativeAd = manager.nextNativeAd();
        if (nativeAd == null) {
            Log.e(TAG, "NativeAdsManager is empty of ads");
        } else {
            nativeAd.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    if (!Utils.isActivityDestroyed(getActivity()))
                        Log.e("onError", adError.getErrorMessage());
                }

                @Override
                public void onAdLoaded(Ad ad) {

                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            });
            ComicItem comicItem = new ComicItem(nativeAd);
            // Skips the insert when the slot already holds a native ad, so running the insertion
            // twice does not stack two ads.
            if (comicItemArrayList.get(position).nativeAd == null)
                comicItemArrayList.add(position, comicItem);
        }
    }

    /**
     * Wraps a new AdRequest in a ComicItem so the adapter can render it as an ad row; every later
     * item shifts one index right.
     */
    private void addAdmobAd(int position) {
        AdRequest adRequest = new AdRequest.Builder().build();
        ComicItem comicItem = new ComicItem(adRequest);
        comicItemArrayList.add(position, comicItem);
    }

    public void setHomeScrollListener(HomeScrollListener homeScrollListener) {
        this.homeScrollListener = homeScrollListener;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so a Home restored here is not shown by that pass; it is kept
        // for the next save and the next view creation.
        if (savedInstanceState != null) {
            Log.i(TAG, "onActivityCreated and instance available!");
            homeInfo = (Home) savedInstanceState.getSerializable("data");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the bound Home is saved; a list fetched through initData is not part of the saved
        // state.
        outState.putSerializable("data", homeInfo);
        Log.i(TAG, "onSaveInstanceState data is null? " + (homeInfo == null));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onViewStateRestored");
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        isViewCreated = true;
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * May be called before the view exists, in which case the Home is only stored and onCreateView
     * shows it.
     */
    public void bindData(Home homeInfo) {
        this.homeInfo = homeInfo;
        if (isViewCreated) {
            updateViews(homeInfo);
        }
    }

    /**
     * Rebuilds the adapter around the current comicItemArrayList; used by the fetch path, which
     * has already inserted the ad items.
     */
    private void updateViews() {
        Log.i(TAG, "updateViews");
        loadingBar.setVisibility(View.GONE);
        homeTopAdapter = new HomeTopAdapter(comicItemArrayList, getActivity(), new HomeTopAdapter.OnItemClick() {
            @Override
            public void onClick(ComicItem item) {
                Intent openMain = new Intent(getActivity(), DetailsActivity.class);
                openMain.putExtra("title", item.comicTitle);
                openMain.putExtra("url", item.url);
                // This path also passes the whole ComicItem to DetailsActivity, which the
                // Home-based path below does not.
                openMain.putExtra("item", item);
                startActivity(openMain);
            }

            @Override
            public void onClickFavorite(ComicItem item, int position) {
                // Toggles membership: an id already in favorites is removed from memory and the
                // database and the server is re-synced, otherwise it is added locally only.
                if (MyApplication.favoriteId.contains(item.id)) {
                    MyApplication.favoriteId.remove(item.id);
                    databaseHelper.removeFavorite(MyApplication.sourceId, item.id);
                    syncFavorite();
                } else {
                    MyApplication.favoriteId.add(item.id);
                    databaseHelper.insertFavorite(MyApplication.sourceId, item);
                }
            }

            @Override
            public void onFBAdError(int position) {

            }

            @Override
            public void onAdMobAdError(int position) {

            }
        });
        // Ad rows take normal_column_size columns so they sit on their own line; comic cells take
        // one column each.
        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Three ad view types are widened here, including the MoPub type that the
                // Home-based lookup below does not check.
                if (homeTopAdapter.getItemViewType(position) == HomeTopAdapter.VIEW_ITEM_FB_AD
                        || homeTopAdapter.getItemViewType(position) == HomeTopAdapter.VIEW_ITEM_ADMOB_AD || homeTopAdapter.getItemViewType(position) == HomeTopAdapter.VIEW_ITEM_MOPUB_AD) {
                    return getResources().getInteger(R.integer.normal_column_size);
                }
                return 1;
            }
        };
        layoutManager.setSpanSizeLookup(spanSizeLookup);
        homeTopNewUpdateRecyclerView.setLayoutManager(layoutManager);
        homeTopNewUpdateRecyclerView.setHasFixedSize(true);
        homeTopNewUpdateRecyclerView.setAdapter(homeTopAdapter);
    }

    /**
     * Shows a Home's listTopNews with the same ad placement as the fetch path; an empty or missing
     * list leaves the views untouched apart from hiding the spinner.
     */
    private void updateViews(Home homeInfo) {
        loadingBar.setVisibility(View.GONE);
        if (homeInfo != null && homeInfo.listTopNews != null && homeInfo.listTopNews.size() > 0) {
            // The list is shared, not copied, so the ads inserted below also land in
            // homeInfo.listTopNews, which onSaveInstanceState then saves.
            comicItemArrayList = homeInfo.listTopNews;
            for (int i = 0; i < comicItemArrayList.size() / 15 - 1; i++) {
                int position = 14 * (i + 1) + 1 + i * 2;
                if (position < comicItemArrayList.size())
                    addAdmobAd(position);
            }
            homeTopAdapter = new HomeTopAdapter(comicItemArrayList, getActivity(), new HomeTopAdapter.OnItemClick() {
                @Override
                public void onClick(ComicItem item) {
                    Intent openMain = new Intent(getActivity(), DetailsActivity.class);
                    openMain.putExtra("title", item.comicTitle);
                    openMain.putExtra("url", item.url);
                    startActivity(openMain);
                }

                @Override
                public void onClickFavorite(ComicItem item, int position) {
                    if (MyApplication.favoriteId.contains(item.id)) {
                        MyApplication.favoriteId.remove(item.id);
                        databaseHelper.removeFavorite(MyApplication.sourceId, item.id);
                        syncFavorite();
                    } else {
                        MyApplication.favoriteId.add(item.id);
                        databaseHelper.insertFavorite(MyApplication.sourceId, item);
                    }
                }

                @Override
                public void onFBAdError(int position) {

                }

                @Override
                public void onAdMobAdError(int position) {

                }
            });
            GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (homeTopAdapter.getItemViewType(position) == HomeTopAdapter.VIEW_ITEM_FB_AD
                            || homeTopAdapter.getItemViewType(position) == HomeTopAdapter.VIEW_ITEM_ADMOB_AD) {
                        return getResources().getInteger(R.integer.normal_column_size);
                    }
                    return 1;
                }
            };
            layoutManager.setSpanSizeLookup(spanSizeLookup);
            homeTopNewUpdateRecyclerView.setLayoutManager(layoutManager);
            homeTopNewUpdateRecyclerView.setHasFixedSize(false);
            homeTopNewUpdateRecyclerView.setAdapter(homeTopAdapter);
        } else {
            Log.w(TAG, "Has no home info on result");
        }
    }

    /**
     * Tries the five slots 15, 31, 47, 63 and 79 (16 apart because each insert shifts later
     * items), skipping any slot not below the list's current size.
     */
    private void addFBAdViews(NativeAdsManager nativeAdsManager) {
        // Add native ads into the list
        for (int i = 0; i < 5; i++) {
            int position = 14 * (i + 1) + 1 + i * 2;
            if (position < comicItemArrayList.size())
                addFBAd(position, nativeAdsManager);
        }
    }

    /**
     * Fetches and parses a page off the main thread; onPostExecute appends listTopRead to the
     * current list and needs homeTopAdapter to exist already.
     */
    private class LoadAsyncTask extends AsyncTask<String, Void, Home> {

        @Override
        protected Home doInBackground(String... params) {
            Home homeInfo = new Home();
            return parseTRUYENTRANHTUAN(homeInfo, params);
        }

        @Override
        protected void onPostExecute(Home homeInfo) {
            Log.i(TAG, "onPostExecute");
            if (homeInfo != null && homeInfo.listTopRead != null && homeInfo.listTopRead.size() > 0) {
                comicItemArrayList.addAll(homeInfo.listTopRead);
                homeTopAdapter.notifyDataSetChanged();
            } else {
                Log.w(TAG, "Has no home info on result");
            }
        }
    }

    /**
     * Sends the full favorite id list for the current source, not just the change, so the server
     * copy is overwritten by the local one; nothing is sent without a synced user.
     */
    private void syncFavorite() {
        User user = MyApplication.syncUser();
        if (user != null) {
            ArrayList<ComicItem> comicItems = databaseHelper.getFavorite(MyApplication.sourceId);
            JSONObject object = new JSONObject();
            try {
                object.put("user_id", user.userId);
                JSONArray arrayKey = new JSONArray();
                JSONObject data = new JSONObject();
                for (int i = 0; i < comicItems.size(); i++) {
                    arrayKey.put(comicItems.get(i).id);
                }
                // Example: local favorites with ids 3 and 8 give
                // {"user_id":<id>,"data":{"story_id":[3,8]}}.
                data.put("story_id", arrayKey);
                object.put("data", data);
                String json = object.toString();
                Log.i(TAG, json);
                // The result is only logged; a failed push is not retried.
                networkOperator.pushFavorite("favoriteTag", json, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response, String tag) {
                        Log.i(TAG, "Send favorite ok" + response.toString());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error, String tag) {
                        String message = (error.getMessage() != null) ? error.getMessage() : (error.networkResponse != null) ? "Status error:" + error.networkResponse.statusCode : "Unknown";
                        Log.i(TAG, "Send favorite error" + ":" + message);
                    }
                }, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads the page at params[0] with Jsoup and reads each div.reader-focus under the element
     * with id new-chapter into listTopNews; on IOException the Home comes back without that list.
     */
    private Home parseTRUYENTRANHTUAN(Home homeInfo, String[] params) {
        Document doc;

        ArrayList<ComicItem> listTopReadItems = new ArrayList<>();
        try {
            doc = Jsoup.connect(params[0]).get();
            ArrayList<ComicItem> listTopReads = new ArrayList<ComicItem>();
            Elements newRead = doc.getElementById("new-chapter").select("div.reader-focus");
            for (int i = 0; i < newRead.size(); i++) {
                // Each block needs at least two links: the first gives the comic title and url,
                // the second the latest chapter text and url, otherwise get throws.
                Elements comics = newRead.get(i).select("a");
                Element link = comics.get(0);
                ComicItem comicItem = new ComicItem();
                String linkHref = link.attr("href");
                String title = link.text();
                comicItem.comicTitle = title;
                comicItem.url = linkHref;
                comicItem.latestChapter = comics.get(1).text();
                comicItem.urlLatestChapter = comics.get(1).attr("href");
                listTopReads.add(comicItem);
            }
            homeInfo.listTopNews = listTopReads;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return homeInfo;
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        // Cancelling here keeps a late response from touching loadingBar or the adapter after the
        // view is gone.
        networkOperator.cancelRequestByTag(TAG_REQUEST);
        super.onDestroyView();
    }


}
