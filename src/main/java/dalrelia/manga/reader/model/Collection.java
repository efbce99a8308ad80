/*
 * Serializable entry that holds either collection data or a single ad object, depending on which
 * constructor built it. The five-argument constructor fills the collection fields and derives
 * isLocally from type. The NativeAd and AdRequest constructors each set only their own field and
 * leave the rest at Java defaults: 0, null and false. The getters and setters read and write every
 * field without checks.
 */
package dalrelia.manga.reader.model;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdRequest;

import java.io.Serializable;

public class Collection implements Serializable {

    private int collectionId;
    private String collectionTitle;
    private String collectionColor;
    private String type;
    /**
     * The main constructor sets this from type, and setLocally can also set it. setLocally does
     * not change type, so the two can disagree afterwards.
     */
    private boolean isLocally;
    private int genderId;

    private NativeAd nativeAd;
    private AdRequest adRequest;

    public int getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }

    public String getCollectionTitle() {
        return collectionTitle;
    }

    public void setCollectionTitle(String collectionTitle) {
        this.collectionTitle = collectionTitle;
    }

    public String getCollectionColor() {
        return collectionColor;
    }

    public void setCollectionColor(String collectionColor) {
        this.collectionColor = collectionColor;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isLocally() {
        return isLocally;
    }

    public void setLocally(boolean locally) {
        isLocally = locally;
    }

    public int getGenderId() {
        return genderId;
    }

    public void setGenderId(int genderId) {
        this.genderId = genderId;
    }

    /**
     * type must not be null, because equalsIgnoreCase is called on it. A type of "api" in any
     * letter case gives isLocally false; any other value, such as "local", gives true.
     */
    public Collection(int collectionId, String collectionTitle, String collectionColor, String type, int genderId) {
        this.collectionId = collectionId;
        this.collectionTitle = collectionTitle;
        this.collectionColor = collectionColor;
        this.type = type;
        if (type.equalsIgnoreCase("api"))
            isLocally = false;
        else isLocally = true;
        this.genderId = genderId;
    }

    public Collection(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public Collection(AdRequest adRequest) {
        this.adRequest = adRequest;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public AdRequest getAdRequest() {
        return adRequest;
    }

    public void setAdRequest(AdRequest adRequest) {
        this.adRequest = adRequest;
    }
}
