/*
 * Serializable comic record that can also fill a list slot with one of three kinds of ad. Each ad
 * constructor sets only its own ad field and leaves the comic fields at their defaults. The copy
 * constructor copies the comic data and reading position but not the ad fields or adIndex.
 */
package dalrelia.manga.reader.model;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdRequest;

import java.io.Serializable;
import java.util.ArrayList;

public class ComicItem implements Serializable {

    public int id;
    public String comicTitle;
    public String comicTitleEn;
    public String url;
    public String latestChapter;
    public int totalChap;

    /**
     * totalChapUpdate and updateTime start at 0, cover starts as an empty string rather than null,
     * and both lists start empty rather than null.
     */
    public int totalChapUpdate = 0;
    public String status;
    public String authors;
    public String categories;
    public String urlLatestChapter;
    public String dateUpload;
    public long updateTime = 0;
    public String cover = "";
    public String description;
    public int rank;
    public long lastRead;
    public boolean isFavorite = false;
    public ArrayList<ChapterInfo> chapters = new ArrayList<>();
    public ArrayList<ComicItem> relatedComics = new ArrayList<>();

    public boolean syncedFavorite = false;
    public boolean syncedRecent = false;

    public int lastChapterPosition;
    public int lastPagePosition;

    public int sourceId = -1;

    public NativeAd nativeAd = null;
    public AdRequest adRequest = null;
    public com.mopub.nativeads.NativeAd mopubNativeAd = null;

    /**
     * The copy constructor does not copy this field, so a copy always has adIndex 0.
     */
    public int adIndex = 0;

    public ComicItem() {
    }

    public ComicItem(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public ComicItem(AdRequest adRequest) {
        this.adRequest = adRequest;
    }

    public ComicItem(com.mopub.nativeads.NativeAd mopubNativeAd) {
        this.mopubNativeAd = mopubNativeAd;
    }

    /**
     * comic and its chapters and relatedComics lists must be non-null. Each list is copied into a
     * new ArrayList that holds the same element objects. Adding to or removing from the copy's
     * list leaves the source list unchanged, but edits to the elements themselves are shared.
     * nativeAd, adRequest and mopubNativeAd stay null.
     */
    public ComicItem(ComicItem comic) {
        this.id = comic.id;
        this.comicTitle = comic.comicTitle;
        this.comicTitleEn = comic.comicTitleEn;
        this.url = comic.url;
        this.latestChapter = comic.latestChapter;
        this.totalChap = comic.totalChap;
        this.totalChapUpdate = comic.totalChapUpdate;
        this.status = comic.status;
        this.authors = comic.authors;
        this.categories = comic.categories;
        this.urlLatestChapter = comic.urlLatestChapter;
        this.dateUpload = comic.dateUpload;
        this.updateTime = comic.updateTime;
        this.cover = comic.cover;
        this.description = comic.description;
        this.rank = comic.rank;
        this.lastRead = comic.lastRead;
        this.isFavorite = comic.isFavorite;
        this.chapters = new ArrayList<>(comic.chapters);
        this.relatedComics = new ArrayList<>(comic.relatedComics);
        this.syncedFavorite = comic.syncedFavorite;
        this.syncedRecent = comic.syncedRecent;
        this.lastChapterPosition = comic.lastChapterPosition;
        this.lastPagePosition = comic.lastPagePosition;

        sourceId = comic.sourceId;
    }
}
