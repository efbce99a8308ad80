/*
 * Serializable list entry with a string id. status starts as an empty string, and the authors and
 * categories lists start empty rather than null.
 */
package dalrelia.manga.reader.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ComicListItem implements Serializable {

    public String id;
    public String title;
    public int totalChap;
    public String status = "";
    public ArrayList<Author> authors = new ArrayList<>();
    public ArrayList<Category> categories = new ArrayList<>();

}
