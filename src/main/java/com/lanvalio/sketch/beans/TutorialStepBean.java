package com.lanvalio.sketch.beans;

import android.view.Gravity;

import java.util.ArrayList;

/**
 * One step of a tutorial. action: 0 read (tap to go on), 1 do, 2/3 wait targetOption ms, 4 scroll to
 * the target, 5 scroll to an edge. permittedAction (for 1): 1 choose a value, 2 pick a palette block,
 * 3/4/6 drop a block, 5 select a block, 7 set an argument, 8 leave with back. targetType: 3 named
 * view, 5 palette tab, 6 palette block, 7 block, 8 block connection, 9 block argument.
 * permitted: the values, names or positions the step accepts.
 */
public class TutorialStepBean {
	public int action;
	public int permittedAction;
	public int targetType;
	public int targetOption;
	public String targetId = "";
	public String title = "";
	public String desc = "";
	public ArrayList<String> permitted = new ArrayList<>();
	public int tooltipGravity = Gravity.BOTTOM;
	public int tooltipTextColor = 0xFFFFFFFF;
	public int tooltipColor = 0xFF008DCD;
	public int overlayColor = 0x99000000;
	public int overlayPadding = 8;
	public int pointerGravity = Gravity.CENTER;
	public int pointerColor = 0xFFFFC107;
	public int pointerOffsetX;
	public int pointerOffsetY;

	public boolean isPermitted(Object value) {
		return permitted.contains(String.valueOf(value));
	}

	public boolean isPermitted(int index, String name) {
		return isPermitted(name) || isPermitted((Object) index);
	}

	public boolean isPermitted(String key, String value) {
		return isPermitted(key) || isPermitted(value);
	}
}
