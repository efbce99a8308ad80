/*
 * Builds a vertical column of five equally weighted labels marking positions through totalItems
 * entries, in steps of totalItems / 10 (integer division). addIndexers rebuilds the labels from
 * the current flags. applyDescendingOrder and disableRoundUp only flip those flags, so they must
 * be called before addIndexers to take effect. A label equal to the previous one shown is left
 * blank, so repeated values appear once.
 */
package dalrelia.manga.reader.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import dalrelia.manga.reader.R;
import dalrelia.manga.reader.common.Utils;

public class IndexerWidget extends LinearLayout {
    /**
     * When descending, labels run from step 4 down to step 0, and a "0" label is shown as "1".
     */
    private boolean descending = false;
    private boolean roundUp = true;
    private int totalItems;
    private int dpOf2;

    public IndexerWidget(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Builds the labels at once with the default flags (ascending, rounding on), since the flag
     * setters can only be called after construction.
     */
    public IndexerWidget(Context context, int totalItems) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        addIndexers(context, totalItems);
    }

    public IndexerWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
    }

    public void applyDescendingOrder() {
        descending = true;
    }

    public void disableRoundUp() {
        roundUp = false;
    }

    public void addIndexers(Context context, int totalItems) {
        // Clearing first lets addIndexers run again, for example with a new count, without
        // stacking old labels under new ones.
        removeAllViews();
        this.totalItems = totalItems;
        dpOf2 = Utils.convertDpToPixels(2, context);

        String preNumber = "";

        if (descending) {
            for (int i = 4; i >= 0; i--) {

                TextView textView = new TextView(context);

                // preNumber starts empty, so the first label always shows. Example: totalItems 5
                // gives a step of 0, so ascending prints "0" then four blanks, and descending
                // prints "1" then four blanks.
                if (!getTextIndex(totalItems, i).equals(preNumber)) {
                    textView.setText(getTextIndex(totalItems, i));
                    preNumber = getTextIndex(totalItems, i);
                }   else {
                    textView.setText("");
                }
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
                textView.setTextColor(context.getResources().getColor(R.color.text_description_item_color));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
                // Zero height plus equal weight makes the five labels share the widget's height
                // evenly.
                layoutParams.weight = 0.1f;
                textView.setGravity(Gravity.CENTER);
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                addView(textView, layoutParams);
            }
        } else {
            for (int i = 0; i < 5; i++) {

                TextView textView = new TextView(context);

                if (!getTextIndex(totalItems, i).equals(preNumber)) {
                    textView.setText(getTextIndex(totalItems, i));
                    preNumber = getTextIndex(totalItems, i);
                }   else {
                    textView.setText("");
                }

                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                textView.setTextColor(context.getResources().getColor(R.color.text_description_item_color));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
                layoutParams.weight = 0.1f;
                textView.setGravity(Gravity.CENTER);
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                addView(textView, layoutParams);
            }
        }
    }

    private String getTextIndex(int totalItems, int i) {
        // Example: totalItems 250 gives steps of 25, so i = 2 yields "50".
        String indexStr = String.valueOf(((totalItems / 10) * i));
        Log.d("indexer", indexStr);
        // Any value with three or more digits becomes thousands plus one, and the "#" format drops
        // the fraction. Example: 100 gives 100 / 1000 = 0, plus 1.0 prints "1k"; 2500 gives 2 + 1
        // = "3k".
        if (roundUp && indexStr.length() >= 3) {
            int number = Integer.parseInt(indexStr);
            DecimalFormat df = new DecimalFormat("#");
            indexStr = df.format((number / 1000) + 1.0f) + "k";
        }

        // Runs after rounding and only matches an exact "0", which appears only when the step or i
        // is zero.
        if (indexStr.trim().equals("0") && descending) {
            indexStr = "1";
        }

        return indexStr;
    }
}
