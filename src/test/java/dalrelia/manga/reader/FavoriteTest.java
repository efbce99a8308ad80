/*
 * Robolectric tests that toggle favorites through the UI against a local test server started
 * before each test and stopped after it. After each toggle they compare three copies of the
 * favorites set: the in-memory MyApplication.favoriteId, the database rows for the current source,
 * and, when signed in, the server's list. The first test sets a story's heart on a group grid,
 * clears it from the details screen, and checks that the grid shows the change after a pause and
 * resume. The second signs in and seeds different server and local sets. It checks that tapping
 * the details heart merges them, keeping the newest time per story, and pushes the union, and that
 * a second tap removes the story.
 */
package dalrelia.manga.reader;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.model.ComicItem;

@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {

    @Before
    public void setUp() throws Exception {
        TestApp.freshProcess();
        TestApp.startServer();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
        // System properties outlive a single test in the same JVM, so all four sign-in values are
        // cleared after every test, including one that fails part way.
        for (String key : new String[]{"id", "name", "email", "phone"}) {
            System.clearProperty("reader.signin." + key);
        }
    }

    private static int iconOf(View view) {
        // Reads, through Robolectric's shadow, which drawable resource the ImageView's current
        // drawable came from, so it can be compared with R.drawable ids. The view must be an
        // ImageView that holds a drawable.
        return Shadows.shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static Set<Integer> storedFavorites() {
        // A TreeSet makes the comparison with set(...) ignore the database's row order; a
        // duplicated id collapses into one.
        Set<Integer> ids = new TreeSet<>();
        // Only favorites stored under MyApplication.sourceId, the source in use, are read.
        for (ComicItem item : DatabaseHelper.getInstance(MyApplication.getInstance()).getFavorite(MyApplication.sourceId)) {
            ids.add(item.id);
        }
        return ids;
    }

    private static Set<Integer> set(Integer... ids) {
        return new TreeSet<>(Arrays.asList(ids));
    }

    /** Opens a comic's details with the intent a grid builds and waits for the story detail reply. */
    private static DetailsActivity openDetails(Intent intent, final int listCount) throws Exception {
        // setup() takes the activity through create, start and resume. The chapter list fills
        // asynchronously, so the wait polls until its count equals listCount: 5 for the grid
        // story, 8 for story 104.
        final DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        TestApp.waitFor(() -> ((ListView) activity.findViewById(R.id.chapterList)).getCount() == listCount);
        return activity;
    }

    @Test
    public void heartsOnAGridAndOnTheDetailsAddAndRemoveTheSameFavorite() throws Exception {
        Intent homeIntent = TestApp.storeCatalogue(2, "Manga Shelf");
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        // The home sections arrive from the server, so the test polls until the "Hot this week"
        // see-more control exists before clicking it.
        TestApp.waitFor(() -> TestApp.seeMoreOf(home.getWindow().getDecorView(), "Hot this week") != null);
        TestApp.seeMoreOf(home.getWindow().getDecorView(), "Hot this week").performClick();
        ActivityController<TopFeatureDetailActivity> group = Robolectric.buildActivity(TopFeatureDetailActivity.class,
                Shadows.shadowOf(home).getNextStartedActivity()).setup();
        TestApp.settle(100);
        RecyclerView grid = (RecyclerView) group.get().findViewById(R.id.groupComicsRecyclerView);
        View tile = grid.getChildAt(0);
        assertEquals("The Last Lantern", ((TextView) tile.findViewById(R.id.comicTitle)).getText().toString());

        // The first tile is The Last Lantern, story 202, so one tap on its heart must add 202 to
        // both the in-memory set and the database.
        tile.findViewById(R.id.favoriteLayoutBtn).performClick();
        assertEquals(set(202), new TreeSet<>(MyApplication.favoriteId));
        assertEquals(set(202), storedFavorites());

        tile.performClick();
        DetailsActivity details = openDetails(Shadows.shadowOf(group.get()).getNextStartedActivity(), 5);
        View heart = details.findViewById(R.id.favoriteBtn);
        // The details screen opened from the same tile already shows the active heart, so it reads
        // the state that the grid tap wrote.
        assertEquals(R.drawable.ic_detail_favorit_active, iconOf(heart));
        heart.performClick();
        assertEquals(R.drawable.ic_detail_favorit, iconOf(heart));
        assertEquals(set(), new TreeSet<>(MyApplication.favoriteId));
        assertEquals(set(), storedFavorites());

        // Back on the grid the heart shows the change.
        group.pause().resume();
        // After the pause and resume, the settle lets the grid rebind, and the first tile is
        // fetched again before its heart is read.
        TestApp.settle(100);
        tile = grid.getChildAt(0);
        assertEquals(R.drawable.ic_detail_favorit, iconOf(tile.findViewById(R.id.favoriteImg)));
    }

    private static JsonObject call(String path, String body) throws Exception {
        // A non-null body turns the request into a JSON POST, because setDoOutput(true) makes
        // HttpURLConnection switch from GET to POST. A null body sends a plain GET.
        HttpURLConnection c = (HttpURLConnection) new URL(TestApp.server.baseUrl() + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream sends the request and waits for the reply; a reply that is not
        // a JSON object makes getAsJsonObject throw.
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }

    /** The user's favorites on the server: story id to last_time_favorite. */
    private static Map<Integer, Long> serverFavorites(int userId, String token) throws Exception {
        Map<Integer, Long> out = new HashMap<>();
        JsonObject reply = call("/api/stories/user_favorite/?user_id=" + userId + "&access_token=" + token, null);
        // A false status gives an empty map rather than an error, so a caller polling for a size
        // just keeps waiting.
        if (reply.get("status").getAsBoolean()) {
            for (JsonElement e : reply.getAsJsonObject("data").getAsJsonArray("list")) {
                // Each entry maps story_id to last_time_favorite; if a story appears twice, the
                // later entry wins.
                out.put(e.getAsJsonObject().get("story_id").getAsInt(), e.getAsJsonObject().get("last_time_favorite").getAsLong());
            }
        }
        return out;
    }

    @Test
    public void signedInTheDetailsHeartMergesServerAndLocalFavoritesByNewestTimeAndPushesThem() throws Exception {
        TestApp.storeCatalogue(1, "Truyện Tranh Việt");
        // These properties supply the identity for the login click below; tearDown clears all
        // four.
        System.setProperty("reader.signin.id", "fb-31");
        System.setProperty("reader.signin.name", "Minh");
        System.setProperty("reader.signin.email", "minh@example.com");
        System.setProperty("reader.signin.phone", "");
        Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.loginFacebookBtn).performClick();
        // Login completes in the background, so the test polls until syncUser returns a user
        // before it reads the user id and the stored access token.
        TestApp.waitFor(() -> MyApplication.syncUser() != null);
        final int userId = MyApplication.syncUser().userId;
        final String token = MyApplication.getInstance().getSharedPreferences().getString("acctk", "");

        // Another device saved 101 and 102 on the server; this one holds 102 and 103 locally.
        JsonObject push = new JsonObject();
        push.addProperty("user_id", userId);
        push.addProperty("access_token", token);
        JsonArray list = new JsonArray();
        for (int id : new int[]{101, 102}) {
            JsonObject item = new JsonObject();
            item.addProperty("story_id", id);
            item.addProperty("source_id", 1);
            // Story 101 gets 1700000000 and 102 gets 1700000100, which is 100 more, so the
            // server's entry for 102 is the newer one.
            item.addProperty("last_time_favorite", id == 101 ? 1700000000L : 1700000100L);
            list.add(item);
        }
        push.add("data", list);
        // Posts both entries to the server under this user before the app reads anything back.
        call("/api/stories/user_favorite", push.toString());
        for (int id : new int[]{102, 103}) {
            ComicItem item = new ComicItem();
            item.id = id;
            // Stories 102 and 103 are added to memory and to the database directly, bypassing the
            // UI, so only the details heart can start a sync.
            item.comicTitle = DatabaseHelper.getInstance(MyApplication.getInstance()).getStoryTitle(id);
            MyApplication.favoriteId.add(id);
            DatabaseHelper.getInstance(MyApplication.getInstance()).insertFavorite(MyApplication.sourceId, item);
        }

        ComicItem tapped = new ComicItem();
        tapped.id = 104;
        DetailsActivity details = openDetails(new Intent(MyApplication.getInstance(), DetailsActivity.class)
                .putExtra("item", tapped), 8);
        details.findViewById(R.id.favoriteBtn).performClick();
        // The push runs in the background, so the test polls until four ids are on the server: 101
        // and 102 from the server, 103 from local, and 104 just tapped.
        TestApp.waitFor(() -> serverFavorites(userId, token).size() == 4);
        Map<Integer, Long> server = serverFavorites(userId, token);
        assertEquals(set(101, 102, 103, 104), server.keySet());
        // 102's newer time (the server's) wins over the local one.
        assertEquals(1700000100L, (long) server.get(102));
        // The merge runs both ways: 101, known only to the server, is now stored locally and held
        // in memory too.
        assertEquals(set(101, 102, 103, 104), storedFavorites());
        assertEquals(set(101, 102, 103, 104), new TreeSet<>(MyApplication.favoriteId));

        details.findViewById(R.id.favoriteBtn).performClick();
        // The second tap removes only 104; the rest of the merged set stays on all three sides.
        TestApp.waitFor(() -> serverFavorites(userId, token).size() == 3);
        assertEquals(set(101, 102, 103), serverFavorites(userId, token).keySet());
        assertEquals(set(101, 102, 103), storedFavorites());
        assertEquals(set(101, 102, 103), new TreeSet<>(MyApplication.favoriteId));
    }
}
