/*
 * Robolectric test that seeds the shared database with a three-chapter story, queues two of its
 * chapters and marks the first as downloading, then opens DownloadingChaptersActivity on that
 * story. It checks that the list shows only the queued chapters. It then sends local broadcasts
 * and idles the main looper after each one, so the activity's receivers run before the assertions.
 * A progress map updates the downloading row's percent text, and a completion removes that row.
 */
package dalrelia.manga.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.HashMap;

import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.model.ChapterInfo;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.DownloadInfo;
import dalrelia.manga.reader.model.EnqueueDownload;

@RunWith(RobolectricTestRunner.class)
public class DownloadingChaptersActivityTest {

    /**
     * Builds a ChapterInfo with only the id and name set; every other field keeps its default.
     */
    private static ChapterInfo chapter(int id, String name) {
        ChapterInfo c = new ChapterInfo();
        c.chapterId = id;
        c.chapterName = name;
        return c;
    }

    /** The row showing the given chapter title, or null. */
    private static View row(RecyclerView list, String title) {
        // Scans only the RecyclerView's attached children, so a row is found only while it is laid
        // out. Each child is expected to contain a comicTitle view; one without it makes t null
        // and getText throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.comicTitle);
            if (title.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void showsQueuedChaptersFromTheDatabaseAndFollowsProgressBroadcasts() throws Exception {
        // Story 201's chapters as the details screen stores them, two queued for download the
        // service's way, the first of them started.
        DatabaseHelper db = DatabaseHelper.getInstance(MyApplication.getInstance());
        ComicItem story = new ComicItem();
        story.id = 201;
        story.comicTitle = "Iron Blossom";
        story.cover = "http://127.0.0.1/img/201.png";
        ArrayList<ChapterInfo> chapters = new ArrayList<>();
        chapters.add(chapter(2011, "Chapter 1"));
        chapters.add(chapter(2012, "Chapter 2"));
        chapters.add(chapter(2013, "Chapter 3"));
        // Chapter 3 is stored here but never enqueued below, which is why the list is expected to
        // hold two rows, not three.
        db.updateDetailStory(story, chapters);
        EnqueueDownload enqueue = new EnqueueDownload();
        enqueue.storyId = 201;
        enqueue.storyName = story.comicTitle;
        enqueue.storyImage = story.cover;
        // totalChap counts every chapter of the story (3), while chapterIds holds only the two
        // queued ones; the same total of 3 is passed when the status is set below.
        enqueue.totalChap = 3;
        enqueue.chapterIds.put(2011, "Chapter 1");
        enqueue.chapterIds.put(2012, "Chapter 2");
        db.preDownloadChapters(enqueue);
        // Only chapter 2011 gets the downloading status, so 2012 stays queued and its row is
        // expected to have no percent view.
        db.updateStateDownloadChapterLinkDownload(201, 3, 2011, DatabaseHelper.STATUS_CHAPTER_DOWNLOADING);

        // The intent DownloadingFragment builds for a downloading story row.
        ComicItem item = new ComicItem();
        item.id = 201;
        item.comicTitle = story.comicTitle;
        item.cover = story.cover;
        Intent intent = new Intent(MyApplication.getInstance(), DownloadingChaptersActivity.class).putExtra("item", item);
        DownloadingChaptersActivity activity = Robolectric.buildActivity(DownloadingChaptersActivity.class, intent).setup().get();
        // Runs the work the activity posted to the main thread during setup, so the list is filled
        // before it is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Iron Blossom", ((TextView) activity.findViewById(R.id.comicNameLbl)).getText().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.downloadingChaptersList);
        assertEquals(2, list.getAdapter().getItemCount());
        // The started chapter shows 0 %: the number, a space, then a percent sign.
        assertEquals("0 %", ((TextView) row(list, "Chapter 1").findViewById(R.id.percentDownloadTxt)).getText().toString());
        // A queued row that has not started has no percentDownloadTxt view at all, so findViewById
        // gives null rather than an empty text.
        assertTrue(row(list, "Chapter 2").findViewById(R.id.percentDownloadTxt) == null);

        // The service's progress broadcast: every chapter in flight, keyed by chapter id.
        DownloadInfo info = new DownloadInfo();
        info.storyId = 201;
        info.chapterId = 2011;
        info.chapterTitle = "Chapter 1";
        info.percentDownloaded = 40;
        HashMap<Integer, DownloadInfo> progress = new HashMap<>();
        progress.put(2011, info);
        // The action and the "info" extra must match what the activity's receiver reads; the map
        // holds every chapter in flight, here only 2011.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("dl_chap_progress").putExtra("info", progress));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // percentDownloaded 40 from the broadcast is shown as "40 %".
        assertEquals("40 %", ((TextView) row(list, "Chapter 1").findViewById(R.id.percentDownloadTxt)).getText().toString());

        // A finished chapter leaves the list.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("dl_chap_complete").putExtra("info", info));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The two rows minus the finished chapter 2011 leave one, Chapter 2.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(row(list, "Chapter 1") == null);
    }
}
