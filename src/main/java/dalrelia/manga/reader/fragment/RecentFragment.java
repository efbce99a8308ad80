/*
 * Shows the user's recently read comics in a grid and keeps that list in step between a local
 * cache and the server. On each resume, getRecents loads the cached list, fills missing chapter
 * info from the database and builds the adapter. For a logged-in user it also requests the server
 * list, which getRecentSuccess merges by comic id (newer read time wins), sorts newest first, caps
 * at 30 and caches. "Read now" resolves a chapter and page from stored read status, or fetches the
 * comic's details first, before opening the reader. A banner slot is filled by trying ad providers
 * in a stored priority order.
 */
package dalrelia.manga.reader.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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

import dalrelia.manga.reader.ComicActivity;
import dalrelia.manga.reader.DetailsActivity;
import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.adapter.LibraryItemAdapter;
import dalrelia.manga.reader.common.CacheUtils;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.listener.HomeScrollListener;
import dalrelia.manga.reader.listener.LoginStatusListener;
import dalrelia.manga.reader.listener.RecentMoreListener;
import dalrelia.manga.reader.model.ChapterInfo;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.ReadStatus;
import dalrelia.manga.reader.model.User;
import dalrelia.manga.reader.network.NetworkOperator;
import dalrelia.manga.reader.receiver.LoginStatusReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects an activity for most of its work: the cache, database, dialogs and intents all go
 * through getActivity(), and async callbacks check Utils.isActivityDestroyed before touching
 * views.
 */
public class RecentFragment extends Fragment {
    private static final String TAG_REQUEST_DETAIL = "RCT_Detail";
    private DatabaseHelper databaseHelper;
    private NetworkOperator networkOperator;
    private RecyclerView homeTopReadRecyclerView;
    private TextView noRecentIndicator;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    private SharedPreferences sharedPreferences;
    private AdView adView;
    private HomeScrollListener homeScrollListener;
    private LoginStatusListener loginStatusListener;
    private User user;
    private LoginStatusReceiver loginStatusReceiver;


    /**
     * Banner slot shared by every ad loader below; each loader clears or fills it and makes it
     * visible only once an ad has loaded.
     */
    private LinearLayout detailNativeAdsContainer;
    private com.google.android.gms.ads.AdView adViewAdmob;
    private MoPubView moPubView;
    private String TAG = RecentFragment.class.getName();
    /**
     * The list shown in the grid. It is replaced by the cache in getRecents and by the merged list
     * in getRecentSuccess. The remove action edits it in place, then caches it again and pushes
     * it.
     */
    private ArrayList<ComicItem> listRecent = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    /**
     * First visible grid position, saved whenever the scroll state changes and restored in
     * getRecents so the grid keeps its place across resumes.
     */
    private int firstItemViewPos = 0;
    private String TAG_GET_RECENT = "GRecent";
    private RecentMoreListener recentMoreListener;
    /**
     * A new adapter is built on each getRecents call; later callbacks use whichever instance the
     * field holds at that moment.
     */
    private LibraryItemAdapter recentAdapter;
    /**
     * Handles the server's recent list for the logged-in user. It merges the list with the cached
     * one, keeping the newer entry per comic id. The result is stored as the cache and as
     * listRecent, then shown.
     */
    private Response.Listener getRecentSuccess = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response, String s) {
            Log.i(TAG, "Get recent ok" + response.toString());
            // Returns early once the activity is gone, because getActivity() and the views are
            // needed below.
            if (Utils.isActivityDestroyed(getActivity())) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            try {
                // Defaults to true, so a reply without a "status" key counts as success.
                boolean status = true;
                if (response.has("status")) {
                    status = response.getBoolean("status");
                }
                if (status) {
                    if (response.has("data")) {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray list = data.getJSONArray("list");
                        // An empty server list leaves the grid and cache exactly as getRecents set
                        // them.
                        if (list.length() > 0) {
                            // Set to true by the first parsed entry, so with a non-empty list the
                            // cache and grid are always refreshed below.
                            boolean needCached = false;
                            ArrayList<ComicItem> cached = CacheUtils.getRecents(getActivity());
                            ArrayList<ComicItem> recentReceived = new ArrayList<>();

                            for (int i = 0; i < list.length(); i++) {
                                JSONObject recent = list.getJSONObject(i);
                                ComicItem item = new ComicItem();
                                // These five keys are required. If any is missing, getInt throws
                                // and the catch below drops the whole reply.
                                item.id = recent.getInt("story_id");
                                item.lastChapterPosition = recent.getInt("chapter_id");
                                item.lastPagePosition = recent.getInt("image_index");
                                item.lastRead = recent.getInt("last_time_read");

                                item.sourceId = recent.getInt("source_id");
                                if (recent.has("story_name")) {
                                    item.comicTitle = recent.getString("story_name");
                                } else {
                                    Log.i(TAG, "Has no story_name key");
                                    // With no title from the server, comic info is looked up in
                                    // the database under MyApplication.sourceId rather than this
                                    // entry's own source_id. The cover and chapter name below can
                                    // still override the returned item.
                                    item = databaseHelper.getComicsInfo(MyApplication.sourceId, item);
                                }
                                if (recent.has("story_image")) {
                                    item.cover = recent.getString("story_image");
                                }
                                if (recent.has("chapter_name")) {
                                    item.latestChapter = recent.getString("chapter_name");
                                }
                                recentReceived.add(item);
                                needCached = true;
                            }

                            ArrayList<ComicItem> removePossibleCache = new ArrayList<>();
                            ArrayList<ComicItem> removePossibleReceived = new ArrayList<>();

                            // keep only the newer entry of each comic found in both lists
                            for (int i = 0; i < recentReceived.size(); i++) {
                                for (int j = 0; j < cached.size(); j++) {
                                    // On equal lastRead the cached copy is dropped, so the server
                                    // entry wins ties. Example for id 7: cached at 100 and
                                    // received at 100 drops the cached one; cached at 100 and
                                    // received at 90 drops the received one. Only the first cached
                                    // match per received item is checked.
                                    if (cached.get(j).id == recentReceived.get(i).id) {
                                        if (cached.get(j).lastRead <= recentReceived.get(i).lastRead) {
                                            removePossibleCache.add(cached.get(j));
                                            Log.i(TAG,"Found duplicate item with story id:"
                                                    + cached.get(j).comicTitle
                                                    + " in cached list");
                                        } else {
                                            removePossibleReceived.add(recentReceived.get(i));
                                            Log.i(TAG,"Found duplicate item with story id:"
                                                    + cached.get(j).comicTitle
                                                    + " in received list"
                                            );
                                        }
                                        break;
                                    }
                                }
                            }

                            // Drops the losing copies, then appends the surviving cached entries
                            // after the server entries; the sort below sets the final order.
                            cached.removeAll(removePossibleCache);
                            recentReceived.removeAll(removePossibleReceived);
                            recentReceived.addAll(cached);

                            // The joined list cannot be empty here. Each received entry that was
                            // dropped has a cached match that stays, and the server list had at
                            // least one entry.
                            Log.i(TAG, "received = " + recentReceived.get(0).comicTitle);

                            // Newest first by lastRead. Collections.sort is stable, so entries
                            // with equal times keep their joined order, server entries before
                            // cached ones.
                            Collections.sort(recentReceived, new Comparator<ComicItem>() {
                                @Override
                                public int compare(ComicItem o1, ComicItem o2) {
                                    return (o1.lastRead > o2.lastRead) ? -1 : (o1.lastRead < o2.lastRead) ? 1 : 0;
                                }
                            });
                            // Caps the list at 30 by dropping from the end, which after the sort
                            // holds the oldest reads; syncRecent applies the same cap.
                            while (recentReceived.size() > 30) {
                                recentReceived.remove(recentReceived.size() - 1);
                            }

                            Log.i(TAG, "received = " + recentReceived.get(0).comicTitle);
                            Log.i(TAG, "need notify:" + needCached + ",size:" + cached.size());
                            // Caches the merged list and swaps it into the adapter; the merged
                            // list is not pushed back to the server here.
                            if (needCached) {
                                CacheUtils.cacheRecent(getActivity(), recentReceived);
                                listRecent = recentReceived;
                                recentAdapter.updateData(listRecent);
                                noRecentIndicator.setVisibility(View.GONE);
                            }
                        }
                    }

                } else {
                    // When the server reports failure, the cached list becomes listRecent and is
                    // pushed to the server through syncRecent. The adapter is not given the
                    // reloaded list in this branch.
                    listRecent = CacheUtils.getRecents(getActivity());
                    syncRecent(listRecent);
                }
            } catch (Exception e) {
                // Any exception, including a missing required key, ends handling here; the grid
                // keeps the list getRecents put in it.
                e.printStackTrace();
            }
        }
    };
    /**
     * Only logs the failure; the grid keeps showing the cached list. The message falls back to the
     * HTTP status code, then to "Unknown".
     */
    private Response.ErrorListener getRecentError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error, String s) {
            String errorMsg;
            if (error.getMessage() != null) {
                errorMsg = error.getMessage();
            } else {
                if (error.networkResponse != null) {
                    errorMsg = "Status error:" + error.networkResponse.statusCode;
                } else {
                    errorMsg = "Unknown";
                }
            }
            Log.i(TAG, "get favorite error:" + errorMsg);
        }
    };

    /**
     * Ad provider keys in priority order, split from a comma-separated preference read once when
     * the fragment instance is built. Example: "admob,appnext" gives ["admob", "appnext"]; with no
     * preference the list is just ["facebook"].
     */
    String[] ads = MyApplication.getInstance().getSharedPreferences()
            .getString("ads_priority_new", "facebook")
            .split(",");
    /**
     * Cursor into ads. loadBannerAds reads ads[index] and advances it, and nothing resets it, so
     * each key is tried at most once per fragment instance.
     */
    int index = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.recent_fragment_layout, null);
        sharedPreferences = getActivity().getSharedPreferences("Comic", Context.MODE_PRIVATE);
        if (databaseHelper == null) {
            databaseHelper = DatabaseHelper.getInstance(getActivity());
        }

        networkOperator = NetworkOperator.getInstance().init(getActivity(), "");
        user = CacheUtils.getUserLogin(getActivity());

        homeTopReadRecyclerView = parent.findViewById(R.id.recyclerView);
        // The column count comes from an integer resource, so it can vary with screen
        // configuration. The manager is attached to the RecyclerView only in getRecents.
        layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.library_column_size));
        noRecentIndicator = parent.findViewById(R.id.noRecentIndicator);
        progressBar = parent.findViewById(R.id.progressBar);
        detailNativeAdsContainer = parent.findViewById(R.id.detailNativeAdsContainer);
        // Shown while a comic's details load for "read now". Because it is cancelable, the user
        // can back out: getDetailComic only goes on to the reader if the dialog is still showing.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);

        // Reports vertical scroll direction to the host, if one was set: true when dy > 0 (toward
        // the end of the list), false when dy < 0. Moves with dy == 0 are not reported.
        homeTopReadRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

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

        loginStatusListener = new LoginStatusListener() {
            @Override
            public void onLoginStatusChange(User user) {

            }
        };

        // Starts the banner fallback chain at the current index; since index is never reset, a
        // recreated view continues from where the previous chain stopped.
        loadBannerAds();
        return parent;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * May be left unset or set to null, in which case scroll directions are simply not reported.
     */
    public void setHomeScrollListener(HomeScrollListener homeScrollListener) {
        this.homeScrollListener = homeScrollListener;
    }

    /**
     * Rebuilds the grid from the local cache and, when a user is logged in, requests the server
     * list that getRecentSuccess merges in. Runs from onResume, so it repeats on every return to
     * the fragment. The database and network helpers are created here too if onCreateView has not
     * set them.
     */
    private void getRecents() {
        if (databaseHelper == null) {
            databaseHelper = DatabaseHelper.getInstance(getActivity());
        }
        if (networkOperator == null) {
            networkOperator = NetworkOperator.getInstance().init(getActivity(), "");
        }
        user = CacheUtils.getUserLogin(getActivity());

        // Built once and reused by every adapter that later getRecents calls create.
        if (recentMoreListener == null) {
            recentMoreListener = new RecentMoreListener() {
                @Override
                public void onClickReadNow(ComicItem comic) {
                    processReadNowComic(comic);
                }

                @Override
                public void onClickRemove(ComicItem comic) {
                    // Finds the first entry with the same comic id. If one is found, it is
                    // removed, the shorter list is cached and pushed to the server, and the grid
                    // is redrawn. An id not in the list changes nothing.
                    int posDeleted = -1;
                    for (int i = 0; i < listRecent.size(); i++) {
                        if (listRecent.get(i).id == comic.id) {
                            posDeleted = i;
                            break;
                        }
                    }
                    if (posDeleted != -1) {
                        listRecent.remove(posDeleted);
                        CacheUtils.cacheRecent(getActivity(), listRecent);
                        syncRecent(listRecent);
                        recentAdapter.notifyDataSetChanged();
                    }
                }
            };
        }

        // Entries cached without a latestChapter get comic and chapter info from the database. The
        // filled list is cached again, so later loads skip entries the database has filled.
        listRecent = CacheUtils.getRecents(getActivity());
        boolean needUpdate = false;
        for (int i = 0; i < listRecent.size(); i++) {
            ComicItem item = listRecent.get(i);
            if (TextUtils.isEmpty(item.latestChapter)) {
                //get lastest chapter
                listRecent.set(i, databaseHelper.getComicsInfo(MyApplication.sourceId, item));
                // Chains on the result of the first lookup, so the chapter query starts from the
                // comic info just loaded.
                listRecent.set(i, databaseHelper.getComicChapterInfo(listRecent.get(i)));
                needUpdate = true;
            }
        }
        if (needUpdate) {
            CacheUtils.cacheRecent(getActivity(), listRecent);
        }
        Log.i(TAG, "getRecent size:" + listRecent.size());

        // Without a logged-in user only the cached list is shown and no server request is made.
        if (user != null) {
            networkOperator.getRecent(TAG_GET_RECENT, user.userId, getRecentSuccess, getRecentError, "");
        }

        // Tapping a comic opens its details with title, url and the full item. The favorite action
        // toggles the comic in the in-memory id set and in the database for the current source,
        // then redraws the grid.
        recentAdapter = new LibraryItemAdapter(listRecent, getActivity(), new LibraryItemAdapter.OnItemClick() {
            @Override
            public void onClick(ComicItem item) {
                Intent moveToDetail = new Intent(getActivity(), DetailsActivity.class);
                moveToDetail.putExtra("title", item.comicTitle);
                moveToDetail.putExtra("url", item.url);
                moveToDetail.putExtra("item", item);
                startActivity(moveToDetail);
            }

            @Override
            public void onClickFavorite(ComicItem item) {
                if (MyApplication.favoriteId.contains(item.id)) {
                    MyApplication.favoriteId.remove(item.id);
                    databaseHelper.removeFavorite(MyApplication.sourceId, item.id);
                } else {
                    MyApplication.favoriteId.add(item.id);
                    databaseHelper.insertFavorite(MyApplication.sourceId, item);
                }
                recentAdapter.notifyDataSetChanged();
            }
        });
        recentAdapter.setRecentMoreListener(recentMoreListener);
        homeTopReadRecyclerView.setLayoutManager(layoutManager);
        homeTopReadRecyclerView.setHasFixedSize(false);
        // Saves the first visible position each time the scroll state changes; the position is
        // used by scrollToPosition below on the next rebuild.
        homeTopReadRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                firstItemViewPos = layoutManager.findFirstVisibleItemPosition();
            }
        });
        homeTopReadRecyclerView.setAdapter(recentAdapter);
        // Restores the position saved by the listener above, so the user's place survives the
        // adapter being rebuilt.
        homeTopReadRecyclerView.scrollToPosition(firstItemViewPos);
        if (listRecent.size() > 0) {
            noRecentIndicator.setVisibility(View.GONE);
        } else {
            noRecentIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Works out which chapter and page to open, then starts ComicActivity. If the stored read
     * status has chapters, the reader opens at once. Otherwise, when online, getDetailComic
     * fetches the details and calls this method again with the filled-in comic.
     */
    private void processReadNowComic(ComicItem selectedComic) {
        Intent goToComicActivity = new Intent(getActivity(), ComicActivity.class);
        int lastChapPos = selectedComic.lastChapterPosition;
        int lastChapPageIndex = selectedComic.lastPagePosition;

        Log.i(TAG, "lastChapterPosition:" + String.valueOf(selectedComic.lastChapterPosition) + "    " + selectedComic.lastPagePosition);

        if (MyApplication.getInstance().getLastReadComicsPosition().containsKey(selectedComic.id)) {
            // A chapter and page both equal to 0 count as no saved position; then the in-memory
            // last-read maps supply one if they hold this comic. Example: fields 0 and 0, position
            // map gives 12, so lastChapPos becomes 12 and the page comes from the per-comic map at
            // key 12.
            if (lastChapPos == 0 && lastChapPageIndex == 0) {
                lastChapPos = MyApplication.getInstance().getLastReadComicsPosition().get(selectedComic.id);
                lastChapPageIndex = MyApplication.getInstance().getLastReadComics().get(selectedComic.id).get(lastChapPos);
            }
        }
        Log.i(TAG, "lastChapterPosition:" + String.valueOf(lastChapPos) + "    " + lastChapPageIndex);

        ReadStatus readStatus = databaseHelper.getComicReadStatusDetails(MyApplication.sourceId, selectedComic.id);
        if (readStatus.chapters.size() != 0) {
            selectedComic.chapters = readStatus.chapters;

            // The chapter search below runs over comicItemDetail's chapters after reversal, so a
            // match gives an index in that reversed order. With no matching chapter id,
            // lastChapPos keeps its earlier value.
            ComicItem comicItemDetail = new ComicItem(selectedComic);
            Collections.reverse(comicItemDetail.chapters);

            for (int i = 0; i < readStatus.chapters.size(); i++) {
                Log.i(TAG, "lastChapterPosition:" + String.valueOf(comicItemDetail.chapters.get(i).chapterId) + "    " + selectedComic.lastChapterPosition);
                if (comicItemDetail.chapters.get(i).chapterId == selectedComic.lastChapterPosition) {
                    lastChapPos = i;
                    break;
                }
            }

            // Collects chapters whose chapterId is 0. If any exist, lastChapPos is reduced by
            // lastChapPos / 11, or by 5 once that quotient exceeds 5. Example: 30 gives 30 / 11 =
            // 2, so 28; 70 gives 70 / 11 = 6, more than 5, so 65.
            ArrayList<ChapterInfo> chapterProcessed = new ArrayList<>();

            for (ChapterInfo chapElement : selectedComic.chapters) {
                if (chapElement.chapterId == 0) {
                    chapterProcessed.add(chapElement);
                }
            }

            if (chapterProcessed.size() > 0) {
                if (lastChapPos / 11 <= 5) {
                    lastChapPos = lastChapPos - lastChapPos / 11;
                } else {
                    lastChapPos = lastChapPos - 5;
                }
            }

            goToComicActivity.putExtra("chapter_pos", lastChapPos);
            goToComicActivity.putExtra("current_index", lastChapPageIndex);
            goToComicActivity.putExtra("from_recent", true);
            Log.i(TAG, "lastChapterPosition:" + String.valueOf(lastChapPos));
            // An index at or past the end of the chapter list falls back to the first chapter; the
            // title extra always comes from the first chapter.
            goToComicActivity.putExtra("chapter", selectedComic.chapters.get(lastChapPos >= selectedComic.chapters.size() ? 0 : lastChapPos).chapterId);
            goToComicActivity.putExtra("title", selectedComic.chapters.get(0).chapterName);
            goToComicActivity.putExtra("book_info", comicItemDetail);
            startActivity(goToComicActivity);

        } else {
            // No stored chapters: they must be fetched, so offline the user only gets a toast.
            if (!Utils.isOnline(getActivity())) {
                Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT).show();
            } else {
                // The dialog is shown only if not already up, so the second pass made from
                // getDetailComic does not show it again.
                if (progressDialog != null) {
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }
                getDetailComic(selectedComic);
            }
        }
    }

    /**
     * Fetches the full story by id and fills comicItem from the reply. It then stores the comic
     * and its chapters through updateDetailStory and resumes processReadNowComic while the dialog
     * still shows.
     */
    private void getDetailComic(ComicItem comicItem) {
        networkOperator.getDetailStory(TAG_REQUEST_DETAIL, comicItem.id, 0L, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response, String s) {
                Log.i(TAG, "getDetailOk");
                if (Utils.isActivityDestroyed(getActivity())) {
                    return;
                }
                try {
                    // Unlike getRecentSuccess, "status" is required here; a missing key throws
                    // JSONException, which is only logged.
                    boolean status = response.getBoolean("status");
                    if (status) {
                        if (response.has("data")) {
                            Log.i("getDetailStory", response.toString());

                            JSONObject data = response.getJSONObject("data");
                            // Each detail key is required. A missing one stops parsing at that
                            // point, and fields already set on comicItem keep their new values.
                            comicItem.url = data.getString("origin_id");
                            comicItem.totalChap = data.getInt("total_chap");
                            comicItem.status = data.getString("status");
                            comicItem.authors = data.getString("authors");
                            comicItem.latestChapter = data.getString("chap_lastest");
                            comicItem.dateUpload = data.getString("updated_time");
                            comicItem.updateTime = Utils.convertPubDate(comicItem.dateUpload);
                            comicItem.comicTitle = data.getString("title");
                            comicItem.id = data.getInt("id");
                            comicItem.description = data.getString("description");

                            ArrayList<ChapterInfo> chapters = new ArrayList<>();
                            JSONArray chapterArray = data.getJSONArray("chapterLinks");
                            ArrayList<ChapterInfo> newChapter = new ArrayList<>();
                            for (int i = 0; i < chapterArray.length(); i++) {
                                ChapterInfo chapterInfo = new ChapterInfo();
                                JSONObject chapterObj = chapterArray.getJSONObject(i);

                                chapterInfo.chapterId = chapterObj.getInt("id");
                                chapterInfo.chapterName = chapterObj.getString("title");
                                chapterInfo.chapterLink = chapterObj.getString("link_chapter");
                                chapterInfo.date = chapterObj.getString("create_at");
                                // Stored with the chapter: the reader's chapter order comes from it.
                                chapterInfo.chapterNumber = chapterObj.getInt("chapter_number");

                                chapters.add(chapterInfo);

                                // Collects chapters whose id is not among comicItem's existing
                                // chapters. Example: existing ids {1, 2} and reply ids {1, 2, 3}
                                // give newChapter {3}.
                                if (comicItem.chapters != null) {
                                    boolean hasChapter = false;

                                    for (ChapterInfo chapter : comicItem.chapters) {
                                        if (chapter.chapterId == chapterInfo.chapterId) {
                                            hasChapter = true;
                                            break;
                                        }
                                    }

                                    if (!hasChapter) {
                                        newChapter.add(chapterInfo);
                                    }
                                }
                            }
                            // With nothing new (all chapters known, or no earlier chapter list),
                            // every fetched chapter is passed as new instead. Example: existing
                            // {1, 2} and reply {1, 2} pass both.
                            if ((newChapter.size() == 0) && chapterArray.length() > 0) {
                                newChapter = chapters;
                            }
                            comicItem.chapters = chapters;
                            databaseHelper.updateDetailStory(comicItem, newChapter);
                            // Going on only while the dialog still shows means a user who
                            // cancelled it is not taken to the reader. The dialog is dismissed
                            // after the call returns.
                            if (progressDialog.isShowing()) {
                                processReadNowComic(comicItem);
                                progressDialog.dismiss();
                            }
                        }
                    } else {
                        Log.i(TAG, response.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error, String s) {
                // Builds the same fallback message as the other error listeners: the error
                // message, else the HTTP status, else "Unknown".
                String errorMsg;
                if (error.getMessage() != null) {
                    errorMsg = error.getMessage();
                } else {
                    if (error.networkResponse != null) {
                        errorMsg = "Status error:" + error.networkResponse.statusCode;
                    } else {
                        errorMsg = "Unknown";
                    }
                }
                Log.i(TAG, "get Detail error:" + errorMsg);
                // As in the success path, nothing is touched once the activity is gone.
                if (Utils.isActivityDestroyed(getActivity())) {
                    return;
                }
                progressDialog.dismiss();
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
            }
        }, "");
    }

    @Override
    public void onResume() {
        // Rebuilds the list on every resume, so the grid reflects the cache as it stands each time
        // the fragment returns.
        super.onResume();
        getRecents();
    }

    @Override
    public void onDestroyView() {
        // Cancels any pending recent-list request under its tag, so getRecentSuccess does not run
        // after the view is gone.
        networkOperator.cancelRequestByTag(TAG_GET_RECENT);
        super.onDestroyView();
    }

    /**
     * Tries the provider at ads[index] and advances index; the chosen loader's failure callback
     * calls back here for the next key. Keys it does not know just advance, and a "facebook" key
     * recurses at once to the next entry. Example with "admob,appnext": the first call loads
     * admob; on failure the next call loads appnext; a further failure ends the chain with no
     * banner.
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

    /**
     * Adds an admob banner to the slot, with its unit id from a preference, and starts loading it.
     * The slot is only made visible once an ad arrives. On failure it clears the slot and moves on
     * to the next provider, unless the activity is gone.
     */
    private void loadAdmobBannerAd() {
        adViewAdmob = new com.google.android.gms.ads.AdView(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        adViewAdmob.setLayoutParams(lp);
        adViewAdmob.setAdSize(AdSize.BANNER);
        adViewAdmob.setAdUnitId(MyApplication.getInstance().getSharedPreferences()
                .getString("admob_banner_ads", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"));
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
                if (Utils.isActivityDestroyed(getActivity())) {
                    return;
                }
                detailNativeAdsContainer.removeAllViews();
                loadBannerAds();
                super.onAdFailedToLoad(errorCode);
            }
        });
        detailNativeAdsContainer.addView(adViewAdmob);
        AdRequest adRequest = new AdRequest.Builder().build();
        adViewAdmob.loadAd(adRequest);
    }

    /**
     * Loads a 320x50 adincube banner. Unlike the admob path, the view joins the slot only after it
     * has loaded, and both error callbacks move on to the next provider.
     */
    private void addAdInCubeAd() {
        // We remove all views before placing the Banner Ad View.
        detailNativeAdsContainer.removeAllViews();

        // Create the BannerView:
        final BannerView bannerView = AdinCube.Banner.createView(getActivity(), AdinCube.Banner.Size.BANNER_320x50);

        // Set an event listener to get notified when the ad is loaded:
        AdinCube.Banner.setEventListener(bannerView, new AdinCubeBannerEventListener() {

            @Override
            public void onAdLoaded(BannerView bannerView) {
                Log.e(TAG, "addAdInCubeAd = onAdLoaded");
                // The ad is loaded, add the view to the UI:
                detailNativeAdsContainer.addView(bannerView);
                bannerView.setVisibility(View.VISIBLE);
                detailNativeAdsContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadError(BannerView bannerView, String errorMessage) {
                Log.e(TAG, "addAdInCubeAd = onLoadError " + errorMessage);
                loadBannerAds();
            }

            @Override
            public void onAdShown(BannerView bannerView) {
                Log.e(TAG, "addAdInCubeAd = onAdShown");
            }

            @Override
            public void onError(BannerView bannerView, String errorMessage) {
                Log.e(TAG, "addAdInCubeAd = onError " + errorMessage);
                loadBannerAds();
            }

            @Override
            public void onAdClicked(BannerView bannerView) {
                Log.e(TAG, "addAdInCubeAd = onAdClicked");
            }
        });

        // Load the banner ad:
        AdinCube.Banner.load(bannerView);
    }

    /**
     * Requests a single appnext ad and fills a custom layout with its icon, title and rating; only
     * the first ad in the reply is used.
     */
    private void addAppnextAd() {
        View appnextAdLayout = getLayoutInflater().inflate(R.layout.layout_appnext_banner_ad, null, false);
        AppnextAPI bannerAppnextAPI = new AppnextAPI(getActivity(), MyApplication.getInstance().getSharedPreferences().getString("appnext_api_key", "APPNEXT_PLACEMENT_ID"));
        bannerAppnextAPI.setAdListener(new AppnextAPI.AppnextAdListener() {
            @Override
            public void onAdsLoaded(ArrayList<AppnextAd> apnextAds) {
                Log.e(TAG, "onAdsLoaded");
                final AppnextAd banner_ad = apnextAds.get(0);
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

                // Reports the impression, then replaces whatever the slot held with the filled
                // layout and shows it.
                bannerAppnextAPI.adImpression(banner_ad);
                detailNativeAdsContainer.removeAllViews();
                detailNativeAdsContainer.addView(appnextAdLayout);
                detailNativeAdsContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(String errorMessage) {
                Log.e(TAG, "onError = " + errorMessage);
                loadBannerAds();
            }
        });
        AppnextAdRequest adRequest = new AppnextAdRequest().setCount(1);
        bannerAppnextAPI.loadAds(adRequest);
    }

    /**
     * Adds a hidden facebook banner and shows it once loaded. On error it clears the slot without
     * moving to another provider.
     */
    private void loadFacebookBannerAd() {
        adView = new AdView(getActivity(),
                MyApplication.getInstance().getSharedPreferences().getString("facebook_banner_ads", "facebook_banner_ads"),
                com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        detailNativeAdsContainer.addView(adView);
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AbstractAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                super.onError(ad, adError);
                if (Utils.isActivityDestroyed(getActivity())) {
                    return;
                }
                Log.e(TAG, "OnFBBannerError" + adError.getErrorMessage());
                detailNativeAdsContainer.removeAllViews();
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
     * Pushes a recent list to the server for the user returned by MyApplication.syncUser(),
     * sending the access token from preferences. Does nothing but log when no user is returned.
     * Each entry is written with the same keys getRecentSuccess reads back.
     */
    private void syncRecent(ArrayList<ComicItem> recentList) {
        User user = MyApplication.syncUser();
        if (user != null) {
            Log.i(TAG, "Sync recent for logged in user");

            JSONObject body = new JSONObject();
            try {
                body.put("user_id", user.userId);
                body.put("access_token", MyApplication.getInstance().getSharedPreferences().getString("acctk", ""));
                JSONArray comicsList = new JSONArray();

                boolean needUpdateCached = false;
                int numberOfComics = recentList.size();
                // Trims the caller's own list in place to 30 entries by dropping from the end,
                // which holds the oldest reads when the list is sorted newest first. Example: 33
                // entries lose the last 3, and the trimmed list is cached again below.
                if (numberOfComics > 30) {
                    needUpdateCached = true;
                    do {
                        recentList.remove(recentList.size() - 1);
                    } while (recentList.size() > 30);
                }
                numberOfComics = recentList.size();

                for (int i = 0; i < numberOfComics; i++) {
                    JSONObject recentItem = new JSONObject();
                    recentItem.put("story_id", recentList.get(i).id);
                    recentItem.put("story_name", recentList.get(i).comicTitle);
                    recentItem.put("story_image", recentList.get(i).cover);
                    recentItem.put("chapter_name", recentList.get(i).latestChapter);
                    recentItem.put("chapter_id", recentList.get(i).lastChapterPosition);
                    recentItem.put("image_index", recentList.get(i).lastPagePosition);
                    // Sent as a string, while getRecentSuccess reads this key with getInt;
                    // org.json's getInt also accepts a numeric string.
                    recentItem.put("last_time_read", String.valueOf(recentList.get(i).lastRead));
                    recentItem.put("source_id", recentList.get(i).sourceId);
                    comicsList.put(recentItem);
                }
                body.put("data", comicsList);
                String jsonReq = body.toString();
                if (needUpdateCached) {
                    CacheUtils.cacheRecent(getActivity(), recentList);
                }
                // the request body carries the access token, so only the comics list is logged
                Log.i(TAG, comicsList.toString());
                // The push result is only logged; neither success nor failure changes the cache or
                // the grid.
                networkOperator.pushRecent("recentTag", jsonReq,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response, String s) {
                                Log.i(TAG, "Send recent ok" + response.toString());
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error, String s) {
                                // Same fallback message as the other error listeners: the error
                                // message, else the HTTP status, else "Unknown".
                                String errorMsg;
                                if (error.getMessage() != null) {
                                    errorMsg = error.getMessage();
                                } else {
                                    if (error.networkResponse != null) {
                                        errorMsg = "Status error:" + error.networkResponse.statusCode;
                                    } else {
                                        errorMsg = "Unknown";
                                    }
                                }
                                Log.i(TAG, "send recent error:" + errorMsg);
                            }
                        }, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "Not sync when no authen");
        }
    }
}
