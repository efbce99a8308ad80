/*
 * Stores a received push's title, body, action, link and story id, all fixed in one constructor
 * call. It is Serializable, so it can be put into an Intent extra as one value.
 */
package dalrelia.manga.reader.model;

import java.io.Serializable;

/**
 * A received push, handed to ObserverManager in the "notification" extra.
 */
public class PushMessage implements Serializable {

    /**
     * A fixed value lets a serialized copy be read back while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String title;
    private String body;
    private String action;
    private String link;
    private int storyId;

    public PushMessage(String title, String body, String action, String link, int storyId) {
        this.title = title;
        this.body = body;
        this.action = action;
        this.link = link;
        this.storyId = storyId;
    }

    public String getAction() {
        return action;
    }

    public String getLink() {
        return link;
    }

    public int getStoryId() {
        return storyId;
    }
}
