package dalrelia.manga.reader;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.HashSet;

import dalrelia.manga.reader.common.CacheUtils;
import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.User;
import dalrelia.manga.reader.network.AppotaVolley;

/**
 * Process singleton: the "Comic" preferences, the global reading state and the start-up of the
 * request queue.
 */
public class MyApplication extends Application {

    /**
     * Set in onCreate; getInstance and getContext return null until the Application has been
     * created.
     */
    private static MyApplication instance;

    /**
     * Process-wide reading state, rebuilt from preferences and caches on every process start.
     */
    public static int sourceId;
    public static int isAdult;
    public static String sourceName;
    public static HashSet<Integer> favoriteId = new HashSet<>();
    public static HashSet<String> readChapters = new HashSet<>();
    public static HashMap<Integer, Integer> totalComicsBySources = new HashMap<>();
    public static int headerPosition;
    public static int widthScreen, heightScreen;
    public static boolean isLandscape;
    // The site whose pages the home tab's WebView reads (HomeTabsFragment's host).
    public static String hostDomain = "http://truyentranhtuan.com/";

    // Set when a login has been cached; the cached user itself (syncUser) is what screens read.
    private static boolean loggedIn;

    private HashMap<Integer, HashMap<Integer, Integer>> lastReadComics;
    private HashMap<Integer, Integer> lastReadComicsPosition;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so the static getters work for everything started from here on.
        instance = this;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        widthScreen = metrics.widthPixels;
        heightScreen = metrics.heightPixels;
        // The size and orientation are captured once at start; nothing in this class updates them
        // later.
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Every request goes through this queue, so it must exist before any screen starts.
        AppotaVolley.init(this);

        SharedPreferences sharedPreferences = getSharedPreferences();
        // Defaults when nothing is stored yet: source 1, isAdult 1, an empty source name.
        sourceId = sharedPreferences.getInt("source_id", 1);
        isAdult = sharedPreferences.getInt("is_adult", 1);
        sourceName = sharedPreferences.getString("source_name", "");

        // Only favorites of the source stored at start are loaded; a set, so duplicate rows
        // collapse to one id.
        for (ComicItem item : DatabaseHelper.getInstance(this).getFavorite(sourceId)) {
            favoriteId.add(item.id);
        }
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public SharedPreferences getSharedPreferences() {
        return getSharedPreferences("Comic", MODE_PRIVATE);
    }

    public static void initReadChapters(Context context) {
        readChapters = CacheUtils.getReadChapters(context);
    }

    public static void syncReadChapters(Context context, String chapterId) {
        // The whole set is written on every call, even when the id was already in it.
        readChapters.add(chapterId);
        CacheUtils.cacheReadChapters(context, readChapters);
    }

    /**
     * The logged-in user cached in file "lgk", or null when logged out.
     */
    public static User syncUser() {
        return CacheUtils.getUserLogin(getContext());
    }

    public static void setLogInStatus(boolean status) {
        loggedIn = status;
    }

    public HashMap<Integer, HashMap<Integer, Integer>> getLastReadComics() {
        // Loaded lazily on first use, so the file is read at most once per process.
        if (lastReadComics == null) {
            lastReadComics = CacheUtils.getLastReadComics(this);
        }
        return lastReadComics;
    }

    public HashMap<Integer, Integer> getLastReadComicsPosition() {
        if (lastReadComicsPosition == null) {
            lastReadComicsPosition = CacheUtils.getLastReadComicsChapterPosition(this);
        }
        return lastReadComicsPosition;
    }

    /**
     * Remembers the page read in a chapter and the chapter last read in a comic, and writes both
     * maps to their cache files.
     */
    public void syncLastReadComics(int comicId, int chapterPos, int pagePos) {
        // lastReadComics is comicId to (chapterPos to pagePos); the position map is comicId to its
        // last chapterPos. For example, (7, 3, 12) stores {7:{3:12}} and {7:3}.
        HashMap<Integer, Integer> pages = getLastReadComics().get(comicId);
        if (pages == null) {
            pages = new HashMap<>();
            getLastReadComics().put(comicId, pages);
        }
        pages.put(chapterPos, pagePos);
        getLastReadComicsPosition().put(comicId, chapterPos);
        // Both maps are written in full on every call.
        CacheUtils.cacheLastReadComics(this, getLastReadComics());
        CacheUtils.cacheLastReadComicsChapterPosition(this, getLastReadComicsPosition());
    }

    public String getDeviceToken() {
        return "";
    }

    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string when the package cannot be found.
            return "";
        }
    }
}
