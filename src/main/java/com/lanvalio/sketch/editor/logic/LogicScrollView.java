package com.lanvalio.sketch.editor.logic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView whose scrolling by touch can be turned off, e.g. while a block is dragged over it.
 */
public class LogicScrollView extends ScrollView {
    private boolean useScroll = true;

    public LogicScrollView(Context context) {
        super(context);
    }

    public LogicScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUseScroll(boolean useScroll) {
        this.useScroll = useScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return useScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return useScroll && super.onTouchEvent(ev);
    }
}
