/*
 * Tests ComicActivity, the chapter reader, reached the way a user reaches it: details stores
 * source 1's catalogue, opens DetailsActivity on one story and waits for its chapter list, and
 * read clicks Read and returns the started intent. Each test builds the reader from that intent
 * against a per-test TestApp server. It then polls with waitForChapter and page until the pages
 * load. Page fragments are found through their "pos" and "url" arguments, and drag feeds a
 * synthetic gesture to the ViewPager. signInAdmin caches an admin user and access token so the
 * syncing and reporting paths run. Assertions check views, preferences, database rows, files in
 * storage and what the server recorded.
 */
package dalrelia.manga.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import dalrelia.manga.reader.adapter.PreviewPagerAdapter;
import dalrelia.manga.reader.adapter.ReaderRecyclerViewAdapter;
import dalrelia.manga.reader.common.CacheUtils;
import dalrelia.manga.reader.common.StorageUtils;
import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.listener.RequestLoadImageListener;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.EnqueueDownload;
import dalrelia.manga.reader.model.ListItem;
import dalrelia.manga.reader.model.User;
import dalrelia.manga.reader.widget.SimpleDividerItemDecoration;

@RunWith(RobolectricTestRunner.class)
public class ComicActivityTest {

    @Before
    public void setUp() throws Exception {
        // Every test gets a fresh process and its own running server; tearDown stops that server.
        TestApp.freshProcess();
        TestApp.startServer();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    /** DetailsActivity of a stored story of source 1, its chapter list filled. */
    static DetailsActivity details(int storyId) throws Exception {
        // The catalogue is stored again on each call, so every test that opens details starts from
        // the same stored stories.
        TestApp.storeCatalogue(1, "Truyện Tranh Việt");
        ComicItem item = null;
        // Keeps the last listed comic whose id matches storyId; if none of the first hundred
        // matches, item stays null and the intent carries a null extra.
        for (ComicItem stored : DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
                .getComics(DatabaseHelper.COMIC_ORDER.NAME, 1, 0, 100)) {
            item = stored.id == storyId ? stored : item;
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class).putExtra("item", item);
        final DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        final ListView list = (ListView) details.findViewById(R.id.chapterList);
        // More than one adapter item means the chapter list has been filled, not just created.
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        return details;
    }

    /** The reader intent that DetailsActivity's Read button starts. */
    static Intent read(DetailsActivity details) {
        // getNextStartedActivity consumes the intent, so each call needs its own Read click.
        details.findViewById(R.id.readNowBtn).performClick();
        Intent read = Shadows.shadowOf(details).getNextStartedActivity();
        assertEquals(ComicActivity.class.getName(), read.getComponent().getClassName());
        return read;
    }

    static ViewPager pager(ComicActivity reader) {
        return (ViewPager) reader.findViewById(R.id.pager);
    }

    static String text(ComicActivity reader, int id) {
        return ((TextView) reader.findViewById(id)).getText().toString();
    }

    /** Waits until the reader shows the chapter with the given name and item count (pages plus ad slots). */
    static void waitForChapter(final ComicActivity reader, final String name, final int items) throws Exception {
        // The item count includes ad slots. For example, the last chapter has 6 pages and one
        // slot, so it is waited for with 7. Both the count and the chapter name must match,
        // because the name can change before the adapter does.
        TestApp.waitFor(() -> pager(reader).getAdapter() != null && pager(reader).getAdapter().getCount() == items
                && name.equals(text(reader, R.id.comicChapterName)));
    }

    /** The page fragment the pager shows for the given item, or null. */
    static Fragment page(ComicActivity reader, int pos) {
        // Only fragments with a "pos" argument and a created view count, so fragments kept by the
        // manager without a view are skipped.
        for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
            if (f.getArguments() != null && f.getArguments().getInt("pos", -1) == pos && f.getView() != null) {
                return f;
            }
        }
        return null;
    }

    static String pageUrl(ComicActivity reader, int pos) {
        // Throws if no fragment shows that item, so callers wait for the page first.
        return page(reader, pos).getArguments().getString("url");
    }

    /** A finger drag across the pager: to the left (towards later pages) or to the right. */
    static void drag(ViewPager pager, boolean toLeft) throws Exception {
        // Every event shares one down time. For a leftward drag on a pager W pixels wide, it
        // starts at W-10 and takes 14 moves of -20, ending at W-290 after 140 ms, with the up
        // event at 200 ms.
        long down = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float from = toLeft ? pager.getWidth() - 10 : 10;
        float step = toLeft ? -20 : 20;
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        float x = from;
        for (int i = 1; i <= 14; i++) {
            x = from + i * step;
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void openSettings(ComicActivity reader) {
        // Finds the Settings entry by its label inside the top menu, then checks the popup opened.
        TestApp.withText(reader.findViewById(R.id.topMenus), reader.getString(R.string.la_settings)).performClick();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.settingsPopupLayout).getVisibility());
    }

    static void signInAdmin() {
        // User id 1 and the token "admin-token-1" are the values the recents query on the server
        // uses later.
        User admin = new User();
        admin.userId = 1;
        admin.setAdmin(true);
        CacheUtils.cacheUser(RuntimeEnvironment.getApplication(), admin);
        MyApplication.getInstance().getSharedPreferences().edit().putString("acctk", "admin-token-1").commit();
    }

    private static String get(String path) throws Exception {
        try (InputStream in = new URL(TestApp.server.baseUrl() + path).openStream()) {
            // The "\\A" delimiter makes the scanner return the whole body as one token; next()
            // throws if the body is empty.
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }

    private static View firstRow(RecyclerView list, int id) {
        // Throws if position 0 has no view holder yet; callers check that first.
        return list.findViewHolderForAdapterPosition(0).itemView.findViewById(id);
    }

    @Test
    public void aFailedPageLoadsAgainOnRetryAndItsRowDropsRetryForTheNextPage() throws Exception {
        // A plain Activity hosts the adapters, so no reader screen is involved; "missing" has no
        // image on the server and "1.png" does.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<ListItem> pages = new ArrayList<>();
        for (String name : new String[]{"missing", "1.png"}) {
            ListItem page = new ListItem();
            page.link = TestApp.server.baseUrl() + "/img/page/103/1031/" + name;
            // The folder paths do not exist on the device.
            page.folderImagePath = "/none/" + name;
            pages.add(page);
        }
        // The vertical reader's list and the preview strip.
        for (RecyclerView.Adapter adapter : new RecyclerView.Adapter[]{
                new ReaderRecyclerViewAdapter(null, false, pages, host, null), new PreviewPagerAdapter(pages, host, null, null)}) {
            final RecyclerView list = new RecyclerView(host);
            list.setLayoutManager(new LinearLayoutManager(host));
            list.setAdapter(adapter);
            // Each adapter's list replaces the previous one as the host's content, and both
            // adapters share the same two pages.
            host.setContentView(list);
            // The condition needs a holder at position 0 and its retry button visible, the sign
            // that the page load failed.
            Callable<Boolean> failed = () -> list.findViewHolderForAdapterPosition(0) != null
                    && firstRow(list, R.id.retryLoadImage).getVisibility() == View.VISIBLE;
            TestApp.waitFor(failed);
            // Retry requests the page again, which fails again.
            firstRow(list, R.id.retryLoadImage).performClick();
            TestApp.waitFor(failed);
            // The row bound to a page that loads drops its retry button.
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
            // bindViewHolder rebinds the same holder to the second page, which loads, to show a
            // reused row hides its retry button.
            adapter.bindViewHolder(row, 1);
            assertEquals(View.GONE, row.itemView.findViewById(R.id.retryLoadImage).getVisibility());
        }
    }

    @Test
    public void readsAChapterTurnsToTheNextAndSavesTheReadingOnLeaving() throws Exception {
        signInAdmin();
        // Another screen or a download worker holds the shared database all along.
        SQLiteDatabase shared = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase();
        ActivityController<ComicActivity> controller = Robolectric.buildActivity(ComicActivity.class, read(details(103))).setup();
        final ComicActivity reader = controller.get();
        // Chapter 1 (1031) has 3 pages from the images call; they are stored with their index file.
        waitForChapter(reader, "Chương 1", 3);
        assertEquals("Học Viện Phép Thuật", text(reader, R.id.comicTitle));
        // The counter shows the current page over the page count.
        assertEquals("1/3", text(reader, R.id.comicIndexInfo));
        assertEquals(View.VISIBLE, pager(reader).getVisibility());
        assertTrue(pageUrl(reader, 0).endsWith("/img/page/103/1031/1.png"));
        assertEquals(3, DatabaseHelper.getInstance(reader).getChapterImages(103, 1031).size());
        // The reader's own database work left the shared connection open.
        assertTrue(shared.isOpen());
        File index = new File(StorageUtils.getChapterFolderDownloadFileInfoPath(103, 1031));
        // The index file's first line lists the page files in page order, joined by commas.
        assertEquals("1.png,2.png,3.png", new Scanner(index).nextLine());
        // A drawable on the photo view means the first page's image finished loading.
        TestApp.waitFor(() -> ((ImageView) page(reader, 0).getView().findViewById(R.id.photoView)).getDrawable() != null);

        // A tap on the page hides the menus, another shows them, and they hide again by themselves.
        final View topMenus = reader.findViewById(R.id.topMenus);
        page(reader, 0).getView().findViewById(R.id.photoView).performClick();
        TestApp.waitFor(() -> topMenus.getVisibility() == View.INVISIBLE);
        // Waits between the two taps so the second is not taken as part of the first.
        TestApp.settle(1100);
        page(reader, 0).getView().findViewById(R.id.photoView).performClick();
        TestApp.waitFor(() -> topMenus.getVisibility() == View.VISIBLE);
        TestApp.waitFor(() -> topMenus.getVisibility() == View.INVISIBLE);

        // The preview strip lists the pages; a tap on one jumps there and closes the strip.
        reader.findViewById(R.id.toogleDisplayBtn).performClick();
        final RecyclerView strip = (RecyclerView) reader.findViewById(R.id.previewPager);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.previewGroupLayout).getVisibility());
        assertEquals(3, strip.getAdapter().getItemCount());
        TestApp.waitFor(() -> strip.findViewHolderForAdapterPosition(2) != null);
        strip.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(2, pager(reader).getCurrentItem());
        assertEquals("3/3", text(reader, R.id.comicIndexInfo));
        assertEquals(View.GONE, reader.findViewById(R.id.previewGroupLayout).getVisibility());

        // Next chapter: 1032 has no image list, so its pages come from its chapter page.
        reader.findViewById(R.id.comicNextChapBtn).performClick();
        waitForChapter(reader, "Chương 2", 4);
        // A new chapter opens at its first page.
        assertEquals(0, pager(reader).getCurrentItem());
        assertTrue(pageUrl(reader, 0).endsWith("/img/page/103/1032/1.png"));
        assertEquals(4, DatabaseHelper.getInstance(reader).getChapterImages(103, 1032).size());

        // Leaving saves the chapter and page and syncs recents with the server.
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
        // Pausing is what writes the reading state checked below.
        controller.pause();
        // The second chapter is stored as chapter position 1, counted from 0, with page 0 under
        // ls_ccpi.
        assertEquals(1, MyApplication.getInstance().getSharedPreferences().getInt("ls_ccp", -1));
        assertEquals(0, MyApplication.getInstance().getSharedPreferences().getInt("ls_ccpi", -1));
        // "RIGHT" is the value written for the left-to-right mode the reader was left in.
        assertEquals("RIGHT", MyApplication.getInstance().getSharedPreferences().getString("reader_vertical", ""));
        assertEquals(1, DatabaseHelper.getInstance(reader).getComicReadStatus(1, 103).chapterPosition);
        assertTrue(shared.isOpen());
        // The in-memory maps give story 103 chapter position 1, and page 0 within that chapter.
        assertEquals(Integer.valueOf(1), MyApplication.getInstance().getLastReadComicsPosition().get(103));
        assertEquals(Integer.valueOf(0), MyApplication.getInstance().getLastReadComics().get(103).get(1));
        ComicItem recent = CacheUtils.getRecents(reader).get(0);
        assertEquals(103, recent.id);
        assertEquals(1, recent.lastChapterPosition);
        assertEquals("Chương 2", recent.latestChapter);
        assertTrue(CacheUtils.getReadChapters(reader).contains("1031"));
        assertTrue(CacheUtils.getReadChapters(reader).contains("1032"));
        // Polls the server until the signed-in user's recents report chapter 1032.
        TestApp.waitFor(() -> get("/api/stories/user_recent/?user_id=1&access_token=admin-token-1").contains("\"chapter_id\":1032"));
    }

    @Test
    public void rightToLeftMirrorsThePagesAndVerticalScrollListsThemInOrder() throws Exception {
        // "LEFT" selects right-to-left reading before the reader starts.
        MyApplication.getInstance().getSharedPreferences().edit().putString("reader_vertical", "LEFT").commit();
        ActivityController<ComicActivity> controller = Robolectric.buildActivity(ComicActivity.class, read(details(103))).setup();
        final ComicActivity reader = controller.get();
        waitForChapter(reader, "Chương 1", 3);
        // Right to left: the list is mirrored and the reader starts on its last item, the first page.
        assertEquals(2, pager(reader).getCurrentItem());
        assertTrue(pageUrl(reader, 2).endsWith("/1031/1.png"));
        assertTrue(pageUrl(reader, 1).endsWith("/1031/2.png"));
        // The counter counts pages from 1, as left to right does.
        pager(reader).setCurrentItem(1);
        assertEquals("2/3", text(reader, R.id.comicIndexInfo));

        // The settings popup switches to vertical scroll: the list, divided, in page order.
        openSettings(reader);
        reader.findViewById(R.id.slideScrollBtn).performClick();
        RecyclerView list = (RecyclerView) reader.findViewById(R.id.readerRycyclerView);
        assertEquals(View.GONE, reader.findViewById(R.id.settingsPopupLayout).getVisibility());
        assertEquals(View.GONE, pager(reader).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        // The vertical list's first item decoration is the divider.
        assertTrue(list.getItemDecorationAt(0) instanceof SimpleDividerItemDecoration);
        assertEquals(3, list.getAdapter().getItemCount());
        TestApp.waitFor(() -> page(reader, 0) != null && pageUrl(reader, 0).endsWith("/1031/1.png"));

        // Back to left to right: the pager, in page order.
        openSettings(reader);
        reader.findViewById(R.id.slideRightBtn).performClick();
        assertEquals(View.VISIBLE, pager(reader).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        TestApp.waitFor(() -> page(reader, 0) != null && pageUrl(reader, 0).endsWith("/1031/1.png"));
        // Pausing writes the mode the reader was left in, now left to right.
        controller.pause();
        assertEquals("RIGHT", MyApplication.getInstance().getSharedPreferences().getString("reader_vertical", ""));
    }

    @Test
    public void tallPagesSwitchTheReaderToVerticalScroll() throws Exception {
        // Chapter 1081's pages are three times taller than wide.
        Intent intent = read(details(108));
        final ComicActivity reader = Robolectric.buildActivity(ComicActivity.class, intent).setup().get();
        final View list = reader.findViewById(R.id.readerRycyclerView);
        // No auto_webtoon_key has been written yet, and the reader switches to vertical scroll
        // without asking.
        TestApp.waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, pager(reader).getVisibility());

        // With the setting off, the reader asks first.
        MyApplication.getInstance().getSharedPreferences().edit().putBoolean("auto_webtoon_key", false).commit();
        // The same intent opens a second reader, now with the setting stored as false.
        final ComicActivity asking = Robolectric.buildActivity(ComicActivity.class, intent).setup().get();
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, pager(asking).getVisibility());
        // Accepting the dialog switches the mode and turns the setting on for later chapters.
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        assertEquals(View.GONE, pager(asking).getVisibility());
        assertEquals(View.VISIBLE, asking.findViewById(R.id.readerRycyclerView).getVisibility());
        assertTrue(MyApplication.getInstance().getSharedPreferences().getBoolean("auto_webtoon_key", false));
    }

    @Test
    public void pagingPastEitherEndTurnsTheChapterUntilTheSeriesEnds() throws Exception {
        // With both settings on, leaving a chapter queues the next one for download and deletes
        // the chapter left behind.
        MyApplication.getInstance().getSharedPreferences().edit().putBoolean("auto_next_download_key", true)
                .putBoolean("auto_prev_delete_key", true).commit();
        DetailsActivity details = details(103);
        final ComicActivity reader = Robolectric.buildActivity(ComicActivity.class, read(details)).setup().get();
        waitForChapter(reader, "Chương 1", 3);
        TestApp.settle(300);

        // Before the first chapter there is nothing: the button and paging past the start say so.
        reader.findViewById(R.id.comicPreviousChapBtn).performClick();
        assertEquals(reader.getString(R.string.reach_first_chapter), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // A rightward drag on the first page is paging past the start.
        drag(pager(reader), false);
        TestApp.waitFor(() -> reader.getString(R.string.reach_first_chapter).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Chương 1", text(reader, R.id.comicChapterName));
        TestApp.settle(1600);

        // Paging past the last page opens the next chapter; with the settings on, the chapter after
        // it is queued for download and the files of the chapter left are deleted.
        // (The chapter's download folder; StorageUtils keeps the first test's storage root in a static.)
        File left = new File(Environment.getExternalStorageDirectory(), "DalreLia/Download/comic/103/1031/1.png");
        left.getParentFile().mkdirs();
        // createNewFile returns true only if the file was absent, so the test knows it made the
        // file itself.
        assertTrue(left.createNewFile());
        // Jumps without animation to the last of the three pages, so the next leftward drag pages
        // past the end.
        pager(reader).setCurrentItem(2, false);
        drag(pager(reader), true);
        waitForChapter(reader, "Chương 2", 4);
        // A page retry of the chapter left that completes now reaches no page of this one.
        Field retry = ComicActivity.class.getDeclaredField("requestLoadImageListener");
        retry.setAccessible(true);
        ((RequestLoadImageListener) retry.get(reader)).onRequestLoadImage(pageUrl(reader, 0).replace("/1032/", "/1031/"), 0);
        TestApp.settle(500);
        // The download is started as a service intent for ObserverManager with action "dl_action".
        Intent download = Shadows.shadowOf(reader).getNextStartedService();
        assertEquals("dl_action", download.getAction());
        assertEquals(ObserverManager.class.getName(), download.getComponent().getClassName());
        EnqueueDownload queued = (EnqueueDownload) download.getSerializableExtra("dl_extra");
        assertEquals(103, queued.storyId);
        // Only chapter 1033 is queued, mapped to its name, and not the chapter now open.
        assertEquals("Chương 3", queued.chapterIds.get(1033));
        assertEquals(1, queued.chapterIds.size());
        // The file made in the left chapter's folder is gone.
        assertFalse(left.exists());

        // Paging back past the first page opens the previous chapter at its last page.
        TestApp.settle(1600);
        drag(pager(reader), false);
        waitForChapter(reader, "Chương 1", 3);
        // Item 2 is the last of chapter 1's three pages.
        assertEquals(2, pager(reader).getCurrentItem());
        // Its first page has its link too, though the pages were walked from the last.
        assertTrue(pageUrl(reader, 0).endsWith("/img/page/103/1031/1.png"));

        // In the last chapter (8, 6 pages and an ad slot), the next button and paging past the end
        // bring the end-of-series notice, whose leave button closes the reader.
        ListView chapters = (ListView) details.findViewById(R.id.chapterList);
        // Clicking row 1 of the details list opens chapter position 7, the eighth chapter, as the
        // intent shows.
        chapters.performItemClick(chapters.getAdapter().getView(1, null, chapters), 1, 1);
        Intent last = Shadows.shadowOf(details).getNextStartedActivity();
        assertEquals(7, last.getIntExtra("chapter_pos", -1));
        final ComicActivity end = Robolectric.buildActivity(ComicActivity.class, last).setup().get();
        waitForChapter(end, "Chương 8", 7);
        end.findViewById(R.id.comicNextChapBtn).performClick();
        Dialog notice = ShadowDialog.getLatestDialog();
        // The next button on the last chapter brings the end-of-series notice.
        assertTrue(notice.isShowing());
        // Its cancel button closes the notice and leaves the reader open.
        notice.findViewById(R.id.cancelBtn).performClick();
        assertFalse(notice.isShowing());
        // Item 6 is the last of the seven items, so the drag pages past the end.
        pager(end).setCurrentItem(6, false);
        TestApp.settle(300);
        drag(pager(end), true);
        // Waits for a new dialog object, since the cancelled notice is still the previous latest
        // dialog.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != notice && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        assertTrue(end.isFinishing());
        // Leaving through the notice keeps the last chapter shown.
        assertEquals("Chương 8", text(end, R.id.comicChapterName));
    }

    @Test
    public void pagesComeFromTheChapterPageWhenTheImagesCallFailsAndFromStoreFirst() throws Exception {
        Intent intent = read(details(103));
        // The images call finds no server: the pages are read from the chapter's page.
        String base = System.getProperty("reader.server");
        int closedPort;
        // Binding port 0 picks a free port; try-with-resources closes the socket, so nothing
        // listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("reader.server", "http://127.0.0.1:" + closedPort);
        final File index = new File(StorageUtils.getChapterFolderDownloadFileInfoPath(103, 1031));
        // Deleting the index first means its later existence shows the images call wrote it.
        index.delete();
        ComicActivity reader = Robolectric.buildActivity(ComicActivity.class, intent).setup().get();
        waitForChapter(reader, "Chương 1", 3);
        assertTrue(pageUrl(reader, 0).endsWith("/img/page/103/1031/1.png"));
        assertEquals(3, DatabaseHelper.getInstance(reader).getChapterImages(103, 1031).size());
        // Pages read from the chapter page are stored in the database but write no index file.
        assertFalse(index.exists());

        // Stored pages show at once; the images call then refreshes them and writes the index file.
        System.setProperty("reader.server", base);
        reader = Robolectric.buildActivity(ComicActivity.class, intent).setup().get();
        // The count is checked right after setup, before any waiting, so these pages come from the
        // store.
        assertEquals(3, pager(reader).getAdapter().getCount());
        // The method reference serves as the Callable, polling until the index file appears.
        TestApp.waitFor(index::exists);

        // Offline the stored pages still show; a chapter with nothing stored brings the no-network message.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device report no connection.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        reader = Robolectric.buildActivity(ComicActivity.class, intent).setup().get();
        assertEquals(3, pager(reader).getAdapter().getCount());
        ShadowToast.reset();
        reader.findViewById(R.id.comicNextChapBtn).performClick();
        TestApp.settle(200);
        assertEquals(reader.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        // The offline chapter stores no pages.
        assertEquals(0, DatabaseHelper.getInstance(reader).getChapterImages(103, 1032).size());
    }

    @Test
    public void settingsPopupSetsBrightnessNightModeAndReportsTheChapter() throws Exception {
        ActivityController<ComicActivity> controller = Robolectric.buildActivity(ComicActivity.class, read(details(103))).setup();
        final ComicActivity reader = controller.get();
        waitForChapter(reader, "Chương 1", 3);
        openSettings(reader);

        ((SeekBar) reader.findViewById(R.id.brightnessBar)).setProgress(7);
        // Brightness progress is divided by ten: progress 7 sets screenBrightness to 0.7.
        assertEquals(0.7f, reader.getWindow().getAttributes().screenBrightness, 0.001f);

        WindowManager wm = (WindowManager) reader.getSystemService(Context.WINDOW_SERVICE);
        // The window count before the toggle lets the test see night mode add exactly one window
        // view and remove it again.
        int windows = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().size();
        reader.findViewById(R.id.toggleNightMode).performClick();
        assertTrue(MyApplication.getInstance().getSharedPreferences().getBoolean("nightMode", false));
        assertEquals(windows + 1, ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().size());
        reader.findViewById(R.id.toggleNightMode).performClick();
        assertFalse(MyApplication.getInstance().getSharedPreferences().getBoolean("nightMode", true));
        assertEquals(windows, ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().size());

        // A reader who is not an admin reports by e-mail; an admin's report goes to the server.
        reader.findViewById(R.id.layoutReport).performClick();
        Intent chooser = Shadows.shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(reader.getString(R.string.email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Chương 1"));

        // Signing in as admin partway through sends the next report to the server instead of
        // e-mail.
        signInAdmin();
        reader.findViewById(R.id.layoutReport).performClick();
        TestApp.waitFor(() -> reader.getString(R.string.reportSuccess).equals(ShadowToast.getTextOfLatestToast()));
        // The server recorded a report for 1 and chapter 1031.
        assertTrue(TestApp.server.reported(1, 1031));
        assertEquals(View.GONE, reader.findViewById(R.id.settingsPopupLayout).getVisibility());

        // Closed with night mode on, the reader takes its overlay along.
        reader.findViewById(R.id.toggleNightMode).performClick();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // The overlay is taken as the last window view added, the one night mode just put up.
        View overlay = views.get(views.size() - 1);
        controller.pause().stop().destroy();
        // Destroying the reader removes that overlay window.
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(overlay));
    }
}
