/*
 * Shows a scrollable catalogue of block definitions, each row drawing a live Block beside its
 * name, description, deprecation mark and dependency labels. When the arguments carry a non-empty
 * sc_id, BlockHelperManager supplies the list for that id and dependencyType. Otherwise every
 * block is shown, with two rows of category filters and a search menu item that expands or
 * collapses them. A filter tap replaces blockList, rewrites filterStatus, recolors the labels and
 * notifies the adapter, which reads blockList through the fragment on each bind. filterStatus is
 * created only in the unfiltered mode, so filter code must not run when sc_id is set.
 */
package com.lanvalio.sketch.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.define.BlockDefineBean;
import com.lanvalio.sketch.editor.logic.block.Block;
import com.lanvalio.sketch.lib.base.BaseFragment;
import com.lanvalio.sketch.lib.utils.ControlUtil;
import com.lanvalio.sketch.manager.BlockHelperManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class BlockDefineFragment extends BaseFragment {
   RecyclerView list;
   ViewGroup blockFilters1;
   ViewGroup blockFilters2;
   /**
    * Maps each filter key to whether it is active; every filter label's tag must have an entry
    * here.
    */
   HashMap<String, Boolean> filterStatus;
   String scId;
   /**
    * Passed with scId to getBlocksList; nothing in this class changes it from 0.
    */
   int dependencyType = 0;
   /**
    * Nothing in this class changes it from -1, so the slide-in runs on every bind and no row is
    * marked selected.
    */
   int selectedIndex = -1;
   /**
    * Replaced, not mutated, by onCreateView and filter taps; the adapter reads whichever list this
    * field holds when it binds.
    */
   ArrayList<BlockDefineBean> blockList = new ArrayList<>();
   BlockHelperManager blHelperManager = new BlockHelperManager();

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fr_block_define, container, false);
      // The adapter is attached before blockList is loaded; it reads the field when rows are
      // bound, so the assignment below is what it shows.
      this.initView(rootView);
      Bundle bundle = this.getArguments();
      if(bundle != null) {
         this.scId = bundle.getString("sc_id");
      }

      // A non-empty sc_id gives the per-id list with no filters or menu; a missing or empty one
      // shows all blocks with filters.
      if(this.scId != null && !this.scId.isEmpty()) {
         this.blockList = this.blHelperManager.getBlocksList(this.scId, this.dependencyType);
      } else {
         this.blockList = this.blHelperManager.getBlocksListAll();
         this.filterStatus = new HashMap<>();
         // A, V and L go to the first row and C, O and F to the second; setFilterNameColor only
         // recognises each key in its own row.
         this.addBlockFilter(0, "A", this.getResources().getString(R.string.title_bl_cate_all));
         this.addBlockFilter(0, "V", this.getResources().getString(R.string.title_bl_cate_var));
         this.addBlockFilter(0, "L", this.getResources().getString(R.string.title_bl_cate_list));
         this.addBlockFilter(1, "C", this.getResources().getString(R.string.title_bl_cate_control));
         this.addBlockFilter(1, "O", this.getResources().getString(R.string.title_bl_cate_operator));
         this.addBlockFilter(1, "F", this.getResources().getString(R.string.title_bl_cate_function));
         // Runs after all six filters are added, and since each starts active, every label gets
         // its active color.
         this.setFilterNameColor();
         this.setHasOptionsMenu(true);
      }

      return rootView;
   }

   private void initView(ViewGroup rootView) {
      this.list = (RecyclerView)rootView.findViewById(R.id.block_define_list);
      this.list.setHasFixedSize(true);
      LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity().getApplicationContext());
      this.list.setLayoutManager(layoutManager);
      this.list.setAdapter(new BlockDefineFragment.BlockDefineAdapter());
      this.blockFilters1 = (ViewGroup)rootView.findViewById(R.id.block_filter1);
      this.blockFilters2 = (ViewGroup)rootView.findViewById(R.id.block_filter2);
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);
      inflater.inflate(R.menu.block_define_menu, menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      if(item.getItemId() == R.id.menu_search) {
         // Each row is toggled on its own visibility, so if only one row is shown, a tap hides it
         // and shows the other.
         if(this.blockFilters1.isShown()) {
            ControlUtil.collapse(this.blockFilters1, null);
         } else {
            ControlUtil.expand(this.blockFilters1, null);
         }

         if(this.blockFilters2.isShown()) {
            ControlUtil.collapse(this.blockFilters2, null);
         } else {
            ControlUtil.expand(this.blockFilters2, null);
         }

         handled = true;
      } else {
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   /**
    * Builds one equal-width clickable label tagged with key, registers the key as active, and
    * appends it to blockFilters1 for 0 or blockFilters2 for any other value. filterStatus must
    * already exist.
    */
   private void addBlockFilter(int filterView, String key, String filterName) {
      int padding = ControlUtil.dpToPx(this.context, 16);
      // Width 0 with weight 1 makes every filter in a row take an equal share.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
      params.weight = 1.0F;
      TextView tvFilter = new TextView(this.context);
      tvFilter.setTag(key);
      tvFilter.setTextSize(14.0F);
      tvFilter.setPadding(padding / 2, padding, padding / 2, padding);
      tvFilter.setGravity(Gravity.CENTER);
      tvFilter.setLayoutParams(params);
      tvFilter.setClickable(true);
      tvFilter.setText(filterName);
      tvFilter.setSoundEffectsEnabled(true);
      // Takes the theme's selectableItemBackground so the label shows the standard touch feedback;
      // the TypedArray is recycled right after.
      int[] attr = new int[]{android.R.attr.selectableItemBackground};
      TypedArray typedArray = this.context.obtainStyledAttributes(attr);
      tvFilter.setBackgroundResource(typedArray.getResourceId(0, 0));
      typedArray.recycle();
      this.filterStatus.put(key, Boolean.valueOf(true));
      tvFilter.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            String clickKey = (String)v.getTag();
            // A restores the full list and marks every key active, A included.
            if(clickKey.equals("A")) {
               BlockDefineFragment.this.blockList = BlockDefineFragment.this.blHelperManager.getBlocksListAll();
               Iterator<String> it = BlockDefineFragment.this.filterStatus.keySet().iterator();

               while(it.hasNext()) {
                  BlockDefineFragment.this.filterStatus.put(it.next(), Boolean.valueOf(true));
               }
            } else {
               // Any other key loads only that category and leaves just that key active; tapping
               // V, for example, sets V true and A, L, C, O and F false.
               BlockDefineFragment.this.blockList = BlockDefineFragment.this.blHelperManager.getBlocksFilterList(clickKey);
               Iterator<String> it = BlockDefineFragment.this.filterStatus.keySet().iterator();

               while(it.hasNext()) {
                  String itKey = it.next();
                  if(itKey.equals(clickKey)) {
                     BlockDefineFragment.this.filterStatus.put(itKey, Boolean.valueOf(true));
                  } else {
                     BlockDefineFragment.this.filterStatus.put(itKey, Boolean.valueOf(false));
                  }
               }
            }

            // Labels are recolored before the adapter is notified, and both rows then collapse
            // whether or not they were open.
            BlockDefineFragment.this.setFilterNameColor();
            BlockDefineFragment.this.list.getAdapter().notifyDataSetChanged();
            ControlUtil.collapse(BlockDefineFragment.this.blockFilters1, null);
            ControlUtil.collapse(BlockDefineFragment.this.blockFilters2, null);
         }
      });
      if(filterView == 0) {
         this.blockFilters1.addView(tvFilter);
      } else {
         this.blockFilters2.addView(tvFilter);
      }

   }

   /**
    * An active key gets its own color, an inactive one the shared -9079435. Each tag must have a
    * filterStatus entry, because the lookup is unboxed directly.
    */
   private void setFilterNameColor() {
      int i;
      TextView tv;
      for(i = 0; i < this.blockFilters1.getChildCount(); ++i) {
         tv = (TextView)this.blockFilters1.getChildAt(i);
         String filterKey = (String)tv.getTag();
         switch(filterKey) {
         case "A":
            if(this.filterStatus.get(filterKey).booleanValue()) {
               tv.setTextColor(-16740914);
            } else {
               tv.setTextColor(-9079435);
            }
            break;
         case "L":
            if(this.filterStatus.get(filterKey).booleanValue()) {
               tv.setTextColor(-3384542);
            } else {
               tv.setTextColor(-9079435);
            }
            break;
         case "V":
            if(this.filterStatus.get(filterKey).booleanValue()) {
               tv.setTextColor(-1147626);
            } else {
               tv.setTextColor(-9079435);
            }
         }
      }

      for(i = 0; i < this.blockFilters2.getChildCount(); ++i) {
         tv = (TextView)this.blockFilters2.getChildAt(i);
         String filterKey = (String)tv.getTag();
         switch(filterKey) {
         case "C":
            if(this.filterStatus.get(filterKey).booleanValue()) {
               tv.setTextColor(-1988310);
            } else {
               tv.setTextColor(-9079435);
            }
            break;
         case "F":
            if(this.filterStatus.get(filterKey).booleanValue()) {
               tv.setTextColor(-11899692);
            } else {
               tv.setTextColor(-9079435);
            }
            break;
         case "O":
            if(this.filterStatus.get(filterKey).booleanValue()) {
               tv.setTextColor(-10701022);
            } else {
               tv.setTextColor(-9079435);
            }
         }
      }

   }

   /**
    * The list is read from the enclosing fragment on every call, so the count and the bound rows
    * follow the latest filter.
    */
   public class BlockDefineAdapter extends RecyclerView.Adapter<BlockDefineAdapter.ViewHolder> {
      @Override
      public BlockDefineFragment.BlockDefineAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
         View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.block_define_item, viewGroup, false);
         return new BlockDefineFragment.BlockDefineAdapter.ViewHolder(v);
      }

      @Override
      public void onBindViewHolder(BlockDefineFragment.BlockDefineAdapter.ViewHolder viewHolder, int position) {
         // The position indexes the current blockList, so the list must not change without a notify
         // call.
         BlockDefineBean bean = BlockDefineFragment.this.blockList.get(position);
         // Clears the Block left from the row's previous item before the new one is added.
         viewHolder.areaBlock.removeAllViews();
         Block block;
         // The initializeLogic block is drawn with a localized spec string instead of the bean's
         // own spec.
         if(bean.blockOpCode.equals("initializeLogic")) {
            block = new Block(BlockDefineFragment.this.getContext(), -1, BlockDefineFragment.this.getString(R.string.root_spec_initialize), bean.blockType, bean.blockOpCode);
            viewHolder.areaBlock.addView(block);
         } else {
            block = new Block(BlockDefineFragment.this.getContext(), -1, bean.blockSpec, bean.blockType, bean.blockOpCode);
            viewHolder.areaBlock.addView(block);
         }

         viewHolder.tvBlockName.setText(BlockDefineFragment.this.getString(bean.blockKindRes));
         viewHolder.tvBlockDesc.setText(Html.fromHtml(BlockDefineFragment.this.getString(bean.blockDescRes)));
         // Both branches set alpha and visibility, because a recycled holder keeps the state from
         // its last item.
         if(bean.deprecated) {
            viewHolder.tvBlockDesc.setAlpha(0.5F);
            viewHolder.tvDeprecated.setVisibility(View.VISIBLE);
         } else {
            viewHolder.tvBlockDesc.setAlpha(1.0F);
            viewHolder.tvDeprecated.setVisibility(View.GONE);
         }

         // Both dependency labels reset to the default color first; type 1 highlights the view
         // label, type 2 the logic label, and any other value leaves both at default.
         viewHolder.tvDependView.setTextColor(-4342339);
         viewHolder.tvDependLogic.setTextColor(-4342339);
         switch(bean.blockDependencyType) {
         case 1:
            viewHolder.tvDependView.setTextColor(-12723);
            break;
         case 2:
            viewHolder.tvDependLogic.setTextColor(-20096);
         }

         // Slides the row up from its measured height to its resting place over 500 ms.
         if(position >= BlockDefineFragment.this.selectedIndex) {
            Animator slideInBottom = ObjectAnimator.ofFloat(viewHolder.layout, View.TRANSLATION_Y, new float[]{viewHolder.layout.getMeasuredHeight(), 0.0F});
            slideInBottom.setDuration(500L).start();
            slideInBottom.setInterpolator(new AccelerateInterpolator());
         }

         // Set on every bind so a recycled row loses a stale selected state.
         viewHolder.itemView.setSelected(BlockDefineFragment.this.selectedIndex == position);
      }

      @Override
      public int getItemCount() {
         return BlockDefineFragment.this.blockList.size();
      }

      /**
       * Holds the row's subviews, looked up once per inflated row instead of on each bind.
       */
      class ViewHolder extends RecyclerView.ViewHolder {
         public View layout;
         public RelativeLayout areaBlock;
         public TextView tvBlockName;
         public TextView tvBlockDesc;
         public TextView tvDependView;
         public TextView tvDependLogic;
         public TextView tvDeprecated;

         public ViewHolder(View itemView) {
            super(itemView);
            this.layout = itemView.findViewById(R.id.layout_block_define_item);
            this.areaBlock = (RelativeLayout)itemView.findViewById(R.id.area_block);
            this.tvBlockName = (TextView)itemView.findViewById(R.id.tv_block_name);
            this.tvBlockDesc = (TextView)itemView.findViewById(R.id.tv_block_desc);
            this.tvDependView = (TextView)itemView.findViewById(R.id.tv_depend_view);
            this.tvDependLogic = (TextView)itemView.findViewById(R.id.tv_depend_logic);
            this.tvDeprecated = (TextView)itemView.findViewById(R.id.tv_block_deprecated);
         }
      }
   }
}
