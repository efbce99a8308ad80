// Stand-in for overscroll-decor's IOverScrollDecor: the over-scroll effect attached to a view.
package me.everything.android.ui.overscroll;

public interface IOverScrollDecor {
    void setOverScrollUpdateListener(IOverScrollUpdateListener listener);
}
