/*
 * Drives an annotation toolbar built on a RelativeLayout: onFinishInflate binds the child views,
 * registers this panel as their click and check listener and attaches a presenter whose tool list
 * flows through setActiveTools, filterTools and setViewIdForTools to decide which tool radio
 * buttons show. Clicks land in onClick, which either forwards to the AnnotationToolbarActions
 * listener or switches among the states: main toolbar, tool list, selected-tool editing, color
 * picker and stroke-size popup. Colors chosen per tool category live in static fields shared by
 * every panel, sizes in instance fields, and a zero in either means "use the default". A delayed
 * handler message toggles the toolbar once after inflation, and onDetachedFromWindow releases the
 * presenter and the size observers.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.binder.ui.AnnotationToolbarActions;
import app.binder.ui.AnnotationToolsPresenter;
import app.binder.ui.AnnotationToolsPresenterImpl;
import app.binder.ui.AnnotationToolsView;
import app.binder.ui.ToolbarVisibilityListener;
import app.util.ViewAnimator;
import annotation.AnnotationTool;
import com.belrazo.binder.ui.base.Presenter;
import com.belrazo.binder.ui.widget.ColorButton;
import com.belrazo.mepsdk.R;
import config.AppConfig;
import app.editor.ElementType2;
import core.AppContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

public abstract class AnnotationPanel extends RelativeLayout
        implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener, AnnotationToolsView {
    /**
     * Seven preset colors; onFinishInflate gives entry i to color button i+1, and entry 6 is also
     * the first fill of the selected-color button.
     */
    private final static int[] presetColors = new int[]{ 0xff202020, 0xff333366, 0xffff0000, 0xff0066de, 0xffff9900, 0xff00cc00, 0xffffff00 };
    /**
     * Static, so a pen color picked on one panel is seen by every panel in the process; 0 means
     * none picked yet and showSelectedTool then falls back to defaultPenColor.
     */
    private static int savedPenColor;
    private static int savedHighlightColor;
    private static int savedArrowColor;

    private TextView recordAlertText;
    private View recordAlertCloseButton;
    protected ImageView annotationToggleButton;
    private Button doneButton;
    private Button cancelButton;
    protected ToolbarVisibilityListener callback;
    private View primaryView;
    protected View mainToolbarView;
    private RadioGroup annotationButtonGroup;
    private boolean detailLocked;
    private ScrollView annotationButtons;
    private RadioGroup colorButtonGroup;
    private View undoRedoPanel;
    protected View secondary1View;
    private View secondary2View;
    private View secondary4View;
    private ImageView moreButton;
    private ImageView selectedToolImage;
    private RadioButton indicatorButton;
    private RadioButton drawButton;
    private RadioButton highlightButton;
    private RadioButton imageButton;
    private RadioButton arrowButton;
    private RadioButton selectToolButton;
    private RadioButton eraserButton;
    private RadioButton textButton;
    private RadioButton lineButton;
    private RadioButton ovalButton;
    private RadioButton rectangleButton;
    private ColorButton selectedColorButton;
    private ImageButton undoButton;
    private ImageButton redoButton;
    private ColorButton colorButton1;
    private ColorButton colorButton2;
    private ColorButton colorButton3;
    private ColorButton colorButton4;
    private ColorButton colorButton5;
    private ColorButton colorButton6;
    private ColorButton colorButton7;
    /**
     * Cleared when the user closes the record alert so showRecordAlert stays silent;
     * disableDrawing sets it back to true.
     */
    private boolean alertEnabled = true;
    protected AnnotationToolbarActions actionListener;
    private boolean pictureSelected;
    private boolean moreButtonVisible = false;
    private Toolbar toolbar;
    private boolean viewOnly;
    private boolean callbackEnabled;
    /**
     * Broadcasts stroke-size changes to the selected-color button and all seven color buttons,
     * which onFinishInflate registers as observers.
     */
    private SizeObservable sizeObservable = new SizeObservable();
    /**
     * Per-panel stroke size for the pen category; 0 means unset and the matching default*Size is
     * used instead.
     */
    private int penSize;
    private int highlightSize;
    private int arrowSize;
    private LinearLayout fontMenuLayout;
    private Button fontDoneButton;
    private ImageButton fontStyleButton1;
    private ImageButton fontStyleButton2;
    private ImageButton fontStyleButton3;
    private ImageButton fontStyleButton4;
    private ImageButton fontStyleButton5;
    /**
     * True between the first showSelectedTool and finishAnnotation; while set,
     * refreshToolbar(false) leaves the panels alone and showMainToolbar keeps secondary2 visible.
     */
    private boolean annotationActive;
    private View secondary3View;
    private View thumbnailsView;
    private ImageButton closeThumbnailsButton;
    private PopupWindow strokePopup;
    private RadioButton bubble;
    private boolean thumbnailsShown;
    /**
     * Set through setToolbarVisible; while true, showSelectedTool and finishAnnotation leave the
     * toolbar's visibility alone.
     */
    private boolean toolbarHidden = false;
    /**
     * Maps each tool radio-button id to the element type it draws; filled in onFinishInflate and
     * searched in reverse by setShapeDrawTool.
     */
    public SparseArray<ElementType2> toolTypeMap = new SparseArray<ElementType2>();
    protected CheckBox laserPointerCheckBox;
    /**
     * Tool list after filterTools, used by selectFirstVisibleTool to decide which buttons stay
     * visible; may be null when the mask removes everything.
     */
    private List<AnnotationTool> toolItems;
    /**
     * Unfiltered copy of the last list given to setActiveTools, kept so setToolMask can filter it
     * again with a new mask.
     */
    private List<AnnotationTool> allTools;
    /**
     * Bit (type + 1) enables a tool type; -1 (all bits set) skips filtering and 0 hides every
     * tool.
     */
    private int toolMask = -1;
    /**
     * Only message code 1 is handled; onFinishInflate posts it 2000 ms after inflation, and
     * hideAll, hideAndShowMain and onRecordClicked remove it before it fires.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                hideAfterDelay();
            }
        }
    };
    /**
     * The default* fields come from the public setters and stand in whenever the matching saved
     * color or size is still 0.
     */
    private int defaultPenColor;
    private int defaultPenSize;
    private int defaultHighlightColor;
    private int defaultHighlightSize;
    private int defaultArrowColor;
    private int defaultArrowSize;
    private AnnotationToolsPresenter presenter;

    /**
     * Builds the presenter before inflation completes so onFinishInflate can attach this view to
     * it.
     */
    public AnnotationPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTools();
    }

    /**
     * Hook for subclasses: returning false keeps the main toolbar hidden in onFinishInflate,
     * showMainToolbar and hideColorPanel.
     */
    protected boolean allowMainPanel() {
        return true;
    }

    /**
     * True when at least one child of the tool group is VISIBLE; false when the group is missing
     * or every tool was hidden by updateToolVisibility or selectFirstVisibleTool.
     */
    private boolean hasVisibleTool() {
        if (annotationButtonGroup == null) {
            return false;
        }
        int count = annotationButtonGroup.getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = annotationButtonGroup.getChildAt(i);
            if (child.getVisibility() == VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels the pending auto-toggle message first so a record click is not followed by the
     * toolbar hiding on its own.
     */
    private void onRecordClicked(View view) {
        handler.removeMessages(1);
        if (actionListener != null) {
            actionListener.onRecord(view);
        }
    }

    private void onRedoClicked(View view) {
        if (actionListener != null) {
            actionListener.onPenClick(view);
        }
    }

    /**
     * Lists the tools whose color and stroke size the selected-color button shows;
     * showSelectedTool makes the button INVISIBLE for any other checked tool.
     */
    private boolean isAnnotationToolChecked() {
        if (annotationButtonGroup == null) {
            return false;
        }
        int checkedId = annotationButtonGroup.getCheckedRadioButtonId();
        return checkedId == R.id.annotation_draw
                || checkedId == R.id.annotation_highlight
                || checkedId == R.id.annotation_arrow
                || checkedId == R.id.annotation_line
                || checkedId == R.id.annotation_oval
                || checkedId == R.id.annotation_rectangle
                || checkedId == R.id.annotation_indicator;
    }

    /**
     * Matches the view id against each tool's value, which setViewIdForTools set to a radio-button
     * id; the first match decides, and a view with no matching tool counts as disabled.
     */
    private boolean isToolEnabled(View v, List<AnnotationTool> tools) {
        for (AnnotationTool tool : tools) {
            if (v.getId() == tool.getValue()) {
                return tool.isSelected();
            }
        }

        return false;
    }

    private void onMoreClicked(View view) {
        if (actionListener != null) {
            actionListener.onFreehandClick(view);
        }
    }

    private void initTools() {
        // setData receives the context; the presenter later reaches this panel through attachView
        // in onFinishInflate.
        presenter = new AnnotationToolsPresenterImpl();
        presenter.setData(getContext());
    }

    /**
     * ArrayList's copy constructor copies only the references, so both lists share the same
     * AnnotationTool objects and setValue calls show through both.
     */
    private static List<AnnotationTool> copyTools(List<AnnotationTool> tools) {
        return tools == null ? null : new ArrayList<AnnotationTool>(tools);
    }

    /**
     * Ids must be assigned before toolItems is used, because isToolEnabled compares child ids
     * against tool.getValue().
     */
    private void applyTools(List<AnnotationTool> tools) {
        setViewIdForTools(tools);
        toolItems = tools;
        updateToolVisibility(tools);
    }

    /**
     * Passing true opens the color row and hides the main toolbar and tool list; passing false
     * closes the row again, but the main toolbar stays hidden either way.
     */
    private void setColorPanelVisible(boolean visible) {
        // Toggle the secondary 1 panel accordingly
        if (secondary1View != null) {
            // Inverse of the flag: secondary1 hides while the color row is open and returns when
            // the row closes.
            secondary1View.setVisibility(visible ? GONE : VISIBLE);
            refreshLayout();
        }

        if (mainToolbarView != null) {
            mainToolbarView.setVisibility(GONE);
            refreshLayout();
        }

        if (annotationButtons != null && annotationButtons.getVisibility() != GONE) {
            annotationButtons.setVisibility(GONE);
            if (actionListener != null) {
                actionListener.setVisible(false);
            }
        }

        if (colorButtonGroup != null) {
            colorButtonGroup.setVisibility(visible ? View.VISIBLE : GONE);
        }

        // The listener is told nothing unless drawing is enabled through enableDrawing.
        if (callback != null && callbackEnabled) {
            callback.setToolbarVisible(!visible);
        }
    }

    /**
     * Also disables future alerts until disableDrawing sets alertEnabled again.
     */
    private void hideRecordAlert() {
        alertEnabled = false;
        if (secondary4View != null) {
            secondary4View.setVisibility(GONE);
        }
    }

    /**
     * Runs on message 1: toggles the toolbar once through refreshToolbar(false), then drops any
     * duplicate pending message.
     */
    private void hideAfterDelay() {
        refreshToolbar(false);
        handler.removeMessages(1);
    }

    /**
     * Removes from the given list, in place, every tool whose bit is clear, so callers pass a
     * copy. Example: toolMask 6 (bits 1 and 2) keeps types 0 and 1; a type-3 tool gives mask 1 <<
     * 4 = 16, 16 & 6 = 0, so it is removed. The inner loop repeats the same test, and a tool is
     * either removed on the first pass or kept.
     */
    private List<AnnotationTool> filterTools(List<AnnotationTool> tools) {
        if (tools == null || tools.isEmpty() || toolMask == -1) {
            return tools;
        }

        // A mask of 0 returns null rather than an empty list; applyTools then hides every tool
        // button.
        if (toolMask == 0) {
            return null;
        }

        final Iterator<AnnotationTool> it = tools.iterator();
        while (it.hasNext()) {
            AnnotationTool tool = it.next();
            for (int i = 1; i < 12; i++) {
                int mask = (1 << (tool.getType() + 1));
                if ((mask & toolMask) == 0) {
                    it.remove();
                    break;
                }
            }
        }
        return tools;
    }

    /**
     * Moves view to the last position of the container unless it is already there; a null view or
     * one not in the container (index -1) is left alone.
     */
    private void moveViewToEnd(RadioGroup container, View view) {
        int count = container.getChildCount();
        int lastIndex = count - 1;
        int index = container.indexOfChild(view);
        if (view != null && index != lastIndex) {
            container.removeView(view);
            container.addView(view);
        }
    }

    /**
     * Handles a pick from the color row: it closes the row, brings secondary1 back, moves the
     * picked button to the end, and stores the color in the static slot for the current tool
     * category. Tools outside the pen, highlight and arrow categories do not store the color, but
     * it is still shown and sent to the listener.
     */
    private void moveSecondary2ToEnd(View view) {
        if (colorButtonGroup != null) {
            colorButtonGroup.setVisibility(GONE);
        }

        if (secondary1View != null) {
            secondary1View.setVisibility(VISIBLE);
            refreshLayout();
        }
        if (colorButtonGroup != null) {
            moveViewToEnd(colorButtonGroup, view);
        }

        ColorButton colorButton = (ColorButton) view;
        int color = colorButton.getFilledColor();
        // The category is read from the checked radio button, so the color goes to whichever tool
        // is selected at the moment of the click.
        final int resId = getSelectedToolResId();
        if (isPenTool(resId)) {
            setPenColor(color);

        } else if (isHighlightTool(resId)) {
            setHighlightColor(color);

        } else if (isArrowTool(resId)) {
            savedArrowColor = color;
        }
        if (selectedColorButton != null) {
            selectedColorButton.setVisibility(VISIBLE);
            selectedColorButton.setFilledColor(color);
            if (view instanceof ColorButton) {
                selectedColorButton.setStrokeSize(colorButton.getStrokeSize());
            }
            selectedColorButton.invalidate();
        }
        if (actionListener != null) {
            actionListener.setToolColor(color);
        }
    }

    /**
     * Does nothing in config mode 2. Otherwise it toggles the toolbar. If the tool list is still
     * open and no tool is visible, it clicks the more button. If the list is open and a tool is
     * visible, it returns to editing the selected tool.
     */
    public void onPageTap() {
        if (AppConfig.getInstance().getMode() == 2) {
            return;
        }
        refreshToolbar(false);
        if (annotationButtons != null && annotationButtons.getVisibility() == VISIBLE) {
            if (!hasVisibleTool()) {
                if (moreButton != null) {
                    moreButton.performClick();
                }
                return;
            }
            closeDetailIfIdle(true);
        }
    }

    /**
     * The icon is chosen only when a listener is set. The laser-pointer box is shown only when
     * requested and the detail is not locked, and whenever it is hidden it is also unchecked so it
     * cannot stay active unseen.
     */
    public void updateAnnotationButton(boolean enabled, boolean showLaserPointer) {
        if (annotationToggleButton != null) {
            if (actionListener != null) {
                if (actionListener.isReadOnly()) {
                    annotationToggleButton.setImageResource(R.drawable.note_edit);
                } else {
                    annotationToggleButton.setImageResource(R.drawable.page_annotation);
                }
            }
            annotationToggleButton.setVisibility(VISIBLE);
            annotationToggleButton.setEnabled(enabled);
        }
        if (laserPointerCheckBox != null) {
            laserPointerCheckBox.setVisibility(showLaserPointer && !isDetailLocked() ? VISIBLE : GONE);
            if (!showLaserPointer || isDetailLocked()) {
                laserPointerCheckBox.setChecked(false);
            }
        }
    }

    /**
     * Moving the chosen tool to the end pairs with the scroll to the bottom in
     * showAnnotationButtons. The listener gets the view id, and showSelectedTool then switches the
     * panel to editing that tool.
     */
    private void selectTool(View view) {
        // Move the selected tool to the end of the tool group
        moveViewToEnd(annotationButtonGroup, view);
        if (actionListener != null) {
            actionListener.setPage(view.getId());
        }
        showSelectedTool();
    }

    /**
     * <p>Show the alert on the annotation panel.
     *
     * @param text the text to show on the alert
     */
    public void showRecordAlert(CharSequence text) {
        if (!alertEnabled) {
            return;
        }
        if (secondary4View == null) {
            return;
        }
        // Only the visibility is changed here; the text is replaced every time, so repeated alerts
        // show the latest message.
        if (secondary4View.getVisibility() == GONE) {
            secondary4View.setVisibility(View.VISIBLE);
        }
        if (recordAlertText != null) {
            recordAlertText.setText(text);
        }
    }

    /**
     * Show the second panel.
     */
    public void showSecondary2() {
        if (secondary2View != null) {
            secondary2View.setVisibility(VISIBLE);
        }
    }

    /**
     * Hide the second panel.
     */
    public void hideSecondary2() {
        if (secondary2View != null) {
            secondary2View.setVisibility(GONE);
        }
    }

    /**
     * An empty or null list hides every tool button and clicks the done button, which goes through
     * onClick and finishAnnotation. A non-empty list only refreshes the buttons when the tool list
     * is already on screen.
     */
    private void updateToolVisibility(List<AnnotationTool> tools) {
        if (annotationButtonGroup == null) {
            return;
        }
        boolean toolListVisible =
                annotationButtons != null && annotationButtons.getVisibility() == VISIBLE;
        if (tools == null || tools.isEmpty()) {
            int count = annotationButtonGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = annotationButtonGroup.getChildAt(i);
                view.setVisibility(GONE);
            }
            if (doneButton != null) {
                doneButton.performClick();
            }
        } else {
            if (toolListVisible) {
                selectFirstVisibleTool();
                showAnnotationButtons();
            }
        }
    }

    /**
     * <p>Set the active tools on the panel. It is used when you want to construct the toolbar
     * dynamically.
     *
     * @param tools a list of {@link AnnotationTool} to construct the toolbar.
     */
    @Override
    public void setActiveTools(List<AnnotationTool> tools) {
        // Two copies are made: allTools keeps the full list for later setToolMask calls, and
        // filterTools removes from the second copy.
        allTools = copyTools(tools);
        tools = filterTools(copyTools(allTools));
        applyTools(tools);
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void hideProgress() {
    }

    @Override
    public void showError(final String msg) {
    }

    /**
     * Show the necessary panels when not in the annotation editing panel.
     */
    protected void refreshToolbar(boolean force) {
        // Whenever the listener has something to undo, the main toolbar is forced back instead of
        // toggled.
        if (actionListener != null && actionListener.canUndo()) {
            force = true;
        }

        if (force) {
            showMainToolbar();
            return;
        }

        if (annotationActive) {
            return;
        }

        // Captured before closeDetailIfIdle; if that call acts, the method returns before the
        // value is used.
        boolean panelVisible = isMainPanelVisible();

        if (closeDetailIfIdle(false)) {
            return;
        }

        // The toggle: a visible primary view means the toolbar is hidden, otherwise it is shown.
        if (panelVisible) {
            hideAll();
        } else {
            showMainToolbar();
        }
    }

    /**
     * Main toolbar shows only when the subclass allows it, thumbnails are not shown and the app
     * config does not hide it; otherwise it is forced GONE. It also restores primary and secondary
     * views, tells the callback false and makes the page editable.
     */
    protected void showMainToolbar() {
        if (mainToolbarView != null && allowMainPanel() && !thumbnailsShown && !AppConfig.getInstance().isMainToolbarHidden()) {
            mainToolbarView.setVisibility(VISIBLE);
            refreshLayout();
        } else if (mainToolbarView != null) {
            mainToolbarView.setVisibility(GONE);
            refreshLayout();
        }

        if (primaryView != null) {
            primaryView.setVisibility(VISIBLE);
        }
        if (secondary1View != null) {
            // Subclasses can keep secondary1 hidden through shouldHideMain.
            int visibilityMode = shouldHideMain() ? GONE : VISIBLE;
            secondary1View.setVisibility(visibilityMode);
            refreshLayout();
        }

        if (secondary2View != null) {
            // Secondary2 belongs to the editing state, so it returns only while an annotation is
            // active.
            secondary2View.setVisibility(annotationActive ? VISIBLE : GONE);
        }

        if (secondary3View != null) {
            secondary3View.setVisibility(VISIBLE);
        }

        if (thumbnailsView != null && thumbnailsShown) {
            thumbnailsView.setVisibility(VISIBLE);
        }

        if (callback != null && callbackEnabled) {
            callback.setToolbarVisible(false);
        }

        if (actionListener != null) {
            actionListener.setEditable(true);
        }
    }

    /**
     * Re-filters the saved full list, so masks can be widened again later; before any
     * setActiveTools call allTools is null and the result is null too.
     */
    public void setToolMask(int mask) {
        this.toolMask = mask;
        applyTools(filterTools(copyTools(allTools)));
    }

    /**
     * Sets each tool button's visibility from toolItems, then checks and selects one of them. The
     * loop overwrites firstActiveChild on every enabled child, so the button chosen is the last
     * enabled one in group order. For example, with draw, text and eraser enabled in that order,
     * eraser is checked.
     */
    public void selectFirstVisibleTool() {
        if (annotationButtonGroup == null || toolItems == null || toolItems.isEmpty()) {
            return;
        }

        final int count = annotationButtonGroup.getChildCount();
        View firstActiveChild = null;
        for (int i = 0; i < count; i++) {
            final View child = annotationButtonGroup.getChildAt(i);
            boolean enabled = isToolEnabled(child, toolItems);
            child.setVisibility(enabled ? View.VISIBLE : View.GONE);
            if (enabled) {
                firstActiveChild = child;
            }
        }

        if (firstActiveChild != null && firstActiveChild instanceof Checkable) {
            ((Checkable) firstActiveChild).setChecked(true);
            if (firstActiveChild.getId() == R.id.annotation_picture) {
                pictureSelected = true;
            }
            selectTool(firstActiveChild);
        }
    }

    public boolean isMainPanelVisible() {
        // Expects onFinishInflate to have found the primary view.
        return primaryView.getVisibility() == VISIBLE;
    }

    public boolean isAnnotationListVisible() {
        if (annotationButtons == null) {
            return false;
        }
        return annotationButtons.getVisibility() == VISIBLE;
    }

    /**
     * Mirror of showMainToolbar: hides every panel, cancels the auto-toggle message, tells the
     * callback true and makes the page read-only for the listener.
     */
    protected void hideAll() {
        handler.removeMessages(1);
        if (mainToolbarView != null) {
            mainToolbarView.setVisibility(GONE);
            refreshLayout();
        }

        if (thumbnailsView != null && thumbnailsShown) {
            thumbnailsView.setVisibility(GONE);
        }

        if (primaryView != null) {
            primaryView.setVisibility(GONE);
        }

        if (secondary1View != null) {
            secondary1View.setVisibility(GONE);
            refreshLayout();
        }

        if (secondary2View != null) {
            secondary2View.setVisibility(GONE);
        }

        if (secondary3View != null) {
            secondary3View.setVisibility(GONE);
        }

        if (callback != null && callbackEnabled) {
            callback.setToolbarVisible(true);
        }

        if (actionListener != null) {
            actionListener.setEditable(false);
        }
    }

    protected void hideAndShowMain() {
        handler.removeMessages(1);
        showMainToolbar();
    }

    /**
     * Tool id 0 means no explicit tool, so applyToolId picks one through selectFirstVisibleTool
     * when no annotation is active.
     */
    protected void startAnnotation() {
        selectToolWithNotify(0);
    }

    /**
     * Without force, this acts only while the tool list is open; a true result tells
     * refreshToolbar the tap was used to leave the list.
     */
    private boolean closeDetailIfIdle(boolean force) {
        if (!force && !isAnnotationListVisible()) {
            return false;
        }
        showSelectedTool();
        return true;
    }

    protected boolean shouldHideMain() {
        return false;
    }

    public void selectToolWithNotify(int toolId) {
        applyToolId(toolId, true);
    }

    private void onUndoClicked(View view) {
        if (actionListener != null) {
            actionListener.onShapeClick(view);
        }
    }

    /**
     * Returns early when the layout has no font menu, leaving the font buttons unbound. All five
     * style fields are looked up with the same id.
     */
    private void initFontMenu() {
        if (fontMenuLayout == null) {
            return;
        }
        fontMenuLayout.setVisibility(GONE);
        fontStyleButton1 = (ImageButton) super.findViewById(R.id.btn_font_bold);
        if (fontStyleButton1 != null) {
            fontStyleButton1.setOnClickListener(this);
        }

        fontStyleButton2 = (ImageButton) super.findViewById(R.id.btn_font_bold);
        if (fontStyleButton2 != null) {
            fontStyleButton2.setOnClickListener(this);
        }

        fontStyleButton3 = (ImageButton) super.findViewById(R.id.btn_font_bold);
        if (fontStyleButton3 != null) {
            fontStyleButton3.setOnClickListener(this);
        }

        fontStyleButton4 = (ImageButton) super.findViewById(R.id.btn_font_bold);
        if (fontStyleButton4 != null) {
            fontStyleButton4.setOnClickListener(this);
        }

        fontStyleButton5 = (ImageButton) super.findViewById(R.id.btn_font_bold);
        if (fontStyleButton5 != null) {
            fontStyleButton5.setOnClickListener(this);
        }

        fontDoneButton = (Button) super.findViewById(R.id.btn_font_done);
        if (fontDoneButton != null) {
            fontDoneButton.setOnClickListener(this);
        }
    }

    /**
     * Requires the presenter, which onDetachedFromWindow sets to null.
     */
    public void refreshActiveTools() {
        setActiveTools(presenter.getActiveTools());
    }

    /**
     * Opens the tool list in place of the main toolbar and the secondary panels. The side effects
     * run only when the list was not yet visible, so repeated calls do not notify the listener
     * twice. The color row is hidden in every case.
     */
    private void showAnnotationButtons() {
        if (mainToolbarView != null) {
            mainToolbarView.setVisibility(GONE);
            refreshLayout();
        }
        if (annotationButtons != null && annotationButtons.getVisibility() != VISIBLE) {
            annotationButtons.setVisibility(VISIBLE);
            // The scroll is posted so it runs after the newly visible list has been laid out; it
            // scrolls to the bottom, where moveViewToEnd places the latest selected tool.
            annotationButtons.post(new Runnable() {
                @Override
                public void run() {
                    annotationButtons.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
            if (actionListener != null) {
                actionListener.setVisible(true);
            }
            if (secondary1View != null) {
                secondary1View.setVisibility(GONE);
                refreshLayout();
            }
            if (secondary2View != null) {
                secondary2View.setVisibility(GONE);
            }
            if (secondary3View != null) {
                secondary3View.setVisibility(GONE);
            }
        }
        if (colorButtonGroup != null) {
            colorButtonGroup.setVisibility(GONE);
        }
    }

    /**
     * The size setters also notify sizeObservable, so every registered color button redraws with
     * the new stroke size.
     */
    private void setArrowSize(int arrowSize) {
        this.arrowSize = arrowSize;
        sizeObservable.notifySize(arrowSize);
    }

    private void setHighlightSize(int highlightSize) {
        this.highlightSize = highlightSize;
        sizeObservable.notifySize(highlightSize);
    }

    private void setPenSize(int penSize) {
        this.penSize = penSize;
        sizeObservable.notifySize(penSize);
    }

    /**
     * Gives each tool the id of its radio button by type code 0 to 11; any other type gets -1,
     * which matches no button, so isToolEnabled treats it as disabled.
     */
    private void setViewIdForTools(List<AnnotationTool> toolItemList) {
        if (toolItemList == null) {
            return;
        }
        for (AnnotationTool tool : toolItemList) {
            switch (tool.getType()) {
                case 0:
                    tool.setValue(R.id.annotation_draw);
                    break;
                case 1:
                    tool.setValue(R.id.annotation_text);
                    break;
                case 2:
                    tool.setValue(R.id.annotation_rectangle);
                    break;
                case 3:
                    tool.setValue(R.id.annotation_arrow);
                    break;
                case 4:
                    tool.setValue(R.id.annotation_eraser);
                    break;
                case 5:
                    tool.setValue(R.id.annotation_highlight);
                    break;
                case 6:
                    tool.setValue(R.id.annotation_bubble);
                    break;
                case 7:
                    tool.setValue(R.id.annotation_picture);
                    break;
                case 8:
                    tool.setValue(R.id.annotation_oval);
                    break;
                case 9:
                    tool.setValue(R.id.annotation_line);
                    break;
                case 10:
                    tool.setValue(R.id.annotation_selecttool);
                    break;
                case 11:
                    tool.setValue(R.id.annotation_indicator);
                    break;
                default:
                    tool.setValue(-1);
                    break;
            }
        }
    }

    /**
     * <p>Check whether the annotation is enabled or not.
     *
     * @return whether the annotation tools are enabled
     */
    public boolean isAnnotationEnabled() {
        // Reports callbackEnabled, the flag set by enableDrawing and cleared by disableDrawing.
        return callbackEnabled;
    }

    /**
     * <p>Enable annotation.
     */
    public void enableDrawing() {
        // AppContext holds a global editing flag; it is set here and cleared in disableDrawing and
        // onDetachedFromWindow.
        AppContext.getInstance().setEditing(true);
        callbackEnabled = true;
        detailLocked = false;
    }

    /**
     * <p>Disable annotation.
     */
    public void disableDrawing() {
        AppContext.getInstance().setEditing(false);
        callbackEnabled = false;
        detailLocked = false;
        if (secondary4View != null) {
            secondary4View.setVisibility(GONE);
        }

        // Re-enables alerts that the user closed during the last drawing session.
        alertEnabled = true;
    }

    /**
     * If the tool list is already open, a tap on the tool image goes back to editing. Otherwise it
     * clears the tool image and color button and opens the list. annotationButtons must exist
     * here, since it is read without a null check.
     */
    private void onSelectedToolClicked(View view) {
        if (annotationButtons.getVisibility() == VISIBLE) {
            showSelectedTool();
            return;
        }
        if (secondary1View != null) {
            secondary1View.setVisibility(GONE);
            refreshLayout();
        }
        if (secondary2View != null) {
            secondary2View.setVisibility(GONE);
        }
        if (actionListener != null) {
            actionListener.onLineClick(view);
        }
        if (selectedToolImage != null) {
            selectedToolImage.setVisibility(GONE);
            selectedToolImage.setImageResource(0);
        }

        if (selectedColorButton != null) {
            selectedColorButton.setVisibility(GONE);
        }

        showAnnotationButtons();
    }

    private static boolean isHighlightTool(int resId) {
        return resId == R.drawable.annotation_highlight;
    }

    /**
     * Line, oval and rectangle share the pen category, so they use the same saved color, size and
     * defaults as the pen.
     */
    private static boolean isPenTool(int resId) {
        return resId == R.drawable.annotation_pen
                || resId == R.drawable.annotation_line
                || resId == R.drawable.annotation_oval
                || resId == R.drawable.annotation_rect;
    }

    private boolean isArrowTool(int resId) {
        return resId == R.drawable.annotation_arrow;
    }

    /**
     * Maps the checked radio button to the drawable shown for the selected tool. It returns 0 when
     * the group is missing, no tool is visible or nothing is checked (id -1), and callers read 0
     * as "no tool".
     */
    private int getSelectedToolResId() {
        if (annotationButtonGroup == null || !hasVisibleTool()) {
            return 0;
        }
        int checkedId = annotationButtonGroup.getCheckedRadioButtonId();

        if (checkedId == R.id.annotation_highlight) {
            return R.drawable.annotation_highlight;

        } else if (checkedId == R.id.annotation_picture) {
            return R.drawable.annotation_image;

        } else if (checkedId == R.id.annotation_arrow) {
            return R.drawable.annotation_arrow;

        } else if (checkedId == R.id.annotation_selecttool) {
            return R.drawable.annotation_selecttool;

        } else if (checkedId == R.id.annotation_eraser) {
            return R.drawable.annotation_eraser;

        } else if (checkedId == R.id.annotation_text) {
            return R.drawable.annotation_text;

        } else if (checkedId == R.id.annotation_bubble) {
            return R.drawable.annotation_text_speech_bubble;

        } else if (checkedId == R.id.annotation_line) {
            return R.drawable.annotation_line;

        } else if (checkedId == R.id.annotation_oval) {
            return R.drawable.annotation_oval;

        } else if (checkedId == R.id.annotation_rectangle) {
            return R.drawable.annotation_rect;

        } else if (checkedId == R.id.annotation_draw) {
            return R.drawable.annotation_pen;

        } else if (checkedId == R.id.annotation_indicator) {
            return R.drawable.annotation_ds_indicator;
        }

        return 0;
    }

    /**
     * Opened from the selected-color button. It shows the color row and moves the preset matching
     * the current color to the end. It then shows a popup with a seek bar for stroke size beside
     * the tapped view.
     */
    private void showStrokeSizePopup(final View view) {
        if (actionListener != null) {
            actionListener.onMoreClick(view);
        }

        setColorPanelVisible(true);

        if (view instanceof ColorButton) {
            ColorButton colorButton = (ColorButton) view;
            final int color = colorButton.getFilledColor();
            View targetChild = null;
            int index = -1;
            int count = colorButtonGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                ColorButton child = (ColorButton) colorButtonGroup.getChildAt(i);

                if (color == child.getFilledColor()) {
                    index = i;
                    targetChild = child;
                    break;
                }
            }
            // The index check only confirms a preset with exactly the same color was found; if
            // none matches, the order of the row is left as it was.
            if (index >= 0 && index < colorButtonGroup.getChildCount() && targetChild != null) {
                moveViewToEnd(colorButtonGroup, targetChild);
            }
        }

        // The popup is built lazily. Its seek-bar listener keeps the tool category read at build
        // time, and the popup is built again only after the touch interceptor clears strokePopup
        // on an outside touch.
        if (strokePopup == null) {
            View root = View.inflate(getContext(), R.layout.page_detail_set_stroke_size, null);
            final TextView valueText = (TextView) root.findViewById(R.id.stroke_value);

            final int toolResId = getSelectedToolResId();
            final SeekBar strokeWide = (SeekBar) root.findViewById(R.id.seek_stroke_size);
            strokeWide.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (isPenTool(toolResId)) {
                        // Progress is zero-based and sizes start at 1, so progress 4 stores size
                        // 5, shows "5" and passes 5 to scrollTo.
                        setPenSize(progress + 1);

                    } else if (isHighlightTool(toolResId)) {
                        setHighlightSize(progress + 1);

                    } else if (isArrowTool(toolResId)) {
                        setArrowSize(progress + 1);
                    }
                    valueText.setText(String.valueOf(progress + 1));
                    if (actionListener != null) {
                        actionListener.scrollTo(toolResId, progress + 1);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Null for tools outside the three sized categories; the seek bar then keeps its
            // layout default.
            Integer strokeWidth = null;
            if (isPenTool(toolResId)) {
                strokeWidth = penSize == 0 ? defaultPenSize : penSize;

            } else if (isHighlightTool(toolResId)) {
                strokeWidth = highlightSize == 0 ? defaultHighlightSize : highlightSize;

            } else if (isArrowTool(toolResId)) {
                strokeWidth = arrowSize == 0 ? defaultArrowSize : arrowSize;
            }
            if (strokeWidth != null) {
                // Reverse of the listener's mapping: a stored size of 5 becomes progress 4.
                strokeWide.setProgress(strokeWidth - 1);
                valueText.setText(String.valueOf(strokeWidth));
            }

            // Outside touches dismiss the popup and drop the reference so the next tap rebuilds
            // it; returning false lets the event continue as normal.
            strokePopup = createPopup(root, new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE && strokePopup != null) {
                        strokePopup.dismiss();
                        strokePopup = null;
                    }
                    return false;
                }
            });
            strokePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Posted so the panel changes run after the dismissal completes: secondary3
                    // returns, the color row closes and the listener gets onClear.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (secondary3View != null) {
                                secondary3View.setVisibility(VISIBLE);
                            }
                            setColorPanelVisible(false);
                            if (actionListener != null) {
                                actionListener.onClear();
                            }
                        }
                    });
                }
            });
        }

        // Deferred with a post so the positions are read after the visibility changes above.
        // Example: view top 400, height 60, slider height 120 gives y = 400 + 30 - 60 = 370,
        // centering the popup on the view; x sits just right of the color row.
        handler.post(new Runnable() {
            @Override
            public void run() {
                final int[] vPos = new int[2];
                view.getLocationOnScreen(vPos);

                final int[] cgPos = new int[2];
                colorButtonGroup.getLocationOnScreen(cgPos);
                final int height = getResources().getDimensionPixelSize(R.dimen.page_detail_stroke_slider_height);
                final int margin = getResources().getDimensionPixelSize(R.dimen.page_detail_button_margin);

                int x = cgPos[0] + view.getWidth() + margin;
                int y = vPos[1] + view.getHeight() / 2 - height / 2;
                strokePopup.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
                if (secondary3View != null) {
                    // Secondary3 stays hidden while the popup is up; the dismiss listener shows it
                    // again.
                    secondary3View.setVisibility(GONE);
                }
            }
        });
    }

    /**
     * Not focusable, so the window behind keeps input, while outside-touchable lets the
     * interceptor receive ACTION_OUTSIDE; subclasses may override to change the look.
     */
    protected PopupWindow createPopup(View contentView, OnTouchListener touchListener) {
        PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0xeeeeee));
        popupWindow.setFocusable(false);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchInterceptor(touchListener);
        return popupWindow;
    }

    public boolean isPictureSelected() {
        return pictureSelected;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, final int checkedId) {

    }

    @Override
    public void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
        // Only the laser-pointer box is handled. The listener call is posted to a new Handler on
        // the calling thread so it runs after the check change has finished.
        if (button.getId() == R.id.page_detail_laser_point) {
            if (actionListener != null) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        actionListener.setToolChecked(button, isChecked);
                    }
                });
            }
        }
    }

    /**
     * A non-zero id checks that tool first; 0 keeps the current check. In read-only mode
     * annotations are cleared and nothing else happens. Otherwise it opens the tool list, and with
     * notify the listener gets the checked id. annotationButtonGroup must exist when toolId is
     * non-zero.
     */
    public void applyToolId(int toolId, boolean notify) {
        if (toolId != 0) {
            annotationButtonGroup.check(toolId);
        }

        if (actionListener != null && actionListener.isReadOnly()) {
            actionListener.clearAnnotations();
            return;
        }

        if (secondary1View != null) {
            secondary1View.setVisibility(GONE);
            refreshLayout();
        }

        if (actionListener != null) {
            actionListener.onExit();
        }

        // Only when no annotation is active and no id was given is a tool chosen automatically.
        if (!annotationActive && toolId == 0) {
            selectFirstVisibleTool();
        }

        showAnnotationButtons();

        if (notify && actionListener != null && annotationButtonGroup != null) {
            actionListener.setStrokeWidth(annotationButtonGroup.getCheckedRadioButtonId());
        }
    }

    /**
     * Switch the panel to the editing state of the currently selected tool.
     */
    public void showSelectedTool() {
        // Does nothing while no tool is resolved. The first call of a session enters the editing
        // state, which finishAnnotation leaves.
        final int resId = getSelectedToolResId();
        if (resId == 0) {
            return;
        }

        if (!annotationActive) {
            annotationActive = true;
            doneButton.setVisibility(VISIBLE);
            // The toolbar is hidden for editing unless setToolbarVisible has taken control of it.
            if (toolbar != null && !toolbarHidden) {
                toolbar.setVisibility(GONE);
            }
            if (laserPointerCheckBox != null) {
                laserPointerCheckBox.setChecked(false);
            }
        }

        if (mainToolbarView != null) {
            mainToolbarView.setVisibility(GONE);
            refreshLayout();
        }

        if (annotationButtons != null && annotationButtons.getVisibility() != GONE) {
            annotationButtons.setVisibility(GONE);
            if (actionListener != null) {
                actionListener.setVisible(false);
            }
        }

        if (colorButtonGroup != null) {
            colorButtonGroup.setVisibility(GONE);
        }

        if (undoRedoPanel != null) {
            undoRedoPanel.setVisibility(VISIBLE);
        }

        if (callback != null && callbackEnabled) {
            callback.setToolbarVisible(true);
        }

        if (primaryView != null) {
            primaryView.setVisibility(VISIBLE);
        }

        if (secondary1View != null) {
            secondary1View.setVisibility(VISIBLE);
            refreshLayout();
        }

        if (secondary2View != null) {
            secondary2View.setVisibility(VISIBLE);
        }

        if (secondary3View != null) {
            secondary3View.setVisibility(VISIBLE);
        }

        if (selectedToolImage != null) {
            selectedToolImage.setVisibility(VISIBLE);
            selectedToolImage.setImageResource(resId);
        }

        // Fills the color button from the saved value of the tool's category, or the default when
        // the saved value is 0. For tools in no category it keeps its previous values.
        if (selectedColorButton != null) {
            if (isPenTool(resId)) {
                if (savedPenColor == 0) {
                    selectedColorButton.setFilledColor(defaultPenColor);
                } else {
                    selectedColorButton.setFilledColor(savedPenColor);
                }
                if (penSize == 0) {
                    selectedColorButton.setStrokeSize(defaultPenSize);
                } else {
                    selectedColorButton.setStrokeSize(penSize);
                }

            } else if (isHighlightTool(resId)) {
                if (savedHighlightColor == 0) {
                    selectedColorButton.setFilledColor(defaultHighlightColor);
                } else {
                    selectedColorButton.setFilledColor(savedHighlightColor);
                }
                if (highlightSize == 0) {
                    selectedColorButton.setStrokeSize(defaultHighlightSize);
                } else {
                    selectedColorButton.setStrokeSize(highlightSize);
                }

            } else if (isArrowTool(resId)) {
                if (savedArrowColor == 0) {
                    selectedColorButton.setFilledColor(defaultArrowColor);
                } else {
                    selectedColorButton.setFilledColor(savedArrowColor);
                }
                if (arrowSize == 0) {
                    selectedColorButton.setStrokeSize(defaultArrowSize);
                } else {
                    selectedColorButton.setStrokeSize(arrowSize);
                }
            }
            // INVISIBLE rather than GONE keeps the button's space in the layout for tools without
            // a color.
            selectedColorButton.setVisibility(isAnnotationToolChecked() ? VISIBLE : INVISIBLE);
            if (actionListener != null) {
                // The listener receives the color and size shown on the button, so the drawing
                // tool matches the indicator.
                actionListener.setToolColor(selectedColorButton.getFilledColor());
                actionListener.scrollTo(resId, selectedColorButton.getStrokeSize());
            }
        }

        if (callback != null && callbackEnabled) {
            callback.setToolbarVisible(true);
        }
    }

    void hideAnnotationToggle() {
        if (annotationToggleButton != null) {
            annotationToggleButton.setVisibility(GONE);
        }
    }

    /**
     * Visibility and the hidden flag are set apart: hide pins the toolbar so the editing state no
     * longer changes it.
     */
    protected void setToolbarVisible(boolean hide, boolean visible) {
        if (toolbar != null) {
            toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        toolbarHidden = hide;
    }

    /**
     * The flag is cleared first so a later showMainToolbar can show the main toolbar again.
     */
    protected void hideThumbnails() {
        thumbnailsShown = false;
        setThumbnailsVisible(false);
    }

    /**
     * Routes every click from the bound children. Tool ids select a tool, color ids pick a color
     * and the selected-color button opens the size popup. The done, cancel, undo, redo and more
     * ids forward to listener methods. Done also ends the session.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.page_annotation) {
            startAnnotation();

        } else if (id == R.id.page_annotation_done) {
            if (actionListener != null) {
                actionListener.onTextClick(view);
            }
            finishAnnotation();

        } else if (id == R.id.page_annotation_cancel) {
            if (actionListener != null) {
                actionListener.onHighlightClick(view);
            }
        } else if (id == R.id.page_record) {
            onRecordClicked(view);

        } else if (id == R.id.page_detail_selected_tool) {
            onSelectedToolClicked(view);

        } else if (id == R.id.annotation_highlight
                || id == R.id.annotation_bubble
                || id == R.id.annotation_picture
                || id == R.id.annotation_arrow
                || id == R.id.annotation_line
                || id == R.id.annotation_oval
                || id == R.id.annotation_rectangle
                || id == R.id.annotation_selecttool
                || id == R.id.annotation_eraser
                || id == R.id.annotation_text
                || id == R.id.annotation_draw
                || id == R.id.annotation_indicator) {
            // Recorded on each tool click so isPictureSelected reports whether the picture tool
            // was chosen last.
            pictureSelected = id == R.id.annotation_picture;
            selectTool(view);

        } else if (id == R.id.page_detail_selected_color) {
            showStrokeSizePopup(view);

        } else if (id == R.id.page_detail_color_1
                || id == R.id.page_detail_color_2
                || id == R.id.page_detail_color_3
                || id == R.id.page_detail_color_4
                || id == R.id.page_detail_color_5
                || id == R.id.page_detail_color_6
                || id == R.id.page_detail_color_7) {
            moveSecondary2ToEnd(view);

        } else if (id == R.id.page_detail_undo) {
            onUndoClicked(view);

        } else if (id == R.id.page_detail_redo) {
            onRedoClicked(view);

        } else if (id == R.id.annotation_more) {
            onMoreClicked(view);

        } else if (id == R.id.btn_close_record_alert) {
            hideRecordAlert();
        }
        notifyClick(view);
    }

    private void notifyClick(View v) {
        v.getId();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the color buttons from the static-free observable so size changes stop reaching
        // detached views.
        sizeObservable.deleteObservers();

        // The presenter is detached, cleaned up and dropped, so refreshActiveTools cannot be used
        // after this.
        Presenter basePresenter = presenter;
        if (basePresenter != null) {
            basePresenter.detachView();
            presenter.cleanup();
            presenter = null;
        }
        // Leaves the global editing flag off even when disableDrawing was never called.
        AppContext.getInstance().setEditing(false);
    }

    @Override
    protected void onFinishInflate() {
        // Finds every child by id, gives each an initial visibility and makes this panel its
        // listener. Most lookups may fail and are skipped; the annotation toggle must exist, and
        // the redo button is looked up only when undo exists. It ends by scheduling the
        // auto-toggle and attaching the presenter.
        super.onFinishInflate();

        primaryView = super.findViewById(R.id.MX_PageDetail_Primary);
        secondary1View = super.findViewById(R.id.MX_PageDetail_Secondary1);
        secondary2View = super.findViewById(R.id.MX_PageDetail_Secondary2);
        if (secondary2View != null) {
            secondary2View.setVisibility(GONE);
        }

        secondary3View = super.findViewById(R.id.MX_PageDetail_Secondary3);
        if (secondary3View != null) {
            secondary3View.setVisibility(GONE);
        }

        secondary4View = super.findViewById(R.id.MX_PageDetail_Secondary4);
        if (secondary4View != null) {
            secondary4View.setVisibility(GONE);
        }
        fontMenuLayout = (LinearLayout) super.findViewById(R.id.ll_text_font_menu);
        initFontMenu();

        closeThumbnailsButton = (ImageButton) super.findViewById(R.id.btn_close_thumbnails);
        if (closeThumbnailsButton != null) {
            closeThumbnailsButton.setOnClickListener(this);
        }

        thumbnailsView = super.findViewById(R.id.page_detail_thumbnails);
        if (thumbnailsView != null) {
            thumbnailsView.setVisibility(GONE);
        }

        mainToolbarView = super.findViewById(R.id.page_detail_main_toolbar);
        if (mainToolbarView != null && allowMainPanel()) {
            mainToolbarView.setVisibility(VISIBLE);
        }

        annotationToggleButton = (ImageView) super.findViewById(R.id.page_annotation);
        // Read without a null check, so every layout used with this panel must contain this view.
        annotationToggleButton.setVisibility(VISIBLE);
        annotationToggleButton.setOnClickListener(this);
        laserPointerCheckBox = (CheckBox) super.findViewById(R.id.page_detail_laser_point);
        if (laserPointerCheckBox != null) {
            // Each map entry is added even when the button is missing, so setShapeDrawTool can
            // still resolve the id.
            toolTypeMap.put(R.id.page_detail_laser_point, ElementType2.LaserPointer);
            laserPointerCheckBox.setOnCheckedChangeListener(this);
        }

        doneButton = (Button) super.findViewById(R.id.page_annotation_done);
        if (doneButton != null) {
            doneButton.setOnClickListener(this);
        }

        cancelButton = (Button) super.findViewById(R.id.page_annotation_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }

        annotationButtonGroup = (RadioGroup) super.findViewById(R.id.annotation_button_group);

        if (annotationButtonGroup != null) {
            annotationButtonGroup.setOnCheckedChangeListener(this);
        }
        annotationButtons = (ScrollView) super.findViewById(R.id.annotation_buttons);

        if (annotationButtons != null) {
            annotationButtons.setVisibility(GONE);
        }
        colorButtonGroup = (RadioGroup) super.findViewById(R.id.color_button_group);
        if (colorButtonGroup != null) {
            colorButtonGroup.setVisibility(GONE);
        }
        indicatorButton = (RadioButton) super.findViewById(R.id.annotation_indicator);
        toolTypeMap.put(R.id.annotation_indicator, ElementType2.UserPointer);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        drawButton = (RadioButton) super.findViewById(R.id.annotation_draw);
        toolTypeMap.put(R.id.annotation_draw, ElementType2.Points);
        if (drawButton != null) {
            drawButton.setOnClickListener(this);
        }
        highlightButton = (RadioButton) super.findViewById(R.id.annotation_highlight);
        toolTypeMap.put(R.id.annotation_highlight, ElementType2.Highlight);

        if (highlightButton != null) {
            highlightButton.setOnClickListener(this);
        }
        bubble = (RadioButton) super.findViewById(R.id.annotation_bubble);
        toolTypeMap.put(R.id.annotation_bubble, ElementType2.AudioBubble);

        if (bubble != null) {
            bubble.setOnClickListener(this);
        }
        imageButton = (RadioButton) super.findViewById(R.id.annotation_picture);
        toolTypeMap.put(R.id.annotation_picture, ElementType2.Image);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);

        }
        arrowButton = (RadioButton) super.findViewById(R.id.annotation_arrow);
        toolTypeMap.put(R.id.annotation_arrow, ElementType2.ArrowLine);

        if (arrowButton != null) {
            arrowButton.setOnClickListener(this);
        }
        selectToolButton = (RadioButton) super.findViewById(R.id.annotation_selecttool);
        toolTypeMap.put(R.id.annotation_selecttool, ElementType2.Select);
        if (selectToolButton != null) {
            selectToolButton.setOnClickListener(this);
        }
        eraserButton = (RadioButton) super.findViewById(R.id.annotation_eraser);
        toolTypeMap.put(R.id.annotation_eraser, ElementType2.Eraser);
        if (eraserButton != null) {
            eraserButton.setOnClickListener(this);
        }
        textButton = (RadioButton) super.findViewById(R.id.annotation_text);
        toolTypeMap.put(R.id.annotation_text, ElementType2.Text);

        if (textButton != null) {
            textButton.setOnClickListener(this);
        }
        lineButton = (RadioButton) super.findViewById(R.id.annotation_line);
        toolTypeMap.put(R.id.annotation_line, ElementType2.Line);

        if (lineButton != null) {
            lineButton.setOnClickListener(this);
        }
        ovalButton = (RadioButton) super.findViewById(R.id.annotation_oval);
        toolTypeMap.put(R.id.annotation_oval, ElementType2.Ellipse);

        if (ovalButton != null) {
            ovalButton.setOnClickListener(this);
        }
        rectangleButton = (RadioButton) super.findViewById(R.id.annotation_rectangle);
        toolTypeMap.put(R.id.annotation_rectangle, ElementType2.Rect);
        if (rectangleButton != null) {
            rectangleButton.setOnClickListener(this);
        }
        moreButton = (ImageView) super.findViewById(R.id.annotation_more);
        if (moreButton != null) {
            moreButton.setOnClickListener(this);
            moreButton.setVisibility(moreButtonVisible ? VISIBLE : GONE);
        }
        selectedToolImage = (ImageView) super.findViewById(R.id.page_detail_selected_tool);
        if (selectedToolImage != null) {
            selectedToolImage.setVisibility(GONE);
            selectedToolImage.setOnClickListener(this);
        }

        selectedColorButton = (ColorButton) super.findViewById(R.id.page_detail_selected_color);
        if (selectedColorButton != null) {
            selectedColorButton.setFilledColor(presetColors[6]);
            selectedColorButton.setVisibility(GONE);
            selectedColorButton.setOnClickListener(this);
            // addObserver accepts only java.util.Observer, so ColorButton observes stroke-size
            // changes and updates its own drawing.
            sizeObservable.addObserver(selectedColorButton);
        }
        undoRedoPanel = super.findViewById(R.id.undo_redo_panel);
        if (undoRedoPanel != null) {
            undoRedoPanel.setVisibility(GONE);
        }
        undoButton = (ImageButton) super.findViewById(R.id.page_detail_undo);
        if (undoButton != null) {
            undoButton.setOnClickListener(this);
            undoButton.setEnabled(false);

            redoButton = (ImageButton) super.findViewById(R.id.page_detail_redo);
            redoButton.setOnClickListener(this);
            redoButton.setEnabled(false);
        }
        colorButton1 = (ColorButton) super.findViewById(R.id.page_detail_color_1);
        if (colorButton1 != null) {
            colorButton1.setOnClickListener(this);
            colorButton1.setFilledColor(presetColors[0]);
            sizeObservable.addObserver(colorButton1);
        }
        colorButton2 = (ColorButton) super.findViewById(R.id.page_detail_color_2);
        if (colorButton2 != null) {
            colorButton2.setOnClickListener(this);
            colorButton2.setFilledColor(presetColors[1]);
            sizeObservable.addObserver(colorButton2);
        }
        colorButton3 = (ColorButton) super.findViewById(R.id.page_detail_color_3);
        if (colorButton3 != null) {
            colorButton3.setOnClickListener(this);
            colorButton3.setFilledColor(presetColors[2]);
            sizeObservable.addObserver(colorButton3);
        }
        colorButton4 = (ColorButton) super.findViewById(R.id.page_detail_color_4);
        if (colorButton4 != null) {
            colorButton4.setOnClickListener(this);
            colorButton4.setFilledColor(presetColors[3]);
            sizeObservable.addObserver(colorButton4);
        }
        colorButton5 = (ColorButton) super.findViewById(R.id.page_detail_color_5);
        if (colorButton5 != null) {
            colorButton5.setOnClickListener(this);
            colorButton5.setFilledColor(presetColors[4]);
            sizeObservable.addObserver(colorButton5);
        }
        colorButton6 = (ColorButton) super.findViewById(R.id.page_detail_color_6);
        if (colorButton6 != null) {
            colorButton6.setOnClickListener(this);
            colorButton6.setFilledColor(presetColors[5]);
            sizeObservable.addObserver(colorButton6);
        }
        colorButton7 = (ColorButton) super.findViewById(R.id.page_detail_color_7);
        if (colorButton7 != null) {
            colorButton7.setOnClickListener(this);
            colorButton7.setFilledColor(presetColors[6]);
            sizeObservable.addObserver(colorButton7);
        }
        recordAlertText = (TextView) super.findViewById(R.id.txt_record_alert);
        recordAlertCloseButton = super.findViewById(R.id.btn_close_record_alert);

        if (recordAlertCloseButton != null) {
            recordAlertCloseButton.setOnClickListener(this);
        }
        toolbar = (Toolbar) super.findViewById(R.id.toolbar_page_detail);

        // After 2000 ms, message 1 toggles the toolbar once through hideAfterDelay unless a
        // subclass turns hints off.
        if (shouldShowHint() && !thumbnailsShown) {
            handler.sendEmptyMessageDelayed(1, 2000L);
        }

        // Attached last, so the child views are bound before the presenter can call back into this
        // panel.
        Presenter basePresenter = presenter;
        if (basePresenter != null) {
            basePresenter.attachView(this);
        }
    }

    public void setDefaultPenColor(int penColor) {
        this.defaultPenColor = penColor;
    }

    public void setDefaultPenSize(int penSize) {
        this.defaultPenSize = penSize;
    }

    public void setDefaultHighlightColor(int highlightColor) {
        this.defaultHighlightColor = highlightColor;
    }

    public void setDefaultHighlightSize(int highlightSize) {
        this.defaultHighlightSize = highlightSize;
    }

    public void setDefaultArrowColor(int arrowColor) {
        this.defaultArrowColor = arrowColor;
    }

    public void setDefaultArrowSize(int arrowSize) {
        this.defaultArrowSize = arrowSize;
    }

    /**
     * Writes the static slot, so the choice carries over to every panel; showSelectedTool reads it
     * back.
     */
    private void setPenColor(int penColor) {
        AnnotationPanel.savedPenColor = penColor;
    }

    private void setHighlightColor(int highlightColor) {
        AnnotationPanel.savedHighlightColor = highlightColor;
    }

    /**
     * While locked, updateAnnotationButton keeps the laser pointer hidden and unchecked;
     * enableDrawing and disableDrawing both unlock.
     */
    public void lockDetail() {
        this.detailLocked = true;
    }

    public void unlockDetail() {
        this.detailLocked = false;
    }

    public boolean isDetailLocked() {
        return detailLocked;
    }

    /**
     * Returns from color picking to the main toolbar. Unlike showMainToolbar, it checks only
     * allowMainPanel, not the thumbnails flag or the config.
     */
    private void hideColorPanel() {
        if (mainToolbarView != null && allowMainPanel()) {
            mainToolbarView.setVisibility(VISIBLE);
            refreshLayout();
        }

        if (annotationButtons != null && annotationButtons.getVisibility() != GONE) {
            annotationButtons.setVisibility(GONE);
            if (actionListener != null) {
                actionListener.setVisible(false);
            }
        }

        if (colorButtonGroup != null) {
            colorButtonGroup.setVisibility(GONE);
        }

        if (callback != null && callbackEnabled) {
            callback.setToolbarVisible(false);
        }
    }

    public boolean isAnnotationActive() {
        return annotationActive;
    }

    public void setRedoEnabled(boolean enabled) {
        if (redoButton != null) {
            redoButton.setEnabled(enabled);
        }
    }

    /**
     * SparseArray.indexOfValue compares by identity, which works for these enum values. The found
     * key is a radio-button id applied without notifying the listener, and an unmapped type is
     * ignored.
     */
    public void setShapeDrawTool(ElementType2 elementType2) {

        int index = this.toolTypeMap.indexOfValue(elementType2);
        if (index != -1) {
            int id = this.toolTypeMap.keyAt(index);
            this.applyToolId(id, false);
        }
    }

    public void setUndoEnabled(boolean enabled) {
        if (undoButton != null) {
            undoButton.setEnabled(enabled);
        }
    }

    public void setAnnotationMoreButtonVisibility(boolean visible) {
    }

    public void setToolbarEnabled(boolean enabled) {
    }

    public void showCancelButton() {
        if (cancelButton != null) {
            cancelButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Passes offset 0 and VISIBLE when showing, and the current height and GONE when hiding.
     */
    public void setThumbnailsVisible(boolean visible) {
        if (thumbnailsView != null) {
            int h = thumbnailsView.getHeight();
            if (visible) {
                ViewAnimator.slideOut(thumbnailsView, 0, View.VISIBLE);
            } else {
                ViewAnimator.slideOut(thumbnailsView, h, View.GONE);
            }
        }
    }

    public void setCallback(ToolbarVisibilityListener callback) {
        this.callback = callback;
    }

    public void setOnActionPanelEventListener(AnnotationToolbarActions actionListener) {
        this.actionListener = actionListener;
    }

    protected boolean shouldShowHint() {
        return true;
    }

    public boolean isViewOnly() {
        return viewOnly;
    }

    public void setViewOnly(boolean viewOnly) {
        this.viewOnly = viewOnly;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Hook called after each change to the main toolbar or secondary1 visibility; subclasses
     * override it to re-measure.
     */
    protected void refreshLayout() {

    }

    // ---- hooks of a panel with a clip (recording) toolbar; this panel has none.

    public void startClip() {
    }

    public void pauseClip() {
    }

    public void resumeClip() {
    }

    public void stopClip() {
    }

    /** Starts (true) or cancels (false) hiding the panel after a while. */
    public void updateAutoHide(boolean autoHide) {
    }

    /**
     * Leaves the editing state. The toolbar returns only when drawing is disabled and
     * setToolbarVisible has not pinned it. The selection indicators and undo panel are hidden and
     * the main toolbar comes back. The listener then gets onUndo.
     */
    public void finishAnnotation() {
        annotationActive = false;

        // Read without a null check, so the layout must contain the done button whenever an
        // annotation session ends.
        doneButton.setVisibility(GONE);

        if (toolbar != null && !isAnnotationEnabled() && !toolbarHidden) {
            toolbar.setVisibility(View.VISIBLE);
        }

        if (laserPointerCheckBox != null) {
            laserPointerCheckBox.setChecked(false);
        }

        if (selectedColorButton != null) {
            selectedColorButton.setVisibility(GONE);
        }
        if (selectedToolImage != null) {
            selectedToolImage.setVisibility(GONE);
        }
        if (undoRedoPanel != null) {
            undoRedoPanel.setVisibility(GONE);
        }
        if (secondary1View != null) {
            secondary1View.setVisibility(VISIBLE);
            refreshLayout();
        }

        if (undoRedoPanel != null) {
            undoRedoPanel.setVisibility(GONE);
        }
        hideColorPanel();

        if (actionListener != null) {
            actionListener.onUndo();
        }
    }

    /**
     * Observable notifies only after setChanged, so notifySize sets the flag and then sends the
     * size boxed as an Integer.
     */
    private static class SizeObservable extends Observable {
        public void notifySize(int size) {
            super.setChanged();
            super.notifyObservers(Integer.valueOf(size));
        }
    }
}
