/*
 * Single callback that receives the int category id to reload.
 */
package dalrelia.manga.reader.listener;

public interface ReloadNewCategoryListener {
    void onReloadNewCategory(int cateId);
}
