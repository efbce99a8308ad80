/*
 * Two callbacks, read now and remove, each receiving the ComicItem involved.
 */
package dalrelia.manga.reader.listener;

import dalrelia.manga.reader.model.ComicItem;

public interface RecentMoreListener {

    void onClickReadNow(ComicItem comicItem);

    void onClickRemove(ComicItem comicItem);
}
