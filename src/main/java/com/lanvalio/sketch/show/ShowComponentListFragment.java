/*
 * Shows the components declared for one Java file of a project as a vertical list. Each row shows
 * the component's type, its id and a strip of event icons, and tapping the row opens a panel that
 * lists those events. All data is read from ShowDesignActivity.designManager, keyed by javaName,
 * so setProjectFile must be called before the list can show anything. Each component's open or
 * closed state is kept on its ComponentBean.isCollapsed flag, and events that are already in use
 * open ShowLogicEditorActivity.
 */
package com.lanvalio.sketch.show;

import app.common.util.EventPreviewView;
import app.common.util.EventResourceHelper;
import app.core.util.ClickGuard;
import app.core.util.StringResolver;
import app.common.util.ViewAnimationHelper;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.define.ComponentBean;
import com.lanvalio.sketch.define.EventBean;
import com.lanvalio.sketch.define.ProjectFileBean;
import com.lanvalio.sketch.lib.base.BaseFragment;
import com.lanvalio.sketch.lib.utils.LayoutUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class ShowComponentListFragment extends BaseFragment {
  private ComponentListAdapter adapter;
  private FloatingActionButton floatingButton;
  /**
   * Key for every designManager lookup in this fragment. It is set only through setProjectFile,
   * and while it is null or empty onResume skips the refresh.
   */
  private String javaName;
  /**
   * Saved and restored across instance state, and passed to the logic editor as the "project_file"
   * extra.
   */
  private ProjectFileBean projectFile;
  RecyclerView componentList;
  TextView emptyMessage;

  class ComponentListAdapter extends RecyclerView.Adapter {
    /**
     * Holds the layout position of the row that was last clicked or long-clicked. It stays at -1
     * until either happens.
     */
    int expandedPosition = -1;

    class ComponentViewHolder extends RecyclerView.ViewHolder {

      public ImageView iconView;
      public TextView idText;
      public LinearLayout optionContainer;
      public LinearLayout optionLayout;
      public ImageView menuIcon;
      public LinearLayout eventsPreview;
      public LinearLayout eventsContainer;
      public TextView typeText;

      public ComponentViewHolder(View itemView) {
        super(itemView);

        this.iconView = (ImageView) itemView.findViewById(R.id.img_icon);
        this.typeText = (TextView) itemView.findViewById(R.id.tv_component_type);
        this.idText = (TextView) itemView.findViewById(R.id.tv_component_id);
        this.menuIcon = (ImageView) itemView.findViewById(R.id.img_menu);
        this.eventsPreview = (LinearLayout) itemView.findViewById(R.id.events_preview);
        this.optionLayout = (LinearLayout) itemView.findViewById(R.id.component_option_layout);
        this.optionContainer = (LinearLayout) itemView.findViewById(R.id.component_option);
        this.eventsContainer = (LinearLayout) itemView.findViewById(R.id.component_events);

        // The flag on the model bean is flipped before the animation runs, so a later rebind in
        // bindComponentItem draws the same state. The bean is looked up by layout position, which
        // relies on the adapter rows following the order of getComponents.
        itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            expandedPosition = getLayoutPosition();

            ComponentBean component = ShowDesignActivity.designManager.getComponent(javaName,
                getLayoutPosition());
            if (component.isCollapsed) {
              component.isCollapsed = false;
              expandComponent();
            } else {
              component.isCollapsed = true;
              collapseComponent();
            }
          }
        });

        // A long click toggles the row the same way. Returning true consumes the event, so no
        // plain click fires after it.
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
            expandedPosition = getLayoutPosition();

            ComponentBean component = ShowDesignActivity.designManager.getComponent(javaName,
                getLayoutPosition());
            if (component.isCollapsed) {
              component.isCollapsed = false;
              expandComponent();
            } else {
              component.isCollapsed = true;
              collapseComponent();
            }

            return true;
          }
        });
      }

      /**
       * The panel is made visible before it expands so that it can be measured. The preview strip
       * slides right by its own width and fades out over 150 ms. The events list starts one width
       * to the left and transparent, then slides in after a 200 ms delay, which is when the 200 ms
       * panel expansion has finished.
       */
      public void expandComponent() {
        optionLayout.setVisibility(View.VISIBLE);
        ViewAnimationHelper.rotate(menuIcon, -180.0f, null);
        ViewAnimationHelper.expand(optionLayout, 200, null);

        eventsPreview.animate().translationX(eventsPreview.getWidth()).alpha(0.0f).setStartDelay(0).setDuration(150)
            .start();

        eventsContainer.setTranslationX(-eventsContainer.getWidth());
        eventsContainer.setAlpha(0.0f);
        eventsContainer.animate().translationX(0.0f).setStartDelay(200).setDuration(120).alpha(1.0f)
            .start();
      }

      /**
       * Reverses expandComponent. The panel is set to GONE only in onAnimationEnd, so it stays
       * visible while it shrinks. The preview strip starts coming back after a 120 ms delay.
       */
      public void collapseComponent() {
        ViewAnimationHelper.rotate(menuIcon,0.0f,null);
        ViewAnimationHelper.collapse(optionLayout, 200,new Animator.AnimatorListener() {
          @Override
          public void onAnimationStart(Animator animator) {
          }

          @Override
          public void onAnimationEnd(Animator animator) {
            optionLayout.setVisibility(View.GONE);
          }

          @Override
          public void onAnimationCancel(Animator animator) {
          }

          @Override
          public void onAnimationRepeat(Animator animator) {
          }
        } );

        eventsPreview.animate().translationX(0.0f).alpha(1.0f).setStartDelay(120)
            .setDuration(150).start();

        eventsContainer.animate().translationX(-eventsContainer.getWidth()).setStartDelay(0).setDuration(150).alpha(0.0f).start();
      }
    }

    public ComponentListAdapter(RecyclerView recyclerView) {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
      return createComponentViewHolder(viewGroup, viewType);
    }

    /**
     * The cast holds because onCreateViewHolder only ever builds a ComponentViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
      bindComponentItem((ComponentViewHolder) viewHolder, position);

    }

    public ComponentViewHolder createComponentViewHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.fr_logic_list_item_component, parent, false);
      return new ComponentViewHolder(v);
    }

    /**
     * Fills one row from the component at this position, then rebuilds both event rows from
     * scratch, because a recycled holder still carries the views and animation state of its last
     * use.
     */
    public void bindComponentItem(final ComponentViewHolder viewHolder, final int position) {

      final ComponentBean component = ShowDesignActivity.designManager.getComponents(javaName)
          .get(position);

      viewHolder.typeText.setText(
          ComponentBean.getComponentName(getContext(), component.type));
      viewHolder.iconView.setImageResource(ComponentBean.getIconResource(component.type));

      // For the file type the row shows "id : param1". For the three type codes listed next,
      // param1 is shown as a path, and an empty path is shown as "/". For example, id "img" with
      // param1 "" gives "img : /".
      if (component.type == ComponentBean.COMPONENT_TYPE_FILE) {
        viewHolder.idText.setText(component.componentId + " : " + component.param1);
      } else if (component.type == 6
          || component.type == 14
          || component.type == 16) {
        String filePath = component.param1;
        if (filePath.length() <= 0) {
          filePath = "/";
        }
        viewHolder.idText.setText(component.componentId + " : " + filePath);
      } else {
        viewHolder.idText.setText(component.componentId);
      }

      // events holds the events this project defines for the component. eventsPreviews starts with
      // every event name the component's class supports.
      final ArrayList<EventBean> events = ShowDesignActivity.designManager.getEvents(javaName,
          component);
      ArrayList<String> eventsPreviews = new ArrayList<>();
      eventsPreviews.addAll(Arrays.asList(EventResourceHelper.getEventNames(component.getClassInfo())));

      // The alpha and translation are reset because an earlier collapse or expand animation may
      // have left the strip faded or shifted.
      viewHolder.eventsPreview.removeAllViews();
      viewHolder.eventsContainer.removeAllViews();
      viewHolder.eventsPreview.setAlpha(1.0f);
      viewHolder.eventsPreview.setTranslationX(0.0f);
      // The rotation is set directly rather than animated, so a freshly bound row matches the flag
      // at once.
      if (component.isCollapsed) {
        viewHolder.optionLayout.setVisibility(View.GONE);
        viewHolder.menuIcon.setRotation(0.0f);
      } else {
        viewHolder.optionLayout.setVisibility(View.VISIBLE);
        viewHolder.menuIcon.setRotation(-180.0f);
      }

      // Sets the panel height back to wrap content, so it sizes to its children whatever height
      // was set on this recycled view before.
      viewHolder.optionLayout.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
      for (EventBean event : events) {
        // Events whose names the class does not list are skipped. Each drawn name is removed from
        // the list, so a second event with the same name is skipped and the later loop sees only
        // names that are still unused.
        if (eventsPreviews.contains(event.eventName)) { // add event's preview, with highlighting around the event icon
          LinearLayout previewLayout = (LinearLayout) LayoutUtil.inflate(getContext(), R.layout.fr_logic_list_item_event_preview);
          LinearLayout.LayoutParams previewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
          previewLayoutParams.setMargins(0, 0, (int) LayoutUtil.getDip(getContext(), 4.0f), 0);
          previewLayout.setLayoutParams(previewLayoutParams);
          ImageView previewIcon = (ImageView) previewLayout.findViewById(R.id.icon);
          previewIcon.setImageResource(EventResourceHelper.getEventIcon(event.eventName));
          LinearLayout circleBackground = (LinearLayout) previewLayout.findViewById(R.id.icon_bg);
          circleBackground.setBackgroundResource(R.drawable.circle_bg_white_outline_secondary);

          EventPreviewView eventView = new EventPreviewView(getContext());

          eventView.nameText.setText(event.eventName);
          eventView.iconImage.setImageResource(EventResourceHelper.getEventIcon(event.eventName));
          // Opens the logic editor for this event unless ClickGuard reports a double click. The
          // event name is passed both as the event and as its display text.
          eventView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              if (!ClickGuard.isDoubleClick()) {
                openLogicEditor(event.targetId, event.eventName, event.eventName);
              }
            }
          });
          viewHolder.eventsPreview.addView(previewLayout);
          viewHolder.eventsContainer.addView(eventView);
          eventsPreviews.remove(event.eventName);
        }
      }

      // Unused events are drawn with a saturation-0 colour matrix, which makes them grayscale, and
      // scaled to 80%. Their EventPreviewView is disabled and gets no click listener.
      for (String eventName : eventsPreviews) { // add inactive previews, without highlighting around the event icon
        LinearLayout previewLayout = (LinearLayout) LayoutUtil.inflate(getContext(), R.layout.fr_logic_list_item_event_preview);
        LinearLayout.LayoutParams previewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        previewLayoutParams.setMargins(0, 0, (int) LayoutUtil.getDip(getContext(), 4.0f), 0);
        previewLayout.setLayoutParams(previewLayoutParams);
        ImageView previewIcon = (ImageView) previewLayout.findViewById(R.id.icon);
        previewIcon.setImageResource(EventResourceHelper.getEventIcon(eventName));
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        previewIcon.setColorFilter(filter);
        viewHolder.eventsPreview.addView(previewLayout);
        previewLayout.setScaleX(0.8f);
        previewLayout.setScaleY(0.8f);
        EventPreviewView eventView = new EventPreviewView(getContext());
        eventView.disable();
        eventView.nameText.setText(eventName);
        eventView.iconImage.setImageResource(EventResourceHelper.getEventIcon(eventName));
        viewHolder.eventsContainer.addView(eventView);
      }
    }

    /**
     * Besides returning the row count, this shows or hides the empty message. When designManager
     * is null it returns 0 and shows the message.
     */
    public int getItemCount() {
      if (ShowDesignActivity.designManager == null) {
        emptyMessage.setVisibility(View.VISIBLE);
        return 0;
      }

      int count = ShowDesignActivity.designManager.getComponents(javaName).size();
      if (count == 0) {
        emptyMessage.setVisibility(View.VISIBLE);
      } else {
        emptyMessage.setVisibility(View.GONE);
      }

      return count;
    }

    /**
     * Returning the position gives every row its own view type, so a holder is reused only for the
     * same position.
     */
    public int getItemViewType(int position) {
      return position;
    }

    public long getItemId(int position) {
      return position;
    }
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fr_component_list, container, false);
    initViews(v);
    return v;
  }

  /**
   * The empty message starts hidden, and getItemCount decides later whether to show it. The
   * floating button is hidden in this list.
   */
  private void initViews(ViewGroup parent) {
    this.emptyMessage = (TextView) parent.findViewById(R.id.empty_message);
    this.componentList = (RecyclerView) parent.findViewById(R.id.component_list);
    this.componentList.setHasFixedSize(true);
    this.emptyMessage.setVisibility(View.GONE);
    this.emptyMessage
        .setText(StringResolver.getInstance().getString(getContext(), R.string.component_message_no_components));
    LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext(),
        RecyclerView.VERTICAL, false);
    this.componentList.setLayoutManager(layoutManager);
    this.adapter = new ComponentListAdapter(componentList);
    this.componentList.setAdapter(this.adapter);
    this.floatingButton = (FloatingActionButton) parent.findViewById(R.id.fab);
    this.floatingButton.setVisibility(View.GONE);
  }

  /**
   * Redraws the list on return only after a project file has set javaName.
   */
  public void onResume() {
    super.onResume();
    boolean isLoaded =
        this.javaName != null && this.javaName.length() > 0;
    if (isLoaded) {
      refreshList();
    }
  }

  public void refreshList() {
    if (this.adapter != null) {
      this.adapter.notifyDataSetChanged();
    }
  }

  /**
   * Calls initValue on every component of the project file's Java name and then redraws the list.
   * It reads projectFile directly, so projectFile must be set before this is called.
   */
  public void reloadComponents() {
    ArrayList<ComponentBean> components = ShowDesignActivity.designManager
        .getComponents(this.projectFile.getJavaName());
    for (int i = 0; i < components.size(); i++) {
      components.get(i).initValue();
    }
    this.adapter.notifyDataSetChanged();
  }

  /**
   * projectFile is stored under "project_file" and read back in onViewStateRestored.
   */
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("project_file", this.projectFile);
  }

  @Override
  public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    if (savedInstanceState != null) {
      this.projectFile = savedInstanceState.getParcelable("project_file");
    }
  }

  /**
   * Sets both the bean and the javaName key that the adapter uses for lookups.
   */
  public void setProjectFile(ProjectFileBean fileBean) {
    this.projectFile = fileBean;
    setJavaName(fileBean.getJavaName());
  }

  private void setJavaName(String javaName) {
    this.javaName = javaName;
  }

  /**
   * FLAG_ACTIVITY_SINGLE_TOP means that if the editor is already at the top of the task, it
   * receives this intent through onNewIntent instead of a new instance being started.
   */
  private void openLogicEditor(String targetId, String eventName, String eventText) {
    Intent i = new Intent(getActivity(), ShowLogicEditorActivity.class);
    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    i.putExtra("sc_id", ShowDesignActivity.getScId());
    i.putExtra("id", targetId);
    i.putExtra("event", eventName);
    i.putExtra("project_file", this.projectFile);
    i.putExtra("event_text", eventText);
    startActivity(i);
  }
}
