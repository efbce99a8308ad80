/*
 * Text view that carries a ticked state, reported by isChecked and starting false. It also holds
 * two resource ids, clickResource and normalResource, which their setters store and which stay -1
 * until set. Both constructors call setClickListener right after the superclass constructor.
 */
package dalrelia.manga.reader.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class SearchTextView extends AppCompatTextView {

    private boolean ticked = false;
    private int clickResource = -1;
    private int normalResource = -1;

    public SearchTextView(Context context) {
        super(context);
        setClickListener();
    }

    public SearchTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setClickListener();
    }

    public void setClickResource(int clickResource) {
        this.clickResource = clickResource;
    }

    public void setNormalResource(int normalResource) {
        this.normalResource = normalResource;
    }

    public boolean isChecked() {
        return ticked;
    }

    private void setClickListener() {
    }
}
