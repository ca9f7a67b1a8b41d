/*
 * A drag-and-drop block editor for one event's logic. onCreate builds the category bar and
 * palette, adds a root block and rebuilds the saved chain from ProjectData; onPause writes the
 * pane's blocks back under the same key. Touches on palette and pane blocks drive one drag state:
 * a palette pick or an 8dp move starts a drag, moves reposition the block and look for a join
 * target, and release joins, puts back or removes it. Taps on argument slots open a dialog whose
 * choice returns through overridable hooks that set the value and relayout the block.
 */
package com.lanvalio.sketch.editor.logic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvalio.sketch.DesignActivity;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.define.BlockBean;
import com.lanvalio.sketch.define.BlockDefineBean;
import com.lanvalio.sketch.define.ProjectFileBean;
import com.lanvalio.sketch.define.ComponentBean;
import com.lanvalio.sketch.define.ScDefine;
import com.lanvalio.sketch.define.ViewBean;
import com.lanvalio.sketch.editor.logic.block.Block;
import com.lanvalio.sketch.editor.logic.block.BlockArg;
import com.lanvalio.sketch.editor.logic.block.BlockPane;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.lanvalio.sketch.manager.BlockHelperManager;
import com.lanvalio.sketch.manager.DesignDataManager;
import com.lanvalio.sketch.manager.ProjectFileManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Edits the blocks of one event (extras id, event, filename, event_text). Blocks are dragged from
 * the palette into the pane, moved, joined under or inside others, and dropped on the delete icon
 * to go; a tap on an argument sets its value. Leaving saves them under "<id>_<event>".
 */
public class LogicEditorActivity extends BaseAppCompatActivity implements View.OnClickListener, View.OnTouchListener {
    /**
     * One letter per category, matched against each BlockDefineBean's blockKey; a 1-based state s
     * picks the letter at index s-1, e.g. state 3 gives "C". CATEGORY_NAMES and CATEGORY_COLORS
     * use the same indexes, five each.
     */
    private static final String CATEGORIES = "VLCOF";
    private static final int[] CATEGORY_NAMES = {R.string.title_bl_cate_var, R.string.title_bl_cate_list,
            R.string.title_bl_cate_control, R.string.title_bl_cate_operator, R.string.title_bl_cate_function};
    private static final int[] CATEGORY_COLORS = {-1147626, -3384542, -1988310, -10701022, -11899692};
    /**
     * Menu names whose choices are view ids; the spaces at both ends make getArgItems match whole
     * words only.
     */
    private static final String VIEW_KINDS = " view textview imageview checkbox listview spinner listSpn ";
    /** The view types of each kind but "view", which takes all: a TextView kind holds buttons, edit texts and check boxes. */
    private static final HashMap<String, List<Integer>> VIEW_TYPES = new HashMap<>();
    /**
     * Parallel arrays: the name listed at index i stores the value at index i, so both must keep
     * the same order and length.
     */
    private static final String[] COLOR_NAMES = {"black", "white", "red", "green", "blue"};
    private static final String[] COLOR_VALUES = {"0xFF000000", "0xFFFFFFFF", "0xFFF44336", "0xFF4CAF50", "0xFF2196F3"};
    private static final HashMap<String, String[]> MENU_VALUES = new HashMap<>();

    static {
        MENU_VALUES.put("visible", new String[]{"VISIBLE", "INVISIBLE", "GONE"});
        MENU_VALUES.put("intentAction", new String[]{"ACTION_VIEW", "ACTION_CALL", "ACTION_DIAL"});
        MENU_VALUES.put("calendarField", new String[]{"YEAR", "MONTH", "DAY_OF_MONTH", "HOUR", "MINUTE", "SECOND"});
        // A kind missing from this map, such as "view", gives null in getArgItems, which then
        // lists every view; listSpn takes both list and spinner types.
        VIEW_TYPES.put("textview", Arrays.asList(3, 4, 5, 11));
        VIEW_TYPES.put("imageview", Arrays.asList(6));
        VIEW_TYPES.put("checkbox", Arrays.asList(11));
        VIEW_TYPES.put("listview", Arrays.asList(9));
        VIEW_TYPES.put("spinner", Arrays.asList(10));
        VIEW_TYPES.put("listSpn", Arrays.asList(9, 10));
    }

    protected ProjectData projectData;
    protected ArrayList<ProjectFileBean> projectFiles;
    protected ArrayList<String> projectLibraries;
    protected String scId;
    protected String componentId;
    protected String eventName;
    protected String filename;
    protected ProjectFileBean currentFile;
    protected PaletteView paletteView;
    protected LogicScrollView editorScrollView;
    protected BlockPane blockPane;
    protected View fab;
    protected View touchedView;
    protected ViewGroup paletteSelector;
    protected View iconDelete;
    protected BlockArg selectedArg;
    private ArrayList<BlockDefineBean> paletteBlocks;
    /**
     * The block being dragged, or null between drags; moves and releases act on a drag only while
     * it is set.
     */
    private Block dragBlock;
    /**
     * True for a fresh palette copy, which is removed when its drop joins nothing; false for a
     * block moved within the pane.
     */
    private boolean dragFromPalette;
    /**
     * Set once a gesture picks up a pane block, so selectBlock runs at most once per gesture.
     */
    private boolean dragTried;
    /**
     * touchX/Y are the raw screen point of ACTION_DOWN, offsetX/Y the point inside the touched
     * view, startX/Y where a moved block stood before the drag.
     */
    private float touchX, touchY, offsetX, offsetY, startX, startY;
    /**
     * Where a moved block was joined, as blockPane.join takes it back: {block, slot, arg index}
     * for an argument, {block, parent, code} otherwise, or null with no parent.
     */
    private Object[] startPlace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logic_editor);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        scId = DesignActivity.getScId();
        componentId = getIntent().getStringExtra("id");
        eventName = getIntent().getStringExtra("event");
        filename = getIntent().getStringExtra("filename");
        String eventText = getIntent().getStringExtra("event_text");
        String xmlName = ProjectFileManager.getXmlNameFromJava(filename);
        // The layout name is getXmlNameFromJava's result minus its last four characters, so a name
        // ending ".xml" loses that suffix; getArgItems lists this layout's views.
        currentFile = new ProjectFileBean(ProjectFileBean.PROJECT_FILE_TYPE_ACTIVITY, xmlName.substring(0, xmlName.length() - 4));
        getSupportActionBar().setTitle(componentId + " : " + eventText);

        paletteView = (PaletteView) findViewById(R.id.palette_view);
        editorScrollView = (LogicScrollView) findViewById(R.id.editor_scroll);
        blockPane = (BlockPane) findViewById(R.id.block_pane);
        paletteSelector = (ViewGroup) findViewById(R.id.palette_selector);
        iconDelete = findViewById(R.id.icon_delete);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);
        for (int i = 0; i < CATEGORIES.length(); i++) {
            TextView tv = new TextView(this);
            tv.setText(CATEGORY_NAMES[i]);
            tv.setTextColor(CATEGORY_COLORS[i]);
            // onClick parses this 1-based state back from the tag.
            tv.setTag(String.valueOf(i + 1));
            tv.setOnClickListener(this);
            paletteSelector.addView(tv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        BlockHelperManager helper = new BlockHelperManager();
        // Custom edit mode offers every block; otherwise only those BlockHelperManager lists for
        // this project id.
        paletteBlocks = ScDefine.isCustomEditMode(scId) ? helper.getBlocksListAll() : helper.getBlocksList(scId, 0);
        fillPalette(1, CATEGORY_COLORS[0]);

        // Must run before loadBlocks below reads projectData; subclasses can override it.
        loadProjectData();
        String rootSpec = eventName.equals("initializeLogic") ? getString(R.string.root_spec_initialize)
                : getString(R.string.root_spec_when) + " " + componentId + " " + eventText;
        // The root has id 0 and the event name as opCode; onTouch never starts a drag on it.
        blockPane.root = new Block(this, 0, rootSpec, "h", eventName);
        blockPane.addBlock(blockPane.root);
        loadBlocks(projectData.getBlocks(filename, componentId + "_" + eventName));
    }

    protected void loadProjectData() {
        projectData = new ProjectData();
    }

    /**
     * Rebuilds saved blocks in two passes: the first creates every block and files it by id, the
     * second links next blocks, sub stacks and arguments, so a link may point to a block later in
     * the list. Links to ids not in the map are skipped.
     */
    private void loadBlocks(ArrayList<BlockBean> beans) {
        HashMap<Integer, Block> map = new HashMap<>();
        for (BlockBean bean : beans) {
            Block block = new Block(this, Integer.valueOf(bean.id), bean.spec, bean.type, bean.opCode);
            map.put(Integer.valueOf(bean.id), block);
            addToPane(block);
        }
        for (BlockBean bean : beans) {
            Block block = map.get(Integer.valueOf(bean.id));
            if (map.containsKey(bean.subStack1)) block.insertBlockSub1(map.get(bean.subStack1));
            if (map.containsKey(bean.subStack2)) block.insertBlockSub2(map.get(bean.subStack2));
            if (map.containsKey(bean.nextBlock)) block.insertBlock(map.get(bean.nextBlock));
            // Stops at the shorter of the saved parameters and the block's args. "@N" puts block N
            // into argument i, any other string becomes the slot's value; "@" followed by
            // non-digits makes Integer.valueOf throw NumberFormatException.
            for (int i = 0; i < bean.parameters.size() && i < block.args.size(); i++) {
                String p = bean.parameters.get(i);
                if (p.startsWith("@") && map.containsKey(Integer.valueOf(p.substring(1))))
                    block.replaceArgWithBlock(block.args.get(i), map.get(Integer.valueOf(p.substring(1))));
                else block.getSlot(i).setArgValue(p);
            }
        }
        // The first saved bean is taken as the top of the chain under the root; with none the root
        // stays alone.
        if (beans.size() > 0) blockPane.root.insertBlock(map.get(Integer.valueOf(beans.get(0).id)));
        float pad = 8 * getResources().getDisplayMetrics().density;
        // Lays the whole chain out from the root at 8dp from the pane's corner, e.g. 16px at
        // density 2.
        blockPane.root.layoutChain(pad, pad);
    }

    /**
     * Registers a pane block so its touches reach onTouch and taps on its argument slots reach
     * onClick.
     */
    private void addToPane(Block block) {
        blockPane.addBlock(block);
        block.setOnTouchListener(this);
        for (int i = 0; i < block.args.size(); i++) block.getSlot(i).setOnClickListener(this);
    }

    private void fillPalette(int state, int color) {
        paletteView.blockLayout.removeAllViews();
        // The mask keeps the colour's RGB and only bits 0x30 of its alpha byte, so an opaque
        // colour becomes a faint tint with alpha 0x30.
        paletteView.setBackgroundColor(color & 0x30FFFFFF);
        int margin = (int) (6 * getResources().getDisplayMetrics().density);
        for (BlockDefineBean bean : paletteBlocks) {
            if (!bean.blockKey.contains(CATEGORIES.substring(state - 1, state))) continue;
            // Palette blocks carry id -1 and their opCode as tag for PaletteView.findBlockView;
            // their slots get no click listener.
            Block block = new Block(this, -1, bean.blockSpec, bean.blockType, bean.blockOpCode);
            block.setTag(bean.blockOpCode);
            block.setOnTouchListener(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(margin, margin, margin, margin);
            paletteView.blockLayout.addView(block, lp);
        }
    }

    protected void saveBlocks() {
        projectData.putBlocks(filename, componentId + "_" + eventName, blockPane.getBlocks());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, including when the block helper opens, so the pane is written back
        // each time.
        saveBlocks();
    }

    @Override
    public void onBackPressed() {
        finishEditor();
    }

    protected void finishEditor() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.logic_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_block_helper) {
            startActivity(new Intent(this, BlockHelperActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clicks come from three sources: the fab toggles the palette area, an argument slot is kept
     * as selectedArg and opens its dialog, and anything else is taken as a category label whose
     * tag holds its state.
     */
    @Override
    public void onClick(View v) {
        if (v == fab) {
            showPalette(findViewById(R.id.palette_area).getVisibility() != View.VISIBLE);
        } else if (v instanceof BlockArg) {
            selectedArg = (BlockArg) v;
            showArgDialog(selectedArg);
        } else {
            int state = Integer.parseInt((String) v.getTag());
            onPaletteSelected(state, CATEGORY_COLORS[state - 1]);
        }
    }

    protected void showPalette(boolean shown) {
        findViewById(R.id.palette_area).setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public void onPaletteSelected(int state, int color) {
        fillPalette(state, color);
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Once ACTION_DOWN returns true, the rest of the gesture comes back to the same view v, so
        // a palette copy is moved through the palette block's events.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps the scroll views around the block from taking the gesture over as a
                // scroll.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                touchedView = v;
                touchX = ev.getRawX();
                touchY = ev.getRawY();
                offsetX = ev.getX();
                offsetY = ev.getY();
                dragTried = false;
                // A view outside the pane is a palette block: its drag starts at once, with no
                // move threshold.
                if (v.getParent() != blockPane) onPaletteBlockPicked();
                return true;
            case MotionEvent.ACTION_MOVE:
                // A pane block moves only after the finger travels more than 8dp, e.g. 24px at
                // density 3, so a tap does not pick it up.
                if (dragBlock == null && !dragTried && v != blockPane.root && v.getParent() == blockPane
                        && Math.hypot(ev.getRawX() - touchX, ev.getRawY() - touchY) > 8 * getResources().getDisplayMetrics().density) {
                    dragTried = true;
                    selectBlock((Block) v);
                }
                if (dragBlock != null) moveDrag(ev.getRawX(), ev.getRawY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragBlock != null) endDrag(ev.getRawX(), ev.getRawY());
                return true;
        }
        return false;
    }

    /** Starts dragging a new block made like the touched palette block. */
    protected void onPaletteBlockPicked() {
        // The copy starts under the finger; dropBlock tags it with a new pane id when it is
        // released over the editor.
        Block p = (Block) touchedView;
        dragBlock = new Block(this, -1, p.spec, p.type, p.opCode);
        dragFromPalette = true;
        addToPane(dragBlock);
        moveDrag(touchX, touchY);
    }

    /** Starts dragging a block of the pane, with what hangs below it; keeps where it was joined, as a pane target. */
    protected void selectBlock(Block block) {
        startX = block.getX();
        startY = block.getY();
        Block parent = block.parentBlock;
        // An index of -1 means the block hangs in a stack: code 3 marks the parent's next block, 2
        // its first sub stack, 4 any other place.
        int arg = parent == null ? -1 : parent.args.indexOf(block);
        startPlace = parent == null ? null : arg >= 0 ? new Object[]{block, parent.getSlot(arg), arg}
                : new Object[]{block, parent, parent.next == block ? 3 : parent.subStack1 == block ? 2 : 4};
        block.detach();
        block.bringToFrontAll();
        dragBlock = block;
        dragFromPalette = false;
    }

    private void moveDrag(float rawX, float rawY) {
        int[] loc = new int[2];
        blockPane.getLocationOnScreen(loc);
        // Turns the raw point into pane coordinates and keeps the touched point under the finger:
        // finger at raw x 500, pane at screen x 100, offsetX 20 gives a left of 380.
        dragBlock.layoutChain(rawX - loc[0] - offsetX, rawY - loc[1] - offsetY);
        blockPane.findNearestTarget(dragBlock);
        iconDelete.setSelected(isOver(iconDelete, rawX, rawY));
    }

    private boolean isOver(View v, float rawX, float rawY) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        return rawX >= loc[0] && rawX < loc[0] + v.getWidth() && rawY >= loc[1] && rawY < loc[1] + v.getHeight();
    }

    /**
     * Over the delete icon the block is removed whatever its source; over the editor it is joined,
     * or, with no target near, a palette copy is removed and a moved block put back; anywhere else
     * a moved block is put back and a palette copy removed.
     */
    private void endDrag(float rawX, float rawY) {
        // The icon is tested first, so a drop on it deletes even where it lies over the editor.
        boolean delete = isOver(iconDelete, rawX, rawY);
        if (!delete && isOver(editorScrollView, rawX, rawY)) {
            boolean joined = dropBlock(dragBlock, (int) dragBlock.getX(), (int) dragBlock.getY(), dragFromPalette) != null;
            delete = !joined && dragFromPalette;
            if (!joined && !dragFromPalette) putBack();
        } else if (!delete) {
            onDragCancelled();
            delete = dragFromPalette;
        }
        if (delete) blockPane.removeBlock(dragBlock);
        dragBlock = null;
        blockPane.clearNearestTarget();
        iconDelete.setSelected(false);
    }

    /**
     * Places the dragged block at x, y of the pane and joins it at the nearest target found; null
     * when there is none, so the block joined nothing.
     */
    protected Block dropBlock(Block block, int x, int y, boolean fromPalette) {
        if (fromPalette) block.setTag(blockPane.newId());
        block.layoutChain(x, y);
        // The target was found by findNearestTarget during the last moveDrag.
        if (blockPane.getNearestTarget() == null) return null;
        blockPane.joinNearestTarget();
        return block;
    }

    /** A drag that ends outside the pane: a moved block goes back where it was taken. */
    protected void onDragCancelled() {
        if (!dragFromPalette) putBack();
    }

    /** The moved block goes back where it was taken, joined there again. */
    private void putBack() {
        dragBlock.layoutChain(startX, startY);
        blockPane.join(startPlace);
    }

    private void showArgDialog(final BlockArg arg) {
        final String[] items = getArgItems(arg);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Null items means the value is typed in an EditText; otherwise a list dialog offers the
        // choices.
        if (items == null) {
            final EditText edit = new EditText(this);
            edit.setText(arg.argValue.toString());
            if (arg.argType.equals("d"))
                edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            builder.setView(edit).setNegativeButton(R.string.btn_cancel, null);
            builder.setPositiveButton(R.string.btn_accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An "m" arg here had nothing to list, so its typed name goes to
                    // onNameSelected.
                    if (arg.argType.equals("m")) onNameSelected(edit.getText().toString());
                    else setArgumentValue(arg, edit.getText().toString());
                }
            });
        } else {
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // argType is checked before menuName, so a boolean arg never has its menuName
                    // read; a colour stores COLOR_VALUES at the chosen name's index.
                    if (arg.argType.equals("b")) onValueSelected(items[which]);
                    else if (arg.menuName.equals("color")) onPairSelected(items[which], COLOR_VALUES[which]);
                    else if (MENU_VALUES.containsKey(arg.menuName)) onIndexValueSelected(which, items[which]);
                    else onIndexNameSelected(which, items[which]);
                }
            });
        }
        builder.show();
    }

    /** The choices for an argument, or null when its value is typed. */
    private String[] getArgItems(BlockArg arg) {
        // Only "b" and "m" args get a list, and menuName is read only for "m" args.
        if (arg.argType.equals("b")) return new String[]{"true", "false"};
        if (!arg.argType.equals("m")) return null;
        if (arg.menuName.equals("color")) return COLOR_NAMES;
        if (MENU_VALUES.containsKey(arg.menuName)) return MENU_VALUES.get(arg.menuName);
        ArrayList<String> names = new ArrayList<>();
        if (VIEW_KINDS.contains(" " + arg.menuName + " ")) {
            List<Integer> types = VIEW_TYPES.get(arg.menuName);
            for (ViewBean view : DesignDataManager.getAllViews(ProjectFileManager.getLayoutName(currentFile.fileName)))
                if (types == null || types.contains(view.type)) names.add(view.id);
        } else if (arg.menuName.equals("resource")) {
            names.addAll(DesignActivity.resourceManager.getImageNames());
        } else {
            // The place in this list plus one is the component type: intent 1, file 2, calendar 3,
            // vibrator 4; any other name gives 0.
            int type = Arrays.asList("intent", "file", "calendar", "vibrator").indexOf(arg.menuName) + 1;
            for (ComponentBean c : DesignDataManager.getComponents(filename)) if (c.type == type) names.add(c.componentId);
        }
        // An empty list returns null, so showArgDialog falls back to a typed name that reaches
        // onNameSelected.
        return names.isEmpty() ? null : names.toArray(new String[0]);
    }

    /**
     * Sets the value, then has the slot's parent Block fix its layout so its size follows the new
     * text; a parent that is not a Block makes the cast throw.
     */
    private void applyArgValue(BlockArg arg, Object value) {
        arg.setArgValue(value);
        ((Block) arg.getParent()).fixLayout();
    }

    /** A typed value of a string or number argument. */
    protected void setArgumentValue(BlockArg arg, Object value) {
        // Every hook below stores through applyArgValue; all but this one write to selectedArg,
        // the slot last tapped.
        applyArgValue(arg, value);
    }

    /** A name typed for a menu field that has nothing to choose from. */
    protected void onNameSelected(String name) {
        applyArgValue(selectedArg, name);
    }

    /** A view or component chosen for a menu field. */
    protected void onIndexNameSelected(int index, String name) {
        applyArgValue(selectedArg, name);
    }

    /** A fixed value chosen for a menu field. */
    protected void onIndexValueSelected(int index, String value) {
        applyArgValue(selectedArg, value);
    }

    /** true or false chosen for a boolean slot. */
    protected void onValueSelected(String value) {
        applyArgValue(selectedArg, value);
    }

    /** A colour chosen by name; its value is kept. */
    protected void onPairSelected(String name, String value) {
        applyArgValue(selectedArg, value);
    }
}
