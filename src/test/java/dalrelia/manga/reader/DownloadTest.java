package dalrelia.manga.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Callable;

import dalrelia.manga.reader.adapter.DownloadedStoriesAdapter;
import dalrelia.manga.reader.adapter.DownloadingStoriesAdapter;
import dalrelia.manga.reader.common.StorageUtils;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.model.ChapterInfo;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.DownloadInfo;
import dalrelia.manga.reader.model.DownloadItem;
import dalrelia.manga.reader.model.EnqueueDownload;

/** J18: ObserverManager downloads queued chapters; the download tabs, the offline reader. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private DatabaseHelper db;
    /**
     * One DownloadInfo per "dl_chap_complete" broadcast, in arrival order. Every other action the
     * receiver is registered for counts as progress.
     */
    private final ArrayList<DownloadInfo> completed = new ArrayList<>();
    private int progressBroadcasts;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("dl_chap_complete".equals(intent.getAction())) {
                completed.add((DownloadInfo) intent.getSerializableExtra("info"));
            } else {
                progressBroadcasts++;
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        TestApp.freshProcess();
        TestApp.startServer();
        // No state left in the service's shared sets by another test.
        db = DatabaseHelper.getInstance(MyApplication.getInstance());
        // These static sets outlive a single test, so they are cleared first.
        ObserverManager.pausedStories.clear();
        ObserverManager.removedStories.clear();
        ObserverManager.downloadingList.clear();
        IntentFilter filter = new IntentFilter("dl_chap_complete");
        filter.addAction("dl_chap_progress");
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(receiver);
        TestApp.stopServer();
    }

    /** A story of data.json with its chapters (ids storyId*10+n), stored the way DetailsActivity stores them. */
    private ComicItem story(int id, String title, int chapters) {
        ComicItem story = new ComicItem();
        story.id = id;
        story.comicTitle = title;
        story.cover = TestApp.server.baseUrl() + "/img/cover/" + id + ".png";
        for (int i = 1; i <= chapters; i++) {
            ChapterInfo chapter = new ChapterInfo();
            // Ids are storyId * 10 + n; for example, story 201 chapter 3 is 2013. They stay unique
            // only while a story has at most 9 chapters.
            chapter.chapterId = id * 10 + i;
            chapter.chapterName = "Chapter " + i;
            story.chapters.add(chapter);
        }
        db.updateDetailStory(story, story.chapters);
        // Removes files from earlier runs, so page checks see only this test's downloads.
        StorageUtils.deleteDownloadedStory(id);
        return story;
    }

    /** The intent ChaptersSelectionActivity sends for the given chapters (1-based). */
    private static Intent enqueue(ComicItem story, int... chapters) {
        EnqueueDownload enqueue = new EnqueueDownload();
        enqueue.storyId = story.id;
        enqueue.storyName = story.comicTitle;
        enqueue.storyImage = story.cover;
        // This is the story's full chapter count, not the number queued. Queuing 2 of 8 therefore
        // leaves the story complete but not in full.
        enqueue.totalChap = story.chapters.size();
        for (int n : chapters) {
            // Chapter numbers are 1-based, so 0 or a number past the story's chapters throws.
            enqueue.chapterIds.put(story.chapters.get(n - 1).chapterId, story.chapters.get(n - 1).chapterName);
        }
        return new Intent(MyApplication.getInstance(), ObserverManager.class).setAction("dl_action").putExtra("dl_extra", enqueue);
    }

    /** A pause or resume command as the Downloading tab sends it. */
    private static Intent command(String action, int storyId) {
        return new Intent(MyApplication.getInstance(), ObserverManager.class).setAction(action).putExtra("storyId", storyId);
    }

    private void waitForStatuses(final int storyId, final String statuses) throws Exception {
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return statuses.equals(chapterStatuses(storyId));
            }
        });
    }

    /**
     * Hands the next intent the app started for ObserverManager to the running service, as the
     * system does, without running the main looper (pending replies stay pending).
     */
    private static void deliverServiceIntent(ObserverManager service) {
        Intent intent = Shadows.shadowOf(MyApplication.getInstance()).getNextStartedService();
        assertEquals(ObserverManager.class.getName(), intent.getComponent().getClassName());
        // Calls the service directly instead of going through the looper, so replies already
        // pending are not delivered.
        service.onStartCommand(intent, 0, 9);
    }

    private int downloadStatus(int storyId) {
        // -1 means the story has no Download record, which the delete checks rely on.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT status FROM Download WHERE story_id = " + storyId, null);
        int status = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return status;
    }

    private String chapterStatuses(int storyId) {
        // One digit per chapter in chapter_link_id order, e.g. "2200". In these tests 0 is not
        // queued, 1 waiting, 2 in flight and 3 done.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT status FROM ChapterLinks WHERE story_id = " + storyId
                + " ORDER BY chapter_link_id", null);
        String statuses = "";
        while (c.moveToNext()) {
            statuses += c.getInt(0);
        }
        c.close();
        return statuses;
    }

    private static File page(int storyId, int chapterId, int page) {
        return new File(StorageUtils.getChapterFolderDownloadPath(storyId, chapterId) + "/" + page + ".png");
    }

    /** Waits until count chapters have completed, one completion at a time. */
    private void waitForCompleted(int count) throws Exception {
        // Waits for at least 1, then 2, up to count completions. A chapter completing twice is not
        // told apart here.
        for (int i = 1; i <= count; i++) {
            final int n = i;
            TestApp.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return completed.size() >= n;
                }
            });
        }
    }

    /** HomeActivity over a stored catalogue (as the app reaches it), still on its home area. */
    private static ActivityController<HomeActivity> home() throws Exception {
        return Robolectric.buildActivity(HomeActivity.class, TestApp.storeCatalogue(2, "Manga Shelf")).setup();
    }

    /** Opens the downloads area; the two tabs' pages are made and resumed at once. */
    private static void showDownloads(HomeActivity activity) {
        // The third tab of the area bar opens downloads, so this depends on that tab order.
        TabLayout areas = (TabLayout) activity.findViewById(R.id.homeAreaTabs);
        ((ViewGroup) areas.getChildAt(0)).getChildAt(2).performClick();
        layout(activity);
    }

    /** A layout pass now, without running the main looper (which would deliver pending replies). */
    private static void layout(HomeActivity activity) {
        View root = activity.getWindow().getDecorView();
        // A fixed 480x800 pass makes the RecyclerViews bind their rows after adapter changes.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** The list of the Downloaded (0) or Downloading (1) tab. */
    private static RecyclerView tab(HomeActivity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.downloadsPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The pages are searched by list id, since the pager's child order is not taken to
            // match the tab positions.
            View list = pager.getChildAt(i).findViewById(position == 0 ? R.id.recyclerView : R.id.downloadingList);
            if (list != null) {
                return (RecyclerView) list;
            }
        }
        throw new AssertionError("no tab " + position);
    }

    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.comicTitle);
            if (title.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // Null when no bound row shows the title; the removal checks assert this.
        return null;
    }

    private static String rowStatus(RecyclerView list, String title) {
        return ((TextView) row(list, title).findViewById(R.id.comicChapterStatus)).getText().toString();
    }

    /** Opens a row's popup menu and picks the item with the given title. */
    private static void menu(View row, String title) {
        row.findViewById(R.id.moreBtn).performClick();
        // Takes the latest popup, so it must run right after the click above.
        ListView items = TestApp.findList(Shadows.shadowOf(MyApplication.getInstance()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                items.performItemClick(null, i, 0);
                return;
            }
        }
        fail("no menu item " + title);
    }

    @Test
    public void aRowRecycledForAStoryWithoutCoverDropsTheEarlierCover() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<DownloadItem> items = new ArrayList<>();
        // The second item has no cover, so binding it must not leave the first one's image in
        // place.
        for (String image : new String[]{TestApp.server.baseUrl() + "/img/cover/202.png", null}) {
            DownloadItem item = new DownloadItem();
            item.storyImage = image;
            items.add(item);
        }
        for (RecyclerView.Adapter adapter : new RecyclerView.Adapter[]{
                new DownloadedStoriesAdapter(items, activity, null), new DownloadingStoriesAdapter(items, activity, null)}) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(activity), 0);
            adapter.bindViewHolder(holder, 0);
            ImageView cover = (ImageView) holder.itemView.findViewById(R.id.comicImage);
            // The first story's cover as Glide would show it once loaded.
            ColorDrawable shown = new ColorDrawable(Color.RED);
            cover.setImageDrawable(shown);
            adapter.bindViewHolder(holder, 1);
            // After rebinding to the coverless item, the drawable left by the earlier binding must
            // be gone.
            assertNotSame(shown, cover.getDrawable());
        }
    }

    @Test
    public void chosenChaptersDownloadIntoTheirFoldersListAsDownloadedReadOfflineAndRemove() throws Exception {
        ComicItem story = story(201, "Iron Blossom", 5);
        // Pages the stub server holds for chapters 1 to 5.
        int[] pages = {5, 6, 3, 4, 5};
        // J17 queues every chapter; the service runs the download on its threads.
        ChaptersSelectionActivity selection = ChaptersSelectionTest.open(story);
        selection.findViewById(R.id.selectAllChapters).performClick();
        selection.findViewById(R.id.downloadChaptersBtn).performClick();
        ObserverManager service = Robolectric.buildService(ObserverManager.class,
                Shadows.shadowOf(selection).getNextStartedService()).create().startCommand(0, 1).get();
        waitForCompleted(5);
        assertTrue(progressBroadcasts > 0);
        HashSet<Integer> chapterIds = new HashSet<>();
        for (DownloadInfo info : completed) {
            chapterIds.add(info.chapterId);
        }
        // Five distinct ids, so five completions are not one chapter reported twice.
        assertEquals(5, chapterIds.size());

        for (int c = 0; c < 5; c++) {
            int chapterId = 2011 + c;
            String index = "";
            for (int p = 1; p <= pages[c]; p++) {
                assertTrue(page(201, chapterId, p).length() > 0);
                // The expected index lists every page in order, e.g. 3 pages give
                // "1.png,2.png,3.png".
                index += (p > 1 ? "," : "") + p + ".png";
            }
            assertEquals(index, Utils.getContentFile(new File(StorageUtils.getChapterFolderDownloadFileInfoPath(201, chapterId))));
        }
        assertEquals(DatabaseHelper.STATUS_DOWNLOAD_COMPLETE_FULL, downloadStatus(201));

        // The Downloaded tab lists the story with its count; the Downloading tab has nothing.
        ActivityController<HomeActivity> home = home();
        showDownloads(home.get());
        RecyclerView downloaded = tab(home.get(), 0);
        assertEquals("5/5 chapters downloaded", rowStatus(downloaded, "Iron Blossom"));
        assertEquals(0, tab(home.get(), 1).getAdapter().getItemCount());

        // Chapter 2 reads from its files with no network and no server.
        TestApp.stopServer();
        // With no active network the app sees itself offline, so the reader must use the stored
        // files.
        Shadows.shadowOf((ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        Intent read = new Intent(MyApplication.getInstance(), ComicActivity.class).putExtra("book_info", story).putExtra("chapter_pos", 1);
        final ComicActivity reader = Robolectric.buildActivity(ComicActivity.class, read).setup().get();
        final ViewPager pager = (ViewPager) reader.findViewById(R.id.pager);
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View page = pager.getChildCount() > 0 ? pager.getChildAt(0).findViewById(R.id.photoView) : null;
                return page != null && ((ImageView) page).getDrawable() != null;
            }
        });
        // Its six pages, plus the ad slot the reader puts after every fifth.
        assertEquals(7, pager.getAdapter().getCount());

        // Removing the story from the Downloaded tab deletes its files and its record.
        menu(row(downloaded, "Iron Blossom"), "Delete");
        // The Delete item only starts an intent. It is handed over here, then the main looper runs
        // so replies reach the tab.
        deliverServiceIntent(service);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        layout(home.get());
        assertNull(row(downloaded, "Iron Blossom"));
        assertFalse(page(201, 2011, 1).exists());
        assertFalse(new File(StorageUtils.getChapterFolderDownloadFileInfoPath(201, 2015)).exists());
        assertEquals(-1, downloadStatus(201));
        // Every chapter goes back to 0, not only the Download record.
        assertEquals("00000", chapterStatuses(201));
    }

    @Test
    public void downloadingTabPausesAndResumesMidDownloadAndDeletesAWaitingStory() throws Exception {
        ComicItem lantern = story(202, "The Last Lantern", 4);
        ComicItem academy = story(203, "Skyward Academy", 3);
        ActivityController<HomeActivity> home = home();
        // Commands go straight to the service, as the system hands them over, with no reply
        // delivered in between: the four chapters of the first story are in flight (their page
        // lists asked for), the second story waits.
        ObserverManager service = Robolectric.buildService(ObserverManager.class).create().get();
        // Without replies delivered, the first story's four chapters take the in-flight places and
        // the second story waits. The later tests also show at most four chapters in flight.
        service.onStartCommand(enqueue(lantern, 1, 2, 3, 4), 0, 1);
        service.onStartCommand(enqueue(academy, 1, 2, 3), 0, 2);
        showDownloads(home.get());
        RecyclerView downloading = tab(home.get(), 1);
        assertEquals("Downloading 4 chapters", rowStatus(downloading, "The Last Lantern"));
        assertEquals("3 chapters waiting", rowStatus(downloading, "Skyward Academy"));

        // The waiting story is deleted: its record goes and none of it is ever fetched.
        menu(row(downloading, "Skyward Academy"), "Delete");
        deliverServiceIntent(service);
        layout(home.get());
        assertNull(row(downloading, "Skyward Academy"));

        // Paused before the pages come: each chapter stops after the page it is on.
        menu(row(downloading, "The Last Lantern"), "Pause");
        deliverServiceIntent(service);
        // Page 1 of each chapter arrives, but the checks below show page 2 never does.
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page(202, 2021, 1).exists() && page(202, 2022, 1).exists() && page(202, 2023, 1).exists()
                        && page(202, 2024, 1).exists();
            }
        });
        // Leaves time for a page 2 or a completion to show up if the pause did not hold.
        TestApp.settle(500);
        assertEquals(0, completed.size());
        assertFalse(page(202, 2021, 2).exists());
        // Paused chapters keep the in-flight status 2.
        assertEquals("2222", chapterStatuses(202));

        // Its row opens the per-chapter screen, which follows the resumed download live.
        row(downloading, "The Last Lantern").performClick();
        Intent chaptersIntent = Shadows.shadowOf(home.get()).getNextStartedActivity();
        assertEquals(DownloadingChaptersActivity.class.getName(), chaptersIntent.getComponent().getClassName());
        DownloadingChaptersActivity chapters = Robolectric.buildActivity(DownloadingChaptersActivity.class, chaptersIntent).setup().get();
        RecyclerView chapterRows = (RecyclerView) chapters.findViewById(R.id.downloadingChaptersList);
        assertEquals(4, chapterRows.getAdapter().getItemCount());

        // Resumed: every chapter completes, and the story leaves both lists.
        menu(row(downloading, "The Last Lantern"), "Resume");
        deliverServiceIntent(service);
        waitForCompleted(4);
        assertTrue(page(202, 2021, 6).length() > 0 && page(202, 2024, 5).length() > 0);
        assertEquals("3333", chapterStatuses(202));
        // The per-chapter screen empties as chapters complete, with no reload.
        assertEquals(0, chapterRows.getAdapter().getItemCount());
        layout(home.get());
        assertNull(row(downloading, "The Last Lantern"));

        // Waits so that anything of the deleted story fetched late would show up.
        TestApp.settle(500);
        assertEquals(4, completed.size());
        assertEquals(-1, downloadStatus(203));
        assertEquals("000", chapterStatuses(203));
        assertFalse(page(203, 2031, 1).exists());
    }

    @Test
    public void statusesFollowTheChaptersAndAStoryDeletedInFlightStopsAndFreesItsSlots() throws Exception {
        ComicItem bakery = story(204, "Midnight Bakery", 8);
        ComicItem academy = story(203, "Skyward Academy", 3);
        ObserverManager service = Robolectric.buildService(ObserverManager.class).create().get();

        // Two of eight chapters: in flight, then complete, which leaves the story complete but
        // not in full.
        service.onStartCommand(enqueue(bakery, 1, 2), 0, 1);
        // Queuing sets the story to downloading at once, before any page arrives.
        assertEquals(DatabaseHelper.STATUS_DOWNLOAD_DOWNLOADING, downloadStatus(204));
        assertEquals("22000000", chapterStatuses(204));
        waitForCompleted(2);
        assertEquals(DatabaseHelper.STATUS_DOWNLOAD_COMPLETE, downloadStatus(204));
        assertEquals("33000000", chapterStatuses(204));
        // Each completion broadcast carries the story's completed count (1 and 2, in either order).
        assertEquals(3, completed.get(0).compledDownloadChapter + completed.get(1).compledDownloadChapter);

        // A chapter counts as on the device while every page its index names is there.
        assertTrue(StorageUtils.isChapterAvailableLocallyBySharedPref(204, 2041));
        assertFalse(StorageUtils.isChapterAvailableLocallyBySharedPref(204, 2043));
        // Removing page 3 of chapter 2042 is enough for it to stop counting as on the device.
        assertTrue(page(204, 2042, 3).delete());
        assertFalse(StorageUtils.isChapterAvailableLocallyBySharedPref(204, 2042));

        // The other six: four go in flight, two wait; the story goes back to downloading.
        service.onStartCommand(enqueue(bakery, 3, 4, 5, 6, 7, 8), 0, 2);
        // New chapters queued for a complete story set it back to downloading.
        assertEquals(DatabaseHelper.STATUS_DOWNLOAD_DOWNLOADING, downloadStatus(204));
        String statuses = chapterStatuses(204);
        // The number of 2s is the length minus the length with every 2 removed.
        assertEquals(4, statuses.length() - statuses.replace("2", "").length());
        assertEquals(2, statuses.length() - statuses.replace("1", "").length());

        // Deleted (as the Downloading tab does) before their pages come: nothing more of it is
        // fetched or recorded.
        DownloadItem item = new DownloadItem();
        item.storyId = 204;
        // The record is removed first, as the tab does, then the service is told.
        db.removeDownload(item);
        service.onStartCommand(new Intent(MyApplication.getInstance(), ObserverManager.class)
                .setAction("dl_remove_action").putExtra("remove_story_id", 204), 0, 3);
        // Gives the in-flight requests time to answer. Completions must still be only the first
        // two.
        TestApp.settle(1500);
        assertEquals(2, completed.size());
        assertEquals(-1, downloadStatus(204));
        assertEquals("00000000", chapterStatuses(204));
        for (int chapterId = 2043; chapterId <= 2048; chapterId++) {
            assertFalse(page(204, chapterId, 2).exists());
        }

        // A later story still downloads, and all of its chapters make it complete in full; the
        // Downloaded tab, shown empty before, lists it.
        ActivityController<HomeActivity> home = home();
        showDownloads(home.get());
        service.onStartCommand(enqueue(academy, 1, 2, 3), 0, 4);
        // 5 counts the bakery's 2 earlier completions plus Academy's 3, since completed is not
        // cleared.
        waitForCompleted(5);
        assertEquals(DatabaseHelper.STATUS_DOWNLOAD_COMPLETE_FULL, downloadStatus(203));
        layout(home.get());
        assertTrue(row(tab(home.get(), 0), "Skyward Academy") != null);
    }

    @Test
    public void chapterRequestsNotSentOrFailedGoBackToWaitingAndFreeTheirSlots() throws Exception {
        ComicItem lantern = story(202, "The Last Lantern", 4);
        // A name with the request's separator and an empty chapter title.
        ComicItem academy = story(203, "Sky@ward Academy", 3);
        // An empty chapter title must still download.
        academy.chapters.get(0).chapterName = "";
        ObserverManager service = Robolectric.buildService(ObserverManager.class).create().get();
        ConnectivityManager connectivity = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Offline nothing is asked for; then the server cannot be reached.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        service.onStartCommand(enqueue(lantern, 1, 2, 3, 4), 0, 1);
        // Offline, every chapter stays waiting.
        waitForStatuses(202, "1111");
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(network);
        // Port 1 on the local host cannot be reached, so every request fails.
        System.setProperty("reader.server", "http://127.0.0.1:1");
        service.onStartCommand(enqueue(lantern, 1, 2, 3, 4), 0, 2);
        waitForStatuses(202, "1111");
        // Back to the stub server for the rest of the test.
        System.setProperty("reader.server", TestApp.server.baseUrl());
        service.onStartCommand(enqueue(academy, 1, 2, 3), 0, 3);
        // Academy completes, so the lantern's failed requests left no place held.
        waitForCompleted(3);
        assertEquals(DatabaseHelper.STATUS_DOWNLOAD_COMPLETE_FULL, downloadStatus(203));
    }

    @Test
    public void aResumedStoryWaitsForAFreeSlotAndTheRestartDataKeepsUnfinishedChapters() throws Exception {
        // Chapters past the server's own fail; a failed chapter is not finished.
        ComicItem lantern = story(202, "The Last Lantern", 8);
        ComicItem academy = story(203, "Skyward Academy", 6);
        ObserverManager service = Robolectric.buildService(ObserverManager.class).create().get();
        service.onStartCommand(enqueue(lantern, 5, 6, 7), 0, 1);
        service.onStartCommand(enqueue(lantern, 8), 0, 2);
        service.onStartCommand(enqueue(academy, 4, 5, 6), 0, 3);
        service.onStartCommand(command("dl_pause_action", 203), 0, 4);
        service.onStartCommand(command("dl_resume_action", 203), 0, 5);
        // Resumed while the lantern's four chapters fill the slots, Academy's chapters wait.
        assertEquals("000111", chapterStatuses(203));
        // The failed chapters free their slots, so the resumed story starts.
        waitForStatuses(202, "00001111");
        waitForStatuses(203, "000111");
        // Removing the task schedules a restart alarm whose intent carries the unfinished queue.
        service.onTaskRemoved(null);
        AlarmManager alarms = (AlarmManager) MyApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
        Intent restart = Shadows.shadowOf(Shadows.shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        HashMap<Integer, EnqueueDownload> unfinished = (HashMap<Integer, EnqueueDownload>) restart.getSerializableExtra("dlinfo");
        // The lantern's four failed chapters and Academy's three count as unfinished.
        assertEquals(4, unfinished.get(202).chapterIds.size());
        assertEquals(3, unfinished.get(203).chapterIds.size());
    }

    @Test
    public void aRestartWithNoIntentDownloadsTheSavedQueue() throws Exception {
        ComicItem academy = story(203, "Skyward Academy", 3);
        // Saves the queue without starting it. The null intent below stands for the system
        // restarting the service.
        db.preDownloadChapters((EnqueueDownload) enqueue(academy, 1, 2, 3).getSerializableExtra("dl_extra"));
        Robolectric.buildService(ObserverManager.class).create().get().onStartCommand(null, 0, 1);
        waitForCompleted(3);
        assertEquals(DatabaseHelper.STATUS_DOWNLOAD_COMPLETE_FULL, downloadStatus(203));
    }

    @Test
    public void progressBroadcastsStartAgainAfterAnotherStoryIsPaused() throws Exception {
        ComicItem lantern = story(202, "The Last Lantern", 4);
        ComicItem academy = story(203, "Skyward Academy", 3);
        ObserverManager service = Robolectric.buildService(ObserverManager.class).create().get();
        // Paused before its pages come, the chapter stays in the progress the loop reports.
        service.onStartCommand(enqueue(lantern, 1), 0, 1);
        service.onStartCommand(command("dl_pause_action", 202), 0, 2);
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page(202, 2021, 1).exists();
            }
        });
        // Pausing a story that was never queued must not stop the progress loop.
        service.onStartCommand(command("dl_pause_action", 204), 0, 3);
        service.onStartCommand(enqueue(academy, 1), 0, 4);
        waitForCompleted(1);
        TestApp.settle(500);
        // Reset so that only broadcasts after the pauses are counted.
        progressBroadcasts = 0;
        // The loop runs on the main looper's clock, so that clock is moved past its delay.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(progressBroadcasts > 0);
    }
}
