/*
 * Robolectric tests that build HomeActivity from an intent made by TestApp.storeCatalogue and
 * check what its home area shows and starts, against a local test server that setUp starts and
 * tearDown stops. Each test finds a tab's fragment with tab, waits for loading with
 * TestApp.waitFor or TestApp.settle, then taps views and reads the intents the activity started,
 * the database and the ad events the server recorded. The helpers share no state: text, titleAt
 * and titles read rows, tapTarget resolves what a tap hits, iconOf and storedFavorite check the
 * favorite heart, and promotion waits for the next start-up dialog. Robolectric does not run
 * screens that a tap starts, so the tests build them from the captured intent.
 */
package dalrelia.manga.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.dalravel.CollectionAdapter;
import com.dalravel.model.PromoteItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import dalrelia.manga.reader.adapter.HomeGroupItem1stStyleAdapter;
import dalrelia.manga.reader.adapter.HomeGroupItem2ndStyleAdapter;
import dalrelia.manga.reader.adapter.HomeGroupItemAdapter;
import dalrelia.manga.reader.adapter.HomeGroupsAdapter;
import dalrelia.manga.reader.adapter.LeftMenuAdapter;
import dalrelia.manga.reader.common.CacheUtils;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.fragment.HomeTopAllFragment;
import dalrelia.manga.reader.fragment.HomeTopFeatureGroupFragment;
import dalrelia.manga.reader.fragment.HomeTopNewUpdateFragment;
import dalrelia.manga.reader.model.Banner;
import dalrelia.manga.reader.model.Category;
import dalrelia.manga.reader.model.Collection;
import dalrelia.manga.reader.model.CombinedTag;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.GroupComicItem;
import dalrelia.manga.reader.widget.IndexerWidget;

/** The home area's tabs (Featured, New, All), the collections they open and the start-up promotion. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

    @Before
    public void setUp() throws Exception {
        // TestApp.freshProcess runs before the server starts, and every activity a test builds
        // loads its data from TestApp.server.
        TestApp.freshProcess();
        TestApp.startServer();
    }

    @After
    public void tearDown() {
        // A test that has already stopped the server itself still passes through this stopServer.
        TestApp.stopServer();
    }

    /**
     * Finds the home area fragment tagged "area0" and returns the first of its child fragments
     * that is an instance of type, or null if none is. The area fragment must already exist, so
     * call this only after the activity is set up. It is package-visible, so other tests in the
     * package can reach the same tabs.
     */
    static <T extends Fragment> T tab(HomeActivity home, Class<T> type) {
        Fragment area = home.getSupportFragmentManager().findFragmentByTag("area0");
        for (Fragment fragment : area.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** What a finger on the view taps: the view or its nearest ancestor with a click listener. */
    private static View tapTarget(View view) {
        // Climbs one parent at a time until a view has a click listener, so a tap on a label lands
        // on the row that handles it. The loop relies on such an ancestor existing, because it
        // casts each parent to View.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * The id must name a TextView under root, and its text comes back as a plain String for
     * equality checks.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String titleAt(RecyclerView grid, int position) throws Exception {
        // findViewByPosition only returns views that the layout manager has laid out. The row is
        // therefore scrolled into view and settled first; without this, an off-screen position
        // yields null.
        grid.scrollToPosition(position);
        TestApp.settle(60);
        return text(grid.getLayoutManager().findViewByPosition(position), R.id.comicTitle);
    }

    private static List<String> titles(RecyclerView grid) throws Exception {
        List<String> titles = new ArrayList<>();
        // Reads every adapter position in order, not just the rows on screen, scrolling to each
        // one through titleAt, so the list gives the adapter's full order.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            titles.add(titleAt(grid, i));
        }
        return titles;
    }

    private static int iconOf(View view) {
        // Reads the shown drawable's Robolectric shadow to get the resource id it was created
        // from, so a test can tell the active heart from the plain one.
        return Shadows.shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static boolean storedFavorite(int id) {
        // Reads the favorites the database holds for 2, the same number the tests pass to
        // TestApp.storeCatalogue, and matches by story id. This checks the stored copy, while
        // MyApplication.favoriteId holds the in-memory one.
        for (ComicItem item : DatabaseHelper.getInstance(MyApplication.getInstance()).getFavorite(2)) {
            if (item.id == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void featuredTabShowsBannersGroupsInTheirStylesAndCollectionsThatOpen() throws Exception {
        Intent intent = TestApp.storeCatalogue(2, "Manga Shelf");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        View featured = tab(home, HomeTopFeatureGroupFragment.class).getView();
        final ViewGroup container = (ViewGroup) featured.findViewById(R.id.containerLayout);
        // The six children are the slider, the first group, the collection strip, its ad slot,
        // then the second and third groups, which is why the indexes below skip 3.
        TestApp.waitFor(() -> container.getChildCount() == 6);
        // Lets the groups' inner lists lay out their cells, since findViewByPosition below needs
        // them laid out.
        TestApp.settle(100);

        // The banner slider, then the top_hot groups in the server's order, with the collection
        // strip and its ad slot before group 1 (the collections' index).
        View slider = container.getChildAt(0).findViewById(R.id.slider);
        assertNotNull(slider);
        assertEquals("Hot this week", text(container.getChildAt(1), R.id.groupTitle));
        RecyclerView strip = (RecyclerView) container.getChildAt(2).findViewById(R.id.groupCollectionList);
        assertNotNull(strip);
        assertEquals("Editor's picks", text(container.getChildAt(4), R.id.groupTitle));
        assertEquals("All-time top", text(container.getChildAt(5), R.id.groupTitle));

        // Each group's style: 1 a row of tiles, 2 a row of cards, 3 a grid of 9 (portrait) of its
        // 12 with no "see more", whose last cell opens the group.
        RecyclerView hot = (RecyclerView) container.getChildAt(1).findViewById(R.id.groupRecyclerView);
        assertTrue(hot.getAdapter() instanceof HomeGroupItem1stStyleAdapter);
        assertEquals(6, hot.getAdapter().getItemCount());
        RecyclerView picks = (RecyclerView) container.getChildAt(4).findViewById(R.id.groupRecyclerView);
        assertTrue(picks.getAdapter() instanceof HomeGroupItem2ndStyleAdapter);
        assertEquals(4, picks.getAdapter().getItemCount());
        RecyclerView top = (RecyclerView) container.getChildAt(5).findViewById(R.id.groupRecyclerView);
        assertTrue(top.getAdapter() instanceof HomeGroupItemAdapter);
        // In portrait, 9 of the group's 12 cells show. The ninth, at position 8, carries the
        // coverLastItem overlay and opens the whole group instead of a comic.
        assertEquals(9, top.getAdapter().getItemCount());
        assertEquals(View.GONE, container.getChildAt(5).findViewById(R.id.viewMoreLayout).getVisibility());
        View lastCell = top.getLayoutManager().findViewByPosition(8);
        assertEquals(View.VISIBLE, lastCell.findViewById(R.id.coverLastItem).getVisibility());
        lastCell.performClick();
        // getNextStartedActivity removes the intent it returns, so each later call in this test
        // sees only the starts made after it.
        Intent group = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(TopFeatureDetailActivity.class.getName(), group.getComponent().getClassName());
        assertEquals("All-time top", ((GroupComicItem) group.getSerializableExtra("item")).title);

        // A comic opens its details; its heart adds and removes the favorite.
        View tile = hot.getLayoutManager().findViewByPosition(0);
        assertEquals("The Last Lantern", text(tile, R.id.comicTitle));
        tile.performClick();
        Intent details = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        // Tapping a tile passes the comic itself as the "item" extra; 202 is the id behind this
        // title and comes up again for the banner below.
        assertEquals(202, ((ComicItem) details.getSerializableExtra("item")).id);
        // The first tap adds 202 to MyApplication.favoriteId and to the database and switches the
        // icon to the active drawable. The second tap undoes all three, so the test leaves no
        // favorite stored.
        tile.findViewById(R.id.favoriteLayoutBtn).performClick();
        assertTrue(MyApplication.favoriteId.contains(202));
        assertTrue(storedFavorite(202));
        assertEquals(R.drawable.ic_detail_favorit_active, iconOf(tile.findViewById(R.id.favoriteImg)));
        tile.findViewById(R.id.favoriteLayoutBtn).performClick();
        assertFalse(MyApplication.favoriteId.contains(202));
        assertFalse(storedFavorite(202));
        assertEquals(R.drawable.ic_detail_favorit, iconOf(tile.findViewById(R.id.favoriteImg)));

        // An open_detail banner (captioned with the stored title) opens the story; a link_out
        // banner opens its link in the browser.
        tapTarget(TestApp.withText(slider, "The Last Lantern")).performClick();
        details = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(202, ((ComicItem) details.getSerializableExtra("item")).id);
        tapTarget(TestApp.withText(slider, "")).performClick();
        Intent browser = Shadows.shadowOf(home).getNextStartedActivity();
        // The link_out banner goes to the browser with ACTION_VIEW on the test server's URL for
        // story 205, instead of to DetailsActivity.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(TestApp.server.baseUrl() + "/story/205", browser.getDataString());

        // Feedback writes to support; the fan page opens in the browser.
        featured.findViewById(R.id.support_btn).performClick();
        // The support button starts a chooser, so the mail intent is unwrapped from its
        // EXTRA_INTENT before its action and first recipient are checked.
        Intent chooser = Shadows.shadowOf(home).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@comicapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        featured.findViewById(R.id.fb_btn).performClick();
        assertEquals("https://www.facebook.com/examplepage/", Shadows.shadowOf(home).getNextStartedActivity().getDataString());

        // J9: a remote collection lists the stories of the collection detail call ...
        tapTarget(TestApp.withText(strip, "Weekend reads")).performClick();
        Intent remote = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(CollectionDetailActivity.class.getName(), remote.getComponent().getClassName());
        // The collection screen is built from the captured intent. Its stories come from the
        // server, hence the wait for an adapter before reading.
        CollectionDetailActivity remoteScreen = Robolectric.buildActivity(CollectionDetailActivity.class, remote).setup().get();
        final RecyclerView remoteGrid = (RecyclerView) remoteScreen.findViewById(R.id.homeTopReadRecyclerView);
        TestApp.waitFor(() -> remoteGrid.getAdapter() != null);
        assertEquals("Weekend reads", remoteScreen.getSupportActionBar().getTitle());
        // Titles are compared in adapter order, which is the order of the collection detail reply.
        assertEquals(Arrays.asList("Iron Blossom", "Midnight Bakery", "Hollow Crown", "Café Lumière", "Señorita Blade"),
                titles(remoteGrid));

        // ... a local one the source's stored stories of its genre, best rank first (18+ hidden).
        tapTarget(TestApp.withText(strip, "Fantasy")).performClick();
        Intent local = Shadows.shadowOf(home).getNextStartedActivity();
        // The strip's local entry carries a Collection whose isLocally is true; its screen is
        // built from this intent just as the remote one was.
        assertTrue(((Collection) local.getSerializableExtra("collection")).isLocally());
        CollectionDetailActivity localScreen = Robolectric.buildActivity(CollectionDetailActivity.class, local).setup().get();
        RecyclerView localGrid = (RecyclerView) localScreen.findViewById(R.id.homeTopReadRecyclerView);
        // No wait for an adapter comes before this read; titles settles at each position as it
        // scrolls.
        assertEquals(Arrays.asList("Tidebreaker", "Midnight Bakery", "Fox and Ferryman", "The Last Lantern",
                "Ember Knight", "Señorita Blade"), titles(localGrid));
        localGrid.getLayoutManager().findViewByPosition(0).performClick();
        // The start is read from the collection screen's shadow, not the home's, because that
        // screen made it; its first row is story 212.
        details = Shadows.shadowOf(localScreen).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(212, ((ComicItem) details.getSerializableExtra("item")).id);
    }

    @Test
    public void newUpdatesTabListsTheWeeksUpdatesOfTheCurrentSource() throws Exception {
        Intent intent = TestApp.storeCatalogue(2, "Manga Shelf");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        final RecyclerView grid = (RecyclerView) tab(home, HomeTopNewUpdateFragment.class).getView()
                .findViewById(R.id.homeTopReadRecyclerView);
        // Waits until the reply fills the grid with all 7 updates, then settles so that row 0 is
        // laid out.
        TestApp.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 7);
        TestApp.settle(60);
        View first = grid.getLayoutManager().findViewByPosition(0);
        assertEquals("Iron Blossom", text(first, R.id.comicTitle));
        // The badge counts the chapters added this week.
        assertEquals("2", text(first, R.id.badgeTxt));
        first.performClick();
        Intent details = Shadows.shadowOf(home).getNextStartedActivity();
        // The first row opens story 201.
        assertEquals(201, ((ComicItem) details.getSerializableExtra("item")).id);

        // After the source changes (SplashActivity reloads another catalogue, as the app does),
        // the home lists that source's updates.
        Intent other = TestApp.storeCatalogue(3, "Hondana");
        // A new HomeActivity is built from the second catalogue's intent instead of reusing the
        // first; its grid holds only that source's three updates.
        HomeActivity otherHome = Robolectric.buildActivity(HomeActivity.class, other).setup().get();
        final RecyclerView otherGrid = (RecyclerView) tab(otherHome, HomeTopNewUpdateFragment.class).getView()
                .findViewById(R.id.homeTopReadRecyclerView);
        TestApp.waitFor(() -> otherGrid.getAdapter() != null);
        assertEquals(Arrays.asList("Hoshizora Diner", "Kumo no Ue", "Tōkyō Mecha Works"), titles(otherGrid));

        // With the server gone the request fails: the spinner stops.
        TestApp.stopServer();
        // The offline home reuses the second intent. With no server its request fails, and the
        // test passes only once loadingBar is GONE, so a failed request must still hide the
        // spinner.
        HomeActivity offline = Robolectric.buildActivity(HomeActivity.class, other).setup().get();
        final View loading = tab(offline, HomeTopNewUpdateFragment.class).getView().findViewById(R.id.loadingBar);
        TestApp.waitFor(() -> loading.getVisibility() == View.GONE);
    }

    @Test
    public void allComicsSortFilterByStatusAndCategoryAndJumpWhileScrollingHidesTheChrome() throws Exception {
        String link = TestApp.server.baseUrl() + "/story/201";
        // The "type" and "link_out" extras make the home start as if opened from a "web" push
        // whose link is story 201 on the test server.
        Intent intent = TestApp.storeCatalogue(2, "Manga Shelf").putExtra("type", "web").putExtra("link_out", link);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // Lets start-up work run, including the service start that is checked next.
        TestApp.settle(200);

        // J6: a "web" push the home was opened with opens its link in the browser.
        Intent push = Shadows.shadowOf(home).getNextStartedService();
        Robolectric.buildService(ObserverManager.class, push).create().startCommand(0, 1);
        // The service's browser start is recorded on the application's shadow, not the activity's.
        Intent browser = Shadows.shadowOf(home.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());
        View all = tab(home, HomeTopAllFragment.class).getView();
        RecyclerView grid = (RecyclerView) all.findViewById(R.id.homeTopReadRecyclerView);

        // J6: scrolling down hides the toolbar and the area tabs (the list's next layout keeps
        // them hidden), scrolling up brings them back.
        grid.scrollBy(0, 300);
        TestApp.settle(60);
        // Scrolling 300 pixels down, followed by a settle for the next layout, hides both views.
        // The reverse scroll is checked without settling, so they reappear during the scroll
        // itself.
        assertEquals(View.GONE, home.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.homeAreaTabs).getVisibility());
        grid.scrollBy(0, -300);
        assertEquals(View.VISIBLE, home.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.homeAreaTabs).getVisibility());

        // The source's stories from the database, 18+ categories (Mature, Harem) hidden, by rank.
        assertEquals(18, grid.getAdapter().getItemCount());
        assertEquals("Paper Moon Detective", titleAt(grid, 0));
        assertEquals("Iron Blossom", titleAt(grid, 17));

        Spinner sort = (Spinner) all.findViewById(R.id.filterSpinner);
        // Spinner position 2 puts Brass Heart first and Witch of the North Pier last. Each
        // selection is followed by a settle so the grid reloads before it is read.
        sort.setSelection(2);
        TestApp.settle(100);
        assertEquals("Brass Heart", titleAt(grid, 0));
        assertEquals("Witch of the North Pier", titleAt(grid, 17));

        // Update times are stored once a story's details have been read; unread ones come first.
        DatabaseHelper.getInstance(home).getWritableDatabase().execSQL("UPDATE Stories SET updated_time = "
                + Utils.convertPubDate("2024-04-20 15:00:00") + " WHERE story_id = 205");
        DatabaseHelper.getInstance(home).getWritableDatabase().execSQL("UPDATE Stories SET updated_time = "
                + Utils.convertPubDate("2024-03-13 14:00:00") + " WHERE story_id = 212");
        // Position 1 sorts by update time with the unset ones first. The two dated stories
        // therefore take the last places: Tidebreaker (story 212, the earlier time) at 16, then
        // Ember Knight at 17.
        sort.setSelection(1);
        TestApp.settle(100);
        assertEquals("Tidebreaker", titleAt(grid, 16));
        assertEquals("Ember Knight", titleAt(grid, 17));

        // Position 0 goes back to rank order, with Paper Moon Detective first again.
        sort.setSelection(0);
        TestApp.settle(100);
        assertEquals("Paper Moon Detective", titleAt(grid, 0));

        // The indexer: labels by tenths of the source's 20 stories; a touch at its bottom jumps
        // to item 18 / 10 * 10.
        IndexerWidget indexer = (IndexerWidget) all.findViewById(R.id.indexer);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < indexer.getChildCount(); i++) {
            labels.add(((TextView) indexer.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("0", "2", "4", "6", "8"), labels);
        View bar = all.findViewById(R.id.indexerSeekBar);
        // A down then an up at x 5 and y equal to the bar's height is a touch at its very bottom.
        // In integer arithmetic 18 / 10 * 10 = 10, so the list leaves position 0 and shows
        // position 10.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight(), 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, bar.getHeight(), 0));
        TestApp.settle(60);
        LinearLayoutManager layout = (LinearLayoutManager) grid.getLayoutManager();
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        assertTrue(layout.findLastVisibleItemPosition() >= 10);

        // The drawer (its button shows on this tab) filters by status and by categories, all of
        // them at once.
        TabLayout tabs = (TabLayout) tab(home, HomeTopAllFragment.class).getParentFragment().getView().findViewById(R.id.tab_layout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(2).performClick();
        home.findViewById(R.id.filterBtn).performClick();
        // A long settle lets the drawer open and lay out its rows before they are searched by
        // text.
        TestApp.settle(300);
        RecyclerView drawer = (RecyclerView) home.findViewById(R.id.expandedLeftMenu);
        View clearFilter = home.findViewById(R.id.clearFilterBtn);
        tapTarget(TestApp.withText(drawer, "Completed")).performClick();
        tapTarget(TestApp.withText(drawer, "Fantasy")).performClick();
        // Completed with Fantasy leaves two stories. Adding Adventure keeps only the one in both
        // genres, so the chosen categories narrow the list together.
        assertEquals(Arrays.asList("Midnight Bakery", "Señorita Blade"), titles(grid));
        tapTarget(TestApp.withText(drawer, "Adventure")).performClick();
        assertEquals(Arrays.asList("Midnight Bakery"), titles(grid));
        // Tapping Completed again drops the status, leaving Fantasy plus Adventure across all
        // statuses: three stories.
        tapTarget(TestApp.withText(drawer, "Completed")).performClick();
        assertEquals(Arrays.asList("The Last Lantern", "Midnight Bakery", "Tidebreaker"), titles(grid));
        assertEquals(View.VISIBLE, clearFilter.getVisibility());

        clearFilter.performClick();
        TestApp.settle(60);
        assertEquals(View.GONE, clearFilter.getVisibility());
        // Clearing removes every filter, hides the clear button and brings back at least the 18
        // unfiltered rows.
        assertTrue(grid.getAdapter().getItemCount() >= 18);
        // Clearing a status with a genre drops the status too.
        tapTarget(TestApp.withText(drawer, "Completed")).performClick();
        tapTarget(TestApp.withText(drawer, "Fantasy")).performClick();
        clearFilter.performClick();
        TestApp.settle(60);
        assertTrue(grid.getAdapter().getItemCount() >= 18);
        // The Fantasy row's checkbox is found through its tapTarget row and must be unchecked
        // after clearing.
        assertFalse(((android.widget.CompoundButton) tapTarget(TestApp.withText(drawer, "Fantasy"))
                .findViewById(R.id.cateSelection)).isChecked());
        // Another status replaces the one picked.
        tapTarget(TestApp.withText(drawer, "Completed")).performClick();
        tapTarget(TestApp.withText(drawer, "Fantasy")).performClick();
        // Picking Ongoing while Completed is on swaps the status, so the result is the Ongoing
        // Fantasy stories; TreeSets compare them regardless of order.
        tapTarget(TestApp.withText(drawer, "Ongoing")).performClick();
        TestApp.settle(60);
        assertEquals(new java.util.TreeSet<>(Arrays.asList("The Last Lantern", "Ember Knight", "Tidebreaker",
                "Zero Gravity Club", "Fox and Ferryman")), new java.util.TreeSet<>(titles(grid)));
        assertEquals(View.VISIBLE, clearFilter.getVisibility());
    }

    @Test
    public void rowsBoundAgainShowOnlyTheirOwnComicsSlidesAndChecks() throws Exception {
        // A bare Activity serves as the context, so the adapters run without the home screen.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        String image = TestApp.server.baseUrl() + "/img/cover/202.png";
        // A group row recycled for another group lists that group's comics; a banner row bound
        // twice holds its slide once.
        ArrayList<GroupComicItem> groups = new ArrayList<>();
        // Builds three groups holding 1, 2 and 3 copies of one ComicItem. The third group is the
        // banner type, and each group has one open_detail banner for story 202.
        for (int size = 1; size <= 3; size++) {
            GroupComicItem group = new GroupComicItem();
            group.comicItems = new ArrayList<>(Collections.nCopies(size, new ComicItem()));
            group.type = size == 3 ? HomeGroupsAdapter.TYPE_BANNER : HomeGroupsAdapter.TYPE_GROUP;
            group.banners = new ArrayList<>(Arrays.asList(new Banner("1", 202, image, "", "open_detail")));
            groups.add(group);
        }
        HomeGroupsAdapter adapter = new HomeGroupsAdapter(groups, activity, null);
        HomeGroupsAdapter.MainHolder row = (HomeGroupsAdapter.MainHolder) adapter.createViewHolder(parent, HomeGroupsAdapter.TYPE_GROUP);
        // One holder is bound to group 0 and then to group 1. Its inner list must count group 1's
        // two comics, not one left over from group 0 and not three added together.
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);
        assertEquals(2, row.recyclerView.getAdapter().getItemCount());
        HomeGroupsAdapter.BannerHolder banner = (HomeGroupsAdapter.BannerHolder) adapter.createViewHolder(parent, HomeGroupsAdapter.TYPE_BANNER);
        // Binding the same banner row twice must leave its slider with one slide. getRealAdapter
        // is private in SliderLayout, so reflection reads the pager adapter.
        adapter.bindViewHolder(banner, 2);
        adapter.bindViewHolder(banner, 2);
        Method slides = SliderLayout.class.getDeclaredMethod("getRealAdapter");
        slides.setAccessible(true);
        assertEquals(1, ((PagerAdapter) slides.invoke(banner.sliderLayout)).getCount());

        // A checked promotion row recycled for another app shows that app's own state.
        CollectionAdapter apps = new CollectionAdapter(activity, R.layout.style_start_collection_item, activity.getLayoutInflater(),
                new ArrayList<>(Arrays.asList(new PromoteItem("Sky Notes", image, false, ""), new PromoteItem("Puzzle Garden", image, false, ""))));
        // Row 0 is inflated fresh, then checked, then passed back as the convertView for row 1.
        View view = apps.getView(0, null, parent);
        CheckBox check = (CheckBox) view.findViewById(R.id.selectCollectCbxSS);
        check.setChecked(true);
        // The recycled view shows row 1 unchecked while the adapter still lists only Sky Notes as
        // selected, so the checked state follows the item, not the view.
        assertFalse(((CheckBox) apps.getView(1, view, parent).findViewById(R.id.selectCollectCbxSS)).isChecked());
        assertEquals("Sky Notes", apps.getSlectedItems().get(0).getItemName());
        assertEquals(1, apps.getSlectedItems().size());
        // So does a category row, whose tag tells the shared listener which row it is.
        LeftMenuAdapter menu = new LeftMenuAdapter(activity, R.layout.right_menu_item_layout,
                new ArrayList<>(Arrays.asList(new Category(), new Category())), null);
        // Runs the same check on the category drawer: the box checked for row 0 is cleared when
        // its view is reused for row 1.
        view = menu.getView(0, null, parent);
        CompoundButton box = (CompoundButton) view.findViewById(R.id.cateSelection);
        box.setChecked(true);
        menu.getView(1, view, parent);
        assertFalse(box.isChecked());
        // After rebinding, the box's CombinedTag id is 1, the position the view now shows.
        assertEquals(1, ((CombinedTag) box.getTag()).id);
    }

    private static Dialog promotion(final Dialog previous) throws Exception {
        // Waits until a showing dialog differs from previous, so a start's dialog is not mistaken
        // for one an earlier start left behind. With null, any showing dialog counts.
        TestApp.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog != previous && dialog.isShowing();
        });
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void startDialogPromotesAnAppAndRemembersWhatTheUserChose() throws Exception {
        Intent intent = TestApp.storeCatalogue(2, "Manga Shelf");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // The ads service's apps by ascending order: Sky Notes (1) before Puzzle Garden (2).
        Dialog first = promotion(null);
        // The dialog has a window of its own, so its fields are read from its decor view.
        assertEquals("Sky Notes", text(first.getWindow().getDecorView(), R.id.ss_promoteAppLbl));
        assertEquals("Notes that sync.", text(first.getWindow().getDecorView(), R.id.ss_promoteAppDescription));
        // OK closes the dialog, opens the app's download link on the test server with ACTION_VIEW,
        // and reports a click event for adid2, the first app's id.
        first.findViewById(R.id.ss_okBtn).performClick();
        assertFalse(first.isShowing());
        Intent download = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(TestApp.server.baseUrl() + "/ads/app/adid2", download.getDataString());
        TestApp.waitFor(() -> TestApp.server.adEventCount("adid2", "click") == 1);

        // The next start promotes the app not shown yet; skipped, it comes back on the start after.
        Robolectric.buildActivity(HomeActivity.class, intent).setup();
        Dialog next = promotion(first);
        assertEquals("Puzzle Garden", text(next.getWindow().getDecorView(), R.id.ss_promoteAppLbl));
        // Cancel reports "later" for adid1, the second app, which is then promoted again on the
        // next start.
        next.findViewById(R.id.ss_cancelBtn).performClick();
        TestApp.waitFor(() -> TestApp.server.adEventCount("adid1", "later") == 1);

        Robolectric.buildActivity(HomeActivity.class, intent).setup();
        Dialog again = promotion(next);
        assertEquals("Puzzle Garden", text(again.getWindow().getDecorView(), R.id.ss_promoteAppLbl));
        // Close hides the dialog and reports "close"; both apps are then recorded as shown, in the
        // order adid2, adid1.
        again.findViewById(R.id.ss_closeBtn).performClick();
        assertFalse(again.isShowing());
        TestApp.waitFor(() -> TestApp.server.adEventCount("adid1", "close") == 1);
        assertEquals(Arrays.asList("adid2", "adid1"), CacheUtils.getShowedAdIds(home));
    }
}
