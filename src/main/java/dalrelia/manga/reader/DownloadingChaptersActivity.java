/*
 * Shows the chapters of one story that are still downloading, and keeps them current while the
 * screen is in the foreground. onResume replaces progressItems with rows read from the database,
 * hands them to the adapter and registers two local receivers. onPause unregisters both receivers,
 * so broadcasts sent while the screen is paused are missed, and the next resume rereads the
 * database to catch up. A progress broadcast marks the matching rows as downloading, a completed
 * chapter removes its row, and removal of the whole story closes the screen. Tapping a row opens
 * that story's details.
 */
package dalrelia.manga.reader;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import dalrelia.manga.reader.adapter.DownloadingChaptersAdapter;
import dalrelia.manga.reader.common.LocaleUtils;
import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.listener.DownloadCompleteChapterListener;
import dalrelia.manga.reader.listener.DownloadingChapterListener;
import dalrelia.manga.reader.listener.RemoveDownloadStoryListener;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.DownloadInfo;
import dalrelia.manga.reader.model.DownloadProgressItem;
import dalrelia.manga.reader.receiver.DownloadChapterCompleteReceiver;
import dalrelia.manga.reader.receiver.DownloadChapterProgressReceiver;
import dalrelia.manga.reader.widget.LocaleContextWrapper;

/**
 * Per-chapter progress of one story being downloaded (extra "item": a ComicItem with id,
 * comicTitle and cover). The rows come from the database on every resume; while the screen is
 * shown the service's progress, chapter-complete and story-removed broadcasts update them.
 */
public class DownloadingChaptersActivity extends AppCompatActivity {

    /**
     * The story whose chapters are listed, read from the launching intent. Its id filters every
     * broadcast, because the service reports chapters of all stories.
     */
    private ComicItem comicItem;
    private DatabaseHelper databaseHelper;
    /**
     * The adapter and both receivers share this list. onResume swaps in a new list each time. The
     * callbacks read this field rather than a captured copy, so they always work on the list
     * currently shown.
     */
    private ArrayList<DownloadProgressItem> progressItems = new ArrayList<>();
    private DownloadingChaptersAdapter adapter;
    private DownloadChapterProgressReceiver progressReceiver;
    private DownloadChapterCompleteReceiver completeReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Records the onCreate moment for the Firebase Performance app-start trace. onStart and
        // onResume record their own moments the same way.
        AppStartTrace.setLauncherActivityOnCreateTime(DownloadingChaptersActivity.class.getCanonicalName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloading_chapters_activity_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        databaseHelper = DatabaseHelper.getInstance(this);
        comicItem = (ComicItem) getIntent().getSerializableExtra("item");
        ((TextView) findViewById(R.id.comicNameLbl)).setText(comicItem.comicTitle);

        // Builds a new ComicItem from the row's own story fields. DetailsActivity therefore gets
        // the id, title and cover under the same "item" extra that this screen receives.
        adapter = new DownloadingChaptersAdapter(progressItems, this, new DownloadingChaptersAdapter.OnItemClick() {
            @Override
            public void onClick(DownloadProgressItem item) {
                ComicItem story = new ComicItem();
                story.id = item.storyId;
                story.comicTitle = item.storyName;
                story.cover = item.storyImage;
                Intent intent = new Intent(DownloadingChaptersActivity.this, DetailsActivity.class);
                intent.putExtra("item", story);
                startActivity(intent);
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.downloadingChaptersList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        progressReceiver = new DownloadChapterProgressReceiver(new DownloadingChapterListener() {
            @Override
            public void onDownloadProgress(HashMap<Integer, DownloadInfo> listProgress) {
                // The map holds every chapter in flight, of any story; -1 means started, no
                // progress yet.
                for (DownloadProgressItem item : progressItems) {
                    // The map is keyed by chapter id alone, so the story check keeps another
                    // story's entries from changing these rows. Examples: percentDownloaded -1
                    // shows as 0, and 45 shows as 45.
                    DownloadInfo info = listProgress.get(item.chapterId);
                    if (info != null && info.storyId == comicItem.id) {
                        item.isDownloading = true;
                        item.downloadedPercent = Math.max(0, info.percentDownloaded);
                    }
                }
                // One redraw of the whole list per broadcast, not one per row.
                adapter.notifyDataSetChanged();
            }
        });
        completeReceiver = new DownloadChapterCompleteReceiver(new DownloadCompleteChapterListener() {
            @Override
            public void onCompleteStory(DownloadInfo downloadInfo) {
            }

            @Override
            public void onCompleteChapter(DownloadInfo downloadInfo) {
                // Completions of other stories' chapters leave this list untouched.
                if (downloadInfo.storyId != comicItem.id) {
                    return;
                }
                // Removes only the first row with the chapter id. The loop stops there because
                // removal shifts the later indices.
                for (int i = 0; i < progressItems.size(); i++) {
                    if (progressItems.get(i).chapterId == downloadInfo.chapterId) {
                        progressItems.remove(i);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }, new RemoveDownloadStoryListener() {
            @Override
            public void onRemoveStory(int storyId) {
                // The story's download is gone, so there is nothing left to show.
                if (storyId == comicItem.id) {
                    // Closing the screen also ends the receivers through onPause.
                    finish();
                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the locale read from the app's settings before any resources
        // load, so this screen's strings follow the chosen language.
        Locale locale = LocaleUtils.getLanguageType(newBase);
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, locale));
    }

    public void onClickBackButton(View view) {
        finish();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(DownloadingChaptersActivity.class.getCanonicalName());
        super.onStart();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(DownloadingChaptersActivity.class.getCanonicalName());
        super.onResume();
        // The database is the source of truth on each resume. Rows that finished while the screen
        // was paused simply no longer appear.
        progressItems = databaseHelper.getDownloadProgressItems(comicItem.id, comicItem.comicTitle, comicItem.cover);
        adapter.updateData(progressItems);
        // Receivers live only between onResume and onPause. "dl_chap_progress" goes to the
        // progress receiver. Chapter completion and story removal share one receiver that listens
        // for two actions.
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, new IntentFilter("dl_chap_progress"));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("dl_chap_complete");
        intentFilter.addAction("dl_remove_story");
        LocalBroadcastManager.getInstance(this).registerReceiver(completeReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        // Pairs with the registrations in onResume, so a hidden screen stops reacting to download
        // broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(completeReceiver);
        super.onPause();
    }
}
