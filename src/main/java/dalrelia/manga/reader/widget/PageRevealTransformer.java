/*
 * Shifts each page like the normal transformer but uses the page's own width. pageWidth * 2 / 3 is
 * integer division, so a 1000-pixel page shifts by 666, and a page with width 0 does not move.
 */
package dalrelia.manga.reader.widget;

import android.support.v4.view.ViewPager;
import android.view.View;

public class PageRevealTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {

        // move views to the center
        final int pageWidth = page.getWidth();
        final float newPageWidth = pageWidth * 2 / 3;
        page.setTranslationX(-position * newPageWidth);
    }
}
