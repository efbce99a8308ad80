/*
 * Plain pair linking an int id to a Source object.
 */
package dalrelia.manga.reader.model;

public class CombinedTag {
    public int id;
    public Source source;
}
