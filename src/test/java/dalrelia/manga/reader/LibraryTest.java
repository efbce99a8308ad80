/*
 * Drives the home screen's Library area under Robolectric against the local test server, checking
 * favorites and recents in the local database, the cache and the server together. Some helpers
 * talk to the server directly over HTTP to seed or read user 1's lists (call, serverList,
 * pushToServer). Others read the Library's views (openLibrary, titles, row, pick). Each test
 * stores the catalogue for source 2, seeds local state and, when signed in, server state. It then
 * opens a Library tab and polls until the screen and the server agree before asserting.
 */
package dalrelia.manga.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import dalrelia.manga.reader.common.CacheUtils;
import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.fragment.FavoriteFragment;
import dalrelia.manga.reader.fragment.RecentFragment;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.User;

/** J19 and J20: the Library's favorites and recents, on their own and synced with the server. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Each test starts from TestApp's fresh process state with the test server running, and
     * tearDown stops the server again.
     */
    @Before
    public void setUp() throws Exception {
        TestApp.freshProcess();
        TestApp.startServer();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    /** Signs in as the data file's user 1 the way a finished login leaves it: the cached user and the token. */
    private static void signedInAsUser1() {
        // Only the id and name are set; id 1 is the user whose lists serverList and pushToServer
        // read and write.
        User user = new User();
        user.userId = 1;
        user.setName("Admin");
        CacheUtils.cacheUser(MyApplication.getInstance(), user);
        // "acctk" is the preference key the tests read the access token from, and "admin-token-1"
        // is the same token the server helpers send for user 1. commit() writes synchronously, so
        // the token is stored before any activity starts.
        MyApplication.getInstance().getSharedPreferences().edit().putString("acctk", "admin-token-1").commit();
    }

    /**
     * Sends a request to the test server and parses the reply as a JSON object. With a body,
     * setDoOutput turns the request into a POST carrying that JSON; without one it is a plain GET.
     * An HTTP error status makes getInputStream throw an IOException, and a reply that is not a
     * JSON object makes the parse or cast throw, so callers fail instead of seeing a partial
     * result.
     */
    static JsonObject call(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestApp.server.baseUrl() + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }

    /** Story ids held on the server for user 1 in the given list (user_favorite or user_recent). */
    static List<Integer> serverList(String list) throws Exception {
        List<Integer> ids = new ArrayList<>();
        JsonObject reply = call("/api/stories/" + list + "/?user_id=1&access_token=admin-token-1", null);
        // A reply whose status is false yields an empty list rather than an error, so waitFor
        // conditions on the list's size simply keep polling.
        if (reply.get("status").getAsBoolean()) {
            for (JsonElement e : reply.getAsJsonObject("data").getAsJsonArray("list")) {
                ids.add(e.getAsJsonObject().get("story_id").getAsInt());
            }
        }
        return ids;
    }

    /**
     * Replaces nothing locally; it only posts the items as user 1's "data" array for the given
     * list and ignores the reply.
     */
    static void pushToServer(String list, JsonArray items) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("user_id", 1);
        body.addProperty("access_token", "admin-token-1");
        body.add("data", items);
        call("/api/stories/" + list, body.toString());
    }

    /**
     * The title comes from the stored catalogue by id, so rows built from these items show the
     * same titles the app shows for that story. Source id 2 matches the catalogue the tests store
     * with storeCatalogue(2, ...), and lastRead is in seconds, as the tests pass
     * currentTimeMillis() / 1000.
     */
    private static ComicItem story(int id, long lastRead) {
        ComicItem item = new ComicItem();
        item.id = id;
        item.comicTitle = DatabaseHelper.getInstance(MyApplication.getInstance()).getStoryTitle(id);
        item.sourceId = 2;
        item.lastRead = lastRead;
        return item;
    }

    /**
     * Kept so a test can later pause and resume the same activity to run its lifecycle callbacks
     * again.
     */
    private static ActivityController<HomeActivity> library;

    /** Opens the home screen's Library area and returns the library's tab fragment of the given type. */
    private static Fragment openLibrary(Intent homeIntent, Class<? extends Fragment> tab) throws Exception {
        // setup() takes the activity through create, start and resume before the area tab is
        // clicked.
        library = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup();
        HomeActivity home = library.get();
        TabLayout areas = (TabLayout) home.findViewById(R.id.homeAreaTabs);
        ((ViewGroup) areas.getChildAt(0)).getChildAt(1).performClick();
        TestApp.settle(200);
        // This local shadows the static controller field; here it is the Library area fragment,
        // found by its "area1" tag after the 200 ms settle lets the switch complete.
        Fragment library = home.getSupportFragmentManager().findFragmentByTag("area1");
        // The Library area hosts its tabs as child fragments, so the wanted tab is searched for by
        // type there, failing with an AssertionError if none matches.
        for (Fragment f : library.getChildFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no " + tab.getSimpleName());
    }

    /**
     * Reads only the rows currently attached to the RecyclerView, in layout order. Tests compare
     * this against the expected display order, so rows scrolled off screen would not be counted.
     */
    private static List<String> titles(RecyclerView grid) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            out.add(((TextView) grid.getChildAt(i).findViewById(R.id.comicTitle)).getText().toString());
        }
        return out;
    }

    /**
     * Returns the first attached row whose title matches, or fails with an AssertionError.
     */
    private static View row(RecyclerView grid, String title) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (title.equals(((TextView) grid.getChildAt(i).findViewById(R.id.comicTitle)).getText().toString())) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Opens a row's "more" popup and picks the item with the given id. */
    private static void pick(View moreBtn, int itemId) {
        // Clicking "more" shows a popup window; the latest one is read from the application's
        // shadow. Its content is either the ListView itself or a view containing one.
        moreBtn.performClick();
        View content = Shadows.shadowOf(MyApplication.getInstance()).getLatestPopupWindow().getContentView();
        ListView list = content instanceof ListView ? (ListView) content : TestApp.findList(content);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are matched by MenuItem id, not by position, so the menu order does not
            // matter; a null view is enough for performItemClick to reach the list's item
            // listener.
            if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no menu item");
    }

    private static Set<Integer> storedFavorites() {
        // A TreeSet gives a sorted, duplicate-free set to compare directly with the expected ids.
        // Favorites are read for MyApplication.sourceId, the app's current source.
        Set<Integer> ids = new TreeSet<>();
        for (ComicItem item : DatabaseHelper.getInstance(MyApplication.getInstance()).getFavorite(MyApplication.sourceId)) {
            ids.add(item.id);
        }
        return ids;
    }

    /**
     * One favorite in the server's shape, with last_time_favorite in seconds.
     */
    private static JsonObject favorite(int id, long time) {
        JsonObject item = new JsonObject();
        item.addProperty("story_id", id);
        item.addProperty("source_id", 2);
        item.addProperty("last_time_favorite", time);
        return item;
    }

    @Test
    public void signedInTheFavoritesTabShowsLocalAndServerFavoritesAndTheHeartRemovesOneEverywhere() throws Exception {
        Intent homeIntent = TestApp.storeCatalogue(2, "Manga Shelf");
        signedInAsUser1();
        // Seconds, matching lastRead and the server's time fields.
        long now = System.currentTimeMillis() / 1000;
        // Another device saved 201 and 203; this one holds 202 and 203.
        JsonArray server = new JsonArray();
        server.add(favorite(201, now - 500));
        server.add(favorite(203, now - 400));
        pushToServer("user_favorite", server);
        DatabaseHelper db = DatabaseHelper.getInstance(MyApplication.getInstance());
        db.insertFavorite(2, story(202, now - 300));
        db.insertFavorite(2, story(203, now - 200));

        FavoriteFragment tab = (FavoriteFragment) openLibrary(homeIntent, FavoriteFragment.class);
        final RecyclerView grid = (RecyclerView) tab.getView().findViewById(R.id.recyclerView);
        // The grid fills only after local and server favorites are merged. Server 201 plus local
        // 202 and 203 make three rows, with 203 counted once.
        TestApp.waitFor(() -> grid.getChildCount() == 3);
        assertEquals(new TreeSet<>(Arrays.asList("Iron Blossom", "The Last Lantern", "Skyward Academy")),
                new TreeSet<>(titles(grid)));
        // The server holds only 201 and 203 until the app pushes 202, so the test waits for that
        // upload. It then checks that the local database also gained 201 from the server.
        TestApp.waitFor(() -> serverList("user_favorite").size() == 3);
        assertEquals(new TreeSet<>(Arrays.asList(201, 202, 203)), new TreeSet<>(serverList("user_favorite")));
        assertEquals(new TreeSet<>(Arrays.asList(201, 202, 203)), storedFavorites());

        // The heart on 202's row (The Last Lantern, the only title missing once 202 is gone) must
        // remove the story from the grid, the server, the database and the in-memory
        // MyApplication.favoriteId list.
        row(grid, "The Last Lantern").findViewById(R.id.favoriteImg).performClick();
        TestApp.waitFor(() -> grid.getChildCount() == 2 && serverList("user_favorite").size() == 2);
        assertEquals(new TreeSet<>(Arrays.asList("Iron Blossom", "Skyward Academy")), new TreeSet<>(titles(grid)));
        assertEquals(new TreeSet<>(Arrays.asList(201, 203)), new TreeSet<>(serverList("user_favorite")));
        assertEquals(new TreeSet<>(Arrays.asList(201, 203)), storedFavorites());
        assertEquals(new TreeSet<>(Arrays.asList(201, 203)), new TreeSet<>(MyApplication.favoriteId));

        // Favorited again elsewhere, then back here: it stays.
        db.insertFavorite(2, story(202, now));
        // The pause and resume rerun the tab's lifecycle callbacks, which the test expects to sync
        // again and push the re-added 202 to the server.
        library.pause().resume();
        TestApp.waitFor(() -> serverList("user_favorite").size() == 3);
        assertEquals(new TreeSet<>(Arrays.asList(201, 202, 203)), storedFavorites());
    }

    @Test
    public void recentsListNewestFirstWithTheirTimeReadNowFetchesTheChaptersAndResumesAndRemoveDrops() throws Exception {
        Intent homeIntent = TestApp.storeCatalogue(2, "Manga Shelf");
        // Times are in seconds. 204 at now - 10800 is newer than 201 at now - 259200, so 204 must
        // be listed first although it was cached second.
        long now = System.currentTimeMillis() / 1000;
        // Read 204 three hours ago up to page 4 of its second chapter (ComicActivity keeps the chapter's
        // index, counted from chapter 1); 201 three days ago.
        ComicItem bakery = story(204, now - 3 * 3600);
        bakery.lastChapterPosition = 1;
        bakery.lastPagePosition = 3;
        CacheUtils.cacheRecent(MyApplication.getInstance(), new ArrayList<>(Arrays.asList(story(201, now - 3 * 86400), bakery)));

        RecentFragment tab = (RecentFragment) openLibrary(homeIntent, RecentFragment.class);
        RecyclerView list = (RecyclerView) tab.getView().findViewById(R.id.recyclerView);
        // The titles show the items newest first, and the date column renders each lastRead
        // relative to now.
        assertEquals(Arrays.asList("Midnight Bakery", "Iron Blossom"), titles(list));
        assertEquals("3 hours ago", ((TextView) row(list, "Midnight Bakery").findViewById(R.id.comicDate)).getText().toString());
        assertEquals("3 days ago", ((TextView) row(list, "Iron Blossom").findViewById(R.id.comicDate)).getText().toString());

        // With the server down the detail request fails: the loading dialog goes.
        TestApp.stopServer();
        pick(row(list, "Midnight Bakery").findViewById(R.id.moreBtn), R.id.menu_read_now);
        // The latest dialog right after the click is the loading dialog that read-now opened.
        final Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        TestApp.waitFor(() -> !loading.isShowing());
        TestApp.startServer();

        // No chapters are stored for 204 yet: read now fetches the story detail first.
        pick(row(list, "Midnight Bakery").findViewById(R.id.moreBtn), R.id.menu_read_now);
        // The detail request is asynchronous, so the test waits until the reader activity has been
        // started.
        TestApp.waitFor(() -> Shadows.shadowOf(tab.getActivity()).peekNextStartedActivity() != null);
        Intent reader = Shadows.shadowOf(tab.getActivity()).getNextStartedActivity();
        assertEquals(ComicActivity.class.getName(), reader.getComponent().getClassName());
        // The intent carries the stored indexes unchanged, chapter 1 and page 3, rather than the
        // one-based chapter and page numbers.
        assertEquals(1, reader.getIntExtra("chapter_pos", -1));
        assertEquals(3, reader.getIntExtra("current_index", -1));
        assertTrue(reader.getBooleanExtra("from_recent", false));
        ComicItem book = (ComicItem) reader.getSerializableExtra("book_info");
        assertEquals(204, book.id);
        // Chapter index 1 of the fetched detail is "Chapter 2", so chapter_pos 1 points at the
        // second chapter. The fetched chapters are also stored in the database under source 2,
        // story 204, with the same count.
        assertEquals("Chapter 2", book.chapters.get(1).chapterName);
        assertEquals(book.chapters.size(), DatabaseHelper.getInstance(MyApplication.getInstance())
                .getComicReadStatusDetails(2, 204).chapters.size());

        pick(row(list, "Iron Blossom").findViewById(R.id.moreBtn), R.id.menu_remove);
        // The short settle lets the removal reach both the list and the recent cache.
        TestApp.settle(100);
        assertEquals(Arrays.asList("Midnight Bakery"), titles(list));
        assertEquals(1, CacheUtils.getRecents(MyApplication.getInstance()).size());
    }

    /**
     * One recent read in the server's shape. Unlike the favorite's time, last_time_read is sent as
     * a string, and story_name gives server-only items a title of their own.
     */
    private static JsonObject recent(int id, long time, int chapterId, int page) {
        JsonObject item = new JsonObject();
        item.addProperty("story_id", id);
        item.addProperty("story_name", "Server " + id);
        item.addProperty("chapter_id", chapterId);
        item.addProperty("image_index", page);
        item.addProperty("source_id", 2);
        item.addProperty("last_time_read", String.valueOf(time));
        return item;
    }

    @Test
    public void signedInRecentsKeepTheNewerCopyOfEachStoryNewestFirst() throws Exception {
        Intent homeIntent = TestApp.storeCatalogue(2, "Manga Shelf");
        signedInAsUser1();
        long now = System.currentTimeMillis() / 1000;
        JsonArray server = new JsonArray();
        server.add(recent(201, now - 100, 2013, 2));
        server.add(recent(202, now - 50, 2021, 0));
        server.add(recent(203, now - 900, 2031, 1));
        pushToServer("user_recent", server);
        // Locally 201 was read later than the server knows, 203 earlier; 205 only here.
        ComicItem local201 = story(201, now - 10);
        local201.lastPagePosition = 7;
        CacheUtils.cacheRecent(MyApplication.getInstance(), new ArrayList<>(Arrays.asList(
                local201, story(203, now - 1000), story(205, now - 500))));

        RecentFragment tab = (RecentFragment) openLibrary(homeIntent, RecentFragment.class);
        final RecyclerView list = (RecyclerView) tab.getView().findViewById(R.id.recyclerView);
        TestApp.waitFor(() -> list.getChildCount() == 4);
        // Local copies show catalogue titles and server copies show story_name, so Iron Blossom
        // proves 201's local copy won and Server 203 proves 203's server copy won.
        assertEquals(Arrays.asList("Iron Blossom", "Server 202", "Ember Knight", "Server 203"), titles(list));
        // The merged list is written back to the cache in the same order. Index 0 keeps 201's
        // local page 7, and index 3 carries the server's time for 203.
        List<ComicItem> cached = CacheUtils.getRecents(MyApplication.getInstance());
        assertEquals(7, cached.get(0).lastPagePosition);
        assertEquals(now - 900, cached.get(3).lastRead);
    }
}
