package com.lanvalio.sketch.editor.logic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The blocks one can drag into the editor, in a scrolling column; each is tagged with its opCode.
 */
public class PaletteView extends LinearLayout {
    public LogicScrollView scrollView;
    public LinearLayout blockLayout;

    public PaletteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollView = new LogicScrollView(context);
        blockLayout = new LinearLayout(context);
        blockLayout.setOrientation(VERTICAL);
        scrollView.addView(blockLayout);
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setUseScroll(boolean useScroll) {
        scrollView.setUseScroll(useScroll);
    }

    public View findBlockView(String opCode) {
        return blockLayout.findViewWithTag(opCode);
    }
}
