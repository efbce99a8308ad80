/*
 * Drives the sign-in screens under Robolectric against the server TestApp starts, with the
 * identity to sign in as set beforehand through reader.signin.* system properties. One test taps
 * the Facebook button on TutorialActivity and checks the stored user and saved token. Another
 * signs in from the More tab through LoginActivity and Account Kit, checks that recents and
 * favorites were merged with the server's lists on both sides, then signs out. A third signs in
 * with a Google account from the tutorial and again from More, the second time through a consent
 * screen. setUp resets process state and sessions so each test begins signed out.
 */
package dalrelia.manga.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.accountkit.AccountKit;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import dalrelia.manga.reader.common.CacheUtils;
import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.User;

/** J4: signing in from the tutorial and from the More tab, the sync that follows, and signing out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        // freshProcess clears the LocalBroadcastManager singleton, recreates the DatabaseHelper
        // and empties MyApplication.favoriteId, so receivers and favorites left by an earlier test
        // cannot react here or skew the favorite sets asserted below.
        TestApp.freshProcess();
        // Sessions and favorites are process state; each test starts as a fresh process would.
        AccessToken.setCurrentAccessToken(null);
        AccountKit.logOut();
        TestApp.startServer();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
        // System properties outlive a test, so every key signInAs may have set is cleared here,
        // including after a failed test.
        for (String key : new String[]{"id", "name", "email", "phone"}) {
            System.clearProperty("reader.signin." + key);
        }
    }

    /** Home's More area, shown. */
    private static View moreArea(ActivityController<HomeActivity> home) throws Exception {
        // Child 0 of the tab strip holds the tab views; index 3 is the fourth tab, whose fragment
        // is tagged area3.
        TabLayout areas = (TabLayout) home.get().findViewById(R.id.homeAreaTabs);
        ((ViewGroup) areas.getChildAt(0)).getChildAt(3).performClick();
        // The 400 ms settle lets the tab switch commit the fragment so its view exists for the
        // lookup.
        TestApp.settle(400);
        return home.get().getSupportFragmentManager().findFragmentByTag("area3").getView();
    }

    /**
     * The identity to sign in as is passed through these properties, which tearDown clears.
     */
    private static void signInAs(String id, String name, String email, String phone) {
        System.setProperty("reader.signin.id", id);
        System.setProperty("reader.signin.name", name);
        System.setProperty("reader.signin.email", email);
        System.setProperty("reader.signin.phone", phone);
    }

    /** The button showing the given text (the sign-in layouts give most of them no id). */
    private static Button button(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text),
                View.FIND_VIEWS_WITH_TEXT);
        // get(0) throws if no view shows the string and takes the first one if several do.
        return (Button) found.get(0);
    }

    /** Runs the activity the caller started for a result and hands the result back. */
    @SuppressWarnings("unchecked")
    private static void answer(Activity caller) throws Exception {
        // This consumes the caller's next started intent, so the call must come right after the
        // caller starts the activity for a result.
        Intent started = Shadows.shadowOf(caller).getNextStartedActivity();
        // The class is resolved from the intent's component name, so whatever screen the caller
        // started can be run.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
        Activity callee = Robolectric.buildActivity(type, started).setup().get();
        // The callee sets its result and finishes on its own; waitFor runs the looper until it is
        // finishing.
        TestApp.waitFor(callee::isFinishing);
        // receiveResult hands the callee's result code and data to the caller as Android would on
        // return.
        Shadows.shadowOf(caller).receiveResult(started, Shadows.shadowOf(callee).getResultCode(),
                Shadows.shadowOf(callee).getResultIntent());
    }

    @Test
    public void tutorialFacebookButtonSignsInAndClosesTheTutorial() throws Exception {
        signInAs("fb-5", "Hoa", "hoa@example.com", "");
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();

        button(tutorial, R.string.la_login_facebook).performClick();
        // The Facebook path ends by finishing the tutorial, so the user and token are read only
        // after that.
        TestApp.waitFor(tutorial::isFinishing);

        User stored = MyApplication.syncUser();
        assertEquals("Hoa", stored.getName());
        assertEquals("fb-5", stored.social_id);
        // userId comes from the server's login reply; 2 is what it returns for this new identity
        // with the data file as shipped.
        assertEquals(2, stored.userId);
        // acctk holds the token from the login reply; only its presence is checked here.
        assertFalse(MyApplication.getInstance().getSharedPreferences().getString("acctk", "").isEmpty());
    }

    /**
     * Builds one recent entry in the server's shape for source 2, with chapter and image index 0
     * and last_time_read as a string of epoch seconds.
     */
    private static JsonObject recent(int id, long time) {
        JsonObject item = new JsonObject();
        item.addProperty("story_id", id);
        item.addProperty("story_name", "Server " + id);
        item.addProperty("chapter_id", 0);
        item.addProperty("image_index", 0);
        item.addProperty("source_id", 2);
        item.addProperty("last_time_read", String.valueOf(time));
        return item;
    }

    private static JsonObject favorite(int id) {
        JsonObject item = new JsonObject();
        item.addProperty("story_id", id);
        item.addProperty("source_id", 2);
        // Every favorite has the same time, so only the set of ids matters in the merge checks.
        item.addProperty("last_time_favorite", 1700000000L);
        return item;
    }

    /**
     * Lists are compared as sorted sets, so order and duplicates from the server do not affect the
     * assertions.
     */
    private static Set<Integer> ids(List<Integer> list) {
        return new TreeSet<>(list);
    }

    @Test
    public void moreTabSignInSyncsRecentsAndFavoritesAndSignOutClearsTheUser() throws Exception {
        Intent homeIntent = TestApp.storeCatalogue(2, "Manga Shelf");
        // Times are epoch seconds, to match last_time_read.
        long now = System.currentTimeMillis() / 1000;
        // The data file's user 1 (Account Kit id admin-1) read 15 stories elsewhere, more lately than
        // the 20 read here; together they are 35, of which the 30 newest are kept.
        JsonArray serverRecents = new JsonArray();
        Set<Integer> newest30 = new TreeSet<>();
        for (int i = 0; i < 15; i++) {
            // Server ids 6001 to 6015 are read from now-1000 to now-986, all newer than any local
            // entry, so all 15 are among the newest 30.
            serverRecents.add(recent(6001 + i, now - 1000 + i));
            newest30.add(6001 + i);
        }
        LibraryTest.pushToServer("user_recent", serverRecents);
        ArrayList<ComicItem> localRecents = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            ComicItem item = new ComicItem();
            item.id = 5001 + i;
            item.sourceId = 2;
            // Local ids 5001 to 5020 are read from now-5000 to now-4981. Of the 35 in total, the
            // oldest five (i below 5, ids 5001 to 5005) fall outside the newest 30.
            item.lastRead = now - 5000 + i;
            localRecents.add(item);
            if (i >= 5) {
                newest30.add(item.id);
            }
        }
        // The local list is cached before HomeActivity is built, so it is already there when
        // sign-in starts the sync.
        CacheUtils.cacheRecent(MyApplication.getInstance(), localRecents);
        // Favorites: 201 and 203 on the server, 202 and 203 here.
        JsonArray serverFavorites = new JsonArray();
        serverFavorites.add(favorite(201));
        serverFavorites.add(favorite(203));
        LibraryTest.pushToServer("user_favorite", serverFavorites);
        DatabaseHelper db = DatabaseHelper.getInstance(MyApplication.getInstance());
        for (int id : new int[]{202, 203}) {
            ComicItem item = new ComicItem();
            item.id = id;
            // The title comes from the stored catalogue, and insertFavorite receives 2, the source
            // every entry here uses.
            item.comicTitle = db.getStoryTitle(id);
            db.insertFavorite(2, item);
        }

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup();
        View more = moreArea(home);
        TextView userName = (TextView) more.findViewById(R.id.userNameTxt);
        // While signed out, the name field shows the login string and is the entry to sign-in.
        assertEquals(home.get().getString(R.string.login), userName.getText().toString());

        userName.performClick();
        Intent loginIntent = Shadows.shadowOf(home.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        // The identity is set only now, after the catalogue load and just before the login screen
        // is built.
        signInAs("admin-1", "", "", "+84901234567");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        button(login, R.string.la_login_account_kit).performClick();
        // The Account Kit button starts another activity for a result; answer runs it and returns
        // its result, after which LoginActivity finishes.
        answer(login);
        TestApp.waitFor(login::isFinishing);
        // The saved token is the one the server's data holds for this user, which shows the server
        // login completed and not only the Account Kit step.
        assertEquals("admin-token-1", MyApplication.getInstance().getSharedPreferences().getString("acctk", ""));

        // lg_success reached the More tab, which merged both lists with the server's.
        TestApp.waitFor(() -> LibraryTest.serverList("user_favorite").size() == 3);
        TestApp.waitFor(() -> LibraryTest.serverList("user_recent").size() == 30);
        // Ids must match and not only counts: the same newest 30 must be on the server and in the
        // local cache.
        assertEquals(newest30, ids(LibraryTest.serverList("user_recent")));
        Set<Integer> cached = new TreeSet<>();
        for (ComicItem item : CacheUtils.getRecents(MyApplication.getInstance())) {
            cached.add(item.id);
        }
        assertEquals(newest30, cached);
        Set<Integer> both = new TreeSet<>(Arrays.asList(201, 202, 203));
        assertEquals(both, ids(LibraryTest.serverList("user_favorite")));
        Set<Integer> stored = new TreeSet<>();
        for (ComicItem item : db.getFavorite(2)) {
            stored.add(item.id);
        }
        assertEquals(both, stored);
        // The in-memory favorite id list must agree with the database after the merge.
        assertEquals(both, new TreeSet<>(MyApplication.favoriteId));

        // Back on the home screen the header shows the user; signing out clears it.
        home.pause().resume();
        assertEquals("+84901234567", userName.getText().toString());
        View logout = more.findViewById(R.id.logoutBtn);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        // Signing out asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the settle, the stored user and the Account Kit token are gone, the header shows
        // the login string again and the logout button is hidden.
        TestApp.settle(50);
        assertNull(MyApplication.syncUser());
        assertNull(AccountKit.getCurrentAccessToken());
        assertEquals(home.get().getString(R.string.login), userName.getText().toString());
        assertEquals(View.GONE, logout.getVisibility());
    }

    /**
     * Picks the device's Google account in the screen's chooser; the screen closes once signed in.
     * With consent, the token comes only after Google's consent screen grants it.
     */
    private static void signInWithGoogle(TutorialActivity screen, boolean consent) throws Exception {
        // The shadow AccountManager holds just this one Google account, so the chooser lists
        // exactly one entry.
        AccountManager accountManager = AccountManager.get(screen);
        Account account = new Account("reader@gmail.com", "com.google");
        Shadows.shadowOf(accountManager).addAccount(account);
        // Tokens are stored per account and per this exact scope string, so the token set below
        // must use the same one.
        String scope = "oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile";
        if (consent) {
            // No token yet: the token request answers with Google's consent screen.
            accountManager.invalidateAuthToken("com.google", "google-token");
            Shadows.shadowOf(accountManager).addAuthenticator("com.google");
        } else {
            // Without consent, the token is cached up front, so the request returns it at once.
            accountManager.setAuthToken(account, scope, "google-token");
        }
        button(screen, R.string.la_login_google).performClick();
        // The Google button shows an account chooser dialog; its first item must be the added
        // account, and clicking it starts the token request.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("reader@gmail.com", chooser.getListView().getAdapter().getItem(0));
        Shadows.shadowOf(chooser).clickOnItem(0);
        if (consent) {
            // The short settle lets the token request come back with its intent, which the screen
            // starts for a result.
            TestApp.settle(50);
            Intent consentScreen = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
            // The token is stored before RESULT_OK is delivered, so the screen finds it when it
            // asks again after consent.
            accountManager.setAuthToken(account, scope, "google-token");
            Shadows.shadowOf(screen).receiveResult(consentScreen, Activity.RESULT_OK, new Intent());
        }
        // The screen finishing marks sign-in as done; only then are the user and token checked.
        TestApp.waitFor(screen::isFinishing);
        User stored = MyApplication.syncUser();
        assertEquals("g-7", stored.social_id);
        // The server knows the user as Google's (social_type 2) with the identity's id.
        JsonObject again = LibraryTest.call("/api/user/login", "{\"social_type\":2,\"social_id\":\"g-7\"}");
        // A second login with the same social identity must return the user id and token the app
        // saved, which shows the app's login registered that identity with the server.
        assertEquals(stored.userId, again.getAsJsonObject("data").get("user_id").getAsInt());
        assertEquals(MyApplication.getInstance().getSharedPreferences().getString("acctk", ""),
                again.getAsJsonObject("data").get("token").getAsString());
    }

    @Test
    public void googleSignInFromTheTutorialAndFromMoreLogsInAsTheIdentityAndSignsOut() throws Exception {
        // Source 2's catalogue is loaded first so HomeActivity can be built later in the test.
        Intent homeIntent = TestApp.storeCatalogue(2, "Manga Shelf");
        signInAs("g-7", "Lan", "lan@example.com", "");
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // Google answers 401 until the identity is there; the lookup asks again after its wait.
        System.clearProperty("reader.signin.id");
        // A separate thread restores the id after 3 s of real time, so the first lookups fail and
        // sign-in completes only after the screen asks again; waitFor's 30 s limit bounds this.
        Executors.newSingleThreadScheduledExecutor().schedule(() -> System.setProperty("reader.signin.id", "g-7"), 3, TimeUnit.SECONDS);
        // This pass has no consent step: the token is cached, so it goes straight from the chooser
        // to the lookup.
        signInWithGoogle(tutorial, false);

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup();
        View more = moreArea(home);
        TextView userName = (TextView) more.findViewById(R.id.userNameTxt);
        // The More header shows the name of the identity signed in from the tutorial.
        assertEquals("Lan", userName.getText().toString());
        more.findViewById(R.id.logoutBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle(50);
        assertNull(MyApplication.syncUser());
        assertEquals(home.get().getString(R.string.login), userName.getText().toString());

        // While signed out, tapping the name starts LoginActivity, and that intent builds the
        // screen for the second Google sign-in, this time through consent.
        userName.performClick();
        signInWithGoogle(Robolectric.buildActivity(LoginActivity.class,
                Shadows.shadowOf(home.get()).getNextStartedActivity()).setup().get(), true);
        // Resuming refreshes the header, which shows the name again along with the logout button.
        home.pause().resume();
        assertEquals("Lan", userName.getText().toString());
        assertEquals(View.VISIBLE, more.findViewById(R.id.logoutBtn).getVisibility());
    }
}
