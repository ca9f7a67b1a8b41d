/*
 * Shows two lists for one source file, its logic entries and its components, and lets the user
 * add, reset or delete them through dialogs. Each adapter reads its rows straight from
 * DesignDataManager, keyed by filename, on every bind and count, so each add or delete done here
 * is followed by notifyDataSetChanged on the matching adapter. setFilename has to be called before
 * the view is built, because initView wires the component list, the add buttons and both adapters
 * only when filename is set. Tapping a row's menu icon stores that row's position in its adapter's
 * selectedIndex and opens a context menu chosen by the icon's tag; the picked item opens a confirm
 * dialog that acts on that stored position. Event rows run as one onCreate row, then the more
 * blocks, then the events, and several methods turn a row position back into a list index with
 * that same arithmetic.
 */
package com.lanvalio.sketch.editor.logic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvalio.sketch.DesignActivity;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.define.ComponentBean;
import com.lanvalio.sketch.define.DefineSource;
import com.lanvalio.sketch.define.EventBean;
import com.lanvalio.sketch.define.ScDefine;
import com.lanvalio.sketch.define.ViewBean;
import com.lanvalio.sketch.lib.base.BaseFragment;
import com.lanvalio.sketch.lib.ui.DialogViewFragment;
import com.lanvalio.sketch.lib.utils.LayoutUtil;
import com.lanvalio.sketch.lib.valid.LengthValidator;
import com.lanvalio.sketch.lib.valid.VariableNameValidator;
import com.lanvalio.sketch.manager.DesignDataManager;
import com.lanvalio.sketch.manager.ProjectFileManager;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

/**
 * Implements View.OnClickListener only for the add-event and add-component buttons that initView
 * registers.
 */
public class LogicListFragment extends BaseFragment implements View.OnClickListener {
    RecyclerView events;
    /**
     * Stays null when filename was null at view creation, since initView then skips it.
     */
    RecyclerView components;

    /**
     * Key passed to every DesignDataManager call made here; while it is null or empty, onResume
     * does no refresh.
     */
    private String filename;
    /**
     * Each add popup overwrites this field, and the popup's own show and click listeners reach the
     * dialog through it rather than through a local.
     */
    private AlertDialog mDlg;
    private EventListAdapter eventListAdapter;
    private ComponentListAdapter componentListAdapter;
    /**
     * View events that are not yet added, rebuilt by refreshAvailEventList each time the add-event
     * popup opens; AvailEventListAdapter reads it by position.
     */
    private ArrayList<EventBean> availEventList;
    private AvailEventListAdapter availEventListAdapter;
    private boolean showEventContext = false;

    /**
     * Tags put on each row's menu icon in onBindViewHolder; onCreateContextMenu compares the
     * tapped icon's tag against them to pick the menu items.
     */
    private final String CONTEXT_TAG_ONCREATE = "oncreate";
    private final String CONTEXT_TAG_MOREBLOCK = "moreblock";
    private final String CONTEXT_TAG_EVENT = "event";
    private final String CONTEXT_TAG_COMPONENT = "component";
    /**
     * Item ids of the context menu, switched on in onContextItemSelected; CONTEXT_ID_INIT_LOGIC is
     * shared by the onCreate, more-block and event menus.
     */
    private final int CONTEXT_ID_INIT_LOGIC = 1;
    private final int CONTEXT_ID_DELETE_MOREBOCK = 2;
    private final int CONTEXT_ID_DELETE_EVENT = 3;
    private final int CONTEXT_ID_DELETE_COMPONENT = 4;

    public LogicListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned root to the
        // container itself.
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fr_logic_list, container, false);
        initView(rootView);
        return rootView;
    }

    /**
     * Sets up the event list in every case, but the component list, the add buttons and both
     * adapters only when filename is already set.
     */
    private void initView(ViewGroup rootView) {
        events = (RecyclerView)rootView.findViewById(R.id.event_list);
        events.setHasFixedSize(true);
        LinearLayoutManager eventsLayout = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        events.setLayoutManager(eventsLayout);

        // Without a filename both adapters stay null, which is why refreshAll checks each of them
        // before use.
        if (filename != null) {
            components = (RecyclerView)rootView.findViewById(R.id.component_list);
            components.setHasFixedSize(true);
            LinearLayoutManager componentsLayout = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            components.setLayoutManager(componentsLayout);

            rootView.findViewById(R.id.add_event).setOnClickListener(this);
            rootView.findViewById(R.id.add_component).setOnClickListener(this);

            availEventList = new ArrayList<EventBean>();

            // For the sc id "101" the component list and its title are hidden; the component
            // adapter is still created and attached below.
            if (DesignActivity.getScId().equals("101")) {
                rootView.findViewById(R.id.component_list).setVisibility(View.GONE);
                rootView.findViewById(R.id.component_title).setVisibility(View.GONE);
            }
            eventListAdapter = new EventListAdapter();
            events.setAdapter(eventListAdapter);
            componentListAdapter = new ComponentListAdapter();
            components.setAdapter(componentListAdapter);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapters keep no copies of the data, so redrawing here shows any change made to
        // DesignDataManager while the fragment was not resumed.
        if (filename != null && filename.length() > 0) {
            refreshAll();
        }
    }

    /**
     * Each adapter is null-checked because initView creates neither of them when filename was
     * null.
     */
    public void refreshAll() {
        if (eventListAdapter != null)
            eventListAdapter.notifyDataSetChanged();
        if (componentListAdapter != null)
            componentListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            if (filename != null && filename.length() <= 0) {
            }
        }
    }

    /**
     * Must be set before onCreateView runs, since initView reads filename only once; setting it
     * later does not wire the component list or the adapters.
     */
    public void setFilename(String value) {
        filename = value;
    }

    public String getFilename() {
        return filename;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Incremented per item so the items appear in the order they are added.
        int order = 0;

        // The tag was set when the row was bound, so the menu follows the kind of row the icon
        // currently belongs to.
        if (v.getTag().equals(CONTEXT_TAG_ONCREATE)) {
            menu.setHeaderTitle(getString(R.string.title_logic_menu));
            menu.add(Menu.NONE, CONTEXT_ID_INIT_LOGIC, order++, getString(R.string.title_init_logic));
        } else if (v.getTag().equals(CONTEXT_TAG_MOREBLOCK)) {
            menu.setHeaderTitle(getString(R.string.title_logic_menu));
            menu.add(Menu.NONE, CONTEXT_ID_INIT_LOGIC, order++, getString(R.string.title_init_logic));
            menu.add(Menu.NONE, CONTEXT_ID_DELETE_MOREBOCK, order++, getString(R.string.title_delete_moreblock));
        } else if (v.getTag().equals(CONTEXT_TAG_EVENT)) {
            menu.setHeaderTitle(getString(R.string.title_logic_menu));
            menu.add(Menu.NONE, CONTEXT_ID_INIT_LOGIC, order++, getString(R.string.title_init_logic));
            menu.add(Menu.NONE, CONTEXT_ID_DELETE_EVENT, order++, getString(R.string.title_delete_event));
        } else if (v.getTag().equals(CONTEXT_TAG_COMPONENT)) {
            menu.setHeaderTitle(getString(R.string.title_component_menu));
            menu.add(Menu.NONE, CONTEXT_ID_DELETE_COMPONENT, order++, getString(R.string.title_delete_component));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_event) {
            showAddEventPopup();
        } else if (v.getId() == R.id.add_component) {
            showAddComponentPopup();
        }
    }

    /**
     * True only for positions 1 to F, where F is the number of more blocks; e.g. with 2 functions,
     * positions 1 and 2 give true and positions 0 and 3 give false.
     */
    public boolean isMoreBlock(int position) {
        if (position == 0)
            return false;

        if (DesignDataManager.getFunctions(filename).size() > 0) {
            if (position > 0 && position < (DesignDataManager.getFunctions(filename).size()+1)) { // first item is for onCreate
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (!getUserVisibleHint()) {
            return false;
        }

        // Positions come from the selectedIndex that the tapped menu icon stored just before the
        // menu opened; component actions read the component adapter and all others read the event
        // adapter.
        switch (item.getItemId()) {
            case CONTEXT_ID_INIT_LOGIC:
                confirmInitLogic(eventListAdapter.selectedIndex);
                break;
            case CONTEXT_ID_DELETE_MOREBOCK:
                confirmDeleteMoreBlock(eventListAdapter.selectedIndex);
                break;
            case CONTEXT_ID_DELETE_EVENT:
                confirmDeleteEvent(eventListAdapter.selectedIndex);
                break;
            case CONTEXT_ID_DELETE_COMPONENT:
                confirmDeleteComponent(componentListAdapter.selectedIndex);
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Here position indexes getComponents directly, because the component list has no leading
     * rows.
     */
    private void confirmDeleteComponent(final int position) {
        DialogViewFragment dialog = new DialogViewFragment();
        dialog.setTitleAndMessage(getString(R.string.title_delete_component), getString(R.string.confirm_delete_component));
        dialog.setPositiveBtn(getString(R.string.btn_delete));
        dialog.setNegativeBtn(getString(R.string.common_cancel));
        dialog.show(getFragmentManager(), "");
        dialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        // The bean supplies both the componentId used for removal and the type
                        // used for the tracking label.
                        ComponentBean bean = DesignDataManager.getComponentByIndex(filename, position);
                        DesignDataManager.removeComponent(filename, bean.componentId);

                        // Reported as a Component/Remove event with value 0 and a label taken from
                        // the component type.
                        gaTrackingComponent("Remove", bean.type, 0);

                        componentListAdapter.notifyDataSetChanged();
                        Toast.makeText(context, getString(R.string.complete_delete_component), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
    }

    /**
     * Maps a component type to a tracking label; a type that matches none of the four constants
     * keeps the starting label "INTENT".
     */
    private void gaTrackingComponent(String action, int type, long value) {
        String label = "INTENT";
        if (type == ComponentBean.COMPONENT_TYPE_INTENT) {
            label = "INTENT";
        } else if (type == ComponentBean.COMPONENT_TYPE_FILE) {
            label = "FILE";
        } else if (type == ComponentBean.COMPONENT_TYPE_CALENDAR) {
            label = "CALENDAR";
        } else if (type == ComponentBean.COMPONENT_TYPE_VIBRATOR) {
            label = "VIBRATOR";
        }
        gaTracking("Component", action, label, value);
    }

    /**
     * Builds one event hit from the category, action, label and value and sends it through the
     * inherited mTracker.
     */
    private void gaTracking(String category, String action, String label, long value) {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory(category);
        eventBuilder.setAction(action);
        eventBuilder.setLabel(label);
        eventBuilder.setValue(value);
        mTracker.send(eventBuilder.build());
    }

    /**
     * Event rows come after the onCreate row and F more-block rows, so the event index is
     * position-1-F; e.g. with 2 more blocks, row 4 is event index 1.
     */
    private void confirmDeleteEvent(final int position) {
        DialogViewFragment dialog = new DialogViewFragment();
        dialog.setTitleAndMessage(getString(R.string.title_delete_event), getString(R.string.confirm_delete_event));
        dialog.setPositiveBtn(getString(R.string.btn_delete));
        dialog.setNegativeBtn(getString(R.string.common_cancel));
        dialog.show(getFragmentManager(), "");
        dialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        EventBean bean = DesignDataManager.getEvents(filename).get(position-1-DesignDataManager.getFunctions(filename).size());
                        // removeEvent is given only the targetId; the event's blocks are removed
                        // separately under the key targetId + "_" + eventName, e.g.
                        // "button1_onClick", the same key confirmInitLogic clears.
                        DesignDataManager.removeEvent(filename, bean.targetId);
                        DesignDataManager.removeBlocks(filename, bean.targetId + "_" + bean.eventName);

                        eventListAdapter.notifyDataSetChanged();
                        Toast.makeText(context, getString(R.string.complete_delete_moreblock), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
    }

    /**
     * More-block rows start right after the onCreate row, so the function index is position-1;
     * e.g. row 1 is function 0.
     */
    private void confirmDeleteMoreBlock(final int position) {
        DialogViewFragment dialog = new DialogViewFragment();
        dialog.setTitleAndMessage(getString(R.string.title_delete_moreblock), getString(R.string.confirm_delete_moreblock));
        dialog.setPositiveBtn(getString(R.string.btn_delete));
        dialog.setNegativeBtn(getString(R.string.common_cancel));
        dialog.show(getFragmentManager(), "");
        dialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        Pair<String, String> p = DesignDataManager.getFunctions(filename).get(position-1);
                        String id = p.first;

                        // When isExistDefinedBlock reports this id, nothing is removed and an
                        // error toast is shown instead; only otherwise is the function removed and
                        // the list redrawn.
                        if (DesignDataManager.isExistDefinedBlock(filename, id)) {
                            Toast.makeText(context, getString(R.string.err_currently_used_moreblock), Toast.LENGTH_SHORT).show();
                        } else {
                            DesignDataManager.removeFunction(filename, id);
                            eventListAdapter.notifyDataSetChanged();
                            Toast.makeText(context, getString(R.string.complete_delete_moreblock), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Resets a row's logic by storing an empty block list under its key; the row itself stays in
     * the list, so no adapter refresh follows.
     */
    private void confirmInitLogic(final int position) {
        DialogViewFragment dialog = new DialogViewFragment();
        dialog.setTitleAndMessage(getString(R.string.title_init_logic), getString(R.string.confirm_init_logic));
        dialog.setPositiveBtn(getString(R.string.btn_init));
        dialog.setNegativeBtn(getString(R.string.common_cancel));
        dialog.show(getFragmentManager(), "");
        dialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        String id = "";
                        String eventName = "";
                        // Picks the key parts from the row kind: row 0 gives
                        // "onCreate_initializeLogic", a more-block row gives its function id +
                        // "_moreBlock", and any later row gives targetId + "_" + eventName; e.g.
                        // with 1 function, position 2 reads event index 2-1-1 = 0.
                        if (position == 0) {
                            id = "onCreate";
                            eventName = "initializeLogic";
                        } else if (position > 0 && position < (DesignDataManager.getFunctions(filename).size()+1)) {
                            Pair<String, String> p = DesignDataManager.getFunctions(filename).get((position-1));
                            id = p.first;
                            eventName = "moreBlock";
                        } else {
                            EventBean bean = DesignDataManager.getEvents(filename).get(position-1-DesignDataManager.getFunctions(filename).size());
                            id = bean.targetId;
                            eventName = bean.eventName;
                        }
                        DesignDataManager.setBlocks(filename, id + "_" + eventName, new ArrayList<>());
                        Toast.makeText(context, getString(R.string.complete_init_logic), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
    }

    /**
     * Returns the localized caption for the seven known event names and an empty string for any
     * other name, so such rows show a blank caption.
     */
    private String getEventText(String eventName) {
        String eventText = "";
        switch(eventName) {
            case "initializeLogic":
                eventText = getString(R.string.logic_event_initialize);
                break;
            case "moreBlock":
                eventText = getString(R.string.logic_event_definefunc);
                break;
            case "onClick":
                eventText = getString(R.string.logic_event_onclick);
                break;
            case "onCheckedChange":
                eventText = getString(R.string.logic_event_oncheckchanged);
                break;
            case "onItemSelected":
                eventText = getString(R.string.logic_event_onitemselected);
                break;
            case "onItemClicked":
                eventText = getString(R.string.logic_event_onitemclicked);
                break;
            case "onTextChanged":
                eventText = getString(R.string.logic_event_ontextchanged);
                break;
        }
        return eventText;
    }

    /**
     * FLAG_ACTIVITY_SINGLE_TOP lets a tap reuse the editor when it is already at the top of the
     * task instead of starting a second copy; the extras carry the row's id, event name, file and
     * caption.
     */
    private void startLogicEditorActivity(String id, String eventName, String eventText) {
        Intent intent = new Intent(context, LogicEditorActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("id", id);
        intent.putExtra("event", eventName);
        intent.putExtra("filename", filename);
        intent.putExtra("event_text", eventText);
        startActivity(intent);
    }

    /**
     * Builds the add-component dialog; which types are offered depends on the sc id, and the
     * dialog stays open until the input passes validation.
     */
    private void showAddComponentPopup() {
        final View view = LayoutUtil.inflate(getActivity(), R.layout.logic_popup_add_component);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(getString(R.string.title_add_component));
        final RadioGroup rgType = (RadioGroup)view.findViewById(R.id.rg_type);
        final EditText edInput = (EditText)view.findViewById(R.id.ed_input);
        final EditText edFilename = (EditText)view.findViewById(R.id.ed_input_filename);

        // Radio options are shown or hidden by sc id. The group keeps one button checked, so the
        // last setChecked below that runs picks the default: intent when its condition holds, else
        // file, else calendar.
        if (!(DesignActivity.getScId().equals("101") || DesignActivity.getScId().equals("105") || DesignActivity.getScId().equals("104") || DesignActivity.getScId().equals("111") || DesignActivity.getScId().equals("110"))) {
            view.findViewById(R.id.rb_calendar).setVisibility(View.VISIBLE);
            ((RadioButton)view.findViewById(R.id.rb_calendar)).setChecked(true);
        }
        if (!(DesignActivity.getScId().equals("101"))) {
            view.findViewById(R.id.rb_file).setVisibility(View.VISIBLE);
            ((RadioButton)view.findViewById(R.id.rb_file)).setChecked(true);
            view.findViewById(R.id.rb_vibrator).setVisibility(View.VISIBLE);
        }
        if (DesignActivity.getScId().equals("105") || DesignActivity.getScId().equals("111") || DesignActivity.getScId().equals("110") || ScDefine.isCustomEditMode(DesignActivity.getScId())) {
            view.findViewById(R.id.rb_intent).setVisibility(View.VISIBLE);
            ((RadioButton)view.findViewById(R.id.rb_intent)).setChecked(true);
        }

        // Checks the typed name against reserved words, the words used for this sc id, and the
        // names already in this file, reporting through ti_input.
        final VariableNameValidator varNameValidator = new VariableNameValidator(
                context,
                (TextInputLayout)view.findViewById(R.id.ti_input),
                DefineSource.RESERVED_WORD,
                DefineSource.getUsedWord(DesignActivity.getScId()),
                DesignDataManager.getAllNamesForValid(filename)
        );

        // Consulted only when the File type is chosen; built with the bounds 1 and 20.
        final LengthValidator filenameValidator = new LengthValidator(context, (TextInputLayout)view.findViewById(R.id.ti_input_filename), 1, 20);

        // Keeps the file-name field visible only while File is checked. The block after it applies
        // the same rule to the default chosen above, because that default was checked before this
        // listener was set and the listener only sees later changes.
        rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_file) {
                    view.findViewById(R.id.tv_input_filename).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.ti_input_filename).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.tv_input_filename).setVisibility(View.GONE);
                    view.findViewById(R.id.ti_input_filename).setVisibility(View.GONE);
                }
            }
        });

        if (rgType.getCheckedRadioButtonId() == R.id.rb_file) {
            view.findViewById(R.id.tv_input_filename).setVisibility(View.VISIBLE);
            view.findViewById(R.id.ti_input_filename).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.tv_input_filename).setVisibility(View.GONE);
            view.findViewById(R.id.ti_input_filename).setVisibility(View.GONE);
        }

        // Passes a private option string to the input method used for the name field.
        edInput.setPrivateImeOptions("defaultInputmode=english;");
        // Both buttons get null listeners here; the positive one is replaced after show so that an
        // invalid input can leave the dialog open.
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.setPositiveButton(R.string.btn_accept, null);
        mDlg = builder.create();
        // AlertDialog returns its buttons from getButton only once the dialog is shown, so the
        // handler is attached in onShow; it replaces the default handler that would dismiss on
        // every tap.
        mDlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mDlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Starts as INTENT, which is also the result when no radio button is
                        // checked.
                        int type = ComponentBean.COMPONENT_TYPE_INTENT;
                        if (rgType.getCheckedRadioButtonId() == R.id.rb_intent) {
                            type = ComponentBean.COMPONENT_TYPE_INTENT;
                        } else if(rgType.getCheckedRadioButtonId() == R.id.rb_file) {
                            type = ComponentBean.COMPONENT_TYPE_FILE;
                        } else if(rgType.getCheckedRadioButtonId() == R.id.rb_calendar) {
                            type = ComponentBean.COMPONENT_TYPE_CALENDAR;
                        } else if(rgType.getCheckedRadioButtonId() == R.id.rb_vibrator) {
                            type = ComponentBean.COMPONENT_TYPE_VIBRATOR;
                        }

                        String name = edInput.getText().toString();
                        // A failed check returns without dismiss, so the dialog stays open and the
                        // user can correct the input.
                        if (varNameValidator.isValid()) {
                            if (type == ComponentBean.COMPONENT_TYPE_FILE) {
                                String varFilename = edFilename.getText().toString();
                                if (!filenameValidator.isValid()) {
                                    return;
                                }
                                // File components take the extra file name; every other type uses
                                // the three-argument addComponent.
                                DesignDataManager.addComponent(filename, type, name, varFilename);
                            } else {
                                DesignDataManager.addComponent(filename, type, name);
                            }

                            componentListAdapter.notifyDataSetChanged();

                            mDlg.dismiss();
                        }
                    }
                });
            }
        });
        mDlg.show();
    }

    /**
     * Runs refreshAvailEventList first so that the adapter built below, which reads
     * availEventList, sees the current list.
     */
    private void showAddEventPopup() {
        refreshAvailEventList();

        final View view = LayoutUtil.inflate(getActivity(), R.layout.logic_popup_add_event);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(getString(R.string.title_add_event));
        RecyclerView eventList = (RecyclerView)view.findViewById(R.id.event_list);
        LinearLayoutManager eventLayout = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        eventList.setLayoutManager(eventLayout);
        availEventListAdapter = new AvailEventListAdapter();
        eventList.setAdapter(availEventListAdapter);

        // Shows the empty message instead of the list when the layout has no views or every view
        // event is already added.
        if (availEventList.size() > 0) {
            view.findViewById(R.id.empty_message).setVisibility(View.GONE);
            view.findViewById(R.id.event_list).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.empty_message).setVisibility(View.VISIBLE);
            view.findViewById(R.id.event_list).setVisibility(View.GONE);
        }

        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.setPositiveButton(R.string.btn_accept, null);
        mDlg = builder.create();
        mDlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mDlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // selectedIndex is -1 until a row is tapped, so accepting with nothing
                        // chosen only closes the dialog. A new adapter is built for each popup, so
                        // a choice from an earlier popup does not carry over.
                        if (availEventListAdapter.selectedIndex >= 0) {
                            DesignDataManager.addEvent(filename, availEventList.get(availEventListAdapter.selectedIndex));
                            eventListAdapter.notifyDataSetChanged();
                        }
                        mDlg.dismiss();
                    }
                });
            }
        });
        mDlg.show();
    }

    /**
     * Lists each event offered by each view in the layout XML tied to this Java file, leaving out
     * pairs already stored as events. E.g. if a view button1 offers events a and b and a VIEW
     * event for button1/a is stored, only button1/b is added.
     */
    private void refreshAvailEventList() {
        availEventList.clear();
        ArrayList<ViewBean> views = DesignDataManager.getAllViews(ProjectFileManager.getXmlNameFromJava(filename));

        if (views != null) {
            for (ViewBean view : views) {
                String[] events = DefineSource.getViewEventList(view.type);
                // View types that DefineSource gives no event list for are skipped.
                if (events == null) continue;
                for (String event : events) {
                    boolean isExist = false;
                    for (EventBean bean : DesignDataManager.getEvents(filename)) {
                        // A stored event counts as a match only if it has the VIEW event type, the
                        // same view id and the same event name.
                        if (bean.eventType == EventBean.EVENT_TYPE_VIEW && view.id.equals(bean.targetId) && event.equals(bean.eventName)) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        availEventList.add(new EventBean(EventBean.EVENT_TYPE_VIEW, view.type, view.id, event));
                    }
                }
            }
        }
    }

    /**
     * Rows are one onCreate row, then the more blocks, then the events; selectedIndex keeps the
     * last tapped row's position for the context-menu actions.
     */
    class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.ViewHolder> {

        int selectedIndex = -1;

        public EventListAdapter() {

        }

        @Override
        public EventListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // create a new view
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.fr_logic_list_item, viewGroup, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // The onCreate row shows no target type or separator and gets the tag that offers only
            // a reset.
            if (position == 0) { // for oncreate
                viewHolder.imgIcon.setImageResource(R.drawable.widget_source);
                viewHolder.tvTargetType.setText("");
                viewHolder.tvSep.setText("");
                viewHolder.tvTargetId.setText("onCreate");
                viewHolder.tvEventName.setText("initializeLogic");
                viewHolder.tvEventText.setText(getEventText("initializeLogic"));
                viewHolder.imgMenu.setTag(CONTEXT_TAG_ONCREATE);
            } else if (DesignDataManager.getFunctions(filename).size() > 0 && position >= 1 && position < (DesignDataManager.getFunctions(filename).size()+1)) { // for moreblock
                Pair<String, String> func = DesignDataManager.getFunctions(filename).get((position-1));
                viewHolder.imgIcon.setImageResource(R.drawable.widget_source);
                viewHolder.tvTargetType.setText("");
                viewHolder.tvSep.setText("");
                viewHolder.tvTargetId.setText(func.first);
                viewHolder.tvEventName.setText("moreBlock");
                viewHolder.tvEventText.setText(getEventText("moreBlock"));
                viewHolder.imgMenu.setTag(CONTEXT_TAG_MOREBLOCK);
            } else { // for other events
                // Any remaining row maps to event index position-1-F.
                EventBean bean = DesignDataManager.getEvents(filename).get(position-1-DesignDataManager.getFunctions(filename).size());

                if (bean.eventType == EventBean.EVENT_TYPE_VIEW) {
                    // View events pick their icon and type name from the view type code; any other
                    // event type is matched against the component type constants.
                    if (bean.targetType == 3) {
                        viewHolder.imgIcon.setImageResource(R.drawable.widget_button);
                        viewHolder.tvTargetType.setText("Button");
                    } else if (bean.targetType == 6) {
                        viewHolder.imgIcon.setImageResource(R.drawable.widget_image_view);
                        viewHolder.tvTargetType.setText("ImageView");
                    } else if (bean.targetType == 4) {
                        viewHolder.imgIcon.setImageResource(R.drawable.widget_text_view);
                        viewHolder.tvTargetType.setText("TextView");
                    } else if (bean.targetType == 5) {
                        viewHolder.imgIcon.setImageResource(R.drawable.widget_edit_text);
                        viewHolder.tvTargetType.setText("EditText");
                    } else if (bean.targetType == 11) {
                        viewHolder.imgIcon.setImageResource(R.drawable.widget_check_box);
                        viewHolder.tvTargetType.setText("CheckBox");
                    } else if (bean.targetType == 10) {
                        viewHolder.imgIcon.setImageResource(R.drawable.widget_spinner);
                        viewHolder.tvTargetType.setText("Spinner");
                    } else if (bean.targetType == 9) {
                        viewHolder.imgIcon.setImageResource(R.drawable.widget_list_view);
                        viewHolder.tvTargetType.setText("ListView");
                    }
                } else {
                    if (bean.targetType == ComponentBean.COMPONENT_TYPE_FILE) {
                        viewHolder.imgIcon.setImageResource(R.drawable.widget_file);
                        viewHolder.tvTargetType.setText("File");
                    } else if (bean.targetType == ComponentBean.COMPONENT_TYPE_INTENT) {
                        viewHolder.imgIcon.setImageResource(R.drawable.widget_intent);
                        viewHolder.tvTargetType.setText("Intent");
                    } else if (bean.targetType == ComponentBean.COMPONENT_TYPE_CALENDAR) {
                        viewHolder.imgIcon.setImageResource(R.drawable.widget_calendar);
                        viewHolder.tvTargetType.setText("Calendar");
                    } else if (bean.targetType == ComponentBean.COMPONENT_TYPE_VIBRATOR) {
                        viewHolder.imgIcon.setImageResource(R.drawable.widget_vibrator);
                        viewHolder.tvTargetType.setText("Vibrator");
                    }
                }
                // Unlike the onCreate and more-block rows, event rows show the " : " separator
                // between the target type and the target id.
                viewHolder.tvSep.setText(" : ");
                viewHolder.tvTargetId.setText(bean.targetId);
                viewHolder.tvEventName.setText(bean.eventName);
                viewHolder.tvEventText.setText(getEventText(bean.eventName));
                viewHolder.imgMenu.setTag(CONTEXT_TAG_EVENT);
            }
        }

        @Override
        public int getItemCount() {
            // One onCreate row plus F more blocks plus E events; e.g. 2 functions and 3 events
            // give 6 rows.
            return DesignDataManager.getEvents(filename).size() + DesignDataManager.getFunctions(filename).size() + 1;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView imgIcon;
            public TextView tvTargetType;
            public TextView tvSep;
            public TextView tvTargetId;
            public TextView tvEventName;
            public TextView tvEventText;
            public ImageView imgMenu;

            public ViewHolder(View itemView) {
                super(itemView);

                imgIcon = (ImageView)itemView.findViewById(R.id.img_icon);
                tvTargetType = (TextView)itemView.findViewById(R.id.tv_target_type);
                tvSep = (TextView)itemView.findViewById(R.id.tv_sep);
                tvTargetId = (TextView)itemView.findViewById(R.id.tv_target_id);
                tvEventName = (TextView)itemView.findViewById(R.id.tv_event_name);
                tvEventText = (TextView)itemView.findViewById(R.id.tv_event_text);
                imgMenu = (ImageView)itemView.findViewById(R.id.img_menu);

                // registerForContextMenu makes the icon open this fragment's context menu on a
                // long press; the click listener below opens it on a plain tap after storing the
                // row.
                registerForContextMenu(imgMenu);
                imgMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showEventContext = true;
                        // Stores the row as currently laid out; the confirm dialogs later turn
                        // this position into a function or event index.
                        selectedIndex = getLayoutPosition();
                        v.showContextMenu();
                    }
                });

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectedIndex = getLayoutPosition();
                        // Hands the editor the texts shown in the row: the id, the event name and
                        // the caption; the id and event name are the same values that
                        // confirmInitLogic joins into a block key.
                        startLogicEditorActivity(tvTargetId.getText().toString(), tvEventName.getText().toString(), tvEventText.getText().toString());
                    }
                });
            }
        }
    }

    /**
     * Allows a single selection: selectedIndex is the chosen position and preSelectedItem is the
     * row view now highlighted, so the next tap can clear the old highlight.
     */
    class AvailEventListAdapter extends RecyclerView.Adapter<AvailEventListAdapter.ViewHolder> {

        View preSelectedItem;
        int selectedIndex = -1;

        public AvailEventListAdapter() {
            preSelectedItem = null;
        }

        @Override
        public AvailEventListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // create a new view
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.fr_logic_list_item_addevent, viewGroup, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // Rows map one to one to availEventList, which refreshAvailEventList filled before the
            // popup was built.
            EventBean bean = availEventList.get(position);

            if (bean.eventType == EventBean.EVENT_TYPE_VIEW) {
                if (bean.targetType == 3) {
                    viewHolder.imgIcon.setImageResource(R.drawable.widget_button);
                } else if (bean.targetType == 6) {
                    viewHolder.imgIcon.setImageResource(R.drawable.widget_image_view);
                } else if (bean.targetType == 4) {
                    viewHolder.imgIcon.setImageResource(R.drawable.widget_text_view);
                } else if (bean.targetType == 5) {
                    viewHolder.imgIcon.setImageResource(R.drawable.widget_edit_text);
                } else if (bean.targetType == 11) {
                    viewHolder.imgIcon.setImageResource(R.drawable.widget_check_box);
                } else if (bean.targetType == 10) {
                    viewHolder.imgIcon.setImageResource(R.drawable.widget_spinner);
                } else if (bean.targetType == 9) {
                    viewHolder.imgIcon.setImageResource(R.drawable.widget_list_view);
                }
                // The type name comes from DefineSource.getWidgetName, where EventListAdapter uses
                // fixed strings.
                viewHolder.tvTargetType.setText(DefineSource.getWidgetName(bean.targetType));
            } else {
                if (bean.targetType == ComponentBean.COMPONENT_TYPE_FILE) {
                    viewHolder.imgIcon.setImageResource(R.drawable.widget_file);
                    viewHolder.tvTargetType.setText("File");
                } else if (bean.targetType == ComponentBean.COMPONENT_TYPE_INTENT) {
                    viewHolder.imgIcon.setImageResource(R.drawable.widget_intent);
                    viewHolder.tvTargetType.setText("Intent");
                } else if (bean.targetType == ComponentBean.COMPONENT_TYPE_CALENDAR) {
                    viewHolder.imgIcon.setImageResource(R.drawable.widget_calendar);
                    viewHolder.tvTargetType.setText("Calendar");
                }
            }
            viewHolder.tvSep.setText(" : ");
            viewHolder.tvTargetId.setText(bean.targetId);
            // This field shows the event's caption rather than its raw event name.
            viewHolder.tvEventName.setText(getEventText(bean.eventName));
            // A reused row view shows the selection of the row it now holds.
            viewHolder.itemView.setSelected(selectedIndex == position);
            // Points preSelectedItem at the row view now holding the chosen position, so that the
            // next tap clears the highlight on the view actually shown.
            if (selectedIndex == position) preSelectedItem = viewHolder.itemView;
        }

        @Override
        public int getItemCount() {
            return availEventList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView imgIcon;
            public TextView tvTargetType;
            public TextView tvSep;
            public TextView tvTargetId;
            public TextView tvEventName;

            public ViewHolder(View itemView) {
                super(itemView);

                imgIcon = (ImageView)itemView.findViewById(R.id.img_icon);
                tvTargetType = (TextView)itemView.findViewById(R.id.tv_target_type);
                tvSep = (TextView)itemView.findViewById(R.id.tv_sep);
                tvTargetId = (TextView)itemView.findViewById(R.id.tv_target_id);
                tvEventName = (TextView)itemView.findViewById(R.id.tv_event_name);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clears the previous highlight before marking this row, so at most one
                        // row view stays selected.
                        if (preSelectedItem != null)
                            preSelectedItem.setSelected(false);
                        selectedIndex = getLayoutPosition();
                        view.setSelected(true);
                        preSelectedItem = view;
                    }
                });
            }
        }
    }

    /**
     * Rows map one to one to getComponents(filename); a row offers no click action of its own,
     * only its menu icon.
     */
    class ComponentListAdapter extends RecyclerView.Adapter<ComponentListAdapter.ViewHolder> {

        int selectedIndex = -1;

        public ComponentListAdapter() {

        }

        @Override
        public ComponentListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // create a new view
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.fr_logic_list_item_component, viewGroup, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            ComponentBean bean = DesignDataManager.getComponents(filename).get(position);
            if (bean.type == ComponentBean.COMPONENT_TYPE_INTENT) {
                viewHolder.tvComponentType.setText("Intent");
                viewHolder.imgIcon.setImageResource(R.drawable.widget_intent);
            } else if (bean.type == ComponentBean.COMPONENT_TYPE_FILE) {
                viewHolder.tvComponentType.setText("File (Shared Preference)");
                viewHolder.imgIcon.setImageResource(R.drawable.widget_file);
            } else if (bean.type == ComponentBean.COMPONENT_TYPE_CALENDAR) {
                viewHolder.tvComponentType.setText("Calendar");
                viewHolder.imgIcon.setImageResource(R.drawable.widget_calendar);
            } else if (bean.type == ComponentBean.COMPONENT_TYPE_VIBRATOR) {
                viewHolder.tvComponentType.setText("Vibrator");
                viewHolder.imgIcon.setImageResource(R.drawable.widget_vibrator);
            } else {
                viewHolder.tvComponentType.setText("Module");
                viewHolder.imgIcon.setImageResource(R.drawable.widget_module);
            }
            // The component id shown here is the one confirmDeleteComponent passes to
            // removeComponent.
            viewHolder.tvComponentId.setText(bean.componentId);
            viewHolder.imgMenu.setTag(CONTEXT_TAG_COMPONENT);
        }

        @Override
        public int getItemCount() {
            return DesignDataManager.getComponents(filename).size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView imgIcon;
            public TextView tvComponentType;
            public TextView tvComponentId;
            public ImageView imgMenu;

            public ViewHolder(View itemView) {
                super(itemView);

                imgIcon = (ImageView)itemView.findViewById(R.id.img_icon);
                tvComponentType = (TextView)itemView.findViewById(R.id.tv_component_type);
                tvComponentId = (TextView)itemView.findViewById(R.id.tv_component_id);
                imgMenu = (ImageView)itemView.findViewById(R.id.img_menu);

                // Same menu wiring as the event rows, but the position goes to this adapter's
                // selectedIndex, which confirmDeleteComponent reads.
                registerForContextMenu(imgMenu);
                imgMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showEventContext = false;
                        selectedIndex = getLayoutPosition();
                        v.showContextMenu();
                    }
                });
            }
        }
    }
}
