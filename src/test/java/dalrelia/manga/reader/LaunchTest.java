/*
 * Robolectric tests of the app's launch. Each serves a latest_build made by latestBuild, starts
 * SplashActivity, and checks which screen it starts next and what it stored in the app's
 * SharedPreferences. The launch helper waits for the first started activity and asserts that the
 * splash finishes exactly when that screen is LatestListActivity. Tests that launch more than once
 * clear the preferences and restart the server between launches, so stored values and replies do
 * not carry over.
 */
package dalrelia.manga.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

/** J1 (launch: latest_build, remote config, push topic) and the build/flag gate that leads to J2. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    private static SharedPreferences prefs() {
        return MyApplication.getInstance().getSharedPreferences();
    }

    /**
     * A null fap leaves the key out, which gives a reply without the flag.
     */
    private static JsonObject latestBuild(int build, Boolean fap) {
        JsonObject value = new JsonObject();
        value.addProperty("build", build);
        if (fap != null) {
            value.addProperty("fap", fap);
        }
        return value;
    }

    /**
     * Replaces latest_build in the test data and serves the result.
     */
    private static void startServer(JsonObject latestBuild) throws Exception {
        JsonObject data = TestApp.data();
        data.add("latest_build", latestBuild);
        TestApp.startServer(TestApp.dataFile(data));
    }

    /** Launches the app (first run) and returns the screen it goes on to: the tutorial or LatestListActivity. */
    private static String launch() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final ShadowActivity shadow = Shadows.shadowOf(splash);
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peekNextStartedActivity leaves the intent in place, so the get below still
                // returns it.
                return shadow.peekNextStartedActivity() != null;
            }
        });
        String next = shadow.getNextStartedActivity().getComponent().getClassName();
        assertEquals(next.equals(LatestListActivity.class.getName()), splash.isFinishing());
        return next;
    }

    @Test
    public void launchStoresBuildAndFlagTakesRemoteConfigAndStartsTheTutorial() throws Exception {
        TestApp.startServer();
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Shadows.shadowOf(splash).peekNextStartedActivity() != null;
            }
        });
        // The tutorial is started for a result with request code 2410, and the splash stays open
        // waiting for it.
        ShadowActivity.IntentForResult tutorial = Shadows.shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(TutorialActivity.class.getName(), tutorial.intent.getComponent().getClassName());
        assertEquals(2410, tutorial.requestCode);
        assertFalse(splash.isFinishing());

        // data.json's latest_build is {build 0, fap false}.
        assertEquals(0, prefs().getInt("latestBuild", -1));
        assertFalse(prefs().getBoolean("fapfapfap", true));
        assertFalse(prefs().getBoolean("first_time_using", true));
        // The remote config has no values and the app sets no defaults: each key stores the static default.
        for (String key : new String[]{"facebook_native_ads", "facebook_banner_ads", "admob_application",
                "admob_native_ads", "admob_banner_ads", "admob_native_ads_small", "ads_priority_new",
                "mopub_banner_ads", "mopub_native_ads", "adincube_app_key", "appnext_api_key"}) {
            // The key doubles as the assertion message, so a failure names it.
            assertEquals(key, "", prefs().getString(key, null));
        }
        assertTrue(prefs().contains("content18plusmanual"));
        assertFalse(prefs().getBoolean("content18plusmanual", true));
    }

    @Test
    public void gateOpensLatestListOnlyWhenTheFlagIsSetAndTheBuildIsNotOlderOrUnknown() throws Exception {
        // Installed versionCode is 1; build 1 with fap true is LatestListActivityTest's case.
        Object[][] cases = {{0, true, TutorialActivity.class}, {-1, true, LatestListActivity.class},
                {5, false, TutorialActivity.class}};
        for (Object[] c : cases) {
            // Cleared for each case so every launch is a first run and no stored build or flag
            // from the previous case leaks in.
            prefs().edit().clear().commit();
            startServer(latestBuild((Integer) c[0], (Boolean) c[1]));
            assertEquals(c[0] + "/" + c[1], ((Class<?>) c[2]).getName(), launch());
            // The reply's build is stored whichever screen followed.
            assertEquals(c[0], prefs().getInt("latestBuild", 99));
            TestApp.stopServer();
        }
    }

    @Test
    public void replyWithoutTheFlagOrNoReplyFallsBackToTheStoredValues() throws Exception {
        // A reply lacking "fap" uses the stored build and flag, not the reply's build.
        prefs().edit().putInt("latestBuild", 0).putBoolean("fapfapfap", true).commit();
        startServer(latestBuild(5, null));
        assertEquals(TutorialActivity.class.getName(), launch());
        assertEquals(0, prefs().getInt("latestBuild", 99));
        assertTrue(prefs().getBoolean("fapfapfap", false));
        TestApp.stopServer();

        // The server down: the stored values again; with none stored, -1 and true open LatestListActivity.
        TestApp.startServer().stop();
        TestApp.server = null;
        prefs().edit().clear().putInt("latestBuild", 0).putBoolean("fapfapfap", true).commit();
        assertEquals(TutorialActivity.class.getName(), launch());
        prefs().edit().clear().commit();
        assertEquals(LatestListActivity.class.getName(), launch());
        // With nothing stored, the fallback stores -1 and true, which the gate reads as an unknown
        // build with the flag set.
        assertEquals(-1, prefs().getInt("latestBuild", 99));
        assertTrue(prefs().getBoolean("fapfapfap", false));
    }
}
