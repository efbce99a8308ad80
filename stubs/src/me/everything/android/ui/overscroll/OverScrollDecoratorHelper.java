// Stand-in for overscroll-decor's OverScrollDecoratorHelper: drags past a pager's or list's end shift the view and bounce back, reported to a listener.
package me.everything.android.ui.overscroll;

import android.animation.ValueAnimator;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class OverScrollDecoratorHelper {

    public static final int ORIENTATION_VERTICAL = 0;
    public static final int ORIENTATION_HORIZONTAL = 1;

    public static IOverScrollDecor setUpOverScroll(ViewPager viewPager) {
        return new Decor(viewPager, false);
    }

    public static IOverScrollDecor setUpOverScroll(RecyclerView recyclerView, int orientation) {
        return new Decor(recyclerView, orientation == ORIENTATION_VERTICAL);
    }

    /** Watches the view's touches (as its OnTouchListener); the view scrolls normally until it is at an end. */
    private static class Decor implements IOverScrollDecor, View.OnTouchListener {
        private static final int STATE_IDLE = 0, STATE_DRAG_START = 1, STATE_DRAG_END = 2, STATE_BOUNCE_BACK = 3;
        /** Share of the finger's move that shifts the view, giving the pull its resistance. */
        private static final float RESISTANCE = 0.5f;

        private final View view;
        private final boolean vertical;
        private IOverScrollUpdateListener listener;
        private float lastTouch = Float.NaN;
        private long gestureDownTime;
        private float offset;
        private int state = STATE_IDLE;

        Decor(View view, boolean vertical) {
            this.view = view;
            this.vertical = vertical;
            view.setOverScrollMode(View.OVER_SCROLL_NEVER);
            view.setOnTouchListener(this);
        }

        @Override
        public void setOverScrollUpdateListener(IOverScrollUpdateListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float touch = vertical ? event.getY() : event.getX();
            if (event.getDownTime() != gestureDownTime) {
                // A new gesture, possibly first seen mid-way once the view took it from a child.
                gestureDownTime = event.getDownTime();
                lastTouch = Float.NaN;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    if (Float.isNaN(lastTouch) || state == STATE_BOUNCE_BACK) {
                        lastTouch = touch;
                        return false;
                    }
                    float delta = touch - lastTouch;
                    lastTouch = touch;
                    if (state == STATE_IDLE) {
                        if (delta > 0 && !canScroll(-1)) {
                            state = STATE_DRAG_START;
                        } else if (delta < 0 && !canScroll(1)) {
                            state = STATE_DRAG_END;
                        } else {
                            return false;
                        }
                    }
                    // The library moves the view a third of the finger's move when pulling out and
                    // all of it when pulling back; this stub moves it half of the finger's move
                    // both ways.
                    float next = offset + delta * RESISTANCE;
                    if ((state == STATE_DRAG_START && next <= 0) || (state == STATE_DRAG_END && next >= 0)) {
                        // Pulled back past the edge: the view scrolls normally again.
                        moveTo(STATE_IDLE, 0);
                        return false;
                    }
                    moveTo(state, next);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    lastTouch = Float.NaN;
                    if (state == STATE_DRAG_START || state == STATE_DRAG_END) {
                        bounceBack();
                        return true;
                    }
                    return false;
                default:
                    lastTouch = touch;
                    return false;
            }
        }

        private boolean canScroll(int direction) {
            return vertical ? view.canScrollVertically(direction) : view.canScrollHorizontally(direction);
        }

        private void bounceBack() {
            moveTo(STATE_BOUNCE_BACK, offset);
            ValueAnimator animator = ValueAnimator.ofFloat(offset, 0f);
            // The library's bounce-back time grows with the offset; this stub always takes 300 ms.
            animator.setDuration(300);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    moveTo(value == 0f ? STATE_IDLE : STATE_BOUNCE_BACK, value);
                }
            });
            animator.start();
        }

        private void moveTo(int newState, float newOffset) {
            state = newState;
            offset = newOffset;
            if (vertical) {
                view.setTranslationY(newOffset);
            } else {
                view.setTranslationX(newOffset);
            }
            if (listener != null) {
                listener.onOverScrollUpdate(this, newState, newOffset);
            }
        }
    }
}
