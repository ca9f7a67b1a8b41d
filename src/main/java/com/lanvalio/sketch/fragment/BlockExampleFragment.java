/*
 * Shows a scrolling list of six example block programs. Each row has rendered blocks, a title and
 * an HTML description. initView fills blockList with one entry per usage constant and attaches the
 * adapter. On each bind, the adapter asks getBlockUsageData and getBlockUsageExtraData for
 * BlockBean lists keyed by that row's constant, and loadBlocks turns them into linked Block views
 * inside a BlockPane. blockList is the state shared between initView and the adapter, so it must
 * be filled before the adapter is set.
 */
package com.lanvalio.sketch.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.define.BlockBean;
import com.lanvalio.sketch.editor.logic.block.Block;
import com.lanvalio.sketch.editor.logic.block.BlockArg;
import com.lanvalio.sketch.editor.logic.block.BlockPane;
import com.lanvalio.sketch.lib.base.BaseFragment;
import com.lanvalio.sketch.lib.utils.LayoutUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BlockExampleFragment extends BaseFragment {

    RecyclerView lvBlocks;

    /**
     * One entry per row in display order; the adapter reads it by position, so index i is row i.
     */
    ArrayList<BlockUsageBean> blockList = new ArrayList<>();

    /**
     * Row model pairing the usage constant, which selects which blocks are drawn, with the title
     * and the description text.
     */
    class BlockUsageBean
    {
        public int blockUsage;
        public String blockName;
        public String blockDesc;

        public BlockUsageBean(int blockUsage, String blockName, String blockDesc)
        {
            this.blockUsage = blockUsage;
            this.blockName = blockName;
            this.blockDesc = blockDesc;
        }
    }

    /**
     * Keys passed to getBlockUsageData and getBlockUsageExtraData; each value selects one
     * example's block set.
     */
    public static final int BLOCK_USAGE_1 = 1;
    public static final int BLOCK_USAGE_2 = 2;
    public static final int BLOCK_USAGE_3 = 3;
    public static final int BLOCK_USAGE_4 = 4;
    public static final int BLOCK_USAGE_5 = 5;
    public static final int BLOCK_USAGE_6 = 6;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fr_block_example, container, false);
        initView(rootView);
        return rootView;
    }

    private void initView(ViewGroup rootView)
    {
        // The fragment may outlive its view, so a new view starts from an empty list.
        blockList.clear();
        // The order of these adds fixes row positions 0 to 5, which the height switch in
        // onBindViewHolder depends on.
        blockList.add(new BlockUsageBean(BLOCK_USAGE_1, "Invalid list operation", getString(R.string.desc_bl_invalid_1)));
        blockList.add(new BlockUsageBean(BLOCK_USAGE_2, "Invalid arithmetical operation", getString(R.string.desc_bl_invalid_2)));
        blockList.add(new BlockUsageBean(BLOCK_USAGE_3, "Invalid string operation", getString(R.string.desc_bl_invalid_3)));
        blockList.add(new BlockUsageBean(BLOCK_USAGE_4, "Invalid toNumber block operation", getString(R.string.desc_bl_invalid_4)));
        blockList.add(new BlockUsageBean(BLOCK_USAGE_5, "Unreachable statement", getString(R.string.desc_bl_invalid_5)));
        blockList.add(new BlockUsageBean(BLOCK_USAGE_6, "Invalid intent operation", getString(R.string.desc_bl_invalid_6)));

        this.lvBlocks = (RecyclerView)rootView.findViewById(R.id.block_example_list);
        // The row set is built in initView and never changes size afterwards.
        this.lvBlocks.setHasFixedSize(true);

        // context is not declared in this class, so it comes from BaseFragment.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);

        this.lvBlocks.setLayoutManager(layoutManager);
        this.lvBlocks.setAdapter(new BlockExampleAdapter());
    }

    public class BlockExampleAdapter extends RecyclerView.Adapter<BlockExampleAdapter.ViewHolder>
    {
        /**
         * Not assigned in the shown code, so it keeps its default 0 and row 0 is the one bound as
         * selected.
         */
        int selectedIndex;
        /**
         * Caches the four child views once per inflated row, so binding does no repeated
         * findViewById lookups.
         */
        class ViewHolder extends RecyclerView.ViewHolder
        {
            public BlockPane areaBlock;
            public BlockPane extraAreaBlock;
            public TextView tvBlockName;
            public TextView tvBlockDesc;

            public ViewHolder(View itemView)
            {
                super(itemView);
                this.areaBlock = (BlockPane)itemView.findViewById(R.id.area_block);
                this.extraAreaBlock = (BlockPane)itemView.findViewById(R.id.extra_area_block);
                this.tvBlockName = (TextView)itemView.findViewById(R.id.tv_block_name);
                this.tvBlockDesc = (TextView)itemView.findViewById(R.id.tv_block_desc);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
        {
            // Inflating against the parent with attachToRoot false gives correct layout params
            // while letting RecyclerView add the view.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.block_usage_item, viewGroup, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position)
        {
            // Blocks are rebuilt on every bind; loadBlocks clears the pane first, so a recycled
            // holder does not keep the previous row's blocks.
            ArrayList<BlockBean> arr = getBlockUsageData(blockList.get(position).blockUsage);
            loadBlocks(viewHolder.areaBlock, arr);

            // Pane heights in dp per row position, with 80 as the fallback for positions beyond 5;
            // for example, position 4 gets 110 dp, which LayoutUtil.getDip converts to pixels.
            int height = 80;
            switch(position)
            {
                case 0: height = 80; break;
                case 1: height = 60; break;
                case 2: height = 80; break;
                case 3: height = 60; break;
                case 4: height = 110; break;
                case 5: height = 100; break;
            }
            // Edits the existing layout params in place; the new height applies on the next layout
            // pass.
            viewHolder.areaBlock.getLayoutParams().height = (int)LayoutUtil.getDip(getContext(), height);

            ArrayList<BlockBean> extra = getBlockUsageExtraData(blockList.get(position).blockUsage);
            // Only BLOCK_USAGE_6 yields extra blocks; for other rows GONE removes the pane from
            // the layout entirely.
            if(extra.size() <= 0)
            {
                viewHolder.extraAreaBlock.setVisibility(View.GONE);
            }
            else
            {
                loadBlocks(viewHolder.extraAreaBlock, extra);
                // Setting VISIBLE here is needed because a recycled holder may have been hidden by
                // an earlier bind.
                viewHolder.extraAreaBlock.setVisibility(View.VISIBLE);
                viewHolder.extraAreaBlock.getLayoutParams().height = (int)LayoutUtil.getDip(getContext(), 60);
            }


            viewHolder.tvBlockName.setText(blockList.get(position).blockName);
            // Descriptions are string resources that may carry HTML markup, which Html.fromHtml
            // turns into styled text.
            viewHolder.tvBlockDesc.setText(Html.fromHtml(blockList.get(position).blockDesc));
            // Marks the row selected so any selector-based background can style it.
            viewHolder.itemView.setSelected(selectedIndex == position);
        }

        @Override
        public int getItemCount()
        {
            return blockList.size();
        }

    }

    /**
     * Returns beans whose ids are numeric strings starting at 10; the root 10 links to 11 through
     * nextBlock. A parameter starting with @ names another bean that fills that argument. An
     * unknown usage value returns only the root.
     */
    public ArrayList<BlockBean> getBlockUsageData(int blockUsage)
    {
        ArrayList<BlockBean> result = new ArrayList<>();

        BlockBean root;
        String rootSpec = getString(R.string.root_spec_initialize);
        // Usage 6 swaps the root text for an event caption built from two strings around " button
        // "; the opcode stays the same.
        if(blockUsage == BLOCK_USAGE_6)
            rootSpec = getString(R.string.root_spec_when) + " button " + getString(R.string.root_spec_onclicked);

        root = new BlockBean("10", rootSpec, "h", "initializeLogic");
        root.nextBlock = 11;
        result.add(root);

        if(blockUsage == BLOCK_USAGE_1)
        {
            BlockBean bean1 = new BlockBean("11", "", " ", "clearList");
            bean1.parameters.add("list");
            bean1.nextBlock = 12;
            result.add(bean1);

            BlockBean bean2 = new BlockBean("12", "", " ", "deleteList");
            bean2.parameters.add("1");
            bean2.parameters.add("list");
            result.add(bean2);
        }
        else if(blockUsage == BLOCK_USAGE_2)
        {
            BlockBean bean1 = new BlockBean("11", "", " ", "setVarInt");
            bean1.parameters.add("idx");
            // "@12" nests block 12 as setVarInt's second argument; block 12 has no nextBlock
            // because it is a value, not a stacked statement.
            bean1.parameters.add("@12");
            result.add(bean1);

            BlockBean bean2 = new BlockBean("12", "", "d", "/");
            // The divisor 0 makes this a division of 10 by zero.
            bean2.parameters.add("10");
            bean2.parameters.add("0");
            result.add(bean2);
        }
        else if(blockUsage == BLOCK_USAGE_3)
        {
            BlockBean bean1 = new BlockBean("11", "", " ", "setVarString");
            bean1.parameters.add("str");
            bean1.parameters.add("ABC");
            bean1.nextBlock = 12;
            result.add(bean1);

            BlockBean bean2 = new BlockBean("12", "", " ", "setVarString");
            bean2.parameters.add("str");
            bean2.parameters.add("@13");
            result.add(bean2);

            // Arguments chain inward: block 12 takes 13 as its value, and 13 takes getVar block 14
            // as its first argument, with 0 and 4 as the other two.
            BlockBean bean3 = new BlockBean("13", "", "s", "stringSub");
            bean3.parameters.add("@14");
            bean3.parameters.add("0");
            bean3.parameters.add("4");
            result.add(bean3);

            // The variable name travels in the spec here, not in parameters, unlike the other
            // beans.
            BlockBean bean4 = new BlockBean("14", "str", "s", "getVar");
            result.add(bean4);
        }
        else if(blockUsage == BLOCK_USAGE_4)
        {
            BlockBean bean1 = new BlockBean("11", "", " ", "setVarInt");
            bean1.parameters.add("idx");
            bean1.parameters.add("@12");
            result.add(bean1);

            BlockBean bean2 = new BlockBean("12", "", "d", "toNumber");
            // toNumber receives the literal text A as its only argument.
            bean2.parameters.add("A");
            result.add(bean2);
        }
        else if(blockUsage == BLOCK_USAGE_5)
        {
            // subStack1 puts block 12 inside the loop body; nextBlock puts block 13 after the
            // loop.
            BlockBean bean1 = new BlockBean("11", "", "c", "forever");
            bean1.subStack1 = 12;
            bean1.nextBlock = 13;
            result.add(bean1);

            BlockBean bean2 = new BlockBean("12", "", " ", "setVarString");
            bean2.parameters.add("str");
            bean2.parameters.add("A");
            result.add(bean2);

            BlockBean bean3 = new BlockBean("13", "", "f", "break");
            result.add(bean3);
        }
        else if(blockUsage == BLOCK_USAGE_6)
        {
            // nextBlock links 11, then 12, then 13 into one vertical stack under the event root.
            BlockBean bean1 = new BlockBean("11", "", " ", "intentSetAction");
            bean1.parameters.add("intent");
            bean1.parameters.add("ACTION_CALL");
            bean1.nextBlock = 12;
            result.add(bean1);

            BlockBean bean2 = new BlockBean("12", "", " ", "intentSetData");
            bean2.parameters.add("intent");
            bean2.parameters.add("http://google.com");
            bean2.nextBlock = 13;
            result.add(bean2);

            BlockBean bean3 = new BlockBean("13", "", " ", "startActivity");
            bean3.parameters.add("intent");
            result.add(bean3);
        }

        return result;
    }

    /**
     * Only BLOCK_USAGE_6 produces blocks: a second root, reusing id 10, followed by a single
     * startActivity. Every other value returns an empty list, which makes the adapter hide the
     * extra pane.
     */
    public ArrayList<BlockBean> getBlockUsageExtraData(int blockUsage)
    {
        ArrayList<BlockBean> result = new ArrayList<>();

        if(blockUsage == BLOCK_USAGE_6)
        {
            BlockBean root;
            String rootSpec = getString(R.string.root_spec_initialize);
            if(blockUsage == BLOCK_USAGE_6)
                rootSpec = getString(R.string.root_spec_when) + " button " + getString(R.string.root_spec_onclicked);

            root = new BlockBean("10", rootSpec, "h", "initializeLogic");
            root.nextBlock = 11;
            result.add(root);

            if(blockUsage == BLOCK_USAGE_6)
            {
                BlockBean bean1 = new BlockBean("11", "", " ", "startActivity");
                bean1.parameters.add("intent");
                result.add(bean1);
            }
        }

        return result;
    }

    public void loadBlocks(BlockPane area, ArrayList<BlockBean> data)
    {
        // Clearing first keeps repeated binds on the same pane from stacking old blocks.
        area.removeAllViews();

        // Maps id to Block so the second pass can resolve links; with duplicate ids, the later
        // block replaces the earlier one in the map.
        Map<Integer, Block> map = new HashMap<Integer, Block>();

        if(data != null)
        {
            boolean isFirst = true;

            Block root = null;

            // All blocks are created before any linking, because a bean can refer to an id later
            // in the list, as 11 refers to 12.
            for (BlockBean bean : data)
            {
                // Integer.valueOf throws NumberFormatException if a bean id is not numeric.
                Block block = new Block(getContext(), Integer.valueOf(bean.id), bean.spec, bean.type, bean.opCode);
                block.pane = area;

                // Lookups below use bean.id, so this map works only if the tag holds the id given
                // to the constructor.
                map.put((Integer) block.getTag(), block);
                area.addView(block);

                // The first bean in the list becomes the root that is laid out at the end.
                if(isFirst)
                {
                    root = block;
                    isFirst = false;
                }
            }

            for (BlockBean bean : data)
            {
                Block bCurrent = map.get(Integer.valueOf(bean.id));
                if(bCurrent != null)
                {
                    // Negative link values mean no link; ids that are absent from the map are
                    // skipped silently.
                    if(bean.subStack1 >= 0)
                    {
                        Block sub1 = map.get(bean.subStack1);
                        if(sub1 != null)
                            bCurrent.insertBlockSub1(sub1);
                    }
                    if(bean.subStack2 >= 0)
                    {
                        Block sub2 = map.get(bean.subStack2);
                        if(sub2 != null)
                            bCurrent.insertBlockSub2(sub2);
                    }
                    if(bean.nextBlock >= 0)
                    {
                        Block next = map.get(bean.nextBlock);
                        if(next != null)
                            bCurrent.insertBlock(next);
                    }

                    // Parameter i fills args.get(i); null or empty strings leave that argument
                    // untouched.
                    int count = bean.parameters.size();
                    for(int i = 0; i < count; i++)
                    {
                        String s = bean.parameters.get(i);
                        if(s != null && s.length() > 0)
                        {
                            // "@<id>" refers to another block that fills this argument
                            if(s.charAt(0) == '@')
                            {
                                // For example, "@13" gives id 13; text after @ that is not numeric
                                // throws NumberFormatException.
                                int id = Integer.valueOf(s.substring(1));
                                Block param = map.get(id);
                                if(param != null)
                                {
                                    bCurrent.replaceArgWithBlock(bCurrent.args.get(i), param);
                                }
                            }
                            else
                            {
                                ((BlockArg) bCurrent.args.get(i)).setArgValue(s);
                                // Changing the argument text changes the block's width, so the
                                // parent chain is resized to match.
                                bCurrent.recalcWidthToParent();
                            }
                        }
                    }
                }
            }

            // Layout runs once from the root, after every link is made, so the whole connected
            // stack is positioned in one pass.
            root.fixLayout();
        }
    }
}
