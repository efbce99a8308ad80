/*
 * Single no-argument callback, onReloadContent, with the same shape as the feature-tab listener.
 */
package dalrelia.manga.reader.listener;

public interface ReloadTabUpdateDueToChangeSourceListener {

    void onReloadContent();
}
