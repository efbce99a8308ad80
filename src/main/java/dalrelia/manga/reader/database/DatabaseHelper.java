/*
 * Stores a comic reader's local catalogue in one SQLite file: stories with their chapters and page
 * images per source, categories and authors, favourites, reading positions and a download queue.
 * Callers obtain one shared helper through getInstance, and it opens the database when a method
 * first asks for a readable or writable connection. Downloads span two tables that move together:
 * a Download row per story and a status number on each ChapterLinks row. preDownloadChapters,
 * updateStateDownloadChapterLinkDownload and removeDownload advance those two tables, and the
 * download list queries read them back. Catalogue listings honour an adult-content preference by
 * appending a fixed list of NOT LIKE patterns on category text.
 */
package dalrelia.manga.reader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.model.Author;
import dalrelia.manga.reader.model.Category;
import dalrelia.manga.reader.model.ChapterInfo;
import dalrelia.manga.reader.model.Comic;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.DownloadItem;
import dalrelia.manga.reader.model.DownloadProgressItem;
import dalrelia.manga.reader.model.EnqueueDownload;
import dalrelia.manga.reader.model.PageInfo;
import dalrelia.manga.reader.model.ReadStatus;

/**
 * The constructor is private, so instances come only from getInstance or recreateHelper, and
 * callers share whatever instance sInstance holds at the time of their call.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Values stored in Download.status. A new Download row starts at 0 (enqueue) through the
     * column default, because preDownloadChapters never sets the status when it inserts the row.
     */
    public static final int STATUS_DOWNLOAD_ENQUEUE = 0;
    public static final int STATUS_DOWNLOAD_DOWNLOADING = 1;
    public static final int STATUS_DOWNLOAD_COMPLETE = 2;
    public static final int STATUS_DOWNLOAD_PAUSE = 3;
    public static final int STATUS_DOWNLOAD_COMPLETE_FULL = 4;
    /**
     * Values stored in ChapterLinks.status, a separate scale from the Download values although the
     * numbers overlap: chapter 2 means downloading while Download 2 means complete.
     * preDownloadChapters, getChaptersDownload, removeDownload and
     * updateStateDownloadChapterLinkDownload write the numbers 0 to 3 directly in their SQL or
     * values rather than these names, so renumbering requires editing those places as well.
     */
    public static final int STATUS_CHAPTER_NORMAL = 0;
    public static final int STATUS_CHAPTER_ENQUEUE = 1;
    public static final int STATUS_CHAPTER_DOWNLOADING = 2;
    public static final int STATUS_CHAPTER_COMPLETE = 3;
    // Logcat tag
    private static final String TAG = "DatabaseHelper";
    /**
     * Process-wide helper handed out by getInstance; recreateHelper replaces it outright.
     */
    private static DatabaseHelper sInstance;
    /**
     * Connection held only between beginTransaction and endTransaction. Methods that declare their
     * own local db shadow this field and never touch it.
     */
    private SQLiteDatabase db;

    /**
     * Returns singleton class instance
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            // Because the method is synchronized, two first calls on different threads still
            // produce a single instance.
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Drops the reference to the current helper and builds a fresh one. Later getInstance calls
     * return the new instance, while any caller still holding the old one keeps using it; the old
     * helper is not closed here.
     */
    public static void recreateHelper(Context context) {
        sInstance = null;
        sInstance = new DatabaseHelper(context.getApplicationContext());
        Log.i(TAG, "RecreateHelper");
    }

    /**
     * A null cursor factory means the platform default cursors are used. DATABASE_VERSION decides
     * whether onCreate or onUpgrade runs when the file is first opened.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this when the database is first created, and onUpgrade calls it
        // again after dropping every table. The Sources name column is declared without a type, so
        // SQLite gives it no type affinity and stores values as they are given.
        String CREATE_TABLE_SOURCE = "CREATE TABLE Sources("
                + HOST_ID + " INTEGER PRIMARY KEY,"
                + HOST_DOMAIN + " TEXT,"
                + HOST_NAME + ")"
                ;

        // Stories rows are keyed by the remote story id. Inserting an id that is already present
        // is refused, so the first stored row wins (see insertStories). The read position columns
        // last_read_pos and last_page_pos are only written by saveComicReadStatus.
        String CREATE_TABLE_COMIC = "CREATE TABLE Stories("
                + COMIC_ID + " INTEGER PRIMARY KEY,"
                + COMIC_HOST_ID + " INTEGER,"
                + COMIC_NAME + " TEXT,"
                + COMIC_NAME_EN + " TEXT,"
                + COMIC_COVER + " TEXT,"
                + COMIC_AUTHOR + " TEXT,"
                + COMIC_LAST_UPDATE + " TEXT,"
                + COMIC_LATEST_CHAPTER + " TEXT,"
                + COMIC_COMPLETE_STATUS + " TEXT,"
                + COMIC_DESCRIPTION + " TEXT,"
                + COMIC_TOTAL_CHAP + " INTEGER,"
                + COMIC_RANK + " INTEGER,"
                + COMIC_CATEGORY + " TEXT,"
                + COMIC_LAST_CHAP_READ_POS + " INTEGER,"
                + COMIC_LAST_PAGE_READ_POS + " INTEGER,"
                + COMIC_URL + " TEXT"
                + ")"
                ;

        // Chapters link to Stories through story_id and carry the chapter download status. That
        // status starts at 0 (STATUS_CHAPTER_NORMAL) through the column default, because
        // updateDetailStory, the method that inserts chapters, never sets it.
        String CREATE_TABLE_CHAPTER_LINKS = "CREATE TABLE " + TABLE_CHAPTER_LINKS + "(" + CHAPTER_LINK_ID
                + " INTEGER PRIMARY KEY," + CHAPTER_COMIC_ID+ " INTEGER,"
                + CHAPTER_LINK_TITLE + " TEXT," + CHAPTER_NUMBER + " INTEGER,"
                + CHAPTER_LINK_STATUS + " INTEGER DEFAULT 0,"
                + CHAPTER_LINK_VALUE + " TEXT" + ")";

        // The UNIQUE pair includes the primary key id, so it cannot reject anything the key alone
        // would allow. insertFavorite keeps favourites single per story by first looking up
        // story_id and source_id.
        String CREATE_TABLE_FAVORITE = "CREATE TABLE Favorite("
                + FAVORITE_ID + " INTEGER PRIMARY KEY, "
                + FAVORITE_SOURCE_ID + " INTEGER NOT NULL ,"
                + FAVORITE_TIME + " TEXT NOT NULL ,"
                + FAVORITE_STORY_NAME + " TEXT ,"
                + FAVORITE_STORY_IMAGE + " TEXT ,"
                + FAVORITE_STORY_ID + " INTEGER NOT NULL, "
                + " UNIQUE (" + FAVORITE_ID + "," + FAVORITE_SOURCE_ID + ")"
                + ")"
                ;

        // story_id is UNIQUE, so each story has at most one Download row. A second insert for the
        // same story in preDownloadChapters is refused: SQLiteDatabase.insert returns -1 instead
        // of throwing, and the existing row keeps its status.
        String CREATE_TABLE_DOWNLOAD = "CREATE TABLE Download("
                + DOWNLOAD_ID + " INTEGER PRIMARY KEY, "
                + DOWNLOAD_STORY_ID + " INTEGER UNIQUE ,"
                + DOWNLOAD_STORY_IMAGE + " TEXT ,"
                + DOWNLOAD_STORY_TOTAL_CHAPS + " INTEGER ,"
                + DOWNLOAD_STORY_TITLE + " TEXT ,"
                + DOWNLOAD_STATUS + " INTEGER DEFAULT 0)"
                ;

        // One row per page image of a chapter, tied to both the story id and the chapter id;
        // syncChapterImages rewrites a chapter's rows as a whole.
        String CREATE_TABLE_IMAGES = "CREATE TABLE " + TABLE_IMAGES + "(" + IMAGE_ID
                + "  INTEGER PRIMARY KEY," + IMAGE_COMIC_ID+ " INTEGER,"
                + IMAGE_CHAPTER_LINK_ID+ " INTEGER,"
                + IMAGE_URL + " TEXT" + ")";

        // HOST_ID and AUTHOR_SOURCE_ID are both the string source_id, so insertCategoriesAuthors
        // writes into this column.
        String CREATE_TABLE_AUTHOR = "CREATE TABLE Author("
                + AUTHOR_ID + "  INTEGER PRIMARY KEY,"
                + HOST_ID + " INTEGER ,"
                + AUTHOR_NAME + " TEXT" + ")"
                ;
        // id is the primary key on its own, so the same category id coming from two different
        // sources cannot both be stored; the second insert is refused.
        String CREATE_TABLE_CATEGORY = "CREATE TABLE Category("
                + CATEGORY_ID + "  INTEGER PRIMARY KEY,"
                + CATEGORY_SOURCE_ID + " INTEGER, "
                + CATEGORY_NAME + " TEXT,"
                + " UNIQUE (" + CATEGORY_ID + "," + CATEGORY_SOURCE_ID + ")"
                + ")"
                ;
        String CREATE_TABLE_COUNTRY = "CREATE TABLE Country("
                + COUNTRY_ID + "  INTEGER PRIMARY KEY,"
                + COUNTRY_NAME + " TEXT" + ")"
                ;
        Log.e("SQLiteDatabase", "creating tables");
        // No foreign keys are declared, so the order of these CREATE statements carries no
        // dependency between tables.
        db.execSQL(CREATE_TABLE_SOURCE);
        db.execSQL(CREATE_TABLE_CHAPTER_LINKS);
        db.execSQL(CREATE_TABLE_IMAGES);
        db.execSQL(CREATE_TABLE_COMIC);
        db.execSQL(CREATE_TABLE_AUTHOR);
        db.execSQL(CREATE_TABLE_CATEGORY);
        db.execSQL(CREATE_TABLE_COUNTRY);
        db.execSQL(CREATE_TABLE_FAVORITE);
        db.execSQL(CREATE_TABLE_DOWNLOAD);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version increase drops every table and rebuilds the empty schema. Stories, chapters,
        // cached images, favourites, read positions and the download queue are all lost on
        // upgrade. The table names here are literals and must stay in step with the TABLE_
        // constants and the names used in onCreate.
        Log.e("SQLiteDatabase", "do upgrading db");
        db.execSQL("DROP TABLE IF EXISTS Sources");
        db.execSQL("DROP TABLE IF EXISTS ChapterLinks");
        db.execSQL("DROP TABLE IF EXISTS Images");
        db.execSQL("DROP TABLE IF EXISTS Stories");
        db.execSQL("DROP TABLE IF EXISTS Author");
        db.execSQL("DROP TABLE IF EXISTS Category");
        db.execSQL("DROP TABLE IF EXISTS Country");
        db.execSQL("DROP TABLE IF EXISTS Favorite");
        db.execSQL("DROP TABLE IF EXISTS Download");
        // Create tables again
        onCreate(db);
    }

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which wipes
     * all stored data.
     */
    private static final int DATABASE_VERSION = 21;
    // Database Name
    private static final String DATABASE_NAME = "comic.db";

    // Table Names
    private static final String TABLE_SOURCE = "Sources";
    /**
     * onCreate, onUpgrade and many raw queries spell these table names as literals, so renaming a
     * table here alone does not rename it in those statements.
     */
    private static final String TABLE_CATEGORY = "Category";
    private static final String TABLE_AUTHOR = "Author";
    private static final String TABLE_COMIC = "Stories";
    private static final String TABLE_COUNTRY = "Country";
    private static final String TABLE_CHAPTER_LINKS = "ChapterLinks";
    private static final String TABLE_IMAGES = "Images";
    private static final String TABLE_FAVORITE = "Favorite";
    private static final String TABLE_DOWNLOAD = "Download";

    // Common column names
    private static final String HOST_ID = "source_id";

    // Stories Table - column names
    private static final String COMIC_ID = "story_id"; // primary key
    /**
     * Several constants share one column string. source_id is used by Sources, Stories, Author,
     * Category and Favorite. story_id is used by Stories, ChapterLinks, Images, Favorite and
     * Download. title and status also appear in more than one table, so each constant belongs to
     * its table only through where it is used.
     */
    private static final String COMIC_HOST_ID = "source_id";
    private static final String COMIC_NAME = "title";
    private static final String COMIC_NAME_EN = "title_en";
    private static final String COMIC_COVER = "link_thumbnail";
    private static final String COMIC_AUTHOR = "author";
    private static final String COMIC_LAST_UPDATE = "updated_time";
    private static final String COMIC_LATEST_CHAPTER = "latest_chap";
    private static final String COMIC_COMPLETE_STATUS = "status";
    private static final String COMIC_DESCRIPTION = "description";
    private static final String COMIC_TOTAL_CHAP = "total_chap";
    private static final String COMIC_RANK = "rank";
    private static final String COMIC_CATEGORY = "category";
    /**
     * Chapter index and page index of the last reading position, written by saveComicReadStatus
     * and read back by getComicReadStatus and getComicReadStatusDetails.
     */
    private static final String COMIC_LAST_CHAP_READ_POS = "last_read_pos";
    private static final String COMIC_LAST_PAGE_READ_POS = "last_page_pos";
    /**
     * Only the ComicItem overload of insertStories fills url; getComicUrlForGetting reads it.
     */
    private static final String COMIC_URL = "url";

    // Sources Table - column names
    private static final String HOST_DOMAIN = "domain";
    private static final String HOST_NAME = "name";

    // ChapterLinks Table - column names
    private static final String CHAPTER_NUMBER = "chapter_number";

    // chapter names table
    private static final String CHAPTER_LINK_ID = "chapter_link_id"; // primary key
    // Images Table - column names
    private static final String IMAGE_CHAPTER_LINK_ID = "chapter_link_id";
    /**
     * Images reuses chapter_link_id, the ChapterLinks primary key column name, so image rows refer
     * to their chapter by the same value.
     */
    private static final String IMAGE_COMIC_ID= "story_id";
    private static final String IMAGE_ID= "image_id"; // primary key
    private static final String CHAPTER_COMIC_ID = "story_id"; // story id link
    private static final String CHAPTER_LINK_TITLE = "title";
    private static final String CHAPTER_LINK_VALUE = "link";
    /**
     * Holds one of the STATUS_CHAPTER_ values.
     */
    private static final String CHAPTER_LINK_STATUS = "status";
    private static final String IMAGE_URL = "image";
    // Author Table - column names
    private static final String AUTHOR_ID = "id";
    private static final String AUTHOR_SOURCE_ID = "source_id";
    private static final String AUTHOR_NAME = "name";

    // Category Table - column names
    private static final String CATEGORY_ID = "id";
    private static final String CATEGORY_SOURCE_ID = "source_id";
    private static final String CATEGORY_NAME = "name";

    // Country Table - column names
    private static final String COUNTRY_ID = "id";
    private static final String COUNTRY_NAME = "name";

    // Favorite Table - column names
    private static final String FAVORITE_SOURCE_ID = "source_id";
    /**
     * No value is given for id on insert, so SQLite assigns it as the row id.
     */
    private static final String FAVORITE_ID = "id";
    private static final String FAVORITE_STORY_ID = "story_id";
    private static final String FAVORITE_TIME = "time";
    private static final String FAVORITE_STORY_NAME = "story_name";
    private static final String FAVORITE_STORY_IMAGE = "story_image";

    // Download Table - column names
    private static final String DOWNLOAD_ID = "id";
    /**
     * Holds one of the STATUS_DOWNLOAD_ values.
     */
    private static final String DOWNLOAD_STATUS = "status";
    private static final String DOWNLOAD_STORY_ID = "story_id";
    private static final String DOWNLOAD_STORY_TITLE = "story_name";
    private static final String DOWNLOAD_STORY_IMAGE = "story_image";
    private static final String DOWNLOAD_STORY_TOTAL_CHAPS = "totalchaps";

    /**
     * Bulk-loads listing data for one source inside a single transaction, so the rows become
     * visible together when endTransaction commits. Entries with a null or empty title are
     * skipped. Because story_id is the primary key, a story that is already stored is not
     * overwritten: insert returns -1 for it, and its earlier details, including the read position,
     * stay as they were.
     */
    public void insertStories(List<Comic> comicsItem, int sourceId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Inserting Row
        Log.i(TAG, "start inserting " + comicsItem.size());
        db.beginTransaction();
        for (int i = 0; i < comicsItem.size();i++) {
            ContentValues values = new ContentValues();
            // source_id is put before the title check, but a skipped entry discards this
            // ContentValues, so nothing is written for that entry.
            values.put(COMIC_HOST_ID, sourceId);
            if (TextUtils.isEmpty(comicsItem.get(i).getTitle())) {
                Log.e(TAG, "Title is empty, skipping..");
                continue;
            }
            values.put(COMIC_NAME, comicsItem.get(i).getTitle());
            values.put(COMIC_NAME_EN, comicsItem.get(i).getTitleEn());
            values.put(COMIC_ID, comicsItem.get(i).getId());
            values.put(COMIC_TOTAL_CHAP, comicsItem.get(i).getTotalChap());
            values.put(COMIC_CATEGORY, comicsItem.get(i).getCategoriesInString());
            values.put(COMIC_COVER, comicsItem.get(i).getLink_thumbnail());
            values.put(COMIC_AUTHOR, comicsItem.get(i).getAuthorsInString());
            values.put(COMIC_RANK, comicsItem.get(i).getRank());
            values.put(COMIC_LATEST_CHAPTER, comicsItem.get(i).getChapLatest());
            values.put(COMIC_COMPLETE_STATUS, comicsItem.get(i).getStatus());
            db.insert(TABLE_COMIC, null, values);
        }
        // Marking the transaction successful before endTransaction is what commits it; ending
        // without this mark would roll back every insert made by this call.
        db.setTransactionSuccessful();
        db.endTransaction();
        Log.i(TAG, "Done inserting!");
    }

    /**
     * Works like the Comic overload but reads ComicItem's public fields, and it also stores url,
     * which getComicUrlForGetting later lists.
     */
    public void insertStories(ArrayList<ComicItem> comicsItem, int sourceId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Inserting Row
        Log.i(TAG, "start inserting " + comicsItem.size());
        db.beginTransaction();

        for (int i = 0; i < comicsItem.size();i++) {
            ContentValues values = new ContentValues();
            values.put(COMIC_HOST_ID, sourceId);
            if (TextUtils.isEmpty(comicsItem.get(i).comicTitle)) {
                Log.e(TAG, "Title is empty, skipping..");
                continue;
            }
            values.put(COMIC_NAME, comicsItem.get(i).comicTitle);
            values.put(COMIC_NAME_EN, comicsItem.get(i).comicTitleEn);
            values.put(COMIC_ID, comicsItem.get(i).id);
            values.put(COMIC_TOTAL_CHAP, comicsItem.get(i).totalChap);
            values.put(COMIC_CATEGORY, comicsItem.get(i).categories);
            values.put(COMIC_COVER, comicsItem.get(i).cover);
            values.put(COMIC_AUTHOR, comicsItem.get(i).authors);
            values.put(COMIC_RANK, comicsItem.get(i).rank);
            values.put(COMIC_URL, comicsItem.get(i).url);
            values.put(COMIC_LATEST_CHAPTER, comicsItem.get(i).latestChapter);
            values.put(COMIC_COMPLETE_STATUS, comicsItem.get(i).status);
            db.insert(TABLE_COMIC, null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        Log.i(TAG, "Done inserting!");
    }
    /**
     * Rebuilds the download queue: each registered story with its chapters still queued or
     * downloading.
     */
    public HashMap<Integer, EnqueueDownload> getEnqueueDownloaded() {
        // The map is keyed by story id; Download.story_id is UNIQUE, so no entry overwrites
        // another.
        HashMap<Integer, EnqueueDownload> enqueueDownloadHashMap = new HashMap<>();
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT " + DOWNLOAD_STORY_ID + "," + DOWNLOAD_STORY_TITLE + "," + DOWNLOAD_STORY_IMAGE + "," + DOWNLOAD_STORY_TOTAL_CHAPS + " FROM Download", null);
        while (cursor.moveToNext()) {
            EnqueueDownload enqueueDownload = new EnqueueDownload();
            enqueueDownload.storyId = cursor.getInt(0);
            enqueueDownload.storyName = cursor.getString(1);
            enqueueDownload.storyImage = cursor.getString(2);
            enqueueDownload.totalChap = cursor.getInt(3);
            // A story is kept only while it still has chapters at status 1 or 2. A story whose
            // chapters are all normal or complete stays in Download but is left out of the map.
            enqueueDownload.chapterIds = getChaptersDownload(enqueueDownload.storyId);
            if (enqueueDownload.chapterIds.size() > 0) {
                enqueueDownloadHashMap.put(enqueueDownload.storyId, enqueueDownload);
            }
        }
        cursor.close();
        return enqueueDownloadHashMap;
    }
    /**
     * Queues the chosen chapters of one story. Chapters of that story that are still at status 0
     * and whose ids are keys of chapterIds move to status 1 (enqueued), and then a Download row is
     * added for the story. An empty map returns at once without touching the database. The same
     * object is returned unchanged.
     */
    public EnqueueDownload preDownloadChapters(EnqueueDownload enqueueDownload) {
        if (enqueueDownload.chapterIds.size() == 0) {
            return enqueueDownload;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        Iterator<Map.Entry<Integer, String>> it = enqueueDownload.chapterIds.entrySet().iterator();
        String[] argsParams = new String[enqueueDownload.chapterIds.size()];
        int index = 0;
        String placeHolder = "";
        String paramIn = "";
        // Builds an OR chain from the map keys. Example: keys 5 and 9 give ' chapter_link_id = 5
        // OR chapter_link_id = 9 OR', and cutting the last two characters drops the final OR. The
        // order of the keys does not change the resulting condition.
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            argsParams[index] = pair.getKey().toString();
            placeHolder += " ? ,";
            paramIn += " chapter_link_id = " + argsParams[index] + " OR";
            index++;
        }
        placeHolder = placeHolder.substring(0, placeHolder.length() - 1);
        paramIn = paramIn.substring(0, paramIn.length() - 2);
        // Only chapters still at status 0 are moved, so chapters already enqueued, downloading or
        // complete keep their status. story_id is matched as well, so a listed id belonging to
        // another story is not touched.
        if (enqueueDownload.chapterIds.size() > 0) {
            // 1st , update to status enqueue for chapters
            String query = "UPDATE ChapterLinks SET status = 1 WHERE story_id = " + enqueueDownload.storyId + " AND status = 0 AND  ( " +
                    paramIn + " ) ";

            Log.i(TAG, "Update enqueue chapters:" + query);
            Cursor cursor = db.rawQuery(query, null);
            Log.i(TAG, "Update count:" + cursor.getCount());
            cursor.close();
            // query number of completed in db;
            query = "SELECT status FROM ChapterLinks WHERE story_id =" + enqueueDownload.storyId + " AND status = 3";
            // Counts the story's completed chapters for the log only; the count is not kept.
            cursor = db.rawQuery(query,null);
            Log.i(TAG, "GET TOTAL CHAPTER COMPLETED:" + cursor.getCount());
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put(DOWNLOAD_STORY_ID, enqueueDownload.storyId);
        values.put(DOWNLOAD_STORY_TITLE, enqueueDownload.storyName);
        values.put(DOWNLOAD_STORY_IMAGE, enqueueDownload.storyImage);
        values.put(DOWNLOAD_STORY_TOTAL_CHAPS, enqueueDownload.totalChap);
        // No status is set, so a new row starts at 0 (STATUS_DOWNLOAD_ENQUEUE). For a story
        // already in Download, the UNIQUE story_id makes this insert fail with -1, and the old row
        // and its status stay as they were.
        db.insert(TABLE_DOWNLOAD, null, values);
        return enqueueDownload;
    }
    /**
     * Records a chapter's new status and moves its story's Download row to match. This method
     * never changes a chapter already at 3. If the new status is complete, the Download row
     * becomes 4 when every chapter is complete, or 2 when none are left at 1 or 2. Any other new
     * status sets the row to 1 unless it is already 4. Returns the complete-chapter count in the
     * complete case, else -1. Synchronized, so calls on this helper cannot interleave these steps.
     */
    public synchronized int updateStateDownloadChapterLinkDownload(int storyid,int totalchaps, int chapterId, int statusChapter) {
        int res = -1;
        Log.i(TAG, "updateStateDownloadChapterLinkDownload, storyid:" + storyid + ", chapterId:" + chapterId + ", statusChapter:" + statusChapter);
        SQLiteDatabase db = this.getWritableDatabase();
        int roweffect = 0;
        ContentValues values = new ContentValues();
        values.put(CHAPTER_LINK_STATUS, statusChapter);
        // The trailing story_id IN (?) repeats the first condition with the same storyid argument,
        // so it matches exactly the rows the first test already matches.
        String where = CHAPTER_COMIC_ID + " =? " + " AND " + CHAPTER_LINK_ID + " =? AND " + CHAPTER_LINK_STATUS + " !=? AND " + CHAPTER_COMIC_ID +" IN (?)";
        String[] whereArgs = { String.valueOf(storyid), String.valueOf(chapterId), String.valueOf(STATUS_CHAPTER_COMPLETE), String.valueOf(storyid) };
        roweffect = db.update(TABLE_CHAPTER_LINKS, values, where, whereArgs);
        Log.i(TAG, "Row effect for update chapter status = " + statusChapter + " is :" + roweffect);
        // Worked cases with totalchaps 10. Ten complete chapters mark the story 4 (complete full).
        // Seven complete chapters with none at 1 or 2 mark it 2 (complete). Seven complete
        // chapters with two still queued or downloading leave the Download row as it was. State 4
        // needs totalchaps to equal the stored count exactly.
        if (statusChapter == STATUS_CHAPTER_COMPLETE) {
            String query = "SELECT story_id FROM ChapterLinks WHERE story_id = " + storyid +" AND status = 3";
            Cursor cursor = db.rawQuery(query, null);
            res = cursor.getCount();
            Log.i(TAG, "get complete chapters:" + res + " , total chaps:" + totalchaps);
            cursor.close();
            if (totalchaps == res) {
                values = new ContentValues();
                values.put(DOWNLOAD_STATUS, STATUS_DOWNLOAD_COMPLETE_FULL);
                where = DOWNLOAD_STORY_ID + " =? ";
                whereArgs = new String[]{String.valueOf(storyid)};
                roweffect = db.update(TABLE_DOWNLOAD, values, where, whereArgs);
                Log.i(TAG, "Mark story is completed fully. Row effect:" + roweffect);
            } else {
                String query1 = "SELECT story_id FROM ChapterLinks WHERE story_id = " + storyid +" AND (status = 2 OR status = 1)";
                Log.i(TAG, "Query get downloading & enqueue chapters for story:" + query1);
                cursor = db.rawQuery(query1, null);
                int count = cursor.getCount();
                cursor.close();
                Log.i(TAG, "Total downloading & enqueue chapters:" + count);
                if (count == 0) {
                    values = new ContentValues();
                    values.put(DOWNLOAD_STATUS, STATUS_DOWNLOAD_COMPLETE);
                    where = DOWNLOAD_STORY_ID + " =? ";
                    whereArgs = new String[]{String.valueOf(storyid)};
                    roweffect = db.update(TABLE_DOWNLOAD, values, where, whereArgs);
                    Log.i(TAG, "Mark story is completed. Row effect:" + roweffect);
                }
            }
        } else {
            // Any chapter status other than complete shows the story as downloading. The != 4
            // guard keeps a fully completed story from falling back to state 1.
            values = new ContentValues();
            values.put(DOWNLOAD_STATUS, STATUS_DOWNLOAD_DOWNLOADING);
            where = DOWNLOAD_STORY_ID + " =?  AND " + DOWNLOAD_STATUS + " != " + STATUS_DOWNLOAD_COMPLETE_FULL;
            whereArgs = new String[]{String.valueOf(storyid)};
            roweffect = db.update(TABLE_DOWNLOAD, values, where, whereArgs);
            Log.i(TAG, "Update story is downloading for Download table, only if it didn't mark as completed. Row effect:" + roweffect);
        }
        return res;
    }
    /**
     * Marks the story's Download row 2 (complete) unless it is already 4, without looking at any
     * chapter statuses. The return value is always -1.
     */
    public synchronized int updateSelectedChapterLinkDownloadComplete(int storyId) {
        int res = -1;
        Log.i(TAG, "updateSelectedChapterLinkDownloadComplete, storyid:" + storyId);
        SQLiteDatabase db = this.getWritableDatabase();
        int roweffect = 0;
        ContentValues values = new ContentValues();
        values.put(DOWNLOAD_STATUS, STATUS_DOWNLOAD_COMPLETE);
        String where = DOWNLOAD_STORY_ID + " =? AND " + DOWNLOAD_STATUS + " != " + STATUS_DOWNLOAD_COMPLETE_FULL;
        String[] whereArgs = new String[]{String.valueOf(storyId)};
        roweffect = db.update(TABLE_DOWNLOAD, values, where, whereArgs);
        Log.i(TAG, "Mark story is completed. Row effect:" + roweffect);
        return res;
    }

    /**
     * Remove download for item
     * @param downloadItem
     */
    public void removeDownload(DownloadItem downloadItem) {
        SQLiteDatabase db = this.getWritableDatabase();
        int roweffect = 0;
        ContentValues values = new ContentValues();
        // Every chapter of the story goes back to 0, completed ones included, so a later
        // preDownloadChapters can queue them again. The update and the delete run outside a
        // transaction, and each one commits on its own.
        values.put(CHAPTER_LINK_STATUS, 0);
        String where = CHAPTER_COMIC_ID + " =? ";
        String[] whereArgs = new String[]{String.valueOf(downloadItem.storyId)};
        roweffect = db.update(TABLE_CHAPTER_LINKS, values, where, whereArgs);
        Log.i(TAG, "Update status is normal for chapterLink table. Row effect:" + roweffect);
        where = DOWNLOAD_STORY_ID + " =? ";
        whereArgs = new String[]{String.valueOf(downloadItem.storyId)};
        roweffect = db.delete(TABLE_DOWNLOAD, where, whereArgs);
        Log.i(TAG, "Remove story out of Download table. Row effect:" + roweffect);
    }
    /**
     * Returns a map from chapter id to title for the story's chapters at status 1 (enqueued) or 2
     * (downloading), or an empty map when there are none. SQLite accepts == as equality.
     */
    public HashMap<Integer, String> getChaptersDownload(int storyid) {
        HashMap<Integer, String> chapters = new HashMap<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT " + CHAPTER_LINK_ID + " , " + CHAPTER_LINK_TITLE + " FROM ChapterLinks WHERE " + CHAPTER_COMIC_ID + " = " + storyid + " AND (status == 1 OR status == 2)";
        Cursor cursor = db.rawQuery(query, null);
        Log.i(TAG, "getChaptersDownload count = " + cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                int chapterId = cursor.getInt(0);
                String chapterTitle = cursor.getString(1);
                chapters.put(chapterId, chapterTitle);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return chapters;
    }
    /**
     * Lists the story's chapters whose status is neither 0 (normal) nor 3 (complete), one item per
     * chapter. The given name and image are copied onto every item.
     */
    public ArrayList<DownloadProgressItem> getDownloadProgressItems(int storyid, String storyName, String storyImage) {
        Log.i(TAG, "getDownloadProgressItems");
        ArrayList<DownloadProgressItem> downloadItems = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT " + CHAPTER_LINK_ID + "," + CHAPTER_LINK_STATUS + " , " + CHAPTER_LINK_TITLE + " FROM ChapterLinks WHERE " + CHAPTER_COMIC_ID + " = " + storyid + " AND status != " + STATUS_CHAPTER_NORMAL + " AND status != " + STATUS_CHAPTER_COMPLETE;
        Cursor cursor = db.rawQuery(query, null);
        Log.i(TAG, "getDownloadProgressItems count = " + cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                DownloadProgressItem downloadItem = new DownloadProgressItem();
                downloadItem.storyId = storyid;
                downloadItem.storyName = storyName;
                downloadItem.storyImage = storyImage;
                downloadItem.chapterId = cursor.getInt(0);
                downloadItem.chapterTitle = cursor.getString(2);
                int status = cursor.getInt(1);
                // Only status 1 counts as waiting; status 2, or any other value the query let
                // through, is reported as downloading.
                if (status == STATUS_CHAPTER_ENQUEUE) {
                    downloadItem.isDownloading = false;
                } else {
                    downloadItem.isDownloading = true;
                }
                downloadItems.add(downloadItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return downloadItems;
    }
    /**
     * Loads Download rows for one view and counts chapters per story. downloadStatus selects the
     * rows: 2 takes statuses 2, 1 and 4, while any other value takes that value and 0.
     * statusComplete selects what is counted: 3 counts complete chapters, and anything else counts
     * chapters at 1 or 2. The count goes to downloadedChapters when downloadStatus is 2, and to
     * downloadingChapters otherwise.
     */
    public ArrayList<DownloadItem> getDownloadStories(int downloadStatus, int statusComplete) {
        Log.i(TAG, "getDownloadStories for status:" + downloadStatus);
        ArrayList<DownloadItem> downloadItems = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Example: downloadStatus 2 builds WHERE status = 2 OR status = 1 OR status = 4, and
        // downloadStatus 3 builds WHERE status = 3 OR status = 0.
        String query = "SELECT " + DOWNLOAD_STORY_ID + "," + DOWNLOAD_STORY_TITLE + "," + DOWNLOAD_STORY_IMAGE + "," + DOWNLOAD_STORY_TOTAL_CHAPS + "," + DOWNLOAD_STATUS + " FROM Download WHERE " + DOWNLOAD_STATUS + " = " + downloadStatus +
                (downloadStatus == DatabaseHelper.STATUS_DOWNLOAD_COMPLETE ? (" OR status = " + STATUS_DOWNLOAD_DOWNLOADING + " OR status = " + STATUS_DOWNLOAD_COMPLETE_FULL) : (" OR status = " + STATUS_DOWNLOAD_ENQUEUE));
        Log.i(TAG, "getDownloadStories query:" + query);
        Cursor cursor = db.rawQuery(query, null);
        // Looping through all rows and adding to list
        String storyIds = "";
        String placeHolder = "";
        String[] params = null;
        // params gets one entry per Download row, in step with the placeholders built alongside
        // it, so the second query binds every listed story id.
        if (cursor.moveToFirst()) {
            params = new String[cursor.getCount()];
            int index = 0;
            do {
                DownloadItem downloadItem = new DownloadItem();
                downloadItem.storyId = cursor.getInt(0);
                downloadItem.storyName = cursor.getString(1);
                downloadItem.storyImage = cursor.getString(2);
                downloadItem.totalChapters = cursor.getInt(3);
                downloadItem.status = cursor.getInt(4);
                storyIds += downloadItem.storyId + ",";
                placeHolder += " ? ,";
                params[index] = "" + downloadItem.storyId;
                downloadItems.add(downloadItem);
                index++;
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (downloadItems.size() > 0) {
            // Trims the trailing comma. For two stories the placeholders go from ' ? , ? ,' to ' ?
            // , ? ', which gives IN (  ? , ?  ).
            placeHolder = placeHolder.substring(0, placeHolder.length() - 1);
            query = "SELECT " + CHAPTER_COMIC_ID + " FROM ChapterLinks WHERE " + CHAPTER_COMIC_ID + " IN ( " + placeHolder + " ) AND " +
                    (statusComplete == STATUS_DOWNLOAD_PAUSE ? (" status = " + STATUS_CHAPTER_COMPLETE) : (" (status = " + STATUS_CHAPTER_DOWNLOADING + " OR " + "status = " + STATUS_CHAPTER_ENQUEUE + " )"));
            Log.i(TAG, "get download stores chapter query:" + query);
            cursor = db.rawQuery(query, params);
            // Each returned row is one chapter of a listed story. The inner loop finds that
            // story's item by id and adds one to the chosen counter, so a story with three
            // matching chapters ends with 3. Story ids are unique in Download, so at most one item
            // matches each row.
            if (cursor.moveToFirst()) {
                do {
                    int comicId = cursor.getInt(0);
                    int index = 0;
                    for (DownloadItem item : downloadItems) {
                        if (item.storyId == comicId) {
                            if (downloadStatus == DatabaseHelper.STATUS_DOWNLOAD_COMPLETE) {
                                // this is completed
                                downloadItems.get(index).downloadedChapters = downloadItems.get(index).downloadedChapters + 1;
                            } else {
                                // this is in download progress
                                downloadItems.get(index).downloadingChapters = downloadItems.get(index).downloadingChapters + 1;
                            }
                        }
                        index++;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return downloadItems;
    }
    /**
     * Inserts categories one statement at a time, outside a transaction. Entries with empty names
     * are skipped. An id already in Category is refused by the primary key, so the first name
     * stored for that id is kept.
     */
    public void insertCategories(ArrayList<Category> categories, int sourceId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Inserting Row
        Log.i(TAG, "start inserting categories size:" + categories.size());
        for (int i = 0; i < categories.size();i++) {
            ContentValues values = new ContentValues();
            if (TextUtils.isEmpty(categories.get(i).name)) {
                Log.e(TAG, "Author name is empty, skipping..");
                continue;
            }
            values.put(CATEGORY_ID, categories.get(i).id);
            values.put(CATEGORY_NAME, categories.get(i).name);
            values.put(CATEGORY_SOURCE_ID, sourceId);
            db.insert(TABLE_CATEGORY, null, values);
        }
        Log.i(TAG, "Done categories inserting!");
    }
    /**
     * Loads the authors and categories of one source in a single transaction that commits at the
     * end. Rows with empty names are skipped, and duplicate ids are refused by each table's
     * primary key.
     */
    public void insertCategoriesAuthors(ArrayList<Author> authors, ArrayList<Category> categories, int sourceId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Inserting Row
        Log.i(TAG, "start inserting authors size:" + authors.size() + ", categories size:" + categories.size());
        db.beginTransaction();
        for (int i = 0; i < authors.size();i++) {
            ContentValues values = new ContentValues();
            if (TextUtils.isEmpty(authors.get(i).name)) {
                Log.e(TAG, "Author name is empty, skipping..");
                continue;
            }
            values.put(AUTHOR_ID, authors.get(i).id);
            values.put(AUTHOR_NAME, authors.get(i).name);
            values.put(AUTHOR_SOURCE_ID, sourceId);
            db.insert(TABLE_AUTHOR, null, values);
        }
        for (int i = 0; i < categories.size();i++) {
            ContentValues values = new ContentValues();
            if (TextUtils.isEmpty(categories.get(i).name)) {
                Log.e(TAG, "Author name is empty, skipping..");
                continue;
            }
            // The AUTHOR_ constants resolve to id, name and source_id, the same strings as the
            // Category columns, so these values land in Category's id, name and source_id.
            values.put(AUTHOR_ID, categories.get(i).id);
            values.put(AUTHOR_NAME, categories.get(i).name);
            values.put(AUTHOR_SOURCE_ID, sourceId);
            db.insert(TABLE_CATEGORY, null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        Log.i(TAG, "Done authors, categories inserting!");
    }
    /**
     * Adds a story to favourites unless a row with the same story id and source already exists.
     * The duplicate check uses the sourceId argument. The stored source is comicItem.sourceId, or
     * the argument when comicItem.sourceId is -1.
     */
    public void insertFavorite(int sourceId, ComicItem comicItem) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query ="SELECT * FROM Favorite WHERE " + FAVORITE_STORY_ID + " =" + comicItem.id +" AND " + FAVORITE_SOURCE_ID +" =" + sourceId;
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.getCount() > 0) {
            // already in favorite table
            Log.i(TAG, "Already in favorite");
            cursor.close();
        } else {
            cursor.close();
            Log.i(TAG, "start inserting favorite,story id:" + comicItem.id +",sourceid:" + sourceId );
            ContentValues values = new ContentValues();
            values.put(FAVORITE_SOURCE_ID, (comicItem.sourceId != -1 ? comicItem.sourceId : sourceId));
            values.put(FAVORITE_STORY_ID, comicItem.id);
            values.put(FAVORITE_STORY_NAME, comicItem.comicTitle);
            values.put(FAVORITE_STORY_IMAGE, comicItem.cover);
            // time is declared NOT NULL, so a null here makes the insert fail and return -1.
            // getFavorite also sorts by this column, newest first.
            values.put(FAVORITE_TIME, comicItem.lastRead);
            // Inserting Row
            long id = db.insert(TABLE_FAVORITE, null, values);
            Log.i(TAG, "Done inserting favorite Row id effect +" + id);
        }
    }
    /**
     * Returns one PageInfo, with only url set, for each stored image of the chapter; the list is
     * empty when nothing is cached for the chapter.
     */
    public ArrayList<PageInfo> getChapterImages(int storyid, int chapterid) {

        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<PageInfo> images = new ArrayList<>();

        final String queryRelated = "SELECT " + IMAGE_URL + " FROM Images WHERE " + IMAGE_COMIC_ID + " =" + storyid +
                " AND " + IMAGE_CHAPTER_LINK_ID + " = " +chapterid
                ;
        Cursor cursor = db.rawQuery(queryRelated, null);
        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                PageInfo pageInfo = new PageInfo();
                String image = cursor.getString(0);
                pageInfo.url = image;
                images.add(pageInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        Log.i(TAG, "Get images for storyid:" + storyid + " at position:" + chapterid + " -> size:" + images.size());
        return images;
    }
    /**
     * Replaces a chapter's cached page list. All existing image rows for the chapter are deleted,
     * then the given pages are inserted in list order with new image ids, so an empty list just
     * clears the chapter. Synchronized, so calls on this helper cannot interleave their delete and
     * inserts. There is no transaction, so each statement commits separately.
     */
    public synchronized void syncChapterImages(int storyid, int chapterid, ArrayList<PageInfo> list) {
        // 1) delete all old ones
        String auery = "DELETE FROM " + TABLE_IMAGES + " WHERE " + IMAGE_COMIC_ID + " = " + storyid + " AND " + IMAGE_CHAPTER_LINK_ID + " = " + chapterid;
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(auery);
        // Inserting Row
        Log.i(TAG, "start inserting images. " + list.size() + " pages");
        for (int i = 0; i < list.size();i++) {
            ContentValues values = new ContentValues();
            values.put(IMAGE_URL, list.get(i).url);
            values.put(IMAGE_COMIC_ID, storyid);
            values.put(IMAGE_CHAPTER_LINK_ID, chapterid);
            db.insert(TABLE_IMAGES, null, values);
        }
        Log.i(TAG, "Done inserting images!");
    }
    /**
     * Saves the last chapter and page position for one story of a source. If no Stories row
     * matches both ids, the update changes nothing and the position is not kept.
     */
    public void saveComicReadStatus(int sourceId, int comicId, int chapterpos, int pagePosition) {
        Log.i(TAG, "saveComicReadStatus");
        SQLiteDatabase db = this.getWritableDatabase();
        int roweffect = 0;
        ContentValues values = new ContentValues();
        values.put(COMIC_LAST_CHAP_READ_POS, chapterpos);
        values.put(COMIC_LAST_PAGE_READ_POS, pagePosition);
        String where = COMIC_HOST_ID + " =? AND " + COMIC_ID + " =? ";
        String[] whereArgs = new String[]{String.valueOf(sourceId), String.valueOf(comicId)};
        roweffect = db.update(TABLE_COMIC, values, where, whereArgs);
    }
    /**
     * Builds the category list shown for a host. Stored categories are filtered by the
     * adult-content setting and sorted by name. The status labels from listStatus, also sorted,
     * come first, each with id -1.
     */
    public ArrayList<Category> getCategories(HashSet<String> listStatus, int hostId) {
        ArrayList<Category> categories = new ArrayList<>();
        String whereClause = "";
        boolean enable18PlusContent = MyApplication.getInstance().getSharedPreferences().getBoolean("content18plus", false);
        boolean enable18PlusContentFromServer = MyApplication.getInstance().getSharedPreferences().getBoolean("content18plusmanual", false);
        Log.i(TAG, "18Plus content:" + enable18PlusContent + ",server:" + enable18PlusContentFromServer);
        // The manual flag counts only when the user has never stored content18plus. Example: with
        // the key absent and content18plusmanual true, the result is true. With content18plus
        // explicitly false, it stays false whatever the manual flag says.
        if (enable18PlusContentFromServer && !MyApplication.getInstance().getSharedPreferences().contains("content18plus")) {
            enable18PlusContent = true;
        }
        Log.i(TAG, "18Plus after all:" + enable18PlusContent);
        // When the setting is off, each pattern adds a NOT LIKE on the name. % matches any run of
        // characters and SQLite LIKE ignores ASCII case, so a category containing any listed word
        // is hidden.
        if (!enable18PlusContent) {
            whereClause += "  and name not like '%16+%'  and name not like '%18+%'  and name not like '%adult%'  and name not like '%ecchi%'  and name not like '%gender%bender%'  and name not like '%harem%'  and name not like '%josei%'  and name not like '%mature%'  and name not like '%ntr%'  and name not like '%seinen%'  and name not like '%shoujo%ai%'  and name not like '%shoujoai%'  and name not like '%shounen%ai%'  and name not like '%shounenai%'  and name not like '%smut%'  and name not like '%soft%yaoi%'  and name not like '%soft%yuri%'  and name not like '%yaoi%'  and name not like '%psychological%'  and name not like '%yuri%'";
        }
        String selectQuery = "SELECT name,id FROM Category WHERE "+ CATEGORY_SOURCE_ID + " = " + hostId + whereClause ;
        Cursor cursor = this.getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                Category category = new Category();
                category.name = cursor.getString(0);
                category.id = cursor.getInt(1);
                categories.add(category);
            } while (cursor.moveToNext());
        }
        cursor.close();
        Iterator iter = listStatus.iterator();
        // String.compareTo is case-sensitive, so names starting with an uppercase letter sort
        // before names starting with a lowercase one.
        Collections.sort(categories, new Comparator<Category>() {
            public int compare(final Category object1, final Category object2) {
                return object1.name.compareTo(object2.name);
            }
        } );
        ArrayList<Category> statusCategories = new ArrayList<>();
        while (iter.hasNext()) {
            Category cate = new Category();
            cate.name = iter.next().toString();
            cate.id = -1;
            statusCategories.add(cate);
        }
        Collections.sort(statusCategories, new Comparator<Category>() {
            public int compare(final Category object1, final Category object2) {
                return object1.name.compareTo(object2.name);
            }
        } );
        // headerPosition is the index of the first stored category. Example: listStatus {Ongoing,
        // Completed} with stored Action and Drama gives Completed, Ongoing, Action, Drama and
        // headerPosition 2.
        MyApplication.headerPosition = statusCategories.size();
        categories.addAll(0, statusCategories);
        Log.i(TAG, "Get categories size:" + categories.size() + ",status size:" + statusCategories.size() );
        return categories;
    }
    /**
     * When no Stories row matches, the returned object keeps the default positions of ReadStatus.
     */
    public ReadStatus getComicReadStatus(int hostId, int comicId) {
        ReadStatus readStatus = new ReadStatus();
        readStatus.sourceId = hostId;
        readStatus.comicId = comicId;
        String selectQuery = "SELECT " + COMIC_LAST_CHAP_READ_POS + "," + COMIC_LAST_PAGE_READ_POS + " FROM Stories WHERE "+ COMIC_HOST_ID + " = " + hostId + " AND " + COMIC_ID + " = " + comicId;
        Cursor cursor = this.getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            readStatus.chapterPosition = cursor.getInt(0);
            readStatus.pagePosition = cursor.getInt(1);
        }
        cursor.close();
        Log.i(TAG, "Comic read status:" + readStatus.chapterPosition + ", page:" + readStatus.pagePosition);
        return readStatus;
    }
    /**
     * Returns the same positions as getComicReadStatus plus every chapter of the story, highest
     * chapter_number first. getComicChapterInfo indexes this same descending order by position.
     */
    public ReadStatus getComicReadStatusDetails(int hostId, int comicId) {
        ReadStatus readStatus = new ReadStatus();
        readStatus.sourceId = hostId;
        readStatus.comicId = comicId;
        String selectQuery = "SELECT " + COMIC_LAST_CHAP_READ_POS + "," + COMIC_LAST_PAGE_READ_POS + " FROM Stories WHERE "+ COMIC_HOST_ID + " = " + hostId + " AND " + COMIC_ID + " = " + comicId;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            readStatus.chapterPosition = cursor.getInt(0);
            readStatus.pagePosition = cursor.getInt(1);
        }
        selectQuery = "SELECT " + CHAPTER_LINK_TITLE + "," + CHAPTER_LINK_VALUE + "," + CHAPTER_LINK_ID + " FROM ChapterLinks WHERE "+ CHAPTER_COMIC_ID + " = " + comicId + " ORDER BY " + CHAPTER_NUMBER + " DESC";
        cursor = db.rawQuery(selectQuery, null);
        ArrayList<ChapterInfo> chapterInfos = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                ChapterInfo chapterInfo = new ChapterInfo();
                chapterInfo.chapterName = cursor.getString(0);
                chapterInfo.chapterLink = cursor.getString(1);
                chapterInfo.chapterId = cursor.getInt(2);
                chapterInfos.add(chapterInfo);
            } while (cursor.moveToNext());
        }
        readStatus.chapters = chapterInfos;
        cursor.close();
        Log.i(TAG, "Comic read status:" + readStatus.chapterPosition + ", page:" + readStatus.pagePosition);
        return readStatus;
    }
    /**
     * Fills title and cover from Stories by story id alone. With no matching row, the item is
     * returned as it was given.
     */
    public ComicItem getComicsInfo(int hostId, ComicItem comicItem) {
        String selectQuery = "SELECT " + COMIC_COVER + "," + COMIC_NAME + " FROM Stories WHERE "+ COMIC_ID + " = " + comicItem.id;
        Cursor cursor = this.getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            comicItem.comicTitle = cursor.getString(1);
            comicItem.cover = cursor.getString(0);
            Log.i(TAG, "Get more infor favorite for :" + comicItem.comicTitle);
        }
        cursor.close();
        return comicItem;
    }
    /**
     * Looks up the title of the chapter at index lastChapterPosition in descending chapter_number
     * order. Example: chapters numbered 1 to 5 with position 0 give chapter 5's title.
     * moveToPosition fails for a negative or too large index, and latestChapter is then left
     * unchanged.
     */
    public ComicItem getComicChapterInfo(ComicItem comicItem) {
        String selectQuery = "SELECT " + CHAPTER_LINK_TITLE + " FROM ChapterLinks WHERE "+ CHAPTER_COMIC_ID + " = " + comicItem.id + " ORDER BY " + CHAPTER_NUMBER + " DESC";
        Cursor cursor = this.getReadableDatabase().rawQuery(selectQuery, null);
        final int chapPos = comicItem.lastChapterPosition;
        Log.i(TAG, "GetComicChapterInfo, pos:" + chapPos);
        if (cursor.getCount() > 0 && cursor.moveToPosition(chapPos)) {
            comicItem.latestChapter = cursor.getString(0);
            Log.i(TAG, "GetComicChapterInfo, :" + comicItem.latestChapter);
        } else {
            Log.i(TAG, "GetComicChapterInfo not found in db. Count:" + cursor.getCount());
        }
        cursor.close();
        return comicItem;
    }
    /**
     * Refreshes a story's detail columns and appends its chapters, all in one transaction. A null
     * bookInfo commits an empty transaction. The cover is written only when it is non-empty, so a
     * blank value does not erase a stored cover.
     */
    public void updateDetailStory(ComicItem bookInfo, ArrayList<ChapterInfo> newChapters) {

        Log.i(TAG, "start updating detail story, newChapters " + (newChapters != null ? newChapters.size() : "Unknown") );
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        if (bookInfo != null) {
            ContentValues values = new ContentValues();
            values.put(COMIC_COMPLETE_STATUS, bookInfo.status);
            values.put(COMIC_AUTHOR, bookInfo.authors);
            values.put(COMIC_TOTAL_CHAP, bookInfo.totalChap);
            if (!TextUtils.isEmpty(bookInfo.cover)) {
                values.put(COMIC_COVER, bookInfo.cover);
            }
            values.put(COMIC_LAST_UPDATE, bookInfo.updateTime);
            values.put(COMIC_LATEST_CHAPTER, bookInfo.latestChapter);
            values.put(COMIC_DESCRIPTION, bookInfo.description);
            values.put(COMIC_RANK, bookInfo.rank);
            String where = COMIC_ID + "=?";
            String[] whereArgs = new String[]{String.valueOf(bookInfo.id)};
            db.update(TABLE_COMIC, values, where, whereArgs);
            if (newChapters != null && newChapters.size() > 0) {
                for (int i = 0; i < newChapters.size();i++) {
                    ContentValues values1 = new ContentValues();
                    values1.put(CHAPTER_COMIC_ID, bookInfo.id);
                    values1.put(CHAPTER_LINK_ID, newChapters.get(i).chapterId);
                    values1.put(CHAPTER_LINK_TITLE, newChapters.get(i).chapterName);
                    values1.put(CHAPTER_LINK_VALUE, newChapters.get(i).chapterLink);
                    values1.put(CHAPTER_NUMBER, newChapters.get(i).chapterNumber);
                    // chapter_link_id is the primary key, so a chapter already stored is refused
                    // and keeps its title and download status; only new chapters are added.
                    db.insert(TABLE_CHAPTER_LINKS, null, values1);
                }
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }
    /**
     * Opens the writable database into the shared db field and starts a transaction;
     * endTransaction must follow on the same helper to commit it.
     */
    public void beginTransaction() {
        db = this.getWritableDatabase();
        db.beginTransaction();
    }

    /**
     * Always commits, then closes the connection; the next getWritableDatabase or
     * getReadableDatabase call reopens it. If db is null or already closed, the method does
     * nothing, so a second call after the first is harmless.
     */
    public void endTransaction() {
        if (db != null && db.isOpen()) {
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Counts a source's stories and, as a side effect, caches the count in
     * MyApplication.totalComicsBySources. The count is 0 when the query returns no row.
     */
    public int getTotalStoryBySourceId(int sourceId) {
        int res = 0;
        String selectQuery = "SELECT COUNT(*) FROM Stories WHERE "+ COMIC_HOST_ID + " = " + sourceId;
        Cursor cursor = this.getReadableDatabase().rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            res = cursor.getInt(0);
        }

        cursor.close();
        Log.i(TAG, "total stories:" + res);
        MyApplication.totalComicsBySources.put(sourceId, res);

        return res;
    }
    /**
     * Loads a story's details, its chapters in ascending chapter_number order, and up to 30
     * related stories. Related stories are searched first by the full authors text, then by the
     * first author, then by the first category. If the story row is missing, chapters becomes an
     * empty list and the other fields stay as they were given.
     */
    public ComicItem getStory(ComicItem comicItem) {

        String selectQuery = "SELECT " + COMIC_LAST_UPDATE + " , " +  COMIC_DESCRIPTION  + " , " +  COMIC_COMPLETE_STATUS  + " , "
                +  COMIC_RANK  + " , " +  COMIC_TOTAL_CHAP  + " , " +  COMIC_AUTHOR  + " , "  +  COMIC_CATEGORY
                +  " , "  +  COMIC_LATEST_CHAPTER
                + " FROM " + TABLE_COMIC + " WHERE "
                + COMIC_ID + " = " + comicItem.id;
        String selectQueryChapters = "SELECT " + CHAPTER_LINK_ID + " , " + CHAPTER_LINK_TITLE + " , " + CHAPTER_LINK_VALUE +
                " , " + CHAPTER_NUMBER + " FROM " + TABLE_CHAPTER_LINKS + " WHERE "
                + CHAPTER_COMIC_ID + " = " + comicItem.id + " ORDER BY " + CHAPTER_NUMBER + " ASC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            int updateTime = cursor.getInt(0);
            String description = cursor.getString(1);
            String status = cursor.getString(2);
            int rank = cursor.getInt(3);
            int totalChap = cursor.getInt(4);
            String authors = cursor.getString(5);
            String categories = cursor.getString(6);
            String lastestChap = cursor.getString(7);
            ArrayList<ComicItem> relatedItems = new ArrayList<>();
            comicItem.updateTime = updateTime;
            comicItem.description = description;
            comicItem.status = status;
            comicItem.rank = rank;
            comicItem.totalChap = totalChap;
            comicItem.authors = authors;
            comicItem.categories = categories;
            comicItem.latestChapter = lastestChap;
            // find related comics by author first, then by category
            String authorQuery = authors;
            cursor.close();
            cursor = db.rawQuery(selectQueryChapters, null);
            if (cursor.moveToFirst()) {
                ArrayList<ChapterInfo> chapterInfos = new ArrayList<>();
                do {
                    ChapterInfo chapterInfo = new ChapterInfo();
                    int chapterId = cursor.getInt(0);
                    String chapterTitle = cursor.getString(1);
                    String chapterLink = cursor.getString(2);
                    int chapterNumber = cursor.getInt(3);
                    chapterInfo.chapterId = chapterId;
                    chapterInfo.chapterName = chapterTitle;
                    chapterInfo.chapterLink = chapterLink;
                    chapterInfo.chapterNumber = chapterNumber;
                    chapterInfos.add(chapterInfo);
                } while (cursor.moveToNext());
                comicItem.chapters = chapterInfos;
            }
            // The first search matches the whole authors string as a substring, so 'A, B' only
            // finds stories whose author text contains 'A, B'.
            String queryRelated = "SELECT " + COMIC_ID + " , " + COMIC_AUTHOR + " , " + COMIC_NAME + " , " + COMIC_COVER + " , " + COMIC_TOTAL_CHAP + " FROM " + TABLE_COMIC + " WHERE " + COMIC_AUTHOR + " like ?" +
                    " AND " + COMIC_ID + " != " + comicItem.id +
                    " LIMIT 30";
            Log.d(TAG, "Query relatedComics:" + queryRelated
            );
            cursor.close();
            cursor = db.rawQuery(queryRelated, new String[]{"%" + authorQuery + "%"});
            if( cursor.moveToFirst()) {
                relatedItems = parseRelatedComics(cursor);
                // The category top-up keeps the total at 30: 12 author matches leave LIMIT 18 for
                // the category query. The category used is the text before the first comma,
                // trimmed.
                if (relatedItems.size() < 30 ) {
                    Log.i(TAG, "Get more for for related using category");
                    String categoryQuery = categories;
                    if (categories.contains(",")) {
                        categoryQuery = categories.substring(0, categories.indexOf(",")).trim();
                    }
                    queryRelated = "SELECT " + COMIC_ID + " , " + COMIC_AUTHOR + " , " + COMIC_NAME + " , " + COMIC_COVER + " , " + COMIC_TOTAL_CHAP + " FROM " + TABLE_COMIC + " WHERE " + COMIC_CATEGORY + " like ?" +
                            " AND " + COMIC_ID + " != " + comicItem.id +
                            " LIMIT " + (30 - relatedItems.size());
                    Log.d(TAG, "Query relatedComics:" + queryRelated
                    );
                    cursor.close();
                    cursor = db.rawQuery(queryRelated, new String[]{"%" + categoryQuery + "%"});
                    if( cursor.moveToFirst()) {
                        relatedItems.addAll(parseRelatedComics(cursor));
                    }
                }
            } else {
                // When the combined text finds nothing, a comma means several authors, so the
                // first author alone is tried; for example, 'A, B' retries with 'A'. If that also
                // finds nothing, the first category is searched instead.
                if (authors.contains(",")) {
                    authorQuery = authors.substring(0, authors.indexOf(",")).trim();
                    queryRelated = "SELECT " + COMIC_ID + " , " + COMIC_AUTHOR + " , " + COMIC_NAME + " , " + COMIC_COVER  + " , " + COMIC_TOTAL_CHAP + " FROM " + TABLE_COMIC + " WHERE " + COMIC_AUTHOR + " like ?" +
                            " AND " + COMIC_ID + " != " + comicItem.id +
                            " LIMIT 30";
                    Log.d(TAG, "Query relatedComics:" + queryRelated
                    );
                    cursor.close();
                    cursor = db.rawQuery(queryRelated, new String[]{"%" + authorQuery + "%"});
                    if (cursor.moveToFirst()) {
                        relatedItems = parseRelatedComics(cursor);
                    } else {
                        // search by category
                        String categoryQuery = categories;
                        if (categories.contains(",")) {
                            categoryQuery = categories.substring(0, categories.indexOf(",")).trim();
                        }
                        queryRelated = "SELECT " + COMIC_ID + " , " + COMIC_AUTHOR + " , " + COMIC_NAME + " , " + COMIC_COVER + " , " + COMIC_TOTAL_CHAP + " FROM " + TABLE_COMIC + " WHERE " + COMIC_CATEGORY + " like ?" +
                                " AND " + COMIC_ID + " != " + comicItem.id +
                                " LIMIT 30";
                        Log.d(TAG, "Query relatedComics:" + queryRelated
                        );
                        cursor.close();
                        cursor = db.rawQuery(queryRelated, new String[]{"%" + categoryQuery + "%"});
                        if (cursor.moveToFirst()) {
                            relatedItems = parseRelatedComics(cursor);
                        }
                    }
                } else {
                    // A single author with no match goes straight to the category search.
                    Log.i(TAG, "Single author! -> " + authors);
                    // search by category
                    String categoryQuery = categories;
                    if (categories.contains(",")) {
                        categoryQuery = categories.substring(0, categories.indexOf(",")).trim();
                    }
                    queryRelated = "SELECT " + COMIC_ID + " , " + COMIC_AUTHOR + " , " + COMIC_NAME + " , " + COMIC_COVER + " , " + COMIC_TOTAL_CHAP + " FROM " + TABLE_COMIC + " WHERE " + COMIC_CATEGORY + " like ?" +
                            " AND " + COMIC_ID + " != " + comicItem.id +
                            " LIMIT 30";
                    Log.d(TAG, "Query relatedComics:" + queryRelated
                    );
                    cursor.close();
                    cursor = db.rawQuery(queryRelated, new String[]{"%" + categoryQuery + "%"});
                    if (cursor.moveToFirst()) {
                        relatedItems = parseRelatedComics(cursor);
                    }
                }
            }
            // relatedItems stays the empty list created above when every search came back empty.
            comicItem.relatedComics = relatedItems;
        } else {
            comicItem.chapters = new ArrayList<>();
        }
        cursor.close();
        Log.i(TAG, "get details story :" + comicItem.id +",updatetime:" + comicItem.updateTime+ ",lastupdate:" + comicItem.dateUpload + ",chapters:" + comicItem.chapters.size()
        + ", related comics:" + comicItem.relatedComics.size());
        return comicItem;
    }
    /**
     * Reads rows from the cursor's current position to the end. The caller must already have
     * called moveToFirst with success, because the first row is read before any move. The cursor
     * is left open for the caller to close.
     */
    private ArrayList<ComicItem> parseRelatedComics(Cursor cursor) {
        ArrayList<ComicItem> items = new ArrayList<>();
        do {
            ComicItem item = new ComicItem();
            int comicId = cursor.getInt(0);
            String authors = cursor.getString(1);
            String title = cursor.getString(2);
            String linkCover = cursor.getString(3);
            int totalChap = cursor.getInt(4);
            item.id = comicId;
            item.comicTitle = title;
            item.authors = authors;
            item.cover = linkCover;
            item.totalChap = totalChap;
            items.add(item);
        } while (cursor.moveToNext());
        return items;
    }
    /**
     * Lists a source's stories with an optional extra filter. listFilter is appended verbatim
     * straight after source_id = N, so it must start with its own connector, such as ' AND ...'.
     * An empty or null filter adds nothing.
     */
    public ArrayList<ComicItem> getFilterComics(String listFilter, int sourceId) {
        ArrayList<ComicItem> urls = new ArrayList<>();
        String whereClause = COMIC_HOST_ID + " = " + sourceId;

        String selectQuery = "SELECT " + COMIC_ID + " , " + COMIC_NAME + " , " + COMIC_COVER + " , " + COMIC_AUTHOR + " , " + COMIC_LAST_UPDATE + " FROM " + TABLE_COMIC + " WHERE "
                + whereClause + (TextUtils.isEmpty(listFilter) ? "" : listFilter );
        Log.i(TAG, "Filter:" + selectQuery);
        Cursor cursor = this.getReadableDatabase().rawQuery(selectQuery, null);
        // getAllStories only logs every story's category; the returned list does not depend on it.
        getAllStories();
        if (cursor.moveToFirst()) {
            do {
                ComicItem comicItem = new ComicItem();
                int comicId = cursor.getInt(0);
                String comicName = cursor.getString(1);
                String comicCover = cursor.getString(2);
                String comicAuthor = cursor.getString(3);
                String lastUpdate = cursor.getString(4);
                comicItem.id = comicId;
                comicItem.comicTitle = comicName;
                comicItem.authors = comicAuthor;
                comicItem.cover = comicCover;
                // updated_time is TEXT. A value that does not parse as a long leaves updateTime
                // unchanged and only prints the stack trace.
                if(!TextUtils.isEmpty(lastUpdate)) {
                    try {
                        comicItem.updateTime = Long.parseLong(lastUpdate);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                urls.add(comicItem);
            } while (cursor.moveToNext());
        }
        int totalComics = cursor.getCount();
        cursor.close();
        Log.i(TAG, "total url for requesting:" + urls.size());
        return urls;
    }
    /**
     * Reads the category column of every story across all sources and logs each value; it returns
     * nothing and changes no state.
     */
    public void getAllStories() {
        ArrayList<ComicItem> urls = new ArrayList<>();
        String selectQuery = "SELECT " + COMIC_CATEGORY + " FROM " + TABLE_COMIC
        ;
        Log.i(TAG, "Filter:" + selectQuery);
        Cursor cursor = this.getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                Log.i(TAG, "comicItem = " + cursor.getString(0));

            } while (cursor.moveToNext());
        }
        int totalComics = cursor.getCount();
        cursor.close();
        Log.i(TAG, "total url for requesting:" + urls.size());
    }
    /**
     * Returns up to 30 stories of a source whose category text contains categoryName, highest rank
     * first. The adult-content patterns from getCategories are applied here to the category
     * column. Substring matching means 'Action' also matches a row listing 'Action Adventure'.
     */
    public ArrayList<ComicItem> getTopByCategoryName(String categoryName, int sourceId) {
        ArrayList<ComicItem> urls = new ArrayList<>();
        String whereClause = COMIC_HOST_ID + " = " + sourceId;
        boolean enable18PlusContent = MyApplication.getInstance().getSharedPreferences().getBoolean("content18plus", false);
        boolean enable18PlusContentFromServer = MyApplication.getInstance().getSharedPreferences().getBoolean("content18plusmanual", false);
        if (enable18PlusContentFromServer && !MyApplication.getInstance().getSharedPreferences().contains("content18plus")) {
            enable18PlusContent = true;
        }
        Log.i(TAG, "18Plus after all:" + enable18PlusContent);
        if (!enable18PlusContent) {
            whereClause += "  and category not like '%16+%'  and category not like '%18+%'  and category not like '%adult%'  and category not like '%ecchi%'  and category not like '%gender%bender%'  and category not like '%harem%'  and category not like '%josei%'  and category not like '%mature%'  and category not like '%ntr%'  and category not like '%seinen%'  and category not like '%shoujo%ai%'  and category not like '%shounen%ai%'  and category not like '%shoujoai%'  and category not like '%shounenai%'  and category not like '%smut%'  and category not like '%soft%yaoi%'  and category not like '%soft%yuri%'  and category not like '%psychological%'  and category not like '%yaoi%'  and category not like '%yuri%'";
        }
        String selectQuery = "SELECT " + COMIC_ID + " , " + COMIC_NAME + " , " + COMIC_COVER + " , " + COMIC_AUTHOR + " , " + COMIC_LAST_UPDATE + ", " + COMIC_TOTAL_CHAP + " FROM " + TABLE_COMIC + " WHERE "
                + whereClause + " AND " + COMIC_CATEGORY + " like ? ORDER BY " + COMIC_RANK + " DESC LIMIT 30";
        Log.i(TAG, "Filter:" + selectQuery);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{"%" + categoryName + "%"});
        if (cursor.moveToFirst()) {
            do {
                ComicItem comicItem = new ComicItem();
                int comicId = cursor.getInt(0);
                String comicName = cursor.getString(1);
                String comicCover = cursor.getString(2);
                String comicAuthor = cursor.getString(3);
                String lastUpdate = cursor.getString(4);
                int totalChap = cursor.getInt(5);
                comicItem.id = comicId;
                comicItem.comicTitle = comicName;
                comicItem.authors = comicAuthor;
                comicItem.cover = comicCover;
                comicItem.totalChap = totalChap;
                if(!TextUtils.isEmpty(lastUpdate)) {
                    try {
                        comicItem.updateTime = Long.parseLong(lastUpdate);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                urls.add(comicItem);
            } while (cursor.moveToNext());
        }
        int totalComics = cursor.getCount();
        cursor.close();
        Log.i(TAG, "total url for requesting:" + urls.size());
        return urls;
    }

    /**
     * Get comics
     * @param comicOrder NAME, RANK or TIME_UPDATE
     * @param hostId host id
     * @return List
     */
    public ArrayList<ComicItem> getComics(COMIC_ORDER comicOrder, int hostId, int start, int limit) {
        // NAME is the default, so any value other than RANK or TIME_UPDATE orders by title.
        ArrayList<ComicItem> urls = new ArrayList<>();
        String orderSelection = COMIC_NAME;
        if (comicOrder == COMIC_ORDER.RANK) {
            Log.i(TAG, "Order get all comics by Rank!");
            orderSelection = COMIC_RANK;
        } else if (comicOrder == COMIC_ORDER.TIME_UPDATE) {
            Log.i(TAG, "Order get all comics by Time update");
            orderSelection = COMIC_LAST_UPDATE;
        }
        String whereClause = COMIC_HOST_ID + " = " + hostId;
        boolean enable18PlusContent = MyApplication.getInstance().getSharedPreferences().getBoolean("content18plus", false);
        boolean enable18PlusContentFromServer = MyApplication.getInstance().getSharedPreferences().getBoolean("content18plusmanual", false);
        if (enable18PlusContentFromServer && !MyApplication.getInstance().getSharedPreferences().contains("content18plus")) {
            enable18PlusContent = true;
        }
        Log.i(TAG, "18Plus after all:" + enable18PlusContent);
        if (!enable18PlusContent) {
            whereClause += "  and category not like '%16+%'  and category not like '%18+%'  and category not like '%adult%'  and category not like '%ecchi%'  and category not like '%gender%bender%'  and category not like '%harem%'  and category not like '%josei%'  and category not like '%mature%'  and category not like '%ntr%'  and category not like '%seinen%'  and category not like '%shoujo%ai%'  and category not like '%shounen%ai%'  and category not like '%shoujoai%'  and category not like '%shounenai%'  and category not like '%smut%'  and category not like '%soft%yaoi%'  and category not like '%soft%yuri%'  and category not like '%psychological%'  and category not like '%yaoi%'  and category not like '%yuri%'";
        }
        // The order is ascending in every case, so RANK puts the lowest rank value first.
        // updated_time is TEXT, so TIME_UPDATE compares strings rather than numbers.
        String selectQuery = "SELECT " + COMIC_ID + " , " + COMIC_NAME + " , " + COMIC_COVER + " , " + COMIC_AUTHOR + " , " + COMIC_LAST_UPDATE + " , " + COMIC_TOTAL_CHAP + " , " + COMIC_RANK + " , " + COMIC_CATEGORY + " FROM " + TABLE_COMIC + " WHERE "
                + whereClause + " order by " + orderSelection + " ASC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                ComicItem comicItem = new ComicItem();
                int comicId = cursor.getInt(0);
                String comicName = cursor.getString(1);
                String comicCover = cursor.getString(2);
                String comicAuthor = cursor.getString(3);
                String lastUpdate = cursor.getString(4);
                int totalChap = cursor.getInt(5);
                comicItem.id = comicId;
                comicItem.comicTitle = comicName;
                comicItem.authors = comicAuthor;
                comicItem.cover = comicCover;
                comicItem.totalChap = totalChap;
                comicItem.rank = cursor.getInt(6);
                if(!TextUtils.isEmpty(lastUpdate)) {
                    try {
                        comicItem.updateTime = Long.parseLong(lastUpdate);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                urls.add(comicItem);
            } while (cursor.moveToNext());
        }
        int totalComics = cursor.getCount();
        cursor.close();
        Log.i(TAG, "total url for requesting:" + urls.size());
        return urls;
    }
    /**
     * Searches one source by author or English title, one page at a time, with the adult-content
     * filter applied as in getComics.
     */
    public ArrayList<ComicItem> searchComics(String keyword, int sourceId, int start, int limit) {
        Log.i(TAG, "Start:" + start + ", limit:" + limit);
        ArrayList<ComicItem> urls = new ArrayList<>();
        // The keyword is lowercased with a fixed locale, stripped of apostrophes and passed
        // through Utils.normalize, then wrapped in % for substring matching.
        String normalizedKeyword = Utils.normalize(keyword.toLowerCase(Locale.US).replace("'", ""));
        String whereClause = COMIC_HOST_ID  + " = " + sourceId + " AND ( " +
                COMIC_AUTHOR + " like ? "  +
            " OR " + COMIC_NAME_EN + " like ? )"
        ;
        String keywordPattern = "%" + normalizedKeyword + "%";
        boolean enable18PlusContent = MyApplication.getInstance().getSharedPreferences().getBoolean("content18plus", false);
        boolean enable18PlusContentFromServer = MyApplication.getInstance().getSharedPreferences().getBoolean("content18plusmanual", false);
        if (enable18PlusContentFromServer && !MyApplication.getInstance().getSharedPreferences().contains("content18plus")) {
            enable18PlusContent = true;
        }
        Log.i(TAG, "18Plus after all:" + enable18PlusContent);
        if (!enable18PlusContent) {
            whereClause += "  and category not like '%16+%'  and category not like '%18+%'  and category not like '%adult%'  and category not like '%ecchi%'  and category not like '%gender%bender%'  and category not like '%harem%'  and category not like '%josei%'  and category not like '%mature%'  and category not like '%ntr%'  and category not like '%seinen%'  and category not like '%shoujo%ai%'  and category not like '%shounen%ai%'  and category not like '%shoujoai%'  and category not like '%shounenai%'  and category not like '%smut%'  and category not like '%soft%yaoi%'  and category not like '%soft%yuri%'  and category not like '%psychological%'  and category not like '%yaoi%'  and category not like '%yuri%'";
        }
        Log.e(TAG, "whereclause = " + whereClause);
        // Paging works by exclusion. The subquery picks the first start matching ids, and the
        // outer query drops them and returns up to limit of the rest; for example, start 20 and
        // limit 20 skip 20 matches and return the next 20. The where clause appears twice, hence
        // four arguments: two placeholders in each copy.
        String selectQuery = "SELECT " + COMIC_ID + " , " + COMIC_NAME + " , " + COMIC_COVER + " , " + COMIC_AUTHOR + " , " + COMIC_LAST_UPDATE + ", " + COMIC_NAME_EN + ", "
                + COMIC_CATEGORY +
                " FROM " + TABLE_COMIC + " WHERE "
                + whereClause + " AND " + COMIC_ID + " NOT IN ( SELECT " + COMIC_ID + " FROM " + TABLE_COMIC + " WHERE " + whereClause + " LIMIT " + start + ") LIMIT " + limit;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{keywordPattern, keywordPattern, keywordPattern, keywordPattern});
        if (cursor.moveToFirst()) {
            do {
                ComicItem comicItem = new ComicItem();
                int comicId = cursor.getInt(0);
                String comicName = cursor.getString(1);
                String comicCover = cursor.getString(2);
                String comicAuthor = cursor.getString(3);
                String lastUpdate = cursor.getString(4);
                String comicNameEn = cursor.getString(5);
                Log.e(TAG, "category = " + cursor.getString(6));
                comicItem.id = comicId;
                comicItem.comicTitle = comicName;
                comicItem.authors = comicAuthor;
                comicItem.cover = comicCover;
                comicItem.comicTitleEn = comicNameEn;
                if(!TextUtils.isEmpty(lastUpdate)) {
                    try {
                        comicItem.updateTime = Long.parseLong(lastUpdate);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                urls.add(comicItem);
            } while (cursor.moveToNext());
        }
        int totalComics = cursor.getCount();
        cursor.close();
        Log.i(TAG, "total url for requesting:" + urls.size());
        return urls;

    }
    /**
     * Deletes the favourite that matches both the source and the story; nothing changes when no
     * row matches.
     */
    public void removeFavorite(int sourceId, int storyId) {
        String auery ="DELETE FROM Favorite WHERE " + FAVORITE_SOURCE_ID + " = " + sourceId + " AND " +  FAVORITE_STORY_ID + " = " + storyId;
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(auery);
    }
    /**
     * A negative sourceId, such as -1, clears the favourites of every source; 0 or more clears
     * only that source.
     */
    public void clearFavorite(int sourceId) {
        String auery ="DELETE FROM Favorite" + (sourceId > -1 ? " WHERE " + FAVORITE_SOURCE_ID + " = " + sourceId : "");
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(auery);
    }
    /**
     * Deletes the database file through Context; this helper and sInstance are left as they are.
     */
    public void deleteDatabase(Context context) {
        boolean status = context.deleteDatabase(DATABASE_NAME);
        Log.i(TAG, "Clear database status:" + status);
    }
    /**
     * Returns an empty string when no story has this id.
     */
    public String getStoryTitle(int storyid) {
        String title = "";
        final String queryRelated = "SELECT " + COMIC_NAME + " FROM Stories WHERE " + COMIC_ID + " = " + storyid;
        Log.d(TAG, "Query relatedComics:" + queryRelated
        );

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(queryRelated, null);
        if (cursor.moveToFirst()) {
            title = cursor.getString(0);
        }
        Log.d(TAG, "Query relatedComicsTitle:" + title
        );
        cursor.close();
        return title;
    }

    /**
     * Selects the ORDER BY column in getComics: title, rank or updated_time.
     */
    public enum COMIC_ORDER {
        NAME,
        RANK,
        TIME_UPDATE
    }

    /**
     * The query has no WHERE clause, so favourites of every source are returned, each carrying its
     * own source id, with the newest time first. time is TEXT, so the ordering compares strings.
     */
    public ArrayList<ComicItem> getFavorite(int sourceId) {
        ArrayList<ComicItem> result = new ArrayList<>();
        String selectQuery = "SELECT " + FAVORITE_STORY_ID + " , " + FAVORITE_STORY_NAME + " , " + FAVORITE_STORY_IMAGE + " , " + FAVORITE_TIME + " , " + FAVORITE_SOURCE_ID + " FROM " + TABLE_FAVORITE + " "
                + " ORDER BY " + FAVORITE_TIME + " DESC";
        Cursor cursor = this.getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                ComicItem comicItem = new ComicItem();
                int comicId = cursor.getInt(0);
                String comicName = cursor.getString(1);
                String comicCover = cursor.getString(2);
                String lastUpdate = cursor.getString(3);
                comicItem.id = comicId;
                comicItem.comicTitle = comicName;
                comicItem.sourceId = cursor.getInt(4);
                comicItem.isFavorite = true;
                comicItem.cover = comicCover;
                if(!TextUtils.isEmpty(lastUpdate)) {
                    try {
                        comicItem.updateTime = Long.parseLong(lastUpdate);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                result.add(comicItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        Log.i(TAG, "total favorites:" + result.size());

        return result;
    }
    /**
     * Collects story URLs for fetching. Rows with an empty title or url, or with the one excluded
     * address, are skipped.
     */
    public ArrayList<String> getComicUrlForGetting() {
        ArrayList<String> urls = new ArrayList<>();
        String selectQuery = "SELECT " + COMIC_NAME + "," + COMIC_URL + " FROM " + TABLE_COMIC;
        Cursor cursor = this.getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                String comicName = cursor.getString(0);
                String comicUrl = cursor.getString(1);
                // The excluded address is compared ignoring case, and a null url counts as empty.
                if (!TextUtils.isEmpty(comicName) && !TextUtils.isEmpty(comicUrl) && !comicUrl.equalsIgnoreCase("http://truyentranhtuan.com/")) {
                    urls.add(comicUrl);
                } else {
                    Log.e(TAG, "Skip url:" + comicUrl);
                }
            } while (cursor.moveToNext());
        }
        int totalComics = cursor.getCount();
        cursor.close();
        Log.i(TAG, "total url for requesting:" + urls.size());
        return urls;
    }
}
