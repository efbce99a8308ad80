/*
 * Plain status record for one image: error false, newWidth -1, and both flags false by default.
 */
package dalrelia.manga.reader.model;

public class LoadImageStatus {

    public String url;
    public int position;

    public boolean useSubsamplingImageView = false;
    public boolean error = false;
    public int newWidth = -1;
    public boolean isLandscape = false;
}
