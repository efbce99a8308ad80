package dalrelia.manga.reader.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright beside a list: the minimum is at the top (the list's start, where the
 * indexer's first label is), the maximum at the bottom.
 */
public class VerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // Kept so touch handling can report changes itself and put the listener back after muting
        // it.
        listener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Width and height are swapped, so the base class lays the track out along the view's
        // height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured with swapped specs, then swapped back, so the view is tall rather than wide.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Turned 90° clockwise and shifted by the width, so the horizontal track's start (the
        // minimum) lands at the top.
        canvas.rotate(90);
        canvas.translate(0, -getWidth());
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar takes no touches, so they reach the parent.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                // The lift point is applied before the stop is reported.
                trackTouch(event);
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
            // A cancel reports the stop without moving the progress.
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }
        // Every action is consumed, so the rest of the gesture keeps coming here.
        return true;
    }

    /**
     * Maps the touch height to progress: top is 0, bottom is max. setProgress from a touch does
     * not report fromUser, so the change is reported here with fromUser true.
     */
    private void trackTouch(MotionEvent event) {
        // 0 or less before layout; such touches are ignored.
        int available = getHeight() - getPaddingTop() - getPaddingBottom();
        if (available <= 0) {
            return;
        }
        // Clamped to the track. With max 100 and 500 px available, a touch 125 px down gives
        // progress 25.
        float y = Math.max(0, Math.min(available, event.getY() - getPaddingTop()));
        int progress = Math.round(getMax() * y / available);
        if (progress != getProgress()) {
            // Muted so setProgress does not also call the listener. The listener then gets exactly
            // one call, with fromUser true.
            super.setOnSeekBarChangeListener(null);
            setProgress(progress);
            // The thumb is placed from the (rotated) size, so it is recomputed after a change.
            onSizeChanged(getWidth(), getHeight(), 0, 0);
            // Restored even when listener is null, which clears the base listener.
            super.setOnSeekBarChangeListener(listener);
            if (listener != null) {
                listener.onProgressChanged(this, progress, true);
            }
        }
    }
}
