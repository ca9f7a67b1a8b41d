/*
 * A property row for choosing an image, showing the image's name and a thumbnail. The thumbnail
 * comes from a packaged drawable when the ResourceManager reports the name as a built-in resource
 * or the name is "default_image". Otherwise it comes from the file path the manager gives, loaded
 * with Glide. A click opens a dialog that pairs a RadioGroup of unlabeled buttons with a parallel
 * list of name-and-thumbnail rows, matched by index. Accepting stores the checked button's tag
 * through setValue. setResourceManager must be called before setValue or a click, because both use
 * the manager.
 */
package com.lanvalio.sketch.editor.property;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvalio.sketch.DesignActivity;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.define.DefineProperty;
import com.lanvalio.sketch.define.ProjectResourceBean;
import com.lanvalio.sketch.define.ScDefine;
import com.lanvalio.sketch.lib.utils.LayoutUtil;
import com.lanvalio.sketch.manager.ResourceManager;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class PropertyResourceItem extends RelativeLayout implements View.OnClickListener {

	private TextView		tvName;
	private TextView		tvValue;
	private ImageView		img;

	private int				mKey;
	private String			mValue;

	private Context context;
	/**
	 * No constructor sets this, so it stays null until setResourceManager is called.
	 */
	private ResourceManager resourceManager;
	private AlertDialog dialog;
	/**
	 * rg and content are filled in the same loop and in the same order, so child i of one matches
	 * child i of the other.
	 */
	private RadioGroup rg;
	private LinearLayout content;

	/**
	 * With clickable false no click listener is attached, so the row only displays a value.
	 */
	public PropertyResourceItem(Context context, boolean clickable) {
		super(context);
		init(context, clickable);
	}

	public PropertyResourceItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, true);
	}

	public void setResourceManager(ResourceManager resourceManager) {
		this.resourceManager = resourceManager;
	}
	
	private void init(Context context, boolean clickable) {
		this.context = context;
		LayoutUtil.inflate(context, this, R.layout.property_resource_item);
		tvName = (TextView)findViewById(R.id.tv_name); 
		tvValue = (TextView)findViewById(R.id.tv_value);
		img = (ImageView)findViewById(R.id.view_image);
		if (clickable) {
			setOnClickListener(this);	
			setSoundEffectsEnabled(true);
		}
	}
	
	public void setKey(int key) {
		mKey = key;
		// The key maps to a string resource name. If no such string exists, the identifier is 0
		// and the label is left unchanged.
		int resIdentifier = getResources().getIdentifier(DefineProperty.getPropertyResourceKeyName(key), "string", getContext().getPackageName());
		if (resIdentifier > 0)
			tvName.setText(getResources().getString(resIdentifier));
	}
	
	public int getKey() {
		return mKey;
	}
	
	public void setValue(String value) {
		mValue = value;
		tvValue.setText(value);

		if (resourceManager.getImageTypeFromName(value) == ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE) {
			img.setImageResource(getContext().getResources().getIdentifier(value, "drawable", getContext().getPackageName()));
		} else if (value.equals("default_image")) {
			img.setImageResource(getContext().getResources().getIdentifier(value, "drawable", getContext().getPackageName()));
		} else {
			// If the file cannot be loaded, Glide shows the grey remove icon instead.
			Uri uri = Uri.fromFile(new File(resourceManager.getImagePathFromName(value)));
			Glide.with(getContext()).load(uri).signature(ResourceManager.getSignature())
					.error(R.drawable.ic_remove_grey600_24dp).into(img);
		}
	}
	
	public String getValue() {
		return mValue;
	}
	
	@Override
	public void onClick(View v) {
		showPopup();
	}

	private void showPopup() {
		final ScrollView scrollView;

		View view = LayoutUtil.inflate(getContext(), R.layout.property_popup_selector_color);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setView(view);
		builder.setTitle(tvName.getText());

		scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
		rg = (RadioGroup)view.findViewById(R.id.rg);
		content = (LinearLayout)view.findViewById(R.id.content);

		RadioButton selectedRd = null;
		ArrayList<String> images = resourceManager.getImageNames();
		// In custom edit mode "default_image" is put at the front of the list. It then becomes the
		// first button and therefore the fallback choice.
		if (ScDefine.isCustomEditMode(DesignActivity.getScId())) {
			images.add(0, "default_image");
		}

		for (String s : images) {
			RadioButton rd = createRadioButton(s);
			rg.addView(rd);

			// selectedRd remembers the button that matches the current value, so the dialog can
			// scroll to it once shown.
			if (s.equals(mValue)) {
				rd.setChecked(true);
				selectedRd = rd;
			}
			LinearLayout rn;
			// In custom edit mode only "default_image" is read from drawables and every other name
			// from its file. Outside that mode every name is looked up as a drawable.
			if (ScDefine.isCustomEditMode(DesignActivity.getScId())) {
				if (s.equals("default_image")) {
					rn = createRadioImage(s, true);
				} else {
					rn = createRadioImage(s, false);
				}
			} else {
				rn = createRadioImage(s, true);
			}
			rn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tapped row's position in content picks the button at the same position
					// in rg.
					int iIdx = content.indexOfChild(v);
					RadioButton b = (RadioButton) rg.getChildAt(iIdx);
					b.setChecked(true);
				}
			});
			content.addView(rn);
		}
		// With no images there is no button to fall back to, and nothing is checked.
		if (selectedRd == null && rg.getChildCount() > 0) {
			selectedRd = (RadioButton)rg.getChildAt(0);
			selectedRd.setChecked(true);
		}

		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setPositiveButton(R.string.btn_accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int iCnt = rg.getChildCount();
				for (int i = 0; i < iCnt; i++) {
					RadioButton b = (RadioButton)rg.getChildAt(i);
					if (b.isChecked()) {
						// The name is held in the tag rather than the text, because
						// createRadioButton leaves the text empty.
						setValue(b.getTag().toString());
						break;
					}
				}
				dialog.dismiss();
			}
		});

		dialog = builder.create();

		// Copied into an effectively final local so the anonymous show listener can capture it.
		RadioButton finalSelectedRd = selectedRd;
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				if (finalSelectedRd != null) {
					// Runs once the dialog is showing, when the button has been laid out and getY
					// reflects its place.
					scrollView.smoothScrollTo(0, (int) finalSelectedRd.getY());
				}
			}
		});

		dialog.show();
	}

	private RadioButton createRadioButton(String name) {
		RadioButton b = new RadioButton(getContext());
		b.setText("");
		b.setTag(name);
		float dip = LayoutUtil.getDip(getContext(), 1);
		// 60dp high, the same as each row from createRadioImage, so the two index-matched columns
		// keep equal heights.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)(60 * dip));
		b.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		b.setLayoutParams(lp);
		return b;
	}

	private LinearLayout createRadioImage(String name, boolean fromRes) {
		float dip = LayoutUtil.getDip(getContext(), 1);

		LinearLayout linear = new LinearLayout(getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(60 * dip));
		linear.setLayoutParams(lp);
		linear.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		linear.setOrientation(LinearLayout.HORIZONTAL);

		TextView tv = new TextView(getContext());
		// Zero width with weight 1 lets the name take whatever width the 48dp thumbnail leaves.
		LinearLayout.LayoutParams lpTv = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpTv.weight = 1.0f;
		tv.setLayoutParams(lpTv);
		tv.setText(name);
		linear.addView(tv);

		ImageView img = new ImageView(getContext());
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		img.setLayoutParams(new LinearLayout.LayoutParams((int)(48 * dip), (int)(48 * dip)));

		if (fromRes) {
			img.setImageResource(getContext().getResources().getIdentifier(name, "drawable", getContext().getPackageName()));
		} else {
			Uri uri = Uri.fromFile(new File(resourceManager.getImagePathFromName(name)));
			Glide.with(getContext()).load(uri)
					.signature(ResourceManager.getSignature())
					.error(R.drawable.ic_remove_grey600_24dp)
					.into(img);
		}
		// The grey background shows behind the thumbnail, for example through transparent areas of
		// an image.
		img.setBackgroundColor(0xFFBDBDBD);
		linear.addView(img);

		return linear;
	}

}
