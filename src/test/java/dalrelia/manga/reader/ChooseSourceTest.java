/*
 * Tests drive SplashActivity's source picker against a local server started through TestApp, then
 * read back the shared preferences and the SQLite tables the pick fills. setUp gives each test a
 * fresh process with the first-use flag off, and tearDown stops whatever server is running.
 * Helpers find views by resource id or by the Save label, and poll with TestApp.waitFor until
 * asynchronous work lands. They also flatten query results into pipe-joined strings, so a whole
 * result set can be checked with one assertEquals.
 */
package dalrelia.manga.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import dalrelia.manga.reader.database.DatabaseHelper;

/** J5: with no catalogue stored, pick a source and Save; its categories and stories land in the database. */
@RunWith(RobolectricTestRunner.class)
public class ChooseSourceTest {

    @Before
    public void setUp() throws Exception {
        // The fresh process comes first so the preference write below lands in the preferences the
        // new app instance reads.
        TestApp.freshProcess();
        // commit() writes synchronously, so the flag is stored before any activity is built.
        prefs().edit().putBoolean("first_time_using", false).commit();
    }

    @After
    public void tearDown() {
        // Runs after every test, so a server left running by a failing assertion does not carry
        // into the next test.
        TestApp.stopServer();
    }

    private static SharedPreferences prefs() {
        // Reads through MyApplication's instance so the tests see the same preferences the app
        // writes.
        return MyApplication.getInstance().getSharedPreferences();
    }

    /** Launches the app and waits until the countries' source lists show. */
    private static SplashActivity launchToSourceLists() throws Exception {
        // setup() takes the activity through create, start and resume; the wait then holds until
        // the container has exactly three country lists, so a later getChildAt(2) has a child to
        // return.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final LinearLayout lists = (LinearLayout) splash.findViewById(R.id.containerHostLayout);
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lists.getChildCount() == 3;
            }
        });
        return splash;
    }

    /** The row of the only source listed under the country at this position. */
    private static View sourceRow(SplashActivity splash, int country) {
        // The list's first laid-out row is the only source of that country, as the doc comment
        // states; with more sources this would still return only the first.
        ListView list = (ListView) ((ViewGroup) splash.findViewById(R.id.containerHostLayout)).getChildAt(country)
                .findViewById(R.id.listSources);
        return list.getChildAt(0);
    }

    private static Button saveButton(SplashActivity splash) {
        // Searches the whole window by the localized Save label, so the button is found without
        // its id; get(0) throws if no view carries that text.
        ArrayList<View> found = new ArrayList<>();
        splash.getWindow().getDecorView().findViewsWithText(found, splash.getString(R.string.la_save),
                View.FIND_VIEWS_WITH_TEXT);
        return (Button) found.get(0);
    }

    private static void waitForHome(final SplashActivity splash) throws Exception {
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek does not consume the intent, so polling many times cannot drop it before it
                // matches.
                Intent next = Shadows.shadowOf(splash).peekNextStartedActivity();
                return next != null && HomeActivity.class.getName().equals(next.getComponent().getClassName());
            }
        });
        // Consumes the matched intent so a later check on this activity only sees intents started
        // after it.
        Shadows.shadowOf(splash).getNextStartedActivity();
    }

    private static List<String> rows(String sql) {
        // Each row becomes its columns joined by "|", and a NULL column appends as "null". For
        // example, the three-part count query yields rows "1|0", "2|20" and "3|0", which
        // String.valueOf prints as "[1|0, 2|20, 3|0]".
        Cursor cursor = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery(sql, null);
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.append(i > 0 ? "|" : "").append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        // Closed before returning; the list holds copies of the strings, not the cursor.
        cursor.close();
        return rows;
    }

    @Test
    public void pickingASourceAndSavingStoresItsCatalogueAndOpensHomeAndTheNextLaunchGoesStraightThere() throws Exception {
        TestApp.startServer();
        final SplashActivity splash = launchToSourceLists();
        // The app language is English, so the English country's list comes first.
        ViewGroup lists = (ViewGroup) splash.findViewById(R.id.containerHostLayout);
        assertEquals("English", ((TextView) lists.getChildAt(0).findViewById(R.id.languageHeader)).getText().toString());
        assertEquals("Japanese", ((TextView) lists.getChildAt(2).findViewById(R.id.languageHeader)).getText().toString());

        // Save before a pick only asks for one.
        saveButton(splash).performClick();
        // The toast is the only response to a Save with nothing chosen.
        assertEquals(splash.getString(R.string.notice_no_selected_source), ShadowToast.getTextOfLatestToast());
        // A null latest dialog means Save opened no progress dialog in this test.
        assertNull(ShadowDialog.getLatestDialog());

        // Hondana (Japan) then Manga Shelf (United States): one pick across the lists, the last wins.
        View hondana = sourceRow(splash, 2);
        ((ListView) hondana.getParent()).performItemClick(hondana, 0, 0);
        // performItemClick goes through the list's item click listener, which writes the chosen
        // source's name into choseSource.
        assertEquals("Hondana", ((TextView) splash.findViewById(R.id.choseSource)).getText().toString());
        // Child 1 of a source row is its radio button; the later radio click uses the same child.
        RadioButton hondanaRadio = (RadioButton) ((ViewGroup) hondana).getChildAt(1);
        assertTrue(hondanaRadio.isChecked());
        ((ViewGroup) sourceRow(splash, 0)).getChildAt(1).performClick();
        assertEquals("Manga Shelf", ((TextView) splash.findViewById(R.id.choseSource)).getText().toString());
        assertFalse(hondanaRadio.isChecked());
        // A redrawn list hands a row back as the view to reuse; it is bound again.
        ListView hondanaList = (ListView) hondana.getParent();
        // Views compare by identity here, so equality means the adapter returned the very view
        // passed in as convertView.
        assertEquals(hondana, hondanaList.getAdapter().getView(0, hondana, hondanaList));

        saveButton(splash).performClick();
        // The newest dialog after Save is the progress dialog; it is kept so the test can check it
        // closes once HomeActivity starts.
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitForHome(splash);
        assertFalse(progress.isShowing());

        // Source 2's 20 stories and 10 categories, nothing of the others; titles, title_en and category names.
        assertEquals("[1|0, 2|20, 3|0]", String.valueOf(rows("SELECT 1, COUNT(*) FROM Stories WHERE source_id = 1"
                + " UNION ALL SELECT 2, COUNT(*) FROM Stories WHERE source_id = 2"
                + " UNION ALL SELECT 3, COUNT(*) FROM Stories WHERE source_id = 3")));
        // title_en holds the title lowercased with accents dropped, for example "Café Lumière"
        // becomes "cafe lumiere", and category is the names joined with " ," as served.
        assertEquals("[201|Iron Blossom|iron blossom|Horror ,Sci-fi, 216|Café Lumière|cafe lumiere|Adventure ,Horror ,Sci-fi,"
                        + " 219|Señorita Blade|senorita blade|Comedy ,Fantasy]",
                String.valueOf(rows("SELECT story_id, title, title_en, category FROM Stories"
                        + " WHERE story_id IN (201, 216, 219) ORDER BY story_id")));
        // Ordering by id gives insertion order, which matches the order the server lists the
        // categories.
        assertEquals("[Action, Comedy, Adventure, Romance, School Life, Horror, Fantasy, Sci-fi, Mature, Harem]",
                String.valueOf(rows("SELECT name FROM Category WHERE source_id = 2 ORDER BY id")));
        assertEquals("[0]", String.valueOf(rows("SELECT COUNT(*) FROM Category WHERE source_id <> 2")));
        // The chosen source's id is stored as source_id and its name under both source_id2 and
        // source_name.
        assertEquals(2, prefs().getInt("source_id", 0));
        assertEquals("Manga Shelf", prefs().getString("source_id2", null));
        assertEquals("Manga Shelf", prefs().getString("source_name", null));

        // The next launch finds the stored catalogue and opens HomeActivity without the lists.
        final SplashActivity next = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitForHome(next);
        // No country list was built on this launch, so the stored catalogue alone decided the
        // route.
        assertEquals(0, ((ViewGroup) next.findViewById(R.id.containerHostLayout)).getChildCount());
        assertTrue(next.isFinishing());
    }

    @Test
    public void serverFailuresShowTheirErrorStoreNoSourceAndSaveWorksOnceTheServerIsBack() throws Exception {
        // The server down at launch (an earlier launch stored latest_build): the countries request's
        // error shows; the lists stay empty.
        prefs().edit().putInt("latestBuild", 0).putBoolean("fapfapfap", false).commit();
        // Starts a server and stops it at once, then clears TestApp.server, so the launch's
        // requests find nothing listening.
        TestApp.startServer().stop();
        TestApp.server = null;
        final SplashActivity offline = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for any toast rather than a fixed text, since the message is the failed
                // request's error.
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        // The failed countries request leaves the container with no lists.
        assertEquals(0, ((ViewGroup) offline.findViewById(R.id.containerHostLayout)).getChildCount());
        TestApp.stopServer();

        // A server whose catalogue reply fails (a story lacks its authors: HTTP 500).
        JsonObject data = TestApp.data();
        for (JsonElement story : data.getAsJsonArray("stories")) {
            if (story.getAsJsonObject().get("id").getAsInt() == 205) {
                story.getAsJsonObject().remove("authors");
            }
        }
        // The edited data goes to the new server as a file, so only this server run serves the
        // broken story.
        TestApp.startServer(TestApp.dataFile(data));
        final SplashActivity splash = launchToSourceLists();
        ((ViewGroup) sourceRow(splash, 0)).getChildAt(1).performClick();
        saveButton(splash).performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        // Waits for the progress dialog to close, the sign that the failed reply has been handled.
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !progress.isShowing();
            }
        });
        // Gives any late start of HomeActivity time to show before asserting that none happened.
        TestApp.settle(200);
        assertNull(Shadows.shadowOf(splash).peekNextStartedActivity());
        assertFalse(splash.isFinishing());
        // The failed catalogue stores no stories and no source preferences, so the next launch
        // would show the lists again.
        assertEquals("[0]", String.valueOf(rows("SELECT COUNT(*) FROM Stories")));
        assertFalse(prefs().contains("source_id"));
        assertFalse(prefs().contains("source_name"));
        TestApp.stopServer();

        // Save with the server gone: the failed categories request closes the progress dialog.
        saveButton(splash).performClick();
        // The dialog captured on the first Save shows again, so Save reuses one progress dialog
        // object.
        assertTrue(progress.isShowing());
        TestApp.waitFor(() -> !progress.isShowing());

        // The server back: Save again stores the whole catalogue once.
        TestApp.startServer();
        saveButton(splash).performClick();
        waitForHome(splash);
        // Twenty stories and ten categories in all show the earlier failed attempts left no rows
        // behind to double up.
        assertEquals("[20]", String.valueOf(rows("SELECT COUNT(*) FROM Stories WHERE source_id = 2")));
        assertEquals("[10]", String.valueOf(rows("SELECT COUNT(*) FROM Category")));
        assertEquals(2, prefs().getInt("source_id", 0));
    }
}
