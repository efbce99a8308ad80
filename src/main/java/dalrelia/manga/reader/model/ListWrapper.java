package dalrelia.manga.reader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The catalogue object {"list": [Comic, ...]}; other keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListWrapper {

    /**
     * Null, not empty, when the reply has no "list" key. Callers must check for null.
     */
    @JsonProperty("list")
    private List<Comic> list;

    public List<Comic> getList() {
        return list;
    }
}
