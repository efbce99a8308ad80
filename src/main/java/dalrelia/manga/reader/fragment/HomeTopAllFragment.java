/*
 * Shows a grid of comics for the current source, loaded from the local database, with AdMob
 * placeholder items spliced into the list so that each ad follows fifteen comics and spans a full
 * row. onCreateView finds the views and wires the seek-bar indexer, scroll-direction reporting,
 * the sort spinner and two listeners that HomeActivity calls. It then runs initData, which loads
 * the list, and updateViews, which builds a fresh adapter and layout. The spinner, the category
 * filter and a source reload each replace comicItemArrayList, which the adapter, span lookups and
 * seek bar all read, and onDestroyView unregisters the activity listeners. Favorite taps toggle a
 * shared set and the database, and a removal also pushes the whole favorite list to the server.
 */
package dalrelia.manga.reader.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.HashSet;

import dalrelia.manga.reader.DetailsActivity;
import dalrelia.manga.reader.HomeActivity;
import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.adapter.HomeTopAllAdapter;
import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.listener.HomeScrollListener;
import dalrelia.manga.reader.listener.ReloadNewComicSourceListener;
import dalrelia.manga.reader.listener.RightFilterListener;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.Home;
import dalrelia.manga.reader.model.User;
import dalrelia.manga.reader.network.NetworkOperator;
import dalrelia.manga.reader.widget.IndexerWidget;
import dalrelia.manga.reader.widget.VerticalSeekBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeTopAllFragment extends Fragment implements AdListener {

    /**
     * Comics plus inserted ad items, handed to the adapter. The spinner, the filter listener and a
     * source reload replace it with a new list rather than editing it, so each replacement needs a
     * new adapter or an updateData call.
     */
    private ArrayList<ComicItem> comicItemArrayList = new ArrayList<>();
    private HomeTopAllAdapter homeTopAdapter;
    private String TAG = HomeTopAllFragment.class.getName();

    /**
     * Rebuilt with the portrait or landscape column count. The span lookups read getSpanCount from
     * this field, so ad rows follow the grid that is currently in use.
     */
    private GridLayoutManager layoutManager;
    private Home homeInfo;
    /**
     * Reset in onCreateView and set in onViewCreated; bindData renders only while it is true.
     */
    private boolean isViewCreated = false;
    private HomeScrollListener homeScrollListener;
    private RecyclerView hometopAllRecyclerView;
    private NetworkOperator networkOperator;
    private DatabaseHelper databaseHelper;
    private boolean inited = false;
    private VerticalSeekBar indexerSeekBar;
    private IndexerWidget indexerWidget;
    private Spinner spinner;
    /**
     * Last spinner position handled. It starts at 0, the first entry, so the spinner's first
     * selection at position 0 does not trigger a reload.
     */
    private int filterPosition = 0;
    private int currentScroll = 1;
    private RightFilterListener rightFilterListener;
    private ReloadNewComicSourceListener reloadNewComicSourceListener;
    private ProgressBar progressBar;
    private NativeAdsManager nativeAdsManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        isViewCreated = false;
        View parent = inflater.inflate(R.layout.home_topall_fragment, null);
        hometopAllRecyclerView = (RecyclerView) parent.findViewById(R.id.homeTopReadRecyclerView);
        indexerWidget = (IndexerWidget) parent.findViewById(R.id.indexer);
        indexerSeekBar = (VerticalSeekBar) parent.findViewById(R.id.indexerSeekBar);
        spinner = (Spinner) parent.findViewById(R.id.filterSpinner);
        progressBar = (ProgressBar) parent.findViewById(R.id.loadingBar);

        // The column count comes from an integer resource chosen by the current orientation.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.top_new_column_size));
        } else {
            layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.top_new_column_size_land));
        }

        networkOperator = NetworkOperator.getInstance().init(getActivity(), "");

        // Sizes the indexer from the shared per-source total for the selected source.
        indexerWidget.addIndexers(getActivity(), MyApplication.totalComicsBySources.get(MyApplication.sourceId));

        indexerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i(TAG, "OnIndexers change:" + progress);
                // Integer division runs before the multiply, so a list of 1065 items and progress
                // 5 gives 106 * 5 = 530, and any list under 10 items always scrolls to 0.
                hometopAllRecyclerView.scrollToPosition(comicItemArrayList.size() / 10 * progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        hometopAllRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // dy of 0 is skipped; true is reported for a positive dy and false for a negative
                // one.
                if (homeScrollListener != null && dy != 0) {
                    homeScrollListener.onScrollToDirection(dy > 0);
                }
            }
        });

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.all_filters, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reselecting the current entry does nothing; a new entry clears the activity's
                // filter state before the list is reloaded in the new order.
                if (position != filterPosition) {
                    filterPosition = position;
                    ((HomeActivity) getActivity()).unsetFilter();
                    updateFilters();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        rightFilterListener = new RightFilterListener() {
            @Override
            public void onSelectionChanged(HashSet<Integer> checkedCategories, String filterQuery) {
                // The filtered list gets no ad items and is pushed into the existing adapter
                // instead of a new one. This relies on initData having already built
                // homeTopAdapter and assigned databaseHelper.
                comicItemArrayList = databaseHelper.getFilterComics(filterQuery, MyApplication.sourceId);
                Log.e(TAG, "Call update view with total data:" + comicItemArrayList.size());
                homeTopAdapter.updateData(comicItemArrayList);
            }
        };

        reloadNewComicSourceListener = new ReloadNewComicSourceListener() {
            @Override
            public void onReloadNewSource(int idx) {
                Log.i(TAG, "onReloadNewSource" + idx);
                // Loads the source given by idx, not MyApplication.sourceId. Detaching the old
                // adapter first keeps the grid from binding the new list through the old adapter
                // before addAds builds a fresh one.
                comicItemArrayList = databaseHelper.getComics(DatabaseHelper.COMIC_ORDER.RANK, idx, 30, 1000);
                Log.i(TAG, "comicItemArrayList size = " + comicItemArrayList.size());
                hometopAllRecyclerView.setAdapter(null);
                addAds();
            }
        };
        ((HomeActivity) getActivity()).setRightFilterListener(rightFilterListener);
        ((HomeActivity) getActivity()).setReloadNewComicSourceListener(reloadNewComicSourceListener);

        initData();
        return parent;
    }

    private void addAds() {
        Log.e(TAG, "size = " + comicItemArrayList.size() + "   "
                + (comicItemArrayList.isEmpty() ? "" : comicItemArrayList.get(0).authors));
        // Ad count is the list size over 15, minus one: 1000 comics give 66 - 1 = 65 ads, 30 give
        // 1, and fewer than 30 give 0 or less, so the loop does not run.
        int maxAdMB = comicItemArrayList.size() / 15 - 1;
        for (int i = 0; i < maxAdMB; i++) {

            // ad slots at positions 15, 31, 47, ...
            int idx = ((i + 1) * 14) + 1 + (i * 2);

            // Each insert grows the list by one, so later slots are checked against the grown
            // size. With 1000 comics the last slot, i = 64, is 1039, which is under the size of
            // 1064 at that point.
            if (idx < comicItemArrayList.size()) {
                Log.w(TAG, "addAdmobAd:" + idx + "/" + comicItemArrayList.size());
                addAdmobAd(idx);
            }

        }
        // Builds a new adapter over the list that now holds the ads, and resizes the indexer.
        updateViews();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The whole layout manager is replaced, because the column count is fixed when a
        // GridLayoutManager is created. Any type that is not one of the three ad types takes one
        // cell, and ad rows take the full column count for the new orientation.
        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.i(TAG, "orientation = portrait");


            layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.top_new_column_size));
            GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (homeTopAdapter.getItemViewType(position) != HomeTopAllAdapter.VIEW_ITEM_FB_AD
                            && homeTopAdapter.getItemViewType(position) != HomeTopAllAdapter.VIEW_ITEM_ADMOB_AD
                            && homeTopAdapter.getItemViewType(position) != HomeTopAllAdapter.VIEW_ITEM_MOPUB_AD) {
                        return 1;
                    } else {
                        return getResources().getInteger(R.integer.top_new_column_size);
                    }
                }
            };
            layoutManager.setSpanSizeLookup(spanSizeLookup);
        } else {
            Log.i(TAG, "orientation = landscape");

            layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.top_new_column_size_land));
            GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (homeTopAdapter.getItemViewType(position) != HomeTopAllAdapter.VIEW_ITEM_FB_AD
                            && homeTopAdapter.getItemViewType(position) != HomeTopAllAdapter.VIEW_ITEM_ADMOB_AD
                            && homeTopAdapter.getItemViewType(position) != HomeTopAllAdapter.VIEW_ITEM_MOPUB_AD) {
                        return 1;
                    } else {
                        return getResources().getInteger(R.integer.top_new_column_size_land);
                    }
                }
            };
            layoutManager.setSpanSizeLookup(spanSizeLookup);
        }

        hometopAllRecyclerView.setLayoutManager(layoutManager);

        // The adapter is told the new orientation and redraws every row, since the new layout
        // manager drops the old cell arrangement.
        homeTopAdapter.setOrientation(orientation);
        homeTopAdapter.notifyDataSetChanged();
    }

    public void initData() {
        if (!inited) {
            Log.i(TAG, "Do init!");
            // A list that already holds items, for example when the view is rebuilt while the
            // fragment instance is kept, is shown again without reloading or adding more ads.
            if (comicItemArrayList != null && comicItemArrayList.size() != 0) {
                updateViews();
            } else {
                // databaseHelper is only assigned here. updateFilters and both activity listeners
                // use it, so this branch must run first; it does, because the list starts empty.
                databaseHelper = DatabaseHelper.getInstance(getActivity());

                comicItemArrayList = databaseHelper.getComics(DatabaseHelper.COMIC_ORDER.RANK, MyApplication.sourceId, 30, 1000);


                // Same ad placement as addAds: slots 15, 31, 47 and so on, counted in the list as
                // it grows.
                int maxAdMB = comicItemArrayList.size() / 15 - 1;
                for (int i = 0; i < maxAdMB; i++) {

                    int idx = ((i + 1) * 14) + 1 + (i * 2);

                    if (idx < comicItemArrayList.size()) {
                        Log.w(TAG, "addAdmobAd:" + idx + "/" + comicItemArrayList.size());
                        addAdmobAd(idx);
                    }

                }
                updateViews();
            }
        } else {
            Log.i(TAG, "Inited!");
        }
    }

    private void addFBAdView() {
        // At most five Facebook ad slots, at the same positions the AdMob placement uses.
        int maxAdFB = 5;
        for (int i = 0; i < maxAdFB; i++) {
            int idx = ((i + 1) * 14) + 1 + (i * 2);

            if (idx < comicItemArrayList.size()) {
                addFBAd(idx, nativeAdsManager);
            }
        }
    }

    private synchronized void addFBAd(int idx, NativeAdsManager adsManager) {

        // Takes the manager's next ad; when none is left, the slot is only logged and the list is
        // not changed.
        NativeAd ad = adsManager.nextNativeAd();
        if (ad == null) {
            Log.e(TAG, "NativeAdsManager is empty of ads");
        } else {
            ComicItem comicItem = new ComicItem(ad);
            // Inserts only when the item now at idx carries no native ad, so a repeat call does
            // not stack two ads in the same slot.
            if (comicItemArrayList.get(idx).nativeAd == null) {
                comicItemArrayList.add(idx, comicItem);
            }
        }


    }

    private void addAdmobAd(final int idx) {

        AdRequest request = new AdRequest.Builder()
                .build();
        ComicItem comicItem = new ComicItem(request);
        // Inserting shifts every later comic one place to the right, which is why each caller
        // computes later slots against the grown list.
        comicItemArrayList.add(idx, comicItem);


    }

    private void updateFilters() {
        DatabaseHelper.COMIC_ORDER comic_order = DatabaseHelper.COMIC_ORDER.NAME;
        // Position 0 sorts by rank, 1 by update time, and any other position by name.
        if (filterPosition == 0) {
            comic_order = DatabaseHelper.COMIC_ORDER.RANK;
        } else if (filterPosition == 1) {
            comic_order = DatabaseHelper.COMIC_ORDER.TIME_UPDATE;
        }
        comicItemArrayList = databaseHelper.getComics(comic_order, MyApplication.sourceId, 30, 1000);
        ((HomeActivity) getActivity()).clearCategoriesFilter();
        addAds();
        updateViews();
    }

    public void setHomeScrollListener(HomeScrollListener homeScrollListener) {
        // The log shows true when the listener is being cleared with null.
        Log.i(TAG, "setHomeScrollListener:" + (homeScrollListener == null));
        this.homeScrollListener = homeScrollListener;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        isViewCreated = true;
        super.onViewCreated(view, savedInstanceState);
    }

    public void bindData(Home homeInfo) {
        this.homeInfo = homeInfo;
        // Before the view exists the data is only stored; rendering needs the RecyclerView that
        // onCreateView sets up.
        if (isViewCreated) {
            updateViews(homeInfo);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Rebinds every visible row when the fragment comes back. The null check covers a resume
        // before any adapter has been built.
        if (homeTopAdapter != null) {
            homeTopAdapter.notifyDataSetChanged();
        }

    }

    private void updateViews() {
        Log.i(TAG, "updateViews");
        setupRecyclerView();
        // Recomputes the indexer from the total for MyApplication.sourceId, even after a reload
        // that named a different source.
        indexerWidget.addIndexers(getActivity(), MyApplication.totalComicsBySources.get(MyApplication.sourceId));

    }

    private void setupRecyclerView() {
        // A new adapter is built on every call and wraps the current comicItemArrayList, so ads
        // inserted before this call are shown.
        homeTopAdapter = new HomeTopAllAdapter(comicItemArrayList, getActivity(), new HomeTopAllAdapter.ItemEventListener() {
            @Override
            public void onClick(ComicItem item) {
                Intent openMain = new Intent(getActivity(), DetailsActivity.class);
                openMain.putExtra("title", item.comicTitle);
                openMain.putExtra("url", item.url);
                // Besides the title and url, the whole item is passed to DetailsActivity.
                openMain.putExtra("item", item);
                startActivity(openMain);
            }

            @Override
            public void onClickFavorite(ComicItem item, int position) {
                // Toggles membership in the app-wide favorite set and keeps the database in step.
                // Only a removal calls syncFavorite; an addition stays local.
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
            public void onFBAdError(int pos) {

            }

            @Override
            public void onAdMobAdError(int pos) {

            }
        });

        homeTopAdapter.setHideBage();

        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                // Full-width view types are 2, 3 and 4, and they span all the grid's columns, which
                // depend on the orientation.
                if (homeTopAdapter.getItemViewType(position) != HomeTopAllAdapter.VIEW_ITEM_FB_AD
                        && homeTopAdapter.getItemViewType(position) != HomeTopAllAdapter.VIEW_ITEM_ADMOB_AD
                        && homeTopAdapter.getItemViewType(position) != HomeTopAllAdapter.VIEW_ITEM_MOPUB_AD) {
                    return 1;
                } else {
                    // The span lookup reads the homeTopAdapter field each time it runs, so it
                    // always uses the adapter built last.
                    return layoutManager.getSpanCount();
                }
            }
        };
        layoutManager.setSpanSizeLookup(spanSizeLookup);
        hometopAllRecyclerView.setLayoutManager(layoutManager);
        hometopAllRecyclerView.setHasFixedSize(false);
        hometopAllRecyclerView.setAdapter(homeTopAdapter);
    }

    private void syncFavorite() {
        User user = MyApplication.syncUser();
        // Without a user from syncUser nothing is sent.
        if (user == null) return;
        ArrayList<ComicItem> favoriteList = databaseHelper.getFavorite(MyApplication.sourceId);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", user.userId);
            // The token comes from shared preferences, with an empty string when none is stored.
            jsonObject.put("access_token", MyApplication.getInstance().getSharedPreferences().getString("acctk", ""));
            JSONArray arr = new JSONArray();
            JSONObject data = new JSONObject();
            // Sends every favorite id of the current source, not just the one removed. The body
            // has the form {"user_id", "access_token", "data": {"story_id": [ids]}}.
            for (int i = 0; i < favoriteList.size(); i++) {
                arr.put(favoriteList.get(i).id);
            }
            data.put("story_id", arr);
            jsonObject.put("data", data);
            String jsonPush = jsonObject.toString();
            networkOperator.pushFavorite("favoriteTag", jsonPush, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response, String stateCode) {
                    Log.i(TAG, "Send favorite ok" + response.toString());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error, String stateCode) {
                    // Prefers the error's message, then the HTTP status code, then "Unknown".
                    // Either result is only logged, with no retry.
                    String message = "Unknown";
                    if (error.getMessage() != null) {
                        message = error.getMessage();
                    } else if (error.networkResponse != null) {
                        message = "Status error:" + error.networkResponse.statusCode;
                    }
                    Log.i(TAG, "Send favorite error:" + message);
                }
            }, "");
        } catch (JSONException e) {
            // If building the JSON fails, nothing is sent.
            e.printStackTrace();
        }
    }

    private void updateViews(Home homeInfo) {
        Log.i(TAG, "updateViews");
        // A missing or empty top-read list leaves the current grid as it is and only logs a
        // warning.
        if (homeInfo != null && homeInfo.listTopRead != null && homeInfo.listTopRead.size() > 0) {
            // Uses the list from Home as it is, with no ad items inserted.
            comicItemArrayList = homeInfo.listTopRead;
            homeTopAdapter = new HomeTopAllAdapter(comicItemArrayList, getActivity(), new HomeTopAllAdapter.ItemEventListener() {
                @Override
                public void onClick(ComicItem item) {
                    Intent openMain = new Intent(getActivity(), DetailsActivity.class);
                    openMain.putExtra("title", item.comicTitle);
                    openMain.putExtra("url", item.url);
                    // Unlike setupRecyclerView, only the title and url are passed here, not the
                    // item.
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
                public void onFBAdError(int pos) {

                }

                @Override
                public void onAdMobAdError(int pos) {

                }
            });

            GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {

                    // This lookup widens only the Facebook and AdMob types; every other type takes
                    // one cell.
                    if (homeTopAdapter.getItemViewType(position) != HomeTopAllAdapter.VIEW_ITEM_FB_AD
                            && homeTopAdapter.getItemViewType(position) != HomeTopAllAdapter.VIEW_ITEM_ADMOB_AD) {
                        return 1;
                    } else {
                        return layoutManager.getSpanCount();
                    }

                }
            };
            layoutManager.setSpanSizeLookup(spanSizeLookup);
            hometopAllRecyclerView.setLayoutManager(layoutManager);
            hometopAllRecyclerView.setHasFixedSize(true);
            hometopAllRecyclerView.setAdapter(homeTopAdapter);
        } else {
            Log.w(TAG, "Has no home info on result");
        }
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        ((HomeActivity) getActivity()).setRightFilterListener(null);
        ((HomeActivity) getActivity()).setReloadNewComicSourceListener(null);
        super.onDestroyView();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        Log.e("onAdMobAdError", adError.getErrorMessage());
    }

    @Override
    public void onAdLoaded(Ad ad) {
        Log.e("onAdLoaded", "onAdLoaded");
        // Redraws all rows so the slots can show the loaded ad. This assumes an adapter has
        // already been built.
        homeTopAdapter.notifyDataSetChanged();

    }

    @Override
    public void onAdClicked(Ad ad) {
        Log.e("onAdClicked", "onAdClicked");
    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }


}
