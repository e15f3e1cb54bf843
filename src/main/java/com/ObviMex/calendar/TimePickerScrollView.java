package com.ObviMex.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * One wheel of CustomTimePicker. Passes every scroll change on to its listener; the snapping is
 * done by CustomTimePicker.
 */
public class TimePickerScrollView extends ScrollView {

    private OnScrollEvent onScrollEvent;

    public TimePickerScrollView(Context context) {
        super(context);
    }

    public TimePickerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimePickerScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces the previous listener.
     */
    public void setOnScrollEvent(OnScrollEvent onScrollEvent) {
        this.onScrollEvent = onScrollEvent;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollEvent != null) {
            onScrollEvent.onScroll(l, t, oldl, oldt);
        }
    }

    public interface OnScrollEvent {
        public void onScroll(int l, int t, int oldl, int oldt);
    }
}
