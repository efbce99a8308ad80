/*
 * Stores a store id given to the constructor and returns a request key that nothing here sets.
 */
package dalrelia.manga.reader.network;

public class RequestKeys {

    private int storeID = 2;
    private String requestKey = "";

    public RequestKeys(int storeID) {
        this.storeID = storeID;

    }

    public String getRequestKey() {
        return requestKey;
    }

}
