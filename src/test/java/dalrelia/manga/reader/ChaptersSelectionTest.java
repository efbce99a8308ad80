/*
 * Robolectric tests of the chapter picker, which is opened with a ComicItem in the "info" extra.
 * Rows are ticked with select all, with single boxes, or with a two-tap range after the range
 * label. The download button either shows a toast and keeps the screen open, or starts
 * ObserverManager with an EnqueueDownload and finishes. Row views are re-measured and laid out
 * after each data change, so checkbox states are read from freshly bound rows.
 */
package dalrelia.manga.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import dalrelia.manga.reader.model.ChapterInfo;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.EnqueueDownload;

/** J17: choosing chapters to download and queuing them to ObserverManager. */
@RunWith(RobolectricTestRunner.class)
public class ChaptersSelectionTest {

    /** Story 201 of data.json with its five chapters, as DetailsActivity hands it over. */
    static ComicItem story201() {
        // Row n holds chapter id 2011+n named "Chapter n+1", so row 1 is id 2012, "Chapter 2".
        ComicItem story = new ComicItem();
        story.id = 201;
        story.comicTitle = "Iron Blossom";
        story.cover = "http://127.0.0.1/img/cover/201.png";
        // With i from 1 to 5, the ids run 2011 to 2015.
        for (int i = 1; i <= 5; i++) {
            ChapterInfo chapter = new ChapterInfo();
            chapter.chapterId = 2010 + i;
            chapter.chapterName = "Chapter " + i;
            story.chapters.add(chapter);
        }
        return story;
    }

    static ChaptersSelectionActivity open(ComicItem story) {
        Intent intent = new Intent(MyApplication.getInstance(), ChaptersSelectionActivity.class).putExtra("info", story);
        // setup runs create, start and resume, so the list is laid out and its rows exist before
        // the first lookup.
        return Robolectric.buildActivity(ChaptersSelectionActivity.class, intent).setup().get();
    }

    private static CheckBox box(ChaptersSelectionActivity activity, int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.chapterList);
        // findViewHolderForAdapterPosition returns null for a row with no bound holder, so callers
        // rely on all five rows being laid out.
        return (CheckBox) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.chapterCheckBox);
    }

    private static String text(ChaptersSelectionActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void clickRow(ChaptersSelectionActivity activity, int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.chapterList);
        // A tap on the whole row rather than its box, which is how range mode picks its ends.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        relayout(activity);
    }

    /** Lets the list rebind its rows after a data change, as the next frame would. */
    private static void relayout(ChaptersSelectionActivity activity) {
        // Runs the work posted to the main thread, such as adapter notifications, before the list
        // is laid out again.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.chapterList);
        // Re-measuring at the list's current size and laying out makes the RecyclerView rebind
        // changed rows without resizing.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    @Test
    public void selectAllAndRangeCountTheChoiceAndDownloadQueuesItThenCloses() {
        ChaptersSelectionActivity activity = open(story201());
        assertEquals("Iron Blossom", text(activity, R.id.comicNameLbl));
        assertEquals("5 chapters", text(activity, R.id.totalChapters));
        // One row per chapter.
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.chapterList)).getAdapter().getItemCount());

        // Select all, then deselect all.
        activity.findViewById(R.id.selectAllChapters).performClick();
        relayout(activity);
        // Row 4 is the last chapter, so a checked box here shows that select all reached the end.
        assertTrue(box(activity, 4).isChecked());
        assertEquals("Deselect all", text(activity, R.id.selectAllChapters));
        assertEquals("5 selected", text(activity, R.id.totalSelectedChapters));
        activity.findViewById(R.id.selectAllChapters).performClick();
        relayout(activity);
        assertFalse(box(activity, 4).isChecked());
        assertEquals("Select all", text(activity, R.id.selectAllChapters));
        assertEquals("0 selected", text(activity, R.id.totalSelectedChapters));

        // Chapter 2 ticked, then a range tapped from chapter 4 back to chapter 3: three chosen.
        box(activity, 1).performClick();
        // Row 1 is Chapter 2.
        assertEquals("1 selected", text(activity, R.id.totalSelectedChapters));
        // The "select range" label beside the header (XML onClick onOpenSelectRange).
        ViewGroup header = (ViewGroup) activity.findViewById(R.id.headerSelectionLayout).getParent();
        header.getChildAt(header.getChildCount() - 1).performClick();
        relayout(activity);
        // The range prompt becomes visible once range mode is on.
        assertTrue(activity.findViewById(R.id.selectChapterLbl).isShown());
        clickRow(activity, 3);
        clickRow(activity, 2);
        // The range covers rows 3 and 2 (Chapters 4 and 3) even though it was tapped in reverse.
        // Together with Chapter 2 already ticked, that makes 3.
        assertEquals("3 selected", text(activity, R.id.totalSelectedChapters));
        assertTrue(box(activity, 3).isChecked());
        // Row 4 stays unticked, so the range stops at its tapped ends.
        assertFalse(box(activity, 4).isChecked());
        // The normal header is back once the range is complete.
        assertTrue(activity.findViewById(R.id.headerSelectionLayout).isShown());

        activity.findViewById(R.id.downloadChaptersBtn).performClick();
        // Robolectric records the service Intent instead of running ObserverManager.
        Intent service = Shadows.shadowOf(activity).getNextStartedService();
        assertEquals(ObserverManager.class.getName(), service.getComponent().getClassName());
        assertEquals("dl_action", service.getAction());
        EnqueueDownload enqueue = (EnqueueDownload) service.getSerializableExtra("dl_extra");
        assertEquals(201, enqueue.storyId);
        assertEquals("Iron Blossom", enqueue.storyName);
        // totalChap is the story's chapter count, 5, not the 3 chosen.
        assertEquals(5, enqueue.totalChap);
        HashMap<Integer, String> expected = new HashMap<>();
        expected.put(2012, "Chapter 2");
        expected.put(2013, "Chapter 3");
        expected.put(2014, "Chapter 4");
        // The map goes from chapter id to name for the chosen chapters only.
        assertEquals(expected, enqueue.chapterIds);
        // The picker finishes after queuing.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aStoryWithNoChaptersTakesSelectAllAndRange() {
        // A bare ComicItem has no chapters, so select all and range must work on an empty list.
        ChaptersSelectionActivity activity = open(new ComicItem());
        activity.findViewById(R.id.selectAllChapters).performClick();
        assertEquals("0 selected", text(activity, R.id.totalSelectedChapters));
        // Called directly with a null View, so the handler must not depend on its argument.
        activity.onOpenSelectRange(null);
        assertTrue(activity.findViewById(R.id.selectChapterLbl).isShown());
    }

    @Test
    public void nothingIsQueuedWithoutAChoiceOfflineOrOffWifiWhenWifiOnly() {
        ChaptersSelectionActivity activity = open(story201());
        // Nothing is ticked yet, so only the choice toast appears.
        activity.findViewById(R.id.downloadChaptersBtn).performClick();
        assertEquals("Please choose chapters to download", ShadowToast.getTextOfLatestToast());

        // Ticking row 0 means the later refusals come from the network checks, not an empty
        // choice.
        box(activity, 0).performClick();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // commit writes synchronously, so the activity sees wifi_only at once.
        MyApplication.getInstance().getSharedPreferences().edit().putBoolean("wifi_only", true).commit();
        // A connected mobile network: online, but not Wi-Fi.
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        activity.findViewById(R.id.downloadChaptersBtn).performClick();
        assertEquals("Downloads are allowed on Wi-Fi only", ShadowToast.getTextOfLatestToast());

        // A null active network counts as offline.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.downloadChaptersBtn).performClick();
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        // None of the three refused attempts started a service.
        assertNull(Shadows.shadowOf(activity).getNextStartedService());
        assertFalse(activity.isFinishing());

        // On wifi the wifi-only setting lets the download through.
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // On Wi-Fi the same tick passes both checks.
        activity.findViewById(R.id.downloadChaptersBtn).performClick();
        assertEquals("dl_action", Shadows.shadowOf(activity).getNextStartedService().getAction());
        // As in a successful download, the picker finishes once the request is queued.
        assertTrue(activity.isFinishing());
    }
}
