package dalrelia.manga.reader.common;

public class Constants {

    /**
     * What the user did with a promoted app; its name is sent as the "action" of an ads event.
     */
    public enum EVENT_TYPE {
        /**
         * The names are sent as they are, so renaming a constant changes the value sent.
         */
        close, click, later
    }
}
