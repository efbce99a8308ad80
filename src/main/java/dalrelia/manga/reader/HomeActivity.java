/*
 * Hosts four areas under bottom tabs. Home, library and more are tagged fragments in
 * homeContainer; downloads is a pager built into this layout. Fragments talk to the activity
 * through its getters and setters: they take the scroll and all-comics listeners from here, and
 * they register the listeners this activity calls when the source, the drawer filter or the cache
 * changes. Choosing a source either reloads those fragments in place, when its catalogue is
 * already stored, or hands off to SplashActivity and finishes. The filter button and the right
 * drawer follow the current area and the all-comics flag through updateFilterButton.
 */
package dalrelia.manga.reader;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.google.firebase.perf.metrics.AppStartTrace;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import dalrelia.manga.reader.adapter.DownloadTabsPagerAdapter;
import dalrelia.manga.reader.adapter.MySpinnerAdapter;
import dalrelia.manga.reader.common.LocaleUtils;
import dalrelia.manga.reader.common.StorageUtils;
import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.fragment.HomeTabsFragment;
import dalrelia.manga.reader.fragment.LibraryFragment;
import dalrelia.manga.reader.fragment.MoreFragment;
import dalrelia.manga.reader.fragment.RightNavigationDrawerFragment;
import dalrelia.manga.reader.listener.ActiveFilterListener;
import dalrelia.manga.reader.listener.AllComicsTabActiveListener;
import dalrelia.manga.reader.listener.HomeScrollListener;
import dalrelia.manga.reader.listener.ReloadNewCategoryListener;
import dalrelia.manga.reader.listener.ReloadNewComicSourceListener;
import dalrelia.manga.reader.listener.ReloadTabFeatureDueToChangeSourceListener;
import dalrelia.manga.reader.listener.ReloadTabUpdateDueToChangeSourceListener;
import dalrelia.manga.reader.listener.RightFilterListener;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.PushMessage;
import dalrelia.manga.reader.receiver.RestartListenerReceiver;
import dalrelia.manga.reader.widget.LocaleContextWrapper;

/**
 * The main screen: bottom tabs switch the home, library, downloads and more areas; the toolbar
 * holds search and, while the all-comics tab shows, the filter that opens the right drawer.
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * Each area's fragment is tagged "area" plus its tab position: "area0" is home, "area1"
     * library and "area3" more. Position 2, downloads, never gets a fragment.
     */
    private static final String AREA_TAG = "area";
    private static final int AREA_HOME = 0, AREA_DOWNLOADS = 2;

    private Toolbar toolbar;
    private View filterBtn, homeContainer, downloadsLayout;
    private TabLayout homeAreaTabs;
    private DrawerLayout drawerLayout;
    private RightNavigationDrawerFragment rightNavigationDrawerFragment;
    /**
     * currentArea and allComicsTabActive together decide the filter button. showArea sets the
     * first and the all-comics listener sets the second, and each then rechecks the button.
     */
    private int currentArea = AREA_HOME;
    private boolean allComicsTabActive = false;
    /**
     * Tracks whether the toolbar and bottom tabs are hidden, so repeated scroll events in the same
     * direction change no visibility.
     */
    private boolean chromeHidden = false;

    private ActiveFilterListener activeFilterListener;
    private RightFilterListener rightFilterListener;
    private ReloadNewComicSourceListener reloadNewComicSourceListener;
    private ReloadTabFeatureDueToChangeSourceListener reloadTabFeatureDueToChangeSourceListener;
    private ReloadTabUpdateDueToChangeSourceListener reloadTabUpdateDueToChangeSourceListener;
    private ReloadNewCategoryListener reloadNewCategoryListener;
    private MoreFragment.ClearCacheCallback clearCacheCallback;

    /**
     * Given to the downloads pager here and handed to fragments through getHomeScrollListener, so
     * scrolling in any area toggles the same toolbar and tabs.
     */
    private HomeScrollListener homeScrollListener = new HomeScrollListener() {
        @Override
        public void onScrollToDirection(boolean down) {
            // Scrolling down hides the toolbar and the bottom tabs, scrolling up brings them back.
            if (down != chromeHidden) {
                // Example: a down event while the views are shown hides both and sets the flag. A
                // second down event then finds down equal to chromeHidden and does nothing.
                chromeHidden = down;
                toolbar.setVisibility(down ? View.GONE : View.VISIBLE);
                homeAreaTabs.setVisibility(down ? View.GONE : View.VISIBLE);
            }
        }
    };

    /**
     * The all-comics tab reports when it becomes active or inactive. Each report rechecks the
     * filter button against the current area.
     */
    private AllComicsTabActiveListener allComicsTabActiveListener = new AllComicsTabActiveListener() {
        @Override
        public void onActive() {
            allComicsTabActive = true;
            updateFilterButton();
        }

        @Override
        public void onInActive() {
            allComicsTabActive = false;
            updateFilterButton();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime(HomeActivity.class.getCanonicalName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        filterBtn = findViewById(R.id.filterBtn);
        homeContainer = findViewById(R.id.homeContainer);
        downloadsLayout = findViewById(R.id.downloadsLayout);
        drawerLayout = (DrawerLayout) findViewById(R.id.homeDrawerLayout);

        // Looked up once and kept. The filter button, back handling, setRightFilterListener and
        // clearCategoriesFilter all work through this fragment.
        rightNavigationDrawerFragment = (RightNavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.rightDrawer);
        rightNavigationDrawerFragment.setUp(R.id.rightDrawer, drawerLayout, toolbar);

        findViewById(R.id.searchBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, SearchActivity.class));
            }
        });
        filterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling the drawer also tells the all-comics tab, once it has registered, that
                // filtering has started.
                rightNavigationDrawerFragment.toogleDrawer();
                if (activeFilterListener != null) {
                    activeFilterListener.onActiveFilterCategory();
                }
            }
        });

        // The downloads area has no fragment of its own: its pager lives in this layout.
        TabLayout downloadTabs = (TabLayout) findViewById(R.id.downloadTabs);
        ViewPager downloadsPager = (ViewPager) findViewById(R.id.downloadsPager);
        // Adds one tab per title in home_download_tabs_title.
        for (String title : getResources().getStringArray(R.array.home_download_tabs_title)) {
            downloadTabs.addTab(downloadTabs.newTab().setText(title));
        }
        downloadTabs.setTabGravity(TabLayout.GRAVITY_FILL);
        DownloadTabsPagerAdapter downloadTabsPagerAdapter = new DownloadTabsPagerAdapter(getSupportFragmentManager());
        downloadTabsPagerAdapter.setHomeScrollListener(homeScrollListener);
        downloadsPager.setAdapter(downloadTabsPagerAdapter);
        // The two listeners keep pager and tabs in step: swiping moves the tab indicator, and
        // tapping a tab moves the pager.
        downloadsPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(downloadTabs));
        downloadTabs.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(downloadsPager));

        homeAreaTabs = (TabLayout) findViewById(R.id.homeAreaTabs);
        for (String title : getResources().getStringArray(R.array.home_areas_title)) {
            homeAreaTabs.addTab(homeAreaTabs.newTab().setText(title));
        }
        homeAreaTabs.setTabGravity(TabLayout.GRAVITY_FILL);
        // Only a new selection switches areas. Reselecting the current tab does nothing.
        homeAreaTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showArea(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The listener was added after the tabs, so selecting the first tab as it was added fired
        // no callback. The first area therefore has to be shown by hand.
        showArea(AREA_HOME);
        setUpSources();

        // Only a fresh start handles the launch push. A recreated activity keeps the same intent
        // and would otherwise act on it again.
        if (savedInstanceState == null) {
            handlePush(getIntent());
        }
    }

    /**
     * The toolbar's source chooser: the sources of the countries cached under "ss_search", the
     * current one selected.
     */
    private void setUpSources() {
        // Parallel lists: spinner position n stands for ids.get(n) and titles.get(n).
        final ArrayList<Integer> ids = new ArrayList<>();
        final ArrayList<String> titles = new ArrayList<>();
        try {
            // If the cached text is missing or not in this shape, parsing throws. The spinner then
            // keeps whatever sources were read before the failure, possibly none.
            JSONArray countries = new JSONObject(MyApplication.getInstance().getSharedPreferences().getString("ss_search", ""))
                    .getJSONObject("data").getJSONArray("list");
            for (int i = 0; i < countries.length(); i++) {
                JSONArray sources = countries.getJSONObject(i).getJSONArray("country_source");
                for (int j = 0; j < sources.length(); j++) {
                    // Countries are flattened in order. With two countries holding 2 and 3
                    // sources, positions 0-1 belong to the first country and 2-4 to the second.
                    ids.add(sources.getJSONObject(j).getInt("id"));
                    titles.add(sources.getJSONObject(j).getString("title"));
                }
            }
        } catch (JSONException e) {
            Log.e("HomeActivity", "No sources cached: " + e.getMessage());
        }
        Spinner sourceSpinner = (Spinner) findViewById(R.id.sourceSpinner);
        sourceSpinner.setAdapter(new MySpinnerAdapter(this, titles.toArray(new String[0]), R.layout.spinner_item_row));
        // indexOf compares by value and returns -1 when the current source is not among the cached
        // ones.
        sourceSpinner.setSelection(ids.indexOf(MyApplication.sourceId));
        sourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports the selection made during setup. Comparing against the
                // current source keeps that report, or picking the same source again, from
                // reloading anything.
                if (ids.get(position) != MyApplication.sourceId) {
                    changeSource(ids.get(position), titles.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * A source whose catalogue is stored opens in place and the tabs and the drawer reload;
     * another one is downloaded by SplashActivity's reload, which keeps the other sources' data.
     */
    private void changeSource(int sourceId, String title) {
        // The choice is saved in both branches. commit writes synchronously, so the choice is
        // stored before reloadSource finishes this activity.
        SharedPreferences sharedPreferences = MyApplication.getInstance().getSharedPreferences();
        sharedPreferences.edit().putInt("source_id", sourceId).putString("source_name", title).commit();
        // A stored story count above zero means the catalogue is already in the database.
        if (DatabaseHelper.getInstance(this).getTotalStoryBySourceId(sourceId) > 0) {
            MyApplication.sourceId = sourceId;
            MyApplication.sourceName = title;
            // Each listener stays null until its fragment registers, so only fragments created so
            // far reload. The others read the new source when they are first made.
            if (reloadNewComicSourceListener != null) {
                reloadNewComicSourceListener.onReloadNewSource(sourceId);
            }
            if (reloadTabFeatureDueToChangeSourceListener != null) {
                reloadTabFeatureDueToChangeSourceListener.onReloadContent();
            }
            if (reloadTabUpdateDueToChangeSourceListener != null) {
                reloadTabUpdateDueToChangeSourceListener.onReloadContent();
            }
            if (reloadNewCategoryListener != null) {
                reloadNewCategoryListener.onReloadNewCategory(sourceId);
            }
        } else {
            // The featured tab shows its cached groups first: the other source's are dropped.
            deleteFile("cache_f_bannners");
            // deleteFile returns false and does nothing when a file is absent, so these steps also
            // hold on a first switch.
            deleteFile("cache_f_tophot");
            deleteFile("cache_f_collections");
            reloadSource(sourceId, title);
        }
    }

    /**
     * A tapped push forwarded by SplashActivity goes the way ObserverManager handles a push
     * tapped while the app runs.
     */
    private void handlePush(Intent intent) {
        // Only intents carrying "type" count as pushes. A plain launch has none and is ignored.
        String type = intent.getStringExtra("type");
        if (type != null) {
            String storyId = intent.getStringExtra("story_id");
            PushMessage pushMessage = new PushMessage(intent.getStringExtra("title"), "", type,
                    intent.getStringExtra("link_out"), TextUtils.isEmpty(storyId) ? 0 : Integer.parseInt(storyId));
            Intent notification = new Intent(this, ObserverManager.class);
            notification.putExtra("notification", pushMessage);
            startService(notification);
        }
    }

    /**
     * Shows one area and hides the others; an area's fragment is made the first time it shows.
     */
    private void showArea(int position) {
        // Fragments are looked up by tag on every call. After recreation, the ones the
        // FragmentManager restored are reused instead of being added twice.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Walks all four tag slots, putting every hide, show and add into one transaction.
        for (int i = 0; i < 4; i++) {
            Fragment fragment = fragmentManager.findFragmentByTag(AREA_TAG + i);
            if (i != position) {
                if (fragment != null) {
                    transaction.hide(fragment);
                }
            } else if (fragment != null) {
                transaction.show(fragment);
            } else if (i != AREA_DOWNLOADS) {
                transaction.add(R.id.homeContainer, i == AREA_HOME ? new HomeTabsFragment()
                        : i == 1 ? new LibraryFragment() : new MoreFragment(), AREA_TAG + i);
            }
        }
        transaction.commit();
        // Downloads swaps the whole fragment container for its own layout. Every other area shows
        // the container.
        homeContainer.setVisibility(position == AREA_DOWNLOADS ? View.GONE : View.VISIBLE);
        downloadsLayout.setVisibility(position == AREA_DOWNLOADS ? View.VISIBLE : View.GONE);
        currentArea = position;
        updateFilterButton();
    }

    /**
     * The filter button and the drawer serve the all-comics tab only.
     */
    private void updateFilterButton() {
        boolean show = currentArea == AREA_HOME && allComicsTabActive;
        filterBtn.setVisibility(show ? View.VISIBLE : View.GONE);
        // Locking the drawer closed also stops it from being swiped open in the other areas.
        drawerLayout.setDrawerLockMode(show ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Fragments fetch these two listeners from the activity instead of holding their own.
     */
    public HomeScrollListener getHomeScrollListener() {
        return homeScrollListener;
    }

    public AllComicsTabActiveListener getAllComicsTabActiveListener() {
        return allComicsTabActiveListener;
    }

    /**
     * Set by the all-comics tab and told each time the filter button toggles the drawer.
     */
    public void setActiveFilterListener(ActiveFilterListener activeFilterListener) {
        this.activeFilterListener = activeFilterListener;
    }

    /**
     * The drawer's selections go straight to the all-comics tab.
     */
    public void setRightFilterListener(RightFilterListener rightFilterListener) {
        // Kept here as well, so clearCategoriesFilter can restore it after muting the drawer.
        this.rightFilterListener = rightFilterListener;
        rightNavigationDrawerFragment.setRightFilterListener(rightFilterListener);
    }

    /**
     * changeSource calls these four listeners when a stored source opens. Any fragment that never
     * registered is skipped.
     */
    public void setReloadNewComicSourceListener(ReloadNewComicSourceListener reloadNewComicSourceListener) {
        this.reloadNewComicSourceListener = reloadNewComicSourceListener;
    }

    public void setReloadTabFeatureDueToChangeSourceListener(ReloadTabFeatureDueToChangeSourceListener reloadTabFeatureDueToChangeSourceListener) {
        this.reloadTabFeatureDueToChangeSourceListener = reloadTabFeatureDueToChangeSourceListener;
    }

    public void setReloadTabUpdateDueToChangeSourceListener(ReloadTabUpdateDueToChangeSourceListener reloadTabUpdateDueToChangeSourceListener) {
        this.reloadTabUpdateDueToChangeSourceListener = reloadTabUpdateDueToChangeSourceListener;
    }

    public void setReloadNewCategoryListener(ReloadNewCategoryListener reloadNewCategoryListener) {
        this.reloadNewCategoryListener = reloadNewCategoryListener;
    }

    /**
     * Called after onClickClearCache has cleared the stored cache data.
     */
    public void setClearCacheCallback(MoreFragment.ClearCacheCallback clearCacheCallback) {
        this.clearCacheCallback = clearCacheCallback;
    }

    /**
     * The sort order changed: the drawer's category selection no longer applies.
     */
    public void unsetFilter() {
        clearCategoriesFilter();
    }

    /**
     * Clears the drawer's checked categories through its own clear button, with the listener
     * held back so the all-comics tab keeps the list it has just loaded.
     */
    public void clearCategoriesFilter() {
        // Uses the drawer fragment's view, so its view must already be created.
        View clearFilterBtn = rightNavigationDrawerFragment.getView().findViewById(R.id.clearFilterBtn);
        rightNavigationDrawerFragment.setRightFilterListener(null);
        // performClick runs the button's listener at once, so the filter listener is absent for
        // exactly this one click.
        clearFilterBtn.performClick();
        rightNavigationDrawerFragment.setRightFilterListener(rightFilterListener);
    }

    public ArrayList<ComicItem> getFavoriteItems() {
        // Rebuilds MyApplication.favoriteId as a new set on every call, holding only the current
        // source's favourites. Duplicate ids collapse in the set.
        ArrayList<ComicItem> favoriteItems = DatabaseHelper.getInstance(this).getFavorite(MyApplication.sourceId);
        MyApplication.favoriteId = new HashSet<>();
        for (ComicItem item : favoriteItems) {
            MyApplication.favoriteId.add(item.id);
        }
        return favoriteItems;
    }

    /**
     * Stores the 18+ choice (sent as header x-adult) and reloads the source's catalogue through
     * SplashActivity. The stored database goes first: inserting a story that is already stored
     * does nothing, so only a fresh database takes what the new setting lets through.
     */
    public void switch18Plus(boolean enable, int sourceId) {
        SharedPreferences sharedPreferences = MyApplication.getInstance().getSharedPreferences();
        // 1 stands for on and 0 for off.
        sharedPreferences.edit().putInt("is_adult", enable ? 1 : 0).commit();
        // The helper is recreated right after the file is deleted, before SplashActivity fills the
        // new database.
        DatabaseHelper.getInstance(this).deleteDatabase(this);
        DatabaseHelper.recreateHelper(this);
        reloadSource(sourceId, sharedPreferences.getString("source_id" + sourceId, ""));
    }

    /**
     * SplashActivity downloads the source's catalogue (the one that prefs' source_id names) and
     * opens a new home screen.
     */
    private void reloadSource(int sourceId, String sourceTitle) {
        Intent reload = new Intent(this, SplashActivity.class);
        reload.putExtra("clear_data", true);
        reload.putExtra("reset18", true);
        reload.putExtra("sourceID", sourceId);
        reload.putExtra("sourceTitle", sourceTitle);
        startActivity(reload);
        // Finishing removes this screen, so back from the new home screen does not return to the
        // old catalogue.
        finish();
    }

    public void onClickLanguage(View v) {
        final String[] languageIds = getResources().getStringArray(R.array.home_language_ids);
        // Defaults to "en" when no language is saved. indexOf gives -1 when the saved id is not
        // listed, which leaves no item checked.
        final String current = MyApplication.getInstance().getSharedPreferences().getString("language_id", "en");
        new AlertDialog.Builder(this)
                .setTitle(R.string.lf_language)
                .setSingleChoiceItems(R.array.home_languages, Arrays.asList(languageIds).indexOf(current), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Picking the language already in use only closes the dialog.
                        if (!languageIds[which].equals(current)) {
                            MyApplication.getInstance().getSharedPreferences().edit().putString("language_id", languageIds[which]).commit();
                            // The app starts again from SplashActivity so every screen takes the new language.
                            sendBroadcast(new Intent(HomeActivity.this, RestartListenerReceiver.class));
                            finish();
                        }
                    }
                })
                .show();
    }

    public void onClickClearCache(View v) {
        StorageUtils.clearCacheData(this);
        if (clearCacheCallback != null) {
            clearCacheCallback.onClearCache();
        }
    }

    public void onClickRate(View v) {
        try {
            // The market link opens a store app. If no app handles it, the
            // ActivityNotFoundException falls back to the store's web page.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    public void onClickAbout(View v) {
        startActivity(new Intent(this, AboutActivity.class));
    }

    public void onClickDisclaimer(View v) {
        startActivity(new Intent(this, DisclaimerActivity.class));
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only with the drawer closed does back leave the
        // screen.
        if (rightNavigationDrawerFragment.isDrawerOpen()) {
            rightNavigationDrawerFragment.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the saved language before any resources load, as every screen here does.
        Locale locale = LocaleUtils.getLanguageType(newBase);
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, locale));
    }

    @Override
    protected void onStart() {
        // Records the onStart moment for the Firebase Performance app-start trace. onResume below
        // records its own.
        AppStartTrace.setLauncherActivityOnStartTime(HomeActivity.class.getCanonicalName());
        super.onStart();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(HomeActivity.class.getCanonicalName());
        super.onResume();
    }
}
