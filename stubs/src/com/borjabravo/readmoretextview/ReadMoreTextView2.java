// Stand-in for ReadMoreTextView2: a TextView cut to N lines with a "more" link, showing "less" when expanded; a tap toggles.
package com.borjabravo.readmoretextview;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class ReadMoreTextView2 extends TextView {

    private boolean ready;
    private boolean expanded;
    private int trimLines = 3;
    private CharSequence fullText = "";
    private CharSequence moreText = "more";
    private CharSequence lessText = "less";

    public ReadMoreTextView2(Context context) {
        this(context, null);
    }

    public ReadMoreTextView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        fullText = getText();
        if (getMaxLines() > 0 && getMaxLines() < Integer.MAX_VALUE) {
            // A maxLines from the layout is the collapsed length; expanded text must not be cut.
            trimLines = getMaxLines();
            super.setMaxLines(Integer.MAX_VALUE);
        }
        ready = true;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                expanded = !expanded;
                refresh();
            }
        });
    }

    /** The number of lines shown while collapsed. */
    @Override
    public void setMaxLines(int maxLines) {
        if (!ready) {
            super.setMaxLines(maxLines);
            return;
        }
        trimLines = maxLines;
        refresh();
    }

    public void setMoreText(String moreText) {
        this.moreText = moreText;
        refresh();
    }

    public void setLessText(String lessText) {
        this.lessText = lessText;
        refresh();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!ready) {
            super.setText(text, type);
            return;
        }
        fullText = text == null ? "" : text;
        expanded = false;
        refresh();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    /** Shows the whole text, or its first trimLines lines plus the "more" link once it is longer. */
    private void refresh() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        CharSequence shown = fullText;
        if (width > 0 && trimLines > 0) {
            StaticLayout layout = new StaticLayout(fullText, getPaint(), width,
                    Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), getLineSpacingExtra(), false);
            if (layout.getLineCount() > trimLines) {
                SpannableStringBuilder b = new SpannableStringBuilder();
                if (expanded) {
                    b.append(fullText).append(" ");
                    link(b, lessText);
                } else {
                    // Leaves room at the end of the last kept line for the "... more" link.
                    int cut = Math.max(layout.getLineStart(trimLines - 1),
                            layout.getLineEnd(trimLines - 1) - moreText.length() - 4);
                    b.append(fullText.subSequence(0, cut).toString().trim()).append("... ");
                    link(b, moreText);
                }
                shown = b;
            }
        }
        super.setText(shown, BufferType.SPANNABLE);
    }

    private void link(SpannableStringBuilder b, CharSequence text) {
        int start = b.length();
        b.append(text);
        b.setSpan(new ForegroundColorSpan(getLinkTextColors() != null
                ? getLinkTextColors().getDefaultColor() : Color.BLUE), start, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
