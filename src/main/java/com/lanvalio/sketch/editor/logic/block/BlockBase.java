/*
 * Base view for blocks and argument boxes. Subclasses work out their own size and store it through
 * setSize, onMeasure reports exactly that size, and drawing is switched on with a 12dp
 * anti-aliased paint.
 */
package com.lanvalio.sketch.editor.logic.block;

import android.content.Context;
import android.graphics.Paint;
import android.widget.RelativeLayout;

/**
 * A block or an argument box: a view of a computed size (w, h), drawn by itself.
 */
public class BlockBase extends RelativeLayout {
    public int w;
    public int h;
    protected float dp;
    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BlockBase(Context context) {
        super(context);
        // Every dp constant in subclasses is scaled by this density.
        dp = getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * dp);
        setWillNotDraw(false);
    }

    protected void setSize(int w, int h) {
        this.w = w;
        this.h = h;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }
}
