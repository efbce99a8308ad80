/*
 * Runs the first-launch flow from SplashActivity, which starts TutorialActivity for a result. The
 * test builds two tutorials from that same intent: one is left through the skip link and one
 * through the allow button, and only allow may store "receive_push" as true. It then hands the
 * splash a cancelled result and waits for exactly three children in its container while the splash
 * layout is gone. The server is started inside the test and stopped in tearDown.
 */
package dalrelia.manga.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

/** J3: the first-run tutorial, the notification opt-in, and on to the source check. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    /**
     * Shows the given pager page and returns its fragment's view. It relies on the tag format
     * FragmentPagerAdapter gives its fragments, "android:switcher:<pager id>:<position>", so a
     * different adapter type would make the lookup return null. setCurrentItem runs without smooth
     * scrolling and is followed by TestApp.settle before the lookup; a position whose fragment was
     * never created gives a NullPointerException on getView.
     */
    private static View page(TutorialActivity tutorial, int position) throws Exception {
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.viewPager);
        pager.setCurrentItem(position, false);
        TestApp.settle(50);
        Fragment page = tutorial.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
        return page.getView();
    }

    @Test
    public void firstRunShowsThePagesAllowStoresPushAndTheSourceCheckFollows() throws Exception {
        TestApp.startServer();
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the started intent queued, so the get call after the wait can still
                // take it.
                return Shadows.shadowOf(splash).peekNextStartedActivityForResult() != null;
            }
        });
        Intent intent = Shadows.shadowOf(splash).getNextStartedActivityForResult().intent;

        // Skip: the notification page closes the tutorial without storing the choice; back does nothing.
        TutorialActivity skipped = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        // Three pages; the third, at position 2, holds both the skip link and the allow button.
        assertEquals(3, ((ViewPager) skipped.findViewById(R.id.viewPager)).getAdapter().getCount());
        // Back is swallowed: the activity must still be running after onBackPressed.
        skipped.onBackPressed();
        assertFalse(skipped.isFinishing());
        page(skipped, 2).findViewById(R.id.tvSkip).performClick();
        assertTrue(skipped.isFinishing());
        // Skipping must leave the preference key absent altogether, not merely stored as false.
        assertFalse(MyApplication.getInstance().getSharedPreferences().contains("receive_push"));

        // A second instance is built from the same intent, so the allow path starts from a fresh
        // tutorial and not from the finished one.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        assertEquals(tutorial.getString(R.string.tutorial1),
                ((TextView) page(tutorial, 0).findViewById(R.id.tvDescription)).getText().toString());
        assertEquals(tutorial.getString(R.string.tutorial2),
                ((TextView) page(tutorial, 1).findViewById(R.id.tvDescription)).getText().toString());
        LinearLayout allow = (LinearLayout) page(tutorial, 2).findViewById(R.id.btnAllow);
        allow.performClick();
        assertTrue(tutorial.isFinishing());
        assertTrue(MyApplication.getInstance().getSharedPreferences().getBoolean("receive_push", false));

        // Back on the splash: no catalogue stored, so the countries' source lists show.
        Shadows.shadowOf(splash).receiveResult(intent, Activity.RESULT_CANCELED, null);
        // The cancelled result goes back to the splash on the very intent it started.
        final LinearLayout lists = (LinearLayout) splash.findViewById(R.id.containerHostLayout);
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The condition is exactly three children, not at least three.
                return lists.getChildCount() == 3;
            }
        });
        assertEquals(View.GONE, splash.findViewById(R.id.splashLayout).getVisibility());
    }
}
