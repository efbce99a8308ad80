/*
 * Plain set of five string fields, each null until assigned.
 */
package dalrelia.manga.reader.model;

public class DumpNativeAdInfo {
    public String title;
    public String action;
    public String description;
    public String icon;
    public String imageUrl;
}
