package dalrelia.manga.reader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of the latest list: the chapter text and its thumbnail URL.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LatestChapter {

    /**
     * Both fields stay null when their key is absent.
     */
    @JsonProperty("chapter")
    private String chapter;

    @JsonProperty("thumb")
    private String thumb;

    public String getChapter() {
        return chapter;
    }

    public String getThumb() {
        return thumb;
    }
}
