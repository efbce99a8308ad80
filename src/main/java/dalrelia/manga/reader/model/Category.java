/*
 * Serializable id, name and cover record; toString prints only the id and name.
 */
package dalrelia.manga.reader.model;

import java.io.Serializable;

public class Category implements Serializable {
    public int id;
    public String name;
    public String cover;

    @Override
    public String toString() {
        return "id:" + id + ", name:" + name;
    }
}
