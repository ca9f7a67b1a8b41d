/*
 * Shows block help on two tabs bound to a TabLayout: page 0 is a BlockDefineFragment, page 1 a
 * BlockExampleFragment. The definition fragment gets the current project's sc_id as an argument
 * only when ScDefine does not report custom edit mode for it.
 */
package com.lanvalio.sketch.editor.logic;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.lanvalio.sketch.DesignActivity;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.define.ScDefine;
import com.lanvalio.sketch.fragment.BlockDefineFragment;
import com.lanvalio.sketch.fragment.BlockExampleFragment;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;

/**
 * The block help: the block definitions (an example project's own blocks, or all blocks with
 * filters for a custom project) and the examples of invalid block usage, on two tabs.
 */
public class BlockHelperActivity extends BaseAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.block_helper);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // FragmentPagerAdapter calls getItem only for a page whose fragment it has not created
        // yet, so the argument check runs when a page is first built.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 1) return new BlockExampleFragment();
                BlockDefineFragment fragment = new BlockDefineFragment();
                Bundle args = new Bundle();
                // In custom edit mode the fragment gets an empty Bundle with no sc_id.
                if (!ScDefine.isCustomEditMode(DesignActivity.getScId())) args.putString("sc_id", DesignActivity.getScId());
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                // The page count is fixed at two: getItem treats any position but 1 as the
                // definition page, and getPageTitle any position but 0 as the example page.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // setupWithViewPager reads these titles from the adapter to label the tabs.
                return getString(position == 0 ? R.string.title_block_define : R.string.title_block_example);
            }
        });
        ((TabLayout) findViewById(R.id.tab_layout)).setupWithViewPager(pager);
    }
}
