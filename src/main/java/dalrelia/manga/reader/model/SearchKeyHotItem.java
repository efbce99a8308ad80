/*
 * Plain pair of a text string and a newLine flag.
 */
package dalrelia.manga.reader.model;

public class SearchKeyHotItem {

    public String text;
    public boolean newLine;
}
