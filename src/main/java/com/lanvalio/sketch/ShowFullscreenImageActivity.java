/*
 * Pages through the "images" urls full screen on a black ViewPager, with one ImageView per page
 * loaded by Glide. The adapter creates and removes page views as the pager asks for them, and the
 * pager then jumps to the "pos" extra.
 */
package com.lanvalio.sketch;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lanvalio.sketch.fragment.SharedListFragment;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;

import java.util.ArrayList;

/**
 * The screenshots of the extra "images" (urls) one per page, starting at the extra "pos".
 */
public class ShowFullscreenImageActivity extends BaseAppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ArrayList<String> images = getIntent().getStringArrayListExtra("images");
		ViewPager pager = new ViewPager(this);
		pager.setBackgroundColor(Color.BLACK);
		setContentView(pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				// A missing extra gives no pages.
				return images == null ? 0 : images.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(container.getContext());
				// Uses the shared list's signature, which is part of Glide's cache key; a failed
				// load shows default_image.
				Glide.with(context).load(images.get(position)).signature(SharedListFragment.getSignature())
						.error(R.drawable.default_image).into(imageView);
				container.addView(imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The page object is the ImageView itself, so identity is the test.
				return view == object;
			}
		});
		// Set after the adapter, so the position refers to its pages; without the extra it opens
		// the first image.
		pager.setCurrentItem(getIntent().getIntExtra("pos", 0));
	}
}
