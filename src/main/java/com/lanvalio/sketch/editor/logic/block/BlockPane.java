package com.lanvalio.sketch.editor.logic.block;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanvalio.sketch.define.BlockBean;

import java.util.ArrayList;

/**
 * Holds the blocks of one script, root first. While a block is dragged it finds the nearest place
 * to join it: getNearestTarget() is {dragged block, target view, position}. For a reporter the
 * target is an argument (BlockArg or Block) and the position its index in the owner's args; for a
 * statement the target is a block and the position 0 above it, 2 its first substack, 3 below it,
 * 4 its second substack.
 */
public class BlockPane extends RelativeLayout {
    public Block root;
    private int maxId = 0;
    private Object[] nearestTarget;
    private float[] mark;
    private Paint markPaint = new Paint();

    public BlockPane(Context context) {
        this(context, null);
    }

    public BlockPane(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        markPaint.setColor(0xFFFFFFFF);
        markPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void addBlock(Block block) {
        block.pane = this;
        maxId = Math.max(maxId, (Integer) block.getTag());
        addView(block);
    }

    public int newId() {
        return ++maxId;
    }

    /** Takes a block away with all that hangs on it. */
    public void removeBlock(Block block) {
        block.detach();
        for (Block b : block.getChildBlocks()) removeBlock(b);
        removeView(block);
    }

    /** The blocks below the root, as beans. */
    public ArrayList<BlockBean> getBlocks() {
        ArrayList<BlockBean> list = new ArrayList<>();
        if (root != null && root.next != null) root.next.toBeans(list);
        return list;
    }

    public Object[] getNearestTarget() {
        return nearestTarget;
    }

    public Object[] findNearestTarget(Block drag) {
        nearestTarget = null;
        mark = null;
        float best = 40 * getResources().getDisplayMetrics().density;
        float x = drag.getX();
        float y = drag.getY();
        for (int i = 0; i < getChildCount(); i++) {
            if (!(getChildAt(i) instanceof Block)) continue;
            Block b = (Block) getChildAt(i);
            if (b.getTopBlock() == drag) continue;
            if (drag.isParameter) {
                for (int k = 0; k < b.args.size(); k++) {
                    String slot = b.getSlot(k).argType;
                    if (slot.equals("m") || slot.equals("b") != drag.type.equals("b")) continue;
                    View a = b.args.get(k);
                    float ax = a instanceof Block ? a.getX() : b.getX() + a.getX();
                    float ay = a instanceof Block ? a.getY() : b.getY() + a.getY();
                    best = check(drag, a, k, ax, ay, x, y, best);
                }
            } else if (!b.isParameter) {
                if (!b.type.equals("f")) best = check(drag, b, 3, b.getX(), b.getY() + b.h, x, y, best);
                if (b.type.equals("c") || b.type.equals("e"))
                    best = check(drag, b, 2, b.getX() + b.indentX, b.getY() + b.headerH, x, y, best);
                if (b.type.equals("e"))
                    best = check(drag, b, 4, b.getX() + b.indentX, b.getY() + b.elseY + b.indentX, x, y, best);
                if (b.parentBlock == null && !b.type.equals("h") && !drag.getLastBlock().type.equals("f"))
                    best = check(drag, b, 0, b.getX(), b.getY() - drag.getChainHeight(), x, y, best);
            }
        }
        invalidate();
        return nearestTarget;
    }

    private float check(Block drag, View target, int position, float tx, float ty, float x, float y, float best) {
        float d = (float) Math.hypot(tx - x, ty - y);
        if (d >= best) return best;
        nearestTarget = new Object[]{drag, target, position};
        mark = new float[]{tx, ty};
        return d;
    }

    public void clearNearestTarget() {
        nearestTarget = null;
        mark = null;
        invalidate();
    }

    /** Joins the dragged block at the nearest target found, if any. */
    public void joinNearestTarget() {
        join(nearestTarget);
    }

    /** Joins a block at a target given as getNearestTarget() gives one, if any. */
    public void join(Object[] place) {
        if (place == null) return;
        Block drag = (Block) place[0];
        View target = (View) place[1];
        int position = (Integer) place[2];
        if (drag.isParameter) {
            Block owner = target instanceof Block ? ((Block) target).parentBlock : (Block) target.getParent();
            owner.replaceArgWithBlock((BlockBase) target, drag);
        } else if (position == 0) {
            drag.getLastBlock().insertBlock((Block) target);
        } else if (position == 2) {
            ((Block) target).insertBlockSub1(drag);
        } else if (position == 4) {
            ((Block) target).insertBlockSub2(drag);
        } else {
            ((Block) target).insertBlock(drag);
        }
        drag.fixLayout();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mark != null) canvas.drawLine(mark[0], mark[1], mark[0] + 40 * getResources().getDisplayMetrics().density, mark[1], markPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = 0;
        int h = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            w = Math.max(w, (int) v.getX() + v.getMeasuredWidth());
            h = Math.max(h, (int) v.getY() + v.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(Math.max(w, getMeasuredWidth()), widthMeasureSpec), resolveSize(Math.max(h, getMeasuredHeight()), heightMeasureSpec));
    }
}
