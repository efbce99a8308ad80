/*
 * Single callback given one boolean, named down, for the scroll direction.
 */
package dalrelia.manga.reader.listener;

public interface HomeScrollListener {

    void onScrollToDirection(boolean down);
}
