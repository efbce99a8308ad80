/*
 * Paired no-argument callbacks, onActive and onInActive, for an implementer to react to.
 */
package dalrelia.manga.reader.listener;

public interface AllComicsTabActiveListener {

    void onActive();
    void onInActive();
}
