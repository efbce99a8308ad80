/*
 * Single callback that receives the int source id to reload.
 */
package dalrelia.manga.reader.listener;

public interface ReloadNewComicSourceListener {
    void onReloadNewSource(int sourceId);
}
