/*
 * Drives the More area of HomeActivity, the fourth area tab with fragment tag "area3", against the
 * test server. It covers the settings header, the Wi-Fi-only and cache rows, the 18+ switch with
 * its password dialogs, the language picker and the About and Disclaimer screens. Turning 18+ on
 * or off in some cases sends the app through SplashActivity to reload the catalogue. reload checks
 * that hand-off, runs the splash screen and returns the next home intent, so a test can open More
 * again and continue. Each test stores the catalogue for source 2 first to get its home intent.
 */
package dalrelia.manga.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import dalrelia.manga.reader.common.StorageUtils;
import dalrelia.manga.reader.database.DatabaseHelper;

/** J21 to J24: the More tab's settings, its 18+ switch and the reload it starts, language, About and Disclaimer. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    /**
     * Fetched after freshProcess, so it refers to the fresh process's shared preferences.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestApp.freshProcess();
        prefs = MyApplication.getInstance().getSharedPreferences();
        TestApp.startServer();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    /** Opens the home screen on its More area, past the switches' delayed restore. */
    private static HomeActivity openMore(Intent homeIntent) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        TabLayout areas = (TabLayout) home.findViewById(R.id.homeAreaTabs);
        ((ViewGroup) areas.getChildAt(0)).getChildAt(3).performClick();
        TestApp.settle(100);
        // idleFor advances the main looper's clock by 400 ms, so tasks posted with a delay inside
        // that window run before the test reads the switches.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return home;
    }

    /**
     * The More area's root view; callers look up its rows by id.
     */
    private static View more(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentByTag("area3").getView();
    }

    /** A finger tap: the view is pressed while its click runs (the 18+ switch only answers taps). */
    private static void tap(View view) {
        // The pressed state is set only around the click and cleared afterwards, so later state
        // checks see an unpressed view.
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void enter(Dialog dialog, int field, String value) {
        ((EditText) dialog.findViewById(field)).setText(value);
    }

    private static String error(Dialog dialog, int field) {
        CharSequence error = ((EditText) dialog.findViewById(field)).getError();
        // Returns null when the field shows no error.
        return error == null ? null : error.toString();
    }

    /**
     * Checks the catalogue reload HomeActivity started through SplashActivity, runs it and returns
     * the home screen intent SplashActivity starts when the catalogue is stored again.
     */
    private static Intent reload(HomeActivity home) throws Exception {
        // The first activity the home screen started must be the SplashActivity reload for source
        // 2 with clear_data and reset18 set, and the home screen must be finishing.
        Intent reload = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), reload.getComponent().getClassName());
        assertTrue(reload.getBooleanExtra("clear_data", false));
        assertTrue(reload.getBooleanExtra("reset18", false));
        assertEquals(2, reload.getIntExtra("sourceID", 0));
        assertEquals("Manga Shelf", reload.getStringExtra("sourceTitle"));
        assertTrue(home.isFinishing());
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, reload).setup().get();
        // The splash reloads the catalogue asynchronously, so the test waits until it has started
        // its next activity.
        TestApp.waitFor(() -> Shadows.shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void settingsShowTheSignInHeaderStoreWifiOnlyAndShowAndClearTheCache() throws Exception {
        Intent homeIntent = TestApp.storeCatalogue(2, "Manga Shelf");
        File cached = new File(MyApplication.getInstance().getCacheDir(), "page.tmp");
        // 3000 bytes of zeros give the cache a size shown in KB.
        Files.write(cached.toPath(), new byte[3000]);
        HomeActivity home = openMore(homeIntent);
        View more = more(home);

        // Not signed in, the header shows the login text and hides the logout button.
        assertEquals(home.getString(R.string.login), ((TextView) more.findViewById(R.id.userNameTxt)).getText().toString());
        assertEquals(View.GONE, more.findViewById(R.id.logoutBtn).getVisibility());

        // Two taps turn Wi-Fi-only on and off again; the default passed to each getBoolean is the
        // opposite of the expected value, so a missing key fails too.
        tap(more.findViewById(R.id.toogleUseWifiDownloadBtn));
        assertTrue(prefs.getBoolean("wifi_only", false));
        tap(more.findViewById(R.id.toogleUseWifiDownloadBtn));
        assertFalse(prefs.getBoolean("wifi_only", true));

        TextView cacheSize = (TextView) more.findViewById(R.id.cacheSizeLbl);
        assertTrue(cacheSize.getText().toString(), cacheSize.getText().toString().endsWith("KB"));
        more.findViewById(R.id.clearCacheRow).performClick();
        assertFalse(cached.exists());
        // After clearing, the label is recomputed from the cache's new size, and the temp file is
        // gone, so it is no longer in KB.
        assertEquals(StorageUtils.size(StorageUtils.getCacheSize(home)), cacheSize.getText().toString());
        assertFalse(cacheSize.getText().toString().endsWith("KB"));
    }

    @Test
    public void adultSwitchSetsThenAsksForAndChangesItsPasswordAndReloadsTheCatalogue() throws Exception {
        Intent homeIntent = TestApp.storeCatalogue(2, "Manga Shelf");
        // The stored catalogue has 20 stories for source 2, including the adult ones that are
        // dropped once 18+ is off.
        assertEquals(20, DatabaseHelper.getInstance(MyApplication.getInstance()).getTotalStoryBySourceId(2));
        HomeActivity home = openMore(homeIntent);
        View adult = more(home).findViewById(R.id.toogle18Plus);
        RecyclerView categories = (RecyclerView) home.findViewById(R.id.expandedLeftMenu);
        // Counted before 18+ is on, so the later count shows how many categories the switch adds.
        int shownCategories = categories.getAdapter().getItemCount();

        // The first time the dialog sets the password (an empty one is refused); nothing reloads.
        tap(adult);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.set18Mode), text(dialog, R.id.updateTitle));
        // The change-password link is hidden when no password exists yet.
        assertEquals(View.GONE, dialog.findViewById(R.id.textChangePassword).getVisibility());
        dialog.findViewById(R.id.okBtn).performClick();
        assertEquals(home.getString(R.string.passwordEmpty), error(dialog, R.id.editPassword));
        enter(dialog, R.id.editPassword, "1234");
        dialog.findViewById(R.id.okBtn).performClick();
        TestApp.settle(50);
        assertFalse(dialog.isShowing());
        assertTrue(((android.widget.Switch) adult).isChecked());
        assertTrue(prefs.getBoolean("content18plus", false));
        assertEquals("1234", prefs.getString("content18pluspassword", ""));
        // The filter drawer now lists the adult categories (Mature, Harem) too.
        assertEquals(shownCategories + 2, categories.getAdapter().getItemCount());
        // Setting the first password does not start a reload.
        assertNull(Shadows.shadowOf(home).peekNextStartedActivity());

        // Off needs no password: the catalogue reloads through SplashActivity without adult stories.
        tap(adult);
        assertFalse(prefs.getBoolean("content18plus", true));
        assertEquals(0, prefs.getInt("is_adult", 1));
        homeIntent = reload(home);
        // The reload without adult stories leaves 18 of the 20, so two stories were adult.
        assertEquals(18, DatabaseHelper.getInstance(MyApplication.getInstance()).getTotalStoryBySourceId(2));

        // On again: the password is asked for; from that dialog it can be changed, which turns 18+
        // on and reloads the catalogue with adult stories.
        home = openMore(homeIntent);
        adult = more(home).findViewById(R.id.toogle18Plus);
        tap(adult);
        dialog = ShadowDialog.getLatestDialog();
        // Once a password exists, the dialog title is no longer the set-mode title.
        assertNotEquals(home.getString(R.string.set18Mode), text(dialog, R.id.updateTitle));
        dialog.findViewById(R.id.textChangePassword).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        enter(change, R.id.editOldPassword, "0000");
        enter(change, R.id.editNewPassword, "5678");
        enter(change, R.id.editConfirmPassword, "5678");
        change.findViewById(R.id.okBtn).performClick();
        // A wrong old password is refused with an error on the old-password field.
        assertEquals(home.getString(R.string.wrongPassword), error(change, R.id.editOldPassword));
        enter(change, R.id.editOldPassword, "1234");
        enter(change, R.id.editConfirmPassword, "8765");
        change.findViewById(R.id.okBtn).performClick();
        // A confirmation that differs from the new password is refused, and the stored password
        // stays "1234".
        assertEquals(home.getString(R.string.wrongConfirmPassword), error(change, R.id.editConfirmPassword));
        assertEquals("1234", prefs.getString("content18pluspassword", ""));
        enter(change, R.id.editConfirmPassword, "5678");
        change.findViewById(R.id.okBtn).performClick();
        // A correct change stores the new password, turns 18+ on with is_adult 1 and starts a
        // reload that restores all 20 stories.
        assertEquals("5678", prefs.getString("content18pluspassword", ""));
        assertTrue(prefs.getBoolean("content18plus", false));
        assertEquals(1, prefs.getInt("is_adult", 0));
        homeIntent = reload(home);
        assertEquals(20, DatabaseHelper.getInstance(MyApplication.getInstance()).getTotalStoryBySourceId(2));

        // Later the user turns 18+ off and on again: the old password is refused, the new one accepted.
        home = openMore(homeIntent);
        // Turning 18+ off again starts a reload, which reload runs before More is reopened.
        tap(more(home).findViewById(R.id.toogle18Plus));
        homeIntent = reload(home);
        home = openMore(homeIntent);
        adult = more(home).findViewById(R.id.toogle18Plus);
        tap(adult);
        dialog = ShadowDialog.getLatestDialog();
        enter(dialog, R.id.editPassword, "1234");
        dialog.findViewById(R.id.okBtn).performClick();
        // The old password is refused after the change; the switch stays off and no reload is
        // started.
        assertEquals(home.getString(R.string.wrongPassword), error(dialog, R.id.editPassword));
        assertFalse(((android.widget.Switch) adult).isChecked());
        assertNull(Shadows.shadowOf(home).peekNextStartedActivity());
        enter(dialog, R.id.editPassword, "5678");
        dialog.findViewById(R.id.okBtn).performClick();
        // The new password turns 18+ on again, and reload checks that this also reloads the
        // catalogue.
        assertTrue(prefs.getBoolean("content18plus", false));
        assertEquals(1, prefs.getInt("is_adult", 0));
        reload(home);
    }

    @Test
    public void choosingALanguageStoresItAndRestartsTheAppWhoseScreensUseIt() throws Exception {
        HomeActivity home = openMore(TestApp.storeCatalogue(2, "Manga Shelf"));
        View languageRow = more(home).findViewById(R.id.languageRow);

        // Picking the language in use changes nothing.
        languageRow.performClick();
        // The language choices come from the latest AlertDialog's list, with English at position
        // 0.
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("English", choices.getAdapter().getItem(0));
        choices.performItemClick(null, 0, 0);
        TestApp.settle(50);
        assertFalse(home.isFinishing());
        // Picking the language already in use leaves the home screen open and writes no
        // "language_id".
        assertFalse(prefs.contains("language_id"));

        languageRow.performClick();
        choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 stores "vi" and finishes the home screen.
        choices.performItemClick(null, 1, 1);
        TestApp.settle(50);
        assertEquals("vi", prefs.getString("language_id", ""));
        assertTrue(home.isFinishing());

        // RestartListenerReceiver starts the app again, and its screens take Vietnamese.
        Intent restart = Shadows.shadowOf(MyApplication.getInstance()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
        // Every screen built after the restart, including the splash, the home screen and
        // AboutActivity, must report Vietnamese as its first locale.
        assertEquals("vi", splash.getResources().getConfiguration().getLocales().get(0).getLanguage());
        TestApp.waitFor(() -> Shadows.shadowOf(splash).peekNextStartedActivity() != null);
        home = openMore(Shadows.shadowOf(splash).getNextStartedActivity());
        assertEquals("vi", home.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Ngôn ngữ", ((TextView) more(home).findViewById(R.id.languageRow)).getText().toString());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("vi", about.getResources().getConfiguration().getLocales().get(0).getLanguage());

        // Choosing English again brings the English texts back.
        more(home).findViewById(R.id.languageRow).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        TestApp.settle(50);
        // Choosing position 0 again restarts through the splash once more, and the reopened More
        // area shows the English label.
        final SplashActivity english = Robolectric.buildActivity(SplashActivity.class,
                Shadows.shadowOf(MyApplication.getInstance()).getNextStartedActivity()).setup().get();
        TestApp.waitFor(() -> Shadows.shadowOf(english).peekNextStartedActivity() != null);
        home = openMore(Shadows.shadowOf(english).getNextStartedActivity());
        assertEquals("Language", ((TextView) more(home).findViewById(R.id.languageRow)).getText().toString());
    }

    @Test
    public void aboutShowsTheDescriptionAndVersionAndDisclaimerItsText() throws Exception {
        HomeActivity home = openMore(TestApp.storeCatalogue(2, "Manga Shelf"));

        // Each row starts its screen from the home screen, so the started intent is taken from the
        // home screen's shadow and used to build that activity.
        more(home).findViewById(R.id.aboutRow).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.about_description)).getText().toString()
                .startsWith("Manga Reader lets you browse"));
        // The version text combines the app name with its version name and build.
        assertEquals("Manga Reader ver 1.0 b1", ((TextView) about.findViewById(R.id.versionInfo)).getText().toString());

        more(home).findViewById(R.id.disclaimerRow).performClick();
        DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class,
                Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) disclaimer.findViewById(R.id.about_disclaimer)).getText().toString()
                .startsWith("Manga Reader does not host any content."));
    }
}
