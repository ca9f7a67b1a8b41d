/*
 * Builds the text of an Android layout XML file from a flat list of view descriptions. makeSource
 * clears the output, writes a vertical LinearLayout root, and emits every bean whose parent is
 * null, empty or "root". addBean writes one element and its attributes, and for a LinearLayout it
 * scans the whole list again for beans whose parent equals its id. Every piece of text goes
 * through small helpers that indent with one tab per depth level and end each line with CRLF. The
 * result stays in the source field until saveSource hands whatever makeSource last built to the
 * workspace.
 */
package com.lanvalio.sketch.editor.src;

import android.content.Context;
import android.view.Gravity;

import com.lanvalio.sketch.define.DefineProperty;
import com.lanvalio.sketch.define.ImageBean;
import com.lanvalio.sketch.define.TextBean;
import com.lanvalio.sketch.define.ViewBean;
import com.lanvalio.sketch.define.Workspace;

import java.nio.CharBuffer;
import java.util.ArrayList;

public class XmlSourceMaker {
	/**
	 * Receives the finished text in saveSource.
	 */
	private Workspace workspace;
	
	/**
	 * Accumulated XML text, reset to empty by each makeSource and appended to by every helper.
	 */
	private String source;
    private String scId;
	
	private Context context;

	/**
	 * Kept from makeSource so addBean can search for children at any nesting level.
	 */
	private ArrayList<ViewBean> viewBeans;

	public XmlSourceMaker(Context context, String scId, Workspace workspace) {
		this.context = context;
		this.scId = scId;
		this.workspace = workspace;
	}

	/**
	 * Siblings come out in list order. A bean whose parent id is not a LinearLayout in the list is
	 * never written, and a bean listed twice is written twice.
	 */
	public void makeSource(ArrayList<ViewBean> viewBeans) {
		source = "";
		this.viewBeans = viewBeans;
		
		this.addRootHead();
		for(ViewBean bean : viewBeans) {
			if(bean.parent == null || bean.parent.length() <= 0 || bean.parent.equals("root")) {
				// Top-level beans start at depth 1, one tab inside the root element.
				addBean(1, bean);
			}
		}
		this.addRootTail();
	}
	
	protected void addRootHead() {
		addXmlHeadOpener(0, "LinearLayout");
		
		addAttribute(1, "xmlns:android", "http://schemas.android.com/apk/res/android");
		addAttribute(1, "android:layout_width", "match_parent");
		addAttribute(1, "android:layout_height", "match_parent");
		addAttribute(1, "android:orientation", "vertical");
		
		// The root's closing '>' uses the attribute depth and leaves the element open, so
		// addRootTail must follow once all children are written.
		addXmlHeadCloser(1, true);
	}
	
	protected void addRootTail() {
		addXmlTail(0, "LinearLayout");
	}

	/**
	 * Writes in a fixed order: opening tag, id, size, margins, paddings, background, type-specific
	 * attributes, common view attributes, attributes that depend on the parent, then the closer.
	 * Attributes sit one level deeper than the tag.
	 */
	protected void addBean(int depth, ViewBean bean) {
		switch(bean.type) {
		case 0:
			addXmlHeadOpener(depth, "LinearLayout");
			break;
			
		case 3:
			addXmlHeadOpener(depth, "Button");
			break;
			
		case 4:
			addXmlHeadOpener(depth, "TextView");
			break;
			
		case 5:
			addXmlHeadOpener(depth, "EditText");
			break;
			
		case 6:
			addXmlHeadOpener(depth, "ImageView");
			break;
			
		case 9:
			addXmlHeadOpener(depth, "ListView");
			break;
			
		case 10:
			addXmlHeadOpener(depth, "Spinner");
			break;
			
		case 11:
			addXmlHeadOpener(depth, "CheckBox");
			break;
			
		default :
			break;
		}
		
		// Children find this element by comparing their parent with this same bean id.
		addAttribute(depth + 1, "android:id", "@+id/" + bean.id);
		
		// -1: match_parent, -2: wrap_content, otherwise a size in dp
		if(bean.layout.width == -1) {
			addAttribute(depth + 1, "android:layout_width", "match_parent");
		}else if(bean.layout.width == -2){
			addAttribute(depth + 1, "android:layout_width", "wrap_content");
		}else{
			// Any other value, including 0, is written in dp; for example, 120 gives 120dp.
			addAttribute(depth + 1, "android:layout_width", bean.layout.width + "dp");
		}
		
		if(bean.layout.height == -1) {
			addAttribute(depth + 1, "android:layout_height", "match_parent");
		}else if(bean.layout.height == -2){
			addAttribute(depth + 1, "android:layout_height", "wrap_content");
		}else{
			addAttribute(depth + 1, "android:layout_height", bean.layout.height + "dp");
		}
	
		addMargins(depth + 1, bean);
		addPaddings(depth + 1, bean);
		
		addBackground(depth + 1, bean);
		
		// Gravity and text attributes go to the four text-bearing types; orientation, gravity and
		// weightSum go only to LinearLayout.
		switch(bean.type) {
		// Button, TextView, EditText, CheckBox
		case 3:
		case 4:
		case 5:
		case 11:
			addGravity(depth + 1, bean);
			addTextParams(depth + 1, bean);
			break;
			
		// ImageView
		case 6:
			addImageParams(depth + 1, bean);
			break;
			
		// LinearLayout
		case 0:
            addOrientation(depth + 1, bean);
            addGravity(depth + 1, bean);
			addWeightSum(depth + 1, bean);
			break;
		}
		
		addViewParams(depth + 1, bean);

        // Parent is a LinearLayout
        switch (bean.parentType) {
            case 0:
                addLayoutGravity(depth + 1, bean);
                addWeight(depth + 1, bean);
                break;
        }

		// A LinearLayout stays open with '>' so its children can follow. Children are placed one
		// level deeper, so a top-level layout at depth 1 puts its children's tags at 2 and their
		// attributes at 3, then closes at its own depth.
		if(bean.type == 0) {
			addXmlHeadCloser(depth + 1, true);
			for(ViewBean child : viewBeans) {
				if(child.parent != null && child.parent.equals(bean.id)) {
					addBean(depth + 1, child);
				}
			}
			addXmlTail(depth, "LinearLayout");
		}else{
			addXmlHeadCloser(depth + 1, false);
		}
	}
	
	private void addXmlHeadOpener(int depth, String tagName) {
		for(int i=0; i<depth; i++) {
			source += "\t";
		}
		source += "<" + tagName + "\r\n";
	}
	
	/**
	 * With hasChild true the tag is left open for children and a later addXmlTail; with false it
	 * ends with "/>".
	 */
	private void addXmlHeadCloser(int depth, boolean hasChild) {
		for(int i=0; i<depth; i++) {
			source += "\t";
		}
		if(hasChild) {
			source += ">\r\n";
		}else{
			source += "/>\r\n";
		}
	}
	
	private void addXmlTail(int depth, String tagName) {
		for(int i=0; i<depth; i++) {
			source += "\t";
		}
		source += "</" + tagName + ">\r\n";
	}
	
	/**
	 * The value is inserted unchanged. Only the text and hint values are escaped, through
	 * replaceSpecialChar.
	 */
	private void addAttribute(int depth, String key, String value) {
		for(int i=0; i<depth; i++) {
			source += "\t";
		}
		source += key + "=\"" + value + "\"\r\n";
	}
	
	/**
	 * When all four margins are equal and positive, a single layout_margin is written; otherwise
	 * each positive side is written on its own. For example, 8,8,8,8 gives layout_margin="8dp",
	 * 8,0,8,0 gives marginLeft and marginRight, and all zeros write nothing.
	 */
	public void addMargins(int depth, ViewBean bean) {
		if(bean.layout.marginLeft == bean.layout.marginRight 
				&& bean.layout.marginTop == bean.layout.marginBottom
				&& bean.layout.marginLeft == bean.layout.marginTop
				&& bean.layout.marginLeft > 0) {
			addAttribute(depth, "android:layout_margin", String.valueOf(bean.layout.marginLeft) + "dp");
		}else{
			if(bean.layout.marginLeft > 0) {
				addAttribute(depth, "android:layout_marginLeft", String.valueOf(bean.layout.marginLeft) + "dp");
			}
			if(bean.layout.marginTop > 0) {
				addAttribute(depth, "android:layout_marginTop", String.valueOf(bean.layout.marginTop) + "dp");
			}
			if(bean.layout.marginRight > 0) {
				addAttribute(depth, "android:layout_marginRight", String.valueOf(bean.layout.marginRight) + "dp");
			}
			if(bean.layout.marginBottom > 0) {
				addAttribute(depth, "android:layout_marginBottom", String.valueOf(bean.layout.marginBottom) + "dp");
			}
		}
	}
	
	/**
	 * Same rule as addMargins, applied to padding. For example, 4 on every side gives
	 * padding="4dp".
	 */
	public void addPaddings(int depth, ViewBean bean) {
		if(bean.layout.paddingLeft == bean.layout.paddingRight 
				&& bean.layout.paddingTop == bean.layout.paddingBottom
				&& bean.layout.paddingLeft == bean.layout.paddingTop
				&& bean.layout.paddingLeft > 0) {
			addAttribute(depth, "android:padding", String.valueOf(bean.layout.paddingLeft) + "dp");
		}else{
			if(bean.layout.paddingLeft > 0) {
				addAttribute(depth, "android:paddingLeft", String.valueOf(bean.layout.paddingLeft) + "dp");
			}
			if(bean.layout.paddingTop > 0) {
				addAttribute(depth, "android:paddingTop", String.valueOf(bean.layout.paddingTop) + "dp");
			}
			if(bean.layout.paddingRight > 0) {
				addAttribute(depth, "android:paddingRight", String.valueOf(bean.layout.paddingRight) + "dp");
			}
			if(bean.layout.paddingBottom > 0) {
				addAttribute(depth, "android:paddingBottom", String.valueOf(bean.layout.paddingBottom) + "dp");
			}
		}
	}
	
	/**
	 * '?' and '@' get a backslash so Android does not read the text as a resource or attribute
	 * reference. Quote, ampersand and angle brackets become entities so the attribute value stays
	 * well formed. For example, a<"b" gives a&lt;&quot;b&quot;.
	 */
	private String replaceSpecialChar(String src) {
		CharBuffer cb = CharBuffer.wrap(src);
		String xmlString = "";
		while (cb.hasRemaining()) {
			char tempChar = cb.get();
			if (tempChar == '?')
				xmlString += "\\?";
			else if (tempChar == '@')
				xmlString += "\\@";
			else if (tempChar == '\"')
				xmlString += "&quot;";
			else if (tempChar == '&')
				xmlString += "&amp;";
			else if (tempChar == '<')
				xmlString += "&lt;";
			else if (tempChar == '>')
				xmlString += "&gt;";
			else
				xmlString += tempChar;
		}
		return xmlString;
	}

	/**
	 * Text and hint are written only when non-null and non-empty. Size is written in sp, and a
	 * text type other than bold or italic writes no textStyle.
	 */
	public void addTextParams(int depth, ViewBean bean) {
		if(bean.text.text != null && bean.text.text.length() > 0){
			addAttribute(depth, "android:text", replaceSpecialChar(bean.text.text));
		}
		if(bean.text.textSize > 0) {
			addAttribute(depth, "android:textSize", String.valueOf(bean.text.textSize) + "sp");
		}
		if(bean.text.textType == TextBean.TEXT_TYPE_BOLD) {
			addAttribute(depth, "android:textStyle", "bold");
		}else if(bean.text.textType == TextBean.TEXT_TYPE_ITALIC) {
			addAttribute(depth, "android:textStyle", "italic");
		}
		if(bean.text.textColor != 0) {
			// The mask drops the alpha byte, so 0xFF336699 gives #336699. A color value of 0 is
			// skipped entirely, while 0xFF000000 writes #000000.
			addAttribute(depth, "android:textColor", String.format("#%06X", 0xFFFFFF & bean.text.textColor));
		}
		
		// EditText only
		if(bean.type == 5) {
			if(bean.text.hint != null && bean.text.hint.length() > 0){
				addAttribute(depth, "android:hint", replaceSpecialChar(bean.text.hint));
			}
			if(bean.text.hintColor != 0) {
				addAttribute(depth, "android:textColorHint", String.format("#%06X", 0xFFFFFF & bean.text.hintColor));
			}
			if(bean.text.singleLine != 0) {
				addAttribute(depth, "android:singleLine", "true");
			}
			if(bean.text.inputType != TextBean.INPUT_TYPE_TEXT) {
				// Any input type other than plain text is turned into its attribute name by the
				// DefineProperty lookup.
				addAttribute(depth, "android:inputType", DefineProperty.getPropertyValueName(DefineProperty.PROPERTY_TYPE_INPUT_TYPE, bean.text.inputType));
			}
			// Values that match none of the listed IME constants write no imeOptions.
			if(bean.text.imeOption != TextBean.IME_OPTION_NORMAL) {
				if(bean.text.imeOption == TextBean.IME_OPTION_NONE) {
					addAttribute(depth, "android:imeOptions", "actionNone");
				}else if(bean.text.imeOption == TextBean.IME_OPTION_GO) {
					addAttribute(depth, "android:imeOptions", "actionGo");
				}else if(bean.text.imeOption == TextBean.IME_OPTION_SEARCH) {
					addAttribute(depth, "android:imeOptions", "actionSearch");
				}else if(bean.text.imeOption == TextBean.IME_OPTION_SEND) {
					addAttribute(depth, "android:imeOptions", "actionSend");
				}else if(bean.text.imeOption == TextBean.IME_OPTION_NEXT) {
					addAttribute(depth, "android:imeOptions", "actionNext");
				}else if(bean.text.imeOption == TextBean.IME_OPTION_DONE) {
					addAttribute(depth, "android:imeOptions", "actionDone");
				}
			}
		}
	}

	/**
	 * resName and scaleType are dereferenced directly, so both must be non-null. A scale type that
	 * matches none of the constants writes nothing. Rotation is written as a bare number.
	 */
	public void addImageParams(int depth, ViewBean bean) {
		if(bean.image.resName.length() > 0) {
			addAttribute(depth, "android:src", "@drawable/" + bean.image.resName);
		}
		
		if(bean.image.scaleType.equals(ImageBean.SCALE_TYPE_CENTER)) {
			addAttribute(depth, "android:scaleType", "center");
		}else if(bean.image.scaleType.equals(ImageBean.SCALE_TYPE_FIT_XY)) {
			addAttribute(depth, "android:scaleType", "fitXY");
		}else if(bean.image.scaleType.equals(ImageBean.SCALE_TYPE_FIT_START)) {
			addAttribute(depth, "android:scaleType", "fitStart");
		}else if(bean.image.scaleType.equals(ImageBean.SCALE_TYPE_FIT_END)) {
			addAttribute(depth, "android:scaleType", "fitEnd");
		}else if(bean.image.scaleType.equals(ImageBean.SCALE_TYPE_FIT_CENTER)) {
			addAttribute(depth, "android:scaleType", "fitCenter");
		}else if(bean.image.scaleType.equals(ImageBean.SCALE_TYPE_CENTER_CROP)) {
			addAttribute(depth, "android:scaleType", "centerCrop");
		}else if(bean.image.scaleType.equals(ImageBean.SCALE_TYPE_CENTER_INSIDE)) {
			addAttribute(depth, "android:scaleType", "centerInside");
		}
		
		if(bean.image.rotate != 0) {
			addAttribute(depth, "android:rotation", String.valueOf(bean.image.rotate));
		}
	}

	/**
	 * Enabled and clickable are written only when 0, as "false". Alpha is written when it is not
	 * exactly 1.0f; for example, 0.5f gives "0.5".
	 */
	public void addViewParams(int depth, ViewBean bean) {
		if(bean.enabled == 0) {
			addAttribute(depth, "android:enabled", "false");
		}
		if(bean.clickable == 0) {
			addAttribute(depth, "android:clickable", "false");
		}
		if(1.0f != bean.alpha) {
			addAttribute(depth, "android:alpha", String.valueOf(bean.alpha));
		}
		
		// CheckBox
		if(bean.type == 11) {
			if(1 == bean.checked) {
				addAttribute(depth, "android:checked", "true");
			}
		// Spinner
		}else if(bean.type == 10) {
			// Only modes 1 and 0 are mapped; any other value leaves spinnerMode out.
			if(bean.spinnerMode == 1) {
				addAttribute(depth, "android:spinnerMode", "dropdown");
			}else if(bean.spinnerMode == 0){
				addAttribute(depth, "android:spinnerMode", "dialog");
			}
		// ListView
		}else if(bean.type == 9) {
			// A divider height of 1 is omitted, and any other value is written in dp, so 0 gives
			// "0dp". Choice mode 0 is written out explicitly as "none".
			if(1 != bean.dividerHeight) {
				addAttribute(depth, "android:dividerHeight", bean.dividerHeight + "dp");
			}
			if(bean.choiceMode == 0) {
				addAttribute(depth, "android:choiceMode", "none");
			}else if(bean.choiceMode == 1) {
				addAttribute(depth, "android:choiceMode", "singleChoice");
			}else if(bean.choiceMode == 2) {
				addAttribute(depth, "android:choiceMode", "multipleChoice");
			}
		}
	}
	
	/**
	 * Only positive weights are written; zero or negative writes nothing.
	 */
	public void addWeight(int depth, ViewBean bean) {
		if(bean.layout.weight > 0) {
			addAttribute(depth, "android:layout_weight", String.valueOf(bean.layout.weight));
		}
	}
	
	public void addWeightSum(int depth, ViewBean bean) {
		if(bean.layout.weightSum > 0) {
			addAttribute(depth, "android:weightSum", String.valueOf(bean.layout.weightSum));
		}
	}

	/**
	 * Splits the flags with the Gravity masks and builds a '|'-joined list. An exact
	 * CENTER_HORIZONTAL wins over the left/right checks. Gravity.CENTER (0x11) gives
	 * "center_horizontal|center_vertical". LEFT|TOP gives "left|top", because LEFT (0x03) fails
	 * the exact 0x01 center test and RIGHT (0x05) does not match 0x03.
	 */
	public void addGravity(int depth, ViewBean bean) {
		if(bean.layout.gravity != 0) {
			String gravity = "";
			int vGravity = bean.layout.gravity & Gravity.VERTICAL_GRAVITY_MASK;
			int hGravity = bean.layout.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
			if(hGravity == Gravity.CENTER_HORIZONTAL) {
				gravity += "center_horizontal";
			}else{
				if((hGravity & Gravity.LEFT) == Gravity.LEFT) {
					if(gravity.length() > 0) gravity += "|";
					gravity += "left";
				}
				if((hGravity & Gravity.RIGHT) == Gravity.RIGHT) {
					if(gravity.length() > 0) gravity += "|";
					gravity += "right";
				}
			}
			if(vGravity == Gravity.CENTER_VERTICAL) {
                if(gravity.length() > 0) gravity += "|";
				gravity += "center_vertical";
			}else{
				if((vGravity & Gravity.TOP) == Gravity.TOP) {
					if(gravity.length() > 0) gravity += "|";
					gravity += "top";
				}
				if((vGravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
					if(gravity.length() > 0) gravity += "|";
					gravity += "bottom";
				}
			}

            addAttribute(depth, "android:gravity", gravity);
		}
	}
	
	/**
	 * Same decoding as addGravity, applied to layoutGravity and written as layout_gravity.
	 */
	public void addLayoutGravity(int depth, ViewBean bean) {
		if(bean.layout.layoutGravity != 0) {
			String gravity = "";
			int vGravity = bean.layout.layoutGravity & Gravity.VERTICAL_GRAVITY_MASK;
			int hGravity = bean.layout.layoutGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
			if(hGravity == Gravity.CENTER_HORIZONTAL) {
				gravity += "center_horizontal";
			}else{
				if((hGravity & Gravity.LEFT) == Gravity.LEFT) {
					if(gravity.length() > 0) gravity += "|";
					gravity += "left";
				}
				if((hGravity & Gravity.RIGHT) == Gravity.RIGHT) {
					if(gravity.length() > 0) gravity += "|";
					gravity += "right";
				}
			}
			if(vGravity == Gravity.CENTER_VERTICAL) {
				if(gravity.length() > 0) gravity += "|";
				gravity += "center_vertical";
			}else{
				if((vGravity & Gravity.TOP) == Gravity.TOP) {
					if(gravity.length() > 0) gravity += "|";
					gravity += "top";
				}
				if((vGravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
					if(gravity.length() > 0) gravity += "|";
					gravity += "bottom";
				}
			}


            addAttribute(depth, "android:layout_gravity", gravity);
		}
	}

    /**
     * Orientation 0 is horizontal and 1 is vertical; any other value writes no attribute.
     */
    public void addOrientation(int depth, ViewBean bean) {
        if(bean.layout.orientation == 0) {
            addAttribute(depth, "android:orientation", "horizontal");
        }else if(bean.layout.orientation == 1) {
            addAttribute(depth, "android:orientation", "vertical");
        }
    }

	/**
	 * 0xFFFFFF is treated as the default and writes nothing. 0 becomes the platform transparent
	 * color, and other values lose their alpha byte, so 0xFFFF0000 gives #FF0000. 0xFFFFFFFF does
	 * not equal 0xFFFFFF, so it writes #FFFFFF.
	 */
	public void addBackground(int depth, ViewBean bean) {
		if(bean.layout.backgroundColor != 0xFFFFFF) {
			if(bean.layout.backgroundColor == 0x00000000) {
				addAttribute(depth, "android:background", "@android:color/transparent");
			}else{
				addAttribute(depth, "android:background", String.format("#%06X", 0xFFFFFF & bean.layout.backgroundColor));
			}
		}
	}

	/**
	 * Any exception from the workspace is printed and swallowed, so this method returns normally
	 * either way.
	 */
	public void saveSource(String fileName) {
		try {
			workspace.saveFile(fileName, source);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
