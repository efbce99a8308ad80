/*
 * Robolectric tests of the home screen against a local test server started for each test. One test
 * walks the area tabs, the inner tabs, the filter drawer and the search button. One switches the
 * content source through the spinner, between a source not yet stored and a stored one. One checks
 * that a suggestion push carried in the launch intent opens that story's details. Each test builds
 * HomeActivity from the intent that TestApp.storeCatalogue returns for a source id and name, then
 * waits or settles so replies and posted work land before the asserts.
 */
package dalrelia.manga.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.fragment.HomeTopAllFragment;
import dalrelia.manga.reader.fragment.HomeTopFeatureGroupFragment;
import dalrelia.manga.reader.fragment.HomeTopNewUpdateFragment;
import dalrelia.manga.reader.model.ComicItem;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() throws Exception {
        TestApp.freshProcess();
        TestApp.startServer();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    private static void clickTab(TabLayout tabs, int position) {
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(position).performClick();
    }

    @Test
    public void tabsSwitchAreasFilterShowsOnAllTabSearchOpens() throws Exception {
        Intent intent = TestApp.storeCatalogue(2, "Manga Shelf");
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        TestApp.settle(300);
        View filterBtn = activity.findViewById(R.id.filterBtn);
        TabLayout areaTabs = (TabLayout) activity.findViewById(R.id.homeAreaTabs);
        // Area fragments are found by the tag "area" plus their index; area0 holds the inner tab
        // layout used next.
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("area0");
        // The filter button starts hidden and is expected to show only while inner tab 2 is
        // selected.
        assertEquals(View.GONE, filterBtn.getVisibility());

        clickTab((TabLayout) home.getView().findViewById(R.id.tab_layout), 2);
        assertEquals(View.VISIBLE, filterBtn.getVisibility());

        // The filter opens the drawer; a checked category narrows the All tab's list.
        filterBtn.performClick();
        TestApp.settle(500);
        View allTab = null;
        // Keeps the last child fragment that is a HomeTopAllFragment; if there is none, allTab
        // stays null and the next lookup throws.
        for (Fragment tab : home.getChildFragmentManager().getFragments()) {
            allTab = tab instanceof HomeTopAllFragment ? tab.getView() : allTab;
        }
        RecyclerView allList = (RecyclerView) allTab.findViewById(R.id.homeTopReadRecyclerView);
        int allCount = allList.getAdapter().getItemCount();
        RecyclerView categories = (RecyclerView) activity.findViewById(R.id.expandedLeftMenu);
        // Child 1 of the drawer's category list is clicked; the test only requires that the All
        // tab then holds fewer items than before.
        categories.getChildAt(1).performClick();
        assertTrue(allList.getAdapter().getItemCount() < allCount);

        // Area 1 is shown by hiding area0 rather than removing it, and the filter button is hidden
        // with it.
        clickTab(areaTabs, 1);
        TestApp.settle(100);
        assertTrue(home.isHidden());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("area1").isVisible());
        assertEquals(View.GONE, filterBtn.getVisibility());

        clickTab(areaTabs, 2);
        // Area 2 is not looked up as a fragment; its tab swaps the downloads layout in for the
        // home container.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloadsLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.homeContainer).getVisibility());

        clickTab(areaTabs, 3);
        TestApp.settle(100);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("area3").isVisible());

        clickTab(areaTabs, 0);
        // Inner tab 2, chosen earlier, is still selected in area0, so the filter button shows
        // again.
        assertEquals(View.VISIBLE, filterBtn.getVisibility());

        activity.findViewById(R.id.searchBtn).performClick();
        // The shadow records the started intent instead of launching it, so its target class can
        // be checked.
        assertEquals(SearchActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Waits until the featured, new and all tabs and the drawer show the given texts. */
    private static void waitForSource(HomeActivity home, String featured, String updated, String ranked, String genre) throws Exception {
        // HomeTabsTest.tab finds an inner tab fragment by its class; the fourth view is the
        // drawer's category list.
        View[] views = {HomeTabsTest.tab(home, HomeTopFeatureGroupFragment.class).getView(),
                HomeTabsTest.tab(home, HomeTopNewUpdateFragment.class).getView(),
                HomeTabsTest.tab(home, HomeTopAllFragment.class).getView(), home.findViewById(R.id.expandedLeftMenu)};
        String[] texts = {featured, updated, ranked, genre};
        // Polls each view in turn until some descendant shows its text, so the method returns only
        // once all four sections have loaded.
        for (int i = 0; i < views.length; i++) {
            final View view = views[i];
            final String text = texts[i];
            TestApp.waitFor(() -> TestApp.withText(view, text) != null);
        }
    }

    @Test
    public void theSourceChooserDownloadsANewSourceAndSwitchesBackToAStoredOneInPlace() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, TestApp.storeCatalogue(2, "Manga Shelf")).setup().get();
        Spinner sources = (Spinner) home.findViewById(R.id.sourceSpinner);
        // The sources of the countries reply, the current one chosen.
        assertEquals(3, sources.getCount());
        assertEquals("Manga Shelf", sources.getSelectedItem());
        waitForSource(home, "The Last Lantern", "Iron Blossom", "Paper Moon Detective", "Fantasy");

        // Hondana is not stored: SplashActivity downloads it and opens a home on it.
        sources.setSelection(2, false);
        TestApp.settle(100);
        assertTrue(home.isFinishing());
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        // The splash screen downloads the source in the background, so the test polls until it has
        // started its next activity, the new home.
        TestApp.waitFor(() -> Shadows.shadowOf(splash).peekNextStartedActivity() != null);
        home = Robolectric.buildActivity(HomeActivity.class, Shadows.shadowOf(splash).getNextStartedActivity()).setup().get();
        sources = (Spinner) home.findViewById(R.id.sourceSpinner);
        assertEquals("Hondana", sources.getSelectedItem());
        waitForSource(home, "Hoshizora Diner", "Tōkyō Mecha Works", "Yoru no Shōnen", "Mecha");

        // Manga Shelf is stored: it opens in place, with no download, and Hondana stays stored.
        sources.setSelection(1, false);
        TestApp.settle(100);
        // A stored source opens without finishing the activity or starting another, and id 2 is
        // saved under "source_id" in preferences as well as in MyApplication.sourceId.
        assertFalse(home.isFinishing());
        assertNull(Shadows.shadowOf(home).peekNextStartedActivity());
        assertEquals(2, MyApplication.sourceId);
        assertEquals(2, MyApplication.getInstance().getSharedPreferences().getInt("source_id", 0));
        waitForSource(home, "The Last Lantern", "Iron Blossom", "Paper Moon Detective", "Fantasy");
        // Mecha belongs only to the other source, so its absence shows that the drawer was
        // reloaded for source 2 rather than added to.
        assertNull(TestApp.withText(home.findViewById(R.id.expandedLeftMenu), "Mecha"));
        // Source 3's 8 stories are still stored after the switch away from it.
        assertEquals(8, DatabaseHelper.getInstance(home).getTotalStoryBySourceId(3));
    }

    @Test
    public void suggestionPushOpensTheStory() throws Exception {
        // The push data rides in the launch intent as extras: type "suggestion" and the story id
        // as the string "201".
        Intent intent = TestApp.storeCatalogue(2, "Manga Shelf")
                .putExtra("type", "suggestion").putExtra("story_id", "201");
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();

        // HomeActivity starts ObserverManager with the push extras; the test runs that service by
        // hand with flags 0 and start id 1.
        Intent push = Shadows.shadowOf(activity).getNextStartedService();
        Robolectric.buildService(ObserverManager.class, push).create().startCommand(0, 1);
        // The details intent is read from the application's shadow rather than the activity's,
        // since it is started outside the activity.
        Intent details = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        ComicItem story = (ComicItem) details.getSerializableExtra("item");
        assertEquals(201, story.id);
        // The title was not among the push extras, so the item passed to the details screen
        // carries the stored story's title for id 201.
        assertEquals("Iron Blossom", story.comicTitle);
    }
}
