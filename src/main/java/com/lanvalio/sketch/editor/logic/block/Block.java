/*
 * Turns a block spec into a view. Each word starting with % becomes an argument box and every
 * other word becomes a label, and the block stays linked to the blocks around it. The insert,
 * replace and detach calls only rewire the links (parentBlock, next, substacks, args); fixLayout
 * then lays out the whole script again from its top block. layoutChain sizes and places a block
 * and, recursively, its argument blocks, substacks and following blocks, and stores what onDraw
 * paints from. toBeans walks the same links to turn the script into beans.
 */
package com.lanvalio.sketch.editor.logic.block;

import android.content.Context;
import android.graphics.Canvas;

import com.lanvalio.sketch.define.BlockBean;

import java.util.ArrayList;

/**
 * One block of a script. Type " " statement, "c" one substack, "e" two substacks, "f" last of a
 * stack, "h" hat (script root), "s"/"d"/"b" a reporter that fills an argument. All blocks of a
 * pane are its children; the links (parentBlock, next, substacks, args) give their positions.
 */
public class Block extends BlockBase {
    public String spec;
    public String type;
    public String opCode;
    public boolean isParameter;
    public Block parentBlock;
    public Block next;
    public Block subStack1;
    public Block subStack2;
    /**
     * How far substacks sit to the right, and the width of the left arm painted for c and e
     * blocks.
     */
    public int indentX;
    public int headerH;
    /**
     * Offset from the block's top of the bar between the two substacks of an e block.
     */
    public int elseY;
    public BlockPane pane;
    /**
     * For each argument, its BlockArg or the reporter Block that fills it now.
     */
    public ArrayList<BlockBase> args = new ArrayList<>();
    /**
     * The box made for each % word stays here at the same index while a reporter fills it, so
     * detach can put it back.
     */
    private ArrayList<BlockArg> slots = new ArrayList<>();
    /**
     * Spec words in order: a String is a label, an Integer is the index in args of the argument
     * shown there.
     */
    private ArrayList<Object> parts = new ArrayList<>();
    private float[] textX;

    public Block(Context context, int id, String spec, String type, String opCode) {
        super(context);
        setTag(id);
        this.spec = spec;
        this.type = type;
        this.opCode = opCode;
        isParameter = type.equals("s") || type.equals("d") || type.equals("b");
        indentX = (int) (14 * dp);
        for (String word : spec.split(" ")) {
            if (word.startsWith("%") && word.length() > 1) {
                // The character after % is the argument type and the text after the third
                // character is the menu name: "%m.list" gives type "m" and menu "list", "%s" gives
                // type "s" and an empty menu.
                BlockArg arg = new BlockArg(context, word.substring(1, 2), word.length() > 3 ? word.substring(3) : "");
                slots.add(arg);
                args.add(arg);
                addView(arg);
                // Added right after args.add, so size minus one is this argument's index.
                parts.add(args.size() - 1);
            } else if (word.length() > 0) {
                parts.add(word);
            }
        }
        // Gives the block a size before any pane holds it.
        layoutChain(0, 0);
    }

    public int getTopOffsetY() {
        return 0;
    }

    public int getInnerOffsetY() {
        return headerH;
    }

    public int getBottomOffsetY() {
        return h;
    }

    public BlockArg getSlot(int index) {
        return slots.get(index);
    }

    public Block getLastBlock() {
        Block b = this;
        while (b.next != null) b = b.next;
        return b;
    }

    /**
     * parentBlock also points from arguments and substacks to their owners, so this reaches the
     * script's root.
     */
    public Block getTopBlock() {
        Block b = this;
        while (b.parentBlock != null) b = b.parentBlock;
        return b;
    }

    /**
     * Sums the last laid-out heights of this block and every block after it; the pane uses it to
     * place a stack above another.
     */
    public int getChainHeight() {
        return next == null ? h : h + next.getChainHeight();
    }

    public void insertBlock(Block block) {
        Block old = next;
        next = block;
        hang(block, old);
    }

    public void insertBlockSub1(Block block) {
        Block old = subStack1;
        subStack1 = block;
        hang(block, old);
    }

    public void insertBlockSub2(Block block) {
        Block old = subStack2;
        subStack2 = block;
        hang(block, old);
    }

    /**
     * If the slot already held a stack, it is hung after the inserted stack's last block: A.next =
     * B, then A.insertBlock(C) with C.next = D, gives A, C, D, B.
     */
    private void hang(Block block, Block old) {
        block.parentBlock = this;
        if (old == null) return;
        Block last = block.getLastBlock();
        last.next = old;
        old.parentBlock = last;
    }

    public void replaceArgWithBlock(BlockBase arg, Block block) {
        int index = args.indexOf(arg);
        // A reporter already in the argument is only unlinked and stays in the pane as a loose
        // block.
        if (arg instanceof Block) ((Block) arg).parentBlock = null;
        // The box is hidden rather than removed so that detach can show it again.
        slots.get(index).setVisibility(GONE);
        args.set(index, block);
        block.parentBlock = this;
        block.bringToFrontAll();
    }

    public void bringToFrontAll() {
        bringToFront();
        // Children are raised after their parent, so the deepest blocks end up on top.
        for (Block b : getChildBlocks()) b.bringToFrontAll();
    }

    /** Unlinks this block, with what hangs below it, from its parent. */
    public void detach() {
        Block p = parentBlock;
        if (p == null) return;
        parentBlock = null;
        // Which link of the parent points here tells the kind of place. next is left as it is, so
        // the following blocks come away with this one.
        if (p.next == this) p.next = null;
        else if (p.subStack1 == this) p.subStack1 = null;
        else if (p.subStack2 == this) p.subStack2 = null;
        else {
            // Otherwise this is a reporter in an argument, and the parent gets its original box
            // back at that index.
            int index = p.args.indexOf(this);
            p.args.set(index, p.slots.get(index));
            p.slots.get(index).setVisibility(VISIBLE);
        }
        // Only the script that was left is laid out again; this block keeps its position until its
        // own layout runs.
        p.fixLayout();
    }

    /** The argument blocks, substacks and next block. */
    public ArrayList<Block> getChildBlocks() {
        ArrayList<Block> list = new ArrayList<>();
        for (BlockBase a : args) if (a instanceof Block) list.add((Block) a);
        if (subStack1 != null) list.add(subStack1);
        if (subStack2 != null) list.add(subStack2);
        // This order (arguments, substacks, next) is the order in which toBeans emits beans and
        // removeBlock walks.
        if (next != null) list.add(next);
        return list;
    }

    public void recalcWidthToParent() {
        fixLayout();
    }

    public void fixLayout() {
        Block top = getTopBlock();
        top.layoutChain(top.getX(), top.getY());
    }

    /** Places this block at x, y of the pane with what hangs on it; returns the height of its stack. */
    public int layoutChain(float x, float y) {
        setX(x);
        setY(y);
        // With dp = 1, a row holding only 18-high boxes gives headerH 18 + 2 × 4 = 26.
        int pad = (int) (4 * dp);
        int cx = pad;
        int rowH = (int) (18 * dp);
        textX = new float[parts.size()];
        for (int i = 0; i < parts.size(); i++) {
            Object part = parts.get(i);
            if (part instanceof String) {
                textX[i] = cx;
                cx += paint.measureText((String) part) + pad;
            } else {
                BlockBase a = args.get((Integer) part);
                // Argument blocks are children of the pane and get pane coordinates; argument
                // boxes are children of this block and get local ones.
                if (a instanceof Block) {
                    ((Block) a).layoutChain(x + cx, y + pad);
                } else {
                    a.setX(cx);
                    a.setY(pad);
                }
                cx += a.w + pad;
                rowH = Math.max(rowH, a.h);
            }
        }
        headerH = rowH + 2 * pad;
        int height = headerH;
        int bar = (int) (12 * dp);
        if (type.equals("c") || type.equals("e")) {
            // An empty substack still takes a 12dp gap and a filled one takes its whole stack
            // height, so with dp = 1 an empty c block is 26 + 12 + 12 = 50 high.
            height += subStack1 == null ? bar : subStack1.layoutChain(x + indentX, y + height);
            if (type.equals("e")) {
                // Measured after the first substack, so the else bar sits right under it.
                elseY = height;
                height += bar;
                height += subStack2 == null ? bar : subStack2.layoutChain(x + indentX, y + height);
            }
            height += bar;
        }
        setSize(Math.max(cx, (int) (40 * dp)), height);
        // The next block starts just below this one at the same x, and its stack height is added
        // to the result.
        return next == null ? height : height + next.layoutChain(x, y + height);
    }

    /** Adds this block and all that hang on it, as beans, to list. */
    public void toBeans(ArrayList<BlockBean> list) {
        // The tag holds the integer id, and links are stored as the ids of the linked blocks.
        BlockBean bean = new BlockBean(getTag().toString(), spec, type, opCode);
        if (next != null) bean.nextBlock = (Integer) next.getTag();
        if (subStack1 != null) bean.subStack1 = (Integer) subStack1.getTag();
        if (subStack2 != null) bean.subStack2 = (Integer) subStack2.getTag();
        // A reporter argument is written as "@" plus its id, any other argument as the text of its
        // value.
        for (BlockBase a : args)
            bean.parameters.add(a instanceof Block ? "@" + a.getTag() : ((BlockArg) a).argValue.toString());
        list.add(bean);
        for (Block b : getChildBlocks()) b.toBeans(list);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(type.equals("h") ? 0xFF008DCE : type.equals("c") || type.equals("e") || type.equals("f") ? 0xFFE1A92A
                : isParameter ? 0xFF5CB722 : 0xFF4A6CD4);
        // Half the height as radius rounds a reporter's ends fully.
        float r = isParameter ? h / 2f : 4 * dp;
        canvas.drawRoundRect(0, 0, w, headerH, r, r, paint);
        // Only c and e blocks are taller than their header. They get a left arm indentX wide, a
        // 12dp bottom bar and, for e, a bar at elseY.
        if (h > headerH) {
            canvas.drawRect(0, 0, indentX, h, paint);
            canvas.drawRect(0, h - 12 * dp, w, h, paint);
            if (type.equals("e")) canvas.drawRect(0, elseY, w, elseY + 12 * dp, paint);
        }
        paint.setColor(0xFFFFFFFF);
        // Labels use the positions from the last layoutChain, with the baseline 4dp below the
        // header's middle.
        for (int i = 0; i < parts.size(); i++)
            if (parts.get(i) instanceof String) canvas.drawText((String) parts.get(i), textX[i], headerH / 2f + 4 * dp, paint);
    }
}
