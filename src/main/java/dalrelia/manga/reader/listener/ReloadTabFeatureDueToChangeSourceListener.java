/*
 * Single no-argument callback, onReloadContent, with the same shape as the update-tab listener.
 */
package dalrelia.manga.reader.listener;

public interface ReloadTabFeatureDueToChangeSourceListener {

    void onReloadContent();
}
