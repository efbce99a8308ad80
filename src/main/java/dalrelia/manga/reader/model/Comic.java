package dalrelia.manga.reader.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

/**
 * One story of a source's catalogue ("data.list" of /api/sources/). categories arrives as
 * comma-separated category ids and is replaced by the category names before the row is stored;
 * titleEn is computed on the device, never read from JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Comic {

    @JsonProperty("id")
    @SerializedName("id")
    private int id;

    @JsonProperty("title")
    @SerializedName("title")
    private String title;

    @JsonIgnore
    private transient String titleEn;

    @JsonProperty("link_thumbnail")
    @SerializedName("link_thumbnail")
    private String linkThumbnail;

    @JsonProperty("authors")
    @SerializedName("authors")
    private String authors;

    /**
     * Holds comma-separated category ids as parsed. setCategories swaps them for the names before
     * storage.
     */
    @JsonProperty("categories")
    @SerializedName("categories")
    private String categories;

    /**
     * Primitive ints stay 0 when the key is missing from the JSON.
     */
    @JsonProperty("total_chap")
    @SerializedName("total_chap")
    private int totalChap;

    @JsonProperty("rank")
    @SerializedName("rank")
    private int rank;

    @JsonProperty("chap_latest")
    @SerializedName("chap_latest")
    private String chapLatest;

    @JsonProperty("status")
    @SerializedName("status")
    private String status;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @JsonIgnore
    public String getTitleEn() {
        return titleEn;
    }

    @JsonIgnore
    public void setTitleEn(String titleEn) {
        this.titleEn = titleEn;
    }

    public String getCategories() {
        return categories;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    /**
     * What is stored as the story's category text: the names once they have been mapped.
     */
    @JsonIgnore
    public String getCategoriesInString() {
        return categories;
    }

    /**
     * Binds the getter to the same JSON name as the field.
     */
    @JsonProperty("link_thumbnail")
    public String getLink_thumbnail() {
        return linkThumbnail;
    }

    /**
     * Ignored so Jackson adds no extra property for this getter when it writes.
     */
    @JsonIgnore
    public String getAuthorsInString() {
        return authors;
    }

    public int getTotalChap() {
        return totalChap;
    }

    public int getRank() {
        return rank;
    }

    public String getChapLatest() {
        return chapLatest;
    }

    public String getStatus() {
        return status;
    }
}
