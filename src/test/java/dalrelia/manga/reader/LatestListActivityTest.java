/*
 * A Robolectric test that serves a latest_build with the flag set and build 1, waits for
 * SplashActivity to finish and start LatestListActivity, then builds that screen from the captured
 * intent and checks its list of newest chapters.
 */
package dalrelia.manga.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LatestListActivityTest {

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    @Test
    public void splashOpensLatestListWhenServerSaysSoAndItShowsTheNewestChapters() throws Exception {
        // latest_build with fap true and a build not older than this install (versionCode 1).
        JsonObject data = TestApp.data();
        JsonObject latestBuild = new JsonObject();
        latestBuild.addProperty("build", 1);
        latestBuild.addProperty("fap", true);
        data.add("latest_build", latestBuild);
        // There is no setUp here, so the server is started with the edited data inside the test,
        // and tearDown stops it.
        TestApp.startServer(TestApp.dataFile(data));

        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The splash finishes only when the gate sends it to LatestListActivity, so
                // waiting on isFinishing waits for the gate.
                return splash.isFinishing();
            }
        });
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(LatestListActivity.class.getName(), next.getComponent().getClassName());

        LatestListActivity activity = Robolectric.buildActivity(LatestListActivity.class, next).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.latestList);
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for both an adapter and at least one laid-out row, since row 0 is read
                // next.
                return list.getAdapter() != null && list.getChildCount() > 0;
            }
        });
        // Source 1 has 20 stories; the newest one comes first with its last chapter.
        assertEquals(20, list.getAdapter().getCount());
        TextView first = (TextView) list.getChildAt(0).findViewById(R.id.chapterTxt);
        assertEquals("Bí Mật Của Mèo Đen - Chương 8", first.getText().toString());
        assertTrue(list.getChildAt(0).findViewById(R.id.chapterImg).isShown());
    }
}
