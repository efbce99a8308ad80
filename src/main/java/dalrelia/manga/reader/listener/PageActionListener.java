/*
 * Six callbacks for page controls; the boolean named next chooses between the next and previous
 * chapter or page.
 */
package dalrelia.manga.reader.listener;

public interface PageActionListener {

    void onToogleVisibilityControls();

    void onImageLoaded(String imgUrl);

    void onClickChangeChapter(boolean next);

    void onChagePage(boolean next);

    void onClickChangeDeviceOrientation(boolean isChange);

    void onClickChangeReadDirection();
}
