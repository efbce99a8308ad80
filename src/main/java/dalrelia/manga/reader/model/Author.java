/*
 * Serializable id and name pair; toString prints them as "id:<id>, name:<name>".
 */
package dalrelia.manga.reader.model;

import java.io.Serializable;

public class Author implements Serializable  {
    public int id;
    public String name;

    @Override
    public String toString() {
        return "id:" + id + ", name:" + name;
    }
}
