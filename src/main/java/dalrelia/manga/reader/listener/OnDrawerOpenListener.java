/*
 * Single no-argument callback, onDrawerOpen, that returns nothing.
 */
package dalrelia.manga.reader.listener;

public interface OnDrawerOpenListener {
    void onDrawerOpen();
}
