/*
 * Runs the full-screen comic chapter reader. It takes the comic and chapter from the launching
 * intent and loads the chapter's page URLs from the local database, the API or, as a fallback, by
 * scraping the chapter page's inline scripts. Pages show in a horizontal pager, optionally
 * mirrored for right-to-left reading, or in a vertical list. Every source feeds onPostLoadPages,
 * which rebuilds allListItems, the adapters and a one-at-a-time Glide preload chain whose results
 * go out through loadImageObservable. Edge overscroll, volume keys and chapter buttons lead to
 * showDialogConfirmNextChap, which moves chapterPosition and calls loadOtherChapter. onPause saves
 * the reading position and merges the recent-comics list with the server copy.
 */
package dalrelia.manga.reader;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PrettyViewPager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.adincube.sdk.AdinCube;
import com.adincube.sdk.AdinCubeBannerEventListener;
import com.adincube.sdk.BannerView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAdsManager;
import com.github.piasy.biv.loader.ImageLoader;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.mopub.mobileads.MoPubView;
import com.squareup.okhttp.OkHttpClient;
import com.garrevik.android.CircleLoadingView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import dalrelia.manga.reader.adapter.PreviewPagerAdapter;
import dalrelia.manga.reader.adapter.ReaderRecyclerViewAdapter;
import dalrelia.manga.reader.adapter.ScreenSlidePagerAdapter;
import dalrelia.manga.reader.common.CacheUtils;
import dalrelia.manga.reader.common.LocaleUtils;
import dalrelia.manga.reader.common.StorageUtils;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.listener.LoadImageObservable;
import dalrelia.manga.reader.listener.OnClickItemPreviewListener;
import dalrelia.manga.reader.listener.PageActionListener;
import dalrelia.manga.reader.listener.RequestLoadImageListener;
import dalrelia.manga.reader.model.ChapterInfo;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.EnqueueDownload;
import dalrelia.manga.reader.model.ListItem;
import dalrelia.manga.reader.model.LoadImageStatus;
import dalrelia.manga.reader.model.PageInfo;
import dalrelia.manga.reader.model.User;
import dalrelia.manga.reader.network.NetworkOperator;
import dalrelia.manga.reader.widget.LocaleContextWrapper;
import dalrelia.manga.reader.widget.SimpleDividerItemDecoration;

import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.IOverScrollUpdateListener;
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Implements View.OnClickListener so that onClick can dispatch by view id for the chapter,
 * slide-mode, report and advanced-settings views registered with this in onCreate; other views get
 * their own anonymous listeners.
 */
public class ComicActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Volley tag for chapter image-list requests made through NetworkOperator.getChapterImages.
     */
    private static final String TAG_REQUEST_IMAGES = "rqimgs";
    private RecyclerView previewPager;
    // added for Comic Panel view control
    private ImageView toogleDisplayBtn, buttonSlideLeft, buttonSlideRight, buttonSlideUpDown, readOrientationIndicator;
    /**
     * Handed to the pager adapter; when a page asks for its image again, this either re-broadcasts
     * success for a URL already in loadedImages or starts a fresh Glide preload (set up in
     * onCreate).
     */
    private RequestLoadImageListener requestLoadImageListener;

    private ProgressBar loadingBar;
    private RelativeLayout settingsPopupLayout;
    private LinearLayout settingsContentLayout;
    private ImageView slideLeftBtn, slideRightBtn, slideScrollBtn;
    private SeekBar brightnessBar;
    private Switch toggleNightMode;
    private LinearLayoutManager mainLinearLayoutManager;
    private LinearLayoutManager smallLinearLayoutManager;

    private CardView layoutReport, layoutAdvanceSetting;
    private View backView;
    private TextView comicTitle, comicChapterName, comicIndexInfo;
    private LinearLayout topMenus, bottomMenues;

    /**
     * Horizontal reader; its visibility is swapped with readerRecyclerViewVertical on every mode
     * change, and reflection in onCreate lowers its fling distance.
     */
    private PrettyViewPager mPager;

    private ScreenSlidePagerAdapter mPagerAdapter;
    private PreviewPagerAdapter previewPagerAdapter;
    /**
     * chapterPosition indexes comicItem.chapters; currentPageIndex indexes allListItems, which
     * contains placeholder items and is stored reversed in right-to-left mode, so one page has
     * different indices in the two orders.
     */
    private int chapterPosition, currentPageIndex;

    private ComicItem comicItem;
    private RecyclerView readerRecyclerViewVertical;
    private ReaderRecyclerViewAdapter readerRecyclerViewAdapter;
    /**
     * Items shown by all three adapters: one per page plus a placeholder item (type 1) at every
     * fifth slot; reverseLinksData reverses it in place for right-to-left reading.
     */
    private ArrayList<ListItem> allListItems = new ArrayList<>();
    /**
     * True while the vertical list is the active reader; page turns, overscroll handling and index
     * recovery all branch on it.
     */
    private boolean isVertical = false;
    private String TAG = ComicActivity.class.getName(), TAG_SEND_RECENT = "PRECENTTAG",
            TAG_GET_RECENT = "GRecent";
    private ObjectAnimator hideTopMenus, hideBottomMenus, showBottomMenus, showTopMenus;
    private boolean isShowControls = true;
    private boolean isAnimation = false;
    private boolean firstOpenReader = true;
    /**
     * URLs of the current chapter whose preload succeeded, reset in onPostLoadPages; its size
     * drives loadImagesProgress, and membership lets repeat requests be answered at once.
     */
    private ArrayList<String> loadedImages = new ArrayList<>();
    /**
     * handleEndOfChapter and handleReachTopChapter latch once an edge has triggered a chapter
     * change, so repeated callbacks do not fire it again; they are cleared when a switch starts,
     * when a notice is dismissed or when new pages show. isProcessLoadImage marks a Glide preload
     * in flight.
     */
    private boolean handleEndOfChapter = false, handleReachTopChapter = false,
            isProcessLoadImage = false;
    /**
     * URLs waiting for the sequential preload chain; processLoadImageResult takes the head after
     * each finished load.
     */
    private ArrayList<String> loadImageQueue = new ArrayList<>();
    /**
     * Maps each page URL of the current chapter to its index in comicPages order; broadcast
     * statuses carry this index, and the retry path ignores URLs missing from it.
     */
    private HashMap<String, Integer> linkPositions = new HashMap<>();
    /**
     * Set by the first image taller than twice its width so the long-strip check in
     * callInnerLoadImage runs at most once per chapter; loadOtherChapter clears it.
     */
    private boolean forceVerticalOrientation = false;
    private boolean scrollVerticalUp = false;
    private int lastDy = 0;
    /**
     * HTTP client handed to each ReaderRecyclerViewAdapter created in onPostLoadPages.
     */
    private OkHttpClient okHttpClient = new OkHttpClient();
    /**
     * True in right-to-left mode, meaning allListItems is currently stored reversed; each change
     * of this flag is paired with reverseLinksData so the list order and the flag stay in step.
     */
    private boolean slideToLeft = false;
    /**
     * When true, freshly loaded pages are held back until onPostLoadFBAds or the delayCheckAds
     * timer calls onPostLoadPages.
     */
    private boolean waitAds = false;
    /**
     * Page URLs of the chapter at chapterPosition in page order, as read from the database or set
     * by the API and scraping callbacks.
     */
    private ArrayList<PageInfo> comicPages;
    /**
     * Reading mode chosen by the user; saved under reader_vertical in onPause and read back in
     * onCreate.
     */
    private SLIDE_TYPE slideType = SLIDE_TYPE.RIGHT;
    private SharedPreferences sharedPreferences;
    private DatabaseHelper databaseHelper;
    /**
     * sendingRecent marks a recent-list request in flight; queuedSending records that onPause ran
     * meanwhile, so sendRecentSuccess pushes the cache once more.
     */
    private boolean sendingRecent = false, queuedSending = false;
    private String TAG_CHAPTER_REPORT = "GCReport";
    private ImageView directionIndicator;
    /**
     * Overscroll distance in pixels at which a chapter arrow reaches a full 180 degree turn;
     * onCreate sets it to 40 dp, e.g. 120 px at density 3.
     */
    private int maxDistanceScroll = 100;
    /**
     * Compared with the state passed to the overscroll callbacks; only STATE_RELEASE (3) is used
     * as a trigger.
     */
    private int STATE_DRAG = 2, STATE_RELEASE = 3;
    /**
     * State reported by the previous overscroll callback; a chapter change fires on the update
     * that follows one in release state.
     */
    private int stateScroll = 0;
    private ImageView preChangeChapLeft, preChangeChapRight, preChangeChapTop, preChangeChapBottom;
    /**
     * Absolute arrow angle from the last overscroll update, truncated to int; 180 means the pull
     * reached maxDistanceScroll.
     */
    private int lastScrollValue = 0;
    /**
     * Main-thread handler for every timer in this activity: auto-hide, animation lock, ads
     * fallback, chapter switch and indicators.
     */
    private Handler handler = new Handler();
    /**
     * Blocks a second overscroll chapter change for 1.5 s after one fires; resetTransitionTime
     * clears it.
     */
    private volatile boolean transitionTime = false;
    private RelativeLayout nextChapterView;
    private CircleLoadingView circleLoadingView;
    private com.google.android.gms.ads.AdView adViewAdmob;
    private LinearLayout adViewContainer;

    // facebook
    private AdView adView;
    /**
     * Broadcasts LoadImageStatus objects to the pages: load results with URL, position and error
     * flag, and orientation changes with the new width.
     */
    private LoadImageObservable loadImageObservable;
    private PageActionListener pageActionListener;
    private NativeAdsManager manager;
    private MoPubView moPubView;
    /**
     * Only writes log lines; it reports nothing to loadedImages or loadImageObservable.
     */
    private ImageLoader.Callback myImageLoaderCallback = new ImageLoader.Callback() {
        @Override
        public void onCacheHit(File image) {}

        @Override
        public void onCacheMiss(File image) {}

        @Override
        public void onStart() {}

        @Override
        public void onProgress(int bytesRead) {
            Log.e(TAG, "onProgress = " + bytesRead);
        }

        @Override
        public void onFinish() {
            Log.e(TAG, "onFinish");
        }

        @Override
        public void onSuccess(File image) {
            Log.e(TAG, "onSuccess");
        }

        @Override
        public void onFail(Exception error) {
            Log.e(TAG, "onFail = " + error.toString());
        }
    };
    /**
     * Posted 1.5 s after an overscroll chapter change to re-open the overscroll trigger.
     */
    private Runnable resetTransitionTime = new Runnable() {
        @Override
        public void run() {
            transitionTime = false;
        }
    };
    boolean fromScroll = false;
    /**
     * Banner networks in priority order from the comma-separated preference ads_priority_new, e.g.
     * "admob,appnext" gives [admob, appnext]; index is the next entry loadBannerAds will try. Both
     * are read when the activity object is constructed.
     */
    String[] ads = MyApplication.getInstance().getSharedPreferences().getString("ads_priority_new", "facebook").split(",");
    int index = 0;
    private NetworkOperator networkOperator;
    /**
     * Fallback posted 3 s after onCreate: renders the pages if they are loaded but still held back
     * by waitAds.
     */
    private Runnable delayCheckAds = new Runnable() {
        @Override
        public void run() {
            if (comicPages != null && comicPages.size() > 0 && waitAds) {
                onPostLoadPages();
            }
        }
    };
    /**
     * Checked by showDialogConfirmNextChap before it opens the transition view; reset in
     * onPostLoadPages and when a pending switch is cancelled.
     */
    private boolean showingDialogConfirmNextChap = false;

    /**
     * Settings card size captured the first time the popup opens and later used to scale it in
     * landscape.
     */
    private int defaultSettingHeight = 0, defaultSettingWidth = 0;

    private float scaleSettings = 0;

    private boolean isNormalScreen = true;

    private boolean isAnimationScreen = false;

    /**
     * Obtained on first use of night mode; it hosts overlayView, which turnOffNightMode and
     * onDestroy remove.
     */
    private WindowManager windowManager;

    private View overlayView;
    /**
     * Direction of the pending chapter switch, read by increaseLoadingNextChap when it runs.
     */
    private boolean willNextChapter = false;

    /**
     * While isPinView is true, page taps do not toggle the menus; isPreChapter makes the vertical
     * list open at its last item after moving back a chapter.
     */
    private boolean isPinView = false;
    private boolean isPreChapter = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime(this.getClass().getName());
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; requesting one after content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_comic);
        AdinCube.setAppKey(MyApplication.getInstance().getSharedPreferences().getString("adincube_app_key", "YOUR_ADINCUBE_APP_KEY"));
        // book_info must hold a ComicItem with a chapter list, and chapter_pos must index that
        // list, since both are used below without checks.
        comicItem = (ComicItem) getIntent().getSerializableExtra("book_info");
        for (ChapterInfo chapterInfo : comicItem.chapters) {
            Log.i(TAG, chapterInfo.chapterId + "," + chapterInfo.chapterLink);
        }
        chapterPosition = getIntent().getIntExtra("chapter_pos", 0);
        currentPageIndex = getIntent().getIntExtra("current_index", 0);
        String chapTitle = getIntent().getStringExtra("title");
        Log.e(TAG, "chapter_pos = " + chapterPosition);
        // Records the opening chapter's id as read.
        MyApplication.syncReadChapters(this, String.valueOf(comicItem.chapters.get(chapterPosition).chapterId));
        String slideTypeInString = MyApplication.getInstance().getSharedPreferences().getString("reader_vertical",
                SLIDE_TYPE.RIGHT.toString());
        // valueOf throws IllegalArgumentException if the stored text is not LEFT, RIGHT or SCROLL.
        slideType = SLIDE_TYPE.valueOf(slideTypeInString);
        Log.e(TAG, "SlideType:" + slideType);
        Log.i(TAG, "Chapter pos:" + chapterPosition + ", page pos:" + currentPageIndex + ", slideType:" + slideTypeInString);

        sharedPreferences = MyApplication.getInstance().getSharedPreferences();
        databaseHelper = DatabaseHelper.getInstance(this);
        networkOperator = NetworkOperator.getInstance().init(this, "");
        readerRecyclerViewVertical = (RecyclerView) findViewById(R.id.readerRycyclerView);
        readerRecyclerViewVertical.addItemDecoration(new SimpleDividerItemDecoration(this));
        setUpOnScrollRecyclerView();
        previewPager = (RecyclerView) findViewById(R.id.previewPager);
        nextChapterView = (RelativeLayout) findViewById(R.id.nextChapterView);
        circleLoadingView = (CircleLoadingView) findViewById(R.id.circleNextChapLoading);
        loadImagesProgress = (SeekBar) findViewById(R.id.loadImagesProgress);
        directionIndicator = (ImageView) findViewById(R.id.directionIndicator);
        anchorCenterView = findViewById(R.id.anchorCenter);
        topMenus = (LinearLayout) findViewById(R.id.topMenus);
        bottomMenues = (LinearLayout) findViewById(R.id.bottomMenus);
        comicTitle = (TextView) findViewById(R.id.comicTitle);
        comicChapterName = (TextView) findViewById(R.id.comicChapterName);
        comicIndexInfo = (TextView) findViewById(R.id.comicIndexInfo);
        comicPreviousChapBtn = (ImageView) findViewById(R.id.comicPreviousChapBtn);
        comicNextChapBtn = (ImageView) findViewById(R.id.comicNextChapBtn);
        loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
        backView = findViewById(R.id.backView);
        // added for comic panel view control
        toogleDisplayBtn = (ImageView) findViewById(R.id.toogleDisplayBtn);
        buttonSlideRight = (ImageView) findViewById(R.id.buttonSlideRight);
        buttonSlideLeft = (ImageView) findViewById(R.id.buttonSlideLeft);
        buttonSlideUpDown = (ImageView) findViewById(R.id.buttonSlideUpDown);

        readOrientationIndicator = (ImageView) findViewById(R.id.readOrientationIndicator);

        RelativeLayout nextChapterBtn = (RelativeLayout) findViewById(R.id.nextChapterBtn);
        preChangeChapLeft = (ImageView) findViewById(R.id.preChangeChapLeft);
        preChangeChapRight = (ImageView) findViewById(R.id.preChangeChapRight);
        preChangeChapTop = (ImageView) findViewById(R.id.preChangeChapTop);
        preChangeChapBottom = (ImageView) findViewById(R.id.preChangeChapBottom);
        slideLeftBtn = (ImageView) findViewById(R.id.slideLeftBtn);
        slideRightBtn = (ImageView) findViewById(R.id.slideRightBtn);
        slideScrollBtn = (ImageView) findViewById(R.id.slideScrollBtn);
        settingsPopupLayout = (RelativeLayout) findViewById(R.id.settingsPopupLayout);
        settingsContentLayout = (LinearLayout) findViewById(R.id.settingsContentLayout);
        brightnessBar = (SeekBar) findViewById(R.id.brightnessBar);
        toggleNightMode = (Switch) findViewById(R.id.toggleNightMode);
        layoutReport = (CardView) findViewById(R.id.layoutReport);
        layoutAdvanceSetting = (CardView) findViewById(R.id.layoutAdvanceSetting);
        // 40 dp converted to pixels for this screen; see maxDistanceScroll.
        maxDistanceScroll = Utils.convertDpToPixels(40,this);

        toggleNightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    turnOnNightMode();
                } else {
                    turnOffNightMode();
                }
            }
        });

        // The listener is already set, so restoring a saved true state fires it and adds the night
        // overlay; restoring false on an unchecked switch fires nothing, as CompoundButton only
        // notifies on a change.
        toggleNightMode.setChecked(MyApplication.getInstance().getSharedPreferences().getBoolean("nightMode", false));

        // A tap on the transition view cancels its pending timer and calls loadOtherChapter right
        // away with the current chapterPosition.
        nextChapterBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.removeCallbacks(increaseLoadingNextChap);
                nextChapterView.setVisibility(View.GONE);
                loadOtherChapter(true);
            }
        });
        comicPreviousChapBtn.setOnClickListener(this);
        comicNextChapBtn.setOnClickListener(this);
        buttonSlideLeft.setOnClickListener(this);
        buttonSlideRight.setOnClickListener(this);
        buttonSlideUpDown.setOnClickListener(this);
        layoutReport.setOnClickListener(this);
        layoutAdvanceSetting.setOnClickListener(this);

        // Two chained animations for the mode indicator: the first makes it visible and starts the
        // second when it ends; the second hides it when it ends.
        orientationReadStart = AnimationUtils.loadAnimation(this, R.anim.orientation_reader_start);
        orientationReadEnd = AnimationUtils.loadAnimation(this, R.anim.orientation_reader_end);
        orientationReadStart.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                readOrientationIndicator.setVisibility(View.VISIBLE);
                Log.e(TAG, "Start anim");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.e(TAG, "End anim");
                readOrientationIndicator.startAnimation(orientationReadEnd);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        orientationReadEnd.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Log.e(TAG, "Start anim 2");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                readOrientationIndicator.setVisibility(View.GONE);
                Log.e(TAG, "End anim 2");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Each of the three mode buttons marks its own icon, stores the mode, closes settings,
        // plays the mode indicator, restarts the 3 s auto-hide and lets
        // restoreLastReadingDirection rebuild the views for the new mode.
        slideLeftBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                slideLeftBtn.setImageResource(R.drawable.ic_setting_left_on);
                slideRightBtn.setImageResource(R.drawable.ic_setting_right_off);
                slideScrollBtn.setImageResource(R.drawable.ic_setting_scroll_off);
                slideType = SLIDE_TYPE.LEFT;
                settingsPopupLayout.setVisibility(View.GONE);
                readOrientationIndicator.setImageResource(R.drawable.ic_setting_left_on);
                // A zero delay runs the animation on the next loop turn, after the popup has been
                // hidden; the destroyed check guards a run after the activity ends.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!Utils.isActivityDestroyed(ComicActivity.this)) {
                            readOrientationIndicator.startAnimation(orientationReadStart);
                        }
                    }
                },0);
                handler.removeCallbacks(delayHideControls);
                handler.postDelayed(delayHideControls,3000);
                restoreLastReadingDirection();
            }
        });
        slideRightBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                slideLeftBtn.setImageResource(R.drawable.ic_setting_left_off);
                slideRightBtn.setImageResource(R.drawable.ic_setting_right_on);
                slideScrollBtn.setImageResource(R.drawable.ic_setting_scroll_off);
                slideType = SLIDE_TYPE.RIGHT;
                settingsPopupLayout.setVisibility(View.GONE);
                readOrientationIndicator.setImageResource(R.drawable.ic_setting_right_on);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!Utils.isActivityDestroyed(ComicActivity.this)) {
                            readOrientationIndicator.startAnimation(orientationReadStart);
                        }
                    }
                },0);
                handler.removeCallbacks(delayHideControls);
                handler.postDelayed(delayHideControls,3000);
                restoreLastReadingDirection();
            }
        });
        slideScrollBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                slideLeftBtn.setImageResource(R.drawable.ic_setting_left_off);
                slideRightBtn.setImageResource(R.drawable.ic_setting_right_off);
                slideScrollBtn.setImageResource(R.drawable.ic_setting_scroll_on);
                slideType = SLIDE_TYPE.SCROLL;
                settingsPopupLayout.setVisibility(View.GONE);
                readOrientationIndicator.setImageResource(R.drawable.ic_setting_scroll_on);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!Utils.isActivityDestroyed(ComicActivity.this)) {
                            readOrientationIndicator.startAnimation(orientationReadStart);
                        }
                    }
                },0);
                handler.removeCallbacks(delayHideControls);
                handler.postDelayed(delayHideControls,3000);
                restoreLastReadingDirection();
            }
        });
        loadingBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                processAnimationControls();
            }
        });
        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                processAnimationControls();
            }
        });
        // Consumes every touch so the bar only displays load progress and cannot be dragged.
        loadImagesProgress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        comicTitle.setText(comicItem.comicTitle);
        comicChapterName.setText(chapTitle);
        comicIndexInfo.setText("");
        loadImageObservable = new LoadImageObservable();
        // Called by pages that want their image again. A URL already in loadedImages gets an
        // immediate success status; otherwise Glide preloads it into the source disk cache and the
        // outcome is broadcast with the index from linkPositions. A success here does not add the
        // URL to loadedImages.
        requestLoadImageListener = new RequestLoadImageListener() {
            @Override
            public void onRequestLoadImage(final String url, int position) {
                Log.i(TAG, "onRequestLoadImage:" + url);
                if (TextUtils.isEmpty(url)) {
                    Log.w(TAG, "Nothong to do with null url");
                } else {
                    if (loadedImages.contains(url)) {
                        if (loadImageObservable != null) {
                            LoadImageStatus loadImageStatus = new LoadImageStatus();
                            loadImageStatus.url = url;
                            loadImageStatus.position = position;
                            loadImageStatus.error = false;
                            loadImageObservable.broadcast(loadImageStatus);
                        }
                    } else {
                        Log.i(TAG, "I'll try to refresh loading image " + url);
                        Glide.with(ComicActivity.this).load(Uri.parse(url))
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .listener(new RequestListener<Uri, GlideDrawable>() {

                                    @Override
                                    public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                                        Log.e(TAG, "Retry failed." + e.getMessage());
                                        // A URL that is not in linkPositions (another
                                        // chapter's) is not broadcast.
                                        if (loadImageObservable != null && linkPositions.containsKey(model.toString())) {
                                            LoadImageStatus loadImageStatus = new LoadImageStatus();
                                            loadImageStatus.url = model.toString();
                                            loadImageStatus.position = linkPositions.get(model.toString());
                                            loadImageStatus.error = true;
                                            loadImageObservable.broadcast(loadImageStatus);
                                        }
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        Log.i(TAG, "Retry success");
                                        if (loadImageObservable != null && linkPositions.containsKey(model.toString())) {
                                            LoadImageStatus loadImageStatus = new LoadImageStatus();
                                            loadImageStatus.url = model.toString();
                                            loadImageStatus.position = linkPositions.get(model.toString());
                                            loadImageStatus.error = false;
                                            loadImageObservable.broadcast(loadImageStatus);
                                        }
                                        return false;
                                    }
                                })
                                .preload();
                    }
                }
            }
        };

        mPager = (PrettyViewPager) findViewById(R.id.pager);
        // Keeps two pages on each side of the current one alive, so neighbouring pages are not
        // rebuilt on every swipe.
        mPager.setOffscreenPageLimit(2);
        try {
            // Lowers the pager's private fling-distance threshold to 10 so short flicks turn the
            // page; if the support library lacks this field, the exception is printed and the
            // default stays.
            Field mFlingDistance = ViewPager.class.getDeclaredField("mFlingDistance");
            mFlingDistance.setAccessible(true);
            mFlingDistance.set(mPager, 10);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        IOverScrollDecor horizontalDecor = OverScrollDecoratorHelper.setUpOverScroll(mPager);
        // Turns the horizontal chapter arrows during overscroll. The angle grows linearly with the
        // pull: with maxDistanceScroll 120, an offset of 60 gives 90 degrees and any offset of 120
        // or more gives 180. A negative offset turns the right arrow, a positive one the left
        // arrow, and zero hides all four.
        horizontalDecor.setOverScrollUpdateListener(new IOverScrollUpdateListener() {
            @Override
            public void onOverScrollUpdate(IOverScrollDecor decor, int state, float offset) {
                // Uses the state from the previous update: once an update in release state left
                // the arrow at a full 180, the next update starts the chapter change unless
                // transitionTime still blocks it. The visible arrow tells which edge was pulled.
                if (stateScroll == STATE_RELEASE) {
                    if (lastScrollValue == 180 && !transitionTime) {
                        transitionTime = true;
                        handleOverScroll(preChangeChapLeft.getVisibility() == View.VISIBLE);
                    }
                }
                stateScroll = state;
                float angle = 0;
                if (Math.abs(offset) >= maxDistanceScroll) {
                    angle = 180;
                } else {
                    angle = 180 * Math.abs(offset) / maxDistanceScroll;
                }
                if (offset < 0) {
                    angle = -angle;
                }
                Log.e("TAG", "state:" + state + ", offset:" + offset
                        + ",angle:" + angle +
                        ",maxdistance:" + maxDistanceScroll);
                if (offset < 0) {
                    preChangeChapRight.setRotation(angle);
                    preChangeChapRight.setVisibility(View.VISIBLE);
                    preChangeChapLeft.setVisibility(View.GONE);
                } else if (offset == 0) {
                    preChangeChapLeft.setVisibility(View.GONE);
                    preChangeChapRight.setVisibility(View.GONE);
                    preChangeChapTop.setVisibility(View.GONE);
                    preChangeChapBottom.setVisibility(View.GONE);
                } else if (offset > 0) {
                    preChangeChapLeft.setRotation(angle);
                    preChangeChapLeft.setVisibility(View.VISIBLE);
                    preChangeChapRight.setVisibility(View.GONE);
                }
                // Kept for the next callback's trigger check; the cast truncates, so in practice
                // only a pull reaching maxDistanceScroll yields exactly 180.
                lastScrollValue = (int) Math.abs(angle);
            }
        });
        // Shared by the pager, preview strip and vertical list adapters for page taps, load
        // reports and menu toggles.
        pageActionListener = new PageActionListener() {
            @Override
            public void onChagePage(boolean isNextPage) {
                if (isVertical) {
                    if (isNextPage) {
                        if (currentPageIndex == allListItems.size() - 1) {
                            showDialogConfirmNextChap(true);
                        } else {
                            readerRecyclerViewVertical.smoothScrollToPosition(isNextPage ? currentPageIndex + 1 : currentPageIndex - 1);
                        }
                    } else {
                        if (currentPageIndex == 0) {
                            showDialogConfirmNextChap(false);
                        } else {
                            readerRecyclerViewVertical.smoothScrollToPosition(isNextPage ? currentPageIndex + 1 : currentPageIndex - 1);
                        }
                    }
                } else {
                    if (isNextPage) {
                        if (currentPageIndex == allListItems.size() - 1) {
                            // Mirrored, the last item is the chapter's first page, so this end
                            // leads to the previous chapter.
                            showDialogConfirmNextChap(!slideToLeft);
                        } else {
                            if (slideToLeft) {
                                isNextPage = !isNextPage; // reverse
                                mPager.setCurrentItem(isNextPage ? currentPageIndex - 1 : currentPageIndex + 1, true);
                            } else {
                                mPager.setCurrentItem(isNextPage ? currentPageIndex + 1 : currentPageIndex - 1, true);
                            }
                        }
                    } else {
                        if (currentPageIndex == 0) {
                            showDialogConfirmNextChap(slideToLeft);
                        } else {
                            if (slideToLeft) {
                                isNextPage = !isNextPage; // reverse
                                mPager.setCurrentItem(isNextPage ? currentPageIndex - 1 : currentPageIndex + 1, true);
                            } else {
                                mPager.setCurrentItem(isNextPage ? currentPageIndex + 1 : currentPageIndex - 1, true);
                            }
                        }
                    }
                }
            }

            @Override
            public void onClickChangeChapter(boolean isNextChapter) {

            }

            @Override
            public void onImageLoaded(String url) {
                // Counts a URL only if it belongs to the current chapter's items and only once, so
                // late loads from an earlier chapter do not move the progress bar.
                boolean ok = false;
                for (ListItem listItem: allListItems) {
                    if (listItem.link != null && listItem.link.equals(url)) {
                        ok = true;
                        break;
                    }
                }
                if (!loadedImages.contains(url) && ok) {
                    loadedImages.add(url);
                    updateLoadImageProgreess();
                }
            }

            @Override
            public void onToogleVisibilityControls() {
                // The first tap cancels the initial 4 s auto-hide so it cannot undo the user's own
                // toggle.
                if (firstOpenReader) {
                    firstOpenReader = false;
                    handler.removeCallbacks(delayHideControls);
                }
                // check if not pin the view, then do something
                if (isPinView) {
                    Log.i(TAG, "Pined view, do nothing");
                } else {
                    processAnimationControls();
                }
            }

            @Override
            public void onClickChangeReadDirection() {
            }

            @Override
            public void onClickChangeDeviceOrientation(boolean readWithLandscape) {
            }
        };

        mainLinearLayoutManager = new LinearLayoutManager(this);
        smallLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            boolean lastPageChange = false;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Keeps currentPageIndex in step with the pager; onPause and the mode switches read it
            // from there.
            @Override
            public void onPageSelected(int position) {
                currentPageIndex = position;
                // In right-to-left mode, items is shown as a count from the right. For example,
                // with 14 items, position 10 reads "4/14".
                comicIndexInfo.setText(slideToLeft ? (allListItems.size() - position) + "/" + allListItems.size() :
                        (position + 1) + "/" + allListItems.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        previewPager.setLayoutManager(smallLinearLayoutManager);
        previewPager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        mPager.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(ComicActivity.this, "Dont touch me!", Toast.LENGTH_LONG).show();
            }
        });

        // measure(0, 0) measures with unspecified specs to get a height before layout; here the
        // result only feeds the log line.
        topMenus.measure(0, 0);
        bottomMenues.measure(0, 0);
        Log.i(TAG, "Height:" + topMenus.getMeasuredHeight());
        // Four 200 ms alpha animators reused by processAnimationControls; they change only alpha,
        // so visibility is set separately.
        hideTopMenus = ObjectAnimator.ofFloat(topMenus, View.ALPHA, new float[]{1f, 0f});
        hideTopMenus.setDuration(200);
        hideBottomMenus = ObjectAnimator.ofFloat(bottomMenues, View.ALPHA, new float[]{1f, 0f});
        hideBottomMenus.setDuration(200);

        showBottomMenus = ObjectAnimator.ofFloat(bottomMenues, View.ALPHA, new float[]{0f, 1f});
        showBottomMenus.setDuration(200);
        showTopMenus = ObjectAnimator.ofFloat(topMenus, View.ALPHA, new float[]{0f, 1f});
        showTopMenus.setDuration(200);

        // Hides the menus 4 s after opening unless the first tap cancels it.
        handler.postDelayed(delayHideControls, 4000);

        // Facebook native ads manager for up to 5 ads; its success and error callbacks both go to
        // onPostLoadFBAds, which releases pages held back by waitAds.
        manager = new NativeAdsManager(this, "YOUR_FB_NATIVE_PLACEMENT_ID", 5);

        manager.setListener(new NativeAdsManager.Listener() {
            @Override
            public void onAdsLoaded() {
                Log.e(TAG, "OnFBAdsLoaded");
                if (!Utils.isActivityDestroyed(ComicActivity.this)) {
                    onPostLoadFBAds();
                }
            }

            @Override
            public void onAdError(AdError adError) {
                if (!Utils.isActivityDestroyed(ComicActivity.this)) {
                    Log.e(TAG, "onFBAdsLoadError" + adError.getErrorMessage());
                    onPostLoadFBAds();
                }
            }
        });

        handler.postDelayed(delayCheckAds, 3000);

        // Window brightness follows the bar at a tenth per step, e.g. progress 7 gives 0.7; when
        // the brightness read at start was zero or less, automatic brightness is turned off first.
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (currentBrightness == 0 || currentBrightness < 0) {
                    Utils.disableAutoBrightness(ComicActivity.this);
                }
                Utils.adjustBrightness(ComicActivity.this, progress * 0.1f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Seeds the bar from the current brightness with truncation, so 0.45 gives progress 4; at
        // zero or below the bar keeps its layout value.
        currentBrightness = Utils.getCurrentBrightNess(this);
        if (currentBrightness > 0) {
            int progress = (int) (currentBrightness * 10);
            brightnessBar.setProgress(progress);
        }
        initFacebookAdviewBanner();
        // Check chapters exists in db, if yes, ok
        int chapID = comicItem.chapters.get(chapterPosition).chapterId;
        comicPages = databaseHelper.getChapterImages(comicItem.id, chapID);
        if (comicPages.size() > 0) {
            onPostLoadPages();
            loadChapterByAPI(chapID, comicItem.chapters.get(chapterPosition).chapterLink, false);
        } else {
            loadChapterByAPI(chapID, comicItem.chapters.get(chapterPosition).chapterLink, true);
        }

        if (slideType == SLIDE_TYPE.RIGHT) {
            readOrientationIndicator.setImageResource(R.drawable.ic_setting_right_on);
        } else if (slideType == SLIDE_TYPE.LEFT) {
            readOrientationIndicator.setImageResource(R.drawable.ic_setting_left_on);
        } else {
            readOrientationIndicator.setImageResource(R.drawable.ic_setting_scroll_on);
        }

        // Plays the mode indicator 1 s after opening, unless the activity is already destroyed by
        // then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!Utils.isActivityDestroyed(ComicActivity.this)) {
                    readOrientationIndicator.startAnimation(orientationReadStart);
                }
            }
        }, 1000);

        // Runs last so the pager, list and buttons match the saved mode; the pager may still have
        // no adapter at this point.
        restoreLastReadingDirection();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean enableHardBtnKey = MyApplication.getInstance().getSharedPreferences().getBoolean("hard_button_key", false);
        if (enableHardBtnKey) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                boolean isNextPage = true;
                // The vertical branch moves currentPageIndex itself, since the list's scroll
                // listener keeps no index.
                if (isVertical) {
                    if (currentPageIndex == allListItems.size() - 1) {
                        showDialogConfirmNextChap(true);
                    } else {
                        currentPageIndex++;
                        readerRecyclerViewVertical.smoothScrollToPosition(currentPageIndex);
                    }
                } else {
                    if (currentPageIndex == allListItems.size() - 1) {
                        showDialogConfirmNextChap(!slideToLeft);
                    } else {
                        // As in onChagePage, both branches land on currentPageIndex + 1.
                        if (slideToLeft) {
                            isNextPage = !isNextPage; // reverse
                            mPager.setCurrentItem(isNextPage ? currentPageIndex - 1 : currentPageIndex + 1, true);
                        } else {
                            mPager.setCurrentItem(isNextPage ? currentPageIndex + 1 : currentPageIndex - 1, true);
                        }
                    }
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                boolean isNextPage = false;
                if (isVertical) {
                    if (currentPageIndex == 0) {
                        showDialogConfirmNextChap(false);
                    } else {
                        currentPageIndex--;
                        readerRecyclerViewVertical.smoothScrollToPosition(currentPageIndex);
                    }
                } else {
                    if (currentPageIndex == 0) {
                        showDialogConfirmNextChap(slideToLeft);
                    } else {
                        if (slideToLeft) {
                            isNextPage = !isNextPage; // reverse
                            mPager.setCurrentItem(isNextPage ? currentPageIndex - 1 : currentPageIndex + 1, true);
                        } else {
                            mPager.setCurrentItem(isNextPage ? currentPageIndex + 1 : currentPageIndex - 1, true);
                        }
                    }
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Adds a scroll listener that only forwards to the base class, so the vertical position is
     * read from mainLinearLayoutManager whenever it is needed.
     */
    private void setUpOnScrollRecyclerView() {
        readerRecyclerViewVertical.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Opens the previous-chapter switch once per reach of the top; handleReachTopChapter latches
     * it.
     */
    private void handleOverScrollUp() {
        if (!handleReachTopChapter) {
            handleReachTopChapter = true;
            showDialogConfirmNextChap(false);
        }
    }
    private void handleOverScrollBottom() {
        if (!handleEndOfChapter) {
            handleEndOfChapter = true;
            showDialogConfirmNextChap(true);
        }
    }
    /**
     * Hides both vertical arrows and starts the 1.5 s lockout, then turns a top pull into a
     * previous-chapter request and a bottom pull into a next-chapter request.
     */
    private void handleOverScrollVertical(boolean isUp) {
        Log.e(TAG, "Handle over scroll vertical, toUp:" + isUp);
        handler.removeCallbacks(resetTransitionTime);
        handler.postDelayed(resetTransitionTime, 1500);
        preChangeChapTop.setVisibility(View.GONE);
        preChangeChapBottom.setVisibility(View.GONE);
        if (isUp) {
            handleOverScrollUp();
        } else {
            handleOverScrollBottom();
        }
    }

    /**
     * Horizontal counterpart: isLeft is true when the left arrow was showing at release.
     */
    private void handleOverScroll(boolean isLeft) {
        Log.e(TAG, "Handle over scroll, toLeft:" + isLeft);
        preChangeChapLeft.setVisibility(View.GONE);
        preChangeChapRight.setVisibility(View.GONE);
        handler.removeCallbacks(resetTransitionTime);
        handler.postDelayed(resetTransitionTime, 1500);
        if (isLeft) {
            handleOverScrollLeft();
        } else {
            handleOverScrollRight();
        }
    }

    /**
     * Pull past the right edge. Reading left to right that ends the chapter, so it goes to the
     * next chapter or shows the last-chapter notice; mirrored, that edge is the chapter's start,
     * so it goes back a chapter, and at chapter 0 shows the same notice. The latch is released
     * whenever no switch starts.
     */
    private void handleOverScrollRight() {
        if (!handleEndOfChapter) {
            handleEndOfChapter = true;
            if (slideToLeft) {
                if (chapterPosition == 0) {
                    showNoticeEndOfLastChapter();
                    handleEndOfChapter = false;
                } else {
                    showDialogConfirmNextChap(false);
                }
            } else {
                if (chapterPosition >= comicItem.chapters.size()-1) {
                    handleEndOfChapter = false;
                    showNoticeEndOfLastChapter();
                } else {
                    showDialogConfirmNextChap(true);
                }
            }
        }
    }

    /**
     * Pull past the left edge, the mirror of handleOverScrollRight: reading left to right it goes
     * back a chapter or toasts at chapter 0; mirrored it goes forward or shows the last-chapter
     * notice.
     */
    private void handleOverScrollLeft() {
        if (!handleEndOfChapter) {
            handleEndOfChapter = true;
            if (!slideToLeft) {
                if (chapterPosition == 0) {
                    Toast.makeText(this, R.string.reach_first_chapter, Toast.LENGTH_SHORT).show();
                    handleEndOfChapter = false;
                } else {
                    showDialogConfirmNextChap(false);
                }
            } else {
                if (chapterPosition >= comicItem.chapters.size()-1) {
                    showNoticeEndOfLastChapter();
                    handleEndOfChapter = false;
                } else {
                    showDialogConfirmNextChap(true);
                }
            }
        }
    }

    /**
     * Fetches the window manager that hosts the night overlay.
     */
    private void setUpOverlayScreen() {
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Adds a full-screen translucent overlay window over this activity's window (touches pass
     * through). The view is kept so turnOffNightMode and onDestroy can remove the same instance.
     */
    private void turnOnNightMode() {
        if (windowManager == null) {
            setUpOverlayScreen();
        }

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Replaces the first params object with one for an application-level, translucent window
        // that takes neither focus nor touches, so taps still reach the reader below.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);

        // The overlay is a square whose side is the larger screen dimension, so it still covers
        // the screen after rotation: 1080 by 1920 gives 1920 by 1920. Below API 17 the real
        // display size is unavailable, so the dimensions stored in MyApplication are used.
        if (Build.VERSION.SDK_INT < 17) {
            if (MyApplication.widthScreen > MyApplication.heightScreen) {
                params.height = MyApplication.widthScreen;
                params.width = MyApplication.widthScreen;
            } else {
                params.height = MyApplication.heightScreen;
                params.width = MyApplication.heightScreen;
            }
        } else {
            if (getWidthScreen(this) > getHeightScreen(this)) {
                params.height = getWidthScreen(this);
                params.width = getWidthScreen(this);
            } else {
                params.height = getHeightScreen(this);
                params.width = getHeightScreen(this);
            }
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the window manager hosts it; the field keeps it so the
        // same instance can be removed.
        overlayView = inflater.inflate(R.layout.window_overlay, null);
        windowManager.addView(overlayView, params);

        MyApplication.getInstance().getSharedPreferences().edit().putBoolean("nightMode", true).apply();
    }

    private void turnOffNightMode() {
        // If night mode was never turned on here, no window is touched, but false is still stored.
        if (windowManager != null) {
            windowManager.removeView(overlayView);
        }
        MyApplication.getInstance().getSharedPreferences().edit().putBoolean("nightMode", false).apply();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private int getWidthScreen(Activity context){
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point outPoint = new Point();
        display.getRealSize(outPoint);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private int getHeightScreen(Activity context){
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point outPoint = new Point();
        display.getRealSize(outPoint);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public int getSoftButtonsBarHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        // real display height: getRealMetrics is only available with API 17 and +
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        if (realHeight > usableHeight)
            return realHeight - usableHeight;
        else
            return 0;

    }

    /**
     * Admins send the chapter id with their stored access token to the server, and reportSuccess
     * or reportError shows the outcome. Others get a prefilled email, through a chooser, to the
     * address in R.string.email, listing device, API level, app version, comic, source and chapter
     * with blank space for the problem.
     */
    private void chapterReport(boolean isAdmin) {
        if (isAdmin) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("access_token", MyApplication.getInstance().getSharedPreferences().getString("acctk", ""));
                jsonObject.put("chapter_id", comicItem.chapters.get(chapterPosition).chapterId);
                String jsonPushString = jsonObject.toString();
                networkOperator.chapterReport(TAG_CHAPTER_REPORT, jsonPushString, reportSuccess, reportError, "");
                settingsPopupLayout.setVisibility(View.GONE);
            } catch (Exception e) {
                Log.e(TAG, "chapterReport error = " + e.toString());
            }
        } else {
            Intent i = new Intent (Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that handle email; with none
            // installed, the toast reports failure.
            i.setType("message/rfc822");
            i.putExtra( Intent.EXTRA_EMAIL ,new String[] {getString(R.string.email)});
            i.putExtra(Intent.EXTRA_SUBJECT, "[" + getResources().getString(R.string.app_name) + "] Báo lỗi Chapter");
            i.putExtra( Intent.EXTRA_TEXT,
                    "- Tên thiết bị: " + Build.MODEL + " (" + Build.DEVICE + "), API "+ Build.VERSION.SDK_INT + ".\n" +
                            "- " + getResources().getString(R.string.app_name) + " version " + MyApplication.getInstance().getVersionName() + ".\n" +
                            "- Tên truyện: " + comicItem.comicTitle + ".\n" +
                            "- Source: " + sharedPreferences.getString("source_name","") + ".\n" +
                            "- Tên Chapter: " + comicItem.chapters.get(chapterPosition).chapterName + ".\n" +
                            "- Lỗi gặp phải: " +
                                   "\n\n\n\n" +
                            "Mong BQT cập nhật lại sớm nhất.");
            try {
                startActivity(Intent.createChooser(i, "Send mail..."));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, getString(R.string.reportFailed), Toast.LENGTH_LONG).show();
            }

        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context before super, so every resource lookup of this activity uses the
        // language chosen in the app.
        Locale languageType = LocaleUtils.getLanguageType(base);
        super.attachBaseContext(LocaleContextWrapper.wrap(base,languageType));
    }

    /**
     * Releases pages held back for ads only when pages exist and waitAds is set: it cancels the 3
     * s fallback and renders them.
     */
    private void onPostLoadFBAds() {
        if (comicPages != null && comicPages.size() > 0 && waitAds) {
            handler.removeCallbacks(delayCheckAds);
            onPostLoadPages();
            waitAds = false;
        }
    }

    /**
     * Applies slideType to the reader. RIGHT and LEFT show the pager and, when slideToLeft does
     * not match the mode, hand off to onClickOutterSettingsView, which reverses the list and sets
     * the flags; SCROLL switches to the vertical list once the pager has an adapter and unmirrors
     * the list. Each branch also updates both sets of mode icons.
     */
    private void restoreLastReadingDirection() {
        // Read only for the log lines below.
        int scrollValue = readerRecyclerViewVertical.getScrollY();
        if (slideType == SLIDE_TYPE.RIGHT) {
            if (fromScroll) {
                fromScroll = false;
                Log.e(TAG, "position = " + scrollValue);
            }
            buttonSlideUpDown.setImageResource(R.drawable.ic_updown_off);
            buttonSlideLeft.setImageResource(R.drawable.ic_slideleft_off);
            buttonSlideRight.setImageResource(R.drawable.ic_slideright_on);
            slideLeftBtn.setImageResource(R.drawable.ic_setting_left_off);
            slideRightBtn.setImageResource(R.drawable.ic_setting_right_on);
            slideScrollBtn.setImageResource(R.drawable.ic_setting_scroll_off);

            mPager.setVisibility(View.VISIBLE);
            readerRecyclerViewVertical.setVisibility(View.GONE);

            // Already unmirrored, so only the vertical flag needs clearing.
            if (!slideToLeft) {
                slideToLeft = false;
                isVertical = false;
            } else {
                onClickOutterSettingsView(findViewById(R.id.settingsPopupLayout));
            }
            // Re-selects the current page without animation now that the pager is visible.
            mPager.setCurrentItem(currentPageIndex, false);
        }  else if (slideType == SLIDE_TYPE.LEFT) {
            if (fromScroll) {
                fromScroll = false;
                Log.e(TAG, "position = " + scrollValue);
            }
            slideLeftBtn.setImageResource(R.drawable.ic_setting_left_on);
            slideRightBtn.setImageResource(R.drawable.ic_setting_right_off);
            slideScrollBtn.setImageResource(R.drawable.ic_setting_scroll_off);

            buttonSlideUpDown.setImageResource(R.drawable.ic_updown_off);
            buttonSlideLeft.setImageResource(R.drawable.ic_slideleft_on);
            buttonSlideRight.setImageResource(R.drawable.ic_slideright_off);


            mPager.setVisibility(View.VISIBLE);
            readerRecyclerViewVertical.setVisibility(View.GONE);

            if (slideToLeft) {
                slideToLeft = true;
                isVertical = false;
            } else {
                onClickOutterSettingsView(findViewById(R.id.settingsPopupLayout));
            }

            mPager.setCurrentItem(currentPageIndex, false);

        } else if (slideType == SLIDE_TYPE.SCROLL) {
            slideLeftBtn.setImageResource(R.drawable.ic_setting_left_off);
            slideRightBtn.setImageResource(R.drawable.ic_setting_right_off);
            slideScrollBtn.setImageResource(R.drawable.ic_setting_scroll_on);
            // Without an adapter no pages are loaded yet; onPostLoadPages applies the mode itself
            // later.
            if (mPager != null && mPager.getAdapter() != null) {
                isVertical = true;
                if (isVertical) {
                    if (isPinView) {
                        mPager.setVisibility(View.GONE);
                        previewPager.setVisibility(View.GONE);
                        toogleDisplayBtn.setImageResource(
                                (isNormalScreen) ? R.drawable.ic_resize_area : R.drawable.ic_resize_area_green
                        );
                    }
                    mPager.setVisibility(View.GONE);
                    readerRecyclerViewVertical.setVisibility(View.VISIBLE);

                } else {
                    mPager.setVisibility(View.VISIBLE);
                    readerRecyclerViewVertical.setVisibility(View.GONE);
                }
                buttonSlideUpDown.setImageResource(R.drawable.ic_updown_on);
                buttonSlideLeft.setImageResource(R.drawable.ic_slideleft_off);
                buttonSlideRight.setImageResource(R.drawable.ic_slideright_off);
                // The vertical list runs in page order, so a mirrored (right to left) list is restored.
                if (slideToLeft) {
                    slideToLeft = false;
                    reverseLinksData();
                }
            }

            // Hides the settings popup and restarts the auto-hide; with isVertical now true it
            // changes nothing else.
            onClickOutterSettingsView(findViewById(R.id.settingsPopupLayout));
            readerRecyclerViewVertical.scrollToPosition(currentPageIndex);
            fromScroll = true;
        }
    }

    /**
     * Asks the API for the chapter's image list. The chapter link, id and notifyAfter travel in
     * the request's extra data, so callbacks act on the requested chapter even if the user has
     * moved on. On success the list goes to the database, a preference and a file, and is shown
     * only when notifyAfter is true; a false status, bad JSON or a network error falls back to
     * loadChapterByScripts. Offline it only toasts.
     */
    private void loadChapterByAPI(final int chapterId, final String chapterLink, final boolean notifyAfter) {
        if (!Utils.isOnline(this)) {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        } else {
            networkOperator.getChapterImages(TAG_REQUEST_IMAGES, chapterId,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response, String extraData) {
                            if (!Utils.isActivityDestroyed(ComicActivity.this)) {
                                // the request tag carries "link@chapterId@notifyAfter"
                                String[] datas = extraData.split("@");
                                if (datas.length < 3)
                                    return;
                                String chapLink = "";
                                int currentIdChap = 0;
                                boolean isNotify = false;
                                try {
                                    chapLink = datas[0];
                                    currentIdChap = Integer.parseInt(datas[1]);
                                    isNotify = Boolean.valueOf(datas[2]);
                                    boolean status = true;
                                    // A missing status key counts as success.
                                    if (response.has("status")) {
                                        status = response.getBoolean("status");
                                    }
                                    if (status) {
                                        JSONArray jsonArray = response.getJSONObject("data").getJSONArray("list");
                                        ArrayList<PageInfo> pages = new ArrayList<PageInfo>();
                                        String data = "";
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                                            PageInfo pageInfo = new PageInfo();
                                            pageInfo.url = jsonObject.getString("url_image");
                                            pageInfo.url = pageInfo.url.trim();
                                            // Builds a comma list of file names: files a.jpg and
                                            // b.jpg give "a.jpg,b.jpg" once the trailing comma is
                                            // cut below; it is stored in preferences under the
                                            // info path and written to the file at that path.
                                            data += StorageUtils.getFileNameFromURL(pageInfo.url) + ",";
                                            pages.add(pageInfo);
                                        }
                                        if (!TextUtils.isEmpty(data)) {
                                            data = data.substring(0, data.length()-1);
                                            StorageUtils.getChapterFolderDownloadFileInfoPath(comicItem.id, currentIdChap,true);
                                            String path = StorageUtils.getChapterFolderDownloadFileInfoPath(comicItem.id, currentIdChap);
                                            Log.i(TAG, "File path chapters" + path);
                                            MyApplication.getInstance().getSharedPreferences().edit().putString(path, data).commit();
                                            Utils.writeToFile(data, path, false);
                                        }
                                        // Stored for every response, so even a silent refresh
                                        // updates what the next open of this chapter reads from
                                        // the database.
                                        databaseHelper.syncChapterImages(comicItem.id, currentIdChap, pages);
                                        // An empty list with notify set still calls
                                        // onPostLoadPages, which then toasts that no page is
                                        // available.
                                        if (isNotify) {
                                            comicPages = pages;
                                            if (!waitAds) {
                                                onPostLoadPages();
                                            }
                                        }
                                    } else {
                                        // The API reported failure, so the chapter page is scraped
                                        // instead.
                                        loadChapterByScripts(chapLink, currentIdChap, isNotify);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // Without a link there is nothing to scrape, and the request
                                    // ends here.
                                    if (!TextUtils.isEmpty(chapLink)) {
                                        loadChapterByScripts(chapLink, currentIdChap, isNotify);
                                    }
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError, String extraData) {
                            String errorMsg = "";
                            if (volleyError.getMessage() != null) {
                                errorMsg = volleyError.getMessage();
                            } else {
                                if (volleyError.networkResponse != null) {
                                    errorMsg = "Status error:" + volleyError.networkResponse.statusCode;
                                } else {
                                    errorMsg = "Unknown";
                                }
                            }
                            Log.i(TAG, "get Top stories error:" + errorMsg);
                            if (!Utils.isActivityDestroyed(ComicActivity.this)) {
                                // Same tag parsing as the success path; a tag with fewer than
                                // three parts stops here.
                                String[] datas = extraData.split("@");
                                if (datas.length < 3)
                                    return;
                                String chapLink = datas[0];
                                int currentIdChap = Integer.parseInt(datas[1]);
                                boolean isNotify = Boolean.valueOf(datas[2]);
                                loadChapterByScripts(chapLink, currentIdChap, isNotify);
                            }
                        }
                    },
                    chapterLink + "@" + chapterId + "@" + String.valueOf(notifyAfter));
        }
    }

    /**
     * Starts the scraping task for one chapter; chapterId here is the chapter's id, which the task
     * uses when storing the pages.
     */
    private void loadChapterByScripts(String chapterLink, int chapterId, boolean notifyAfter) {
        if (!TextUtils.isEmpty(chapterLink)) {
            LoadAsyncTask loadAsyncTask = new LoadAsyncTask();
            loadAsyncTask.notifyAfter = notifyAfter;
            loadAsyncTask.storyId = comicItem.id;
            loadAsyncTask.chapterId = chapterId;
            loadAsyncTask.execute(chapterLink);
        } else {
            Log.e(TAG, "URL is invalid," + chapterLink);
        }
    }

    /**
     * Sets progress to the number of loaded images; the maximum set in onPostLoadPages is the page
     * count, so placeholder items never count.
     */
    private void updateLoadImageProgreess() {
        loadImagesProgress.setProgress(loadedImages.size());
        int adsNum = 0;
        for (ListItem listItem: allListItems) {
            if (listItem.fbNativeAd != null || listItem.dumpNativeAdInfo != null) {
                adsNum++;
            }
        }
    }

    /**
     * Hides whichever view was clicked.
     */
    public void onClickBoundPreview(View view) {

        view.setVisibility(View.GONE);
    }

    private void initFacebookAdviewBanner() {
        adViewContainer = (LinearLayout) findViewById(R.id.adViewContainer);
        loadBannerAds();
    }

    /**
     * Tries the network at ads[index] and advances index; each network's failure callback calls
     * back here for the next entry, and the chain stops once index passes the end. With
     * "admob,appnext", admob loads and index becomes 1; if it fails appnext loads and index
     * becomes 2, and a second failure ends it. A facebook entry recurses one slot ahead, and the
     * increment after that call advances index again: "facebook,admob" loads admob and leaves
     * index at 3.
     */
    private void loadBannerAds() {
        if (index < ads.length) {
            if (ads[index].equals("admob")) {
                loadAdmobBannerAd();
            } else if (ads[index].equals("adincube")) {
                addAdInCubeAd();
            } else if (ads[index].equals("appnext")) {
                addAppnextAd();
            } else if (ads[index].equals("facebook")) {
                index++;
                loadBannerAds();
            }
            index++;
        }
    }


    /**
     * Builds an AdMob banner inside the container, shows the container when it loads, and on
     * failure clears the container and moves to the next network in ads.
     */
    private void loadAdmobBannerAd() {
        adViewAdmob = new com.google.android.gms.ads.AdView(this);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;

        adViewAdmob.setLayoutParams(layoutParams);
        adViewAdmob.setAdSize(AdSize.BANNER);
        adViewAdmob.setAdUnitId(MyApplication.getInstance().getSharedPreferences().getString("admob_banner_ads", "YOUR_ADMOB_BANNER_UNIT_ID"));
        adViewAdmob.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                Log.i(TAG, "OnAdmobBanner loaded");
                adViewAdmob.setVisibility(View.VISIBLE);
                ComicActivity.this.adViewContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e(TAG, "AdmobBanner failed to load " + errorCode);
                if (!Utils.isActivityDestroyed(ComicActivity.this)) {
                    adViewContainer.removeAllViews();
                    loadBannerAds();
                    super.onAdFailedToLoad(errorCode);
                }
            }
        });
        adViewContainer.addView(adViewAdmob);
        adViewAdmob.loadAd(new AdRequest.Builder().build());

    }

    /**
     * Clears the container and loads an AdinCube 320x50 banner, adding the view only once it
     * loads; both error callbacks move to the next network.
     */
    private void addAdInCubeAd() {
        adViewContainer.removeAllViews();
        final BannerView bannerView = AdinCube.Banner.createView(this, AdinCube.Banner.Size.BANNER_320x50);
        AdinCube.Banner.setEventListener(bannerView, new AdinCubeBannerEventListener() {
            @Override
            public void onAdLoaded(BannerView bannerView) {
                Log.e(TAG, "addAdInCubeAd = onAdLoaded");
                adViewContainer.addView(bannerView);
                bannerView.setVisibility(View.VISIBLE);
                adViewContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadError(BannerView bannerView, String errorMessage) {
                Log.e(TAG, "addAdInCubeAd = onLoadError " + errorMessage);
                loadBannerAds();
            }

            @Override
            public void onAdShown(BannerView bannerView) {
                Log.e(TAG, "addAdInCubeAd = onAdShown");
            }

            @Override
            public void onError(BannerView bannerView, String errorMessage) {
                Log.e(TAG, "addAdInCubeAd = onError " + errorMessage);
                loadBannerAds();
            }

            @Override
            public void onAdClicked(BannerView bannerView) {
                Log.e(TAG, "addAdInCubeAd = onAdClicked");
            }
        });
        AdinCube.Banner.load(bannerView);
    }

    /**
     * Loads one Appnext ad and renders it in a local layout: icon through Glide, title, rating,
     * and clicks forwarded to the SDK. The impression is reported before the layout replaces
     * whatever the container held; on error the next network is tried.
     */
    private void addAppnextAd() {
        final View appnextAdLayout = getLayoutInflater().inflate(R.layout.layout_appnext_banner_comic_ad, null, false);
        final AppnextAPI bannerAppnextAPI = new AppnextAPI(this, MyApplication.getInstance().getSharedPreferences().getString("appnext_api_key", "YOUR_APPNEXT_PLACEMENT_ID"));
        bannerAppnextAPI.setAdListener(new AppnextAPI.AppnextAdListener() {
            @Override
            public void onAdsLoaded(ArrayList<AppnextAd> ads) {
                Log.e(TAG, "onAdsLoaded");
                // The request asks for one ad, and the first of the returned list is used.
                final AppnextAd banner_ad = ads.get(0);
                Glide.with(ComicActivity.this).load(banner_ad.getImageURL()).into((ImageView) appnextAdLayout.findViewById(R.id.banner_icon));
                ((TextView)appnextAdLayout.findViewById(R.id.banner_title)).setText(banner_ad.getAdTitle());
                ((TextView)appnextAdLayout.findViewById(R.id.banner_rating)).setText(banner_ad.getStoreRating());

                appnextAdLayout.findViewById(R.id.banner_click).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bannerAppnextAPI.adClicked(banner_ad);
                    }
                });
                appnextAdLayout.findViewById(R.id.banner_privacy).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                bannerAppnextAPI.adImpression(banner_ad);
                adViewContainer.removeAllViews();
                adViewContainer.addView(appnextAdLayout);
                adViewContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(String error) {
                loadBannerAds();
            }
        });
        bannerAppnextAPI.loadAds(new AppnextAdRequest().setCount(1));
    }

    /**
     * Adds a hidden Facebook banner and shows it once loaded; on error it clears the container and
     * tries nothing further.
     */
    private void loadFacebookBannerAd() {
        adView = new AdView(this, MyApplication.getInstance().getSharedPreferences().getString("facebook_banner_ads","facebook_banner_ads"), com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        adViewContainer.addView(adView);
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AbstractAdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                super.onError(ad, error);
                if (!Utils.isActivityDestroyed(ComicActivity.this)) {
                    Log.e(TAG, "OnFBBannerError" + error.getErrorMessage() + "   " + error.getErrorCode());
                    adViewContainer.removeAllViews();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.i(TAG, "OnFBBannerLoaded");
                super.onAdLoaded(ad);
                adView.setVisibility(View.VISIBLE);
                adViewContainer.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd();
    }

    /**
     * Menu tap handler; like the page tap, its first use cancels the initial auto-hide.
     */
    public void onClickShowMenu(View view) {
        if (firstOpenReader) {
            firstOpenReader = false;
            handler.removeCallbacks(delayHideControls);
        }
        processAnimationControls();
    }

    /**
     * Toggles the top and bottom menus with a fade. isAnimation blocks overlapping toggles until
     * toogleAnimationState clears it, 500 ms after showing or 1000 ms after hiding. Showing makes
     * the menus visible and schedules a hide in 3 s; hiding cancels that and makes them invisible
     * once the 200 ms fade has run.
     */
    private void processAnimationControls() {
        if (!isAnimation) {
            Log.i(TAG, "Animation now");
            isShowControls = !isShowControls;
            isAnimation = true;
            if (isShowControls) {
                showTopMenus.start();
                showBottomMenus.start();
                topMenus.setVisibility(View.VISIBLE);
                bottomMenues.setVisibility(View.VISIBLE);

                handler.postDelayed(delayHideControls, 3000);
                handler.postDelayed(toogleAnimationState, 500);
            } else {
                hideTopMenus.start();
                hideBottomMenus.start();
                handler.postDelayed(delayDisableMenu, 200);
                handler.removeCallbacks(delayHideControls);
                handler.postDelayed(toogleAnimationState, 1000);
            }
        } else {
            Log.i(TAG, "Already animationing....");
        }
    }

    /**
     * Flips isAnimation, which is true whenever this is posted, so it ends the lock.
     */
    private Runnable toogleAnimationState = new Runnable() {
        @Override
        public void run() {
            isAnimation = !isAnimation;
        }
    };

    private int increaseLoading = 0;

    /**
     * Starts a chapter switch in the given direction. At the last chapter going forward it shows
     * the end notice; at chapter 0 going back it toasts and clears the edge latches. Otherwise it
     * shows the transition view, records the direction and posts increaseLoadingNextChap with no
     * delay, so the switch runs on the next loop turn; going back also sets openLastPage so the
     * new chapter opens at its end.
     */
    private synchronized void showDialogConfirmNextChap(boolean toNextChap) {

        // Both preference actions run for either direction on every request, before the checks
        // below and even when they refuse the switch; chapterPosition still names the chapter
        // being left.
        if (MyApplication.getInstance().getSharedPreferences().getBoolean("auto_next_download_key", false)) {
            downloadNextChapInNext();
        }
        if (MyApplication.getInstance().getSharedPreferences().getBoolean("auto_prev_delete_key", false)) {
            deletePrevChap();
        }


        if (showingDialogConfirmNextChap) {
            Log.i(TAG, "Already showing dialog confirm, return");
        } else {
            if (chapterPosition >= comicItem.chapters.size() -1 && toNextChap) {
                showNoticeEndOfLastChapter();
            } else if (chapterPosition == 0 && !toNextChap) {
                handleEndOfChapter = false;
                handleReachTopChapter = false;
                Toast.makeText(this, R.string.reach_first_chapter, Toast.LENGTH_SHORT).show();
            } else {
                showingDialogConfirmNextChap = false;
                TextView loadChapterTitle = (TextView) nextChapterView.findViewById(R.id.loadChapterTitle);
                loadChapterTitle.setText(toNextChap ? R.string.next_chapter_lbl : R.string.previous_chapter_lbl);
                nextChapterView.setVisibility(View.VISIBLE);
                increaseLoading = 30;
                willNextChapter = toNextChap;
                if (!toNextChap) {
                    openLastPage = true;
                }
                handleEndOfChapter = false;
                handleReachTopChapter = false;
                handler.postDelayed(increaseLoadingNextChap, 0);
            }
        }

    }

    /**
     * Moves chapterPosition one step in the recorded direction, hides the transition view and
     * loads that chapter; onClickCancelLoadNextChapter can remove it while still pending.
     */
    private Runnable increaseLoadingNextChap = new Runnable() {
        @Override
        public void run() {
            nextChapterView.setVisibility(View.GONE);
            if (willNextChapter) {
                chapterPosition = chapterPosition + 1;
            } else {
                chapterPosition = chapterPosition - 1;
            }
            loadOtherChapter(willNextChapter);
        }
    };

    /**
     * Opens the settings popup and stops the auto-hide while it is open. On the first open the
     * card size is read and the scale is widthScreen minus 60 dp over that height: widthScreen
     * 1080, 60 dp = 180 px and height 1200 give 0.75. In landscape the card is pinned to the top
     * and shrunk by that factor only when its height exceeds widthScreen.
     */
    public void onClickOpenSettings(View view) {
        settingsPopupLayout.setVisibility(View.VISIBLE);
        if (defaultSettingHeight == 0) {
            defaultSettingHeight = settingsContentLayout.getHeight();
            defaultSettingWidth = settingsContentLayout.getHeight();
            scaleSettings = (float) (MyApplication.widthScreen - Utils.convertDpToPixels(60,this)) / defaultSettingHeight;
        }
        Log.i(TAG, "Scale" + scaleSettings);
        if (MyApplication.isLandscape) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) settingsContentLayout.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            if (defaultSettingHeight > MyApplication.widthScreen) {
                layoutParams.height = (int) (defaultSettingHeight * scaleSettings);
                layoutParams.width = (int) (defaultSettingWidth * scaleSettings);
            }
            settingsContentLayout.setLayoutParams(layoutParams);
        }
        handler.removeCallbacks(delayHideControls);
    }

    /**
     * Reports the current chapter, through the server for admin users and by email otherwise.
     */
    public void onClickReport(View view) {
        User user = MyApplication.syncUser();
        boolean isAdmin = (user != null && user.isAdmin());
        chapterReport(isAdmin);
    }

    private ImageView comicPreviousChapBtn, comicNextChapBtn;
    private float currentBrightness;
    private SeekBar loadImagesProgress;
    private View anchorCenterView;
    private Animation orientationReadStart;
    private Animation orientationReadEnd;

    /**
     * Shows the preview strip scrolled to the current page; a preview tap or onBackPressed hides
     * it again.
     */
    public void toogleDisplayList(View view) {
        previewPager.scrollToPosition(currentPageIndex);
        findViewById(R.id.previewGroupLayout).setVisibility(View.VISIBLE);
    }

    /**
     * Forward chapter switch from a button; openLastPage is cleared so the new chapter opens on
     * its first page.
     */
    public void onClickNextChapter(View view) {
        showDialogConfirmNextChap(true);
        openLastPage = false;
    }

    /**
     * Cancels the switch if increaseLoadingNextChap has not run yet, hides the transition view and
     * re-arms the edge triggers.
     */
    public void onClickCancelLoadNextChapter(View view) {
        handler.removeCallbacks(increaseLoadingNextChap);
        nextChapterView.setVisibility(View.GONE);
        handleEndOfChapter = false;
        showingDialogConfirmNextChap = false;
    }

    @Override
    public void onBackPressed() {
        if (settingsPopupLayout.getVisibility() == View.VISIBLE) {
            settingsPopupLayout.setVisibility(View.GONE);
        } else {
            if (findViewById(R.id.previewGroupLayout).getVisibility() == View.VISIBLE) {
                findViewById(R.id.previewGroupLayout).setVisibility(View.GONE);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Dispatches by view id. The chapter buttons swap meaning in mirrored mode: the next button
     * goes to the previous chapter and the previous button to the next.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.comicNextChapBtn) {
            if (slideToLeft) {
                if (chapterPosition == 0) {
                    Toast.makeText(this, R.string.reach_first_chapter, Toast.LENGTH_LONG).show();
                    Log.i(TAG, "The first chapter, do not go previous");
                } else {
                    Log.i(TAG, "Go to previous chapter");
                    showDialogConfirmNextChap(false);
                    openLastPage = false;
                    comicPreviousChapBtn.setImageResource(R.drawable.ic_previous);
                }
            } else {
                // At the last chapter the end notice is shown instead of a switch.
                if (chapterPosition == comicItem.chapters.size() - 1) {
                    Log.i(TAG, "The last chapter, do not go next");
                    showNoticeEndOfLastChapter();
                } else {
                    Log.i(TAG, "Go to next chapter");
                    showDialogConfirmNextChap(true);
                    openLastPage = false;
                    comicNextChapBtn.setImageResource(R.drawable.ic_next);
                }
            }
        } else if (v.getId() == R.id.comicPreviousChapBtn) {
            if (slideToLeft) {
                if (chapterPosition == comicItem.chapters.size() - 1) {
                    Log.i(TAG, "The last chapter, do not go next");
                    Toast.makeText(this, R.string.end_of_chapters, Toast.LENGTH_LONG).show();
                } else {
                    Log.i(TAG, "Go to next chapter");
                    showDialogConfirmNextChap(true);
                    openLastPage = false;
                    comicNextChapBtn.setImageResource(R.drawable.ic_next);
                }
            } else {
                if (chapterPosition == 0) {
                    Log.i(TAG, "The first chapter, do not go previous");
                    Toast.makeText(this, R.string.reach_first_chapter, Toast.LENGTH_LONG).show();
                } else {
                    Log.i(TAG, "Go to next chapter");
                    showDialogConfirmNextChap(false);
                    openLastPage = false;
                    comicPreviousChapBtn.setImageResource(R.drawable.ic_previous);
                }
            }
        } else if (v.getId() == R.id.slideDirectionBtn) {
            processChangeSlideDirection();
        } else if (v.getId() == R.id.buttonSlideLeft) {
            // Switches to right-to-left paging only if not already mirrored: reverses the list,
            // leaves vertical mode and shows the pager at the mirrored index.
            if (!slideToLeft) {
                buttonSlideUpDown.setImageResource(R.drawable.ic_updown_off);
                buttonSlideLeft.setImageResource(R.drawable.ic_slideleft_on);
                buttonSlideRight.setImageResource(R.drawable.ic_slideright_off);
                slideToLeft = !slideToLeft;
                reverseLinksData();

                isVertical = false;
                mPager.setCurrentItem(currentPageIndex, false);
                readerRecyclerViewVertical.scrollToPosition(currentPageIndex);

                mPager.setVisibility(View.VISIBLE);
                readerRecyclerViewVertical.setVisibility(View.GONE);
            }
        } else if (v.getId() == R.id.buttonSlideRight) {
            // Back to left-to-right paging, only if currently mirrored.
            if (slideToLeft) {
                buttonSlideUpDown.setImageResource(R.drawable.ic_updown_off);
                buttonSlideLeft.setImageResource(R.drawable.ic_slideleft_off);
                buttonSlideRight.setImageResource(R.drawable.ic_slideright_on);
                slideToLeft = !slideToLeft;
                reverseLinksData();

                isVertical = false;
                mPager.setCurrentItem(currentPageIndex, false);
                readerRecyclerViewVertical.scrollToPosition(currentPageIndex);

                mPager.setVisibility(View.VISIBLE);
                readerRecyclerViewVertical.setVisibility(View.GONE);
            }
        } else if (v.getId() == R.id.buttonSlideUpDown) {

            // Ignored when already vertical or when nothing is loaded, so past this guard the
            // toggle always enters vertical mode.
            if (isVertical || mPager == null || mPager.getAdapter() == null) {
                return;
            }
            isVertical = isVertical ? false : true;
            if (!isVertical) {
                currentPageIndex = mainLinearLayoutManager.findFirstVisibleItemPosition()+1;
                Log.i(TAG, "Previous view is vertical, so I will try to get current index by RecyclerView. Got pos:" + currentPageIndex);
            }

            if (isVertical) {
                if (isPinView) {
                    mPager.setVisibility(View.GONE);
                    previewPager.setVisibility(View.GONE);
                    toogleDisplayBtn.setImageResource(
                            (isNormalScreen) ? R.drawable.ic_resize_area : R.drawable.ic_resize_area_green
                    );
                }
                mPager.setVisibility(View.GONE);
                readerRecyclerViewVertical.setVisibility(View.VISIBLE);
            } else {
                mPager.setVisibility(View.VISIBLE);
                readerRecyclerViewVertical.setVisibility(View.GONE);
            }
            mPager.setCurrentItem(currentPageIndex, false);
            readerRecyclerViewVertical.scrollToPosition(currentPageIndex);

            buttonSlideUpDown.setImageResource(R.drawable.ic_updown_on);
            buttonSlideLeft.setImageResource(R.drawable.ic_slideleft_off);
            buttonSlideRight.setImageResource(R.drawable.ic_slideright_off);

            // The vertical list is read in page order, so a mirrored list is reversed back.
            if (slideToLeft) {
                slideToLeft = false;
                reverseLinksData();
            }

        } else if (v.getId() == R.id.layoutReport) {
            User user = MyApplication.syncUser();
            boolean isAdmin = (user != null && user.isAdmin());
            chapterReport(isAdmin);
        } else if (v.getId() == R.id.layoutAdvanceSetting) {
            Intent intent = new Intent(this, AdvanceSettingActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Toggles right-to-left paging in horizontal mode only; in vertical mode it just shows a
     * toast.
     */
    private void processChangeSlideDirection() {
        if (!isVertical) {
            slideToLeft = slideToLeft ? false : true;
            ImageView slideToogle = (ImageView) findViewById(R.id.slideDirectionBtn);
            slideToogle.setImageResource(slideToLeft ? R.drawable.ic_slideleft_on : R.drawable.ic_slideright_on);
            reverseLinksData();
        } else {
            Toast.makeText(this, R.string.not_apply_left_right_for_vertical, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Mirrors the list and the index together: with 14 items index 3 becomes 10, and items swap in
     * pairs from both ends inward. The pager and preview adapters get the list and move to the new
     * index.
     */
    private void reverseLinksData() {
        currentPageIndex = allListItems.size() - 1 - (currentPageIndex);
        // reverse the order of the list in place
        for (int i = 0; i < allListItems.size() / 2; i++) {
            ListItem t = allListItems.get(i);
            allListItems.set(i, allListItems.get(allListItems.size() - 1 - i));
            allListItems.set(allListItems.size() - 1 - i, t);
        }
        if (mPagerAdapter != null) {
            mPagerAdapter.updateData(allListItems);
            mPager.setCurrentItem(currentPageIndex);
        }
        if (previewPagerAdapter != null) {
            previewPagerAdapter.updateData(allListItems);
            previewPager.scrollToPosition(currentPageIndex);
        }
    }

    public void onClickBackButton(View view) {
        finish();
    }

    /**
     * Closes the given view, normally the settings popup, restarts the 3 s auto-hide and makes the
     * active layout match slideType. RIGHT and LEFT reverse the list when its mirroring is wrong
     * and, if the vertical list was showing, take the page from its first visible item plus one
     * (first visible 6 gives 7); SCROLL switches to the vertical list if the pager has an adapter.
     */
    public void onClickOutterSettingsView(View view) {
        view.setVisibility(View.GONE);
        handler.removeCallbacks(delayHideControls);
        handler.postDelayed(delayHideControls, 3000);

        if (slideType == SLIDE_TYPE.RIGHT) {
            if (slideToLeft || isVertical) {
                buttonSlideUpDown.setImageResource(R.drawable.ic_updown_off);
                buttonSlideLeft.setImageResource(R.drawable.ic_slideleft_off);
                buttonSlideRight.setImageResource(R.drawable.ic_slideright_on);
                if (slideToLeft) {
                    reverseLinksData();
                }
                slideToLeft = false;
                isVertical = false;

                // Leaving the vertical list, the position comes from it; otherwise the list is
                // kept in step with the pager.
                if (readerRecyclerViewVertical.getVisibility() == View.VISIBLE) {
                    currentPageIndex = mainLinearLayoutManager.findFirstVisibleItemPosition() + 1;
                } else {
                    readerRecyclerViewVertical.scrollToPosition(currentPageIndex);
                }

                mPager.setCurrentItem(currentPageIndex, false);

                mPager.setVisibility(View.VISIBLE);
                readerRecyclerViewVertical.setVisibility(View.GONE);
            } else {
                Log.e(TAG, "slideToLeft wtf: " + String.valueOf(slideToLeft) + "   " +String.valueOf(isVertical));
            }
        }  else if (slideType == SLIDE_TYPE.LEFT) {
            if (!slideToLeft || isVertical) {
                Log.e(TAG, "slideToLeft = nevermind");
                buttonSlideUpDown.setImageResource(R.drawable.ic_updown_off);
                buttonSlideLeft.setImageResource(R.drawable.ic_slideleft_on);
                buttonSlideRight.setImageResource(R.drawable.ic_slideright_off);
                if (!slideToLeft) {
                    reverseLinksData();
                }
                slideToLeft = true;
                isVertical = false;

                if (readerRecyclerViewVertical.getVisibility() == View.VISIBLE) {
                    currentPageIndex = mainLinearLayoutManager.findFirstVisibleItemPosition() + 1;
                } else {
                    readerRecyclerViewVertical.scrollToPosition(currentPageIndex);
                }

                mPager.setCurrentItem(currentPageIndex, false);

                mPager.setVisibility(View.VISIBLE);
                readerRecyclerViewVertical.setVisibility(View.GONE);
            } else {
                Log.e(TAG, "slideToLeft wtf: " + String.valueOf(slideToLeft) + "   " + String.valueOf(isVertical));
            }
        } else if (slideType == SLIDE_TYPE.SCROLL) {
            if (isVertical) {
                Log.e(TAG, "slideToLeft wtf: " + String.valueOf(isVertical));
            } else if (mPager != null && mPager.getAdapter() != null) {
                isVertical = isVertical ? false : true;
                if (!isVertical) {
                    currentPageIndex = mainLinearLayoutManager.findFirstVisibleItemPosition()+1;
                    Log.i(TAG, "Previous view is vertical, so I will try to get current index by RecyclerView. Got pos:" + currentPageIndex);
                }

                if (isVertical) {
                    if (isPinView) {
                        mPager.setVisibility(View.GONE);
                        previewPager.setVisibility(View.GONE);
                        toogleDisplayBtn.setImageResource(
                                (isNormalScreen) ? R.drawable.ic_resize_area : R.drawable.ic_resize_area_green
                        );
                    }
                    mPager.setVisibility(View.GONE);
                    readerRecyclerViewVertical.setVisibility(View.VISIBLE);
                } else {
                    mPager.setVisibility(View.VISIBLE);
                    readerRecyclerViewVertical.setVisibility(View.GONE);
                }
                mPager.setCurrentItem(currentPageIndex, false);

                readerRecyclerViewVertical.scrollToPosition(currentPageIndex);

                buttonSlideUpDown.setImageResource(R.drawable.ic_updown_on);
                buttonSlideLeft.setImageResource(R.drawable.ic_slideleft_off);
                buttonSlideRight.setImageResource(R.drawable.ic_slideright_off);

                if (slideToLeft) {
                    slideToLeft = false;
                    reverseLinksData();
                }
            }
        }
    }



    /**
     * Loads the chapter at chapterPosition (increaseLoadingNextChap moves it beforehand);
     * nextChapter only picks which button icon resets and whether isPreChapter is set. Cached
     * pages show at once and are refreshed from the API when online; without a cache the network
     * is required and the API result is shown. An index outside the chapter list toasts and stops.
     */
    private void loadOtherChapter(boolean nextChapter) {
        forceVerticalOrientation = false;
        if (nextChapter) {
            Log.e(TAG, "isNextChapter");
            comicPreviousChapBtn.setImageResource(R.drawable.ic_previous);
        } else {
            isPreChapter = true;
            Log.e(TAG, "isPreChapter");
            comicNextChapBtn.setImageResource(R.drawable.ic_next);
        }
        // check if the chapter's pages are already in db, then display them
        if (chapterPosition >= 0 && chapterPosition < comicItem.chapters.size()) {
            String url = "";
            LoadAsyncTask loadAsyncTask = new LoadAsyncTask();
            // A new chapter starts at index 0, or at comicPages.size() - 1 when mirrored.
            currentPageIndex = 0;
            comicPages = databaseHelper.getChapterImages(comicItem.id, comicItem.chapters.get(chapterPosition).chapterId);
            int chapID = 0;
            if (comicPages.size() > 0) {
                if (slideToLeft) {
                    currentPageIndex = comicPages.size() - 1;
                }
                onPostLoadPages();
                loadAsyncTask.notifyAfter = false;
                loadAsyncTask.storyId = comicItem.id;
                loadAsyncTask.chapterId = chapterPosition;
                url = comicItem.chapters.get(chapterPosition).chapterLink;
                if (Utils.isOnline(this) ) {
                    loadChapterByAPI(comicItem.chapters.get(chapterPosition).chapterId, url, false);
                }
            } else {
                if (!Utils.isOnline(this)) {
                    Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
                    return;
                }
                loadAsyncTask.notifyAfter = true;
                loadAsyncTask.storyId = comicItem.id;
                loadAsyncTask.chapterId = chapterPosition;
                url = comicItem.chapters.get(chapterPosition).chapterLink;
                chapID = comicItem.chapters.get(chapterPosition).chapterId;
                loadChapterByAPI(comicItem.chapters.get(chapterPosition).chapterId, url, true);
            }
            MyApplication.syncReadChapters(this, String.valueOf(chapID));
            comicChapterName.setText(comicItem.chapters.get(chapterPosition).chapterName);
        } else {
            Toast.makeText(this, "ERROR INDEX " + chapterPosition, Toast.LENGTH_LONG).show();
            Log.e(TAG, "ERROR INDEX " + chapterPosition);
            return;
        }

    }

    /**
     * Toggles between the vertical list and the pager. Leaving vertical reads the page from the
     * list's first visible item plus one; entering vertical unmirrors the list first. A direction
     * indicator shows for 3 s.
     */
    public void onClickChangeDirection(View view) {
        if (mPager != null && mPager.getAdapter() != null) {
            isVertical = isVertical ? false : true;
            ImageView directionBtn = (ImageView) findViewById(R.id.directionBtn);
            directionBtn.setImageResource(isVertical ? R.drawable.ic_direction_vertical : R.drawable.ic_direction);
            handler.removeCallbacks(delayHideDirectionIndicator);
            if (!isVertical) {
                currentPageIndex = mainLinearLayoutManager.findFirstVisibleItemPosition()+1;
                Log.i(TAG, "Previous view is vertical, so I will try to get current index by RecyclerView. Got pos:" + currentPageIndex);

            }
            if (isVertical && slideToLeft) {
                slideToLeft = false;
                ImageView slideToogle = (ImageView) findViewById(R.id.slideDirectionBtn);
                slideToogle.setImageResource(slideToLeft ? R.drawable.ic_slideleft_on: R.drawable.ic_slideright_on);
                reverseLinksData();
            }
            if (isVertical) {
                if (isPinView) {
                    mPager.setVisibility(View.GONE);
                    previewPager.setVisibility(View.GONE);
                    toogleDisplayBtn.setImageResource(
                            (isNormalScreen) ? R.drawable.ic_resize_area : R.drawable.ic_resize_area_green
                    );
                }
                readerRecyclerViewVertical.setVisibility(View.VISIBLE);
            }
            mPager.setCurrentItem(currentPageIndex, false);
            readerRecyclerViewVertical.scrollToPosition(currentPageIndex);

            if (isVertical) {
                mPager.setVisibility(View.GONE);
                readerRecyclerViewVertical.setVisibility(View.VISIBLE);
            } else {
                mPager.setVisibility(View.VISIBLE);
                readerRecyclerViewVertical.setVisibility(View.GONE);
            }

            directionIndicator.setImageResource(isVertical ? R.drawable.direction_portrait : R.drawable.direction_landscape);
            directionIndicator.setVisibility(View.VISIBLE);
            handler.postDelayed(delayHideDirectionIndicator, 3000);
        }
    }

    public void onClickChangeSlideDirection(View view) {
        processChangeSlideDirection();
    }

    /**
     * Android calls this only for configuration changes the activity declares it handles. The
     * orientation goes to MyApplication.isLandscape and is broadcast to pages with the width to
     * lay out at: in landscape the stored heightScreen, so widthScreen 1080 and heightScreen 1920
     * give 1920.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        boolean isLandscape = false;
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // LANDSCAPE MODE
            Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show();
            isLandscape = true;
            MyApplication.isLandscape = true;
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // PORTRAIT MODE
            Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show();
            MyApplication.isLandscape = false;
        }
        LoadImageStatus loadImageStatus = new LoadImageStatus();
        loadImageStatus.isLandscape = isLandscape;
        loadImageStatus.newWidth = (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) ? MyApplication.heightScreen : MyApplication.widthScreen;
        loadImageObservable.broadcast(loadImageStatus);
        if (readerRecyclerViewAdapter != null) {
            readerRecyclerViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        int pagePos = currentPageIndex;
        MyApplication.getInstance().getSharedPreferences().edit().putString("reader_vertical", slideType.toString()).commit();
        sharedPreferences.edit().putInt("ls_ccp", chapterPosition).commit();
        // Indices 5, 10, 15 and so on of allListItems are placeholder items, so a position on one
        // is saved as the page before it: 10 becomes 9.
        if (pagePos % 5 == 0 && pagePos >= 5) {
            pagePos = pagePos - 1;
        }
        sharedPreferences.edit().putInt("ls_ccpi", pagePos).commit();

        databaseHelper.saveComicReadStatus(MyApplication.sourceId, comicItem.id, chapterPosition, pagePos);
        if (readerRecyclerViewVertical.getVisibility() == View.VISIBLE) {
            pagePos = mainLinearLayoutManager.findFirstVisibleItemPosition()+1;
        }
        // Only a position past the first page of the first chapter is synced.
        if (chapterPosition > 0 || pagePos > 0) {
            MyApplication.getInstance().syncLastReadComics(comicItem.id, chapterPosition, pagePos);
        }

        // lastRead is in seconds, the unit compared when merging with the server's data.
        comicItem.lastRead = System.currentTimeMillis() / 1000;
        comicItem.lastChapterPosition = chapterPosition;
        // Clamps the index so a position past the end still names the last chapter.
        comicItem.latestChapter = comicItem.chapters.get((chapterPosition < comicItem.chapters.size() ? chapterPosition : comicItem.chapters.size()-1)).chapterName;
        comicItem.lastPagePosition = pagePos;
        if (comicItem.sourceId == -1) {
            comicItem.sourceId = MyApplication.sourceId;
        }
        ArrayList<ComicItem> savedArray = CacheUtils.getRecents(this);
        boolean existedItem = false;
        for (int i = 0; i < savedArray.size(); i++) {
            if (savedArray.get(i).id == comicItem.id) {
                savedArray.remove(i);
                existedItem = true;
                break;
            }
        }
        // A new entry in a full list of 30 drops the item at index 29; an entry already present
        // was removed above, so the size stays at most 30.
        if (savedArray.size() == 30 && !existedItem) {
            Log.i(TAG, "Remove 1 item favorite cause its size is 30 already");
            savedArray.remove(29);
        }
        savedArray.add(0, comicItem);
        Log.i(TAG, "onPause: " + savedArray.get(0).comicTitle);
        CacheUtils.cacheRecent(this, savedArray);
        // Only one recent request runs at a time; a call during one sets queuedSending for
        // sendRecentSuccess to handle.
        if (sendingRecent) {
            queuedSending = true;
        } else {
            sendingRecent = true;
            User user = MyApplication.syncUser();
            if (user != null) {
                // Fetches the server's copy first; getRecentSuccess merges it and pushes the
                // result.
                networkOperator.getRecent(TAG_GET_RECENT, user.userId, getRecentSuccess, getRecentError, "");
            }
        }

        super.onPause();
    }

    /**
     * Ends the in-flight push; if onPause ran meanwhile, pushes the current cached list once more.
     */
    private Response.Listener<JSONObject> sendRecentSuccess = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response, String s) {
            Log.i(TAG, "Send recent success");
            sendingRecent = false;
            if (queuedSending) {
                queuedSending = false;
                syncRecentToServer(CacheUtils.getRecents(ComicActivity.this));
            }
        }
    };

    /**
     * Ends the in-flight push; no retry is made.
     */
    private Response.ErrorListener sendRecentError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError, String s) {
            String errorMsg = "";
            if (volleyError.getMessage() != null) {
                errorMsg = volleyError.getMessage();
            } else {
                if (volleyError.networkResponse != null) {
                    errorMsg = "Status error:" + volleyError.networkResponse.statusCode;
                } else {
                    errorMsg = "Unknown";
                }
            }
            Log.i(TAG, "Send recent error:" + errorMsg);
            sendingRecent = false;
        }
    };

    private Response.Listener<JSONObject> reportSuccess = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response, String s) {
            Log.i(TAG, "Send report success: " + response.toString());
            Toast.makeText(ComicActivity.this, getString(R.string.reportSuccess), Toast.LENGTH_LONG).show();
        }
    };

    private Response.ErrorListener reportError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError, String s) {
            String errorMsg = "";
            if (volleyError.getMessage() != null) {
                errorMsg = volleyError.getMessage();
            } else {
                if (volleyError.networkResponse != null) {
                    errorMsg = "Status error:" + volleyError.networkResponse.statusCode;
                } else {
                    errorMsg = "Unknown";
                }
            }
            Log.i(TAG, "Send report error:" + errorMsg);
            Toast.makeText(ComicActivity.this, getString(R.string.reportFailed), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Merges the server's recent list with the local cache. For a comic in both, the copy with the
     * later lastRead wins and ties keep the local one: server 200 against cached 150 keeps the
     * server copy. The union is sorted newest first, cached and pushed back. A false status with
     * error_code 404 pushes the local cache instead; any exception, such as a missing key, ends
     * the merge with nothing cached.
     */
    private Response.Listener getRecentSuccess = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response, String s) {
            Log.i(TAG, "Get recent ok" + response.toString());
            try {
                boolean status = true;
                if (response.has("status")) {
                    status = response.getBoolean("status");
                }
                if (status) {
                    if (response.has("data")) {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray listJson = data.getJSONArray("list");
                        if (listJson.length() > 0) {
                            boolean notifyUpdate = false;
                            ArrayList<ComicItem> cachedRecent = CacheUtils.getRecents(ComicActivity.this);
                            Log.i(TAG, "getRecentSuccess: " + cachedRecent.get(0).comicTitle);
                            ArrayList<ComicItem> tempRecent = new ArrayList<>();
                            for (int i = 0; i < listJson.length(); i++) {
                                JSONObject jsonItem = listJson.getJSONObject(i);
                                ComicItem comicItem = new ComicItem();
                                comicItem.id = jsonItem.getInt("story_id");
                                // The server's chapter_id lands in the position field;
                                // syncRecentToServer sends it back unchanged when it is not a
                                // valid index into the comic's chapter list.
                                comicItem.lastChapterPosition = jsonItem.getInt("chapter_id");
                                comicItem.lastPagePosition = jsonItem.getInt("image_index");
                                comicItem.lastRead = jsonItem.getInt("last_time_read");
                                comicItem.sourceId = jsonItem.getInt("source_id");
                                if (jsonItem.has("story_name")) {
                                    comicItem.comicTitle = jsonItem.getString("story_name");
                                } else {
                                    Log.i(TAG, "Has no story_name key");
                                    // Without a name in the response, the comic's details come
                                    // from the local database.
                                    comicItem = databaseHelper.getComicsInfo(MyApplication.sourceId, comicItem);
                                }
                                if (jsonItem.has("story_image")) {
                                    comicItem.cover = jsonItem.getString("story_image");
                                }

                                if (jsonItem.has("chapter_name")) {
                                    comicItem.latestChapter = jsonItem.getString("chapter_name");
                                }
                                notifyUpdate = true;
                                tempRecent.add(comicItem);

                            }
                            ArrayList<ComicItem> shouldRemoveCaches = new ArrayList<ComicItem>();
                            ArrayList<ComicItem> shouldRemoveInTemps = new ArrayList<ComicItem>();
                            for (int i = 0; i < tempRecent.size(); i++) {
                                for (int j = 0; j < cachedRecent.size(); j++) {
                                    if (cachedRecent.get(j).id == tempRecent.get(i).id) {
                                        if (cachedRecent.get(j).lastRead < tempRecent.get(i).lastRead) {
                                            shouldRemoveCaches.add(cachedRecent.get(j));
                                            Log.i(TAG, "Found duplicate item with story id:"+cachedRecent.get(j).comicTitle+" in cached list");
                                        } else {
                                            shouldRemoveInTemps.add(tempRecent.get(i));
                                            Log.i(TAG, "Found duplicate item with story id:"+cachedRecent.get(j).comicTitle+" in received list");
                                        }
                                        break;
                                    }
                                }
                            }
                            cachedRecent.removeAll(shouldRemoveCaches);
                            tempRecent.removeAll(shouldRemoveInTemps);
                            // Server items first, then the remaining cached ones; the sort below
                            // sets the final order.
                            tempRecent.addAll(cachedRecent);

                            Log.i(TAG, "getRecentSuccess: " + tempRecent.get(0).comicTitle);
                            Log.i(TAG, "getRecentSuccess: " + tempRecent.get(tempRecent.size() - 1).comicTitle);
                            Collections.sort(tempRecent, new Comparator<ComicItem>() {
                                @Override
                                public int compare(ComicItem o1, ComicItem o2) {
                                    return (o1.lastRead > o2.lastRead) ? -1 : (o1.lastRead < o2.lastRead) ? 1 : 0;
                                }
                            });
                            Log.i(TAG, "getRecentSuccess: " + tempRecent.get(0).comicTitle);
                            Log.i(TAG, "getRecentSuccess: " + tempRecent.get(tempRecent.size() - 1).comicTitle);
                            Log.i(TAG, "need notify:" + notifyUpdate + ",size:" + tempRecent.size());
                            if (notifyUpdate && tempRecent.size() > 0) {
                                CacheUtils.cacheRecent(ComicActivity.this, tempRecent);
                            }
                            if (notifyUpdate) {
                                syncRecentToServer(tempRecent);
                            }
                        }

                    }
                } else {
                    int error_code = response.getInt("error_code");
                    if (error_code == 404) {
                        // no recents data on server, so push current recent data to server
                        syncRecentToServer(CacheUtils.getRecents(ComicActivity.this));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * When the server cannot be reached, updates only the local list: a full list loses index 29,
     * the current comic moves to the front, and the result is cached.
     */
    private Response.ErrorListener getRecentError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError, String s) {
            String errorMsg = "";
            if (volleyError.getMessage() != null) {
                errorMsg = volleyError.getMessage();
            } else {
                if (volleyError.networkResponse != null) {
                    errorMsg = "Status error:" + volleyError.networkResponse.statusCode;
                } else {
                    errorMsg = "Unknown";
                }
            }
            Log.i(TAG, "get recent error:" + errorMsg);

            ArrayList<ComicItem> cachedRecent = CacheUtils.getRecents(ComicActivity.this);
            if (cachedRecent.size() == 30) {
                Log.i(TAG, "Remove 1 item favorite cause its size is 30 already");
                cachedRecent.remove(29);
            }
            int foundedIndex = -1;
            for (int j = 0; j < cachedRecent.size(); j++) {
                if (cachedRecent.get(j).id == comicItem.id) {
                    foundedIndex = j;
                    break;
                }
            }
            if (foundedIndex >= 0) {
                cachedRecent.remove(foundedIndex);
            }
            cachedRecent.add(0, comicItem);
            CacheUtils.cacheRecent(ComicActivity.this, cachedRecent);
        }
    };

    /**
     * Pushes up to 30 recent comics. A longer list is cut from its end before sorting newest
     * first, and the cut list is also written back to the cache. chapter_id is the id of the
     * chapter at lastChapterPosition when that index is in range, otherwise lastChapterPosition
     * itself, e.g. 25 with 20 chapters sends 25. Without a user it clears sendingRecent and sends
     * nothing.
     */
    private void syncRecentToServer(ArrayList<ComicItem> matchedFavorites) {
        JSONObject jsonObject = new JSONObject();
        User user = MyApplication.syncUser();
        if (user == null) {
            sendingRecent = false;
            return;
        }
        sendingRecent = true;
        try {
            jsonObject.put("user_id", user.userId);
            jsonObject.put("access_token", MyApplication.getInstance().getSharedPreferences().getString("acctk", ""));
            JSONArray jsonArray = new JSONArray();
            int size = matchedFavorites.size();
            boolean needCachedQueue = false;
            if (size > 30) {
                needCachedQueue = true;
                while (matchedFavorites.size() > 30) {
                    matchedFavorites.remove(matchedFavorites.size() - 1);
                }
            }
            Collections.sort(matchedFavorites, new Comparator<ComicItem>() {
                @Override
                public int compare(ComicItem o1, ComicItem o2) {
                    return (o1.lastRead > o2.lastRead) ? -1 : (o1.lastRead < o2.lastRead) ? 1 : 0;
                }
            });
            size = matchedFavorites.size();
            for (int j = 0; j < size; j++) {
                JSONObject jsonRecent = new JSONObject();
                jsonRecent.put("story_id", matchedFavorites.get(j).id);
                jsonRecent.put("story_name", matchedFavorites.get(j).comicTitle);
                jsonRecent.put("story_image", matchedFavorites.get(j).cover);
                jsonRecent.put("chapter_name", matchedFavorites.get(j).latestChapter);
                if (matchedFavorites.get(j).lastChapterPosition >= matchedFavorites.get(j).chapters.size() )  {
                    jsonRecent.put("chapter_id", matchedFavorites.get(j).lastChapterPosition);
                } else {
                    Log.e("checkSync", "num = " + j + " name = " + matchedFavorites.get(j).comicTitle + " chapnum = " + matchedFavorites.get(j).chapters.get(matchedFavorites.get(j).lastChapterPosition).chapterId);
                    jsonRecent.put("chapter_id", matchedFavorites.get(j).chapters.get(matchedFavorites.get(j).lastChapterPosition).chapterId);
                }
                jsonRecent.put("source_id", matchedFavorites.get(j).sourceId);
                jsonRecent.put("image_index", matchedFavorites.get(j).lastPagePosition);
                // Sent as a string of seconds.
                jsonRecent.put("last_time_read", String.valueOf(matchedFavorites.get(j).lastRead));
                jsonArray.put(jsonRecent);
            }

            jsonObject.put("data", jsonArray);
            String jsonPushString = jsonObject.toString();
            if (needCachedQueue) {
                CacheUtils.cacheRecent(this, matchedFavorites);
            }
            Log.i(TAG, "Push data size: " + size);
            networkOperator.pushRecent(TAG_SEND_RECENT, jsonPushString, sendRecentSuccess, sendRecentError, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes pending timers so they cannot touch views after destruction, and the night mode
     * overlay while it is on. Other posted runnables are not removed here.
     */
    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        handler.removeCallbacks(delayHideControls);
        handler.removeCallbacks(delayHideDirectionIndicator);
        handler.removeCallbacks(delayCheckAds);
        // The overlay exists only while the switch is on, and turnOnNightMode has then set
        // windowManager; the window must be removed before the activity goes away.
        if (toggleNightMode.isChecked()) {
            windowManager.removeView(overlayView);
        }

        super.onDestroy();
    }

    /**
     * Auto-hide timer; processAnimationControls toggles, so it hides the menus when they are
     * showing.
     */
    private Runnable delayHideControls = new Runnable() {
        @Override
        public void run() {
            processAnimationControls();
        }
    };

    private void insertFBNativeAds() {
    }

    /**
     * Rebuilds the reader from comicPages: sets the mode flags from slideType, resets the edge
     * latches, rebuilds linkPositions and the preload queue, and builds allListItems with
     * placeholders. It creates the adapters on first use or refreshes them, mirrors the list for
     * right-to-left reading and starts the preload chain with the first queued URL. A null or
     * empty comicPages only toasts.
     */
    private void onPostLoadPages() {
        Log.e(TAG, "OnPostLoagPages");
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
        }

        if (slideType == SLIDE_TYPE.RIGHT) {
            slideToLeft = false;
            isVertical = false;
            readerRecyclerViewVertical.setVisibility(View.GONE);
            mPager.setVisibility(View.VISIBLE);

        } else if (slideType == SLIDE_TYPE.LEFT) {
            slideToLeft = true;
            isVertical = false;
            readerRecyclerViewVertical.setVisibility(View.GONE);
            mPager.setVisibility(View.VISIBLE);
        } else if (slideType == SLIDE_TYPE.SCROLL) {
            slideToLeft = false;
            isVertical = true;

            readerRecyclerViewVertical.setVisibility(View.VISIBLE);
            mPager.setVisibility(View.GONE);

        }

        handleEndOfChapter = false;
        showingDialogConfirmNextChap = false;

        // Fresh maps per chapter, so broadcasts for an earlier chapter's URLs no longer find a
        // position.
        linkPositions = new HashMap<>();
        loadImageQueue = new ArrayList<>();
        if (comicPages != null &&  comicPages.size() > 0) {

            final String[] links = new String[comicPages.size()];
            ArrayList<ListItem> listAppsItems = new ArrayList<>();

            // Scroll mode keeps page order for links, positions and the queue.
            if (slideType == SLIDE_TYPE.SCROLL) {
                for (int i = 0; i < comicPages.size(); i++) {
                    links[i] = comicPages.get(i).url;
                    linkPositions.put(links[i], i);
                    loadImageQueue.add(links[i]);
                    ListItem listItem = new ListItem();
                    listItem.link = links[i];
                    String path = StorageUtils.getChapterFolderDownloadPath(comicItem.id, comicItem.chapters.get(chapterPosition).chapterId);
                    path += "/" + StorageUtils.getFileNameFromURL(listItem.link);
                    listItem.folderImagePath = path;
                    listAppsItems.add(listItem);
                }
            } else {
                // Pager modes keep items in page order, but with openLastPage the loop visits
                // indices from the end, so the last page preloads first: 3 pages queue as pages 2,
                // 1, 0. links and linkPositions hold the same index-to-URL mapping either way.
                for (int i = 0; i < comicPages.size(); i++) {
                    links[openLastPage?comicPages.size()-1-i:i] = comicPages.get(openLastPage?comicPages.size()-1-i:i).url;
                    linkPositions.put(links[openLastPage?comicPages.size()-1-i:i], openLastPage?comicPages.size()-1-i:i);
                    loadImageQueue.add(openLastPage?links[comicPages.size()-1-i]:links[i]);
                    ListItem listItem = new ListItem();
                    listItem.link = comicPages.get(i).url;
                    String path = StorageUtils.getChapterFolderDownloadPath(comicItem.id, comicItem.chapters.get(chapterPosition).chapterId);
                    path += "/" + StorageUtils.getFileNameFromURL(listItem.link);
                    listItem.folderImagePath = path;
                    listAppsItems.add(listItem);
                }
            }

            Log.i(TAG, "Set adapter");
            // A placeholder at every fifth slot; the bound grows as items are inserted, so 12
            // pages give 14 items with placeholders at 5 and 10.
            int holderSpacing = 5;

            for (int  i = holderSpacing; i < listAppsItems.size(); i += holderSpacing) {
                // add holder
                ListItem holder = new ListItem();
                holder.type = 1;
                listAppsItems.add(i, holder);
            }

            allListItems = listAppsItems;

            loadedImages = new ArrayList<>();
            // The maximum is the page count; progress starts at 1.
            loadImagesProgress.setMax(links.length);
            loadImagesProgress.setProgress(1);

            // On the first chapter all three adapters and the vertical overscroll handler are
            // created; later chapters take the else branch.
            if (mPagerAdapter == null) {
                mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), listAppsItems,
                        pageActionListener, loadImageObservable, requestLoadImageListener);

                mPager.setAdapter(mPagerAdapter);
                mPager.setCurrentItem(currentPageIndex);
                readerRecyclerViewAdapter = new ReaderRecyclerViewAdapter(okHttpClient, forceVerticalOrientation, listAppsItems,
                        this, new ReaderRecyclerViewAdapter.OnItemClick() {
                    @Override
                    public void onClick(ComicItem comicItem) {

                    }
                });
                previewPagerAdapter = new PreviewPagerAdapter(listAppsItems, this, pageActionListener, new OnClickItemPreviewListener() {
                    @Override
                    public void onClickItemPreview(int pos) {
                        processOnItemPreviewClicked(pos);
                    }
                });
                previewPager.setAdapter(previewPagerAdapter);
                previewPager.scrollToPosition(currentPageIndex);
                readerRecyclerViewAdapter.setPageActionListener(pageActionListener);
                readerRecyclerViewVertical.setLayoutManager(mainLinearLayoutManager);
                readerRecyclerViewVertical.setHasFixedSize(false);
                readerRecyclerViewVertical.setAdapter(readerRecyclerViewAdapter);
                readerRecyclerViewVertical.scrollToPosition(currentPageIndex);

                // Vertical version of the chapter arrows: a positive offset turns the top arrow, a
                // negative one the bottom arrow, and a full release triggers
                // handleOverScrollVertical as in the horizontal handler.
                IOverScrollDecor verticalDecor = OverScrollDecoratorHelper.setUpOverScroll(readerRecyclerViewVertical, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
                verticalDecor.setOverScrollUpdateListener(new IOverScrollUpdateListener() {
                    @Override
                    public void onOverScrollUpdate(IOverScrollDecor decor, int state, float offset) {
                        if (stateScroll == STATE_RELEASE) {
                            if (lastScrollValue == 180 && !transitionTime) {
                                transitionTime = true;
                                handleOverScrollVertical(preChangeChapTop.getVisibility() == View.VISIBLE);
                            }
                        }
                        stateScroll = state;
                        float angle = 0;
                        if (Math.abs(offset) >= maxDistanceScroll) {
                            angle = 180;
                        } else {
                            angle = 180 * Math.abs(offset) / maxDistanceScroll;
                        }
                        if (offset < 0) {
                            angle = -angle;
                        }
                        Log.e("TAG", "Vertical state:" + state + ", offset:" + offset
                                + ",angle:" + angle +
                                ",maxdistance:" + maxDistanceScroll);
                        if (offset > 0) {
                            preChangeChapTop.setRotation(angle);
                            preChangeChapTop.setVisibility(View.VISIBLE);
                            preChangeChapBottom.setVisibility(View.GONE);
                        } else if (offset == 0) {
                            preChangeChapLeft.setVisibility(View.GONE);
                            preChangeChapRight.setVisibility(View.GONE);
                            preChangeChapTop.setVisibility(View.GONE);
                            preChangeChapBottom.setVisibility(View.GONE);
                        } else if (offset < 0) {
                            preChangeChapBottom.setRotation(angle);
                            preChangeChapBottom.setVisibility(View.VISIBLE);
                            preChangeChapTop.setVisibility(View.GONE);
                        }
                        lastScrollValue = (int) Math.abs(angle);
                    }
                });
            } else {
                // Later chapters reuse the pager adapter with the new items; openLastPage selects
                // the last item, the chapter's end before any mirroring.
                mPager.setCurrentItem(openLastPage?listAppsItems.size()-1:currentPageIndex);
                mPagerAdapter.updateData(listAppsItems);
                previewPager.scrollToPosition(openLastPage?listAppsItems.size()-1:currentPageIndex);
                previewPagerAdapter.notifyDataSetChanged();
                readerRecyclerViewAdapter = new ReaderRecyclerViewAdapter(okHttpClient, forceVerticalOrientation, listAppsItems, this, new ReaderRecyclerViewAdapter.OnItemClick() {
                    @Override
                    public void onClick(ComicItem comicItem) {
                    }
                });
                readerRecyclerViewAdapter.setPageActionListener(pageActionListener);
                readerRecyclerViewVertical.setLayoutManager(mainLinearLayoutManager);
                readerRecyclerViewVertical.setHasFixedSize(false);
                readerRecyclerViewVertical.setAdapter(readerRecyclerViewAdapter);
                // After going back a chapter the vertical list opens at its last item; the flag is
                // consumed here.
                if (isPreChapter) {
                    Log.e(TAG, "isPreChapter");
                    readerRecyclerViewVertical.scrollToPosition(listAppsItems.size() - 1);
                    isPreChapter = false;
                } else {
                    Log.e(TAG, "isNextChapter");
                    readerRecyclerViewVertical.scrollToPosition(currentPageIndex);
                }

                // Same arrow logic as for the first chapter, installed again with the new adapter.
                IOverScrollDecor verticalDecor = OverScrollDecoratorHelper.setUpOverScroll(readerRecyclerViewVertical, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
                verticalDecor.setOverScrollUpdateListener(new IOverScrollUpdateListener() {
                    @Override
                    public void onOverScrollUpdate(IOverScrollDecor decor, int state, float offset) {
                        if (stateScroll == STATE_RELEASE) {
                            if (lastScrollValue == 180 && !transitionTime) {
                                transitionTime = true;
                                handleOverScrollVertical(preChangeChapTop.getVisibility() == View.VISIBLE);
                            }
                        }
                        stateScroll = state;
                        float angle = 0;
                        if (Math.abs(offset) >= maxDistanceScroll) {
                            angle = 180;
                        } else {
                            angle = 180 * Math.abs(offset) / maxDistanceScroll;
                        }
                        if (offset < 0) {
                            angle = -angle;
                        }
                        Log.e("TAG", "Vertical state:" + state + ", offset:" + offset
                                + ",angle:" + angle +
                        ",maxdistance:" + maxDistanceScroll);
                        if (offset > 0) {
                            preChangeChapTop.setRotation(angle);
                            preChangeChapTop.setVisibility(View.VISIBLE);
                            preChangeChapBottom.setVisibility(View.GONE);
                        } else if (offset == 0) {
                            preChangeChapLeft.setVisibility(View.GONE);
                            preChangeChapRight.setVisibility(View.GONE);
                            preChangeChapTop.setVisibility(View.GONE);
                            preChangeChapBottom.setVisibility(View.GONE);
                        } else if (offset < 0) {
                            preChangeChapBottom.setRotation(angle);
                            preChangeChapBottom.setVisibility(View.VISIBLE);
                            preChangeChapTop.setVisibility(View.GONE);
                        }
                        lastScrollValue = (int) Math.abs(angle);
                    }
                });
                previewPagerAdapter = new PreviewPagerAdapter(listAppsItems, this, pageActionListener, new OnClickItemPreviewListener() {
                    @Override
                    public void onClickItemPreview(int pos) {
                        processOnItemPreviewClicked(pos);
                    }
                });
                previewPager.setAdapter(previewPagerAdapter);
            }
            // slideToLeft was set from slideType above; mirroring here also maps currentPageIndex.
            if (slideToLeft) {
                reverseLinksData();
            }
            // comicPages is not empty here, so the queue has a head; it starts the one-at-a-time
            // preload chain.
            String loadingImgID = loadImageQueue.get(0);
            loadImageQueue.remove(0);
            startLoadingImages(loadingImgID);
            // openLastPage shows n/n, e.g. 12/12, and is then cleared so the next load opens at
            // the start.
            comicIndexInfo.setText(openLastPage?(links.length + "/" + links.length):((currentPageIndex + 1) + "/" + links.length));
            openLastPage = false;
            comicChapterName.setText(comicItem.chapters.get(chapterPosition).chapterName);
        } else {
            Toast.makeText(this, "Sorry, there is no page available!", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Jumps both readers to the tapped preview item and closes the strip.
     */
    private void processOnItemPreviewClicked(int pos) {
        currentPageIndex = pos;
        mPager.setCurrentItem(pos);
        readerRecyclerViewVertical.scrollToPosition(pos);
        findViewById(R.id.previewGroupLayout).setVisibility(View.GONE);
    }

    /**
     * Finds page URLs in a page's inline scripts: in a data block containing mainKeyParse, it
     * takes the text from the last '[' before the first ']' after the key and parses it as a JSON
     * array of strings, so var k = ["a", "b"]; gives two pages. If no ']' follows the key, the
     * one-character substring fails to parse and the block is skipped.
     */
    private ArrayList<PageInfo> parseDoc(Document doc, String mainKeyParse) {
        ArrayList<PageInfo> pages = new ArrayList<>();
        Elements scripts = doc.select("script");
        for (Element oneScript : scripts) {
            for (DataNode node : oneScript.dataNodes()) {
                String data = node.getWholeData();
                boolean endOfParse = false;
                // check if right params here
                if (data.contains(mainKeyParse)) {
                    Log.i(TAG, "Found suitable params");
                    int startIndex = data.indexOf(mainKeyParse);
                    int start = startIndex, end = startIndex;
                    for (int k = startIndex; k < data.length(); k++) {
                        if (data.charAt(k) == '[') {
                            start = k;
                        }
                        if (data.charAt(k) == ']') {
                            end = k;
                            break;
                        }
                    }
                    Log.i(TAG, "Split from " + start + " to " + end );
                    String pageLinks = data.substring(start, end + 1);
                    try {
                        JSONArray jsonArray = new JSONArray(pageLinks);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            PageInfo pageInfo = new PageInfo();
                            pageInfo.url = jsonArray.getString(i);
                            pageInfo.url = pageInfo.url.trim();
                            pages.add(pageInfo);
                        }
                        endOfParse = true;
                    } catch (Exception ex) {
                        Log.w(TAG, "Data invalid:" + data);
                        ex.printStackTrace();
                    }
                } else {
                    Log.d(TAG, "These scripts have no suitable params");
                }
                if (endOfParse) {
                    Log.i(TAG, "Found -> break loop");
                    break;
                }
            }
        }
        return pages;
    }

    /**
     * Feeds the preload chain, which runs one Glide load at a time: a loaded URL gets an immediate
     * success broadcast, an idle chain starts the URL now, and a busy chain queues it unless it is
     * already queued.
     */
    private synchronized void startLoadingImages(String loadingImageUrl) {
        if (loadedImages.contains(loadingImageUrl)) {
            if (loadImageObservable != null) {
                LoadImageStatus loadImageStatus = new LoadImageStatus();
                loadImageStatus.url = loadingImageUrl;
                // Every URL reaching this branch must be in linkPositions, since a missing entry
                // cannot be unboxed into the int position.
                loadImageStatus.position = linkPositions.get(loadingImageUrl);
                loadImageStatus.error = false;
                loadImageObservable.broadcast(loadImageStatus);
            } else {
                Log.i(TAG, "LoadImageObservable is null");
            }
        } else {
            Log.i(TAG, "Have no pre load for url");
            if (!isProcessLoadImage) {
                isProcessLoadImage = true;
                callInnerLoadImage(loadingImageUrl);
                Log.i(TAG, "Processing loading image right away!");
            } else {
                Log.i(TAG, "Processing loading image already, wait in queue..");
                if (loadImageQueue.contains(loadingImageUrl)) {
                    Log.i(TAG, "But image already in queue, no need to add in queue anymore");
                } else {
                    Log.i(TAG, "Done adding image in queue");
                    loadImageQueue.add(loadingImageUrl);
                }
            }
        }
    }

    /**
     * Preloads one image into Glide's source disk cache and reports the result to
     * processLoadImageResult, which continues the chain. A first image taller than twice its width
     * marks a long strip: 800 by 2000 qualifies, as 2000 exceeds 1600. Outside scroll mode, with
     * auto_webtoon_key on (the default), the switch to the vertical list happens without asking;
     * otherwise the webtoon dialog asks.
     */
    private void callInnerLoadImage(String url) {
        Glide.with(this).load(Uri.parse(url))
                .listener(new RequestListener<Uri, GlideDrawable>() {

                    @Override
                    public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                        Log.i(TAG, "on preload url exception:" + model.getPath());
                        processLoadImageResult(model, true);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        Log.i(TAG, "onResourceReady " + model.toString());
                        Log.i(TAG, "onResourceReady size = " + resource.getMinimumHeight() + "x" + resource.getMinimumWidth());
                        if (resource.getMinimumHeight() > resource.getMinimumWidth() * 2 && !forceVerticalOrientation) {
                            Log.i(TAG, "onResourceReady forceVerticalOrientation");
                            forceVerticalOrientation = true;
                            if (slideType != SLIDE_TYPE.SCROLL) {
                                if (MyApplication.getInstance().getSharedPreferences().getBoolean("auto_webtoon_key", true)) {
                                    allowVerticalWebtoon = true;
                                    forceDialogShowed = true;
                                }
                                showForceVerticalDialog();
                            }
                        }
                        processLoadImageResult(model, false);
                        return false;
                    }
                })
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .preload();
    }

    /**
     * forceDialogShowed is set once the dialog has shown or been skipped by preference;
     * allowVerticalWebtoon holds the answer from the user or the preference.
     */
    private boolean forceDialogShowed = false;
    private boolean allowVerticalWebtoon = false;
    /**
     * On the first call shows the webtoon dialog: OK switches to the vertical list with
     * subsampling and stores auto_webtoon_key as true, cancel stores false. Later calls switch
     * directly when allowVerticalWebtoon is set. Only the views, the icons and isVertical change;
     * slideType keeps its value.
     */
    private void showForceVerticalDialog() {
        if (!forceDialogShowed) {
            forceDialogShowed = true;
            final Dialog webtoonDialog = new Dialog(ComicActivity.this);
            webtoonDialog.setCanceledOnTouchOutside(false);

            View view = LayoutInflater.from(ComicActivity.this).inflate(R.layout.webtoon_dialog_layout, null);

            TextView okBtn = (TextView) view.findViewById(R.id.okBtn);
            TextView cancel = (TextView) view.findViewById(R.id.cancelBtn);

            okBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    webtoonDialog.dismiss();

                    // switch to webtoon mode
                    allowVerticalWebtoon = true;
                    mPager.setVisibility(View.GONE);
                    readerRecyclerViewAdapter.setUseSubsampling();
                    readerRecyclerViewAdapter.notifyDataSetChanged();
                    readerRecyclerViewVertical.setVisibility(View.VISIBLE);
                    showVerticalReaderIndicator();

                    slideLeftBtn.setImageResource(R.drawable.ic_setting_left_off);
                    slideRightBtn.setImageResource(R.drawable.ic_setting_right_off);
                    slideScrollBtn.setImageResource(R.drawable.ic_setting_scroll_on);
                    readOrientationIndicator.setImageResource(R.drawable.ic_setting_scroll_on);

                    MyApplication.getInstance().getSharedPreferences().edit().putBoolean("auto_webtoon_key",true).apply();
                }
            });

            cancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyApplication.getInstance().getSharedPreferences().edit().putBoolean("auto_webtoon_key",false).apply();
                    webtoonDialog.dismiss();
                    allowVerticalWebtoon = false;
                }
            });

            webtoonDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            webtoonDialog.setContentView(view);
            webtoonDialog.setCancelable(true);
            webtoonDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            webtoonDialog.show();
        } else {
            if (allowVerticalWebtoon) {
                // switch to webtoon mode
                mPager.setVisibility(View.GONE);
                readerRecyclerViewAdapter.setUseSubsampling();
                readerRecyclerViewAdapter.notifyDataSetChanged();
                readerRecyclerViewVertical.setVisibility(View.VISIBLE);
                slideLeftBtn.setImageResource(R.drawable.ic_setting_left_off);
                slideRightBtn.setImageResource(R.drawable.ic_setting_right_off);
                slideScrollBtn.setImageResource(R.drawable.ic_setting_scroll_on);
                readOrientationIndicator.setImageResource(R.drawable.ic_setting_scroll_on);

                showVerticalReaderIndicator();
            }
        }
    }

    /**
     * Deletes the files directly inside the download folder of the chapter at chapterPosition,
     * which showDialogConfirmNextChap calls while that is still the chapter being left; the path
     * is comic id then chapter id under the download tree on external storage. Subfolders and the
     * folder itself stay, and failed deletes are ignored.
     */
    private void deletePrevChap() {
        int currentIdChap = 0;
        // Finds the first chapter whose id matches the current one; with unique ids that is the
        // current chapter itself.
        for (int i = 0 ; i < comicItem.chapters.size(); i++) {
            if (comicItem.chapters.get(i).chapterId == comicItem.chapters.get(chapterPosition).chapterId) {
                currentIdChap = comicItem.chapters.get(i).chapterId;
                String nameChap = comicItem.chapters.get(i).chapterName;
                Log.e(TAG, "delete prev chap = " + currentIdChap + "/" + nameChap);
                break;
            }
        }
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "DalreLia" + File.separator + "Download" +
        File.separator + "comic" + File.separator + comicItem.id + File.separator + currentIdChap );
        Log.e(TAG, "delete prev chap = " + dir.getAbsolutePath());
            if (dir.isDirectory())
            {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++)
                {
                    Log.e(TAG, "delete prev chap = " + children.toString());
                    new File(dir, children[i]).delete();
                }
            }
    }

    /**
     * Asks the download service to enqueue the current chapter and the one after it; if the
     * current chapter is one of the last two, nothing is sent.
     */
    private void downloadNextChapInStart() {
        Intent observer = new Intent(this, ObserverManager.class);
        observer.setAction("dl_action");

        int currentIdChap = 0;
        int nextIdChap = 0;
        String currentNameChap = "";
        String nextNameChap = "";
        for (int i = 0 ; i < comicItem.chapters.size(); i++) {
            if (comicItem.chapters.get(i).chapterId == comicItem.chapters.get(chapterPosition).chapterId) {
                Log.e(TAG, "downloadNextChapInStart1 = " + i + "/" + comicItem.chapters.get(i).chapterName + "/" + chapterPosition + "/" + comicItem.chapters.get(chapterPosition).chapterName);
                if (i >= comicItem.chapters.size() - 2) {
                    return;
                } else {
                    currentIdChap = comicItem.chapters.get(i).chapterId;
                    currentNameChap = comicItem.chapters.get(i).chapterName;
                    nextIdChap = comicItem.chapters.get(i + 1).chapterId;
                    nextNameChap = comicItem.chapters.get(i+1).chapterName;
                    Log.e(TAG, "downloadNextChapInStart2 = " + nextIdChap + "/" + nextNameChap);
                    break;
                }
            }
        }
        HashMap<Integer, String> chapters = new HashMap<>();
        chapters.put(currentIdChap, currentNameChap);
        chapters.put(nextIdChap, nextNameChap);

        EnqueueDownload enqueueDownload = new EnqueueDownload();
        enqueueDownload.storyId = comicItem.id;
        enqueueDownload.storyName = comicItem.comicTitle;
        enqueueDownload.storyImage = comicItem.cover;
        enqueueDownload.totalChap = comicItem.chapters.size();
        enqueueDownload.chapterIds = chapters;

        observer.putExtra("dl_extra", enqueueDownload);
        startService(observer);
    }

    /**
     * Asks the download service to enqueue the chapter two after the current one: with 10 chapters
     * at index 5 it queues index 7, and from index 7 on nothing is sent. It runs before
     * chapterPosition moves, so going forward it fetches the chapter after the new one.
     */
    private void downloadNextChapInNext() {
        Intent observer = new Intent(this, ObserverManager.class);
        observer.setAction("dl_action");

        int nextIdChap = 0;
        String nextNameChap = "";
        for (int i = 0 ; i < comicItem.chapters.size(); i++) {
            if (comicItem.chapters.get(i).chapterId == comicItem.chapters.get(chapterPosition).chapterId) {
                Log.e(TAG, "downloadNextChapInNext1 = " + i + "/" + comicItem.chapters.get(i).chapterName + "/" + chapterPosition + "/" + comicItem.chapters.get(chapterPosition).chapterName);
                if (i >= comicItem.chapters.size() - 3) {
                    return;
                } else {
                    nextIdChap = comicItem.chapters.get(i + 2).chapterId;
                    nextNameChap = comicItem.chapters.get(i + 2).chapterName;
                    Log.e(TAG, "downloadNextChapInNext2 = " + nextIdChap + "/" + nextNameChap);
                    break;
                }
            }
        }
        HashMap<Integer, String> chapters = new HashMap<>();
        chapters.put(nextIdChap, nextNameChap);

        EnqueueDownload enqueueDownload = new EnqueueDownload();
        enqueueDownload.storyId = comicItem.id;
        enqueueDownload.storyName = comicItem.comicTitle;
        enqueueDownload.storyImage = comicItem.cover;
        enqueueDownload.totalChap = comicItem.chapters.size();
        enqueueDownload.chapterIds = chapters;

        observer.putExtra("dl_extra", enqueueDownload);
        startService(observer);
    }

    /**
     * Reading modes: LEFT is right-to-left paging (slideToLeft true), RIGHT left-to-right paging,
     * SCROLL the vertical list; stored by name in preferences.
     */
    private enum SLIDE_TYPE {
        LEFT, RIGHT, SCROLL
    }

    /**
     * When set, the next onPostLoadPages opens the chapter at its end; set when moving back a
     * chapter and cleared once used.
     */
    private boolean openLastPage = false;

    /**
     * Scrapes page URLs from the chapter's HTML page off the main thread, then on the main thread
     * stores them and optionally shows them.
     */
    private class LoadAsyncTask extends AsyncTask<String, Void, ArrayList<PageInfo>> {
        public boolean notifyAfter = false;
        public int storyId;
        public int chapterId;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<PageInfo> doInBackground(String... params) {
            // An IOException leaves the list empty, which onPostExecute treats like a page with no
            // images.
            ArrayList<PageInfo> pageInfos = new ArrayList<>();
            try {
                String link = params[0];
                Log.i(TAG, "start loading url:" + link);
                Document doc = Jsoup.connect(link).get();
                // Tries the first script key and, only if it finds nothing, the second.
                pageInfos = parseDoc(doc, mainKeyParse1);
                if (pageInfos.size() == 0) {
                    Log.i(TAG, "Try to parse with main key 2!!!");
                    pageInfos = parseDoc(doc, mainKeyParse2);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return pageInfos;
        }

        @Override
        protected void onPostExecute(ArrayList<PageInfo> pageInfos) {
            Log.i(TAG, "onPost Asynctask: pages:" + pageInfos.size());
            if (ComicActivity.this != null && !isFinishing()) {
                // No pages found: onPostLoadPages re-renders whatever comicPages holds, or toasts
                // when it is empty.
                if (pageInfos.size() == 0) {
                    onPostLoadPages();
                } else {
                    // Stored under this task's ids even if the user has moved to another chapter;
                    // shown only when notifyAfter is set and no ads are awaited.
                    databaseHelper.syncChapterImages(storyId, chapterId, pageInfos);
                    if (notifyAfter) {
                        comicPages = pageInfos;
                        if (!waitAds) {
                            onPostLoadPages();
                        }
                    }
                }
            }
        }
    }

    /**
     * Script variable names searched for by parseDoc, tried in this order.
     */
    private String mainKeyParse1 = "var slides_page_url_path";
    private String mainKeyParse2 = "var slides_page_path";

    /**
     * Runs 200 ms after a hide starts; invisible menus stop taking touches, and a menu back at
     * full alpha is left visible.
     */
    private Runnable delayDisableMenu = new Runnable() {
        @Override
        public void run() {
            if (topMenus.getAlpha() < 1) {
                topMenus.setVisibility(View.INVISIBLE);
                bottomMenues.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Only marks the vertical list as the active reader.
     */
    private void showVerticalReaderIndicator() {
        isVertical = true;
    }

    /**
     * Ends one preload: clears the busy flag, and if the URL belongs to the current chapter and is
     * not yet loaded, records it on success and broadcasts the result with its page index. Then it
     * updates progress and starts the next queued URL directly.
     */
    private void processLoadImageResult(Uri model, boolean error) {
        isProcessLoadImage = false;
        for (ListItem listItem: allListItems) {
            if (listItem.link != null && listItem.link.equals(model.toString())) {
                if (!loadedImages.contains(model.toString())) {
                    if (!error) {
                        loadedImages.add(model.toString());
                    }
                    if (loadImageObservable != null) {
                        LoadImageStatus loadImageStatus = new LoadImageStatus();
                        loadImageStatus.url = model.toString();
                        loadImageStatus.position = linkPositions.get(model.toString());
                        loadImageStatus.error = error;
                        loadImageObservable.broadcast(loadImageStatus);
                    }
                    break;
                }
            }
        }
        updateLoadImageProgreess();
        if (loadImageQueue.size() > 0) {
            String url = loadImageQueue.get(0);
            loadImageQueue.remove(0);
            callInnerLoadImage(url);
        }
    }



    /**
     * Dialog for running past the last chapter: OK closes the reader, and cancel re-arms the edge
     * triggers so a later pull can show it again.
     */
    private void showNoticeEndOfLastChapter() {
        Log.i(TAG,"Notice end of last chapter");
        final Dialog noticeEndChapterDialog = new Dialog(this);
        noticeEndChapterDialog.setCanceledOnTouchOutside(false);

        View view = LayoutInflater.from(this).inflate(R.layout.notice_end_of_last_chapter, null);

        TextView okBtn = (TextView) view.findViewById(R.id.okBtn);
        TextView cancel = (TextView) view.findViewById(R.id.cancelBtn);

        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeEndChapterDialog.dismiss();
                finish();
            }
        });

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleReachTopChapter = false;
                handleEndOfChapter = false;
                noticeEndChapterDialog.dismiss();
            }
        });

        noticeEndChapterDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        noticeEndChapterDialog.setContentView(view);
        noticeEndChapterDialog.setCancelable(true);
        noticeEndChapterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        noticeEndChapterDialog.show();

    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(this.getClass().getName());
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(this.getClass().getName());
        super.onStart();
    }

    /**
     * Hides the direction indicator 3 s after onClickChangeDirection shows it.
     */
    private Runnable delayHideDirectionIndicator = new Runnable() {
        @Override
        public void run() {
            directionIndicator.setVisibility(View.GONE);
        }
    };
}
