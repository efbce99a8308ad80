/*
 * Serializable country record whose sources list starts empty, ready for Source entries to be
 * added.
 */
package dalrelia.manga.reader.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Country implements Serializable {

    public String id;
    public String name;
    public String language;
    public ArrayList<Source> sources = new ArrayList<>();
}
