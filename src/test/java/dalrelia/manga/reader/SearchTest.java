/*
 * Exercises SearchActivity against the server that TestApp starts on a free local port. The first
 * test opens search from HomeActivity and checks the hot-keyword chips and the hot category list.
 * It then types keywords to see case- and accent-folded matches, the no-result state and the
 * hidden list, and follows a chip to DetailsActivity and the all-sources button to
 * ChooseSourceSearchActivity. The second test serves an enlarged copy of the data file to check
 * paging by thirty. It also calls DatabaseHelper.searchComics directly to see how the two 18+
 * preferences change a count. The server is stopped after each test.
 */
package dalrelia.manga.reader;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mancj.materialsearchbar.MaterialSearchBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.model.ComicItem;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @After
    public void tearDown() {
        // This stops the server and clears the reader.server property, so the next test's
        // startServer gets its own port and data file.
        TestApp.stopServer();
    }

    private static void type(SearchActivity activity, String text) throws Exception {
        ((MaterialSearchBar) activity.findViewById(R.id.searchBar)).getSearchEdit().setText(text);
        // Without this wait, the assertions would see the list from before the text changed;
        // settle runs the main looper for 100 ms of real time so the reply and list update land.
        TestApp.settle(100);
    }

    /** Scrolls the result grid down from the top until it can go no further. */
    private static void scrollToEnd(RecyclerView list) throws Exception {
        // Each 100000-pixel scroll reaches the current bottom, and the 100 ms settle after it lets
        // a page appended at the bottom extend the list before the next scroll; three rounds allow
        // for more than one page.
        list.scrollToPosition(0);
        TestApp.settle(100);
        for (int i = 0; i < 3; i++) {
            list.scrollBy(0, 100000);
            TestApp.settle(100);
        }
    }

    /**
     * Only children that are laid out are read, so rows scrolled off screen are missed, and rows
     * with no comicTitle view, such as the all-sources row, are skipped.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.comicTitle);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void searchFromHomeListsMatchesOpensHotKeywordsAndTheSourcePicker() throws Exception {
        TestApp.startServer();
        // storeCatalogue loads source 1 through SplashActivity and returns the HomeActivity intent
        // the splash started.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, TestApp.storeCatalogue(1, "Truyện Tranh Việt")).setup().get();
        home.findViewById(R.id.searchBtn).performClick();
        // Robolectric does not launch started activities, so the intent from the search button is
        // taken from the shadow and used to build SearchActivity.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        final ViewGroup chips = (ViewGroup) activity.findViewById(R.id.searchKeyHots);
        // The chips come from a server reply handled off the main thread, so waitFor polls the
        // looper until all four exist before the fourth is read.
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chips.getChildCount() == 4;
            }
        });
        assertEquals("Biển Lửa", ((TextView) chips.getChildAt(3)).getText().toString());
        RecyclerView hot = (RecyclerView) activity.findViewById(R.id.hotList);
        assertEquals(4, hot.getAdapter().getItemCount());
        assertEquals("Hành Động", ((TextView) hot.getChildAt(0).findViewById(R.id.categoryTitle)).getText().toString());

        // Accents and case are folded; the row after the matches is "search all sources".
        type(activity, "KIÊM");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        assertEquals(View.VISIBLE, list.getVisibility());
        // With case and accents folded, the uppercase unaccented keyword matches both titles that
        // contain the accented word; the order asserted is the on-screen order.
        assertEquals(Arrays.asList("Kiếm Sĩ Lưu Lạc", "Huyền Thoại Kiếm Gỗ"), titles(list));
        // That row shows once a search has listed results; its button opens the picker.
        View allSources = list.getChildAt(2).findViewById(R.id.searchAllSourceBtn);
        assertEquals(View.VISIBLE, list.getChildAt(2).getVisibility());
        allSources.performClick();
        Intent picker = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooseSourceSearchActivity.class.getName(), picker.getComponent().getClassName());

        // No match empties the list and says so; an empty keyword hides the list and the label.
        type(activity, "zzz");
        // With zero matches, the one remaining item is the extra row the adapter keeps after the
        // matches, which is why the counts later are always matches plus one.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noResultLbl).getVisibility());
        type(activity, "");
        assertEquals(View.GONE, activity.findViewById(R.id.noResultLbl).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // The fourth chip opens DetailsActivity directly, passing a serialized ComicItem under the
        // item extra.
        chips.getChildAt(3).performClick();
        Intent detail = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), detail.getComponent().getClassName());
        ComicItem item = (ComicItem) detail.getSerializableExtra("item");
        assertEquals(116, item.id);
        assertEquals("Biển Lửa", item.comicTitle);

        // The picker shows each country's sources, the app language's (English) first; a tap chooses one.
        ChooseSourceSearchActivity chooser = Robolectric.buildActivity(ChooseSourceSearchActivity.class, picker).setup().get();
        ViewGroup countries = (ViewGroup) chooser.findViewById(R.id.containerHostLayout);
        // There are three country groups, and the first header reads English because the app's
        // language is English; child 1's source list starts with source 1's title.
        assertEquals(3, countries.getChildCount());
        assertEquals("English", ((TextView) countries.getChildAt(0).findViewById(R.id.languageHeader)).getText().toString());
        ListView sources = (ListView) countries.getChildAt(1).findViewById(R.id.listSources);
        assertEquals("Truyện Tranh Việt", ((TextView) sources.getChildAt(0).findViewById(R.id.sourceName)).getText().toString());
        // performItemClick fires the list's item listener for position 0, and the chosen source's
        // name then appears in choseSource.
        sources.performItemClick(sources.getChildAt(0), 0, 0);
        assertEquals("Truyện Tranh Việt", ((TextView) chooser.findViewById(R.id.choseSource)).getText().toString());
    }

    @Test
    public void searchMatchesFoldedTitlesAndAuthorsPagesByThirtyAndHidesAdultCategories() throws Exception {
        // Source 2 gets 35 more stories titled "Lantern Tale n": 30 by Clone Writer, 5 by Other Writer.
        JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray stories = data.getAsJsonArray("stories");
        String template = null;
        for (JsonElement story : stories) {
            // The template is story 202 from the unchanged data file, so each copy keeps 202's
            // other fields, including its source.
            if (story.getAsJsonObject().get("id").getAsInt() == 202) {
                template = story.toString();
            }
        }
        // The copies use ids 500 to 534, and i below 30 picks the first author, so exactly 30
        // copies share that author.
        for (int i = 0; i < 35; i++) {
            JsonObject story = new JsonParser().parse(template).getAsJsonObject();
            story.addProperty("id", 500 + i);
            story.addProperty("title", "Lantern Tale " + i);
            story.addProperty("authors", i < 30 ? "Clone Writer" : "Other Writer");
            story.add("chapters", new JsonArray());
            stories.add(story);
        }
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The server reads this temp copy, so the extra stories exist only for this test, and the
        // file is deleted on JVM exit.
        TestApp.startServer(file);
        TestApp.storeCatalogue(2, "Manga Shelf");
        // The activity is built with no intent, so it searches the catalogue just stored for
        // source 2.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);

        type(activity, "lumiere");
        // Folding lets the plain keyword match the accented title.
        assertEquals(Arrays.asList("Café Lumière"), titles(list));

        // 36 matches: 30, then the other 6 on scrolling to the end.
        type(activity, "LANTERN");
        // The 31 items are the first page of 30 plus the trailing row; after scrolling, 37 is all
        // 36 matches plus that row.
        assertEquals(31, list.getAdapter().getItemCount());
        scrollToEnd(list);
        assertEquals(37, list.getAdapter().getItemCount());
        // Exactly 30 matches (by author): scrolling to the end keeps them.
        type(activity, "clone writer");
        // Exactly 30 author matches fill one page, and the count staying at 31 after scrolling
        // shows that no further rows are added when nothing remains.
        assertEquals(31, list.getAdapter().getItemCount());
        scrollToEnd(list);
        assertEquals(31, list.getAdapter().getItemCount());

        // Theo Banks wrote 202, 207 (Mature), 212 and 217: the 18+ setting, or the server's flag while it is unset, shows 207.
        DatabaseHelper db = DatabaseHelper.getInstance(activity);
        SharedPreferences prefs = MyApplication.getInstance().getSharedPreferences();
        // These calls go straight to the database, so only the preference handling is under test.
        // With neither preference set, the count is 3. Setting content18plusmanual gives 4.
        // content18plus false then gives 3, and true gives 4 again.
        assertEquals(3, db.searchComics("Theo Banks", 2, 0, 30).size());
        prefs.edit().putBoolean("content18plusmanual", true).commit();
        assertEquals(4, db.searchComics("Theo Banks", 2, 0, 30).size());
        prefs.edit().putBoolean("content18plus", false).commit();
        assertEquals(3, db.searchComics("Theo Banks", 2, 0, 30).size());
        prefs.edit().putBoolean("content18plus", true).commit();
        assertEquals(4, db.searchComics("Theo Banks", 2, 0, 30).size());
    }
}
