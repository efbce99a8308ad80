/*
 * Lets the user pick chapters of one comic, passed in the "info" extra as a ComicItem, and queue
 * them for download. The selection lives in checkedIds as chapter names. The per-row checkbox
 * listener, the select-all toggle and the range-mode toggle each change it or the adapter's mode,
 * then push the result to ChaptersSelectionAdapter so the rows and counters agree. The download
 * button turns the names back into an id-to-name map, checks the network and the wifi-only
 * preference, and hands an EnqueueDownload to the ObserverManager service. onCreate must build the
 * checkbox listener before fillChapterSelection, which passes it to the adapter.
 */
package dalrelia.manga.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import dalrelia.manga.reader.adapter.ChaptersSelectionAdapter;
import dalrelia.manga.reader.common.LocaleUtils;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.model.ChapterInfo;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.EnqueueDownload;
import dalrelia.manga.reader.widget.LocaleContextWrapper;

public class ChaptersSelectionActivity extends AppCompatActivity {

    private RecyclerView listChapters;
    private ChaptersSelectionAdapter listAdapter;
    private TextView selectAllChapters, totalSelectedChapters, selectChapterLbl;
    private LinearLayout headerSelectionLayout;
    private CardView downloadChaptersBtn;
    /**
     * Holds chapterName values, not ids or positions, so chapters that share a name are one entry
     * and are checked and downloaded together.
     */
    private HashSet<String> checkedIds = new HashSet<>();
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    private ComicItem bookInfo;

    private boolean reversedList = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime(ChaptersSelectionActivity.class.getCanonicalName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chapters_selection_activity_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        bookInfo = (ComicItem) getIntent().getSerializableExtra("info");
        listChapters = (RecyclerView) findViewById(R.id.chapterList);
        downloadChaptersBtn = (CardView) findViewById(R.id.downloadChaptersBtn);
        TextView comicNameLbl = (TextView) findViewById(R.id.comicNameLbl);
        TextView totalChapters = (TextView) findViewById(R.id.totalChapters);
        selectAllChapters = (TextView) findViewById(R.id.selectAllChapters);
        totalSelectedChapters = (TextView) findViewById(R.id.totalSelectedChapters);
        selectChapterLbl = (TextView) findViewById(R.id.selectChapterLbl);
        headerSelectionLayout = (LinearLayout) findViewById(R.id.headerSelectionLayout);

        comicNameLbl.setText(bookInfo.comicTitle);
        totalChapters.setText(getString(R.string.total_chapters, bookInfo.chapters.size()));
        // Assigned here, before fillChapterSelection at the end of onCreate, because the adapter
        // receives this reference when it is constructed; if the field were still null then, the
        // adapter would get null.
        onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The row's tag must be the ChapterInfo it shows, since its chapterName is the key
                // added to or removed from the set.
                ChapterInfo checkBox = (ChapterInfo) compoundButton.getTag();
                if (!b) {
                    checkedIds.remove(checkBox.chapterName);
                } else {
                    checkedIds.add(checkBox.chapterName);
                }
                listAdapter.updateCheckedList(checkedIds);
                totalSelectedChapters.setText(getString(R.string.number_chapter_selected, checkedIds.size()));
                // The label flips to de_select_all only when every chapter is checked; for
                // example, with 12 chapters, checking the twelfth shows de_select_all and
                // unchecking any one restores select_all.
                if (checkedIds.size() == bookInfo.chapters.size()) {
                    selectAllChapters.setText(R.string.de_select_all);

                } else {
                    selectAllChapters.setText(R.string.select_all);
                }
            }
        };
        selectAllChapters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts as a toggle: with 12 chapters all checked it clears the set, while with 7
                // checked it adds every name, so the set reaches 12 and the label flips to
                // de_select_all.
                if (checkedIds.size() == bookInfo.chapters.size()) {
                    checkedIds.clear();
                    selectAllChapters.setText(R.string.select_all);
                } else {
                    for (ChapterInfo chapter : bookInfo.chapters) {
                        checkedIds.add(chapter.chapterName);
                    }
                    selectAllChapters.setText(R.string.de_select_all);
                }
                listAdapter.updateCheckedListAndNotify(checkedIds);
                totalSelectedChapters.setText(getString(R.string.number_chapter_selected, checkedIds.size()));
            }
        });
        downloadChaptersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty selection only shows a toast; when prepareDownload fails it has already
                // shown its own toast, so nothing more happens.
                if (checkedIds.size() > 0) {
                    if (prepareDownload()) {
                        Intent intent = new Intent(ChaptersSelectionActivity.this, ObserverManager.class);
                        intent.setAction("dl_action");
                        HashMap<Integer, String> detailDownload = new HashMap<>();
                        // Walks every chapter rather than checkedIds because only ChapterInfo
                        // holds the chapterId; a repeated chapterId would overwrite the earlier
                        // entry in the map.
                        for (ChapterInfo chapter : bookInfo.chapters) {
                            if (checkedIds.contains(chapter.chapterName)) {
                                detailDownload.put(chapter.chapterId, chapter.chapterName);
                            }
                        }

                        EnqueueDownload enqueueDownload = new EnqueueDownload();
                        enqueueDownload.storyId = bookInfo.id;
                        enqueueDownload.storyName = bookInfo.comicTitle;
                        enqueueDownload.storyImage = bookInfo.cover;
                        // totalChap is the comic's full chapter count, not the number selected,
                        // which travels as the size of chapterIds.
                        enqueueDownload.totalChap = bookInfo.chapters.size();
                        enqueueDownload.chapterIds = detailDownload;

                        intent.putExtra("dl_extra", enqueueDownload);
                        // The activity finishes right after handing the request to the service.
                        startService(intent);
                        finish();
                    }
                } else {
                    Toast.makeText(ChaptersSelectionActivity.this, R.string.choose_chapter_download, Toast.LENGTH_SHORT).show();
                }
            }
        });
        fillChapterSelection(bookInfo.chapters);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Locale languageType = LocaleUtils.getLanguageType(newBase);
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, languageType));
    }

    /**
     * Returns false after a toast in two cases: no connection at all, or the wifi_only preference
     * (default false) is on while the device is not on wifi. For example, being online over mobile
     * data with wifi_only set gives false, and the same with wifi_only unset gives true.
     */
    private boolean prepareDownload() {
        boolean isOnline = Utils.isOnline(ChaptersSelectionActivity.this);
        boolean doDownload = true;
        if (!isOnline) {
            doDownload = false;
            Toast.makeText(ChaptersSelectionActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
        } else {
            boolean isOnWifi = Utils.isConnectedWifi(ChaptersSelectionActivity.this);
            boolean wifiOnlyDownload = MyApplication.getInstance().getSharedPreferences().getBoolean("wifi_only", false);
            if (wifiOnlyDownload && !isOnWifi) {
                doDownload = false;
                Toast.makeText(ChaptersSelectionActivity.this, R.string.only_download_wifi_notice, Toast.LENGTH_SHORT).show();
            }
        }
        return doDownload;
    }

    /**
     * Public with a single View parameter, the shape a layout's android:onClick attribute needs;
     * the view itself is unused.
     */
    public void onClickBackButton(View v) {
        finish();
    }

    /**
     * Toggles range mode. Entering it hides the select-all header and shows the prompt label, and
     * leaving it does the reverse. Both directions reset firstSelectPoint to -1 so a half-picked
     * start point never carries over, and notifyDataSetChanged redraws every row in the new mode.
     */
    public void onOpenSelectRange(View v) {
        if (headerSelectionLayout.getVisibility() == View.VISIBLE) {
            headerSelectionLayout.setVisibility(View.GONE);
            selectChapterLbl.setVisibility(View.VISIBLE);
            listAdapter.selectRangeMode = true;
            listAdapter.firstSelectPoint = -1;
            listAdapter.notifyDataSetChanged();
        } else {
            headerSelectionLayout.setVisibility(View.VISIBLE);
            selectChapterLbl.setVisibility(View.GONE);
            listAdapter.firstSelectPoint = -1;
            listAdapter.selectRangeMode = false;
            listAdapter.notifyDataSetChanged();
        }

    }


    private void fillChapterSelection(ArrayList<ChapterInfo> chapters) {
        // An empty chapter list still gets its (empty) adapter, which the listeners above use.
        if (chapters != null) {
            listAdapter = new ChaptersSelectionAdapter(chapters, new ChaptersSelectionAdapter.OnItemClick() {
                @Override
                public void onClick(int position) {
                    onClickChapter(position);
                }
            }, onCheckedChangeListener);
            listAdapter.setRangeSelectionCallback(new ChaptersSelectionAdapter.RangeSelectionCallback() {
                @Override
                public void onSelectRange(int firstIndex, int lastIndex) {
                    // The indices are ignored; this only calls onOpenSelectRange to toggle range
                    // mode again, passing null because that method never reads its view argument.
                    onOpenSelectRange(null);
                }
            });
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            listChapters.setLayoutManager(layoutManager);
            listChapters.setHasFixedSize(false);
            listChapters.setAdapter(listAdapter);

        } else {
            Log.i("Fill Spinner", "chapters null or size = 0");
        }
    }

    private void onClickChapter(int position) {

    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(ChaptersSelectionActivity.class.getCanonicalName());
        super.onResume();

    }
    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(ChaptersSelectionActivity.class.getCanonicalName());
        super.onStart();

    }
}
