/*
 * Runs a started Android service that queues manga chapters per story, finds each chapter's page
 * image URLs in the database or over the network, and passes them to ImagesDownloader.
 * onStartCommand turns intents into queue changes (enqueue, pause, resume, remove, restart) and
 * then calls executeDownload. executeDownload takes chapters one by one from currentDownload or
 * the next queued story until more than three are in flight. A started chapter ends by completing
 * in processDownload's listener, by a failed page-list lookup in releaseChapter, or by being
 * handed back to processReserveDownload; all three can lower numbersOfDownload, and the first two
 * call executeDownload again. A backup of unfinished chapters lets onTaskRemoved schedule a
 * restart, and progress goes out as a local broadcast once a second while progressList is
 * non-empty.
 */
package dalrelia.manga.reader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import dalrelia.manga.reader.common.ImagesDownloader;
import dalrelia.manga.reader.common.StorageUtils;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.DownloadInfo;
import dalrelia.manga.reader.model.DownloadItem;
import dalrelia.manga.reader.model.EnqueueDownload;
import dalrelia.manga.reader.model.PageInfo;
import dalrelia.manga.reader.model.PushMessage;
import dalrelia.manga.reader.network.NetworkOperator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service for manage downloading
 */
public class ObserverManager extends Service {
    private static final String TAG = ObserverManager.class.getName();

    /**
     * Milliseconds between two progress broadcasts while delayDownloadProgressBroadcast keeps
     * posting itself again.
     */
    private static final int TIME_DELAY_DOWNLOAD_PROGRESS = 1000;

    /**
     * Request tag handed to NetworkOperator with every page-list request that loadChapterByAPI
     * sends.
     */
    private static final String TAG_REQUEST_IMAGES = "RQImages";
    public static String downloadingStoryId = null;

    /**
     * Story IDs the user removed. dl_action takes a story out again, and onComplete replaces the
     * set with an empty one when the last in-flight chapter completes. Being public and static,
     * the set belongs to the process, not to one service instance.
     */
    public static HashSet<Integer> removedStories = new HashSet<>();
    /**
     * Story IDs paused through dl_pause_action; dl_resume_action and dl_st_enqueue_action take
     * them out again.
     */
    public static HashSet<Integer> pausedStories = new HashSet<>();
    /**
     * Story IDs with chapters being started or downloaded. executeDownload adds a story when it
     * takes a chapter from it. The story leaves on pause, on remove, or when onComplete finds no
     * backup chapters left for it.
     */
    public static HashSet<Integer> downloadingList = new HashSet<>();

    /**
     * Stories waiting for download, keyed by story ID, each mapping chapter ID to chapter title.
     * executeDownload removes a story's entry when it makes that story currentDownload, so from
     * then on its remaining chapters live only there.
     */
    private HashMap<Integer, EnqueueDownload> enqueueDownloadList = new HashMap<>();

    /**
     * Story whose chapters executeDownload is taking one at a time; null when the next story must
     * be picked from enqueueDownloadList.
     */
    private EnqueueDownload currentDownload;
    private EnqueueDownload lastDownload;

    /**
     * Per story, the chapters not yet completed, both waiting and in flight, which onTaskRemoved
     * hands to a restarted service. Entries are usually clones of the queued objects, so chapters
     * taken from the queue stay here until onComplete removes each finished one.
     */
    private HashMap<Integer, EnqueueDownload> backupEnqueueDownloadList = new HashMap<>();

    /**
     * Set once a chapter starts and cleared when onComplete brings the slot count to zero. It
     * decides whether onTaskRemoved schedules a restart and whether a start without an action
     * reloads the queue.
     */
    private volatile boolean isDownloading = false;
    /**
     * Lets onProgressChange post delayDownloadProgressBroadcast once instead of once per progress
     * event. The runnable clears it when progressList is empty, and pause and remove clear it
     * after cancelling the loop.
     */
    private volatile boolean startBroadcasting = false;
    /**
     * Number of chapters started and not yet completed, failed or handed back. executeDownload
     * stops starting new ones once it passes 3.
     */
    private int numbersOfDownload = 0;

    /**
     * Latest progress per chapter ID. processDownload adds a chapter with percent -1,
     * onProgressChange updates it, and onComplete removes it after sending 100.
     */
    private HashMap<Integer, DownloadInfo> progressList = new HashMap<>();

    private NetworkOperator networkOperator;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * service; it runs the progress loop and the deferred offline release in loadChapterByAPI.
     */
    private Handler handler = new Handler();
    /**
     * Broadcasts the whole progressList as dl_chap_progress and posts itself again after
     * TIME_DELAY_DOWNLOAD_PROGRESS. It stops the first time it finds the list empty, which happens
     * once onComplete has removed the last chapter.
     */
    private Runnable delayDownloadProgressBroadcast = new Runnable() {
        @Override
        public void run() {
            if (progressList.size() == 0) {
                startBroadcasting = false;
            } else {
                Intent progressIntent = new Intent("dl_chap_progress");
                progressIntent.putExtra("info", progressList);
                LocalBroadcastManager.getInstance(ObserverManager.this).sendBroadcast(progressIntent);
                Log.d(TAG, "BroadcastPR");
                handler.postDelayed(this, TIME_DELAY_DOWNLOAD_PROGRESS);
            }
        }
    };

    /**
     * One listener object serves every chapter's page-list request, so the chapter's context comes
     * back inside the request tag. A JSON error or a false status frees the chapter through
     * releaseChapter.
     */
    private Response.Listener<JSONObject> getChapterImagesSuccess = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response, String requestCode) {
            Log.i(TAG, "onResponse:" + requestCode);
            // The -1 limit keeps trailing empty fields, so an empty chapter title still yields six
            // parts. For example, "12@345@My%20Story@img@40@" gives storyId 12, chapterId 345,
            // story name "My Story", totalChapter 40 and an empty title.
            String[] combined = requestCode.split("@", -1);
            boolean success = true;
            int chapterId = Integer.parseInt(combined[1]);
            int storyId = Integer.parseInt(combined[0]);
            String storyName = Uri.decode(combined[2]);
            String storyImage = Uri.decode(combined[3]);
            int totalChapter = Integer.parseInt(combined[4]);
            String chapterTitle = Uri.decode(combined[5]);
            try {
                // A response without a status field counts as a success.
                if (response.has("status")) {
                    success = response.getBoolean("status");
                }
                JSONArray jsonArray;
                if (success) {
                    // getJSONObject and getJSONArray throw JSONException when data or list is
                    // missing, and the catch below then releases the chapter.
                    jsonArray = response.getJSONObject("data").getJSONArray("list");
                    ArrayList<PageInfo> pages = new ArrayList<>();
                    ArrayList<String> urls = new ArrayList<>();

                    String listFileName = "";
                    // Each page's trimmed URL goes into the PageInfo list saved to the database
                    // and into the plain URL list given to the downloader. Its file name is
                    // appended with a trailing comma.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonItem = jsonArray.getJSONObject(i);
                        PageInfo page = new PageInfo();
                        page.url = jsonItem.getString("url_image");
                        page.url = page.url.trim();
                        listFileName += StorageUtils.getFileNameFromURL(page.url) + ",";
                        pages.add(page);
                        urls.add(page.url);
                    }
                    // Drops the last comma, so pages a.jpg and b.jpg give "a.jpg,b.jpg". The same
                    // text is stored in shared preferences under the info file path and written to
                    // that file. With an empty page list nothing is written, but the chapter still
                    // goes on to processDownload with no URLs.
                    if (!TextUtils.isEmpty(listFileName)) {
                        listFileName = listFileName.substring(0, listFileName.length() - 1);
                        // The return value of this three-argument call is not used; only the
                        // two-argument path below is written to.
                        StorageUtils.getChapterFolderDownloadFileInfoPath(storyId, chapterId, true);
                        String filename = StorageUtils.getChapterFolderDownloadFileInfoPath(storyId, chapterId);

                        Log.i(TAG, "File path chapters" + filename);
                        MyApplication.getInstance().getSharedPreferences().edit().putString(filename, listFileName).commit();
                        Utils.writeToFile(listFileName, filename, false);
                    }
                    databaseHelper.syncChapterImages(storyId, chapterId, pages);
                    processDownload(chapterId, chapterTitle, storyId, storyName, storyImage, totalChapter, urls);
                } else {
                    // getString throws when message is absent. That case also reaches the catch,
                    // and releaseChapter still runs once.
                    Log.e(TAG, "Get data failed:" + response.getString("message"));
                    releaseChapter(storyId, chapterId);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                releaseChapter(storyId, chapterId);
            }

        }
    };

    /**
     * Failures are logged, and the chapter goes back to waiting and frees its slot.
     */
    private Response.ErrorListener getChapterImagesError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError, String tag) {
            // Takes the most specific text available: the error's message, else the HTTP status
            // code, else "Unknown".
            String errorMessage;
            if (volleyError.getMessage() != null) {
                errorMessage = volleyError.getMessage();
            } else if (volleyError.networkResponse != null) {
                errorMessage = "Status error:" + volleyError.networkResponse.statusCode;
            } else {
                errorMessage = "Unknown";
            }
            Log.i(TAG, "get Top stories error:" + errorMessage);
            // Only the first two tag fields, story ID and chapter ID, are needed to free the
            // chapter.
            String[] combined = tag.split("@", -1);
            releaseChapter(Integer.parseInt(combined[0]), Integer.parseInt(combined[1]));
        }
    };
    private DatabaseHelper databaseHelper;

    /**
     * Both helpers are fetched here so that every later onStartCommand and callback can use them.
     */
    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();

        networkOperator = NetworkOperator.getInstance().init(this, "");
        databaseHelper = DatabaseHelper.getInstance(this);
    }

    /**
     * Applies at most one queue command per intent, then opens any push notification target the
     * intent carries, and returns START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");

        // Android passes a null intent when it recreates a sticky service. In that case, or with
        // no action, an idle service with an empty queue rebuilds the queue from the database and
        // puts a clone of each entry into the backup.
        if (intent == null || intent.getAction() == null) {
            Log.i(TAG, "Get all enqueue download if needed");
            //Get all downloaded items which are put into queue, when nothing is queued or in flight.
            if (!isDownloading && enqueueDownloadList.isEmpty()) {
                enqueueDownloadList = databaseHelper.getEnqueueDownloaded();
                for (EnqueueDownload enqueueDownload : enqueueDownloadList.values()) {
                    backupEnqueueDownloadList.put(enqueueDownload.storyId, enqueueDownload.cloneObject());
                }
                executeDownload();
            }
        } else {
            // dl_action adds the chapters of one story from the dl_extra object, merging them with
            // any chapters of that story already queued or backed up.
            if (intent.getAction().equals("dl_action")) {
                Log.i(TAG, "Start download command");

                if (enqueueDownloadList == null) {
                    enqueueDownloadList = new HashMap<>();
                }

                if (backupEnqueueDownloadList == null) {
                    backupEnqueueDownloadList = new HashMap<>();
                }

                EnqueueDownload enqueueDownload = (EnqueueDownload) intent.getSerializableExtra("dl_extra");
                removedStories.remove(enqueueDownload.storyId);


                //If current list download does not have story ID, just enqueue it.
                if (!enqueueDownloadList.containsKey(enqueueDownload.storyId)) {
                    // The result of this call is not used on this path; the intent's own object is
                    // what gets queued.
                    databaseHelper.preDownloadChapters(enqueueDownload);

                    enqueueDownloadList.put(enqueueDownload.storyId, enqueueDownload);

                    if (!backupEnqueueDownloadList.containsKey(enqueueDownload.storyId)) {
                        backupEnqueueDownloadList.put(enqueueDownload.storyId, enqueueDownload.cloneObject());
                    } else {
                        enqueueDownload = databaseHelper.preDownloadChapters(enqueueDownload);
                        enqueueDownload.chapterIds.putAll(enqueueDownloadList.get(enqueueDownload.storyId).chapterIds);
                        // The backup still holds the chapters in flight; the new ones join them.
                        backupEnqueueDownloadList.get(enqueueDownload.storyId).chapterIds.putAll(enqueueDownload.chapterIds);
                    }
                } else {
                    //Mean already have in the download list. Just get current list for download and merge new list to current list.
                    enqueueDownload = databaseHelper.preDownloadChapters(enqueueDownload);
                    // Queued chapters overwrite the new object's titles for the same IDs, then the
                    // merged object replaces the queued one. For example, new {5:A, 6:B} and
                    // queued {6:B2, 7:C} become {5:A, 6:B2, 7:C}.
                    enqueueDownload.chapterIds.putAll(enqueueDownloadList.get(enqueueDownload.storyId).chapterIds);
                    enqueueDownloadList.put(enqueueDownload.storyId, enqueueDownload);
                    if (!backupEnqueueDownloadList.containsKey(enqueueDownload.storyId)) {
                        backupEnqueueDownloadList.put(enqueueDownload.storyId, enqueueDownload.cloneObject());
                    } else {
                        // putAll only adds or overwrites, so chapters already in the backup,
                        // including those in flight, stay there.
                        backupEnqueueDownloadList.get(enqueueDownload.storyId).chapterIds.putAll(enqueueDownload.chapterIds);
                    }
                }

                executeDownload();
            } else if (intent.getAction().equals("dl_pause_action")) {
                Log.i(TAG, "Pause download start command");

                // -1 stands for a missing storyId extra, and then nothing is changed.
                int storyId = intent.getIntExtra("storyId", -1);

                if (storyId != -1) {
                    //Process for already add to enqueue download list
                    if (enqueueDownloadList.containsKey(storyId)) {
                        EnqueueDownload enqueueDownload = enqueueDownloadList.get(storyId);
                        enqueueDownload.isPaused = true;
                        enqueueDownloadList.put(storyId, enqueueDownload);

                        //Backup also the pause story. If application destroyed we still keep the state which is pause, avoid required again.
                        backupEnqueueDownloadList.put(storyId, enqueueDownload);
                        Log.i(TAG, "Update download state is Pause for enqueue download");
                    } else {
                        Log.w(TAG, "Cannot find enqueue download to set pause status");
                    }
                    // Pausing only changes flags, sets and the broadcast loop; nothing here stops
                    // chapters already handed to ImagesDownloader.
                    pausedStories.add(storyId);
                    downloadingList.remove(storyId);

                    // Stops the progress broadcast loop; the next progress of any download starts
                    // it again.
                    handler.removeCallbacks(delayDownloadProgressBroadcast);
                    startBroadcasting = false;
                }

            } else if (intent.getAction().equals("dl_resume_action")) {
                Log.i(TAG, "Resume download start command");

                int storyId = intent.getIntExtra("storyId", -1);

                if (storyId != -1) {
                    //Remove from pause story.
                    pausedStories.remove(storyId);
                    // The story counts as downloading again before any of its chapters is started.
                    downloadingList.add(storyId);

                    if (enqueueDownloadList == null) {
                        enqueueDownloadList = new HashMap<>();
                    }

                    //Process for already add to enqueue download list
                    if (enqueueDownloadList.containsKey(storyId)) {
                        EnqueueDownload enqueueDownload = enqueueDownloadList.get(storyId);
                        enqueueDownload.isPaused = false;
                        enqueueDownloadList.put(storyId, enqueueDownload);

                        //Backup also the story. If application destroyed we still keep its state.
                        backupEnqueueDownloadList.put(storyId, enqueueDownload.cloneObject());
                        Log.i(TAG, "Update download state is Pause for enqueue download");

                    } else {
                        // A story missing from the queue is rebuilt from its chapters in the
                        // database, with name and image taken from the DownloadItem extra. Without
                        // that extra nothing is queued, but executeDownload still runs.
                        Log.i(TAG, "Cannot find enqueue download to set pause status. Process extra data");
                        //Process same what we do for enqueue download. (Into executeDownload function)
                        DownloadItem item = (DownloadItem) intent.getSerializableExtra("item");
                        if (item != null) {
                            EnqueueDownload enqueueDownload = new EnqueueDownload();
                            enqueueDownload.chapterIds = databaseHelper.getChaptersDownload(storyId);
                            enqueueDownload.storyName = item.storyName;
                            enqueueDownload.storyId = storyId;
                            enqueueDownload.storyImage = item.storyImage;
                            enqueueDownload.isPaused = false;
                            enqueueDownloadList.put(storyId, enqueueDownload);
                        } else {
                            Log.w(TAG, "Extra data is null");
                        }
                    }
                    executeDownload();
                }
            } else if (intent.getAction().equals("dl_remove_action")) {
                //When remove download button is pressed. This action will be fired.
                Log.i(TAG, "Remove download start command");
                // With -1, meaning no story was given, the broadcast loop is still stopped and
                // executeDownload still runs.
                int removeStoryId = intent.getIntExtra("remove_story_id", -1);
                Log.i(TAG, "RemoveStoryId:" + removeStoryId);
                if (removeStoryId != -1) {
                    removedStories.add(removeStoryId);

                    //When remove chapter, also remove from downloading list
                    downloadingList.remove(removeStoryId);

                    // Its chapters not started yet leave the queue, and those in flight stop
                    // without completing, so they no longer hold download slots.
                    synchronized (this) {
                        enqueueDownloadList.remove(removeStoryId);
                        if (currentDownload != null && currentDownload.storyId == removeStoryId) {
                            currentDownload = null;
                        }
                        // The counter goes back to zero for every story, not only the removed one.
                        // With four chapters in flight, executeDownload can then start up to four
                        // more at once.
                        numbersOfDownload = 0;
                    }
                }

                handler.removeCallbacks(delayDownloadProgressBroadcast);
                startBroadcasting = false;
                // Other queued stories go on in the freed slots.
                executeDownload();
            } else if (intent.getAction().equals("dl_restart_action")) {
                //When resume download
                enqueueDownloadList = (HashMap<Integer, EnqueueDownload>) intent.getExtras().getSerializable("dlinfo");
                if (enqueueDownloadList != null) {
                    Log.i(TAG, "RESTART download start action. size:" + enqueueDownloadList.entrySet().size() + ", iterator has next:" + enqueueDownloadList.entrySet().iterator().hasNext());
                    Log.i(TAG, "resume download");
                    // The backup holds clones, so chapters taken from the live queue stay in it.
                    backupEnqueueDownloadList = new HashMap<>();
                    for (EnqueueDownload enqueueDownload : enqueueDownloadList.values()) {
                        backupEnqueueDownloadList.put(enqueueDownload.storyId, enqueueDownload.cloneObject());
                    }
                    executeDownload();
                } else {
                    Log.i(TAG, "Data is not available for resume download");
                }
            } else if (intent.getAction().equals("dl_st_enqueue_action")) {
                // Handled the same way as dl_resume_action: unpause, rebuild the story from the
                // database if needed, and run executeDownload.
                Log.i(TAG, "Start downloading enqueue command");

                int storyId = intent.getIntExtra("storyId", -1);

                if (storyId != -1) {
                    //Remove from pause story.
                    pausedStories.remove(storyId);
                    downloadingList.add(storyId);
                    if (enqueueDownloadList == null) {
                        enqueueDownloadList = new HashMap<>();
                    }
                    //Process for already add to enqueue download list
                    if (enqueueDownloadList.containsKey(storyId)) {
                        EnqueueDownload enqueueDownload = enqueueDownloadList.get(storyId);
                        enqueueDownload.isPaused = false;
                        enqueueDownloadList.put(storyId, enqueueDownload);

                        //Backup also the story. If application destroyed we still keep its state.
                        backupEnqueueDownloadList.put(storyId, enqueueDownload.cloneObject());
                        Log.i(TAG, "Update download state is Pause for enqueue download");

                    } else {
                        Log.i(TAG, "Cannot find enqueue download to set pause status. Process extra data");
                        //Process same what we do for enqueue download. (Into executeDownload function)
                        DownloadItem item = (DownloadItem) intent.getSerializableExtra("item");
                        if (item != null) {
                            EnqueueDownload enqueueDownload = new EnqueueDownload();
                            enqueueDownload.chapterIds = databaseHelper.getChaptersDownload(storyId);
                            enqueueDownload.storyName = item.storyName;
                            enqueueDownload.storyId = storyId;
                            enqueueDownload.storyImage = item.storyImage;
                            enqueueDownload.isPaused = false;
                            enqueueDownloadList.put(storyId, enqueueDownload);
                        } else {
                            Log.w(TAG, "Extra data is null");
                        }
                    }

                    executeDownload();
                }
            }
        }

        // Runs for every intent with a notification extra, whatever its action, after the queue
        // command above.
        if (intent != null && intent.hasExtra("notification")) {
            PushMessage pushMessage = (PushMessage) intent.getSerializableExtra("notification");
            if (pushMessage != null) {
                // A web push opens its link in whatever activity handles ACTION_VIEW. Any
                // exception from startActivity, such as no handler, is caught and printed.
                if (pushMessage.getAction().equals("web")) {
                    String link = pushMessage.getLink();
                    if (!TextUtils.isEmpty(link)) {
                        Intent dlIntent = new Intent(Intent.ACTION_VIEW);
                        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
                        // context, which has no task of its own.
                        dlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        dlIntent.setData(Uri.parse(link));
                        try {

                            startActivity(dlIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        Log.e(TAG, "Cannot handle ads vs link NULL");
                    }
                } else if (pushMessage.getAction().equals("suggestion") || pushMessage.getAction().equals("update")) {
                    ComicItem comicItem = new ComicItem();
                    comicItem.id = pushMessage.getStoryId();
                    comicItem = databaseHelper.getComicsInfo(MyApplication.sourceId, comicItem);
                    Intent intent1 = new Intent(this, DetailsActivity.class);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent1.putExtra("item", comicItem);
                    startActivity(intent1);
                } else if (pushMessage.getAction().equals("update_app")) {
                    String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                    Intent videIntent = new Intent(Intent.ACTION_VIEW);
                    videIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        videIntent.setData(Uri.parse("market://details?id=" + appPackageName));
                        startActivity(videIntent);
                    } catch (ActivityNotFoundException anfe) {
                        videIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                        startActivity(videIntent);
                    }

                }

            }
        }

        // START_STICKY asks Android to recreate the service after it is killed and to deliver a
        // null intent, which the first branch above handles.
        return Service.START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        return null;
    }

    /**
     * Starts at most one chapter per call and then calls itself, so a single call fills every free
     * slot. Each recursion either counts a started chapter or drops an emptied story, which bounds
     * the depth by the free slots plus the queued stories. It shares the object lock with the
     * remove action and processReserveDownload.
     */
    private synchronized void executeDownload() {

        // The check comes before a chapter starts, so with the counter at 3 one more starts and
        // four run at once. Starting from zero, a story with six chapters gets four started and
        // keeps two in currentDownload.
        if (numbersOfDownload > 3) {
            Log.e(TAG, "Reach limit download");
        } else {
            if (currentDownload != null) {
                //If current list download has available download that.
                if (currentDownload.chapterIds.entrySet().size() > 0) {
                    Log.i(TAG, "update state from here 1");
                    downloadingList.add(currentDownload.storyId);
                    // Takes whichever chapter the map's iterator yields first, so chapter order
                    // follows the map. Removing the entry shrinks currentDownload.chapterIds
                    // itself.
                    Map.Entry<Integer, String> chapterInfo = currentDownload.chapterIds.entrySet().iterator().next();
                    currentDownload.chapterIds.entrySet().remove(chapterInfo);
                    int chapterId = chapterInfo.getKey();
                    String chapterTitle = chapterInfo.getValue();
                    Log.i(TAG, "getChapterTitle:" + chapterTitle);

                    //Update image state for this chapter in database to downloading.
                    databaseHelper.updateStateDownloadChapterLinkDownload(currentDownload.storyId, currentDownload.totalChap, chapterId, DatabaseHelper.STATUS_CHAPTER_DOWNLOADING);

                    //We will get the images url which already keep in the database. So no need to call API each time to get images url.
                    ArrayList<PageInfo> imagesUrl = databaseHelper.getChapterImages(currentDownload.storyId, chapterId);
                    // URLs stored earlier by syncChapterImages let the chapter skip the network,
                    // and the file-name list is written again just as getChapterImagesSuccess
                    // writes it.
                    if (imagesUrl.size() > 0) {
                        Log.i(TAG, "Got images db, no need to call further");
                        ArrayList<String> images = new ArrayList<>();
                        String listFileName = "";
                        for (int i = 0; i < imagesUrl.size(); i++) {
                            images.add(imagesUrl.get(i).url.trim());
                            listFileName += StorageUtils.getFileNameFromURL(imagesUrl.get(i).url.trim()) + ",";
                        }
                        if (!TextUtils.isEmpty(listFileName)) {
                            listFileName = listFileName.substring(0, listFileName.length() - 1);
                            StorageUtils.getChapterFolderDownloadFileInfoPath(currentDownload.storyId, chapterId, true);
                            String filename = StorageUtils.getChapterFolderDownloadFileInfoPath(currentDownload.storyId, chapterId);
                            Log.i(TAG, "File path chapters" + filename);
                            MyApplication.getInstance().getSharedPreferences().edit().putString(filename, listFileName).commit();
                            Utils.writeToFile(listFileName, filename, false);
                        }
                        processDownload(chapterId, chapterTitle, currentDownload.storyId, currentDownload.storyName, currentDownload.storyImage, currentDownload.totalChap, images);
                    } else {
                        Log.i(TAG, "No images in db, calling..");
                        loadChapterByAPI(chapterId, chapterTitle, currentDownload.storyId, currentDownload.storyName, currentDownload.storyImage, currentDownload.totalChap);
                    }
                    // The counter is incremented even when loadChapterByAPI sends nothing because
                    // the device is offline; the chapter then frees its slot once this run is over.
                    numbersOfDownload++;
                    isDownloading = true;
                    executeDownload();
                } else {
                    // An emptied story is dropped, and the same call chain tries the next queued
                    // story.
                    currentDownload = null;
                    executeDownload();
                }
            } else {

                //If current list download does not have available download, pick from enqueue download list if exist.
                if (enqueueDownloadList.entrySet().size() > 0) {
                    Iterator<Map.Entry<Integer, EnqueueDownload>> iterator = enqueueDownloadList.entrySet().iterator();
                    if (iterator.hasNext()) {
                        Log.i(TAG, "update status from here 2");
                        Map.Entry<Integer, EnqueueDownload> enqueueEntry = iterator.next();
                        currentDownload = enqueueEntry.getValue();
                        // Once removed here, the story has no queue entry, so a chapter of it
                        // handed back later makes processReserveDownload create a fresh one.
                        enqueueDownloadList.entrySet().remove(enqueueEntry);

                        //The current download list sometime pick no download item. So we need recheck and run download.
                        if (currentDownload.chapterIds.size() == 0 || currentDownload.chapterIds.entrySet().size() == 0) {
                            currentDownload = null;
                            executeDownload();
                        } else {
                            downloadingList.add(currentDownload.storyId);
                            Map.Entry<Integer, String> chapterInfo = currentDownload.chapterIds.entrySet().iterator().next();
                            currentDownload.chapterIds.entrySet().remove(chapterInfo);
                            int chapterId = chapterInfo.getKey();
                            String chapterTitle = chapterInfo.getValue();

                            Log.i(TAG, "chapter tile:" + chapterTitle);

                            //Update image state for this chapter in database to downloading.
                            databaseHelper.updateStateDownloadChapterLinkDownload(currentDownload.storyId, currentDownload.totalChap, chapterId, DatabaseHelper.STATUS_CHAPTER_DOWNLOADING);


                            //We will get the images url which already keep in the database. So no need to call API each time to get images url.
                            ArrayList<PageInfo> imagesUrl = databaseHelper.getChapterImages(currentDownload.storyId, chapterId);
                            if (imagesUrl.size() > 0) {
                                Log.i(TAG, "Got images db, no need to call further");
                                ArrayList<String> images = new ArrayList<>();
                                String listFileName = "";
                                for (int i = 0; i < imagesUrl.size(); i++) {
                                    images.add(imagesUrl.get(i).url);
                                    listFileName += StorageUtils.getFileNameFromURL(imagesUrl.get(i).url.trim()) + ",";
                                }

                                if (!TextUtils.isEmpty(listFileName)) {
                                    listFileName = listFileName.substring(0, listFileName.length() - 1);
                                    String filename = StorageUtils.getChapterFolderDownloadFileInfoPath(currentDownload.storyId, chapterId);
                                    Log.i(TAG, "File path chapters" + filename);
                                    MyApplication.getInstance().getSharedPreferences().edit().putString(filename, listFileName).commit();
                                    StorageUtils.getChapterFolderDownloadFileInfoPath(currentDownload.storyId, chapterId, true);
                                    Utils.writeToFile(listFileName, filename, false);
                                }


                                processDownload(chapterId, chapterTitle, currentDownload.storyId, currentDownload.storyName, currentDownload.storyImage, currentDownload.totalChap, images);
                            } else {
                                Log.i(TAG, "No images in db, calling..");
                                loadChapterByAPI(chapterId, chapterTitle, currentDownload.storyId, currentDownload.storyName, currentDownload.storyImage, currentDownload.totalChap);
                            }
                            numbersOfDownload++;
                            isDownloading = true;
                            executeDownload();
                        }
                    }
                } else {
                    Log.i(TAG, "enqueueDownloadList.entrySet().size() = 0!");
                }
            }
        }
    }

    /**
     * Nothing is requested when offline, and the chapter fails as a request would.
     */
    private void loadChapterByAPI(final int chapterId, final String chapterTitle, final int storyId, final String storyName, String storyImage, final int totalChapter) {
        if (Utils.isOnline(this)) {
            // The six fields joined with "@" must match the order parsed in
            // getChapterImagesSuccess; the texts are encoded so they hold no "@".
            networkOperator.getChapterImages(TAG_REQUEST_IMAGES, chapterId, getChapterImagesSuccess, getChapterImagesError, storyId + "@" + chapterId + "@" + Uri.encode(storyName) + "@" + Uri.encode(storyImage) + "@" + totalChapter + "@" + Uri.encode(chapterTitle));
        } else {
            // Posting defers the release until the running executeDownload chain has counted this
            // chapter and returned. The decrement then follows its increment, and the next chapter
            // is not started from inside this call.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    releaseChapter(storyId, chapterId);
                }
            });
        }
    }

    /**
     * A chapter whose page list did not come goes back to waiting and frees its slot for the next
     * one.
     */
    private synchronized void releaseChapter(int storyId, int chapterId) {
        // Total chapters is passed as 0. The chapter is not put back into the in-memory queue;
        // only its database state returns to waiting.
        databaseHelper.updateStateDownloadChapterLinkDownload(storyId, 0, chapterId, DatabaseHelper.STATUS_CHAPTER_ENQUEUE);
        numbersOfDownload--;
        executeDownload();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "onTaskRemoved. IsDownloading:" + isDownloading + ",BAKEnqueue:" + backupEnqueueDownloadList.size());
        //If when load service again we need download previous chapters and general current download.
        if (isDownloading) {
            Intent restartServiceTask = new Intent(getApplicationContext(), this.getClass());
            restartServiceTask.setPackage(getPackageName());
            restartServiceTask.setAction("dl_restart_action");
            restartServiceTask.putExtra("dlinfo", backupEnqueueDownloadList);
            // FLAG_ONE_SHOT lets the pending intent be used once; ELAPSED_REALTIME counts from
            // boot and does not wake a sleeping device.
            PendingIntent restartPendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceTask, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager myAlarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            myAlarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartPendingIntent);
        }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Process download.
     */
    private void processDownload(int chapterId, String chapterTitle, int storyId, String storyTitle, String storyImage, int totalChapter, ArrayList<String> urls) {
        // One listener per chapter: progress feeds the broadcast loop, completion frees the slot
        // and starts the next chapter, and a hand-back goes to processReserveDownload.
        ImagesDownloader imagesDownloader = new ImagesDownloader(new ImagesDownloader.OnImageLoaderListener() {
            @Override
            public void onError(DownloadInfo downloadInfo, ImagesDownloader.ImageError error) {

                Log.e(TAG, "onDownloadError:" + error.getErrorCode() + " for story:" + downloadInfo.storyId + " and chapterId:" + downloadInfo.chapterId);
            }

            @Override
            public void onProgressChange(DownloadInfo downloadInfo, int percent) {
                downloadInfo.percentDownloaded = percent;
                progressList.put(downloadInfo.chapterId, downloadInfo);

                // The flag keeps a single broadcast loop running, however many chapters report
                // progress.
                if (!startBroadcasting) {
                    startBroadcasting = true;
                    handler.post(delayDownloadProgressBroadcast);
                }
            }

            @Override
            public void onComplete(DownloadInfo downloadInfo, boolean result) {
                Log.e(TAG, "onDownloadCompelete:" + result + " for story:" + downloadInfo.storyId + " and chapterId:" + downloadInfo.chapterId);
                numbersOfDownload--;

                // Keeps the backup in step with completions. The finished chapter leaves it, and a
                // story with no chapters left is dropped from it and from downloadingList.
                if (backupEnqueueDownloadList.containsKey(downloadInfo.storyId)) {
                    EnqueueDownload backupEnqueue = backupEnqueueDownloadList.get(downloadInfo.storyId);
                    if (backupEnqueue.chapterIds.containsKey(downloadInfo.chapterId)) {
                        backupEnqueue.chapterIds.remove(downloadInfo.chapterId);
                    }
                    backupEnqueueDownloadList.remove(downloadInfo.storyId);

                    if (backupEnqueue.chapterIds.size() > 0) {
                        backupEnqueueDownloadList.put(downloadInfo.storyId, backupEnqueue);
                    } else {
                        Log.i(TAG, "Complete all chapters for download");
                        downloadingList.remove(downloadInfo.storyId);

                    }
                } else {
                    Log.i(TAG, "Backup Enqueue has no key for this completed story id. Strange!");
                }
                // With nothing in flight, the removed-story set is emptied and onTaskRemoved stops
                // scheduling restarts.
                if (numbersOfDownload == 0) {
                    Log.e(TAG, "Current total Number download = 0");
                    removedStories = new HashSet<>();
                    isDownloading = false;
                } else {
                    isDownloading = true;
                }

                // The chapter is stored as complete whatever result is, and the count returned by
                // the database goes out in the dl_chap_complete broadcast.
                int completeChapters;
                if (currentDownload == null) {
                    completeChapters = databaseHelper.updateStateDownloadChapterLinkDownload(downloadInfo.storyId, downloadInfo.totalChapter, downloadInfo.chapterId, DatabaseHelper.STATUS_CHAPTER_COMPLETE);
                } else {
                    completeChapters = databaseHelper.updateStateDownloadChapterLinkDownload(downloadInfo.storyId, downloadInfo.totalChapter, downloadInfo.chapterId, DatabaseHelper.STATUS_CHAPTER_COMPLETE);
                }
                Intent completeChap = new Intent("dl_chap_complete");

                downloadInfo.compledDownloadChapter = completeChapters;
                completeChap.putExtra("info", downloadInfo);
                LocalBroadcastManager.getInstance(ObserverManager.this).sendBroadcast(completeChap);

                // A last progress event of 100 goes out with a copy of the map. The chapter then
                // leaves progressList, so the loop stops once every chapter has finished.
                downloadInfo.percentDownloaded = 100;
                progressList.put(downloadInfo.chapterId, downloadInfo);
                Intent progressIntent = new Intent("dl_chap_progress");
                progressIntent.putExtra("info", new HashMap<>(progressList));
                progressIntent.putExtra("percent", 100);
                Log.i(TAG, "Percent 100 SENT for " + downloadInfo.chapterTitle);
                LocalBroadcastManager.getInstance(ObserverManager.this).sendBroadcast(progressIntent);

                progressList.remove(downloadInfo.chapterId);
                // Fills the freed slot with the next waiting chapter.
                executeDownload();

            }
        });
        String path = StorageUtils.getChapterFolderDownloadPath(storyId, chapterId);
        DownloadInfo downloadInfo = new DownloadInfo();
        downloadInfo.storyId = storyId;
        downloadInfo.chapterId = chapterId;
        downloadInfo.chapterTitle = chapterTitle;
        downloadInfo.storyName = storyTitle;
        downloadInfo.storyImage = storyImage;
        downloadInfo.totalChapter = totalChapter;

        // A chapter the downloader hands back returns to the queue through processReserveDownload.
        imagesDownloader.setOnRestoreCallbackDownloadListener(new ImagesDownloader.OnRestoreCallbackDownloadListener() {
            @Override
            public void onRestoreDownload(DownloadInfo downloadInfo) {
                processReserveDownload(downloadInfo);
            }
        });

        imagesDownloader.download(downloadInfo, path, urls);

        // The chapter enters progressList with percent -1 and is announced right after download
        // starts; the periodic loop starts only when onProgressChange first runs.
        Intent startDownloadIntent = new Intent("dl_chap_progress");
        downloadInfo.percentDownloaded = -1;
        progressList.put(chapterId, downloadInfo);
        startDownloadIntent.putExtra("info", progressList);

        LocalBroadcastManager.getInstance(this).sendBroadcast(startDownloadIntent);
    }

    /**
     * Queues a handed-back chapter without calling executeDownload, so it waits until the next
     * completion, release or start command runs the queue.
     */
    private synchronized void processReserveDownload(DownloadInfo downloadInfo) {
        Log.i(TAG, "processReserveDownload: story_id " + downloadInfo.storyId + ", chapter_id:" + downloadInfo.chapterId + ", chapter title:" + downloadInfo.chapterTitle);
        // Handed back the first time, the chapter has stopped without completing and frees its
        // slot.
        if (!enqueueDownloadList.containsKey(downloadInfo.storyId) || !enqueueDownloadList.get(downloadInfo.storyId).chapterIds.containsKey(downloadInfo.chapterId)) {
            numbersOfDownload--;
        }
        if (enqueueDownloadList.containsKey(downloadInfo.storyId)) {
            // put overwrites the title of an existing chapter ID, so the same chapter handed back
            // twice keeps a single entry.
            enqueueDownloadList.get(downloadInfo.storyId).chapterIds.put(downloadInfo.chapterId, downloadInfo.chapterTitle);
            Log.i(TAG, "processReserveDownload. Restore one chapter to Manager");
        } else {
            // The new entry leaves totalChap and isPaused unset, so both keep whatever
            // EnqueueDownload starts with.
            EnqueueDownload enqueueDownload = new EnqueueDownload();
            enqueueDownload.chapterIds = new HashMap<>();
            enqueueDownload.chapterIds.put(downloadInfo.chapterId, downloadInfo.chapterTitle);
            enqueueDownload.storyId = downloadInfo.storyId;
            enqueueDownload.storyName = downloadInfo.storyName;
            enqueueDownload.storyImage = downloadInfo.storyImage;
            enqueueDownloadList.put(downloadInfo.storyId, enqueueDownload);
            Log.i(TAG, "processReserveDownload. Create a new one then put to Manager");
        }
    }
}
