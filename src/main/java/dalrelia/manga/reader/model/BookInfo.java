/*
 * Serializable holder for one book's text fields, its chapter list and its related comic items.
 * Every field is public and stays null until it is set.
 */
package dalrelia.manga.reader.model;

import java.io.Serializable;
import java.util.ArrayList;

public class BookInfo implements Serializable {
    public String title;
    public String summary;
    public String category;
    public String cover;
    public String lastUpdate;
    public String composer;
    public String status;
    public String latestChapter;
    public String url;
    public String latestUpdate;

    public ArrayList<ChapterInfo> chapters;
    public ArrayList<ComicItem> relatedItems;
}
