/*
 * Image view that keeps a fixed width-to-height ratio read from XML attributes. The constructors
 * taking an AttributeSet load ratioWidth, ratioHeight and datum, and onMeasure uses them to derive
 * one side from the other. When either ratio is not positive, as with the -1 defaults or the
 * Context-only constructor, measuring falls through to normal image view behaviour.
 */
package dalrelia.manga.reader.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import dalrelia.manga.reader.R;

public class ImageViewRatio extends AppCompatImageView {

    private float ratioWidth;
    private float ratioHeight;
    /**
     * These are the values the datum attribute takes; datum defaults to WIDTH, and any value other
     * than WIDTH makes the height drive the width.
     */
    private final int WIDTH = 0;
    private final int HEIGHT = 1;
    private int datum;

    public ImageViewRatio(Context context) {
        super(context);
    }

    public ImageViewRatio(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttrs(attrs);
    }

    public ImageViewRatio(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getAttrs(attrs);
    }

    private void getAttrs(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ImageViewRatio);

        ratioWidth = typedArray.getFloat(R.styleable.ImageViewRatio_ratioWidth, -1);
        ratioHeight = typedArray.getFloat(R.styleable.ImageViewRatio_ratioHeight, -1);
        datum = typedArray.getInt(R.styleable.ImageViewRatio_datum, WIDTH);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height;
        int width;

        if (ratioWidth > 0 && ratioHeight > 0) {
            if (datum == WIDTH) {
                width = View.MeasureSpec.getSize(widthMeasureSpec);
                // Example: width 300 with a 3:4 ratio gives height (300 / 3) * 4 = 400; the int
                // cast truncates any fraction.
                height = (int) ((width / ratioWidth) * ratioHeight);
            } else {
                height = View.MeasureSpec.getSize(heightMeasureSpec);
                width = (int) ((height / ratioHeight) * ratioWidth);
            }
            // Both sides become EXACTLY specs, so the superclass uses the computed size instead of
            // the parent's original constraints.
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
