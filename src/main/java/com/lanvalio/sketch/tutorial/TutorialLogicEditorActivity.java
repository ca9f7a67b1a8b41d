/*
 * Runs the logic editor as a guided tutorial. It reuses the parent editor but takes its project
 * data from the static fields of TutorialDesignActivity and registers as the step listener of the
 * shared tutorialManager. Each user action the parent reports is checked against the current
 * TutorialStepBean: a match goes on to the parent and advances the tutorial, while a mismatch is
 * cancelled or reported as wrong. onStepChanged draws a TutorialOverlay for each new step. For
 * scroll and delay steps it also starts a timer task or a delayed task, and that task advances the
 * tutorial when it finishes.
 */
package com.lanvalio.sketch.tutorial;

import app.core.util.DialogBuilder;
import com.lanvalio.sketch.editor.logic.block.Block;
import com.lanvalio.sketch.editor.logic.block.BlockArg;
import com.lanvalio.sketch.lib.base.BaseTaskThread;
import com.lanvalio.sketch.lib.utils.LayoutUtil;
import app.core.common.TooltipContent;
import app.core.common.TutorialOverlay;
import app.core.common.TutorialStepListener;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.TutorialStepBean;
import com.lanvalio.sketch.editor.logic.LogicEditorActivity;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class TutorialLogicEditorActivity extends LogicEditorActivity implements TutorialStepListener {

	/**
	 * Overlay for the current step. onStepChanged dismisses it before building the next one, so
	 * only one is shown at a time.
	 */
	private TutorialOverlay tutorialOverlay;
	/**
	 * Repeating task that drives the current scroll step. It is replaced for each scroll step and
	 * cancelled by the scroll methods once their stop condition is met.
	 */
	private TimerTask scrollTask;
	/**
	 * Set when a scroll task is scheduled and cleared on the first stop tick. A tick already
	 * queued on the UI thread can still run after cancel, and this flag keeps it from advancing
	 * the tutorial a second time.
	 */
	private boolean scrolling = false;
	private final int initialState = 0;
	private final int activeState = 1;
	/**
	 * Padding in pixels added above and below the pointer target when visibility is tested. It
	 * starts as 8 and is scaled in onCreate.
	 */
	private int scrollMargin = 8;
	/**
	 * 0 means scroll down and any other value means scroll up. onStepChanged sets it from where
	 * the target sits relative to the container top.
	 */
	private int scrollDirection = 0;
	private HashMap<String, View> viewCache = new HashMap<String, View>();
	/**
	 * View that scrollToPointer brings into view. Only the action 4 branch of onStepChanged sets
	 * it.
	 */
	private View pointerTarget;
	/**
	 * One timer thread shared by all scroll tasks. It is created in onCreate and cancelled in
	 * onDestroy.
	 */
	private Timer scrollTimer;
	/**
	 * Container moved by the current scroll step. Its on-screen position and scroll offsets decide
	 * when scrolling stops.
	 */
	ViewGroup scrollContainer;
	/**
	 * Content inside scrollContainer. Its top, bottom and right bounds mark how far the container
	 * can scroll.
	 */
	ViewGroup contentContainer;
	/**
	 * The action views of these two items are the pointer targets for the block_copy and
	 * block_paste steps.
	 */
	MenuItem blockCopyItem;
	MenuItem blockPasteItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scrollTimer = new Timer();
		// Scale the 8-unit margin once by the value getDip returns for 1 dp.
		scrollMargin = (int) (scrollMargin * LayoutUtil.getDip(getApplicationContext(), 1.0F));
		// Turn off scrolling on both views. During the tutorial they move only through the scroll
		// steps' scrollBy calls.
		paletteView.setUseScroll(false);
		editorScrollView.setUseScroll(false);
	}

	@Override
	protected void loadProjectData() {
		// Assign the references held by TutorialDesignActivity instead of loading anew, so this
		// editor and the design tutorial work on the same objects.
		projectData = TutorialDesignActivity.projectData;
		projectFiles = TutorialDesignActivity.projectFiles;
		projectLibraries = TutorialDesignActivity.projectLibraries;
	}

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// With no tutorial manager there is no step to follow, so the activity closes before it
		// opens the palette or registers.
		if (TutorialDesignActivity.tutorialManager == null) {
			finish();
			return;
		}
		// Opening the palette also runs the check in showPalette, which advances the tutorial if
		// the current step points at the fab.
		showPalette(true);

		// Register before calling nextStep so the onStepChanged call for the next step reaches
		// this activity.
		TutorialDesignActivity.tutorialManager.setStepListener(this);
		TutorialDesignActivity.tutorialManager.nextStep();
	}

	@Override
	public void onBackPressed() {
		// On a step whose permittedAction is 8, Back leaves with RESULT_OK. On any other step the
		// user is asked to confirm quitting.
		if (TutorialDesignActivity.tutorialManager.getCurrentStep().permittedAction == 8) {
			setResult(Activity.RESULT_OK);
			finishEditor();
		} else
			showExitDialog();
	}

	/**
	 * Yes cancels the tutorial: the lesson's variables are removed first, then the activity
	 * finishes with RESULT_CANCELED. Cancel only closes the dialog.
	 */
	private void showExitDialog() {
		final DialogBuilder dialog = new DialogBuilder(this);
		dialog.setDialogImage(R.drawable.exit_96);
		dialog.setPositiveButton(getString(R.string.common_word_yes), new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				clearLogicVariables();
				TutorialLogicEditorActivity.this.setResult(Activity.RESULT_CANCELED);
				TutorialLogicEditorActivity.this.finish();
			}
		});
		dialog.setNegativeButton(getString(R.string.common_word_cancel), new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Removes the variables and lists a lesson adds, chosen by the pair of scId and eventName. A
	 * pair not listed removes nothing. For example, scId 295 in initializeLogic removes three
	 * variables and three lists from the current file.
	 */
	private void clearLogicVariables() {
		if (this.scId.equals("264")) {
			if (this.eventName.equals("initializeLogic"))
				this.projectData.removeVariable(this.currentFile.getJavaName(), "rotation");
		} else if (this.scId.equals("311")) {
			if (this.eventName.equals("initializeLogic"))
				this.projectData.removeVariable(this.currentFile.getJavaName(), "frame");
		} else if (this.scId.equals("320")) {
			if (this.eventName.equals("initializeLogic")) {
				this.projectData.removeVariable(this.currentFile.getJavaName(), "soundID");
				this.projectData.removeVariable(this.currentFile.getJavaName(), "soundPlaying");
			}
		} else if (this.scId.equals("295")) {
			if (this.eventName.equals("initializeLogic")) {
				this.projectData.removeVariable(this.currentFile.getJavaName(), "temp_year");
				this.projectData.removeVariable(this.currentFile.getJavaName(), "temp_month");
				this.projectData.removeVariable(this.currentFile.getJavaName(), "temp_days");
				this.projectData.removeList(this.currentFile.getJavaName(), "year_list");
				this.projectData.removeList(this.currentFile.getJavaName(), "month_list");
				this.projectData.removeList(this.currentFile.getJavaName(), "day_list");
			}
		} else if (this.scId.equals("313")) {
			if (this.eventName.equals("initializeLogic"))
				this.projectData.removeVariable(this.currentFile.getJavaName(), "num");
		} else if (this.scId.equals("312")) {
			// For lessons 312, 326 and 340, the variables are removed only when the event is
			// onClick, not initializeLogic.
			if (this.eventName.equals("onClick")) {
				this.projectData.removeVariable(this.currentFile.getJavaName(), "started");
				this.projectData.removeVariable(this.currentFile.getJavaName(), "difference");
			}
		} else if (this.scId.equals("326")) {
			if (this.eventName.equals("onClick"))
				this.projectData.removeVariable(this.currentFile.getJavaName(), "playing");
		} else if (this.scId.equals("340")) {
			if (this.eventName.equals("onClick"))
				this.projectData.removeVariable(this.currentFile.getJavaName(), "c");
		} else if (this.scId.equals("344")) {
			// Lesson 344 matches the onCreate event and removes two variables and one list.
			if (this.eventName.equals("onCreate")) {
				this.projectData.removeVariable(this.currentFile.getJavaName(), "card");
				this.projectData.removeVariable(this.currentFile.getJavaName(), "suit");
				this.projectData.removeList(this.currentFile.getJavaName(), "deck");
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Uses the regular logic menu but removes the block helper item, so it cannot be chosen
		// during the lesson.
		getMenuInflater().inflate(R.menu.logic_menu, menu);
		menu.removeItem(R.id.menu_block_helper);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		TutorialStepBean stepBean = TutorialDesignActivity.tutorialManager.getCurrentStep();
		// A step that points at the copy or paste item advances on any menu selection, because the
		// chosen item is not compared. The parent still handles the click afterwards.
		if (stepBean.action == 1 && ("block_copy".equals(stepBean.targetId) || "block_paste".equals(stepBean.targetId)))
			TutorialDesignActivity.tutorialManager.nextStep();

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports each resume as a screen view named after this class.
		mTracker.setScreenName(getClass().getSimpleName().toString());
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops further scroll ticks from being scheduled after the activity
		// is destroyed.
		if (scrollTimer != null) {
			scrollTimer.cancel();
			scrollTimer = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the pane's current blocks into the shared project data under the key componentId +
		// "_" + eventName.
		ArrayList allLogicBeans = blockPane.getBlocks();
		projectData.putBlocks(currentFile.getJavaName(), componentId + "_" + eventName, allLogicBeans);
	}

	/**
	 * Resolves the targetId of a targetType 3 step to a view. An unknown id yields null, and that
	 * null is then passed on to the overlay.
	 */
	private View findTutorialView(String targetId) {
		View view = null;
		switch (targetId) {
			case "fab":
				view = fab;
				break;
			case "block_copy":
				view = blockCopyItem.getActionView();
				break;
			case "block_paste":
				view = blockPasteItem.getActionView();
				break;
		}
		return view;
	}

	@Override
	protected void showPalette(boolean shown) {
		// The parent opens the palette first, and only then does a step that points at the fab
		// advance.
		super.showPalette(shown);

		TutorialStepBean stepBean = TutorialDesignActivity.tutorialManager.getCurrentStep();
		if (stepBean.action == 1 && "fab".equals(stepBean.targetId))
			TutorialDesignActivity.tutorialManager.nextStep();
	}

	@Override
	public void onPaletteSelected(int state, int errorCount) {
		super.onPaletteSelected(state, errorCount);

		TutorialStepBean stepBean = TutorialDesignActivity.tutorialManager.getCurrentStep();
		// Advances only on a palette-selector step (targetType 5) whose targetId equals the chosen
		// state as text, e.g. targetId "3" for state 3. A mismatch is not reported as wrong.
		if (stepBean.action == 1 && stepBean.targetType == 5 && stepBean.targetId.equals(String.valueOf(state)))
			TutorialDesignActivity.tutorialManager.nextStep();
	}

    @Override
    protected void onPaletteBlockPicked() {
        TutorialStepBean stepBean = TutorialDesignActivity.tutorialManager.getCurrentStep();
        // A palette pick reaches the parent only on a step with action 1 and permittedAction 2 and
        // a matching tag. On any other step the pick is ignored without a notice.
        if (stepBean.action == 1) {
            if (stepBean.permittedAction == 2) {
                if (stepBean.targetId.equals(touchedView.getTag().toString())) {
					super.onPaletteBlockPicked();
					TutorialDesignActivity.tutorialManager.nextStep();
				} else
					TutorialDesignActivity.tutorialManager.notifyWrongAction();
            }
        }
    }

    @Override
	protected Block dropBlock(Block logicBlock, int x, int y, boolean fromPalette) {
		Block droppedBlock;
		// The drop is applied only when the nearest drop point matches the step. Otherwise the
		// drag is cancelled, null is returned and the user is told the action was wrong.
		if (isNearestTargetValid(logicBlock)) {
			droppedBlock = super.dropBlock(logicBlock, x, y, fromPalette);
			TutorialDesignActivity.tutorialManager.nextStep();
		} else {
			droppedBlock = null;
			TutorialDesignActivity.tutorialManager.cancelAction();
			TutorialDesignActivity.tutorialManager.notifyWrongAction();
		}
		return droppedBlock;
	}

	@Override
	protected void selectBlock(Block logicBlock) {
		TutorialStepBean stepBean = TutorialDesignActivity.tutorialManager.getCurrentStep();
		// Selection is allowed only when permittedAction is 5 and the block's tag matches
		// targetId. Unlike the other checks, action is not tested here.
		if (stepBean.permittedAction == 5 && stepBean.targetId.equals(logicBlock.getTag().toString())) {
			super.selectBlock(logicBlock);
			TutorialDesignActivity.tutorialManager.nextStep();
		} else {
			TutorialDesignActivity.tutorialManager.cancelAction();
			TutorialDesignActivity.tutorialManager.notifyWrongAction();
		}
	}

	/**
	 * Compares the drop point reported by blockPane with the step, where element 1 is the view hit
	 * and element 2 a position. The step must have action 1 and permittedAction 3, 4 or 6, the
	 * owning block's tag must equal targetId, and isPermitted must accept the position. A null
	 * drop point is never valid.
	 */
	protected boolean isNearestTargetValid(Block target) {
		boolean valid = false;

		Object[] nearestTarget = blockPane.getNearestTarget();
		if (nearestTarget != null) {
			TutorialStepBean stepBean = TutorialDesignActivity.tutorialManager.getCurrentStep();

			if (stepBean.action == 1) {
				if (stepBean.permittedAction == 3 ||
						stepBean.permittedAction == 4 ||
						stepBean.permittedAction == 6) {

					if (target.isParameter) {
						if (nearestTarget[1] instanceof Block) {
							Block nearestLogicBlock = (Block) nearestTarget[1];
							// A parameter dropped onto a Block counts against that block's parent,
							// so a hit Block with no parent never matches.
							nearestLogicBlock = nearestLogicBlock.parentBlock;
							if (nearestLogicBlock != null) {
								String nearestLogicBlockId = nearestLogicBlock.getTag().toString();
								// Element 2 holds the position as an object whose text is an
								// integer, e.g. "0".
								int position = Integer.valueOf(nearestTarget[2].toString());

								if (nearestLogicBlockId.equals(stepBean.targetId) && stepBean.isPermitted(position)) {
									valid = true;
								}
							}
						} else if (nearestTarget[1] instanceof BlockArg) {
							BlockArg nearestLogicOptionButton = (BlockArg) nearestTarget[1];
							View parent = (View) nearestLogicOptionButton.getParent();
							if (parent instanceof Block) {
								Block nearestLogicBlock = (Block) parent;
								String nearestLogicBlockId = nearestLogicBlock.getTag().toString();
								// The slot comes from the arg's index in its block's args list. An
								// arg not found there gives -1, and isPermitted then judges that
								// value.
								int position = nearestLogicBlock.args.indexOf(nearestLogicOptionButton);

								if (nearestLogicBlockId.equals(stepBean.targetId) && stepBean.isPermitted(position)) {
									valid = true;
								}
							}
						}
					} else {
						// A non-parameter drop compares the tag of the hit view itself, e.g.
						// Integer tag 12 matches targetId "12".
						String nearestLogicBlockId = ((View) nearestTarget[1]).getTag().toString();
						int position = Integer.valueOf(nearestTarget[2].toString());
						if (nearestLogicBlockId.equals(stepBean.targetId) && stepBean.isPermitted(position)) {
							valid = true;
						}
					}
				}
			}
		}

		return valid;
	}

	@Override
	protected void onDragCancelled() {
		// In the tutorial, releasing a drag without a valid drop always counts as a wrong action.
		TutorialDesignActivity.tutorialManager.cancelAction();
		TutorialDesignActivity.tutorialManager.notifyWrongAction();
	}

	@Override
	protected void onIndexNameSelected(int index, String operator) {
		// A choice the step allows is applied by the parent and then advances the tutorial. A
		// refused choice changes nothing and only triggers the wrong-action notice.
		if (isPermittedIndexName(index, operator)) {
			super.onIndexNameSelected(index, operator);
			TutorialDesignActivity.tutorialManager.nextStep();
		} else
			TutorialDesignActivity.tutorialManager.notifyWrongAction();
	}

	/**
	 * Passes only when the step has action 1 and permittedAction 1 and isPermitted accepts the
	 * index together with the name.
	 */
	protected boolean isPermittedIndexName(int index, String name) {
		boolean permitted = false;

		TutorialStepBean stepBean = TutorialDesignActivity.tutorialManager.getCurrentStep();

		if (stepBean.action == 1) {
			if (stepBean.permittedAction == 1) {
				if (stepBean.isPermitted(index, name)) {
					permitted = true;
				}
			}
		}
		return permitted;
	}

	@Override
	protected void onNameSelected(String operator) {
		if (isPermittedName(operator)) {
			super.onNameSelected(operator);
			TutorialDesignActivity.tutorialManager.nextStep();
		} else
			TutorialDesignActivity.tutorialManager.notifyWrongAction();
	}

	/**
	 * Same rule as isPermittedIndexName, but only the name is passed to isPermitted.
	 */
	protected boolean isPermittedName(String name) {
		boolean permitted = false;

		TutorialStepBean stepBean = TutorialDesignActivity.tutorialManager.getCurrentStep();

		if (stepBean.action == 1) {
			if (stepBean.permittedAction == 1) {
				if (stepBean.isPermitted(name)) {
					permitted = true;
				}
			}
		}
		return permitted;
	}

	@Override
	protected void onIndexValueSelected(int index, String compareValue) {
		if (isPermittedIndexValue(index, compareValue)) {
			super.onIndexValueSelected(index, compareValue);
			TutorialDesignActivity.tutorialManager.nextStep();
		} else
			TutorialDesignActivity.tutorialManager.notifyWrongAction();
	}

	/**
	 * Same check as isPermittedIndexName, using isPermitted(int, String) on the index and value.
	 */
	protected boolean isPermittedIndexValue(int index, String name) {
		boolean permitted = false;

		TutorialStepBean stepBean = TutorialDesignActivity.tutorialManager.getCurrentStep();

		if (stepBean.action == 1) {
			if (stepBean.permittedAction == 1) {
				if (stepBean.isPermitted(index, name)) {
					permitted = true;
				}
			}
		}
		return permitted;
	}

	@Override
	protected void onValueSelected(String compareValue) {
		if (isPermittedValue(compareValue)) {
			super.onValueSelected(compareValue);
			TutorialDesignActivity.tutorialManager.nextStep();
		} else
			TutorialDesignActivity.tutorialManager.notifyWrongAction();
	}

	protected boolean isPermittedValue(String name) {
		boolean permitted = false;

		TutorialStepBean stepBean = TutorialDesignActivity.tutorialManager.getCurrentStep();

		if (stepBean.action == 1) {
			if (stepBean.permittedAction == 1) {
				if (stepBean.isPermitted(name)) {
					permitted = true;
				}
			}
		}
		return permitted;
	}

	@Override
	protected void onPairSelected(String key, String value) {
		// A key and value pair passes only as a whole; isPermitted receives both strings together.
		if (isPermittedPair(key, value)) {
			super.onPairSelected(key, value);
			TutorialDesignActivity.tutorialManager.nextStep();
		} else
			TutorialDesignActivity.tutorialManager.notifyWrongAction();
	}

	protected boolean isPermittedPair(String name, String value) {
		boolean permitted = false;

		TutorialStepBean stepBean = TutorialDesignActivity.tutorialManager.getCurrentStep();

		if (stepBean.action == 1) {
			if (stepBean.permittedAction == 1) {
				if (stepBean.isPermitted(name, value)) {
					permitted = true;
				}
			}
		}
		return permitted;
	}

	@Override
	protected void setArgumentValue(BlockArg logicOptionButton, Object value) {
		// An allowed value is written into the argument and the tutorial advances. Otherwise the
		// argument keeps its previous value.
		if (isPermittedObject(value)) {
			super.setArgumentValue(logicOptionButton, value);
			TutorialDesignActivity.tutorialManager.nextStep();
		} else
			TutorialDesignActivity.tutorialManager.notifyWrongAction();
	}

	protected boolean isPermittedObject(Object value) {
		boolean permitted = false;

		TutorialStepBean stepBean = TutorialDesignActivity.tutorialManager.getCurrentStep();

		if (stepBean.action == 1) {
			// Argument values need permittedAction 7, unlike the name, value and pair pickers
			// above, which need 1.
			if (stepBean.permittedAction == 7) {
				if (stepBean.isPermitted(value)) {
					permitted = true;
				}
			}
		}
		return permitted;
	}

	/**
	 * Builds the screen for a new step according to its action. Actions 0 and 1 point at a target,
	 * 4 and 5 block the screen and start a scroll task, and 2 and 3 block the screen and advance
	 * after targetOption milliseconds. Any other action leaves no overlay, because the old one is
	 * dismissed first.
	 */
	@Override
	public void onStepChanged(TutorialStepBean stepBean) {
		if (tutorialOverlay != null)
			tutorialOverlay.dismiss();

		if (stepBean.action == 0 || stepBean.action == 1) {
			View pointerTarget			= null;
			View.OnClickListener overlayOnClickListener = null;
			int marginX					= 0;
			int marginY					= 0;
			boolean targetClickable		= false;

			// targetType decides where the target is looked up: 3 is a named view, 5 the palette
			// selector, 6 a palette block, and 7 to 9 a block in the pane found by its Integer
			// tag.
			if (stepBean.targetType == 3)
				pointerTarget = findTutorialView(stepBean.targetId);

			if (stepBean.targetType == 5)
				pointerTarget = paletteSelector.findViewWithTag(stepBean.targetId);
			else if (stepBean.targetType == 6)
				pointerTarget = paletteView.findBlockView(stepBean.targetId);
			else if (stepBean.targetType == 7)
				pointerTarget = blockPane.findViewWithTag(Integer.valueOf(stepBean.targetId));
			else if (stepBean.targetType == 8) {
				pointerTarget = blockPane.findViewWithTag(Integer.valueOf(stepBean.targetId));

				// For a non-parameter block, targetOption picks the point the pointer is offset
				// to: 0 is the top, 2 the inner point shifted by indentX, and 3 the bottom. Other
				// options keep both offsets at zero.
				if (pointerTarget instanceof Block) {
					Block logicBlock = (Block) pointerTarget;
					if (!logicBlock.isParameter) {
						if (stepBean.targetOption == 0) {
							marginY = logicBlock.getTopOffsetY();
						} else if (stepBean.targetOption == 2) {
							marginX = logicBlock.indentX;
							marginY = logicBlock.getInnerOffsetY();
						} else if (stepBean.targetOption == 3) {
							marginX = logicBlock.indentX;
							marginY = logicBlock.getBottomOffsetY();
						}
					}
				}
			} else if (stepBean.targetType == 9) {
				pointerTarget = blockPane.findViewWithTag(Integer.valueOf(stepBean.targetId));

				if (pointerTarget instanceof Block) {
					// The pointer moves from the block to its argument at index targetOption.
					pointerTarget = ((Block) pointerTarget).args.get(stepBean.targetOption);
				}
			}

			TooltipContent tooltipText = new TooltipContent()
					.setTitle(stepBean.title)
					.setDescription(stepBean.desc)
					.setGravity(stepBean.tooltipGravity)
					.setTextColor(stepBean.tooltipTextColor)
					.setBackgroundColor(stepBean.tooltipColor);

			// On action 0 steps, any tap on the overlay advances. On permittedAction 8 steps the
			// tap is swallowed. In every other case the listener stays null.
			if (stepBean.action == 0) {
				overlayOnClickListener = new View.OnClickListener() {
					public void onClick(View v) {
						TutorialDesignActivity.tutorialManager.nextStep();
					}
				};
			} else if (stepBean.action == 1 && stepBean.permittedAction == 8) {
				overlayOnClickListener = new View.OnClickListener() {
					public void onClick(View v) {}
				};
			}

			// The target can be tapped through the overlay only on action 1 steps whose targetType
			// is not 0, 8 or 9.
			if (stepBean.targetType != 0 && stepBean.targetType != 8 &&
					stepBean.targetType != 9 && stepBean.action != 0)
				targetClickable = true;
			else
				targetClickable = false;

			tutorialOverlay = TutorialOverlay.with(this)
					.setOverlayColor(stepBean.overlayColor)
					.setOverlayPadding(stepBean.overlayPadding)
					.setTargetOffset(marginX, marginY)
					.setTargetClickable(targetClickable)
					.setPointerGravity(stepBean.pointerGravity)
					.setPointerColor(stepBean.pointerColor)
					.setPointerOffset(stepBean.pointerOffsetX, stepBean.pointerOffsetY)
					.setTooltip(tooltipText)
					.setOnOverlayClickListener(overlayOnClickListener)
					.show(pointerTarget);
		} else if (stepBean.action == 4 || stepBean.action == 5) {
			if (stepBean.action == 4) {
				View pointerTarget		= null;
				boolean targetClickable	= false;
				final int dp4			= (int) LayoutUtil.getDip(getApplicationContext(), 4);

				// For a palette block, the palette's scroll view and block layout become the
				// containers and the block becomes the target.
				if (stepBean.targetType == 6) {
					scrollContainer = this.paletteView.scrollView;
					contentContainer = this.paletteView.blockLayout;
					pointerTarget = this.paletteView.findBlockView(stepBean.targetId);
				}

				// An overlay with no target and an empty click listener holds the screen while the
				// scroll task runs.
				tutorialOverlay = TutorialOverlay.with(this).setTargetClickable(targetClickable)
						.setOverlayColor(stepBean.overlayColor)
						.setOnOverlayClickListener(new View.OnClickListener() {
							public void onClick(View v) {}
						})
						.show(null);
				this.pointerTarget = pointerTarget;

				int[] scrollLoc = new int[2];
				scrollContainer.getLocationOnScreen(scrollLoc);
				int top = scrollLoc[1];

				int[] paletteLoc = new int[2];
				pointerTarget.getLocationOnScreen(paletteLoc);

				// Scroll up when the target starts above the container's top edge, otherwise down.
				// For example, target y 120 with container top 300 gives direction 1.
				if (paletteLoc[1] < top)
					scrollDirection = 1;
				else
					scrollDirection = 0;

				// Only one scroll task runs at a time, so the previous one is cancelled before a
				// new one is scheduled.
				if (scrollTask != null) {
					scrollTask.cancel();
					this.scrollTask = null;
				}

				scrollTask = new TimerTask() {
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								scrollToPointer(dp4);
							}
						});
					}
				};
				// Ticks every 10 ms starting now. Each tick hops to the UI thread, because Android
				// views may be touched only there.
				scrollTimer.schedule(scrollTask, 0, 10);
				scrolling = true;
			} else if (stepBean.action == 5) {
				boolean targetClickable	= false;
				final String targetId	= stepBean.targetId;
				final int dp4			= (int) LayoutUtil.getDip(getApplicationContext(), 4);
				// Here targetOption is a distance in dp: scrolling stops that far from the named
				// edge.
				final int stopMargin	= (int) LayoutUtil.getDip(getApplicationContext(), stepBean.targetOption);

				if (stepBean.targetType == 6) {
					scrollContainer = this.paletteView.scrollView;
					contentContainer = this.paletteView.blockLayout;
				} else if (stepBean.targetType == 7) {
					scrollContainer = this.editorScrollView;
					contentContainer = this.blockPane;
				}

				tutorialOverlay = TutorialOverlay.with(this).setTargetClickable(targetClickable)
						.setOverlayColor(stepBean.overlayColor)
						.setOnOverlayClickListener(new View.OnClickListener() {
							public void onClick(View v) {}
						})
						.show(null);

				if (scrollTask != null) {
					scrollTask.cancel();
					this.scrollTask = null;
				}

				scrollTask = new TimerTask() {
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								scrollToSide(targetId, dp4, stopMargin);
							}
						});
					}
				};
				scrollTimer.schedule(scrollTask, 0, 10);
				scrolling = true;
			}
		} else if (stepBean.action == 2 || stepBean.action == 3) {
			tutorialOverlay = TutorialOverlay.with(this)
					.setOverlayColor(stepBean.overlayColor)
					.setOnOverlayClickListener(new View.OnClickListener() {
						public void onClick(View v) {}
					})
					.show(null);

			// The Handler posts to the looper of the thread calling onStepChanged. After
			// targetOption ms it starts the delay task, whose completion advances the tutorial.
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					new TutorialDelayTask(getApplicationContext()).execute();
				}
			}, stepBean.targetOption);
		}
	}

	/**
	 * Runs every 10 ms on the UI thread. Each tick moves the container by scrollInterval pixels
	 * toward the target until isTargetVisible reports false. Example: a target at screen y=500
	 * with height 100 and a 16 px margin is tested as the range 484..616.
	 */
	private void scrollToPointer(int scrollInterval) {
		int targetTopMargin = 0;
		final boolean up = scrollDirection != 0;

		int height = pointerTarget.getHeight();

		int[] targetLoc = new int[2];
		pointerTarget.getLocationOnScreen(targetLoc);
		// Widen the target by scrollMargin on each side, so it counts as in view only when that
		// gap to the container edges is free.
		targetTopMargin = targetLoc[1] - scrollMargin;
		int targetBottomMargin = targetTopMargin + height + (scrollMargin * 2);

		if (isTargetVisible(targetTopMargin, targetBottomMargin)) {
			int amount = 0;
			if (up)
				amount = scrollInterval * -1;
			else
				amount = scrollInterval;

			scrollContainer.scrollBy(0, amount);
		} else {
			if (scrollTask != null) {
				scrollTask.cancel();
			}
			// scrolling stays true until the first stop, so nextStep runs once even if a tick
			// queued before cancel still runs.
			if (scrolling) {
				TutorialDesignActivity.tutorialManager.nextStep();
				scrolling = false;
			}
		}
	}

	/**
	 * Returns true only when the range top..bottom is not fully inside the container and the
	 * container can still scroll in scrollDirection. For example, with a container at y 300 and
	 * height 800, the range 484..616 lies inside, so false stops scrolling.
	 */
	private boolean isTargetVisible(int top, int bottom) {
		int[] containerLoc = new int[2];
		scrollContainer.getLocationOnScreen(containerLoc);
		int containerTop = containerLoc[1];
		int containerBottom = containerTop + scrollContainer.getHeight();

		if (top < containerTop || bottom > containerBottom) {
			int scrollY = scrollContainer.getScrollY();
			if (scrollDirection == 0) {
				// Scrolling down is possible while scrollY plus the visible height is below the
				// content's bottom, e.g. 200 + 800 < 1500.
				if (scrollY + scrollContainer.getHeight() < contentContainer.getBottom())
					return true;
			} else {
				// Scrolling up is possible while scrollY is greater than the content's top.
				if (scrollY > contentContainer.getTop())
					return true;
			}
		}
		return false;
	}

	/**
	 * Moves the container toward the edge named by targetId by scrollInterval each tick, and stops
	 * once within scrollMargin of that edge. The scrollMargin parameter shadows the field of the
	 * same name. For example, "right" with scrollX 900, width 400, content right 1320 and margin
	 * 20 gives 1300 >= 1300, so it stops.
	 */
	private void scrollToSide(String targetId, int scrollInterval, int scrollMargin) {
		boolean stopScroll = false;
		int[] containerLoc = new int[2];
		scrollContainer.getLocationOnScreen(containerLoc);

		switch (targetId) {
			case "left":
				if (scrollContainer.getScrollX() <= scrollMargin) {
					stopScroll = true;
				} else {
					scrollContainer.scrollBy(scrollInterval * -1, 0);
				}
				break;
			case "right":
				if (scrollContainer.getScrollX() + scrollContainer.getWidth() >= contentContainer.getRight() - scrollMargin) {
					stopScroll = true;
				} else {
					scrollContainer.scrollBy(scrollInterval, 0);
				}
				break;
			case "top":
				if (scrollContainer.getScrollY() <= scrollMargin) {
					stopScroll = true;
				} else {
					scrollContainer.scrollBy(0, scrollInterval * -1);
				}
				break;
			case "bottom":
				if (scrollContainer.getScrollY() + scrollContainer.getHeight() >= contentContainer.getBottom() - scrollMargin) {
					stopScroll = true;
				} else {
					scrollContainer.scrollBy(0, scrollInterval);
				}
				break;
		}

		// Same stop rule as scrollToPointer: cancel the task, and advance only on the first stop.
		if (stopScroll) {
			if (scrollTask != null) {
				scrollTask.cancel();
			}

			if (scrolling) {
				TutorialDesignActivity.tutorialManager.nextStep();
				scrolling = false;
			}
		}
	}

	/**
	 * This editor does nothing extra when the tutorial completes or stops.
	 */
	@Override
	public void onTutorialCompleted() {}

	@Override
	public void onTutorialStopped() {}

	/**
	 * actionTask is empty, so the task only routes the delayed advance through actionAfterTask, or
	 * a wrong-action notice through actionFailTask. It registers itself with the activity on
	 * construction.
	 */
	class TutorialDelayTask extends BaseTaskThread {

		public TutorialDelayTask(Context context) {
			super(context);
			TutorialLogicEditorActivity.this.addTask(TutorialDelayTask.this);
		}

		@Override
		protected void actionAfterTask() {
			TutorialDesignActivity.tutorialManager.nextStep();
		}

		@Override
		protected void actionFailTask() {
			TutorialDesignActivity.tutorialManager.notifyWrongAction();
		}

		@Override
		protected void actionTask() throws Exception {}
	}
}
