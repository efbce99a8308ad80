// Stand-in for InfiniteCycleViewPager's HorizontalInfiniteCycleViewPager: a ViewPager with a set scroll duration and scaled side pages.
package com.gigamole.infinitecycleviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * Pages stop at both ends here, unlike InfiniteCycleViewPager, which wraps from the last page back
 * to the first.
 */
public class HorizontalInfiniteCycleViewPager extends ViewPager {

    private static final float MIN_PAGE_SCALE = 0.55f;

    private float maxPageScale = 0.8f;
    private boolean mediumScaled = true;

    public HorizontalInfiniteCycleViewPager(Context context) {
        this(context, null);
    }

    public HorizontalInfiniteCycleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // The centre page has maxPageScale; pages beside it shrink towards MIN_PAGE_SCALE,
                // or straight to it when medium scaling is off.
                float d = Math.min(1f, Math.abs(position));
                float scale = mediumScaled
                        ? maxPageScale - (maxPageScale - MIN_PAGE_SCALE) * d
                        : (d == 0f ? maxPageScale : MIN_PAGE_SCALE);
                page.setScaleX(scale);
                page.setScaleY(scale);
            }
        });
    }

    /** Sets how long, in ms, a page change scrolls (ViewPager keeps its Scroller private). */
    public void setScrollDuration(final int duration) {
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new Scroller(getContext(), new DecelerateInterpolator()) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int ignored) {
                    super.startScroll(startX, startY, dx, dy, duration);
                }
            });
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setMediumScaled(boolean mediumScaled) {
        this.mediumScaled = mediumScaled;
        requestLayout();
    }

    public void setMaxPageScale(float maxPageScale) {
        this.maxPageScale = maxPageScale;
        requestLayout();
    }
}
