// Stand-in for the forked SubsamplingScaleImageView: an ImageView whose taps near the left/right edge go to OnNextPrevClick.
package com.davemorrissey.labs.subscaleview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class SubsamplingScaleImageView extends ImageView {

    /** Page-turn hooks for taps near the edges: left edge is the previous page, right edge the next. */
    public interface OnNextPrevClick {
        void nextClick();

        void prevClick();
    }

    /** Share of the width, on each side, where a tap turns the page instead of clicking. */
    private static final float EDGE_ZONE = 0.25f;

    private OnNextPrevClick onNextPrevClick;
    private final GestureDetector tapDetector;

    public SubsamplingScaleImageView(Context context) {
        this(context, null);
    }

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        setAdjustViewBounds(true);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                handleTap(e.getX());
                return true;
            }
        });
    }

    public void setOnNextPrevClick(OnNextPrevClick onNextPrevClick) {
        this.onNextPrevClick = onNextPrevClick;
    }

    private void handleTap(float x) {
        float edge = getWidth() * EDGE_ZONE;
        if (onNextPrevClick != null && x < edge) {
            onNextPrevClick.prevClick();
        } else if (onNextPrevClick != null && x > getWidth() - edge) {
            onNextPrevClick.nextClick();
        } else {
            performClick();
        }
    }

    /**
     * Taps only: there is no pinch zoom or pan here, unlike SubsamplingScaleImageView, which
     * handles both.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        tapDetector.onTouchEvent(event);
        return true;
    }
}
