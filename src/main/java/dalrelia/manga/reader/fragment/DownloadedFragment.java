/*
 * Shows the stories returned by the database query getDownloadStories(2, 3) in a vertical list,
 * and shows a "no downloads" label instead when that list is empty. onCreateView builds the views
 * and registers a local broadcast receiver for "dl_chap_complete" and "dl_remove_story". The
 * receiver's callbacks change the in-memory list in place and refresh the adapter, and
 * onDestroyView unregisters the receiver. onResume reloads the list from the database and builds a
 * new adapter over it each time. Vertical scrolling is passed as a direction flag to a
 * HomeScrollListener, if one has been set.
 */
package dalrelia.manga.reader.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import dalrelia.manga.reader.DetailsActivity;
import dalrelia.manga.reader.ObserverManager;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.adapter.DownloadedStoriesAdapter;
import dalrelia.manga.reader.adapter.DownloadingStoriesAdapter;
import dalrelia.manga.reader.common.StorageUtils;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.listener.DownloadCompleteChapterListener;
import dalrelia.manga.reader.listener.HomeScrollListener;
import dalrelia.manga.reader.listener.RemoveDownloadStoryListener;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.DownloadInfo;
import dalrelia.manga.reader.model.DownloadItem;
import dalrelia.manga.reader.network.NetworkOperator;
import dalrelia.manga.reader.receiver.DownloadChapterCompleteReceiver;

import org.json.JSONObject;

public class DownloadedFragment extends Fragment {
    private String TAG = DownloadedFragment.class.getName();
    private SharedPreferences sharedPreferences;
    private RecyclerView recyclerView;
    private DownloadedStoriesAdapter downloadedStoriesAdapter;
    private TextView noDownloadedComicLbl;
    /**
     * Reassigned on every resume to the fresh database list that the new adapter is built over.
     * The receiver callbacks change this field's list and then notify the adapter, so the list and
     * the adapter must share the same instance.
     */
    private ArrayList<DownloadItem> comicItemArrayList = new ArrayList<>();
    private RecyclerView.LayoutManager layoutManager;
    private NetworkOperator networkOperator;
    /**
     * Stays null until setHomeScrollListener is called; the scroll callback checks for null before
     * using it.
     */
    private HomeScrollListener homeScrollListener;
    private DatabaseHelper databaseHelper;
    private DownloadChapterCompleteReceiver downloadChapterCompleteReceiver;
    private DownloadCompleteChapterListener downloadCompleteChapterListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.downloaded_fragment_layout, null);
        sharedPreferences = getActivity().getSharedPreferences("Comic", Context.MODE_PRIVATE);
        networkOperator = NetworkOperator.getInstance().init(getActivity(), "");
        databaseHelper = DatabaseHelper.getInstance(getActivity());
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getActivity());

        noDownloadedComicLbl = (TextView) view.findViewById(R.id.noDownloadIndicator);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A dy of zero is ignored. A positive dy reports true and a negative dy reports
                // false, so dy = 12 reports true and dy = -5 reports false.
                if (homeScrollListener != null && dy != 0) {
                    homeScrollListener.onScrollToDirection(dy > 0);
                }
            }
        });
        // Handles a finished chapter. It copies the completed-chapter count onto the matching
        // story's entry, or it adds an entry when no listed story has that id.
        downloadCompleteChapterListener = new DownloadCompleteChapterListener() {
            @Override
            public void onCompleteChapter(DownloadInfo downloadInfo) {
                Log.i(TAG, "onCompleteChap: total chaps:" + downloadInfo.totalChapter);
                int idx = 0;
                boolean exist = false;
                // idx is advanced once for each non-matching entry, so get(idx) below is the same
                // entry as item.
                for (DownloadItem item : comicItemArrayList) {
                    if (item.storyId != downloadInfo.storyId) {
                        idx++;
                        continue;
                    }
                    // Refreshes only when the count differs. For example, a listed count of 4 and
                    // a broadcast count of 5 sets the entry to 5 and redraws the list; a broadcast
                    // count of 4 changes nothing.
                    if (downloadInfo.compledDownloadChapter != comicItemArrayList.get(idx).downloadedChapters) {
                        comicItemArrayList.get(idx).downloadedChapters = downloadInfo.compledDownloadChapter;
                        downloadedStoriesAdapter.notifyDataSetChanged();
                    }
                    exist = true;
                    break;
                }
                // A story that is not yet listed starts at 1 downloaded chapter, not at the
                // broadcast's compledDownloadChapter value. Its total comes from the broadcast.
                if (!exist) {
                    DownloadItem downloadItem = new DownloadItem();
                    downloadItem.storyId = downloadInfo.storyId;
                    downloadItem.downloadedChapters = 1;
                    downloadItem.storyName = downloadInfo.storyName;
                    downloadItem.storyImage = downloadInfo.storyImage;
                    downloadItem.totalChapters = downloadInfo.totalChapter;
                    comicItemArrayList.add(downloadItem);
                    downloadedStoriesAdapter.notifyDataSetChanged();
                    // The list may have been resumed empty, with the label in its place.
                    noDownloadedComicLbl.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCompleteStory(DownloadInfo downloadInfo) {
                Log.i(TAG, "onDLCompleteStory");
            }
        };
        // Removes the first entry whose storyId matches. removeIndex stays at -1 when there is no
        // match, and then the list and the adapter are left unchanged.
        downloadChapterCompleteReceiver = new DownloadChapterCompleteReceiver(downloadCompleteChapterListener, new RemoveDownloadStoryListener() {
            @Override
            public void onRemoveStory(int storyId) {
                int removeIndex = -1;
                for (int i = 0; i < comicItemArrayList.size(); ++i) {
                    if (comicItemArrayList.get(i).storyId == storyId) {
                        removeIndex = i;
                        break;
                    }
                }
                if (removeIndex != -1) {
                    // removeIndex is an int, so ArrayList.remove(int) drops the entry at that
                    // position rather than searching for an equal object.
                    comicItemArrayList.remove(removeIndex);
                    downloadedStoriesAdapter.notifyDataSetChanged();
                }
            }
        });
        // One filter covers both actions. Registering here and unregistering in onDestroyView ties
        // the receiver to the lifetime of the view.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("dl_chap_complete");
        intentFilter.addAction("dl_remove_story");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadChapterCompleteReceiver, intentFilter);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        // Reloads before super.onResume, so changes made in the database while the fragment was
        // hidden appear each time it returns.
        getDownloadedComic();
        super.onResume();
    }

    public void setHomeScrollListener(HomeScrollListener homeScrollListener) {
        this.homeScrollListener = homeScrollListener;
    }

    /**
     * Returns at once if the activity is gone. status defaults to true when the response has no
     * "status" key. Any JSON exception is caught and printed, not thrown.
     */
    private Response.Listener getFavoriteSuccess = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response, String s) {
            Log.i(TAG, "GetFVOk" + response.toString());
            if (Utils.isActivityDestroyed(getActivity())) {
                return;
            }
            try {
                boolean status = true;
                if (response.has("status")) {
                    status = response.getBoolean("status");
                }
                if (status) {
                    response.has("data");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Response.ErrorListener getFavoriteError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error, String s) {
            // Chooses the error text in order: the error message, then the HTTP status, then
            // "Unknown". For example, a null message with a 404 response gives "Status error:404".
            String str = "Unknown";
            if (error.getMessage() != null) {
                str = error.getMessage();
            } else if (error.networkResponse != null) {
                str = "Status error:" + error.networkResponse.statusCode;
            }
            Log.i(TAG, "get favorite error:" + str);
            // The error is logged even when the activity is destroyed. The toast is shown only
            // while the activity is still alive.
            if (Utils.isActivityDestroyed(getActivity())) {
                return;
            }

            Toast.makeText(getActivity(), "Get favorite error " + str, Toast.LENGTH_LONG).show();
        }
    };

    private void getDownloadedComic() {
        // The arguments (2, 3) select which stored stories this tab lists; the downloading tab
        // passes (1, 2).
        comicItemArrayList = databaseHelper.getDownloadStories(2, 3);
        Log.i(TAG, "getDownloadedComic size:" + comicItemArrayList.size());
        downloadedStoriesAdapter = new DownloadedStoriesAdapter(comicItemArrayList, getActivity(), new DownloadingStoriesAdapter.DownloadingMoreListener() {
            @Override
            public void onClickItem(DownloadItem comicItem) {
                // Only the id, title and cover are copied into the ComicItem that DetailsActivity
                // receives as the "item" extra.
                ComicItem item = new ComicItem();
                item.id = comicItem.storyId;
                item.comicTitle = comicItem.storyName;
                item.cover = comicItem.storyImage;
                Intent intent = new Intent(getActivity(), DetailsActivity.class);
                intent.putExtra("item", item);
                startActivity(intent);
            }

            @Override
            public void onClickStartDownloadingEnqueue(DownloadItem downloadItem) {
                Log.i(TAG, "onClickStartDownloadingEnqueue");
            }

            @Override
            public void onClickPauseDownload(DownloadItem downloadItem) {
                Log.i(TAG, "onClickPauseDownload");
            }

            @Override
            public void onClickRemoveDownload(DownloadItem downloadItem) {
                // Removes the story in order: the database row, the stored files, the
                // ObserverManager service request, then the broadcast. This method does not change
                // comicItemArrayList itself. It relies on the "dl_remove_story" broadcast, an
                // action this fragment's receiver is registered for.
                Log.i(TAG, "onClickRemoveDownload");
                databaseHelper.removeDownload(downloadItem);
                StorageUtils.deleteDownloadedStory(downloadItem.storyId);
                Intent intent = new Intent(getActivity(), ObserverManager.class);
                intent.setAction("dl_remove_action");
                // The service reads the id from "remove_story_id", while the broadcast below uses
                // the key "storyId".
                intent.putExtra("remove_story_id", downloadItem.storyId);
                getActivity().startService(intent);


                Intent removeIntent = new Intent("dl_remove_story");
                removeIntent.putExtra("storyId", downloadItem.storyId);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(removeIntent);
            }

            @Override
            public void onClickResumeDownload(DownloadItem downloadItem) {
                Log.i(TAG, "onClickResumeDownload");
            }
        });
        // The same layout manager is attached again on each reload; only the adapter and its list
        // are new.
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(downloadedStoriesAdapter);
        // Shows the label or the list, never both, based on whether the freshly loaded list is
        // empty.
        if (comicItemArrayList.size() > 0) {
            noDownloadedComicLbl.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            noDownloadedComicLbl.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        try {
            // Exceptions from unregistering are caught and printed, so super.onDestroyView still
            // runs.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadChapterCompleteReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }
}
