package dalrelia.manga.reader.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The home collections strip and the index of the group it is shown before (-1: none).
 */
public class CollectionGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Position of the group this strip is shown before; -1 means no position.
     */
    private int index;
    private ArrayList<Collection> collections = new ArrayList<>();

    public CollectionGroup(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public ArrayList<Collection> getCollections() {
        return collections;
    }

    /**
     * Keeps the caller's list as given. Later changes to that list show up here.
     */
    public void setCollections(ArrayList<Collection> collections) {
        this.collections = collections;
    }
}
