/*
 * Holds one home banner whose id, story id, image, link and type are fixed by the constructor,
 * while the title is set afterwards. It is Serializable, so instances can be written and read back
 * with Java serialization.
 */
package dalrelia.manga.reader.model;

import java.io.Serializable;

/**
 * A home banner: its image, and either a story to open ("open_detail") or a link out.
 */
public class Banner implements Serializable {

    /**
     * A fixed value keeps copies written earlier readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private int storyId;
    private String image;
    private String linkOut;
    private String type;
    /**
     * Left out of the constructor, so it stays null until setTitle is called.
     */
    private String title;

    public Banner(String id, int storyId, String image, String linkOut, String type) {
        this.id = id;
        this.storyId = storyId;
        this.image = image;
        this.linkOut = linkOut;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public int getStoryId() {
        return storyId;
    }

    public String getLinkOut() {
        return linkOut;
    }

    public String getType() {
        return type;
    }
}
