/*
 * Serializable record of an int id and three string fields.
 */
package dalrelia.manga.reader.model;

import java.io.Serializable;

public class Source implements Serializable {

    public int id;
    public String title;
    public String linkStyle;
    public String domain;
}
