/*
 * Tests sign-in through LoginActivity. Each test sets the identity the sign-in should return
 * through "reader.signin.*" system properties, and tearDown clears them so they do not carry over
 * to later tests in the same JVM. A receiver registered in setUp records the user sent with every
 * "lg_success" local broadcast, and tests wait on that list to know sign-in has finished. They
 * then check the stored user, the "acctk" token and whether the activity finishes. Phone sign-in
 * goes through an activity started for a result, which answer runs and answers.
 */
package dalrelia.manga.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import dalrelia.manga.reader.common.CacheUtils;
import dalrelia.manga.reader.model.User;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * JUnit creates a new test instance per test method, so this list starts empty in each test.
     */
    private final List<User> broadcastUsers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestApp.freshProcess();
        TestApp.startServer();
        // The receiver is registered after freshProcess, on that process's application instance,
        // so it hears the broadcasts of the activity under test.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcastUsers.add((User) intent.getSerializableExtra("user"));
            }
        }, new IntentFilter("lg_success"));
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
        for (String key : new String[]{"id", "name", "email", "phone"}) {
            System.clearProperty("reader.signin." + key);
        }
    }

    private static void signInAs(String id, String name, String email, String phone) {
        System.setProperty("reader.signin.id", id);
        System.setProperty("reader.signin.name", name);
        System.setProperty("reader.signin.email", email);
        System.setProperty("reader.signin.phone", phone);
    }

    @Test
    public void loginActivitySignsInWithFacebookAndFinishes() throws Exception {
        // An empty phone is passed as "" rather than left unset, so every property key is set.
        signInAs("fb-77", "Lan", "lan@example.com", "");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        activity.findViewById(R.id.loginFacebookBtn).performClick();
        TestApp.waitFor(() -> !broadcastUsers.isEmpty());

        User stored = MyApplication.syncUser();
        assertEquals("Lan", stored.getName());
        assertEquals("lan@example.com", stored.getEmail());
        // The test server gives this new identity user id 2, while the "admin-1" identity in the
        // next test maps to user 1.
        assertEquals(2, stored.userId);
        assertEquals("Lan", broadcastUsers.get(0).getName());
        assertFalse(MyApplication.getInstance().getSharedPreferences().getString("acctk", "").isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void phoneAuthResultReachesTheServerLogin() throws Exception {
        signInAs("admin-1", "", "", "+84901234567");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        activity.findViewById(R.id.loginPhoneBtn).performClick();
        // The phone button starts another activity for a result, and the login only continues once
        // that result comes back.
        answer(activity);
        TestApp.waitFor(() -> !broadcastUsers.isEmpty());

        User stored = CacheUtils.getUserLogin(activity);
        assertEquals("+84901234567", stored.getPhoneNo());
        // No name is given for the phone identity, so the stored user is expected to take its
        // phone number as its name.
        assertEquals("+84901234567", stored.getName());
        assertEquals(1, stored.userId);
        assertTrue(stored.isAdmin());
        assertEquals("admin-token-1", MyApplication.getInstance().getSharedPreferences().getString("acctk", ""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noIdentityCancelsAndStoresNothing() throws Exception {
        // No sign-in properties are set in this test.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        activity.findViewById(R.id.loginFacebookBtn).performClick();
        activity.findViewById(R.id.loginPhoneBtn).performClick();
        answer(activity);
        // There is nothing to wait for here, so a fixed settle gives any asynchronous work time to
        // run before the test checks that nothing was stored, broadcast or finished.
        TestApp.settle(500);

        assertNull(MyApplication.syncUser());
        assertEquals("", MyApplication.getInstance().getSharedPreferences().getString("acctk", ""));
        assertTrue(broadcastUsers.isEmpty());
        assertFalse(activity.isFinishing());
    }

    /** Runs the activity the caller started for a result (and what that one starts) and hands the result back. */
    @SuppressWarnings("unchecked")
    private static void answer(Activity caller) throws Exception {
        Intent started = Shadows.shadowOf(caller).getNextStartedActivity();
        // The activity class is resolved from the started intent's component name, so any callee
        // type can be built with that same intent.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
        Activity callee = Robolectric.buildActivity(type, started).setup().get();
        // If the callee itself started an activity for a result, that one is answered first; the
        // callee needs that result before it finishes.
        if (Shadows.shadowOf(callee).peekNextStartedActivity() != null) {
            answer(callee);
        }
        TestApp.waitFor(callee::isFinishing);
        // The result is delivered against the original intent, which is how Robolectric matches it
        // to the caller's startActivityForResult.
        Shadows.shadowOf(caller).receiveResult(started, Shadows.shadowOf(callee).getResultCode(),
                Shadows.shadowOf(callee).getResultIntent());
    }
}
