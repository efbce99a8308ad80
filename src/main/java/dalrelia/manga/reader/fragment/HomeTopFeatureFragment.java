/*
 * Shows the home screen's top-feature list: a vertical RecyclerView whose groups are a banner
 * slider group followed by titled comic groups fetched from the server. When the view is created
 * it first shows banners cached in shared preferences, then requests fresh banners and the top
 * stories. The stories reply is parsed into groups appended to the shared groupComicItems list,
 * and only then is the adapter built and attached. Item taps open the details screen, favorite
 * taps update the in-memory favorite set and the database, and scroll state changes report the
 * last scroll direction to a registered listener.
 */
package dalrelia.manga.reader.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import java.util.ArrayList;

import dalrelia.manga.reader.DetailsActivity;
import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.adapter.HomeGroupItemAdapter;
import dalrelia.manga.reader.adapter.HomeGroupsAdapter;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.listener.HomeScrollListener;
import dalrelia.manga.reader.model.Banner;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.GroupComicItem;
import dalrelia.manga.reader.model.User;
import dalrelia.manga.reader.network.NetworkOperator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the slider click listener handed to the adapter, so banner taps land in
 * onSliderClick.
 */
public class HomeTopFeatureFragment extends Fragment implements BaseSliderView.OnSliderClickListener {
    private ArrayList<ComicItem> comicItemArrayList = new ArrayList<>();
    private String TAG = HomeTopFeatureFragment.class.getName();
    private NetworkOperator networkOperator;
    private HomeGroupsAdapter homeTopAdapter;
    private RecyclerView hometopFeatureRecyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ProgressBar progressBar;
    private String TAG_REQUEST_BANNER = "rgBannerTag";
    private String TAG_REQUEST_FEATURE = "RequestFeatureTAG";
    private boolean isViewCreated = false;
    /**
     * Shared by the banner and top-stories callbacks and handed to the adapter; after parseBanners
     * changes it, the adapter is notified if it exists.
     */
    ArrayList<GroupComicItem> groupComicItems = new ArrayList<>();
    private DatabaseHelper databaseHelper;
    private HomeScrollListener homeScrollListener;
    /**
     * Vertical delta of the most recent onScrolled call; it starts at 1, so a state change before
     * any scroll reports a positive direction.
     */
    private int currentScroll = 1;

    public HomeTopFeatureFragment() {
    }

    @Nullable
    @Override

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        isViewCreated = false;
        View parent = inflater.inflate(R.layout.home_topfeature_fragment, null);
        hometopFeatureRecyclerView = (RecyclerView) parent.findViewById(R.id.homeTopFeatureRecyclerView);
        // Kept in a field and attached only once the top-stories reply has built the adapter.
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);


        progressBar = parent.findViewById(R.id.loadingBar);
        databaseHelper = DatabaseHelper.getInstance(getActivity());



        hometopFeatureRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Fires when scrolling goes idle or settles after a fling, not while the finger
                // drags; e.g. a last dy of 12 reports true, while -8 or 0 reports false.
                if (newState != RecyclerView.SCROLL_STATE_DRAGGING){
                    if (homeScrollListener != null){
                        homeScrollListener.onScrollToDirection(currentScroll > 0);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Overwritten on every callback, so only the final delta before the state change
                // decides the direction.
                currentScroll = dy;
            }
        });
        return parent;
    }

    /**
     * Read lazily inside the scroll callback, so it may be set before or after the view exists; a
     * null listener just skips the report.
     */
    public void setHomeScrollListener(HomeScrollListener homeScrollListener) {
        this.homeScrollListener = homeScrollListener;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        isViewCreated = true;
        // The request setup below runs only while this list is empty.
        if (comicItemArrayList == null || comicItemArrayList.size() == 0) {
            databaseHelper = DatabaseHelper.getInstance(getActivity());
            // Must be initialised before the requests below; syncFavorite and onDestroyView also
            // use this field, so they rely on this block having run.
            networkOperator = NetworkOperator.getInstance().init(getActivity(), "");
            // The last successful banner reply is stored whole under this key; parsing it first
            // lets banners show before the network answers.
            String cachedBanner = MyApplication.getInstance()
                    .getSharedPreferences()
                    .getString("bann", "");
            // Reset before parsing, so the cached banner group lands in a fresh list that the
            // stories reply then extends.
            groupComicItems = new ArrayList<>();

            if (!TextUtils.isEmpty(cachedBanner)) {
                parseBanners(cachedBanner);
            }
            // The cached string is passed as the final argument, and the reply listener receives a
            // tag; a fresh reply is parsed only when that tag is empty.
            networkOperator.getBanners(TAG_REQUEST_BANNER, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject, String tag) {
                    Log.d(TAG, jsonObject.toString());

                    try {
                        // getBoolean throws when status is missing; the catch below then skips
                        // both caching and parsing.
                        boolean status = jsonObject.getBoolean("status");
                        if (status) {
                            // Only replies with status true replace the cache, and commit writes
                            // synchronously before any parsing.
                            MyApplication.getInstance()
                                    .getSharedPreferences()
                                    .edit()
                                    .putString("bann", jsonObject.toString())
                                    .commit();

                            // Skips touching the view once the hosting activity is gone.
                            if (TextUtils.isEmpty(tag) && !Utils.isActivityDestroyed(getActivity())) {
                                parseBanners(jsonObject.toString());
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error, String tag) {
                    // Prefers the error's own message, then the HTTP status code, else "Unknown";
                    // e.g. a 404 with no message logs "Status error:404".
                    String message = "Unknown";
                    if (error.getMessage() != null) {
                        message = error.getMessage();
                    } else if (error.networkResponse != null) {
                        message = "Status error:" + error.networkResponse.statusCode;
                    }
                    Log.i(TAG, "get Top stories error:" + message);
                }
            }, cachedBanner);


            // The source id selects which catalog is fetched; the reply's data array holds groups,
            // each with its own data array of comics.
            networkOperator.getTopStories(TAG_REQUEST_FEATURE, String.valueOf(MyApplication.sourceId), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject, String tag) {
                    Log.i(TAG, "get top stories Ok" + jsonObject.toString());
                    // Stops when the fragment is detached or its activity is finishing, since
                    // building the adapter and opening screens need the activity.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    try {
                        JSONArray dataArr = jsonObject.getJSONArray("data");
                        ArrayList<ComicItem> comicItems = new ArrayList<>();
                        for (int i = 0; i < dataArr.length(); i++) {
                            GroupComicItem groupComicItem = new GroupComicItem();
                            // A fresh list per group, so each GroupComicItem owns its own items.
                            comicItems = new ArrayList<>();
                            JSONObject dataJson = dataArr.getJSONObject(i);
                            JSONArray dataChildrenArr = dataJson.getJSONArray("data");
                            for (int c = 0; c < dataChildrenArr.length(); c++) {
                                JSONObject dataChildJson = dataChildrenArr.getJSONObject(c);
                                ComicItem comicItem = new ComicItem();
                                comicItem.id = dataChildJson.getInt("id");
                                comicItem.comicTitle = dataChildJson.getString("title");
                                comicItem.cover = dataChildJson.getString("link_thumbnail");
                                comicItem.totalChap = dataChildJson.getInt("total_chap");
                                // When total_chap is 0, the count falls back to chap_lastest if
                                // present, else chap_latest; if that lookup fails the error is
                                // logged and the count stays 0.
                                if (comicItem.totalChap == 0) {
                                    try {
                                        if (dataChildJson.has("chap_lastest")) {
                                            comicItem.totalChap = dataChildJson.getInt("chap_lastest");
                                        } else {
                                            comicItem.totalChap = dataChildJson.getInt("chap_latest");
                                        }
                                    } catch (Exception e) {
                                        Log.d(TAG, e.getMessage());
                                    }
                                }
                                JSONArray authorsArr = dataChildJson.getJSONArray("authors");
                                String authors = "";
                                // Joins author names with a comma and space, adding none after the
                                // last; e.g. names A and B give "A, B", and an empty array gives
                                // "".
                                for (int j = 0; j < authorsArr.length(); j++) {
                                    JSONObject authorJson = authorsArr.getJSONObject(j);
                                    authors += authorJson.getString("name");
                                    if (j < authorsArr.length() - 1) {
                                        authors += ", ";
                                    }
                                }
                                comicItem.authors = authors;
                                comicItems.add(comicItem);

                            }
                            // The group title is read after its items; a missing title throws and
                            // drops the whole reply.
                            groupComicItem.title = dataJson.getString("title");
                            groupComicItem.comicItems = comicItems;
                            // Appended after any banner group already at index 0.
                            groupComicItems.add(groupComicItem);

                        }

                        Log.i(TAG, "Got group size:" + groupComicItems.size());

                        // The adapter is built only after every group has parsed. One malformed
                        // field throws JSONException, so no adapter is set; the catch below still
                        // hides the progress bar.
                        homeTopAdapter = new HomeGroupsAdapter(groupComicItems, getActivity(), new HomeGroupItemAdapter.OnItemClick() {
                            @Override
                            public void onClick(ComicItem comicItem) {
                                // The whole item travels under "item", with its title and url also
                                // set as separate extras.
                                Intent openMain = new Intent(getActivity(), DetailsActivity.class);
                                openMain.putExtra("title", comicItem.comicTitle);
                                openMain.putExtra("url", comicItem.url);
                                openMain.putExtra("item", comicItem);
                                startActivity(openMain);
                            }

                            @Override
                            public void onClickFavorite(ComicItem comicItem) {
                                // Toggles by id against the app-wide favorite set, keeping it and
                                // the database for the current source in step.
                                if (MyApplication.favoriteId.contains(comicItem.id)) {
                                    MyApplication.favoriteId.remove(comicItem.id);
                                    databaseHelper.removeFavorite(MyApplication.sourceId, comicItem.id);
                                    // Removal also pushes the updated favorite list through
                                    // syncFavorite.
                                    syncFavorite();
                                } else {
                                    MyApplication.favoriteId.add(comicItem.id);
                                    databaseHelper.insertFavorite(MyApplication.sourceId, comicItem);
                                }
                            }
                        });
                        // Layout manager and adapter are attached together here, so the list stays
                        // empty until the first successful parse.
                        progressBar.setVisibility(View.GONE);
                        hometopFeatureRecyclerView.setLayoutManager(layoutManager);
                        hometopFeatureRecyclerView.setHasFixedSize(true);
                        // Lets the banner slider inside the adapter report taps back to this
                        // fragment.
                        homeTopAdapter.setOnSliderClickListener(HomeTopFeatureFragment.this);
                        hometopFeatureRecyclerView.setAdapter(homeTopAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error, String tag) {
                    String message = "Unknown";
                    if (error.getMessage() != null) {
                        message = error.getMessage();
                    } else if (error.networkResponse != null) {
                        message = "Status error:" + error.networkResponse.statusCode;
                    }
                    Log.i(TAG, "get Top stories error:" + message);
                }
            }, "");
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        Log.i(TAG, "onSliderClicked:");
        // The slider view's bundle carries the Banner under "banner"; a missing one leaves the tap
        // ignored.
        Banner banner = (Banner) slider.getBundle().getSerializable("banner");
        if (banner != null) {
            // An "open_detail" banner opens the stored comic; any other type follows its outbound
            // link.
            if (banner.getType().equals("open_detail")) {
                ComicItem comicItem = new ComicItem();
                comicItem.id = banner.getStoryId();
                // Fills the comic's details from the local database by story id, since the banner
                // carries only the id.
                comicItem = databaseHelper.getComicsInfo(MyApplication.sourceId, comicItem);
                Intent detail = new Intent(getActivity(), DetailsActivity.class);
                detail.putExtra("item", comicItem);
                startActivity(detail);
            } else {
                String link = banner.getLinkOut();
                if (!TextUtils.isEmpty(link)) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(link));
                    // startActivity throws when no installed app handles the link, so the failure
                    // is caught and only logged.
                    try {
                        startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Expects {status, data:{list:[...]}}; any missing field or bad JSON throws and is caught
     * before the group is inserted, leaving the groups unchanged.
     */
    private void parseBanners(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            boolean status = jsonObject.getBoolean("status");
            if (status) {
                JSONObject dataJson = jsonObject.getJSONObject("data");
                JSONArray listJson = dataJson.getJSONArray("list");
                ArrayList<Banner> banners = new ArrayList<>();
                for (int i = 0; i < listJson.length(); i++) {
                    JSONObject jsonItem = listJson.getJSONObject(i);
                    String id = jsonItem.getString("id");
                    int storyId = jsonItem.getInt("id_manga");
                    String image = jsonItem.getString("link_image");
                    String linkOut = jsonItem.getString("link_out");
                    String type = jsonItem.getString("type");
                    Banner banner = new Banner(id, storyId, image, linkOut, type);
                    // Titles come from the local database by story id, so databaseHelper must be
                    // set before this runs.
                    banner.setTitle(databaseHelper.getStoryTitle(storyId));
                    banners.add(banner);
                }

                // the adapter only exists once the groups have been loaded
                boolean needNotify = false;
                // The banner group is inserted at index 0, so banners always render first. The
                // adapter exists only after the groups arrive, so it is notified only once it has
                // been built; a reply that failed to parse leaves groups but no adapter. When
                // banners parse first (from the cache), the list holds just the banner group, and
                // the top-stories handler appends its groups after it before building the adapter.
                if (homeTopAdapter != null) {
                    needNotify = true;
                }
                GroupComicItem groupComicItem = new GroupComicItem();
                groupComicItem.type = HomeGroupsAdapter.TYPE_BANNER;
                groupComicItem.banners = banners;
                groupComicItems.add(0, groupComicItem);
                if (needNotify) {
                    homeTopAdapter.notifyDataSetChanged();
                }
            } else {
                Log.e(TAG, "Status false:" + data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the full favorite list of the current source, not just the change, so the server
     * receives the whole set each time.
     */
    private void syncFavorite() {
        // Nothing is sent when no user is returned.
        User user = MyApplication.syncUser();
        if (user != null) {
            ArrayList<ComicItem> favoriteList = databaseHelper.getFavorite(MyApplication.sourceId);
            JSONObject jsonObject = new JSONObject();
            try {
                // Payload shape: {user_id, access_token, data:{story_id:[ids]}}; e.g. favorites 5
                // and 9 give story_id [5,9]. The token comes from the "acctk" preference, empty if
                // unset.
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
                Log.i(TAG, dataJson.toString());
                // Reply and error are only logged; local favorites are already updated before this
                // call.
                networkOperator.pushFavorite("favoriteTag", jsonPushString, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject, String tag) {
                        Log.i(TAG, "Send favorite ok" + jsonObject.toString());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error, String tag) {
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
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        // Refreshes the adapter's nested data each time the fragment resumes; skipped until the
        // stories reply has built the adapter.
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
        // Only the top-stories request is cancelled by tag here; the banner request is left to
        // finish on its own.
        networkOperator.cancelRequestByTag(TAG_REQUEST_FEATURE);
        super.onDestroyView();
    }
}
