/*
 * Serializable reading position for one comic and source. willResume starts false, and chapters
 * starts as an empty list.
 */
package dalrelia.manga.reader.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ReadStatus implements Serializable {

    public boolean willResume = false;
    public int chapterPosition;
    public int pagePosition;
    public int sourceId;
    public int comicId;
    public ArrayList<ChapterInfo> chapters = new ArrayList<>();
}
