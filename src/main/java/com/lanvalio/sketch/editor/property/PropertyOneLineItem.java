/*
 * A settings-style row that shows a name and an optional right-hand icon, and carries an integer
 * key so a shared click handler can tell rows apart. init inflates the layout and looks up both
 * child views, so every setter relies on the constructor having run.
 */
package com.lanvalio.sketch.editor.property;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.utils.LayoutUtil;

public class PropertyOneLineItem extends RelativeLayout {

	private TextView		tvName;
	private ImageView		imgRight;

	/**
	 * Stays -1 until setKey is called.
	 */
	private int				mKey = -1;
	
	public PropertyOneLineItem(Context context) {
		super(context);
		init(context);
	}

	public PropertyOneLineItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);		
	}
	
	private void init(Context context) {
		LayoutUtil.inflate(context, this, R.layout.property_one_line_item);
		tvName = (TextView)findViewById(R.id.tv_name);
		imgRight = (ImageView)findViewById(R.id.img_right);
		setClickable(true);
	}
	
	public void setKey(int key) {
		mKey = key;
	}
	
	public void setName(String name) {
		tvName.setText(name);
	}
	
	public int getKey() {
		return mKey;
	}
	
	public void setImgRes(int res) {
		// Zero or negative ids are ignored, which leaves the current image in place.
		if (res > 0)
			imgRight.setImageResource(res);
	}
	
	public void setImgRightVisiable(int visiable) {
		imgRight.setVisibility(visiable);
	}
	
	@Override
	public void setAlpha(float alpha) {
		imgRight.setAlpha(alpha);
	}
}
