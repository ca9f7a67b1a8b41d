package com.lanvalio.sketch.editor.logic.block;

import android.content.Context;
import android.graphics.Canvas;

/**
 * An argument box of a block: argType "s" string, "d" number, "b" boolean slot, "m" a menu field
 * of the kind menuName.
 */
public class BlockArg extends BlockBase {
    public String argType;
    public String menuName;
    public Object argValue = "";

    public BlockArg(Context context, String argType, String menuName) {
        super(context);
        this.argType = argType;
        this.menuName = menuName;
        setArgValue("");
    }

    public void setArgValue(Object value) {
        argValue = value;
        setSize((int) Math.max(20 * dp, paint.measureText(value.toString()) + 8 * dp), (int) (18 * dp));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(argType.equals("b") ? 0x40000000 : argType.equals("m") ? 0xFFE0E0E0 : 0xFFFFFFFF);
        canvas.drawRoundRect(0, 0, w, h, 4 * dp, 4 * dp, paint);
        paint.setColor(0xFF212121);
        canvas.drawText(argValue.toString(), 4 * dp, h - 5 * dp, paint);
    }
}
