/*
 * Jackson reads the JSON object's "chapters" array into LatestChapter entries and skips every
 * other key.
 */
package dalrelia.manga.reader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * The latest-list data {"chapters": [LatestChapter, ...]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Latest {

    /**
     * Starts as an empty list, so getChapters returns a list even when the key is absent.
     */
    @JsonProperty("chapters")
    private ArrayList<LatestChapter> chapters = new ArrayList<>();

    public ArrayList<LatestChapter> getChapters() {
        return chapters;
    }
}
