/*
 * Single callback, onActiveFilterCategory, that takes no arguments and returns nothing.
 */
package dalrelia.manga.reader.listener;

public interface ActiveFilterListener {
    void onActiveFilterCategory();
}
