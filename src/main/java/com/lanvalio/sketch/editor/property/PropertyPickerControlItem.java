/*
 * A property row whose value is the id of another view in the same layout, picked from a
 * single-choice dialog. setKey sets the row's label, setFilename decides which layout's views are
 * offered, and setValue shows the choice, with "-" for none. A click opens the dialog only for
 * keys 0 to 7. The accept button writes the checked id back through setValue.
 */
package com.lanvalio.sketch.editor.property;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.define.DefineProperty;
import com.lanvalio.sketch.define.ViewBean;
import com.lanvalio.sketch.lib.utils.LayoutUtil;
import com.lanvalio.sketch.manager.DesignDataManager;

import java.util.ArrayList;

public class PropertyPickerControlItem extends RelativeLayout implements View.OnClickListener {

	private TextView		tvName;
	private TextView		tvValue;

	private int				mKey = -1;
	/**
	 * Empty until setValue is called. A null or empty value is displayed as "-".
	 */
	private String			mValue = "";

	/**
	 * Kept as a field so the button listeners, which are created before the dialog exists, can
	 * dismiss it once create has assigned it.
	 */
	private AlertDialog				mDlg;
	private ViewGroup				content;

	// Save data
	private ViewBean		currentBean = null;
	/**
	 * Passed to DesignDataManager.getAllViews when the popup is built, so it must be set before
	 * the first click.
	 */
	private String 			filename = "";
	
	public PropertyPickerControlItem(Context context) {
		super(context);
		init(context);
	}

	public PropertyPickerControlItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		LayoutUtil.inflate(context, this, R.layout.property_selector_item);
		tvName = (TextView)findViewById(R.id.tv_name); 
		tvValue = (TextView)findViewById(R.id.tv_value);
		setOnClickListener(this);
		setSoundEffectsEnabled(true);
	}
	
	public void setKey(int key) {
		mKey = key;
		tvName.setText(DefineProperty.getPropertyPickerKeyName(key));
	}
	
	public int getKey() {
		return mKey;
	}
	
	public void setValue(String value) {
		mValue = value;
		if (mValue == null || mValue.length() <= 0) 
			tvValue.setText("-");
		else tvValue.setText(value);
	}
	
	public String getValue() {
		return mValue;
	}
	
	public void setCurrentBean(ViewBean bean) {
		currentBean = bean;
	}
	
	public ViewBean getCurrentBean() {
		return currentBean;
	}
	
	public void setFilename(String value) {
		filename = value;
	}
	
	public String getFilename() {
		return filename;
	}
	
	@Override
	public void onClick(View v) {
		// Any other key, including the default -1, makes the click do nothing.
		switch(mKey) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				showPickerPopup();
				break;
		}
	}
	
	private void showPickerPopup() {
		View view = LayoutUtil.inflate(getContext(), R.layout.property_popup_selector_single);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setView(view);
		builder.setTitle(tvName.getText());
		
		content = (ViewGroup)view.findViewById(R.id.rg_content);

		ArrayList<ViewBean> arr = DesignDataManager.getAllViews(filename);
		// "-" is always the first entry and stands for no view.
		content.addView(createSingleItem("-"));
		for (ViewBean bean : arr)
			content.addView(createSingleItem(bean.id));
		int iCnt = content.getChildCount();
		// The first button is checked up front as a fallback. The loop then stops at the first
		// button whose text equals mValue and checks it. For example, with mValue "btn1" and
		// entries "-", "text1", "btn1", the third button ends up checked.
		for (int i = 0; i < iCnt; i++) {
			RadioButton radio = (RadioButton)content.getChildAt(i);
			if (i == 0) radio.setChecked(true);
			if (radio.getText().equals(mValue)) {
				radio.setChecked(true);
				break;
			}
		}
		
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDlg.dismiss();
			}
		});

		builder.setPositiveButton(R.string.btn_accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Takes the text of the first checked button. Picking "-" stores the literal "-"
				// as the value.
				int iCnt = content.getChildCount();
				for (int i = 0; i < iCnt; i++) {
					RadioButton b = (RadioButton)content.getChildAt(i);
					if (b.isChecked()) {
						setValue(b.getText().toString());
						break;
					}				
				}
				mDlg.dismiss();
			}
		});
		
		mDlg = builder.create();
		mDlg.show();
	}
	
	private RadioButton createSingleItem(String name) {
		RadioButton b = new RadioButton(getContext());
		b.setText(name);
		float dip = LayoutUtil.getDip(getContext(), 1);
		// 40dp tall. With a density factor of 2.0 that is 80 pixels.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(40 * dip));		
		b.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		b.setLayoutParams(lp);
		return b;
	}

}
