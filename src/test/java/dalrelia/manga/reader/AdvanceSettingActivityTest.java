/*
 * A Robolectric test opens the reader on story 103 and checks that volume keys leave the pages
 * alone. It then goes into the advanced settings screen, checks the four switches' starting states
 * and confirms that clicking each one writes its preference. Back in the reader, volume down and
 * up must turn pages, and on the last page move to the next chapter. Each test begins with
 * TestApp.freshProcess and startServer and ends with stopServer.
 */
package dalrelia.manga.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import dalrelia.manga.reader.database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class AdvanceSettingActivityTest {

    @Before
    public void setUp() throws Exception {
        TestApp.freshProcess();
        TestApp.startServer();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    /**
     * A physical key press produces both a down and an up event, so both are dispatched.
     */
    private static void press(ComicActivity reader, int keyCode) {
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void theFourSwitchesStoreTheReaderSettings() throws Exception {
        // ComicActivityTest's helpers build the Intent that opens story 103 in the reader.
        final ComicActivity reader = Robolectric.buildActivity(ComicActivity.class,
                ComicActivityTest.read(ComicActivityTest.details(103))).setup().get();
        // Waits until Chương 1 is loaded before any key is pressed.
        ComicActivityTest.waitForChapter(reader, "Chương 1", 3);
        // Volume keys leave the pages alone until the setting is on.
        press(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        // Still on page index 0, which shows that volume down did nothing with the setting off.
        assertEquals(0, ComicActivityTest.pager(reader).getCurrentItem());

        ComicActivityTest.openSettings(reader);
        reader.findViewById(R.id.layoutAdvanceSetting).performClick();
        // Robolectric only records the started Intent, so the settings screen is built from it by
        // hand on the next line.
        Intent intent = Shadows.shadowOf(reader).getNextStartedActivity();
        assertEquals(AdvanceSettingActivity.class.getName(), intent.getComponent().getClassName());
        AdvanceSettingActivity settings = Robolectric.buildActivity(AdvanceSettingActivity.class, intent).setup().get();
        Switch next = (Switch) settings.findViewById(R.id.swNextChap);
        Switch prev = (Switch) settings.findViewById(R.id.swPrevChap);
        Switch webtoon = (Switch) settings.findViewById(R.id.swWebtoon);
        Switch hard = (Switch) settings.findViewById(R.id.swHardButton);
        // Only the webtoon switch starts checked.
        assertFalse(next.isChecked());
        assertFalse(prev.isChecked());
        assertTrue(webtoon.isChecked());
        assertFalse(hard.isChecked());

        next.performClick();
        prev.performClick();
        webtoon.performClick();
        hard.performClick();
        SharedPreferences prefs = MyApplication.getInstance().getSharedPreferences();
        // Each default passed to getBoolean is the opposite of the expected value, so a missing
        // key fails the assertion instead of passing by default.
        assertTrue(prefs.getBoolean("auto_next_download_key", false));
        assertTrue(prefs.getBoolean("auto_prev_delete_key", false));
        assertFalse(prefs.getBoolean("auto_webtoon_key", true));
        assertTrue(prefs.getBoolean("hard_button_key", false));
        // Back must finish the settings screen.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());

        // Back in the reader, the volume keys turn the pages and, past the last one, the chapter.
        press(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        // With the hard-button setting on, volume down moves forward one page.
        assertEquals(1, ComicActivityTest.pager(reader).getCurrentItem());
        press(reader, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(0, ComicActivityTest.pager(reader).getCurrentItem());
        // Jumps to index 2 without animation. That is the chapter's last page here, so the next
        // volume down loads Chương 2.
        ComicActivityTest.pager(reader).setCurrentItem(2, false);
        press(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        ComicActivityTest.waitForChapter(reader, "Chương 2", 4);
    }
}
