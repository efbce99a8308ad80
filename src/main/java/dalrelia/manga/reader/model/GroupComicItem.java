/*
 * Serializable group of comic items and banners. type defaults to HomeGroupsAdapter.TYPE_GROUP,
 * and both lists start null.
 */
package dalrelia.manga.reader.model;

import java.io.Serializable;
import java.util.ArrayList;

import dalrelia.manga.reader.adapter.HomeGroupsAdapter;

public class GroupComicItem implements Serializable {

    public int id;
    public String title;
    public ArrayList<ComicItem> comicItems;
    public int type = HomeGroupsAdapter.TYPE_GROUP;
    public int typeDisplay;
    public ArrayList<Banner> banners;
}
