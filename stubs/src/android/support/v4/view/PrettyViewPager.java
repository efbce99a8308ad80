// Stand-in for the app's PrettyViewPager: a plain support ViewPager (the reader sets its mFlingDistance by reflection).
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

public class PrettyViewPager extends ViewPager {

    public PrettyViewPager(Context context) {
        super(context);
    }

    public PrettyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
