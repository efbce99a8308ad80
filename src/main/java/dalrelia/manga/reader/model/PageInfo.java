/*
 * Plain holder for a single url string, null until set.
 */
package dalrelia.manga.reader.model;

public class PageInfo {
    public String url;
}
