/*
 * Drives the home screen's "see more" link for the "Hot this week" group through to
 * TopFeatureDetailActivity. It checks the group title and the six-item grid. It then checks that
 * the first item's favourite button records story 202 both in MyApplication.favoriteId and in
 * DatabaseHelper's getFavorite(2) rows, and that tapping the item starts DetailsActivity with that
 * story. setUp and tearDown wrap every test in TestApp.startServer and TestApp.stopServer.
 */
package dalrelia.manga.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.model.ComicItem;

@RunWith(RobolectricTestRunner.class)
public class TopFeatureDetailActivityTest {

    @Before
    public void setUp() throws Exception {
        TestApp.freshProcess();
        TestApp.startServer();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    @Test
    public void seeMoreOfAFeaturedGroupShowsTheWholeGroupThatOpensDetailsAndTogglesFavorites() throws Exception {
        Intent homeIntent = TestApp.storeCatalogue(2, "Manga Shelf");
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        // Polls through TestApp.waitFor until the "Hot this week" see-more view can be found; the
        // click then looks the view up again instead of keeping the one found inside the callable.
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestApp.seeMoreOf(home.getWindow().getDecorView(), "Hot this week") != null;
            }
        });
        TestApp.seeMoreOf(home.getWindow().getDecorView(), "Hot this week").performClick();
        // Robolectric does not follow the click into a new screen, so the started intent is read
        // from the shadow and the detail activity is built from it by hand, which is how its
        // extras reach the activity.
        Intent intent = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(TopFeatureDetailActivity.class.getName(), intent.getComponent().getClassName());

        TopFeatureDetailActivity activity = Robolectric.buildActivity(TopFeatureDetailActivity.class, intent).setup().get();
        TestApp.settle(100);
        assertEquals("Hot this week", ((TextView) activity.findViewById(R.id.groupTitleLbl)).getText().toString());
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.groupComicsRecyclerView);
        // The group's stories 202, 204, ..., 212 in the server's order.
        assertEquals(6, grid.getAdapter().getItemCount());
        View first = grid.getChildAt(0);
        assertEquals("The Last Lantern", ((TextView) first.findViewById(R.id.comicTitle)).getText().toString());

        // Favouriting is checked in both places; the loop ORs over every stored row, so the order
        // of getFavorite's list does not matter.
        first.findViewById(R.id.favoriteLayoutBtn).performClick();
        assertTrue(MyApplication.favoriteId.contains(202));
        boolean stored = false;
        for (ComicItem item : DatabaseHelper.getInstance(activity).getFavorite(2)) {
            stored |= item.id == 202;
        }
        assertTrue(stored);

        // A click on the item view itself, not its favourite button, must start DetailsActivity
        // carrying the ComicItem as a Serializable "item" extra.
        first.performClick();
        Intent details = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(202, ((ComicItem) details.getSerializableExtra("item")).id);
    }
}
