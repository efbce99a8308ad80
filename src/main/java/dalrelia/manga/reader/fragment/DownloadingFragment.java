/*
 * Lists the stories returned by getDownloadStories(1, 2), which are stories with downloads in
 * progress, and shows a label instead when that list is empty. It follows the same lifecycle as
 * the downloaded tab: onCreateView registers a local receiver for "dl_chap_complete" and
 * "dl_remove_story", onResume reloads from the database and builds a new adapter, and
 * onDestroyView unregisters the receiver. Chapter-complete broadcasts count down a story's pending
 * chapters and drop the story when none are left. Story-complete and remove broadcasts also drop
 * it. The enqueue, pause and resume buttons each start the ObserverManager service with a
 * different action plus the story id and the item.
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

import dalrelia.manga.reader.DownloadingChaptersActivity;
import dalrelia.manga.reader.ObserverManager;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.adapter.DownloadingStoriesAdapter;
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

public class DownloadingFragment extends Fragment {
    private String TAG = DownloadingFragment.class.getName();
    private SharedPreferences sharedPreferences;
    private RecyclerView recyclerView;
    private DownloadingStoriesAdapter downloadingStoriesAdapter;
    private TextView noDownloadedComicLbl;
    /**
     * Replaced on each resume by the list that the new adapter wraps. The receiver callbacks
     * change this same list and then notify that adapter.
     */
    private ArrayList<DownloadItem> comicItemArrayList = new ArrayList<>();
    private RecyclerView.LayoutManager layoutManager;
    private NetworkOperator networkOperator;
    /**
     * May be null; the scroll callback checks it before forwarding the direction.
     */
    private HomeScrollListener homeScrollListener;
    private DatabaseHelper databaseHelper;
    private DownloadCompleteChapterListener downloadCompleteChapterListener;
    private DownloadChapterCompleteReceiver downloadChapterCompleteReceiver;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.downloading_fragment_layout, null);
        sharedPreferences = getActivity().getSharedPreferences("Comic", Context.MODE_PRIVATE);
        networkOperator = NetworkOperator.getInstance().init(getActivity(), "");
        databaseHelper = DatabaseHelper.getInstance(getActivity());
        recyclerView = (RecyclerView) view.findViewById(R.id.downloadingList);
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
                // A dy of zero is skipped. A positive dy reports true and a negative dy reports
                // false.
                if (homeScrollListener != null && dy != 0) {
                    homeScrollListener.onScrollToDirection(dy > 0);
                }
            }
        });
        // Updates a listed story when one of its chapters finishes, or adds an entry when no
        // listed story has that id.
        downloadCompleteChapterListener = new DownloadCompleteChapterListener() {
            @Override
            public void onCompleteChapter(DownloadInfo downloadInfo) {
                boolean exist = false;
                int idx = 0;
                // Each matching branch removes an entry or changes a count and then breaks at
                // once. That break is what stops the for-each from continuing over a list it has
                // just changed.
                for (DownloadItem item : comicItemArrayList) {
                    if (item.storyId == downloadInfo.storyId) {
                        // A story that already has all its chapters is dropped. Otherwise
                        // downloadingChapters is counted down by one, and the entry is dropped
                        // when the count was 1. For example, 10 of 10 downloaded is removed; 3
                        // pending becomes 2; 1 pending is removed. downloadedChapters itself is
                        // not updated from the broadcast here.
                        if (comicItemArrayList.get(idx).downloadedChapters != comicItemArrayList.get(idx).totalChapters) {
                            if (comicItemArrayList.get(idx).downloadingChapters != 1) {
                                comicItemArrayList.get(idx).downloadingChapters = comicItemArrayList.get(idx).downloadingChapters - 1;
                            } else {
                                comicItemArrayList.remove(item);
                            }
                        } else {
                            comicItemArrayList.remove(item);
                        }
                        downloadingStoriesAdapter.notifyDataSetChanged();
                        exist = true;
                        break;
                    }
                    // Counts the entries checked so far, so get(idx) above refers to the same
                    // entry as item.
                    idx++;
                }
                // A story that is not yet listed is added with 0 downloaded chapters. Its name,
                // image and total chapter count come from the broadcast.
                if (!exist) {
                    DownloadItem downloadItem = new DownloadItem();
                    downloadItem.storyId = downloadInfo.storyId;
                    downloadItem.downloadedChapters = 0;
                    downloadItem.storyName = downloadInfo.storyName;
                    downloadItem.storyImage = downloadInfo.storyImage;
                    downloadItem.totalChapters = downloadInfo.totalChapter;
                    comicItemArrayList.add(downloadItem);
                    downloadingStoriesAdapter.notifyDataSetChanged();
                    // The list may have been resumed empty, with the label in its place.
                    noDownloadedComicLbl.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCompleteStory(DownloadInfo downloadInfo) {
                // Drops the first entry with the finished story's id. The break after remove ends
                // the loop before the iterator advances over the changed list.
                for (DownloadItem item : comicItemArrayList) {
                    if (item.storyId == downloadInfo.storyId) {
                        comicItemArrayList.remove(item);
                        downloadingStoriesAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        };
        // Finds the index first, then removes by position. A removeIndex of -1 means no entry
        // matched, and then nothing is changed or redrawn.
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
                    comicItemArrayList.remove(removeIndex);
                    downloadingStoriesAdapter.notifyDataSetChanged();
                }
            }
        });
        // Both actions share one receiver, which is registered for as long as the view exists.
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
        // Reloaded before super.onResume so that progress made while the fragment was hidden is
        // shown.
        getDownloadingComics();
        super.onResume();
    }

    public void setHomeScrollListener(HomeScrollListener homeScrollListener) {
        this.homeScrollListener = homeScrollListener;
    }

    /**
     * Returns early once the activity is destroyed. A missing "status" key counts as true, and
     * JSON errors are caught and printed.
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
            // The error text is the error message if there is one, otherwise "Status error:" with
            // the HTTP code, otherwise "Unknown".
            String str = "Unknown";
            if (error.getMessage() != null) {
                str = error.getMessage();
            } else if (error.networkResponse != null) {
                str = "Status error:" + error.networkResponse.statusCode;
            }
            Log.i(TAG, "get favorite error:" + str);
            // Logs in every case, but shows the toast only while the activity is alive.
            if (Utils.isActivityDestroyed(getActivity())) {
                return;
            }
            Toast.makeText(getActivity(), "Get favorite error " + str, Toast.LENGTH_LONG).show();
        }
    };

    private void getDownloadingComics() {
        // The arguments (1, 2) pick this tab's stories; the downloaded tab uses (2, 3).
        comicItemArrayList = databaseHelper.getDownloadStories(1, 2);
        Log.i(TAG, "getDownloadingComics size:" + comicItemArrayList.size());
        downloadingStoriesAdapter = new DownloadingStoriesAdapter(comicItemArrayList, getActivity(), new DownloadingStoriesAdapter.DownloadingMoreListener() {
            @Override
            public void onClickItem(DownloadItem comicItem) {
                // Builds a minimal ComicItem with only the id, title and cover, for
                // DownloadingChaptersActivity to receive as "item".
                ComicItem item = new ComicItem();
                item.id = comicItem.storyId;
                item.comicTitle = comicItem.storyName;
                item.cover = comicItem.storyImage;
                Intent intent = new Intent(getActivity(), DownloadingChaptersActivity.class);
                intent.putExtra("item", item);
                startActivity(intent);
            }

            @Override
            public void onClickStartDownloadingEnqueue(DownloadItem downloadItem) {
                Log.i(TAG, "onClickStartDownloadingEnqueue");
                // Enqueue, pause and resume all send the same intent shape to ObserverManager: the
                // story id under "storyId" and the whole item under "item". Only the action string
                // differs.
                Intent intent = new Intent(getActivity(), ObserverManager.class);
                intent.setAction("dl_st_enqueue_action");
                intent.putExtra("storyId", downloadItem.storyId);
                intent.putExtra("item", downloadItem);
                getActivity().startService(intent);
            }

            @Override
            public void onClickPauseDownload(DownloadItem downloadItem) {
                Log.i(TAG, "onClickPauseDownload");
                Intent intent = new Intent(getActivity(), ObserverManager.class);
                intent.setAction("dl_pause_action");
                intent.putExtra("storyId", downloadItem.storyId);
                intent.putExtra("item", downloadItem);
                getActivity().startService(intent);
            }

            @Override
            public void onClickResumeDownload(DownloadItem downloadItem) {
                Log.i(TAG, "onClickResumeDownload");
                Intent intent = new Intent(getActivity(), ObserverManager.class);
                intent.setAction("dl_resume_action");
                intent.putExtra("storyId", downloadItem.storyId);
                intent.putExtra("item", downloadItem);
                getActivity().startService(intent);
            }

            @Override
            public void onClickRemoveDownload(DownloadItem downloadItem) {
                Log.i(TAG, "onClickRemoveDownload");
                // Deletes the database row and asks the service to drop the story under
                // "remove_story_id". This tab does not call StorageUtils.deleteDownloadedStory,
                // which the downloaded tab does.
                databaseHelper.removeDownload(downloadItem);
                Intent intent = new Intent(getActivity(), ObserverManager.class);
                intent.setAction("dl_remove_action");
                intent.putExtra("remove_story_id", downloadItem.storyId);
                getActivity().startService(intent);

                // The list entry is not removed here. This broadcast carries the id under
                // "storyId" to receivers registered for "dl_remove_story", including this
                // fragment's own receiver.
                Intent removeIntent = new Intent("dl_remove_story");
                removeIntent.putExtra("storyId", downloadItem.storyId);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(removeIntent);
            }
        });
        // The layout manager is reused; only the adapter and the list it wraps are new on each
        // reload.
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(downloadingStoriesAdapter);
        // Shows either the label or the list, depending on whether the reloaded list has any
        // stories.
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
            // Any exception from unregistering is printed and swallowed, so super.onDestroyView
            // always runs.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadChapterCompleteReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }
}
