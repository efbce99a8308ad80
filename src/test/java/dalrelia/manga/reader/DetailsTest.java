/*
 * Robolectric tests of the comic details screen, run against the stub server that TestApp starts
 * for each test. Each test stores a catalogue and opens DetailsActivity from an intent carrying a
 * ComicItem. It waits until the chapter list holds the header plus one row per chapter, then
 * checks the shown fields, the chapters saved in the database, and the intents that the Read
 * button, chapter rows and download button start. Chapter rows list newest first, while the
 * intents carry positions into the ascending chapter list.
 */
package dalrelia.manga.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import dalrelia.manga.reader.common.StorageUtils;
import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.model.ChapterInfo;
import dalrelia.manga.reader.model.ComicItem;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
// Real text measuring, so the description is cut to its lines with "read more".
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailsTest {

    @Before
    public void setUp() throws Exception {
        TestApp.freshProcess();
        TestApp.startServer();
    }

    @After
    public void tearDown() {
        // Stops the server each test started, so the next setUp can start its own.
        TestApp.stopServer();
    }

    /** The intent the All tab's grid (HomeTopAllFragment) builds for a tapped comic. */
    private static Intent gridIntent(int storyId) {
        ComicItem item = new ComicItem();
        // Only the id is set, so every other detail shown has to be loaded by the screen itself.
        item.id = storyId;
        return new Intent(MyApplication.getInstance(), DetailsActivity.class).putExtra("item", item);
    }

    /** Opens the details and waits until the chapter list (header + rows) is shown. */
    private static DetailsActivity open(Intent intent, final int listCount) throws Exception {
        // setup() runs the activity through create, start and resume, so its loading begins at
        // once.
        final DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        // listCount counts the header too: three chapters give 4.
        TestApp.waitFor(() -> ((ListView) activity.findViewById(R.id.chapterList)).getCount() == listCount);
        // A short settle after the count matches lets pending row and view updates finish before
        // the checks read them.
        TestApp.settle(100);
        return activity;
    }

    private static Intent next(DetailsActivity activity) {
        // getNextStartedActivity removes the intent it returns, so each call after a click yields
        // that click's intent.
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    private static void tapRow(DetailsActivity activity, int listPosition) {
        ListView list = activity.findViewById(R.id.chapterList);
        // Position 0 is the header, so chapter rows start at 1, and in the long list ad rows also
        // take positions.
        list.performItemClick(null, listPosition, list.getItemIdAtPosition(listPosition));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void aComicTappedInTheAllGridShowsItsDetailsAndChaptersAndStartsReading() throws Exception {
        // Keeps the returned intent so HomeActivity can be built over the stored catalogue.
        Intent homeIntent = TestApp.storeCatalogue(1, "Truyện Tranh Việt");
        // Chapter 1 was read and chapter 2 downloaded earlier (what the reader and the download service leave).
        MyApplication.syncReadChapters(MyApplication.getInstance(), "1021");
        // An empty 1.png plus a preference, keyed by the chapter's info path, naming "1.png" is
        // enough for chapter 1022 to show as downloaded.
        File page = new File(StorageUtils.getChapterFolderDownloadPath(102, 1022), "1.png");
        page.getParentFile().mkdirs();
        page.createNewFile();
        MyApplication.getInstance().getSharedPreferences().edit()
                .putString(StorageUtils.getChapterFolderDownloadFileInfoPath(102, 1022), "1.png").commit();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        TestApp.settle(300);
        // Only tiles laid out as children are searched; if the title is missing, tile stays null
        // and performClick fails the test.
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.homeTopReadRecyclerView);
        View tile = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if ("Thành Phố Sương Mù".equals(text(grid.getChildAt(i).findViewById(R.id.comicTitle)))) {
                tile = grid.getChildAt(i);
            }
        }
        tile.performClick();
        Intent intent = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());

        // Header plus the three chapters of story 102.
        DetailsActivity activity = open(intent, 4);
        assertEquals("Thành Phố Sương Mù", text(activity.findViewById(R.id.title)));
        assertEquals("Trần Thu Hà", text(activity.findViewById(R.id.composer)));
        String categories = text(activity.findViewById(R.id.category));
        assertTrue(categories, categories.contains("Hành Động") && categories.contains("Kinh Dị") && categories.contains("Võ Thuật"));
        assertEquals("Source: Truyện Tranh Việt", text(activity.findViewById(R.id.lastUpdateTxt)));
        assertEquals("Câu chuyện về Thành Phố Sương Mù, một hành trình đầy bất ngờ.", text(activity.findViewById(R.id.description)));
        // The fast scroll bar stays hidden for a short list; the last test shows it for 66 rows.
        assertEquals(View.GONE, activity.findViewById(R.id.fastScrollLayout).getVisibility());
        // The detail call stored the story's chapters.
        ComicItem stored = new ComicItem();
        stored.id = 102;
        // Reads story 102 back from the database by id to count the chapters the detail call
        // saved.
        assertEquals(3, DatabaseHelper.getInstance(activity).getStory(stored).chapters.size());

        // Newest first; the read chapter greyed, the downloaded one marked.
        ListView list = activity.findViewById(R.id.chapterList);
        int grey = activity.getResources().getColor(R.color.darker_gray);
        String[] titles = {"Chương 3", "Chương 2", "Chương 1"};
        for (int i = 0; i < 3; i++) {
            // i + 1 skips the header; i = 0 is Chương 3, the newest.
            View row = list.getChildAt(i + 1);
            assertEquals(titles[i], text(row.findViewById(R.id.chapterTxt)));
            // Only i = 2, Chương 1 (id 1021, synced as read), has the grey text.
            assertEquals(i == 2, ((TextView) row.findViewById(R.id.chapterTxt)).getCurrentTextColor() == grey);
            // Only i = 1, Chương 2 (id 1022, given a page above), shows the available mark.
            assertEquals(i == 1 ? View.VISIBLE : View.GONE, row.findViewById(R.id.chapterAvailable).getVisibility());
        }

        activity.findViewById(R.id.readNowBtn).performClick();
        Intent read = next(activity);
        assertEquals(ComicActivity.class.getName(), read.getComponent().getClassName());
        // With no saved page, Read opens ascending position 0 at page index 0, which is chapter
        // 1021.
        assertEquals(0, read.getIntExtra("chapter_pos", -1));
        assertEquals(0, read.getIntExtra("current_index", -1));
        assertEquals(1021, ((ChapterInfo) read.getSerializableExtra("chapter")).chapterId);
        ArrayList<ChapterInfo> ascending = ((ComicItem) read.getSerializableExtra("book_info")).chapters;
        assertEquals(1, ascending.get(0).chapterNumber);
        assertEquals(3, ascending.get(2).chapterNumber);

        // Row 2 is Chương 2, so it opens 1022 at ascending position 1, the reverse of its place in
        // the list.
        tapRow(activity, 2);
        Intent chapter = next(activity);
        assertEquals(ComicActivity.class.getName(), chapter.getComponent().getClassName());
        assertEquals(1022, ((ChapterInfo) chapter.getSerializableExtra("chapter")).chapterId);
        assertEquals(1, chapter.getIntExtra("chapter_pos", -1));

        ((ViewGroup) activity.findViewById(R.id.readNowBtn).getParent()).getChildAt(1).performClick();
        Intent download = next(activity);
        assertEquals(ChaptersSelectionActivity.class.getName(), download.getComponent().getClassName());
        assertEquals(102, ((ComicItem) download.getSerializableExtra("info")).id);
    }

    @Test
    public void readAndChapterTapsResumeOnlyWhereAPageWasSaved() throws Exception {
        TestApp.storeCatalogue(1, "Truyện Tranh Việt");
        // What the reader leaves on pause: page 3 of chapter 2 (index 1), and the last chapter position.
        MyApplication.getInstance().syncLastReadComics(102, 1, 3);
        // ls_ccp is the last chapter position; it matches the saved index 1, so Read resumes.
        MyApplication.getInstance().getSharedPreferences().edit().putInt("ls_ccp", 1).commit();

        DetailsActivity activity = open(gridIntent(102), 4);
        // The button's label changes to the resume text when there is a page to resume.
        assertEquals(activity.getString(R.string.read_resume), text(activity.findViewById(R.id.readNowBtn)));
        activity.findViewById(R.id.readNowBtn).performClick();
        Intent read = next(activity);
        assertEquals(1, read.getIntExtra("chapter_pos", -1));
        assertEquals(3, read.getIntExtra("current_index", -1));
        assertEquals(1022, ((ChapterInfo) read.getSerializableExtra("chapter")).chapterId);

        // Chapter 2's row resumes its saved page; chapter 3's row opens it from the start.
        tapRow(activity, 2);
        read = next(activity);
        assertEquals(1, read.getIntExtra("chapter_pos", -1));
        assertEquals(3, read.getIntExtra("current_index", -1));
        // Row 1 is chapter 3 (ascending position 2), which has no saved page.
        tapRow(activity, 1);
        read = next(activity);
        assertEquals(2, read.getIntExtra("chapter_pos", -1));
        assertEquals(1023, ((ChapterInfo) read.getSerializableExtra("chapter")).chapterId);
        // The default here is 0, so an intent without current_index also passes.
        assertEquals(0, read.getIntExtra("current_index", 0));

        // The last chapter read (in any comic) has no saved page here: Read starts at the first chapter.
        MyApplication.getInstance().getSharedPreferences().edit().putInt("ls_ccp", 2).commit();
        // Clicking on the same open screen shows that ls_ccp is read at click time: position 2 has
        // no saved page, so Read falls back to position 0.
        activity.findViewById(R.id.readNowBtn).performClick();
        read = next(activity);
        assertEquals(0, read.getIntExtra("chapter_pos", -1));
        assertEquals(0, read.getIntExtra("current_index", -1));
        assertEquals(1021, ((ChapterInfo) read.getSerializableExtra("chapter")).chapterId);
    }

    @Test
    public void newChaptersAreStoredAndALongListMapsRowsPastAdRowsAndGetsTheFastScrollBar() throws Exception {
        TestApp.storeCatalogue(1, "Truyện Tranh Việt");
        ActivityController<DetailsActivity> first = Robolectric.buildActivity(DetailsActivity.class, gridIntent(101)).setup();
        // Header plus the four chapters that data.json gives story 101.
        TestApp.waitFor(() -> ((ListView) first.get().findViewById(R.id.chapterList)).getCount() == 5);
        // The first screen is destroyed so the second one loads again from the changed server.
        first.pause().stop().destroy();

        // The server now has 56 more chapters of story 101 (60 in all), a later update time and a long description.
        JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (int i = 0; i < data.getAsJsonArray("stories").size(); i++) {
            JsonObject story = data.getAsJsonArray("stories").get(i).getAsJsonObject();
            if (story.get("id").getAsInt() == 101) {
                JsonArray chapters = new JsonArray();
                for (int n = 1; n <= 60; n++) {
                    JsonObject c = new JsonObject();
                    // Chapters 1 to 4 keep ids 1011 to 1014, so only chapters 5 to 60 are new;
                    // those get ids from 101005.
                    c.addProperty("id", n <= 4 ? 1010 + n : 101000 + n);
                    c.addProperty("title", "Chương " + n);
                    c.addProperty("number", n);
                    c.addProperty("create_at", "2024-05-01 10:00:00");
                    c.addProperty("pages", 2);
                    chapters.add(c);
                }
                story.add("chapters", chapters);
                story.addProperty("updated_time", "2024-05-01 10:00:00");
                StringBuilder longText = new StringBuilder();
                // 120 repeats make the description long enough to be cut at the fixed screen
                // width.
                for (int n = 0; n < 120; n++) {
                    longText.append("Một đoạn giới thiệu dài. ");
                }
                story.addProperty("description", longText.toString().trim());
            }
        }
        // The changed data goes into a temp file, and the server is restarted on it, so later
        // detail calls return it.
        File changed = File.createTempFile("data", ".json");
        Files.write(changed.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        TestApp.stopServer();
        TestApp.startServer(changed);

        ActivityController<DetailsActivity> second = Robolectric.buildActivity(DetailsActivity.class, gridIntent(101)).setup();
        final ComicItem stored = new ComicItem();
        stored.id = 101;
        // Waits on the database rather than the list, since the stored count of 60 shows the new
        // detail response was saved.
        TestApp.waitFor(() -> DatabaseHelper.getInstance(second.get()).getStory(stored).chapters.size() == 60);
        TestApp.settle(300);
        // The open screen lists them too (header, 60 chapters, 5 ad rows).
        assertEquals(66, ((ListView) second.get().findViewById(R.id.chapterList)).getCount());
        second.pause().stop().destroy();

        // Header + 60 chapters + ad rows at 11, 22, 33, 44 and 55.
        DetailsActivity activity = open(gridIntent(101), 66);
        // With 66 rows the fast scroll bar is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fastScrollLayout).getVisibility());
        tapRow(activity, 1);
        assertEquals(60, ((ChapterInfo) next(activity).getSerializableExtra("chapter")).chapterNumber);
        // Positions 1 to 10 are chapters 60 to 51 and 11 is an ad, so 12 is chapter 50 and 13 is
        // chapter 49, ascending position 48.
        tapRow(activity, 13);
        Intent read = next(activity);
        assertEquals(49, ((ChapterInfo) read.getSerializableExtra("chapter")).chapterNumber);
        assertEquals(48, read.getIntExtra("chapter_pos", -1));
        // Positions 1 to 65 hold five ads and sixty chapters, so the last row, 65, is chapter 1 at
        // position 0.
        tapRow(activity, 65);
        read = next(activity);
        assertEquals(1, ((ChapterInfo) read.getSerializableExtra("chapter")).chapterNumber);
        assertEquals(0, read.getIntExtra("chapter_pos", -1));

        TextView description = activity.findViewById(R.id.description);
        // The failure message includes the width and text, to show how the description was cut.
        assertTrue(description.getWidth() + " " + text(description), text(description).endsWith(activity.getString(R.string.read_more)));
        // Tapping the cut description expands it, and its ending changes to the read-less text.
        description.performClick();
        assertTrue(text(description), text(description).endsWith(activity.getString(R.string.read_less)));
    }
}
