/*
 * Serializable pair of comic lists, both null until assigned.
 */
package dalrelia.manga.reader.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Home implements Serializable {
    public ArrayList<ComicItem> listTopNews;
    public ArrayList<ComicItem> listTopRead;
}
