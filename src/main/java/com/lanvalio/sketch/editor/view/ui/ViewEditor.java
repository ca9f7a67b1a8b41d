/*
 * Runs a drag-and-drop layout editor: a palette of layout and widget icons, a preview pane shrunk
 * to fit beside it, a sliding property bar and a delete target. Touches on palette icons and on
 * placed items all go to onTouch. A press arms the longPressed runnable, whose dragStart builds a
 * floating dummy; moves drag the dummy and hit-test the delete icon and the pane; release then
 * selects, drops or deletes. Drops and deletes are written through DesignDataManager under
 * filename, so setFilename must come first. currentTouchedView, isDragged and selectedItem carry
 * one gesture across these calls.
 */
package com.lanvalio.sketch.editor.view.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvalio.sketch.DesignActivity;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.define.EventBean;
import com.lanvalio.sketch.define.ViewBean;
import com.lanvalio.sketch.editor.property.OnPropertyClickListener;
import com.lanvalio.sketch.editor.view.item.IEditorItem;
import com.lanvalio.sketch.editor.view.palette.IconBase;
import com.lanvalio.sketch.editor.view.palette.IconLinearHorizontal;
import com.lanvalio.sketch.editor.view.palette.IconLinearVertical;
import com.lanvalio.sketch.editor.view.palette.PaletteWidget;
import com.lanvalio.sketch.lib.utils.LayoutUtil;
import com.lanvalio.sketch.lib.utils.SharedPreferenceUtil;
import com.lanvalio.sketch.manager.DesignDataManager;
import com.lanvalio.sketch.manager.ProjectFileManager;

import java.util.ArrayList;
import java.util.Iterator;

public class ViewEditor extends RelativeLayout implements View.OnClickListener, View.OnTouchListener {
    /**
     * Source of the draggable icons; each icon added through the palette methods gets this editor
     * as its touch listener.
     */
    private PaletteWidget palette;
    /**
     * Floating copy of the touched view that follows the finger during a drag; its allow flag
     * decides whether a release commits anything.
     */
    private ViewDummy dummy;
    /**
     * Bottom bar showing the selected item's id, slid in and out by the property animators.
     */
    private ViewProperties properties;
    /**
     * Preview surface holding the placed items; it is laid out at full screen size and shrunk by
     * scale in onLayout.
     */
    public ViewPane pane;

    /**
     * Container built in init holding the status strip followed by the pane.
     */
    private LinearLayout shape;
    private LinearLayout bgStatus;
    private ImageView iconDelete;
    private ImageView imgStatus;
    private TextView tvBgText;

    private final int INIT_VIEW_ID = 99;
    private int mViewId = INIT_VIEW_ID;
    private String filename;

    /**
     * Highest numeric id suffix seen per widget type, indexed by bean.type; addItem raises it and
     * getWidgetId counts up from it.
     */
    private int [] countItems = new int[13];

    /**
     * Pixels per dp, set in init; the sizes below that start in dp are multiplied by it once.
     */
    private float dip = 0;
    /**
     * Screen size in pixels, used as the unscaled size of the strip and pane before onLayout
     * shrinks them.
     */
    private int totalWidth;
    private int totalHeight;
    private int paddingPane = 8;

    /**
     * View that received the current touch; it is null between gestures and once a move beyond the
     * slop turns the gesture into a scroll, and dragStart does nothing while it is null.
     */
    private View currentTouchedView = null;

    private final Handler handler = new Handler();

    /**
     * Set only by dragStart; on release it chooses between the tap branch and the drop branch.
     */
    private boolean isDragged = false;
    /**
     * Raw screen coordinates of the press, used for the slop test and as the dummy's anchor.
     */
    private float posInitX = 0;
    private float posInitY = 0;
    /**
     * System touch slop in pixels; smaller moves before a long press still count as a press.
     */
    private int minDist = 0;

    /**
     * The animators are built on first use rather than in init, because the hide target reads the
     * view's height.
     */
    private boolean bInitPropertyAnimation = false;
    /**
     * Last requested state; an animation starts only when a request changes it.
     */
    private boolean bShowProperties = false;
    private ObjectAnimator aniHideProperties;
    private ObjectAnimator aniShowProperties;

    private boolean bInitIconDeleteAnimation = false;
    private boolean bShowIconDelete = false;

    /**
     * True while a dragged finger is over the delete icon; a release in this state deletes instead
     * of dropping.
     */
    private boolean bActiveIconDelete = false;
    private boolean isFirstMove = true;

    /**
     * Item currently highlighted and shown in the property bar.
     */
    private IEditorItem selectedItem;
    private int[] posDummy = new int[2];

    /**
     * Feedback size for palette drops, given in dp here and converted to pixels in init.
     */
    private int defaultIconWidth = 50;
    private int defaultIconHeight = 30;

    private Vibrator vibrator;
    private boolean useVibrate;

    private ObjectAnimator aniHideIconDelete;
    private ObjectAnimator aniShowIconDelete;
    private OnPropertyClickListener propertyClickListener;

    /**
     * Both constructors build the whole editor through init.
     */
    public ViewEditor(Context context) {
        super(context);
        this.init(context);
    }

    public ViewEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    /**
     * Builds the view tree: after inflating, it places a 25dp status strip and the pane inside
     * shape. The pane gets the full screen width and the screen height minus the strip. Example:
     * with dip 2 on a 1080x1920 screen, the strip is 1080x50 and the pane is 1080x1870, both later
     * scaled down in onLayout.
     */
    private void init(Context context) {
        LayoutUtil.inflate(context, this, R.layout.view_editor);
        this.palette = (PaletteWidget) findViewById(R.id.palette_widget);
        this.dummy = (ViewDummy) findViewById(R.id.dummy);
        this.properties = (ViewProperties) findViewById(R.id.properties);
        this.iconDelete = (ImageView) findViewById(R.id.icon_delete);
        this.shape = (LinearLayout) findViewById(R.id.shape);

        this.findViewById(R.id.btn_editproperties).setOnClickListener(this);
        this.findViewById(R.id.img_close).setOnClickListener(this);
        this.dip = LayoutUtil.getDip(context, 1);
        // Each instance starts from its own field value of 8, so the conversion happens once per
        // editor.
        this.paddingPane = (int)((float)this.paddingPane * this.dip);
        this.defaultIconWidth = (int)((float)this.defaultIconWidth * this.dip);
        this.defaultIconHeight = (int)((float)this.defaultIconHeight * this.dip);
        this.totalWidth = this.getResources().getDisplayMetrics().widthPixels;
        this.totalHeight = this.getResources().getDisplayMetrics().heightPixels;
        this.bgStatus = new LinearLayout(context);
        this.bgStatus.setBackgroundColor(-16743230);
        this.bgStatus.setOrientation(LinearLayout.HORIZONTAL);
        this.bgStatus.setGravity(Gravity.CENTER_VERTICAL);
        this.bgStatus.setLayoutParams(new LinearLayout.LayoutParams(this.totalWidth, (int)(25.0F * this.dip)));
        this.tvBgText = new TextView(context);
        this.tvBgText.setTextColor(Color.WHITE);
        this.tvBgText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        this.tvBgText.setPadding((int)(8.0F * this.dip), 0, 0, 0);
        this.tvBgText.setGravity(Gravity.CENTER_VERTICAL);
        this.bgStatus.addView(this.tvBgText);
        this.imgStatus = new ImageView(context);
        this.imgStatus.setImageResource(R.drawable.phone_bg_top);
        this.imgStatus.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        this.imgStatus.setScaleType(android.widget.ImageView.ScaleType.FIT_END);
        this.bgStatus.addView(this.imgStatus);
        this.shape.addView(this.bgStatus);
        this.pane = new ViewPane(this.getContext());
        this.pane.setLayoutParams(new LinearLayout.LayoutParams(this.totalWidth, (int)((float)this.totalHeight - 25.0F * this.dip)));
        this.shape.addView(this.pane);
        // Only touches that land on the pane itself reach the pane branch of onTouch; placed items
        // get their own listener in addItem.
        this.pane.setOnTouchListener(this);
        this.pane.setResourceManager(DesignActivity.resourceManager);
        this.vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibration on drag start defaults to on when the preference is unset.
        SharedPreferenceUtil preferences = new SharedPreferenceUtil(context, "P12");
        this.useVibrate = preferences.getBoolean("P12I0", true);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        this.minDist = configuration.getScaledTouchSlop();
    }

    /**
     * The filename keys every DesignDataManager read and write here and is also shown as the
     * strip's label.
     */
    public void setFilename(String value) {
        this.filename = value;
        this.tvBgText.setText(value);
    }

    /**
     * Wires a new palette layout icon into onTouch so it can be long-pressed and dragged onto the
     * pane.
     */
    public void addLayoutToPalette(PaletteWidget.eLayoutType layoutType, String data) {
        View view = this.palette.addLayout(layoutType, data);
        view.setClickable(true);
        view.setOnTouchListener(this);
    }

    /**
     * Same wiring as addLayoutToPalette, for widget icons.
     */
    public void addWidgetToPalette(PaletteWidget.eWidgetType type, String id, String text, String name) {
        View view = this.palette.addWidget(type, id, text, name);
        view.setClickable(true);
        view.setOnTouchListener(this);
    }

    /**
     * Palette icons are IconBase; placed items on the pane are IEditorItem, and the drag code
     * branches on this split.
     */
    public boolean isFromPalette(View view) {
        return view instanceof IconBase;
    }

    /**
     * Builds prefix plus the next counter value and keeps counting while any saved view in the
     * file already uses that id. Example: with the counter at 2 and prefix3 taken, it returns
     * prefix4 and leaves the counter at 4.
     */
    private String getWidgetId(int type) {
        String prefix = Defines.getWidgetPrefix(type);
        String widgetId = prefix + ++this.countItems[type];
        ArrayList<ViewBean> views = DesignDataManager.getAllViews(this.filename);

        // keep counting up until the id is not taken by any existing view
        while(true) {
            boolean exists = false;
            for (ViewBean view : views) {
                if(widgetId.equals(view.id)) {
                    exists = true;
                    break;
                }
            }

            if(!exists) {
                return widgetId;
            }

            widgetId = prefix + ++this.countItems[type];
        }
    }

    /**
     * Handles the two buttons registered in init: one opens the full property editor and the other
     * closes the property bar.
     */
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btn_editproperties:
                this.showMoreProperties();
                break;
            case R.id.img_close:
                this.showProperties(false, "");
                break;
        }

    }

    /**
     * Creates the pane view for the bean and raises the type counter to the id's numeric suffix,
     * so later generated ids start above it. Example: adding prefix12 while the counter is 5 sets
     * it to 12, and the next new id tries prefix13.
     */
    public void addItem(ViewBean bean) {
        View item = this.pane.createItemByBean(bean);
        this.pane.addItem(item);
        String prefix = Defines.getWidgetPrefix(bean.type);
        // The id must start with the prefix and have at least one character after it; otherwise
        // the counter is left alone.
        if(bean.id.indexOf(prefix) == 0 && bean.id.length() > prefix.length()) {
            try {
                int count = Integer.valueOf(bean.id.substring(prefix.length()));
                if(this.countItems[bean.type] < count) {
                    this.countItems[bean.type] = count;
                }
            } catch (NumberFormatException e) {
                // ids with a non-numeric suffix do not affect the counter
            }
        }

        // Placed items share this listener, so they can be tapped to select or long-pressed to
        // move.
        item.setOnTouchListener(this);
        // Hides the palette icon whose id matches the placed bean; removeItem shows it again.
        this.palette.setIconVisible(bean.id, View.GONE);
    }

    /**
     * Reverses addItem for one bean; the type counter is not lowered.
     */
    public void removeItem(ViewBean bean) {
        this.pane.removeItem(bean);
        this.palette.setIconVisible(bean.id, View.VISIBLE);
    }

    /**
     * Refreshes the pane view and the id shown in the property bar after the bean changed.
     */
    public void updateItem(ViewBean bean) {
        this.pane.updateItem(bean);
        this.properties.showId(bean.id);
    }

    public void removeAllItems() {
        this.pane.removeAllItems();
    }

    /**
     * A null or empty list does nothing; each bean goes through addItem, so the counters are
     * rebuilt from the loaded ids.
     */
    public void addAllItems(ArrayList<ViewBean> items) {
        if(items != null && items.size() > 0) {
            Iterator<ViewBean> iterator = items.iterator();

            while(iterator.hasNext()) {
                ViewBean bean = iterator.next();
                this.addItem(bean);
            }
        }

    }

    /**
     * Runs from longPressed once the press has held long enough without moving past the slop. It
     * clears any selection and hides the property bar. It then shows the dummy over the source and
     * computes the first drop feedback at the press point.
     */
    private void dragStart() {
        if(this.currentTouchedView != null) {
            // Palette scrolling stays off for the drag and is turned back on in the release
            // branch.
            this.palette.setScrollEnabled(false);
            if(this.useVibrate) {
                this.vibrator.vibrate(100L);
            }

            this.isDragged = true;
            this.dummy.makeDummy(this.currentTouchedView);
            this.dummy.bringToFront();
            if (this.selectedItem != null) {
                this.selectedItem.setSelection(false);
                this.selectedItem = null;
            }

            this.showProperties(false, "");
            // A palette icon stays in place and cannot be deleted, so the delete icon stays
            // hidden. An existing item is hidden while its dummy moves, and the delete icon is
            // shown.
            if(this.isFromPalette(this.currentTouchedView)) {
                this.showIconDelete(false);
                this.pane.prepareToDrag(null);
            } else {
                this.currentTouchedView.setVisibility(View.GONE);
                this.showIconDelete(true);
                this.pane.prepareToDrag(((IEditorItem)this.currentTouchedView).getBean());
            }

            // Current and start positions are equal here, so the dummy lands exactly over the
            // source view.
            this.dummy.moveDummy(this.currentTouchedView, this.posInitX, this.posInitY, this.posInitX, this.posInitY);
            this.dummy.getDummyPosition(this.posDummy);
            if(this.hitTestToPane(this.posInitX, this.posInitY)) {
                this.dummy.setAllow(true);
                // Existing items keep their measured size; palette icons use the default size,
                // with -1 passed for the width of a horizontal linear icon and for the height of a
                // vertical one.
                int width = this.defaultIconWidth;
                int height = this.defaultIconHeight;
                if(!this.isFromPalette(this.currentTouchedView)) {
                    width = this.currentTouchedView.getWidth();
                    height = this.currentTouchedView.getHeight();
                } else {
                    if(this.currentTouchedView instanceof IconLinearHorizontal) {
                        width = -1;
                    }

                    if(this.currentTouchedView instanceof IconLinearVertical) {
                        height = -1;
                    }
                }

                this.pane.updateFeedbackFor((int)this.posInitX, (int)this.posInitY, width, height);
            } else {
                this.dummy.setAllow(false);
                this.pane.hideFeedbackShape(true);
            }

        }
    }

    /**
     * Always returns true, so this listener keeps receiving the whole gesture. A press on empty
     * pane space clears the highlight and hides the property bar. Other views follow press, move
     * and release as a tap, a scroll or a drag.
     */
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (v == this.pane) {
            if (action == MotionEvent.ACTION_DOWN) {
                if (this.selectedItem != null) {
                    this.selectedItem.setSelection(false);
                }

                this.currentTouchedView = null;
                this.showProperties(false, "");
            }
        } else {
            switch(action) {
                case MotionEvent.ACTION_DOWN:
                    this.isDragged = false;
                    // The long press fires at half the system timeout; with a 500 ms timeout
                    // dragStart runs after 250 ms.
                    this.handler.postDelayed(this.longPressed, (long)(ViewConfiguration.getLongPressTimeout() / 2));
                    // Raw screen coordinates are kept because the dummy and both hit tests work in
                    // screen space across different parent views.
                    this.posInitX = event.getRawX();
                    this.posInitY = event.getRawY();
                    this.currentTouchedView = v;
                    break;
                case MotionEvent.ACTION_UP:
                    // No drag started, so this is a tap: an item becomes the selected one and its
                    // id fills the property bar, while a tap on a palette icon only resets state.
                    if(!this.isDragged) {
                        if(this.currentTouchedView instanceof IEditorItem) {
                            if(this.selectedItem != null) {
                                this.selectedItem.setSelection(false);
                            }

                            this.selectedItem = (IEditorItem) this.currentTouchedView;
                            this.selectedItem.setSelection(true);
                            this.showProperties(true, this.selectedItem.getBean().id);
                        }

                        this.dummy.setDummyVisibility(View.GONE);
                        this.currentTouchedView = null;
                        this.pane.draggingDone();
                        // Removing the pending runnable keeps a finished tap from turning into a
                        // drag afterwards.
                        this.handler.removeCallbacks(this.longPressed);
                    } else {
                        ViewBean bean;
                        // The dummy is allowed only when the last position was over the pane or
                        // the delete icon.
                        if (this.dummy.getAllow()) {
                            ViewBean dragged;
                            // Deleting walks the list DesignDataManager returns for the dragged
                            // bean from last to first. Each entry is removed from the saved views,
                            // from the events of the Java file derived from the layout name, and
                            // from the pane.
                            if (this.bActiveIconDelete && this.currentTouchedView instanceof IEditorItem) {
                                dragged = ((IEditorItem) this.currentTouchedView).getBean();
                                ArrayList<ViewBean> views = DesignDataManager.getViews(this.filename, dragged);
                                int size = views.size();
                                for (int i = size - 1; i >= 0; --i) {
                                    bean = views.get(i);
                                    DesignDataManager.removeView(this.filename, bean);
                                    DesignDataManager.removeEvent(ProjectFileManager.getJavaNameFromXml(this.filename), bean.id);
                                    this.removeItem(bean);
                                }
                            } else {
                                this.pane.hideFeedbackShape(false);
                                // A new view from the palette: a permanent icon gets a fresh id on
                                // each drop, so it can be placed many times, while any other icon
                                // keeps its bean's id.
                                if (this.currentTouchedView instanceof IconBase) {
                                    bean = ((IconBase) this.currentTouchedView).getBean();
                                    if (((IconBase) this.currentTouchedView).getPermanent()) {
                                        bean.id = this.getWidgetId(bean.type);
                                    }

                                    // The bean is positioned from the release point and saved
                                    // before addItem creates its pane view.
                                    this.pane.itemDropped(bean, (int) event.getRawX(), (int) event.getRawY());
                                    DesignDataManager.addView(this.filename, bean);
                                    // Beans of type 3 or 6 also get an onClick event registered in
                                    // the matching Java file.
                                    if (bean.type == 3 || bean.type == 6) {
                                        DesignDataManager.addEvent(ProjectFileManager.getJavaNameFromXml(this.filename), EventBean.EVENT_TYPE_VIEW, bean.type, bean.id, "onClick");
                                    }

                                    this.addItem(bean);
                                } else if (this.currentTouchedView instanceof IEditorItem) {
                                    bean = ((IEditorItem) this.currentTouchedView).getBean();
                                    this.pane.itemDropped(bean, (int) event.getRawX(), (int) event.getRawY());
                                    this.updateItem(bean);
                                }
                            }
                        } else if (this.currentTouchedView instanceof IEditorItem) {
                            this.currentTouchedView.setVisibility(View.VISIBLE);
                        }

                        // Cleanup shared by every drag end, so the next gesture starts with the
                        // palette scrollable, the delete icon hidden and no pending long press.
                        this.palette.setScrollEnabled(true);
                        this.showIconDelete(false);
                        this.activeIconDelete(false);
                        this.dummy.setDummyVisibility(View.GONE);
                        this.currentTouchedView = null;
                        this.pane.draggingDone();
                        this.handler.removeCallbacks(this.longPressed);
                        this.isDragged = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Before a drag, movement inside the slop square is ignored. Example: with a
                    // 24 px slop, a 10 px shift keeps the press, but 30 px in x abandons it, so
                    // the later release runs the tap branch with no view.
                    if(!this.isDragged) {
                        if(Math.abs(this.posInitX - event.getRawX()) < (float)this.minDist
                                && Math.abs(this.posInitY - event.getRawY()) < (float)this.minDist) {
                            break;
                        }

                        this.currentTouchedView = null;
                        this.handler.removeCallbacks(this.longPressed);
                    } else {
                        // During a drag, each move repositions the dummy and re-tests the drop
                        // targets.
                        this.handler.removeCallbacks(this.longPressed);
                        this.dummy.moveDummy(v, event.getRawX(), event.getRawY(), this.posInitX, this.posInitY);
                        // The delete icon is tested before the pane, so it wins where the two
                        // overlap.
                        if(this.hitTestIconDelete(event.getRawX(), event.getRawY())) {
                            this.dummy.setAllow(true);
                            this.activeIconDelete(true);
                        } else {
                            // Leaving the delete icon restores its normal image before the pane
                            // test.
                            if(this.bActiveIconDelete) {
                                this.activeIconDelete(false);
                            }

                            // Same feedback sizing as in dragStart, but at the current finger
                            // position.
                            if(this.hitTestToPane(event.getRawX(), event.getRawY())) {
                                this.dummy.setAllow(true);
                                int width = this.defaultIconWidth;
                                int height = this.defaultIconHeight;
                                if(!this.isFromPalette(this.currentTouchedView)) {
                                    width = this.currentTouchedView.getWidth();
                                    height = this.currentTouchedView.getHeight();
                                } else {
                                    if(this.currentTouchedView instanceof IconLinearHorizontal) {
                                        width = -1;
                                    }

                                    if(this.currentTouchedView instanceof IconLinearVertical) {
                                        height = -1;
                                    }
                                }

                                this.pane.updateFeedbackFor((int)event.getRawX(), (int)event.getRawY(), width, height);
                            } else {
                                this.dummy.setAllow(false);
                                this.pane.hideFeedbackShape(true);
                            }
                        }
                    }
                    break;
                // Cancel and scroll end the gesture without adding, moving or
                // deleting anything.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_SCROLL:
                    this.dummy.setDummyVisibility(View.GONE);
                    this.currentTouchedView = null;
                    this.pane.draggingDone();
                    this.handler.removeCallbacks(this.longPressed);
                    this.isDragged = false;
                    break;
            }
        }

        return true;
    }

    /**
     * Uses the pane's scaled size, since onLayout shrinks it by scale; the bounds are exclusive.
     * Example: pane at screen (200,100), width 1080 and scaleX 0.5 accepts x from just above 200
     * to just below 740.
     */
    private boolean hitTestToPane(float posX, float posY) {
        int[] pos = new int[2];
        this.pane.getLocationOnScreen(pos);
        return posX > (float)pos[0] && posX < (float)pos[0] + (float)this.pane.getWidth() * this.pane.getScaleX()
                && posY > (float)pos[1] && posY < (float)pos[1] + (float)this.pane.getHeight() * this.pane.getScaleY();
    }

    /**
     * Show slides the bar to translation 0 over 700 ms; hide pushes it down by its own height,
     * read when the animator is built, over 300 ms.
     */
    private void initPropertyAnimation() {
        this.aniShowProperties = ObjectAnimator.ofFloat(this.properties, "TranslationY", new float[]{0.0F});
        this.aniShowProperties.setDuration(700L);
        this.aniShowProperties.setInterpolator(new DecelerateInterpolator());
        this.aniHideProperties = ObjectAnimator.ofFloat(this.properties, "TranslationY", new float[]{(float)this.properties.getHeight()});
        this.aniHideProperties.setDuration(300L);
        this.aniHideProperties.setInterpolator(new DecelerateInterpolator());
        this.bInitPropertyAnimation = true;
    }

    /**
     * Same pattern as the property animators, for the delete icon, with a 500 ms show and a 300 ms
     * hide.
     */
    private void initIconDeleteAnimation() {
        this.aniShowIconDelete = ObjectAnimator.ofFloat(this.iconDelete, "TranslationY", new float[]{0.0F});
        this.aniShowIconDelete.setDuration(500L);
        this.aniShowIconDelete.setInterpolator(new DecelerateInterpolator());
        this.aniHideIconDelete = ObjectAnimator.ofFloat(this.iconDelete, "TranslationY", new float[]{(float)this.iconDelete.getHeight()});
        this.aniHideIconDelete.setDuration(300L);
        this.aniHideIconDelete.setInterpolator(new DecelerateInterpolator());
        this.bInitIconDeleteAnimation = true;
    }

    /**
     * Any running animator is cancelled before the opposite one starts, so the two never drive
     * TranslationY at once.
     */
    private void cancelPropertyAnimation() {
        if(this.aniShowProperties.isRunning()) {
            this.aniShowProperties.cancel();
        }

        if(this.aniHideProperties.isRunning()) {
            this.aniHideProperties.cancel();
        }
    }

    private void cancelIconDeleteAnimation() {
        if(this.aniShowIconDelete.isRunning()) {
            this.aniShowIconDelete.cancel();
        }

        if(this.aniHideIconDelete.isRunning()) {
            this.aniHideIconDelete.cancel();
        }

    }

    /**
     * The id is pushed on every call, an empty one when hiding; the slide runs only when the shown
     * state actually changes.
     */
    private void showProperties(boolean show, String id) {
        this.properties.bringToFront();
        if(show) {
            this.properties.showId(id);
        } else {
            this.properties.showId("");
        }

        if(!this.bInitPropertyAnimation) {
            this.initPropertyAnimation();
        }

        if(this.bShowProperties != show) {
            this.bShowProperties = show;
            this.cancelPropertyAnimation();
            if(show) {
                this.aniShowProperties.start();
            } else {
                this.aniHideProperties.start();
            }
        }

    }

    /**
     * Same pattern as showProperties, without the id.
     */
    private void showIconDelete(boolean show) {
        this.iconDelete.bringToFront();
        if(!this.bInitIconDeleteAnimation) {
            this.initIconDeleteAnimation();
        }

        if(this.bShowIconDelete != show) {
            this.bShowIconDelete = show;
            this.cancelIconDeleteAnimation();
            if(show) {
                this.aniShowIconDelete.start();
            } else {
                this.aniHideIconDelete.start();
            }
        }

    }

    /**
     * Plain bounds test in screen coordinates on the unscaled icon size, with exclusive edges.
     */
    private boolean hitTestIconDelete(float posX, float posY) {
        int[] posArea = new int[2];
        this.iconDelete.getLocationOnScreen(posArea);
        return posX > (float)posArea[0] && posX < (float)posArea[0] + (float)this.iconDelete.getWidth()
                && posY > (float)posArea[1] && posY < (float)posArea[1] + (float)this.iconDelete.getHeight();
    }

    /**
     * Swaps the icon image only when the active state changes, so repeated move events do not
     * reload it.
     */
    private void activeIconDelete(boolean value) {
        if(this.bActiveIconDelete != value) {
            this.bActiveIconDelete = value;
            if(this.bActiveIconDelete) {
                this.iconDelete.setImageResource(R.drawable.icon_delete_active);
            } else {
                this.iconDelete.setImageResource(R.drawable.icon_delete);
            }

        }
    }

    /**
     * The listener receives the request from the properties button.
     */
    public void setOnPropertyClickListener(OnPropertyClickListener listener) {
        this.propertyClickListener = listener;
    }

    /**
     * Hands the file name and the selected bean to the listener; with no listener set, nothing
     * happens.
     */
    private void showMoreProperties() {
        if(this.propertyClickListener != null) {
            this.propertyClickListener.onPropertyClick(this.filename, this.selectedItem.getBean());
        }

    }

    // scales the status bar and the pane so the full-screen preview fits beside the palette
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Scaling pivots on the view center by default, so each setX subtracts half the shrink;
        // this keeps the scaled left edge at paddingPane within its parent.
        super.onLayout(changed, l, t, r, b);
        int right = this.palette.getRight() + this.paddingPane;
        int endX = r - this.paddingPane;
        int top = t + this.paddingPane;
        int bottom = b - this.paddingPane;
        int paneWidth = endX - right;
        int paneHeight = bottom - top;
        // Example: dip 2 gives padding 16; with the palette right at 400, r 1000, t 0 and b 1200,
        // the pane area is 568x1168, so scaleX is about 0.526 and scaleY about 0.608 for a
        // 1080x1920 screen.
        float scaleX = (float)paneWidth / (float)this.totalWidth;
        float scaleY = (float)paneHeight / (float)this.totalHeight;
        float scaleXReverse = 1.0F - scaleX;
        float scaleYReverse = 1.0F - scaleY;
        this.bgStatus.setScaleX(scaleX);
        this.bgStatus.setScaleY(scaleY);
        this.bgStatus.setX((float)this.paddingPane - (float)this.totalWidth * scaleXReverse / 2.0F);
        this.bgStatus.setY((float)top - 25.0F * this.dip * scaleYReverse / 2.0F);
        // The pane starts under the scaled strip, and its own vertical scale is recomputed so that
        // strip and pane fill the height exactly. Continuing the example: the strip shrinks to
        // about 30 px, top becomes 46, and scaleY is 1138 over 1870, about 0.609.
        top = this.paddingPane + t + (int)(25.0F * this.dip * scaleY);
        scaleY = (float)(bottom - top) / ((float)this.totalHeight - 25.0F * this.dip);
        scaleYReverse = 1.0F - scaleY;
        this.pane.setScaleX(scaleX);
        this.pane.setScaleY(scaleY);
        this.pane.setX((float)this.paddingPane - (float)this.totalWidth * scaleXReverse / 2.0F);
        this.pane.setY((float)top - ((float)this.totalHeight - 25.0F * this.dip) * scaleYReverse / 2.0F);
    }

    /**
     * Posted on press and removed on release, cancel or a move past the slop; when it survives, it
     * starts the drag through the Handler created with this view.
     */
    private Runnable longPressed = new Runnable() {
        public void run() {
            dragStart();
        }
    };
}
