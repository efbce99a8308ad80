// Stand-in for overscroll-decor's IOverScrollUpdateListener: told of each over-scroll move.
package me.everything.android.ui.overscroll;

public interface IOverScrollUpdateListener {
    /**
     * @param state  0 idle, 1 dragging past the start (left/top), 2 dragging past the end
     *               (right/bottom), 3 bouncing back after release
     * @param offset the view's shift in pixels, positive at the start edge, negative at the end edge
     */
    void onOverScrollUpdate(IOverScrollDecor decor, int state, float offset);
}
