/*
 * Shifts each ViewPager page against its scroll offset by two thirds of MyApplication.widthScreen;
 * for example, position 1 moves the page left by widthScreen * 2 / 3.
 */
package dalrelia.manga.reader.widget;

import android.support.v4.view.ViewPager;
import android.view.View;

import dalrelia.manga.reader.MyApplication;

public class PageNormalTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {

        // move views to the center
        final float newPageWidth = MyApplication.widthScreen * 2 / 3;
        page.setTranslationX(-position * newPageWidth);
    }
}
